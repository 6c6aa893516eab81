/*
 * Runnable for the Radio192008 fallback path: it stops the lookup and prepares the dialog. It then
 * fills the six track fields from the item alone, resets the scroll and shows the track info
 * dialog.
 */
package net.mivorio.dev622020.app687577;

/**
 * Shows the track info dialog with only the item's title and description. All other fields are set
 * to empty strings.
 */
final class Radio192008_ShowTrackInfoRunnable implements Runnable {
    final Radio192008 radio;
    final AudioItem item;

    Radio192008_ShowTrackInfoRunnable(Radio192008 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        // dialog 3: getting track info, dialog 2: track info
        radio.removeDialog(Radio192008.DIALOG_GETTING_TRACK_INFO);
        // The lookup is stopped and the dialog prepared before fields are written.
        // TrackInfoReceiver prepares the dialog only after them.
        radio.stopTrackInfoLookup();
        radio.prepareTrackInfoDialog();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        // Reset after the new text is assigned, so the dialog starts at the top.
        radio.resetTrackInfoScroll();
        // Set just before showDialog, so the flag is true when the dialog is requested.
        radio.showingTrackInfo = true;
        radio.showDialog(Radio192008.DIALOG_TRACK_INFO);
    }
}
