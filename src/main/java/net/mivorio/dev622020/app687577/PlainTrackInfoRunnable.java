/*
 * Fills the radio's track-info fields from an audio item alone, setting title and description and
 * blanking artist, album, year and Shoutcast text, then shows the track info dialog.
 */
package net.mivorio.dev622020.app687577;

final class PlainTrackInfoRunnable implements Runnable {

	final AudioItem item;
	
	final Radio192023 radio;

	PlainTrackInfoRunnable(Radio192023 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		// dismiss the loading dialog
		radio.removeDialog(3);
		radio.clearTrackInfo();
		radio.refreshTrackInfoViews();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.updateTrackInfoText();
		radio.showingTrackInfo = true;
		// show the track info dialog
		radio.showDialog(2);
	}

}
