/*
 * Receives ShoutcastInfoTask callbacks for one item on behalf of Radio192003. It keeps the failing
 * html for two codes and passes results, with the bound item, to showTrackInfo.
 */
package net.mivorio.dev622020.app687577;

final class Radio192003_ShoutcastInfoCallback
	implements net.mivorio.dev622020.app687577.ShoutcastInfoTask.TrackCallback {

	final Radio192003 radio;
	final AudioItem item;

	Radio192003_ShoutcastInfoCallback(Radio192003 radio, AudioItem item) {

		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onError(String html, int messageCode) {

		switch (messageCode) {

		// Only codes -3 and -1 keep the html on the radio; every other code is ignored.
		case -3:
		case -1:

			// Example: messageCode -3 stores html in lastFailedHtml. messageCode 1 reaches
			// default, and the field keeps its earlier value.
			radio.lastFailedHtml = html;
			break;

		default:
			break;
		}
	}

	@Override
	public final void onShoutcastInfo(net.mivorio.dev622020.app687577.ShoutcastInfo scInfo) {

		// The item fixed at construction is passed with the result.
		radio.showTrackInfo(item, scInfo);
	}
}
