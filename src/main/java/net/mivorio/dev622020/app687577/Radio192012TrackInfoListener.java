package net.mivorio.dev622020.app687577;

final class Radio192012TrackInfoListener implements TrackInfoListener {
	final Radio192012 radio;
	final AudioItem item;

	Radio192012TrackInfoListener(Radio192012 radio_, AudioItem item_) {
		radio = radio_;
		item = item_;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {

		// Remove the track info wait dialog:
		radio.removeDialog(3);

		// Clear the Track Info view values:
		radio.clearTrackInfoFields();

		// Set the trackInfo* values as primary values
		radio.trackInfoTitle = item.title;
		// A null info still opens the dialog. Artist, album and year become empty strings rather
		// than null.
		if (info != null) {
			radio.trackInfoArtist = info.artist;
			radio.trackInfoAlbum = info.album;
			radio.trackInfoYear = info.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		// This path always clears the shoutcast field. Title and description always come from the
		// item.
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;

		// Add the new Track Info values into the view:
		radio.updateTrackInfoViews();

		// Display the track info dialog:
		radio.showingTrackInfo = true;
		// The dialog is refreshed only after the views hold the new values.
		radio.refreshTrackInfoDialog();
		radio.showDialog(2);

  	}
}
