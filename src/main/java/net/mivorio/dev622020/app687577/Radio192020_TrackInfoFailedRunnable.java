/*
 * Failure path of the Radio192020 track info lookup; the radio serves as the toast's Context, and
 * the unable_to_get_track_info message is shown for Toast.LENGTH_LONG.
 */
package net.mivorio.dev622020.app687577;

import android.widget.Toast;

final class Radio192020_TrackInfoFailedRunnable implements Runnable
{
    final Radio192020 radio;
    Radio192020_TrackInfoFailedRunnable(final Radio192020 radio)
    {
        this.radio = radio;
    }

    @Override
    public final void run()
    {
        // Removes dialog 3 and shows a long toast; no track info fields are changed.
        radio.removeDialog(Radio192020.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
