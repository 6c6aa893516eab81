/*
 * Fills the radio's track-info fields from a lookup result for one item and swaps dialog 3 for
 * dialog 2. The title and description always come from the item; artist, album and year come from
 * the result, or are blanked when it is null.
 */
package net.mivorio.dev622020.app687577;

final class TrackInfoShowListener implements TrackInfoListener {
	
	final Radio192006 radio;
	final AudioItem item;
	
	TrackInfoShowListener(Radio192006 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		radio.removeDialog(3);
		radio.resetTrackInfo();
		radio.trackInfoTitle = item.title;
		if (trackInfo != null) {
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.refreshTrackInfoViews();
		radio.showingTrackInfo = true;
		radio.hideTrackInfoPanel();
		radio.showDialog(2);
	}

}
