/*
 * Runnable that closes the radio's dialog 3 and shows a long toast saying track info could not be
 * fetched, using the radio as context.
 */
package net.mivorio.dev622020.app687577;

import android.widget.Toast;

final class TrackInfoErrorTask
        implements Runnable
{

    TrackInfoErrorTask(Radio192004 radio)
    {
        this.radio = radio;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Toast.makeText(
                radio, R.string.unable_to_get_track_info,
                    Toast.LENGTH_LONG
                    ).show();
    }

    final Radio192004  radio;

}
