/*
 * Handles a finished track info lookup for one item on the Radio192021 screen. It closes dialog 3,
 * clears the lookup and fills every trackInfo field from the item and the result. It then resets
 * the scroll and opens dialog 2.
 */
package net.mivorio.dev622020.app687577;

final class Radio192021_TrackInfoCallback implements TrackInfoListener
{
	final Radio192021 owner;
	final AudioItem item;


    @Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		owner.removeDialog(3);
		owner.clearTrackInfoLookup();
		owner.trackInfoTitle = item.title;
		// A null trackinfo clears artist, album and year, so no values from an earlier track
		// remain.
		if (trackinfo != null) {
			owner.trackInfoArtist = trackinfo.artist;
			owner.trackInfoAlbum = trackinfo.album;
			owner.trackInfoYear = trackinfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// The shoutcast field is always cleared on this path.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.resetTrackInfoScroll();
		owner.showingTrackInfo = true;
		// Runs only after every field is assigned and showingTrackInfo is true.
		owner.prepareTrackInfoDialog();
		owner.showDialog(2);
	}

	Radio192021_TrackInfoCallback(Radio192021 radio192021, AudioItem audioItem)
	{
		this.owner = radio192021;
		this.item = audioItem;
	}
}
