/*
 * Fills a Radio191993's track fields from a lookup result and shows dialog 2 in place of dialog 3.
 * Title and description come from the item, and Shoutcast info is cleared.
 */
package net.mivorio.dev622020.app687577;

final class TrackInfoReceiver implements TrackInfoListener {
	final Radio191993 radio;
	final AudioItem item;

	TrackInfoReceiver(Radio191993 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		radio.removeDialog(3);
		radio.clearTrackInfoLookup();
		radio.trackTitle = item.title;
		// A null result still shows the dialog, with artist, album and year set to empty strings.
		if (trackInfo != null) {
			radio.trackArtist = trackInfo.artist;
			radio.trackAlbum = trackInfo.album;
			radio.trackYear = trackInfo.year;
		} else {
			radio.trackArtist = radio.trackAlbum = radio.trackYear = "";
		}
		radio.shoutcastInfo = "";
		radio.trackDescription = item.description;
		radio.refreshTrackDisplay();
		radio.showingTrackInfo = true;
		radio.refreshControls();
		radio.showDialog(2);
	}
}
