/*
 * Runnable that refills the radio's track info fields from one audio item, taking only its title
 * and description, then shows dialog 2 after removing dialog 3.
 */
package net.mivorio.dev622020.app687577;

final class Radio192013RefreshTask implements Runnable {
	

	
	Radio192013RefreshTask(Radio192013 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	private final Radio192013 radio;
	private final AudioItem item;

	@Override
	public final void run() {
		// update the Track Info dialog contents
		radio.removeDialog(3);
		radio.resetTrackInfoDisplay();
		radio.prepareTrackInfoDialog();
		radio.trackInfoTitle = item.title;
		// Blanked so values left from an earlier track do not carry over.
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.applyTrackInfoToViews();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}

}
