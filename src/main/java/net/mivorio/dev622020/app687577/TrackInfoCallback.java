/*
 * Takes a track info lookup result for one audio item and shows it in Radio191982. It ends the
 * lookup, fills the title and description from the item, and takes artist, album and year from the
 * result.
 */
package net.mivorio.dev622020.app687577;

final class TrackInfoCallback implements TrackInfoListener {
	final Radio191982 radio;
	final AudioItem item;

	TrackInfoCallback(final Radio191982 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		this.radio.removeDialog(3);
		this.radio.stopTrackInfoLookup();
		this.radio.trackInfoTitle = this.item.title;
		// A null result clears those three fields, so values from an earlier track do not remain
		// on screen.
		if (trackInfo != null) {
			this.radio.trackInfoArtist = trackInfo.artist;
			this.radio.trackInfoAlbum = trackInfo.album;
			this.radio.trackInfoYear = trackInfo.year;
		} else {
			this.radio.trackInfoArtist = "";
			this.radio.trackInfoAlbum = "";
			this.radio.trackInfoYear = "";
		}
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item.description;
		this.radio.updateTrackInfoText();
		this.radio.showingTrackInfo = true;
		// The dialog is prepared after the text is updated and before it is shown.
		this.radio.prepareTrackInfoDialog();
		this.radio.showDialog(2);
	}
}
