/*
 * Applies a track info lookup result for one item to Radio191987 and opens dialog 2. Artist, album
 * and year are blanked when the result is null, and title and description always come from the
 * item.
 */
package net.mivorio.dev622020.app687577;

final class Radio191987_TrackInfoCallback implements TrackInfoListener {
	final AudioItem item;

	final Radio191987 radio;

	Radio191987_TrackInfoCallback(final Radio191987 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		radio.removeDialog(3);
		radio.startCoverArtScroll();

		radio.trackInfoTitle = item.title;
		if (trackInfo != null) {
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		} else {
			radio.trackInfoArtist = radio.trackInfoAlbum = radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.saveLastTrackInfo();
		radio.showingTrackInfo = true;
		// Here the update timer starts after the fields are saved; the runnable starts it before
		// filling them.
		radio.startTrackInfoUpdateTimer();
		radio.showDialog(2);
	}
}
