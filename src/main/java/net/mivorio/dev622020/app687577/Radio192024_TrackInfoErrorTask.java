/*
 * Failure path of the Radio192024 track info lookup. Unlike Radio192024_TrackInfoCallback, it
 * calls neither removeScheduledDialogTask nor setDialogLoadingTask, leaves every trackInfo field
 * as it was and never sets showingTrackInfo, so no track info dialog follows.
 */
package net.mivorio.dev622020.app687577;

import android.widget.Toast;

/**
 * Represents a task that will flag up to the user that the track info couldn't
 * be loaded.
 * 
 */
final class Radio192024_TrackInfoErrorTask implements Runnable
{
	/**
	 * The callee that needs to be notified of the callback.
	 */
	final Radio192024 radio;

	/**
	 * Construct a task with the specified parameters.
	 * 
	 * @param radio
	 *            The callee that needs to be notified.
	 */
	Radio192024_TrackInfoErrorTask(Radio192024 radio)
	{
		this.radio = radio;
	}

	/**
	 * This will remove the loading dialog, and spew out a toast message when
	 * invoked.
	 */
	@Override
	public final void run()
	{
		// The loading dialog is removed before the toast. The radio also serves as the Context for
		// Toast.makeText.
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
