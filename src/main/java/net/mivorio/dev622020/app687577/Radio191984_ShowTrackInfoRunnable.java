/*
 * Runnable that opens SHOW_TRACK_INFO_DIALOG on Radio191984 using only the captured item. It
 * closes TRACK_INFO_PROGRESS_DIALOG, clears the lookup state and prepares the display before
 * writing the six fields, then refreshes the views.
 */
package net.mivorio.dev622020.app687577;

final class Radio191984_ShowTrackInfoRunnable implements Runnable {
    final Radio191984 owner;
    final AudioItem item;

    Radio191984_ShowTrackInfoRunnable(Radio191984 radio191984, AudioItem audioItem) {
        this.owner = radio191984;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        // Shows the item's own title and description with every looked-up field empty. Used when
        // no track info is available.
        this.owner.removeDialog(Radio191984.TRACK_INFO_PROGRESS_DIALOG);
        this.owner.clearTrackInfoState();
        this.owner.prepareTrackInfoDisplay();
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        // refreshTrackInfoViews is called only after all six fields hold this item's values.
        this.owner.refreshTrackInfoViews();
        // Set before showDialog(Radio191984.SHOW_TRACK_INFO_DIALOG), as in the listener path.
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(Radio191984.SHOW_TRACK_INFO_DIALOG);
    }
}
