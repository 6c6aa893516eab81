/*
 * Runnable that shows DIALOG_TRACK_INFO on Radio191985 for an item that has no lookup result. It
 * removes DIALOG_GET_TRACK_INFO_PROGRESS, clears the pending track and refreshes state. It then
 * writes the item's title and description and blanks artist, album, year and the Shoutcast text,
 * before updating the views and setting showingTrackInfo.
 */
package net.mivorio.dev622020.app687577;

final class Radio191985_ShowTrackInfoRunnable implements Runnable {
   final Radio191985 activity;
   final AudioItem item;

   Radio191985_ShowTrackInfoRunnable(Radio191985 audioactivity, AudioItem audioitem) {
      this.activity = audioactivity;
      this.item = audioitem;
   }

   @Override
   public final void run() {
      this.activity.removeDialog(Radio191985.DIALOG_GET_TRACK_INFO_PROGRESS);
      this.activity.clearPendingTrack();
      this.activity.refreshTrackInfoState();
      this.activity.trackInfoTitle = this.item.title;
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
      this.activity.trackInfoShoutcast = "";
      this.activity.trackInfoDescription = this.item.description;
      // All fields are assigned before updateTrackInfoViews reads them.
      this.activity.updateTrackInfoViews();
      this.activity.showingTrackInfo = true;
      this.activity.showDialog(Radio191985.DIALOG_TRACK_INFO);
   }
}
