/*
 * Handles a finished track info lookup for one track on the Radio192019 screen. It closes
 * searching dialog 3, hides the refresh progress and fills every trackInfo field from the track
 * and the result. It then updates the play buttons and opens dialog 2.
 */
package net.mivorio.dev622020.app687577;

final class Radio192019_TrackInfoCallback implements TrackInfoListener {
	final Radio192019 radio;
	final AudioItem track;

	Radio192019_TrackInfoCallback(final Radio192019 radio, final AudioItem track) {
		this.radio = radio;
		this.track = track;
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		//	dialog 3 searches for track info, dialog 2 shows it
		radio.removeDialog(3);
		radio.hideRefreshProgress();
		radio.trackInfoTitle = track.title;

		// Without track info, artist, album and year are set to empty, so values from an earlier
		// track are not shown.
		if(trackInfo != null) {
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}

		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = track.description;
		// Runs once all six trackInfo fields hold this track's values.
		radio.describeTrack();
		// Set before updatePlayButtons, so the buttons see that track info is showing.
		radio.showingTrackInfo = true;
		radio.updatePlayButtons();
		radio.showDialog(2);
	}
}
