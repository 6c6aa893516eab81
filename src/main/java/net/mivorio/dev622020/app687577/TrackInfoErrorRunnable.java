/*
 * Runnable that reports a failed track-info lookup on the given Radio191983 by removing its dialog
 * 3 and showing a long toast.
 */
package net.mivorio.dev622020.app687577;

import android.widget.Toast;

final class TrackInfoErrorRunnable
    implements Runnable
{
    final Radio191983 radio;

    TrackInfoErrorRunnable(Radio191983 radio)
    {
        this.radio = radio;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        // Dialog 3 is removed before the message appears.
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
