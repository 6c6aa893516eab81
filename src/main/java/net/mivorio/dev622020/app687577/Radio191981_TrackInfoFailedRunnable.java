/*
 * Runnable for a failed lookup on Radio191981: it removes DIALOG_GETTING_TRACK_INFO and shows a
 * long toast. The track info fields are left untouched.
 */
package net.mivorio.dev622020.app687577;

import android.widget.Toast;

final class Radio191981_TrackInfoFailedRunnable implements Runnable {
	final Radio191981 radio;

Radio191981_TrackInfoFailedRunnable(Radio191981 radio) {
		super();
		this.radio = radio;
	}

@Override
public final void run() {
		radio.removeDialog(Radio191981.DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
