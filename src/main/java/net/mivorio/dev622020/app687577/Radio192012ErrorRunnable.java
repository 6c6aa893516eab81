/*
 * Reports that track info could not be fetched: run removes dialog 3 on the Radio192012 activity
 * and shows a long toast.
 */
package net.mivorio.dev622020.app687577;

import android.widget.Toast;

final class Radio192012ErrorRunnable implements Runnable {
	final Radio192012 radio;

	Radio192012ErrorRunnable(Radio192012 radio_) {
		radio = radio_;
	}

	@Override
	public final void run() {
		// Remove the track info wait dialog
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
