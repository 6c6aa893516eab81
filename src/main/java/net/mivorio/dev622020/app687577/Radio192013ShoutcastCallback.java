/*
 * Callback that passes Shoutcast info for one item to the radio's track info display, and keeps
 * the raw page on errors.
 */
package net.mivorio.dev622020.app687577;

final class Radio192013ShoutcastCallback implements ShoutcastInfoTask.TrackCallback {

	Radio192013ShoutcastCallback(Radio192013 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	private final Radio192013 radio;
	private final AudioItem item;

	@Override
	public final void onError(String html, int resultCode) {
		switch (resultCode)
		{
		case -3:
		case -1:
			// keep the page that could not be fully parsed
			radio.lastBadHtml = html;
			break;
		// Result codes other than -3 and -1 leave lastBadHtml unchanged.
		default:
			break;
		}
	}

	@Override
	public final void onShoutcastInfo(ShoutcastInfo shoutcastInfo) {
		radio.showTrackInfo(item, shoutcastInfo);
	}

}
