/*
 * Handles a finished track info lookup for one item on Radio191981 and ends by showing
 * DIALOG_TRACK_INFO. Title and description always come from the captured item, artist, album and
 * year come from the result, and the Shoutcast text is cleared.
 */
package net.mivorio.dev622020.app687577;

/**
 * Fills the track info fields from a lookup result, then replaces dialog 3 with dialog 2.
 */
final class Radio191981_TrackInfoCallback implements TrackInfoListener {
	final Radio191981 radio;
	final AudioItem item;

Radio191981_TrackInfoCallback(Radio191981 radio, AudioItem item) {
		super();
		this.radio = radio;
		this.item = item;
	}

@Override
public final void onTrackInfo(TrackInfo trackInfo) {
		radio.removeDialog(Radio191981.DIALOG_GETTING_TRACK_INFO);
		radio.stopTrackInfoLookup();
		radio.trackInfoTitle = item.title;
		// A null result still shows the dialog, with artist, album and year blanked so values from
		// an earlier track do not remain.
		if (trackInfo != null) {
			// A non-null result is copied field by field as it is, so a null inside it reaches the
			// radio unchanged.
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.updateTrackInfoText();
		radio.showingTrackInfo = true;
		// Unlike the runnable, this path calls prepareTrackInfoDialog after the fields and the
		// flag are set, just before DIALOG_TRACK_INFO is shown.
		radio.prepareTrackInfoDialog();
		radio.showDialog(Radio191981.DIALOG_TRACK_INFO);
	}
}
