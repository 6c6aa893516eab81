/*
 * Receives a track info lookup result for one item in Radio192007. It fills the six track fields
 * and calls setTrackInfo. It then sets showingTrackInfo and the track info screen, and shows the
 * track info dialog.
 */
package net.mivorio.dev622020.app687577;

final class Radio192007_TrackInfoCallback implements TrackInfoListener {
    final Radio192007 radio;
    final AudioItem item;

    Radio192007_TrackInfoCallback(Radio192007 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo){
        // Dialog 3 is removed before dialog 2 is shown.
        radio.removeDialog(Radio192007.DIALOG_ID_GETTING_TRACK_INFO);
        // Called right after the pending dialog is removed and before any field is written.
        radio.showTrackInfo();
        // The title always comes from the item, whether or not a result arrived.
        radio.trackInfoTitle = item.title;
        // A null result clears artist, album and year to empty strings, so values from a
        // previously shown item are not kept.
        if (trackInfo != null){
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        // This path never has Shoutcast text, so the field is blanked for both results.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        // Called only after every trackInfo field has been assigned for this item.
        radio.setTrackInfo();
        radio.showingTrackInfo = true;
        // The screen is set only after the flag is true and the fields are filled.
        radio.setTrackInfoScreen();
        radio.showDialog(Radio192007.DIALOG_ID_TRACK_INFO);
    }
}
