/*
 * Delivers a track info lookup result for one item to Radio191984 and opens
 * SHOW_TRACK_INFO_DIALOG. Artist, album and year come from the result when there is one, while
 * title and description always come from the captured item. Here prepareTrackInfoDisplay runs
 * after the fields are filled; the runnable path runs it before.
 */
package net.mivorio.dev622020.app687577;

final class Radio191984_TrackInfoCallback implements TrackInfoListener {
    final Radio191984 owner;
    final AudioItem item;

    Radio191984_TrackInfoCallback(Radio191984 radio191984, AudioItem audioItem) {
        this.owner = radio191984;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Dialog 3 is removed and the old state cleared before new values are filled in.
        this.owner.removeDialog(Radio191984.TRACK_INFO_PROGRESS_DIALOG);
        this.owner.clearTrackInfoState();
        this.owner.trackInfoTitle = this.item.title;
        // A null info still shows the dialog, with empty strings instead of nulls for artist,
        // album and year.
        if (info != null) {
            // A non-null info is copied as it is, so a null field inside it is stored unchanged.
            this.owner.trackInfoArtist = info.artist;
            this.owner.trackInfoAlbum = info.album;
            this.owner.trackInfoYear = info.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        // This path never shows Shoutcast text, so it is always cleared.
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        // refreshTrackInfoViews is called once every field holds a value for this item.
        this.owner.refreshTrackInfoViews();
        // The flag is set before the dialog is shown.
        this.owner.showingTrackInfo = true;
        this.owner.prepareTrackInfoDisplay();
        this.owner.showDialog(Radio191984.SHOW_TRACK_INFO_DIALOG);
    }
}
