/*
 * Callback given to ShoutcastInfoTask for one AudioItem of Radio192017. A result goes to
 * showTrackInfo with that item, and error codes -3 and -1 store the returned text in lastBadHtml.
 */
package net.mivorio.dev622020.app687577;

/**
 * Receives Shoutcast track info for Radio192017.
 */
final class Radio192017_ShoutcastCallback implements ShoutcastInfoTask.TrackCallback {

    final Radio192017 radio;
    final AudioItem item;

    Radio192017_ShoutcastCallback(final Radio192017 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onError(final String html, int reason) {
        // Keep the HTML for these error codes
        switch (reason) {
            case -3:
            case -1:
                radio.lastBadHtml = html;
                break;
        }
    }

    @Override
    public final void onShoutcastInfo(final ShoutcastInfo info) {
        // Passes the info on together with the item this callback was created for.
        radio.showTrackInfo(item, info);
    }
}
