/*
 * Receives ShoutcastInfoTask callbacks for one item on behalf of Radio192011. It keeps the raw
 * html for two codes and passes results, with the bound item, to showTrackInfo.
 */
package net.mivorio.dev622020.app687577;

final class Radio192011_ShoutcastCallback implements ShoutcastInfoTask.TrackCallback {

  final Radio192011 radio;
  final AudioItem item;

  Radio192011_ShoutcastCallback(final Radio192011 radio, final AudioItem item) {

    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onError(final String shoutcastHtml, final int error) {

    // Codes -1 and -3 keep the raw HTML on the radio. Every other code is ignored.
    switch (error) {

      case -1:

      case -3:

        // Example: error -1 or -3 overwrites lastBadHtml with shoutcastHtml. error 0 matches no
        // case and leaves the field unchanged.
        radio.lastBadHtml = shoutcastHtml;

        break;
    }
  }

  @Override
  public final void onShoutcastInfo(final ShoutcastInfo shoutcastInfo) {

    // The item fixed at construction is passed with the result, so the shown info is tied to that
    // item.
    radio.showTrackInfo(item, shoutcastInfo);
  }
}
