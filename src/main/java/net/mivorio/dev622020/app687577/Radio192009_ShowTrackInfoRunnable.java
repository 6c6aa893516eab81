/*
 * Runnable for the Radio192009 path without a lookup result. It removes dialog 3, clears the
 * lookup and prepares the dialog. It then fills the fields from the item alone, resets the scroll
 * and shows dialog 2.
 */
package net.mivorio.dev622020.app687577;

final class Radio192009_ShowTrackInfoRunnable implements Runnable {
    final Radio192009 radio;
    final AudioItem item;

    Radio192009_ShowTrackInfoRunnable(Radio192009 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        // Same result as a null track-info load: dialog 2 shows the item's title and description,
        // and every other field is blank.
        this.radio.removeDialog(3);
        // The lookup is cleared and the dialog prepared before any field is written.
        // TrackInfoCallback prepares the dialog only at the end.
        this.radio.clearTrackInfoLookup();
        this.radio.prepareTrackInfoDialog();
        this.radio.trackInfoTitle = this.item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        // Reset after the new text is assigned, so the dialog starts at the top.
        this.radio.resetTrackInfoScroll();
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
