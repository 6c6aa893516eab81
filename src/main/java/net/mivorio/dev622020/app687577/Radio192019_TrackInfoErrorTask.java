/*
 * Failure path of the Radio192019 track info lookup: it removes dialog 3 and shows a long toast,
 * leaving the trackInfo fields and showingTrackInfo unchanged.
 */
package net.mivorio.dev622020.app687577;

import android.widget.Toast;

final class Radio192019_TrackInfoErrorTask implements Runnable {
	final Radio192019 radio;

	Radio192019_TrackInfoErrorTask(final Radio192019 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		//	dismiss the track info search dialog
		radio.removeDialog(3);
		// Shows a Toast, so this must run on a thread with a Looper, normally the UI thread.
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
