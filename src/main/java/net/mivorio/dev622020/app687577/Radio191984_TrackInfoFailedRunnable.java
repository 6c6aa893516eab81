/*
 * Runnable for a failed lookup on Radio191984. It closes TRACK_INFO_PROGRESS_DIALOG and shows a
 * long toast, and leaves the track info fields and the showingTrackInfo flag as they were.
 */
package net.mivorio.dev622020.app687577;

import android.widget.Toast;

final class Radio191984_TrackInfoFailedRunnable implements Runnable {
    final Radio191984 owner;

    Radio191984_TrackInfoFailedRunnable(Radio191984 radio191984) {
        this.owner = radio191984;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(Radio191984.TRACK_INFO_PROGRESS_DIALOG);
        // Dialog 3 is removed first so the message shows without it.
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
