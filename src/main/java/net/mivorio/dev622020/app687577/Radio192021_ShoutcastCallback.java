/*
 * Passes a ShoutcastInfoTask outcome for one item to its Radio192021 owner: any status goes to
 * showTrackInfo with the item, and some error strings are stored in lastBadHtml.
 */
package net.mivorio.dev622020.app687577;

final class Radio192021_ShoutcastCallback implements ShoutcastInfoTask.TrackCallback
{
	final Radio192021 owner;
	final AudioItem item;

	Radio192021_ShoutcastCallback(Radio192021 radio192021, AudioItem audioItem) {
		this.owner = radio192021;
		this.item = audioItem;
	}

	@Override
	public final void onError(String html, int browserState) {
		// Only states -3 and -1 store the page. Every other state leaves lastBadHtml unchanged.
		switch (browserState) {
		case -3:
		case -1:
			// remember the page that could not be used
			this.owner.lastBadHtml = html;
			break;
		default:
			break;
		}
	}

	/**
	 * Runs after errors as well, with ShoutcastInfo.empty().
	 */
	@Override
	public final void onShoutcastInfo(ShoutcastInfo streaminfo) {
		// Passes along the item this callback was created for.
		this.owner.showTrackInfo(this.item, streaminfo);
	}
}
