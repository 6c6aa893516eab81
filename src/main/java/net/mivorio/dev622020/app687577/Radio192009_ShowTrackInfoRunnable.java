package net.mivorio.dev622020.app687577;

final class Radio192009_ShowTrackInfoRunnable implements Runnable {
    final Radio192009 this$0;
    final AudioItem val$item;

    Radio192009_ShowTrackInfoRunnable(Radio192009 radio, AudioItem item) {
        this$0 = radio;
        val$item = item;
    }

    @Override
    public final void run() {
        // Same result as a null track-info load: dialog 2 shows the item's title and description,
        // and every other field is blank.
        this.this$0.removeDialog(3);
        this.this$0.clearTrackInfoLookup();
        this.this$0.prepareTrackInfoDialog();
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.resetTrackInfoScroll();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
