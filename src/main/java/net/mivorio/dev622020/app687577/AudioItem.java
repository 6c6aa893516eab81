/*
 * Carries one track's metadata between playlists, the playback service and the screens, parcelled
 * field by field. Identity is the URI plus the track type and never the title, so two entries with
 * the same address and type count as one track whatever their titles.
 */
package net.mivorio.dev622020.app687577;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist: an asset file, a file or a live stream at an address, or a link to a .pls or .m3u
 * playlist that the playlist managers replace by the streams it lists.
 */
public class AudioItem implements Parcelable {
    /** The kind of track, named as in the screens' R.array.RadioNNNNNN_track_types. */
    public enum TrackType {
        ASSET,
        FILE,
        LIVE_STREAM,
        PLAYLIST;

        /**
         * Only LIVE_STREAM counts; AudioService uses this to make a track unseekable.
         */
        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    /**
     * Its null URI makes isSameAs false against every item, itself included.
     */
    private static final AudioItem EMPTY = new AudioItem(null, null, null, TrackType.FILE);

    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    /** Asset name (under the playlist's folder) or address. */
    public String uri;
    /** What kind of track it is. */
    public TrackType source;

    public AudioItem(String title, String description, String uri, TrackType source) {
        this.title = title;
        this.description = description;
        this.uri = uri;
        this.source = source;
    }

    /** "Nothing playing": matches no track. */
    public static AudioItem empty() {
        return EMPTY;
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        // A null first argument gives false, so a missing item never matches.
        return a != null && a.isSameAs(b);
    }

    public boolean isSameAs(AudioItem other) {
        // For example, two FILE items with the same address match even with different titles, but
        // the same address as FILE and as LIVE_STREAM does not.
        return other != null && uri != null && uri.equals(other.uri) && source == other.source;
    }

    public boolean isAsset() {
        return source == TrackType.ASSET;
    }

    /** Whether it is fetched from an address, so the cache can keep a copy. */
    public boolean isDownloadable() {
        // Anything but an asset with a non-empty URI qualifies, PLAYLIST links included; a null or
        // "" URI does not.
        return !isAsset() && !TextUtils.isEmpty(uri);
    }

    /** Whether the address is worth adding to the share text (an asset name is not). */
    public boolean hasShareableUri() {
        return isDownloadable();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(title);
        out.writeString(description);
        out.writeString(uri);
        // The order of writes must match the reads in createFromParcel; source is written by name
        // so that it reads back through valueOf.
        out.writeString(source.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the four constructor arguments consume
            // title, description, uri and source in the order they were written.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    TrackType.valueOf(in.readString()));
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
