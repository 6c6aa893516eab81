/*
 * Receives a track info lookup result for one item in Radio192003. It removes dialog 3, stops the
 * lookup and fills the six track fields. It then calls updateTrackInfoText and shows dialog 2.
 */
package net.mivorio.dev622020.app687577;

final class Radio192003_TrackInfoCallback implements TrackInfoListener {

	final Radio192003 radio;
	final AudioItem item;

	Radio192003_TrackInfoCallback (Radio192003 radio, AudioItem item) {

		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {

		// Fields are filled before updateTrackInfoText so it renders this item's values.
		radio.removeDialog(3);

		// Stopped right after dialog 3 is removed and before any field changes.
		radio.stopTrackInfoLookup();

		// The title always comes from the item, whether or not info is null.
		radio.trackInfoTitle = item.title;

		// Without info, artist, album and year are blanked so values from an earlier item are not
		// shown.
		if (info != null) {

			radio.trackInfoArtist = info.artist;
			radio.trackInfoAlbum = info.album;
			radio.trackInfoYear = info.year;
		}
		else {

			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}

		// Always cleared, because this path never has Shoutcast data.
		radio.trackInfoShoutcast = "";

		radio.trackInfoDescription = item.description;

		radio.updateTrackInfoText();

		// Already true when prepareTrackInfoDialog and showDialog(2) run.
		radio.showingTrackInfo = true;

		// Prepared only after the fields and text are updated, just before the dialog is shown.
		radio.prepareTrackInfoDialog();

		radio.showDialog(2);
	}
}
