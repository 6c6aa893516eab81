/*
 * Runnable for a failed lookup on Radio191988: it removes DIALOG_GETTING_TRACK_INFO and shows a
 * long unable_to_get_track_info toast. No track info field changes.
 */
package net.mivorio.dev622020.app687577;

import android.widget.Toast;

final class Radio191988_TrackInfoFailedRunnable implements Runnable {
    final Radio191988 radio;

    Radio191988_TrackInfoFailedRunnable(Radio191988 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(Radio191988.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
