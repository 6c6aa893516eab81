/*
 * Failure path of the Radio191994 track lookup. No track field and no showingTrackInfo value is
 * changed.
 */
package net.mivorio.dev622020.app687577;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast; the radio serves as the Context.
 */
final class Radio191994_TrackInfoFailedRunnable implements Runnable
{
	final Radio191994 radio;
	
	Radio191994_TrackInfoFailedRunnable(Radio191994 radio)
	{
		this.radio = radio;
	}
	
	@Override
	final public void run()
	{
		radio.removeDialog(Radio191994.DIALOG_GETTING_TRACK_INFO);
		// Shown only after the pending dialog is removed. LENGTH_LONG selects the longer standard
		// toast duration.
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
