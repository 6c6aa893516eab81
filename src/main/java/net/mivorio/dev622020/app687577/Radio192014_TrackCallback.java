/*
 * Receives the Shoutcast lookup result for one item. On success it hands the item and the info to
 * the radio's showTrackInfo. Error codes -1 and -3 record the failing url in lastBadUrl, and other
 * codes are ignored.
 */
package net.mivorio.dev622020.app687577;

final class Radio192014_TrackCallback implements ShoutcastInfoTask.TrackCallback {

    final Radio192014 radio;
    final AudioItem item;

    Radio192014_TrackCallback(Radio192014 _radio, AudioItem _item) {
        radio = _radio;
        item = _item;
    }

    @Override
    public final void onError(String url, int error_code) {
        switch (error_code) {
            case -3:
            case -1: {
                radio.lastBadUrl = url;
                break;
            }
            default:
                break;
        }
    }

    @Override
    public final void onShoutcastInfo(ShoutcastInfo shoutcastInfo) {
        radio.showTrackInfo(item, shoutcastInfo);
    }

}
