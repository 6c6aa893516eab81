/*
 * Failure path of the Radio192005 track info lookup. No track field and no showingTrackInfo value
 * changes, and the activity is the toast's Context.
 */
package net.mivorio.dev622020.app687577;

import android.widget.Toast;

final class Radio192005_TrackInfoFailedRunnable implements Runnable
{
    final Radio192005 radio;
    
    Radio192005_TrackInfoFailedRunnable(final Radio192005 radio) {
        this.radio = radio;
    }
    
    @Override
    public final void run() {
        // Dialog 3 is removed before the long toast is shown.
        this.radio.removeDialog(3);
        // LENGTH_LONG selects the longer standard toast duration.
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
