/*
 * Runnable that fills the owner's six track-info fields from one AudioItem and then shows dialog
 * 2. Dialog 3 is removed and the owner's other calls are made first.
 */
package net.mivorio.dev622020.app687577;

/**
 * Shows dialog 2 with only the item's title and description. Every other track field is blanked.
 */
final class Radio192011_ShowTrackInfoRunnable implements Runnable {

  final Radio192011 radio;
  final AudioItem item;

  Radio192011_ShowTrackInfoRunnable(final Radio192011 radio, final AudioItem item) {

    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void run() {

    radio.removeDialog(3);

    radio.doneObtainingTrackInfo();

    radio.setSuppressMediaControllerInSelectPlaylist();

    radio.trackInfoTitle = item.title;

    radio.trackInfoArtist = "";
    radio.trackInfoAlbum = "";
    radio.trackInfoYear = "";
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.description;

    radio.getThemeColors();

    // The flag and all six fields are set before dialog 2 is shown, which is always the last step.
    radio.showingTrackInfo = true;

    radio.showDialog(2);
  }
}
