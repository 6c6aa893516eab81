/*
 * Shows the track info dialog for one audio item once track info arrives, taking artist, album and
 * year from the result and title and description from the item.
 */
package net.mivorio.dev622020.app687577;

final class TrackInfoLoadListener implements TrackInfoListener {

	final AudioItem item;
	
	final Radio192023 radio;

	TrackInfoLoadListener(Radio192023 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		// dismiss the loading dialog
		radio.removeDialog(3);
		radio.clearTrackInfo();
		radio.trackInfoTitle = item.title;
		// A null result still shows the dialog, with artist, album and year blank.
		if (info != null) {
			radio.trackInfoArtist = info.artist;
			radio.trackInfoAlbum = info.album;
			radio.trackInfoYear = info.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.updateTrackInfoText();
		radio.showingTrackInfo = true;
		radio.refreshTrackInfoViews();
		// show the track info dialog
		radio.showDialog(2);
	}

}
