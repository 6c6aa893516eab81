/*
 * Fills the radio screen's track-info fields from the looked-up TrackInfo and the chosen
 * AudioItem, then removes dialog 3 and shows dialog 2. With a null TrackInfo, artist, album and
 * year are blanked, but the item's title and description still show.
 */
package net.mivorio.dev622020.app687577;

final class TrackInfoDialogListener implements TrackInfoListener
{
	final Radio191994 radio;
	final AudioItem item;
	
	TrackInfoDialogListener(Radio191994 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	final public void onTrackInfo(TrackInfo trackInfo)
	{
		radio.removeDialog(3);
		radio.clearTrackInfo();
		radio.trackInfoTitle = item.title;
		if (trackInfo != null)
		{
			// show what we have ...
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		}
		else
		{
			// clear all metadata
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.updateTrackDescription();
		radio.showingTrackInfo = true;
		radio.updateTrackInfo();
		radio.showDialog(2);
	}
}
