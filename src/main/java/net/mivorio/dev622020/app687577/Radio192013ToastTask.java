/*
 * Runnable that removes dialog 3 on the radio and shows a long toast saying track info is
 * unavailable.
 */
package net.mivorio.dev622020.app687577;

import android.widget.Toast;

final class Radio192013ToastTask implements Runnable {
	

	
	Radio192013ToastTask(Radio192013 radio) {
		this.radio = radio;
	}

	private final Radio192013 radio;

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
