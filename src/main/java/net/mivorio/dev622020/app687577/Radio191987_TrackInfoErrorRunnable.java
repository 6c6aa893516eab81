/*
 * Runnable for a failed lookup on Radio191987: it removes dialog 3 and shows a long toast, leaving
 * the track info fields unchanged.
 */
package net.mivorio.dev622020.app687577;

import android.widget.Toast;

final class Radio191987_TrackInfoErrorRunnable implements Runnable {
	final Radio191987 radio;

	Radio191987_TrackInfoErrorRunnable(final Radio191987 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
