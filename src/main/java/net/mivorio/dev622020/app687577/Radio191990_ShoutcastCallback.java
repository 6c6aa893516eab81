/*
 * Connects a Shoutcast lookup for one item to Radio191990: a result reaches showTrackInfo together
 * with the item captured at construction.
 */
package net.mivorio.dev622020.app687577;

/**
 * Track callback for one item. Error codes -3 and -1 keep their message in lastBadHtml; other
 * codes are ignored.
 */
final class Radio191990_ShoutcastCallback implements ShoutcastInfoTask.TrackCallback {
    final Radio191990 radio;
    final AudioItem item;

    Radio191990_ShoutcastCallback(Radio191990 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onError(String msg, int error) {
        // Each branch returns at once. With -3 or -1 the message replaces lastBadHtml, and any
        // other code leaves the earlier value in place.
        switch (error) {
            case -3:
            case -1:
                this.radio.lastBadHtml = msg;
                return;
            default:
                return;
        }
    }

    @Override
    public final void onShoutcastInfo(ShoutcastInfo shoutcastInfo) {
        // Passes the loaded info on to the radio together with the item it was fetched for.
        this.radio.showTrackInfo(this.item, shoutcastInfo);
    }
}
