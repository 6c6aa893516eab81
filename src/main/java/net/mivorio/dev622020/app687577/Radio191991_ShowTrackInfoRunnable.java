/*
 * Runnable for the Radio191991 fallback path: it closes the pending dialog and opens the track
 * info dialog with no lookup result. Only the item's title and description are shown, and every
 * looked-up field is empty.
 */
package net.mivorio.dev622020.app687577;

/**
 * Shows the track details dialog with only the item's own title and description.
 */
/*package*/ final class Radio191991_ShowTrackInfoRunnable implements Runnable {
    final Radio191991 radio;
    final AudioItem item;

    Radio191991_ShowTrackInfoRunnable(Radio191991 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    /**
     * Sets the same fields that TrackInfoCallback sets for a null info. Keep the two in step when
     * the dialog's fields change.
     */
    @Override
    public final void run() {
        radio.removeDialog(Radio191991.DIALOG_GET_TRACK_INFO); // Remove the pending track info dialog.
        // The retry increment is stopped and the dialog click count enabled before any field is
        // set. TrackInfoCallback enables the click count last, just before showDialog.
        radio.stopRetryIncrement();
        radio.enableDialogClickCount();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        // Runs after all six fields are assigned, including the blank Shoutcast field.
        radio.cancelShoutcastInfo();
        // Set just before showDialog, so the flag is true when the dialog is requested.
        radio.showingTrackInfo = true;
        radio.showDialog(Radio191991.DIALOG_TRACK_INFO);
    }
}
