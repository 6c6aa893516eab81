/*
 * Receives a track info lookup result for one item in Radio191991 and fills the activity's track
 * info fields from it. The title and description always come from the item. It then cancels the
 * Shoutcast lookup, enables the dialog click count and shows the track info dialog.
 */
package net.mivorio.dev622020.app687577;

/**
 * Display track info, using the track info listener.
 */
/*package*/ final class Radio191991_TrackInfoCallback implements TrackInfoListener {
    final Radio191991 radio;
    final AudioItem item;

    Radio191991_TrackInfoCallback(Radio191991 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        radio.removeDialog(Radio191991.DIALOG_GET_TRACK_INFO); // Remove the pending track info dialog.
        // Stopped right after the pending dialog is removed and before any field is written, the
        // same first steps ShowTrackInfoRunnable takes.
        radio.stopRetryIncrement();
        // The title comes from the item whether or not info arrived.
        radio.trackInfoTitle = item.title;
        // With no info, artist, album and year become empty strings, never null, the same values
        // TrackInfoFallbackTask sets.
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
        // The Shoutcast field is cleared and cancelShoutcastInfo is called, so this dialog shows
        // only the listener's result.
        radio.cancelShoutcastInfo();
        // The flag is true before the click count is enabled and the dialog requested.
        radio.showingTrackInfo = true;
        // Here the click count is enabled after the fields are set. ShowTrackInfoRunnable enables
        // it before them.
        radio.enableDialogClickCount();
        radio.showDialog(Radio191991.DIALOG_TRACK_INFO);
    }
}
