package net.mivorio.dev622020.app687577;

final class Radio192007_TrackInfoCallback implements TrackInfoListener {
    final Radio192007 this$0;
    final AudioItem val$item;

    Radio192007_TrackInfoCallback(Radio192007 radio, AudioItem item) {
        this$0 = radio;
        val$item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo){
        // Dialog 3 is removed before dialog 2 is shown.
        this$0.removeDialog(3);
        this$0.showTrackInfo();
        this$0.trackInfoTitle = val$item.title;
        // A null result clears artist, album and year to empty strings, so values from a
        // previously shown item are not kept.
        if (trackInfo != null){
            this$0.trackInfoArtist = trackInfo.artist;
            this$0.trackInfoAlbum = trackInfo.album;
            this$0.trackInfoYear = trackInfo.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        // Called only after every trackInfo field has been assigned for this item.
        this$0.setTrackInfo();
        this$0.showingTrackInfo = true;
        this$0.setTrackInfoScreen();
        this$0.showDialog(2);
    }
}
