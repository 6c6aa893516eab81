package net.mivorio.dev622020.app687577;

/**
 * Shows the track info dialog of Radio192017 without extra track info.
 */
final class Radio192017$17 implements Runnable {

    final Radio192017 radio;
    final AudioItem item;

    Radio192017$17(final Radio192017 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Radio192017.access$5100(radio);
        Radio192017.access$5300(radio);
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio192017.access$4800(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
