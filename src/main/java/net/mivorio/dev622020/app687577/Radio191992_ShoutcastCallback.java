/*
 * Adapter from ShoutcastInfoTask to Radio191992 for one item. The error html for two codes is kept
 * on the owner, and results go to owner.showTrackInfo with the bound item.
 */
package net.mivorio.dev622020.app687577;

/**
 * Receives the Shoutcast result for one item and passes it to the owner with that item.
 */
final class Radio191992_ShoutcastCallback implements ShoutcastInfoTask.TrackCallback {
    Radio191992_ShoutcastCallback(Radio191992 parent, AudioItem audioItem)
    {
        this.owner = parent;
        this.item = audioItem;
    }

    @Override
    public final void onError(final String html, final int responseCode) {
        switch (responseCode) {
            // Only codes -3 and -1 keep the returned html on the owner. All other codes are
            // ignored.
            case -3:
            case -1:
                // Example: responseCode -3 stores html. responseCode -2 matches no case, and the
                // switch does nothing.
                owner.lastBadHtml = html;
                break;
        }
    }

    @Override
    public final void onShoutcastInfo(final ShoutcastInfo info) {
        owner.showTrackInfo(this.item, info);
    }

    /**
     * Both fields are final and set only in the constructor, so one callback always serves the
     * same owner and item.
     */
    final AudioItem              item;
    final Radio191992 owner;
}
