/*
 * Runnable that shows DIALOG_TRACK_INFO on Radio191981 for an item that has no lookup result. It
 * removes DIALOG_GETTING_TRACK_INFO, stops the lookup and prepares the dialog, then fills the
 * fields from the item.
 */
package net.mivorio.dev622020.app687577;

final class Radio191981_ShowTrackInfoRunnable implements Runnable {
	final Radio191981 radio;
	final AudioItem item;

Radio191981_ShowTrackInfoRunnable(Radio191981 radio, AudioItem item) {
		super();
		this.radio = radio;
		this.item = item;
	}

/**
 * Shows only the item's title and description, and blanks every looked-up field so nothing from a
 * previous track remains.
 */
@Override
public final void run() {
		radio.removeDialog(Radio191981.DIALOG_GETTING_TRACK_INFO);
		radio.stopTrackInfoLookup();
		radio.prepareTrackInfoDialog();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		// updateTrackInfoText is called only after all six fields hold this item's values.
		radio.updateTrackInfoText();
		radio.showingTrackInfo = true;
		radio.showDialog(Radio191981.DIALOG_TRACK_INFO);
	}
}
