/*
 * Runnable that opens dialog 2 on Radio191987 using only the item's title and description. Before
 * filling the fields it removes dialog 3 and starts the cover art scroll and the update timer.
 */
package net.mivorio.dev622020.app687577;

final class Radio191987_ShowTrackInfoRunnable implements Runnable {
	final AudioItem item;

	final Radio191987 radio;

	Radio191987_ShowTrackInfoRunnable(final Radio191987 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.startCoverArtScroll();
		radio.startTrackInfoUpdateTimer();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = radio.trackInfoAlbum = radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		// saveLastTrackInfo runs only after every field is assigned.
		radio.saveLastTrackInfo();
		radio.showingTrackInfo = true;

		radio.showDialog(2);
	}
}
