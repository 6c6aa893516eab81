/*
 * Applies a finished track info lookup for one item to Radio191985 and opens DIALOG_TRACK_INFO. It
 * first removes DIALOG_GET_TRACK_INFO_PROGRESS and clears the pending track, then fills the six
 * fields, updates the views and sets showingTrackInfo. Only then does it call
 * refreshTrackInfoState, which is the reverse of the runnable's order.
 */
package net.mivorio.dev622020.app687577;

final class Radio191985_TrackInfoCallback implements TrackInfoListener {
   final Radio191985 activity;
   final AudioItem item;

   Radio191985_TrackInfoCallback(Radio191985 audioactivity, AudioItem audioitem) {
      this.activity = audioactivity;
      this.item = audioitem;
   }

   @Override
   public final void onTrackInfo(TrackInfo trackinfo) {
      this.activity.removeDialog(Radio191985.DIALOG_GET_TRACK_INFO_PROGRESS);
      this.activity.clearPendingTrack();
      // The title comes from the captured item even when the lookup returned data.
      this.activity.trackInfoTitle = this.item.title;
      // A null result blanks artist, album and year so values from an earlier track are not shown.
      if(trackinfo != null) {
         // A non-null result is copied as it is, nulls inside it included.
         this.activity.trackInfoArtist = trackinfo.artist;
         this.activity.trackInfoAlbum = trackinfo.album;
         this.activity.trackInfoYear = trackinfo.year;
      } else {
         this.activity.trackInfoArtist = "";
         this.activity.trackInfoAlbum = "";
         this.activity.trackInfoYear = "";
      }

      this.activity.trackInfoShoutcast = "";
      this.activity.trackInfoDescription = this.item.description;
      // Fields are assigned first because updateTrackInfoViews reads them.
      this.activity.updateTrackInfoViews();
      // Set before refreshTrackInfoState so the refresh sees the info as showing.
      this.activity.showingTrackInfo = true;
      this.activity.refreshTrackInfoState();
      this.activity.showDialog(Radio191985.DIALOG_TRACK_INFO);
   }
}
