/*
 * Passes Shoutcast results for one audio item to the radio's track-info display; error codes -3
 * and -1 store the message in lastBadHtml, and other codes are ignored.
 */
package net.mivorio.dev622020.app687577;

final class ShoutcastLoadCallback implements ShoutcastInfoTask.TrackCallback {

	final AudioItem item;
	
	final Radio192023 radio;

	ShoutcastLoadCallback(Radio192023 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onError(String msg, int code) {
		switch (code) {
		case -3:
		case -1:
			radio.lastBadHtml = msg;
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
