package net.mivorio.dev622020.app687577;

/**
 * Shows the track info dialog with only the item's title and description. All other fields are set
 * to empty strings.
 */
final class ShowTrackInfoRunnable implements Runnable {
    final Radio192008 radio;
    final AudioItem item;

    ShowTrackInfoRunnable(Radio192008 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        // dialog 3: getting track info, dialog 2: track info
        radio.removeDialog(3);
        Radio192008.access$5100(radio);
        Radio192008.access$5300(radio);
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio192008.access$4800(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
