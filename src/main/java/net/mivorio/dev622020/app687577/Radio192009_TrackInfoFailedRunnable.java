/*
 * Failure path of the Radio192009 track info lookup. It closes dialog 3 and shows a long toast,
 * with the activity as the Context, and changes no track field.
 */
package net.mivorio.dev622020.app687577;

import android.widget.Toast;

final class Radio192009_TrackInfoFailedRunnable implements Runnable {
    /**
     * Activity used both for removeDialog and as the toast's Context.
     */
    final Radio192009 radio;

    Radio192009_TrackInfoFailedRunnable(Radio192009 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        // Only dialog 3 is removed here, and no track info dialog is shown.
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
