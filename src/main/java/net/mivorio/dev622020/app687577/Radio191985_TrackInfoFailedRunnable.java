/*
 * Runnable for a failed lookup on Radio191985. The track info fields, the pending track and
 * showingTrackInfo are not touched, so only the dialog and the toast change.
 */
package net.mivorio.dev622020.app687577;

import android.widget.Toast;

final class Radio191985_TrackInfoFailedRunnable implements Runnable {
   final Radio191985 activity;

   Radio191985_TrackInfoFailedRunnable(Radio191985 audioactivity) {
      this.activity = audioactivity;
   }

   @Override
   public final void run() {
      // Closes dialog 3 and reports the failure in a long toast instead of opening the info
      // dialog.
      this.activity.removeDialog(Radio191985.DIALOG_GET_TRACK_INFO_PROGRESS);
      Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
