/*
 * Runnable that fills the owner's track info fields from the captured item alone and opens dialog
 * 2. It clears artist, album, year and the Shoutcast text so that nothing from an earlier track
 * remains.
 */
package net.mivorio.dev622020.app687577;

final class Radio191980_ShowTrackInfoRunnable implements Runnable {
	final Radio191980 owner;
	final AudioItem audioItem;

	Radio191980_ShowTrackInfoRunnable(Radio191980 owner, AudioItem audioItem) {
		this.owner = owner;
		this.audioItem = audioItem;
	}

	/**
	 * Shows the dialog with only the item's title and description, with no track lookup.
	 */
	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.removeCurrentTrackInfoDialog();
		owner.setCurrentTrackInfoDialogTitle();
		owner.trackInfoTitle = audioItem.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = audioItem.description;
		// setTrackInfoDialogListLines runs only after all six fields are assigned, and
		// showingTrackInfo is set before showDialog(2).
		owner.setTrackInfoDialogListLines();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
