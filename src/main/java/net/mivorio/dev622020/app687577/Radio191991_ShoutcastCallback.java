/*
 * Bridges a ShoutcastInfoTask to the Radio191991 activity for one item. An error may record the
 * reported string, and a result goes to showTrackInfo together with the item captured at
 * construction.
 */
package net.mivorio.dev622020.app687577;

/**
 * Receives shoutcast lookup callbacks for the activity.
 */
/*package*/ final class Radio191991_ShoutcastCallback implements ShoutcastInfoTask.TrackCallback {
    /**
     * Activity that receives both the stored error string and the successful result.
     */
    final Radio191991 radio;
    /**
     * Fixed at construction, so every result this callback receives is paired with this same item.
     */
    final AudioItem item;

    Radio191991_ShoutcastCallback(Radio191991 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onError(String url, int status) {
        // Only codes -3 and -1 store the URL in radio.lastBad7Html; any other code leaves it unchanged.
        switch (status) {
            // Example: onError(url, -1) and onError(url, -3) both overwrite lastBad7Html with url.
            // onError(url, -2) goes to default and leaves the field as it was.
            case -3:
            case -1:
                // Remember the reported URL in the activity.
                radio.lastBad7Html = url;
                break;
            default:
                // Nothing to do.
                break;
        }
    }

    @Override
    public final void onShoutcastInfo(ShoutcastInfo info) {
        // Display is left to the activity, using the item this callback was built with.
        radio.showTrackInfo(item, info);
    }
    ;
}
