package net.mivorio.dev622020.app687577;

import android.widget.Toast;

final class Radio192007_TrackInfoFailedRunnable implements Runnable {
    final Radio192007 this$0;

    Radio192007_TrackInfoFailedRunnable(Radio192007 radio) {
        this$0 = radio;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed before the toast, so it does not stay open after the failure.
        this$0.removeDialog(3);
        Toast.makeText(this$0,
                R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
