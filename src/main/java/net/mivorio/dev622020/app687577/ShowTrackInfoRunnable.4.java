package net.mivorio.dev622020.app687577;

final class ShowTrackInfoRunnable implements Runnable
{
    final Radio192005 radio;
    final AudioItem item;
    
    ShowTrackInfoRunnable(final Radio192005 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }
    
    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Radio192005.access$5100(this.radio);
        Radio192005.access$5300(this.radio);
        // These fields are filled without a lookup. Artist, album, year and Shoutcast are blanked
        // so values from an earlier track do not appear in dialog 2.
        this.radio.trackInfoTitle = this.item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        Radio192005.access$4800(this.radio);
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
