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
		// A null trackInfo leaves artist, album and year empty. The title and description always
		// come from the item.
		this.radio.removeDialog(3);
		Radio191982.access$5100(this.radio);
		this.radio.trackInfoTitle = this.item.title;
		if (trackInfo != null) {
			this.radio.trackInfoArtist = trackInfo.artist;
			this.radio.trackInfoAlbum = trackInfo.album;
			this.radio.trackInfoYear = trackInfo.year;
		} else {
			this.radio.trackInfoArtist = "";
			this.radio.trackInfoAlbum = "";
			this.radio.trackInfoYear = "";
		}
		// The Shoutcast text is cleared on every call, even when track info arrived.
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item.description;
		Radio191982.access$4800(this.radio);
		// showingTrackInfo is set before dialog 2 is shown.
		this.radio.showingTrackInfo = true;
		Radio191982.access$5300(this.radio);
		this.radio.showDialog(2);
	}
}
