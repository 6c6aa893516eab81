/*
 * Runnable that replaces the Radio191992 getting-track-info dialog with the track info dialog when
 * no lookup result is used. It stops the error timeout, builds the dialog html and fills the six
 * track fields from the item alone.
 */
package net.mivorio.dev622020.app687577;

/**
 * Shows the item's own title and description with the other track fields left blank.
 */
final class Radio191992_ShowTrackInfoRunnable implements Runnable {
    Radio191992_ShowTrackInfoRunnable(Radio191992 parent, AudioItem audioItem) {
        this.owner = parent;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        owner.removeDialog(Radio191992.DIALOG_GETTING_TRACK_INFO);
        // Stopped right after the pending dialog is removed. TrackInfoCallback uses the same two
        // first steps.
        owner.stopTrackInfoErrorTimeout();
        // Here setDialogHtml runs before the fields are assigned. TrackInfoCallback calls it only
        // after all fields are set.
        owner.setDialogHtml();
        owner.trackInfoTitle = this.item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = this.item.description;
        // Runs after all six fields hold this item's values and before showingTrackInfo becomes
        // true.
        owner.showTrackInfoEvent();
        owner.showingTrackInfo = true;
        owner.showDialog(Radio191992.DIALOG_TRACK_INFO);
    }

    final AudioItem              item;
    final Radio191992 owner;
}
