/*
 * Replaces the progress dialog with the track-info dialog for one track: it stores the track's
 * title and description on the Radio192019, blanks the other info fields, and refreshes the play
 * buttons.
 */
package net.mivorio.dev622020.app687577;

final class TrackInfoRefreshTask implements Runnable {
	final Radio192019 radio;
	final AudioItem track;

	TrackInfoRefreshTask(final Radio192019 radio, final AudioItem track) {
		this.radio = radio;
		this.track = track;
	}
	
	@Override
	public final void run() {
		//	dialog 3 searches for track info, dialog 2 shows it
		radio.removeDialog(3);
		radio.hideRefreshProgress();
		radio.updatePlayButtons();
		radio.trackInfoTitle = track.title;
		// The other fields are blanked so no values from an earlier track remain when
		// describeTrack runs.
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = track.description;
		radio.describeTrack();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
