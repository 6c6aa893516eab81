package net.mivorio.dev622020.app687577;

final class Radio192009_TrackInfoCallback implements TrackInfoListener {
    final Radio192009 this$0;
    final AudioItem val$item;

    Radio192009_TrackInfoCallback(Radio192009 radio, AudioItem item) {
        this$0 = radio;
        val$item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown, so the two are never shown together.
        this.this$0.removeDialog(3);
        this.this$0.clearTrackInfoLookup();
        this.this$0.trackInfoTitle = this.val$item.title;
        Radio192009 radio;
        // A null result still shows dialog 2, with artist, album and year blank. Title and
        // description always come from the item.
        if (trackInfo != null) {
            radio = this.this$0;
            radio.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
            // Cleared in both branches, so no Shoutcast text from an earlier item carries over.
            this.this$0.trackInfoShoutcast = "";
            this.this$0.trackInfoDescription = this.val$item.description;
            this.this$0.resetTrackInfoScroll();
            this.this$0.showingTrackInfo = true;
            this.this$0.prepareTrackInfoDialog();
            this.this$0.showDialog(2);
        } else {
            radio = this.this$0;
            this.this$0.trackInfoAlbum = "";
            radio.trackInfoYear = "";
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoShoutcast = "";
            this.this$0.trackInfoDescription = this.val$item.description;
            this.this$0.resetTrackInfoScroll();
            this.this$0.showingTrackInfo = true;
            this.this$0.prepareTrackInfoDialog();
            this.this$0.showDialog(2);
        }
    }
}
