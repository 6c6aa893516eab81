/*
 * Runnable for Radio191994 that removes the getting-track-info dialog and shows the track dialog
 * for one item without a lookup result.
 */
package net.mivorio.dev622020.app687577;

/**
 * Shows the track dialog with only the item's title and description, with artist, album, year and
 * Shoutcast fields blank.
 */
final class Radio191994_ShowTrackInfoRunnable implements Runnable
{
	final Radio191994 radio;
	final AudioItem item;
	
	Radio191994_ShowTrackInfoRunnable(Radio191994 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	final public void run()
	{
		// Dialog 3 is removed before dialog 2 is shown.
		radio.removeDialog(Radio191994.DIALOG_GETTING_TRACK_INFO);
		// clearTrackInfo and updateTrackInfo run before any field is written.
		// updateTrackDescription runs only after the description is set.
		radio.clearTrackInfo();
		radio.updateTrackInfo();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.updateTrackDescription();
		// Set after all fields and updates are done, just before showDialog.
		radio.showingTrackInfo = true;
		radio.showDialog(Radio191994.DIALOG_TRACK_INFO);
	}
}
