/*
 * Runs once per lookup result, null included, and always ends by showing dialog 2. So a failed
 * read still shows the item's title and description.
 */
package net.mivorio.dev622020.app687577;

/**
 * The callback that is triggered after an attempt to load the {@link TrackInfo}.
 * Sets up the track info variables and shows the track info dialog; if the
 * track info is null, the artist, album and year are left empty.
 */
final class Radio192024_TrackInfoCallback implements TrackInfoListener
{
	/**
	 * The radio instance that requested the track info.
	 */
	final Radio192024 radio;

	/**
	 * The item that the user wanted track info on.
	 */
	final AudioItem item;

	/**
	 * Construct a task with the specified parameters.
	 * 
	 * @param radio The radio instance that needs to be notified on stuff.
	 * @param item The item that a callback will be generated for.
	 */
	Radio192024_TrackInfoCallback(Radio192024 radio, AudioItem item)
	{
		// The item is kept so its title and description can be read when the result arrives.
		this.radio = radio;
		this.item = item;
	}

	/**
	 * This method is executed to invoke displaying of the track info. If the
	 * track info is null, we still trigger the show dialog method.
	 * 
	 * @param aTrackInfo The track info to display.
	 */
	@Override
	public final void onTrackInfo(TrackInfo aTrackInfo)
	{
		// The loading dialog 3 is removed, along with its scheduled task, before dialog 2 is
		// shown.
		radio.removeDialog(3);
		radio.removeScheduledDialogTask();
		radio.trackInfoTitle = item.title;
		if (aTrackInfo != null)
		{
			// The result's strings are copied as given; a null artist, album or year inside a
			// non-null result is not replaced.
			radio.trackInfoArtist = aTrackInfo.artist;
			radio.trackInfoAlbum = aTrackInfo.album;
			radio.trackInfoYear = aTrackInfo.year;
		}
		else
		{
			// Empty strings replace any values from a previous track, so stale details are never
			// shown.
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}

		// Always cleared, because this path carries no Shoutcast info.
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		// Fields are stored and the flag is set before showDialog(2), so the dialog is built from
		// this item.
		radio.storeTrackInfo();
		radio.showingTrackInfo = true;
		// Runs after showingTrackInfo is true and just before showDialog(2), while
		// removeScheduledDialogTask ran at the start.
		radio.setDialogLoadingTask();
		radio.showDialog(2);
	}
}
