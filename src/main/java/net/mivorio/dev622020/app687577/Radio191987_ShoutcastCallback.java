/*
 * Links a Shoutcast lookup for one item back to Radio191987. A result is handed to showTrackInfo
 * together with the item captured at construction, and onError only ever writes radio.lastBadHtml.
 */
package net.mivorio.dev622020.app687577;

/**
 * Receives Shoutcast track info for an audio item.
 */

final class Radio191987_ShoutcastCallback implements ShoutcastInfoTask.TrackCallback {

	final AudioItem item;

	final Radio191987 radio;

	Radio191987_ShoutcastCallback(final Radio191987 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onError(final String htmlResponse, final int errorCode) {
		// Codes -3 and -1 keep the HTML response in radio.lastBadHtml. Every other code is
		// ignored.
		switch (errorCode) {
		case -3:
		case -1: {
			radio.lastBadHtml = htmlResponse;
			break;

		}
		default:
			break;
		}
	}

	@Override
	public final void onShoutcastInfo(final ShoutcastInfo info) {
		// The info is passed on without a null check.
		radio.showTrackInfo(item, info);
	}
}
