/*
 * Failure path of the Radio192018 track info lookup: the progress dialog closes and a long toast
 * reports the error, while no trackInfo field or showingTrackInfo changes.
 */
package net.mivorio.dev622020.app687577;

import android.widget.Toast;

/**
 * Closes the progress dialog and tells the user the track info could not be fetched.
 */
final class Radio192018_TrackInfoFailureRunnable implements Runnable {
	final Radio192018 radio;

	Radio192018_TrackInfoFailureRunnable(Radio192018 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		// 3: progress dialog while getting the track info
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
