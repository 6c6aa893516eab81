/*
 * Runnable for the Radio192007 fallback path: it removes the getting-track-info dialog and fills
 * the track fields from the item alone, then shows the track info dialog.
 */
package net.mivorio.dev622020.app687577;

final class Radio192007_ShowTrackInfoRunnable implements Runnable {
    final Radio192007 radio;
    final AudioItem item;

    Radio192007_ShowTrackInfoRunnable(Radio192007 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    /**
     * Fallback without fetched data: only the item's title and description are kept, and every
     * other field is cleared.
     */
    @Override
    public final void run() {
        radio.removeDialog(Radio192007.DIALOG_ID_GETTING_TRACK_INFO);
        // showTrackInfo() with no arguments and setTrackInfoScreen both run before the fields are
        // set. TrackInfoCallback calls setTrackInfoScreen last, after the flag.
        radio.showTrackInfo();
        radio.setTrackInfoScreen();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        // Called once all six fields hold this item's values.
        radio.setTrackInfo();
        radio.showingTrackInfo = true;
        radio.showDialog(Radio192007.DIALOG_ID_TRACK_INFO);
    }
}
