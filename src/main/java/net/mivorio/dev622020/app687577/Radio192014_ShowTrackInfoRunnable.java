/*
 * Fills the track-info fields from the item alone, with its title and description shown and
 * artist, album, year and Shoutcast text left blank. It then closes the progress dialog and opens
 * the track-info dialog.
 */
package net.mivorio.dev622020.app687577;

final class Radio192014_ShowTrackInfoRunnable implements Runnable {

    final Radio192014 radio;
    final AudioItem item;

    Radio192014_ShowTrackInfoRunnable(Radio192014 _radio, AudioItem _item) {
        radio = _radio;
        item = _item;
    }

    @Override
    public final void run() {
        radio.removeDialog(Radio192014.DIALOG_TRACK_INFO_PROGRESS);
        radio.clearTrackInfo();

        // Here refreshTrackInfoState runs before the fields are set, unlike in the track-info
        // listener.
        radio.refreshTrackInfoState();

        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;

        radio.updateTrackInfoViews();

        radio.showingTrackInfo = true;
        radio.showDialog(Radio192014.DIALOG_TRACK_INFO);
    }

}
