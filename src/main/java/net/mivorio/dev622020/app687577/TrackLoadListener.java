/*
 * A Shoutcast lookup callback that keeps the page HTML for two error codes on the owner and hands
 * a successful ShoutcastInfo to owner.showTrackInfo together with its item.
 */
package net.mivorio.dev622020.app687577;

/**
 * Passes ShoutcastInfoTask results for one AudioItem back to its owner.
 */
final class TrackLoadListener implements ShoutcastInfoTask.TrackCallback {
  final Radio192015 owner;
  final AudioItem item;

  TrackLoadListener(Radio192015 _owner, AudioItem _item) {
    owner = _owner;
    item = _item;
  }

  @Override
  public final void onError(String html, int status) {
    // Only statuses -1 and -3 store the HTML in lastBadHtml; any other status is ignored.
    switch (status) {
      case -1:
      case -3:
        owner.lastBadHtml = html;
        break;

      default:
        break;
    }
  }

  @Override
  public final void onShoutcastInfo(ShoutcastInfo newTrack) {
    owner.showTrackInfo(item, newTrack);
  }
}
