/*
 * Turns a finished track info lookup for one AudioItem into the radio's track info dialog. It
 * removes the progress dialog, fills the radio's trackInfo fields and shows the dialog. Title and
 * description always come from the item; only artist, album and year come from the lookup result.
 */
package net.mivorio.dev622020.app687577;

/**
 * Shows the track info dialog of Radio192017 once track info arrives.
 */
final class Radio192017_TrackInfoCallback implements TrackInfoListener {

    final Radio192017 radio;
    final AudioItem item;

    Radio192017_TrackInfoCallback(final Radio192017 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo info) {
        // Artist, album and year are never left null: a null info sets each to an empty string.
        // The Shoutcast field is always cleared, and showingTrackInfo is set before dialog 2 is
        // shown.
        radio.removeDialog(Radio192017.SHOW_PROGRESS_DIALOG);
        radio.clearTrackInfoLookup();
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
        radio.resetTrackInfoScroll();
        radio.showingTrackInfo = true;
        // Runs only after every trackInfo field holds this item's value and showingTrackInfo is
        // true, and before showDialog.
        radio.prepareTrackInfoDialog();
        radio.showDialog(Radio192017.SHOW_TRACK_INFO_DIALOG);
    }
}
