/*
 * Runnable that closes the getting-track-info dialog and opens the track info dialog for one item
 * with no looked-up data. The title and description come from the item, and artist, album, year
 * and Shoutcast are blanked so no earlier item's values remain.
 */
package net.mivorio.dev622020.app687577;

final class Radio191990_ShowTrackInfoRunnable implements Runnable {
    final Radio191990 radio;
    final AudioItem item;

    Radio191990_ShowTrackInfoRunnable(Radio191990 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(Radio191990.DIALOG_GETTING_TRACK_INFO);
        this.radio.clearTrackInfoLookup();
        // Here the dialog is prepared before any field is written. Radio191990_TrackInfoCallback
        // prepares it only after all fields are set.
        this.radio.prepareTrackInfoDialog();
        this.radio.trackInfoTitle = this.item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.resetTrackInfoScroll();
        // The flag is already true when showDialog requests the track info dialog.
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(Radio191990.DIALOG_TRACK_INFO);
    }
}
