/*
 * Failure path of the Radio192021 track info lookup; the owner serves as the toast's Context, and
 * no trackInfo field or showingTrackInfo is touched.
 */
package net.mivorio.dev622020.app687577;

import android.widget.Toast;

final class Radio192021_TrackInfoFailedRunnable
    implements Runnable
{

    @Override
    public final void run()
    {
        // Closes dialog 3 and shows the unable_to_get_track_info message as a toast.
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Radio192021_TrackInfoFailedRunnable(Radio192021 radio192021)
    {
        owner = radio192021;
    }

    final Radio192021 owner;
}
