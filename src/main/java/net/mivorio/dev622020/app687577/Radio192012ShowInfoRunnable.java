/*
 * When run, fills the Radio192012 track-info fields from an AudioItem alone and shows dialog 2 in
 * place of dialog 3.
 */
package net.mivorio.dev622020.app687577;

final class Radio192012ShowInfoRunnable implements Runnable {
    final Radio192012 radio;
    final AudioItem item;

    Radio192012ShowInfoRunnable(Radio192012 radio_, AudioItem item_) {
        radio = radio_;
        item = item_;
    }

    @Override
    public final void run() {
        // Remove the track info wait dialog
        radio.removeDialog(3);
        radio.clearTrackInfoFields();
        radio.refreshTrackInfoDialog();
        // Only the title and description come from the item; artist, album, year and shoutcast are
        // set to empty strings.
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.updateTrackInfoViews();
        radio.showingTrackInfo = true;
        // Display the track info dialog
        radio.showDialog(2);
    }
}
