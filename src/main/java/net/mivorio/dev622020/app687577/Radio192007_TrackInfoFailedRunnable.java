/*
 * Failure path of the Radio192007 track info lookup. Track fields and showingTrackInfo are left
 * unchanged, and the activity serves as the toast's Context.
 */
package net.mivorio.dev622020.app687577;

import android.widget.Toast;

final class Radio192007_TrackInfoFailedRunnable implements Runnable {
    final Radio192007 radio;

    Radio192007_TrackInfoFailedRunnable(Radio192007 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed before the toast, so it does not stay open after the failure.
        radio.removeDialog(Radio192007.DIALOG_ID_GETTING_TRACK_INFO);
        // LENGTH_LONG selects the longer standard toast duration.
        Toast.makeText(radio,
                R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
