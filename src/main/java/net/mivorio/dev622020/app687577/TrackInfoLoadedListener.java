/*
 * Fills the radio's track-info fields from one item and a lookup result, blanking artist, album
 * and year when the result is null, then refreshes the text and shows dialog 2. Unlike
 * ShowTrackInfoRunnable, it prepares the dialog after the fields are set.
 */
package net.mivorio.dev622020.app687577;

final class TrackInfoLoadedListener implements TrackInfoListener {
    final Radio191986 radio;
    final AudioItem item;

    TrackInfoLoadedListener(Radio191986 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        radio.removeDialog(3);
        radio.stopTrackInfoLookup();
        radio.trackInfoTitle = item.title;
        if (info != null) {
            radio.trackInfoArtist = info.artist;
            radio.trackInfoAlbum = info.album;
            radio.trackInfoYear = info.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.updateTrackInfoText();
        radio.showingTrackInfo = true;
        radio.prepareTrackInfoDialog();
        radio.showDialog(2);
    }
}
