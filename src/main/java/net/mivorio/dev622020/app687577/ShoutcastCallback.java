/*
 * Relays the outcome of a ShoutcastInfoTask lookup for one audio item to a Radio191993. Info goes
 * to showTrackInfo; for failure types -3 and -1 the HTML is stored in lastBadHtml.
 */
package net.mivorio.dev622020.app687577;

final class ShoutcastCallback implements ShoutcastInfoTask.TrackCallback {
	final Radio191993 radio;
	final AudioItem item;

	ShoutcastCallback(Radio191993 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onError(String html, int failType) {
		switch (failType) {
		case -3:
		case -1:
			radio.lastBadHtml = html;
			break;
		default:
			break;
		}
	}

	@Override
	public final void onShoutcastInfo(ShoutcastInfo shoutcastInfo) {
		radio.showTrackInfo(item, shoutcastInfo);
	}
}
