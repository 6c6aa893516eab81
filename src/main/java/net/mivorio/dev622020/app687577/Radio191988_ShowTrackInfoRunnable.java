/*
 * Runnable that opens DIALOG_TRACK_INFO on Radio191988 without lookup data. It removes
 * DIALOG_GETTING_TRACK_INFO, stops the lookup and prepares the dialog before writing the fields,
 * then updates the text and sets showingTrackInfo.
 */
package net.mivorio.dev622020.app687577;

/**
 * Fallback that fills in only the item's title and description and leaves the other fields blank.
 */
final class Radio191988_ShowTrackInfoRunnable implements Runnable {
    final Radio191988 radio;
    final AudioItem item;

    Radio191988_ShowTrackInfoRunnable(Radio191988 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(Radio191988.DIALOG_GETTING_TRACK_INFO);
        radio.stopTrackInfoLookup();
        radio.prepareTrackInfoDialog();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        // updateTrackInfoText is called only after all six fields are written for this item.
        radio.updateTrackInfoText();
        radio.showingTrackInfo = true;
        radio.showDialog(Radio191988.DIALOG_TRACK_INFO);
    }
}
