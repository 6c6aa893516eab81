/*
 * Opens track info dialog 2 for one item without any lookup result: artist, album, year and
 * Shoutcast text are blanked, and title and description come from the item. Unlike
 * Radio192021_TrackInfoCallback, prepareTrackInfoDialog runs here before the fields are assigned.
 */
package net.mivorio.dev622020.app687577;

final class Radio192021_ShowTrackInfoRunnable implements Runnable
{
	final Radio192021 owner;
	final AudioItem item;

	Radio192021_ShowTrackInfoRunnable(Radio192021 radio192021, AudioItem audioItem)
	{
		owner = radio192021;
		item = audioItem;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.clearTrackInfoLookup();
		owner.prepareTrackInfoDialog();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.resetTrackInfoScroll();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
