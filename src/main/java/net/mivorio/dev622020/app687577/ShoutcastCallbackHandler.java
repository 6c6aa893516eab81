/*
 * Passes Shoutcast lookup results for one AudioItem to a Radio192005: info goes to showTrackInfo,
 * and for error codes -1 and -3 the bad HTML is stored in radio.lastBadHtml.
 */
package net.mivorio.dev622020.app687577;

final class ShoutcastCallbackHandler implements ShoutcastInfoTask.TrackCallback
{
    final Radio192005 radio;
    final AudioItem item;
    
    ShoutcastCallbackHandler(final Radio192005 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }
    
    @Override
    public final void onError(final String lastBadHtml, final int n) {
        // Any other error code is ignored and leaves lastBadHtml unchanged.
        switch (n) {
        case -1:
        case -3: {
        	radio.lastBadHtml = lastBadHtml;
            break;
        }
        }
    }
    
    @Override
    public final void onShoutcastInfo(final ShoutcastInfo shoutcastInfo) {
        this.radio.showTrackInfo(this.item, shoutcastInfo);
    }
}
