/*
 * Receives ShoutcastInfoTask results for one AudioItem: info is passed to radio.showTrackInfo with
 * that item, and some errors keep the returned HTML.
 */
package net.mivorio.dev622020.app687577;

final class Radio192012TrackCallback implements ShoutcastInfoTask.TrackCallback {

    final Radio192012 radio;
    final AudioItem item;

    Radio192012TrackCallback(Radio192012 radio_, AudioItem item_) {
		radio = radio_;
		item = item_;
	}

	@Override
	public final void onError(String html, int result) {
		// Only result codes -1 and -3 store the HTML in radio.lastBadHtml; any other code is
		// ignored.
		switch (result) {
		default:
			break;
		case -1:
		case -3:
			radio.lastBadHtml = html;
			break;
		}
	}


	@Override
	public final void onShoutcastInfo(ShoutcastInfo info) {
		radio.showTrackInfo(item, info);
	}
}
