/*
 * Runnable that fills the owner's six track-info fields from one AudioItem, between removing
 * dialog 3 and showing dialog 2.
 */
package net.mivorio.dev622020.app687577;

/**
 * Shows only the item's title and description. Artist, album, year and shoutcast are blanked so
 * earlier track values do not remain.
 */
final class Radio192015_ShowTrackInfoRunnable implements Runnable {

  final Radio192015 owner;
  final AudioItem item;

  Radio192015_ShowTrackInfoRunnable(Radio192015 _owner, AudioItem _item) {
    owner = _owner;
    item = _item;
  }

  @Override
  public final void run() {
    owner.removeDialog(3);
    owner.hideRefreshSpinner();
    owner.updateTrackInfoDialog();
    owner.trackInfoTitle = item.title;
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    owner.refreshTrackInfoFields();
    // The flag and the fields are set before showDialog(2), which runs last.
    owner.showingTrackInfo = true;
    owner.showDialog(2);
  }
}
