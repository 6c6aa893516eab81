/*
 * Failure path of the Radio192023 track info lookup: it removes DLG_GETTING_TRACK_INFO, then shows
 * unable_to_get_track_info for Toast.LENGTH_LONG with the radio as Context, and changes no other
 * state.
 */
package net.mivorio.dev622020.app687577;

import android.widget.Toast;

/**
 * Must run on a thread with a Looper, such as the UI thread, because Toast requires one.
 */
final class Radio192023_TrackInfoFailureRunnable implements Runnable {

	final Radio192023 radio;

	Radio192023_TrackInfoFailureRunnable(Radio192023 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		// dismiss the loading dialog
		radio.removeDialog(Radio192023.DLG_GETTING_TRACK_INFO);
		Toast.makeText(radio, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}

}
