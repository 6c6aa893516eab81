/*
 * Runnable that Radio192016.onPrepareDialog posts when dialog 3 is shown with no pending item.
 */
package net.mivorio.dev622020.app687577;

import android.widget.Toast;

    /**
     * Removes dialog 3 and shows a long toast saying track info could not be fetched.
     */
    final class Radio192016_TrackInfoFailedRunnable implements Runnable {
        final Radio192016 radio;

        Radio192016_TrackInfoFailedRunnable(Radio192016 radio) {
            super();
            this.radio = radio;
        }

        @Override
        public final void run() {
            // Only dialog 3 is removed; the track-info fields and showingTrackInfo stay as they
            // were.
            radio.removeDialog(Radio192016.PROGRESS_DIALOG);

            Toast.makeText(radio,
                           R.string.unable_to_get_track_info,
                           Toast.LENGTH_LONG).show();
        }
    }
