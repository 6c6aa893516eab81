package net.mivorio.dev622020.app687577;

import android.widget.Toast;

    /**
     * Removes dialog 3 and shows a long toast saying track info could not be fetched.
     */
    final class Radio192016$18 implements Runnable {
        final Radio192016 radio;

        Radio192016$18(Radio192016 radio) {
            super();
            this.radio = radio;
        }

        @Override
        public final void run() {
            radio.removeDialog(3);

            Toast.makeText(radio,
                           R.string.unable_to_get_track_info,
                           Toast.LENGTH_LONG).show();
        }
    }
