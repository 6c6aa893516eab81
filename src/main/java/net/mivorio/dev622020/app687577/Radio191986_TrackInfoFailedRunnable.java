/*
 * Runnable for a failed lookup on Radio191986. It removes DIALOG_PROGRESS_ID and shows
 * unable_to_get_track_info as a long toast on the radio activity, without changing any other
 * state.
 */
package net.mivorio.dev622020.app687577;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a toast when track info could not be fetched.
 */
final class Radio191986_TrackInfoFailedRunnable implements Runnable {
    final Radio191986 radio;

    Radio191986_TrackInfoFailedRunnable(Radio191986 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(Radio191986.DIALOG_PROGRESS_ID);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
