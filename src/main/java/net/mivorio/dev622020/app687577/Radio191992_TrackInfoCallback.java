/*
 * Receives a track info lookup result for one item in Radio191992. It stops the pending dialog and
 * timeout, writes the six track fields and raises the track info event. Only then does it build
 * the dialog html and show the dialog.
 */
package net.mivorio.dev622020.app687577;

/**
 * Fills the owner's track info fields from the lookup result, then shows dialog 2.
 */
final class Radio191992_TrackInfoCallback implements TrackInfoListener {
    /**
     * Binds the owner and the item whose title and description the dialog shows.
     */
    Radio191992_TrackInfoCallback(Radio191992 parent, AudioItem audioItem) {
        this.owner = parent;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // Dialog 3 is removed and the error timeout stopped before anything else, so the timeout
        // does not also report a failure.
        owner.removeDialog(Radio191992.DIALOG_GETTING_TRACK_INFO);
        owner.stopTrackInfoErrorTimeout();
        // The title always comes from the item, whether or not a result arrived.
        owner.trackInfoTitle = this.item.title;
        // A null result still shows the dialog, with artist, album and year left blank.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        }
        else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // This path never has Shoutcast text, so the field is blanked for both results.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = this.item.description;
        // Raised after every field is set and before showingTrackInfo becomes true, the same order
        // ShowTrackInfoRunnable uses.
        owner.showTrackInfoEvent();
        owner.showingTrackInfo = true;
        // The html is built after all fields are set, and before showDialog(Radio191992.DIALOG_TRACK_INFO) displays it.
        owner.setDialogHtml();
        owner.showDialog(Radio191992.DIALOG_TRACK_INFO);
    }

    final AudioItem              item;
    final Radio191992 owner;
}
