/*
 * Runnable that swaps dialog 3 for dialog 2 in Radio192003 when no lookup result is used. It stops
 * the lookup and prepares the dialog. Only the item's title and description are then filled, and
 * updateTrackInfoText is called.
 */
package net.mivorio.dev622020.app687577;

final class Radio192003_ShowTrackInfoRunnable implements Runnable {

	final Radio192003 radio;
	final AudioItem item;

	Radio192003_ShowTrackInfoRunnable(Radio192003 radio, AudioItem item) {

		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {

		radio.removeDialog(3);

		// The lookup is stopped before the dialog is prepared or any field is written.
		radio.stopTrackInfoLookup();

		// Unlike TrackInfoCallback, the dialog is prepared here before the fields are set.
		radio.prepareTrackInfoDialog();

		radio.trackInfoTitle = item.title;

		// This path has no looked-up info, so every looked-up field is blanked.
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";

		radio.trackInfoDescription = item.description;

		// Called once all six fields hold this item's values.
		radio.updateTrackInfoText();

		// Set just before showDialog(2), so the flag is true when the dialog is requested.
		radio.showingTrackInfo = true;

		radio.showDialog(2);
	}
}
