/*
 * Resets the radio's track-info fields to the item's title and description, leaving the other
 * fields blank, after removing dialog 3, stopping any lookup and preparing the dialog, then shows
 * dialog 2.
 */
package net.mivorio.dev622020.app687577;

final class ShowTrackInfoRunnable implements Runnable {
    final Radio191986 radio;
    final AudioItem item;

    ShowTrackInfoRunnable(Radio191986 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.stopTrackInfoLookup();
        radio.prepareTrackInfoDialog();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.updateTrackInfoText();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
