/*
 * Forwards a ShoutcastInfoTask outcome for one track to Radio192019: any status goes to
 * showTrackInfo with that track, and some error strings are kept in lastBadHtml.
 */
package net.mivorio.dev622020.app687577;

final class Radio192019_ShoutcastInfoCallback implements ShoutcastInfoTask.TrackCallback {
	final Radio192019 radio;
	final AudioItem track;

	Radio192019_ShoutcastInfoCallback(final Radio192019 radio, final AudioItem track) {
		this.radio = radio;
		this.track = track;
	}
	
	@Override
	public final void onError(final String receivedText, final int responseCode) {
		// Only response codes -3 and -1 keep the received text in lastBadHtml. Every other code is
		// ignored.
		switch(responseCode) {
			case -3:
			case -1:
				// The string is the stream address that ShoutcastInfoTask was given.
				radio.lastBadHtml = receivedText;
				break;
			default:
				break;
		}
	}

	@Override
	public final void onShoutcastInfo(final ShoutcastInfo shoutcastInfo) {
		// Reached after errors too, because ShoutcastInfoTask then sends ShoutcastInfo.empty().
		radio.showTrackInfo(track, shoutcastInfo);
	}
}
