/*
 * Removes dialog 3 from the radio and shows a long toast saying the track info could not be
 * obtained.
 */
package net.mivorio.dev622020.app687577;

import android.widget.Toast;

final class TrackInfoUnavailableRunnable implements Runnable {
	
	final Radio192006 radio;
	
	TrackInfoUnavailableRunnable(Radio192006 radio) {
		this.radio = radio;
	}
	
	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
