/*
 * Routes Shoutcast lookup results for one captured item back to Radio191981, whose showTrackInfo
 * receives both the item and the info. Errors can change only radio.lastBadHtml.
 */
package net.mivorio.dev622020.app687577;

final class Radio191981_ShoutcastCallback implements ShoutcastInfoTask.TrackCallback {
	final Radio191981 radio;
	final AudioItem item;

Radio191981_ShoutcastCallback(Radio191981 radio, AudioItem item) {
		super();
		this.radio = radio;
		this.item = item;
	}

@Override
public final void onError(String response, int errorCode) {
		// Only for codes -1 and -3 is the raw response kept; all other codes are ignored.
		switch (errorCode) {
		case -3:
		case -1:
			radio.lastBadHtml = response;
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
