package net.mivorio.dev622020.app687577;

final class ShoutcastInfoCallback implements TrackCallback {
	final Radio192019 radio;
	final AudioItem track;

	ShoutcastInfoCallback(final Radio192019 radio, final AudioItem track) {
		this.radio = radio;
		this.track = track;
	}
	
	@Override
	public final void onResult(final String receivedText, final int responseCode) {
		// Only response codes -3 and -1 keep the received text in lastBadHtml. Every other code is
		// ignored.
		switch(responseCode) {
			case -3:
			case -1:
				radio.lastBadHtml = receivedText;
				break;
			default:
				break;
		}
	}

	@Override
	public final void onInfo(final ShoutcastInfo shoutcastInfo) {
		Radio192019.showTrackInfo(radio, track, shoutcastInfo);
	}
}
