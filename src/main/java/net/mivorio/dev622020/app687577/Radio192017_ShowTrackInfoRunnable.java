/*
 * Runnable that ends Radio192017's pending lookup and shows its track-info dialog built from the
 * item's title and description alone, with the four other fields blanked.
 */
package net.mivorio.dev622020.app687577;

/**
 * Shows the track info dialog of Radio192017 without extra track info.
 */
final class Radio192017_ShowTrackInfoRunnable implements Runnable {

    final Radio192017 radio;
    final AudioItem item;

    Radio192017_ShowTrackInfoRunnable(final Radio192017 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(Radio192017.SHOW_PROGRESS_DIALOG);
        radio.clearTrackInfoLookup();
        radio.prepareTrackInfoDialog();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.resetTrackInfoScroll();
        // Every field and the flag are set before showDialog, which runs last.
        radio.showingTrackInfo = true;
        radio.showDialog(Radio192017.SHOW_TRACK_INFO_DIALOG);
    }
}
