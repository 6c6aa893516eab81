/*
 * Opens track info dialog 2 for one track without a lookup result. Dialog 3 is removed, and
 * resetTrackInfo and refreshTrackInfo run first. Artist, album, year and Shoutcast text are then
 * blanked, and title and description come from the track.
 */
package net.mivorio.dev622020.app687577;

final class Radio192022_ShowTrackInfoRunnable
  implements Runnable
{
  final Radio192022 owner;
  final AudioItem track;

  Radio192022_ShowTrackInfoRunnable(Radio192022 owner, AudioItem track)
  {
    this.owner = owner;
    this.track = track;
  }

  @Override
  public final void run()
  {
    this.owner.removeDialog(3);
    this.owner.resetTrackInfo();
    this.owner.refreshTrackInfo();
    this.owner.trackInfoTitle = this.track.title;
    this.owner.trackInfoArtist = "";
    this.owner.trackInfoAlbum = "";
    this.owner.trackInfoYear = "";
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.track.description;
    this.owner.fillTrackInfoViews();
    this.owner.showingTrackInfo = true;
    this.owner.showDialog(2);
  }
}
