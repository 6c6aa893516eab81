/*
 * Runnable for a failed lookup: it closes dialog 3 and shows unable_to_get_track_info as a long
 * toast. Every track info field stays as it was.
 */
package net.mivorio.dev622020.app687577;

import android.widget.Toast;

final class Radio191980_TrackInfoFailedRunnable implements Runnable {
	final Radio191980 owner;

	Radio191980_TrackInfoFailedRunnable(Radio191980 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		// Removes dialog 3 before showing the failure message.
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
