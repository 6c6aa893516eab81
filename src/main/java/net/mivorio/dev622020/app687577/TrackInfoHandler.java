/*
 * Fills the track-info fields of a Radio192005 from a lookup result for one AudioItem and shows
 * dialog 2. It first removes dialog 3 and clears the pending lookup; title and description come
 * from the item every time, while artist, album and year come from the result.
 */
package net.mivorio.dev622020.app687577;

final class TrackInfoHandler implements TrackInfoListener
{
    final Radio192005 radio;
    final AudioItem item;
    
    TrackInfoHandler(final Radio192005 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.radio.removeDialog(3);
        this.radio.clearTrackInfoLookup();
        this.radio.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
        	radio.trackInfoArtist = trackInfo.artist;
        	radio.trackInfoAlbum = trackInfo.album;
        	radio.trackInfoYear = trackInfo.year;
        }
        else {
        	radio.trackInfoArtist = "";
        	radio.trackInfoAlbum = "";
        	radio.trackInfoYear = "";
        }
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.resetTrackInfoScroll();
        this.radio.showingTrackInfo = true;
        // The dialog content is prepared before showDialog(2) so it shows the fields just set.
        this.radio.prepareTrackInfoDialog();
        this.radio.showDialog(2);
    }
}
