package net.mivorio.dev622020.app687577;

final class Radio192007_ShowTrackInfoRunnable implements Runnable {
    final Radio192007 this$0;
    final AudioItem val$item;

    Radio192007_ShowTrackInfoRunnable(Radio192007 radio, AudioItem item) {
        this$0 = radio;
        val$item = item;
    }

    /**
     * Fallback without fetched data: only the item's title and description are kept, and every
     * other field is cleared.
     */
    @Override
    public final void run() {
        this$0.removeDialog(3);
        this$0.showTrackInfo();
        this$0.setTrackInfoScreen();
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.setTrackInfo();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
