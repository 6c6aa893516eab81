/*
 * Runnable that removes dialog 3 and shows a long toast using the unable_to_get_track_info string.
 */
package net.mivorio.dev622020.app687577;

import android.widget.Toast;

final class Radio192010ToastRunnable implements Runnable
{
    final Radio192010 radio;

    Radio192010ToastRunnable(Radio192010 radio)
    {
        this.radio = radio;
    }
    
    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
