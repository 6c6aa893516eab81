/*
 * Receives a Shoutcast lookup's outcome for one audio item and hands it to the Radio191980
 * activity. A result goes to showTrackInfo with the captured item; an error can only change
 * owner.lastBadHtml.
 */
package net.mivorio.dev622020.app687577;

final class Radio191980_ShoutcastCallback implements ShoutcastInfoTask.TrackCallback {
	final Radio191980 owner;
	final AudioItem audioItem;

	Radio191980_ShoutcastCallback(Radio191980 owner, AudioItem audioItem) {
		this.owner = owner;
		this.audioItem = audioItem;
	}

	@Override
	public final void onShoutcastInfo(ShoutcastInfo shoutcastInfo) {
		owner.showTrackInfo(audioItem, shoutcastInfo);
	}

	/**
	 * Only codes -3 and -1 store the HTML; other codes leave lastBadHtml unchanged.
	 */
	@Override
	public final void onError(String html, int responseCode) {
		switch (responseCode) {
		case -3:
		case -1:
			owner.lastBadHtml = html;
			break;
		default:
			break;
		}
	}
}
