/*
 * Listener that takes the result of a track-info lookup for one AudioItem. It copies that result
 * into the owner's track-info fields, together with the item's title and description, and then
 * shows dialog 2.
 */
package net.mivorio.dev622020.app687577;

final class Radio192011_TrackInfoCallback implements TrackInfoListener {

  final Radio192011 radio;
  final AudioItem item;

  Radio192011_TrackInfoCallback(final Radio192011 radio, final AudioItem item) {

    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(final TrackInfo info) {

    // Removes dialog 3 before dialog 2 is shown. A null result blanks the artist, album and year
    // so that no previous track's values stay.
    radio.removeDialog(3);

    radio.doneObtainingTrackInfo();

    // The title always comes from the item and never from the lookup result.
    radio.trackInfoTitle = item.title;

    if (info != null) {

      radio.trackInfoArtist = info.artist;
      radio.trackInfoAlbum = info.album;
      radio.trackInfoYear = info.year;
    }
    else {

      radio.trackInfoArtist = "";
      radio.trackInfoAlbum = "";
      radio.trackInfoYear = "";
    }

    // Always cleared, because this path has no Shoutcast data.
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.description;

    radio.getThemeColors();

    // The flag and the remaining owner calls come only after every field is set, so showing dialog
    // 2 stays the final step.
    radio.showingTrackInfo = true;

    radio.setSuppressMediaControllerInSelectPlaylist();

    radio.showDialog(2);
  }
}
