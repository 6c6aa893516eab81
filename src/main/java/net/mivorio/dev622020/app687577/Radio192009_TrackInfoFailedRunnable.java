package net.mivorio.dev622020.app687577;

import android.widget.Toast;

final class Radio192009_TrackInfoFailedRunnable implements Runnable {
    final Radio192009 this$0;

    Radio192009_TrackInfoFailedRunnable(Radio192009 radio) {
        this$0 = radio;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG. Only dialog 3 is removed here, and no track info
        // dialog is shown.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
