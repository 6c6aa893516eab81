/*
 * Shows track info built from the audio item alone. Title and description come from the item,
 * artist, album, year and Shoutcast info are blanked, and dialog 2 then replaces dialog 3.
 */
package net.mivorio.dev622020.app687577;

final class TrackInfoFallback implements Runnable {
	final Radio191993 radio;
	final AudioItem item;

	TrackInfoFallback(Radio191993 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.clearTrackInfoLookup();
		radio.refreshControls();
		radio.trackTitle = item.title;
		radio.trackArtist = "";
		radio.trackAlbum = "";
		radio.trackYear = "";
		radio.shoutcastInfo = "";
		radio.trackDescription = item.description;
		radio.refreshTrackDisplay();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
