/*
 * Applies a finished track info lookup for one item to Radio191988 and shows DIALOG_TRACK_INFO. It
 * removes DIALOG_GETTING_TRACK_INFO and stops the lookup, takes title and description from the
 * item and artist, album and year from the result, and clears the Shoutcast text. It then updates
 * the text and prepares the dialog last.
 */
package net.mivorio.dev622020.app687577;

final class Radio191988_TrackInfoCallback implements TrackInfoListener {
    final Radio191988 radio;
    final AudioItem item;

    Radio191988_TrackInfoCallback(Radio191988 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        // Fields use "" when no track info came back, never null.
        radio.removeDialog(Radio191988.DIALOG_GETTING_TRACK_INFO);
        radio.stopTrackInfoLookup();
        // The item given to the constructor, not the result, supplies the title.
        radio.trackInfoTitle = item.title;
        if (trackinfo != null) {
            // A non-null result is copied as it is, so a null field inside it passes through.
            radio.trackInfoArtist = trackinfo.artist;
            radio.trackInfoAlbum = trackinfo.album;
            radio.trackInfoYear = trackinfo.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.updateTrackInfoText();
        // Set before showDialog(Radio191988.DIALOG_TRACK_INFO) so the dialog is built in track info mode.
        radio.showingTrackInfo = true;
        radio.prepareTrackInfoDialog();
        radio.showDialog(Radio191988.DIALOG_TRACK_INFO);
    }
}
