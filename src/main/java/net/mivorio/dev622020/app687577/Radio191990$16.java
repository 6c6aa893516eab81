package net.mivorio.dev622020.app687577;

final class Radio191990$16 implements TrackInfoListener {
    final Radio191990 radio;
    final AudioItem item;

    Radio191990$16(Radio191990 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        this.radio.removeDialog(3);
        Radio191990.access$5100(this.radio);
        this.radio.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.radio.trackInfoArtist = trackInfo.artist;
            this.radio.trackInfoAlbum = trackInfo.album;
            this.radio.trackInfoYear = trackInfo.year;
        } else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        Radio191990.access$4800(this.radio);
        this.radio.showingTrackInfo = true;
        Radio191990.access$5300(this.radio);
        this.radio.showDialog(2);
    }
}
