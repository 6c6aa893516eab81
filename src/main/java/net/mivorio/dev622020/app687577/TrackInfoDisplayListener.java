/*
 * Handles a TrackInfo result for one AudioItem by filling the owner's track-info fields, taking
 * the title and description from the item and artist, album and year from the result, and then
 * swapping dialog 3 for dialog 2.
 */
package net.mivorio.dev622020.app687577;

final class TrackInfoDisplayListener implements TrackInfoListener {

  final Radio192015 owner;
  final AudioItem item;

  TrackInfoDisplayListener(Radio192015 _owner, AudioItem _item) {
    owner = _owner;
    item = _item;
  }

  @Override
  public final void onTrackInfo(TrackInfo info) {

    owner.removeDialog(3);
    owner.hideRefreshSpinner();
    owner.trackInfoTitle = item.title;
    // A null result still opens the dialog, with empty artist, album and year.
    if (info != null) {
      owner.trackInfoArtist = info.artist;
      owner.trackInfoAlbum = info.album;
      owner.trackInfoYear = info.year;
    } else {
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
    }
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    // All fields are set before refreshing and updating, so dialog 2 opens with the values for
    // this item.
    owner.refreshTrackInfoFields();
    owner.showingTrackInfo = true;
    owner.updateTrackInfoDialog();
    owner.showDialog(2);
  }
}
