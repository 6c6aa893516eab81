/*
 * Receives the outcome of a ShoutcastInfoTask for one item on the Radio192024 screen. On a failure
 * the task first calls onError and then onShoutcastInfo with ShoutcastInfo.empty(). So the track
 * info dialog is asked for on every outcome, and lastBadHtml may change on the way.
 */
package net.mivorio.dev622020.app687577;

import net.mivorio.dev622020.app687577.ShoutcastInfoTask.TrackCallback;

/**
 * The callback that is triggered after an attempt to load the {@link ShoutcastInfo}.
 * Error responses are stored as the last bad HTML; a result is passed on to show the
 * track info dialog.
 */
final class Radio192024_ShoutcastInfoCallback implements TrackCallback
{
	/**
	 * The radio instance that requested the additional Shoutcast info.
	 */
	final Radio192024 radio;

	/**
	 * The item that the user wanted info on.
	 */
	final AudioItem item;

	/**
	 * Construct a task with the specified parameters.
	 * 
	 * @param radio
	 *            The radio instance that needs to be notified on stuff.
	 * @param item
	 *            The item that a callback will be generated for.
	 */
	Radio192024_ShoutcastInfoCallback(Radio192024 radio, AudioItem item)
	{
		// Both fields are final and set only here, so one callback serves exactly one item.
		this.radio = radio;
		this.item = item;
	}

	/**
	 * Stores the response as the last bad HTML for the codes -3 and -1.
	 */
	@Override
	public final void onError(String aTrackInfoBadHtml, int aShouldBeTracing)
	{
		// Codes -3 and -1 overwrite any earlier lastBadHtml. Every other code leaves it unchanged.
		switch (aShouldBeTracing)
		{
			case -3:
			case -1:
			{
				// ShoutcastInfoTask passes here the stream address it was asked to read.
				radio.lastBadHtml = aTrackInfoBadHtml;
				break;
			}
			// Code -2, a failed read, comes here.
			default:
				break;
		}
	}

	/**
	 * This method is executed to invoke displaying of the track info.
	 */
	@Override
	public final void onShoutcastInfo(ShoutcastInfo aShoutcastInfo)
	{
		// The item is passed along so the dialog shows the entry the user asked about, next to the
		// fetched Shoutcast info.
		radio.showTrackInfoDialog(item, aShoutcastInfo);
	}
}
