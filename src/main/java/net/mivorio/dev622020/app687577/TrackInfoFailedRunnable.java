/*
 * Run when a track info lookup fails: it removes dialog 3 from Radio191982 and shows a long error
 * toast.
 */
package net.mivorio.dev622020.app687577;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable {
	final Radio191982 radio;

	TrackInfoFailedRunnable(final Radio191982 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		this.radio.removeDialog(3);
		Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
