package net.mivorio.dev622020.app687577;

final class ShowNewTrackInfoRunnable implements Runnable {
    final Radio191982 radio;
    final AudioItem item;

    ShowNewTrackInfoRunnable(final Radio191982 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        // This fills the same fields as TrackInfoCallback does for null track info, but calls
        // stopTrackInfoLookup before setting the fields.
        this.radio.removeDialog(3);
        this.radio.stopTrackInfoLookup();
        this.radio.prepareTrackInfoDialog();
        this.radio.trackInfoTitle = this.item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.updateTrackInfoText();
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
