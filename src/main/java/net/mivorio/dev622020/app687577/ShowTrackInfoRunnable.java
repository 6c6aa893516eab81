package net.mivorio.dev622020.app687577;

/**
 * Shows track info without a lookup, so only the title and description come from item.
 */
final class ShowTrackInfoRunnable implements Runnable {
    final Radio191986 radio;
    final AudioItem item;

    ShowTrackInfoRunnable(Radio191986 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Radio191986.access$5100(radio);
        Radio191986.access$5300(radio);
        // Stale values from an earlier track are cleared before showDialog(2).
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio191986.access$4800(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
