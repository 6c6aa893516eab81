/*
 * Completes a track info lookup for one item on the Radio191980 activity. It closes dialog 3,
 * copies artist, album and year from the result or blanks them, and takes title and description
 * from the item captured at construction. It then shows dialog 2.
 */
package net.mivorio.dev622020.app687577;

final class Radio191980_TrackInfoCallback implements TrackInfoListener {
	final Radio191980 owner;
	final AudioItem audioItem;

	Radio191980_TrackInfoCallback(Radio191980 owner, AudioItem audioItem) {
		this.owner = owner;
		this.audioItem = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {

		// Old dialogs are removed first so that showDialog(2) builds from the fields set below.
		owner.removeDialog(3);
		owner.removeCurrentTrackInfoDialog();

		owner.trackInfoTitle = audioItem.title;
		// A null result still shows the dialog, with blank artist, album and year.
		if (trackInfo != null) {
			// A non-null result is copied as it is, so any null field inside it is passed on to
			// the owner unchanged.
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// The Shoutcast line is always cleared for this lookup.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = audioItem.description;

		owner.setTrackInfoDialogListLines();
		owner.showingTrackInfo = true;
		// Here the dialog title is set after the fields; the runnable sets it first. Both finish
		// before showDialog(2).
		owner.setCurrentTrackInfoDialogTitle();

		owner.showDialog(2);
	}
}
