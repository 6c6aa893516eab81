/*
 * Receives ShoutcastInfoTask callbacks for one item on behalf of Radio192009. It keeps the message
 * for two codes and passes results, with the bound item, to showTrackInfo.
 */
package net.mivorio.dev622020.app687577;

final class Radio192009_ShoutcastCallback implements ShoutcastInfoTask.TrackCallback {
    final Radio192009 radio;
    final AudioItem item;

    Radio192009_ShoutcastCallback(Radio192009 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onError(String message, int code) {
        // Only codes -3 and -1 store the message in lastBadHtml. Any other code is ignored and
        // leaves the field unchanged.
        switch (code) {
            case -3:
            case -1:
                // Example: code -1 overwrites lastBadHtml with message. Code 2 reaches default and
                // changes nothing.
                this.radio.lastBadHtml = message;
                break;
            default:
                break;
        }
    }

    @Override
    public final void onShoutcastInfo(ShoutcastInfo info) {
        // The item fixed at construction goes with the result.
        this.radio.showTrackInfo(this.item, info);
    }
}
