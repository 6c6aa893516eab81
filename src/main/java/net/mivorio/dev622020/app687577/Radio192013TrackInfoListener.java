/*
 * Listener that fills the radio's track info fields from an item plus the track info delivered for
 * it, then shows dialog 2 after removing dialog 3.
 */
package net.mivorio.dev622020.app687577;

final class Radio192013TrackInfoListener implements TrackInfoListener {

	Radio192013TrackInfoListener(Radio192013 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	private final Radio192013 radio;
	private final AudioItem item;

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		radio.removeDialog(3);
		radio.resetTrackInfoDisplay();
		radio.trackInfoTitle = item.title;
		// A null trackInfo gives empty artist, album and year rather than nulls.
		if (trackInfo != null) {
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
		radio.applyTrackInfoToViews();
		radio.showingTrackInfo = true;
		// Unlike the refresh task, the dialog is prepared after the fields are applied.
		radio.prepareTrackInfoDialog();
		radio.showDialog(2);
		
	}

}
