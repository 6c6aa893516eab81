/*
 * Handles a finished track info lookup for one track on the Radio192022 screen. It closes dialog
 * 3, resets the track info and fills every trackInfo field from the track and the result. It then
 * fills the views and opens dialog 2.
 */
package net.mivorio.dev622020.app687577;

final class Radio192022_TrackInfoCallback
  implements TrackInfoListener
{
  final Radio192022 owner;
  final AudioItem track;

  Radio192022_TrackInfoCallback(Radio192022 owner, AudioItem track)
  {
    this.owner = owner;
    this.track = track;
  }

  @Override
  public final void onTrackInfo(TrackInfo result)
  {
    this.owner.removeDialog(3);
    this.owner.resetTrackInfo();
    this.owner.trackInfoTitle = this.track.title;
    if (result != null)
    {
      this.owner.trackInfoArtist = result.artist;
      this.owner.trackInfoAlbum = result.album;
      this.owner.trackInfoYear = result.year;
    }
    else
    {
      this.owner.trackInfoArtist = "";
      this.owner.trackInfoAlbum = "";
      this.owner.trackInfoYear = "";
    }
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.track.description;
    // Views are filled before the dialog is shown, so it opens with this track's values.
    this.owner.fillTrackInfoViews();
    this.owner.showingTrackInfo = true;
    // Here refreshTrackInfo runs after showingTrackInfo is true, whereas
    // Radio192022_ShowTrackInfoRunnable calls it before the fields are set.
    this.owner.refreshTrackInfo();
    this.owner.showDialog(2);
  }
}
