/*
 * Passes the result of a Shoutcast info lookup for one audio item to Radio191982: info goes to
 * showTrackInfo, and some error codes store the error text.
 */
package net.mivorio.dev622020.app687577;

final class ShoutcastInfoCallback implements ShoutcastInfoTask.TrackCallback {
    final Radio191982 radio;
    final AudioItem item;

    ShoutcastInfoCallback(final Radio191982 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onError(final String s, final int n) {
        // Code -3 falls through to the -1 case, and any other code is ignored.
        switch (n) {
            case -3:
            case -1:
                this.radio.lastBadHtml = s;
        }
    }

    @Override
    public final void onShoutcastInfo(final ShoutcastInfo shoutcastInfo) {
        this.radio.showTrackInfo(this.item, shoutcastInfo);
    }
}
