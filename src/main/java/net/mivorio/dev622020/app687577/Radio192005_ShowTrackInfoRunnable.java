/*
 * Runnable that replaces dialog 3 with dialog 2 in Radio192005 when no lookup result is used. It
 * clears the lookup and prepares the dialog, fills the fields from the item alone, then resets the
 * scroll and shows the dialog.
 */
package net.mivorio.dev622020.app687577;

final class Radio192005_ShowTrackInfoRunnable implements Runnable
{
    final Radio192005 radio;
    final AudioItem item;
    
    Radio192005_ShowTrackInfoRunnable(final Radio192005 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }
    
    @Override
    public final void run() {
        this.radio.removeDialog(3);
        // The lookup is cleared and the dialog prepared before any field is written.
        this.radio.clearTrackInfoLookup();
        this.radio.prepareTrackInfoDialog();
        // These fields are filled without a lookup. Artist, album, year and Shoutcast are blanked
        // so values from an earlier track do not appear in dialog 2.
        this.radio.trackInfoTitle = this.item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        // The scroll is reset after the fields change, so the new text is shown from the start.
        this.radio.resetTrackInfoScroll();
        // Set just before showDialog(2), so the flag is already true when the dialog is requested.
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
