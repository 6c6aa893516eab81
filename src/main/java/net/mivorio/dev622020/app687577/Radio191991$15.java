package net.mivorio.dev622020.app687577;

/**
 * Receives shoutcast lookup callbacks for the activity.
 */
/*package*/ final class ShoutcastCallback implements ShoutcastInfoTask.TrackCallback {
    final Radio191991 radio;
    final AudioItem item;

    ShoutcastCallback(Radio191991 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onLookupStatus(String url, int status) {
        // Only codes -3 and -1 store the URL in radio.lastUrl; any other code leaves it unchanged.
        switch (status) {
            case -3:
            case -1:
                // Remember the reported URL in the activity.
                radio.lastUrl = url;
                break;
            default:
                // Nothing to do.
                break;
        }
    }

    @Override
    public final void onTrackInfo(ShoutcastInfo info) {
        // Display is left to the activity, using the item this callback was built with.
        radio.showTrackInfo(item, info);
    }
    ;
}
