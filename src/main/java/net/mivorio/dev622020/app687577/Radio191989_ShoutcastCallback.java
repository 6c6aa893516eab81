/*
 * Carries the outcome of a Shoutcast lookup for one item back to Radio191989. A result is passed,
 * together with the captured item, straight to showTrackInfo with no check on the info.
 */
package net.mivorio.dev622020.app687577;

/**
 * This callback is tied to one Radio191989 and the AudioItem being queried.
 */
final class Radio191989_ShoutcastCallback implements ShoutcastInfoTask.TrackCallback {
    final Radio191989 radio;
    final AudioItem item;

    Radio191989_ShoutcastCallback(final Radio191989 radio, final AudioItem item) {
        super();
        this.radio = radio;
        this.item = item;
    }
    
    @Override
    public final void onError(final String s, final int n) {
        // Only codes -3 and -1 store the message in lastBadHtml. Other codes are ignored.
        switch (n) {
            case -3:
            case -1: {
                this.radio.lastBadHtml = s;
                break;
            }
            // The empty default block makes other codes a no-op, so an error with another code
            // does not overwrite a message stored earlier.
            default: {
            }
        }
    }
    
    @Override
    public final void onShoutcastInfo(final ShoutcastInfo shoutcastInfo) {
        this.radio.showTrackInfo(this.item, shoutcastInfo);
    }
}
