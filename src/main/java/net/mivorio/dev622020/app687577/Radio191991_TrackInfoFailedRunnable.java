/*
 * Failure path of the Radio191991 track info lookup, run in place of the dialog-showing path. The
 * activity also serves as the Context for the toast.
 */
package net.mivorio.dev622020.app687577;

import android.widget.Toast;

/**
 * Close the track info dialog and display an error message.
 */
/*package*/ final class Radio191991_TrackInfoFailedRunnable implements Runnable {
    final Radio191991 radio;

    Radio191991_TrackInfoFailedRunnable(Radio191991 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        // Only the pending dialog is removed. The track info fields and showingTrackInfo are left
        // unchanged.
        radio.removeDialog(Radio191991.DIALOG_GET_TRACK_INFO); // Remove the pending track info dialog.
        // Shown after the pending dialog has been removed. LENGTH_LONG gives the longer of the two
        // standard toast durations.
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
