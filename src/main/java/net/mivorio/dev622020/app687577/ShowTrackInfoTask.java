package net.mivorio.dev622020.app687577;

/**
 * Represents a task that will show the track info thingy.
 */
final class ShowTrackInfoTask implements Runnable
{
	/**
	 * The callee that needs to be notified of the callback.
	 */
	final Radio192024 radio;
	
	/**
	 * The item that the user wanted info on.
	 */
	final AudioItem item;
	
	/**
	 * Construct a task with the specified parameters.
	 * @param radio The callee that needs to be notified.
	 * @param item The item that a callback will be generated for.
	 */
	ShowTrackInfoTask(Radio192024 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	/**
	 * This will set up for the call to show track info, remove
	 * the "loading" dialog and set those flags.
	 */
	@Override
	public final void run() {
		// Same sequence as TrackInfoCallback, but only the title and description are known. Here
		// setDialogLoadingTask runs before the fields are set.
		radio.removeDialog(3);
		radio.removeScheduledDialogTask();
		radio.setDialogLoadingTask();
		radio.trackInfoTitle = item.title;
		// Cleared so details from a previously shown track do not appear.
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.storeTrackInfo();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
