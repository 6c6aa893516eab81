/*
 * Failure path of the track info lookup: it closes the progress dialog and shows a long toast, and
 * leaves every trackInfo field and showingTrackInfo as they were.
 */
package net.mivorio.dev622020.app687577;

import android.widget.Toast;

/**
 * Tells the user of Radio192017 that no track info could be got.
 */
final class Radio192017_TrackInfoFailedRunnable implements Runnable {

    final Radio192017 radio;

    Radio192017_TrackInfoFailedRunnable(final Radio192017 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        // Dismisses dialog 3 as the success paths do, then reports the failure in a toast.
        radio.removeDialog(Radio192017.SHOW_PROGRESS_DIALOG);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
