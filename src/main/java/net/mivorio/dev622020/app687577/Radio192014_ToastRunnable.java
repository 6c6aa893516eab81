/*
 * Closes the track-info progress dialog and shows a long toast saying the track info could not be
 * fetched.
 */
package net.mivorio.dev622020.app687577;

import android.widget.Toast;

final class Radio192014_ToastRunnable implements Runnable {

    private final Radio192014 radio;

    Radio192014_ToastRunnable(Radio192014 _radio) {
        radio = _radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(Radio192014.DIALOG_TRACK_INFO_PROGRESS);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
