/*
 * Receives a track info lookup result for one item in Radio192009 and shows dialog 2. Both
 * branches finish with the same steps: they blank the Shoutcast field, set the description, reset
 * the scroll, set showingTrackInfo, prepare the dialog and show it. Only the source of artist,
 * album and year differs.
 */
package net.mivorio.dev622020.app687577;

final class Radio192009_TrackInfoCallback implements TrackInfoListener {
    final Radio192009 radio;
    final AudioItem item;

    Radio192009_TrackInfoCallback(Radio192009 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown, so the two are never shown together.
        this.radio.removeDialog(3);
        // The lookup is cleared right after dialog 3 is removed and before any field is written.
        this.radio.clearTrackInfoLookup();
        // Set once, before the branch, so both results use the item's title.
        this.radio.trackInfoTitle = this.item.title;
        // Local alias assigned in each branch. It always refers to the same object as this.radio,
        // so writes through either name reach the same fields.
        Radio192009 radio;
        // A null result still shows dialog 2, with artist, album and year blank. Title and
        // description always come from the item.
        if (trackInfo != null) {
            radio = this.radio;
            radio.trackInfoArtist = trackInfo.artist;
            this.radio.trackInfoAlbum = trackInfo.album;
            this.radio.trackInfoYear = trackInfo.year;
            // Cleared in both branches, so no Shoutcast text from an earlier item carries over.
            this.radio.trackInfoShoutcast = "";
            this.radio.trackInfoDescription = this.item.description;
            this.radio.resetTrackInfoScroll();
            this.radio.showingTrackInfo = true;
            // Prepared only after every field and the flag are set, just before showDialog(2).
            this.radio.prepareTrackInfoDialog();
            this.radio.showDialog(2);
        } else {
            // The null branch writes the same fields as the other branch in a different order.
            // Example: a null result leaves album, year and artist as empty strings and shows the
            // item's description.
            radio = this.radio;
            this.radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoShoutcast = "";
            this.radio.trackInfoDescription = this.item.description;
            this.radio.resetTrackInfoScroll();
            this.radio.showingTrackInfo = true;
            // Same closing order as the other branch: the flag is set, then the dialog is prepared
            // and shown.
            this.radio.prepareTrackInfoDialog();
            this.radio.showDialog(2);
        }
    }
}
