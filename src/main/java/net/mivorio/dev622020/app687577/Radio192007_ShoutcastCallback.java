package net.mivorio.dev622020.app687577;

final class Radio192007_ShoutcastCallback implements ShoutcastInfoTask.TrackCallback {
    final Radio192007 this$0;
    final AudioItem val$item;

    Radio192007_ShoutcastCallback(Radio192007 radio, AudioItem item) {
        this$0 = radio;
        val$item = item;
    }

    @Override
    public final void onError(final String error, final int tag) {
        // Only tags -1 and -3 record the error text. Other tags are ignored.
        if (-1 == tag
                || -3 == tag
                )
            this$0.lastBadHtml = error;
    }

    @Override
    public final void onShoutcastInfo(final ShoutcastInfo shoutcastInfo) {
        // Passes the captured item with the loaded data so the info shown matches the item the
        // request was made for.
        this$0.showTrackInfo(val$item, shoutcastInfo);
    }
}
