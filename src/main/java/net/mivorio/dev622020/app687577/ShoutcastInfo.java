/*
 * Value object for a Shoutcast server status, built by parse from its status page text and handed
 * to ShoutcastInfoTask callbacks.
 */
package net.mivorio.dev622020.app687577;

import android.text.Html;

/**
 * A stream server's status, as its Shoutcast status page "7.html" gives it: a body of seven
 * comma-separated values, "current listeners, stream status, peak listeners, max listeners,
 * unique listeners, bitrate, song title".
 */
public final class ShoutcastInfo {
    /**
     * Shared instance with every count 0 and an empty song title.
     */
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo();

    /** 0 when the stream is offline. */
    public int status;
    public int currentListeners;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;
    private String songTitle = "";

    /** The "no info" instance; callers compare with it by reference. */
    public static ShoutcastInfo empty() {
        return EMPTY;
    }

    /** The current song, "" when there is none. */
    public String getSongTitle() {
        return songTitle;
    }

    /**
     * Reads a status page. Returns null when the page does not hold the seven values.
     */
    static ShoutcastInfo parse(String page) {
        // fromHtml strips the markup, and the split limit of 7 keeps commas inside the title. E.g.
        // the body 5,1,10,100,4,128,Artist, Song gives status 1, bitrate 128 and song title
        // "Artist, Song".
        String[] values = Html.fromHtml(page).toString().trim().split(",", 7);
        // Fewer than seven fields, e.g. "5,1,10", give null.
        if (values.length < 7) {
            return null;
        }
        ShoutcastInfo info = new ShoutcastInfo();
        try {
            info.currentListeners = Integer.parseInt(values[0].trim());
            info.status = Integer.parseInt(values[1].trim());
            info.peakListeners = Integer.parseInt(values[2].trim());
            info.maxListeners = Integer.parseInt(values[3].trim());
            info.uniqueListeners = Integer.parseInt(values[4].trim());
            info.bitrate = Integer.parseInt(values[5].trim());
        } catch (NumberFormatException e) {
            // A non-integer in any of the first six fields, such as "128k" for bitrate, also gives
            // null.
            return null;
        }
        info.songTitle = values[6].trim();
        return info;
    }
}
