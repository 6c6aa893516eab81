/*
 * When run, removes the activity's dialog 3 and shows a long toast saying track info could not be
 * obtained.
 */
package net.mivorio.dev622020.app687577;

import android.widget.Toast;

final class UnableToGetTrackInfoRunnable implements Runnable {

	final Radio192003 radio;

	UnableToGetTrackInfoRunnable(Radio192003 radio) {

		this.radio = radio;
	}

	@Override
	public final void run() {

		radio.removeDialog(3);

		Toast.makeText(
			radio,
			R.string.unable_to_get_track_info,
			Toast.LENGTH_LONG).show();
	}
}
