/*
 * When run, removes dialog 3 from the given radio and shows a long toast saying the track info
 * could not be retrieved.
 */
package net.mivorio.dev622020.app687577;

import android.widget.Toast;

final class TrackInfoFailureRunnable implements Runnable {
    final Radio192008 radio;

    TrackInfoFailureRunnable(Radio192008 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        // dialog 3: getting track info
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
