/*
 * Callback for a Shoutcast lookup started for one item on Radio191984. A result is forwarded to
 * showTrackInfo. On failure, lastStatusHtml is the only activity state this class can change.
 */
package net.mivorio.dev622020.app687577;

final class Radio191984_ShoutcastCallback implements ShoutcastInfoTask.TrackCallback {
    final Radio191984 owner;
    final AudioItem item;

    Radio191984_ShoutcastCallback(Radio191984 radio191984, AudioItem audioItem) {
        this.owner = radio191984;
        this.item = audioItem;
    }

    @Override
    public final void onError(String message, int errorCode) {
        // Only codes -3 and -1 keep the message as lastStatusHtml; every other code is ignored.
        switch (errorCode) {
            case -3:
            case -1:
                this.owner.lastStatusHtml = message;
                break;
            default:
                break;
        }
    }

    @Override
    public final void onShoutcastInfo(ShoutcastInfo info) {
        // Passes along the item that was captured when this callback was created.
        this.owner.showTrackInfo(this.item, info);
    }
}
