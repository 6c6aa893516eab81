/*
 * Runnable that opens dialog 2 on Radio191989 for an item with no lookup data. It clears the
 * lookup and prepares the dialog, then writes title and description from the item and empty
 * artist, album, year and Shoutcast text. Finally it resets the scroll and sets showingTrackInfo.
 */
package net.mivorio.dev622020.app687577;

/**
 * This fallback shows only the item's own title and description. Every other track field is left
 * blank.
 */
final class Radio191989_ShowTrackInfoRunnable implements Runnable {
    final Radio191989 radio;
    final AudioItem item;

    Radio191989_ShowTrackInfoRunnable(final Radio191989 radio, final AudioItem item) {
        super();
        this.radio = radio;
        this.item = item;
    }
    
    @Override
    public final void run() {
        // Dialog 3 is removed before dialog 2 is shown.
        this.radio.removeDialog(3);
        this.radio.clearTrackInfoLookup();
        this.radio.prepareTrackInfoDialog();
        this.radio.trackInfoTitle = this.item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        // resetTrackInfoScroll is called once the fields hold this item's values.
        this.radio.resetTrackInfoScroll();
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
