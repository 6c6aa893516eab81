/*
 * Receives a ShoutcastInfoTask outcome for one item: any status goes to the radio's showTrackInfo
 * together with that item, and some error strings are kept in lastBadHtml.
 */
package net.mivorio.dev622020.app687577;

/**
 * Passes stream info for one item on to the radio screen.
 */
final class Radio192018_ShoutcastInfoCallback implements ShoutcastInfoTask.TrackCallback {
	final Radio192018 radio;
	final AudioItem item;

	Radio192018_ShoutcastInfoCallback(Radio192018 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onShoutcastInfo(ShoutcastInfo info) {
		// Also reached after every error, because ShoutcastInfoTask then sends
		// ShoutcastInfo.empty().
		radio.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String html, int error) {
		switch (error) {
		// Codes -3 and -1 both keep the returned HTML in lastBadHtml; every other code is ignored.
		case -3:
		case -1:
			radio.lastBadHtml = html;
		default:
			break;
		}
	}
}
