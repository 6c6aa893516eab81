/*
 * Hands a Shoutcast lookup's outcome for one item back to Radio191988. Results go to showTrackInfo
 * with the captured item.
 */
package net.mivorio.dev622020.app687577;

/**
 * Track info callback: keeps the text only for error codes -3 and -1 and ignores every other code.
 */
final class Radio191988_ShoutcastCallback implements ShoutcastInfoTask.TrackCallback {
    final Radio191988 radio;
    final AudioItem item;

    Radio191988_ShoutcastCallback(Radio191988 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onError(String s, int i) {
        // The switch has no default, so any other code leaves lastBadHtml holding whatever it held
        // before.
        switch (i) {
            case -3:
            case -1:
                radio.lastBadHtml = s;
                break;
        }
    }

    @Override
    public final void onShoutcastInfo(ShoutcastInfo shoutcastinfo) {
        radio.showTrackInfo(item, shoutcastinfo);
    }
}
