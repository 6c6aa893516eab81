/*
 * Applies a finished track info lookup for one item to Radio191989. It clears the lookup and fills
 * the six track info fields, then resets the scroll, sets showingTrackInfo and calls
 * prepareTrackInfoDialog before showing dialog 2. The runnable path prepares the dialog before
 * filling the fields instead.
 */
package net.mivorio.dev622020.app687577;

final class Radio191989_TrackInfoCallback implements TrackInfoListener {
    final Radio191989 radio;
    final AudioItem item;

    Radio191989_TrackInfoCallback(final Radio191989 radio, final AudioItem item) {
        super();
        this.radio = radio;
        this.item = item;
    }
    
    /**
     * This removes dialog 3 and then shows dialog 2 with the fetched details.
     */
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.radio.removeDialog(3);
        this.radio.clearTrackInfoLookup();
        this.radio.trackInfoTitle = this.item.title;
        // A null trackInfo blanks artist, album and year, so values from an earlier track never
        // show. The title and description always come from the item.
        if (trackInfo != null) {
            // Values from a non-null result are copied as they are, so a null field inside it
            // reaches the radio's fields unchanged.
            this.radio.trackInfoArtist = trackInfo.artist;
            this.radio.trackInfoAlbum = trackInfo.album;
            this.radio.trackInfoYear = trackInfo.year;
        }
        else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        // This path has no Shoutcast text, so the field is cleared.
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        // resetTrackInfoScroll runs only after all six fields are set.
        this.radio.resetTrackInfoScroll();
        this.radio.showingTrackInfo = true;
        this.radio.prepareTrackInfoDialog();
        this.radio.showDialog(2);
    }
}
