/*
 * Handles a finished track info lookup for one item on the Radio192018 screen. It closes the
 * progress dialog and rebuilds every trackInfo field from the item and the result. It then
 * refreshes the text and reopens track info dialog 2. A null result takes the same path.
 */
package net.mivorio.dev622020.app687577;

/**
 * Fills the track info dialog from a lookup result for one item.
 */
final class Radio192018_TrackInfoCallback implements TrackInfoListener {
	final Radio192018 radio;
	final AudioItem item;
	
	Radio192018_TrackInfoCallback(Radio192018 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo result) {
		// 3: progress dialog while getting the track info
		radio.removeDialog(3);
		// Cleared first so no field from a previous track survives. Shoutcast text is always empty
		// on this path.
		radio.clearTrackInfo();
		radio.trackInfoTitle = item.title;
		if (result != null) {
			radio.trackInfoArtist = result.artist;
			radio.trackInfoAlbum = result.album;
			radio.trackInfoYear = result.year;
		}
		else {
			// A null result leaves artist, album and year empty while title and description still
			// come from the item.
			radio.trackInfoArtist = radio.trackInfoAlbum = radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		// Runs only after all six trackInfo fields are assigned for this item.
		radio.updateTrackInfoText();
		radio.showingTrackInfo = true;
		// Any open track info dialog is dismissed before it is shown again with the new text.
		radio.dismissTrackInfoDialog();
		// 2: track info dialog
		radio.showDialog(2);
	}
}
