/*
 * Receives a Shoutcast info lookup for one AudioItem: info goes to radio.showTrackInfo for that
 * item, error codes -3 and -1 store the text in radio.lastBadHtml, and other codes are ignored.
 */
package net.mivorio.dev622020.app687577;

final class ShoutcastTaskCallback implements ShoutcastInfoTask.TrackCallback {
    final Radio191986 radio;
    final AudioItem item;

    ShoutcastTaskCallback(Radio191986 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onError(String ruhOh, int reason) {
        switch (reason) {
            case -3:
            case -1:
                radio.lastBadHtml = ruhOh;
        }
    }

    @Override
    public final void onShoutcastInfo(ShoutcastInfo info) {
        radio.showTrackInfo(item, info);
    }
}
