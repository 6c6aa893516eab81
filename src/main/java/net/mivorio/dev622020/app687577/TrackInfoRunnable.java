/*
 * Resets the activity's track info to the item's title and description, refreshes the text, and
 * replaces the progress dialog with the track info dialog.
 */
package net.mivorio.dev622020.app687577;

final class TrackInfoRunnable implements Runnable {
	final Radio192018 radio;
	final AudioItem item;
	
	TrackInfoRunnable(Radio192018 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		// 3: progress dialog while getting the track info
		radio.removeDialog(3);
		radio.clearTrackInfo();
		radio.dismissTrackInfoDialog();
		radio.trackInfoTitle = item.title;
		// Fields the item has no data for are blanked, so nothing from the previous track remains.
		radio.trackInfoArtist = radio.trackInfoAlbum = radio.trackInfoYear = radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.updateTrackInfoText();
		radio.showingTrackInfo = true;
		// 2: track info dialog
		radio.showDialog(2);
	}
}
