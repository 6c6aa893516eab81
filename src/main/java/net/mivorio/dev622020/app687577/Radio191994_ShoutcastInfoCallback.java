/*
 * Connects a ShoutcastInfoTask to Radio191994 for one item. It stores the error html for two codes
 * and forwards results, with the item, to showTrackInfo.
 */
package net.mivorio.dev622020.app687577;

/**
 * Passes fetcher results for one item on to the radio.
 */
final class Radio191994_ShoutcastInfoCallback implements ShoutcastInfoTask.TrackCallback
{
	final Radio191994 radio;
	final AudioItem item;
	
	Radio191994_ShoutcastInfoCallback(Radio191994 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	final public void onError(String html, int errorCode) {
		switch (errorCode)
		{
		// Only error codes -3 and -1 keep the HTML; other codes are ignored.
		case -3:
		case -1:
			// Example: errorCode -1 overwrites lastBadHtml with html. errorCode 0 matches no case
			// and leaves the field as it was.
			radio.lastBadHtml = html;
			break;
		}
	}

	@Override
	final public void onShoutcastInfo(ShoutcastInfo shoutcastInfo)
	{
		// The item was bound at construction, so the result is always paired with the item the
		// callback was built for.
		radio.showTrackInfo(item, shoutcastInfo);
	}
}
