/*
 * Runnable for the failed lookup path of Radio191992. It leaves every track field and
 * showingTrackInfo unchanged.
 */
package net.mivorio.dev622020.app687577;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
final class Radio191992_TrackInfoFailedRunnable implements Runnable {
    Radio191992_TrackInfoFailedRunnable(Radio191992 parent) {
        this.owner = parent;
    }

    @Override
    public final void run() {
        owner.removeDialog(Radio191992.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    /**
     * Used both to remove the pending dialog and as the Context for the toast.
     */
    final Radio191992 owner;
}
