/*
 * Adapter between ShoutcastInfoTask and Radio192008 for one item. It keeps the html for two result
 * codes and passes results, with the bound item, to loadTrackInfo.
 */
package net.mivorio.dev622020.app687577;

/**
 * Passes Shoutcast parser results and track info for one item to the Radio192008 screen.
 */
final class Radio192008_ShoutcastCallback implements ShoutcastInfoTask.TrackCallback {
    final Radio192008 radio;
    final AudioItem item;

    Radio192008_ShoutcastCallback(Radio192008 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onError(String trackInfoHtml, int parserResultCode) {
        switch (parserResultCode) {
            // Only these two result codes keep the HTML. Other codes leave lastBadHtml as it was.
            case -3:
            case -1:
                // The case has no break, but it is the last statement of the switch, so nothing
                // else runs. Example: -3 stores the html, and -2 leaves lastBadHtml as it was.
                radio.lastBadHtml = trackInfoHtml;
        }
    }

    @Override
    public final void onShoutcastInfo(ShoutcastInfo trackInfo) {
        // Hands the item captured at construction, together with the result, to loadTrackInfo.
        radio.loadTrackInfo(item, trackInfo);
    }
}
