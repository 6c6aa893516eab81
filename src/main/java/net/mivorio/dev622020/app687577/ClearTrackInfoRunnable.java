/*
 * Fills the radio's track-info fields with only the item's title and description, blanking artist,
 * album, year and shoutcast text, then refreshes the views, marks track info as showing and swaps
 * dialog 3 for dialog 2.
 */
package net.mivorio.dev622020.app687577;

final class ClearTrackInfoRunnable implements Runnable {
	
	final Radio192006 radio;
	final AudioItem item;
	
	ClearTrackInfoRunnable(Radio192006 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.resetTrackInfo();
		radio.hideTrackInfoPanel();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.refreshTrackInfoViews();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
