/*
 * Receives a track info lookup result for one item in Radio192008. It stops the lookup and writes
 * the six track fields, then resets the scroll. After that it sets showingTrackInfo, prepares the
 * dialog and shows it.
 */
package net.mivorio.dev622020.app687577;

/**
 * Fills the track info fields for one item from the lookup result and shows the track info dialog.
 */
final class Radio192008_TrackInfoReceiver implements TrackInfoListener {
    final Radio192008 radio;
    final AudioItem item;

    Radio192008_TrackInfoReceiver(Radio192008 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo now_playing) {
        // dialog 3: getting track info, dialog 2: track info
        radio.removeDialog(Radio192008.DIALOG_GETTING_TRACK_INFO);
        // Stopped right after the pending dialog is removed and before any field changes, the same
        // first steps ShowTrackInfoRunnable takes.
        radio.stopTrackInfoLookup();
        // The title always comes from the item, whether or not a result arrived.
        radio.trackInfoTitle = item.title;
        // A null result still shows the dialog, with empty artist, album and year rather than
        // null.
        if (now_playing != null) {
            radio.trackInfoArtist = now_playing.artist;
            radio.trackInfoAlbum = now_playing.album;
            radio.trackInfoYear = now_playing.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        // This path never has Shoutcast text, so the field is blanked for both results.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        // Reset after all fields change, so the new text is shown from the start.
        radio.resetTrackInfoScroll();
        radio.showingTrackInfo = true;
        // Prepared only after every field and the flag are set, just before showDialog.
        radio.prepareTrackInfoDialog();
        radio.showDialog(Radio192008.DIALOG_TRACK_INFO);
    }
}
