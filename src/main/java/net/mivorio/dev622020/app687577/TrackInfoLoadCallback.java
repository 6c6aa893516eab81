/*
 * Receives the result of a shoutcast info lookup for one item: on success it passes the item and
 * info to the radio for display, and on codes -3 or -1 it stores the returned html on the radio.
 */
package net.mivorio.dev622020.app687577;

final class TrackInfoLoadCallback implements ShoutcastInfoTask.TrackCallback {
	
	final Radio192006 radio;
	final AudioItem item;
	
	TrackInfoLoadCallback(Radio192006 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onError(String html, int statusCode) {
		switch (statusCode) {
		case -3:
		case -1:
			radio.lastStatusHtml = html;
			break;
		default:
			break;
		}
	}

	@Override
	public final void onShoutcastInfo(ShoutcastInfo info) {
		radio.showTrackInfo(item, info);
	}

}
