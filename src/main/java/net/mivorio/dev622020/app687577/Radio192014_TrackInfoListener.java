/*
 * Shows the track-info dialog when a track lookup completes, taking the title and description from
 * the item and the artist, album and year from the result. A null result leaves those three blank,
 * and the Shoutcast field is always blanked.
 */
package net.mivorio.dev622020.app687577;

final class Radio192014_TrackInfoListener implements TrackInfoListener {
    final Radio192014 radio;
    final AudioItem item;

    Radio192014_TrackInfoListener(Radio192014 _radio, AudioItem _item) {
        radio = _radio;
        item = _item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        radio.removeDialog(Radio192014.DIALOG_TRACK_INFO_PROGRESS);
        radio.clearTrackInfo();
        if (trackInfo != null) {
            radio.trackInfoTitle = item.title;
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        } else {
            radio.trackInfoTitle = item.title;
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;

        radio.updateTrackInfoViews();

        radio.showingTrackInfo = true;
        // Here the state is refreshed after the fields are filled and the views updated.
        radio.refreshTrackInfoState();

        radio.showDialog(Radio192014.DIALOG_TRACK_INFO);
    }
}
