/*
 * Runnable for a failed lookup on Radio191989. It shows unable_to_get_track_info as a long toast
 * on the radio activity and changes none of its track info fields or showingTrackInfo.
 */
package net.mivorio.dev622020.app687577;

import android.widget.Toast;

final class Radio191989_TrackInfoFailedRunnable implements Runnable {
    final Radio191989 radio;

    Radio191989_TrackInfoFailedRunnable(final Radio191989 radio) {
        super();
        this.radio = radio;
    }
    
    @Override
    public final void run() {
        // This removes dialog 3 and shows a toast instead of opening dialog 2.
        this.radio.removeDialog(3);
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
