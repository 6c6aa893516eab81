/*
 * Receives ShoutcastInfoTask callbacks for one item on behalf of Radio192007. It records the error
 * text for two tags and passes results to showTrackInfo.
 */
package net.mivorio.dev622020.app687577;

final class Radio192007_ShoutcastCallback implements ShoutcastInfoTask.TrackCallback {
    /**
     * Activity that receives both the error text and the loaded data.
     */
    final Radio192007 radio;
    /**
     * Fixed at construction, so every result is paired with this item.
     */
    final AudioItem item;

    Radio192007_ShoutcastCallback(Radio192007 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onError(final String error, final int tag) {
        // Only tags -1 and -3 record the error text. Other tags are ignored.
        if (-1 == tag
                || -3 == tag
                )
            radio.lastBadHtml = error;
    }

    @Override
    public final void onShoutcastInfo(final ShoutcastInfo shoutcastInfo) {
        // Passes the captured item with the loaded data so the info shown matches the item the
        // request was made for.
        radio.showTrackInfo(item, shoutcastInfo);
    }
}
