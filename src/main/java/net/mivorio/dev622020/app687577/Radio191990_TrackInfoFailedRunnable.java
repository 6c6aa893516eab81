/*
 * Failure path of the Radio191990 track info lookup: it closes the getting-track-info dialog and
 * shows a long toast, with the activity as the Context. No track field or showingTrackInfo
 * changes.
 */
package net.mivorio.dev622020.app687577;

import android.widget.Toast;

final class Radio191990_TrackInfoFailedRunnable implements Runnable {
    final Radio191990 radio;

    Radio191990_TrackInfoFailedRunnable(Radio191990 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(Radio191990.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
