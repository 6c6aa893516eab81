/*
 * Runs playlist work on the IntentService worker thread, one intent at a time: LOAD reads a
 * playlist file, EXPAND builds a larger playlist from four string-array resources, and SAVE writes
 * a playlist to a file. Each step records a PlaylistStatus in a field and in SharedPreferences, so
 * the static query methods can report progress from any context. Results go out as broadcasts. The
 * static currentPlaylist connects the actions: LOAD and EXPAND set it, and EXPAND and SAVE read
 * it, so one of those two, or setCurrentPlaylist, must run before EXPAND or SAVE can succeed.
 */
package net.mivorio.dev622020.app687577;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import net.mivorio.dev622020.app687577.Playlist.PlaylistExpander;
import net.mivorio.dev622020.app687577.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio191987_PlaylistManager extends IntentService
{
	// *******************************************
	// ***** Constants                       *****
	// *******************************************
	public static final String ACTION_LOAD = "net.mivorio.dev622020.app687577.Radio191987.PlaylistManager.action.LOAD";
	/**
	 * Needs a current playlist, plus EXTRA_FILES_RES_ID, EXTRA_TITLES_RES_ID,
	 * EXTRA_DESCRIPTIONS_RES_ID and EXTRA_TRACK_TYPES_RES_ID naming string-array resources.
	 */
	public static final String ACTION_EXPAND = "net.mivorio.dev622020.app687577.Radio191987.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "net.mivorio.dev622020.app687577.Radio191987.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "net.mivorio.dev622020.app687577.Radio191987.PlaylistManager.action.CANCEL";

	/**
	 * Read by LOAD and SAVE, and by EXPAND when it saves afterwards; echoed back in LOADED,
	 * NOT_LOADED, SAVED and ERROR broadcasts.
	 */
	public static final String EXTRA_FILENAME = "net.mivorio.dev622020.app687577.PlaylistManager.extra.FILENAME";
	/**
	 * Defaults to 24*60*60*1000 = 86,400,000 ms; a value of zero or less turns off the staleness
	 * check in loadPlaylist.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev622020.app687577.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = "net.mivorio.dev622020.app687577.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev622020.app687577.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev622020.app687577.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev622020.app687577.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev622020.app687577.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * Honoured only if EXTRA_FILENAME is not the empty string; a missing filename still lets the
	 * save start, and savePlaylist then reports ERROR_SAVING.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev622020.app687577.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * Holds a PlaylistStatus name on NOT_LOADED and ERROR broadcasts.
	 */
	public static final String EXTRA_STATUS = "net.mivorio.dev622020.app687577.PlaylistManager.extra.STATUS";

	public static final String BROADCAST_PLAYLIST_LOADED = "net.mivorio.dev622020.app687577.Radio191987.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "net.mivorio.dev622020.app687577.Radio191987.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "net.mivorio.dev622020.app687577.Radio191987.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "net.mivorio.dev622020.app687577.Radio191987.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "net.mivorio.dev622020.app687577.Radio191987.PlaylistManager.broadcast.ERROR";

	/**
	 * Persisting the status here lets getStatus read it without a reference to the running service
	 * instance.
	 */
	private static final String SHARED_PREFS_NAME = "net.mivorio.dev622020.app687577.Radio191987.PlaylistManager";
	private static final String SHARED_PREFS_KEY_STATUS = "STATUS";


	// *******************************************
	// ***** Private fields                  *****
	// *******************************************
	private static Playlist currentPlaylist = null;

	/**
	 * Instance copy of the last status, used when building broadcasts; setStatus keeps it equal to
	 * the persisted value.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
	 * them on the main thread.
	 */
	private volatile PlaylistExpander expander;
	private volatile PlaylistLoader loader;
	/**
	 * Set by a cancel request and never cleared, so every later intent handled by this instance
	 * takes a cancelled branch.
	 */
	private volatile boolean cancelled;


	// *******************************************
	// ***** Public methods                  *****
	// *******************************************
	public Radio191987_PlaylistManager()
	{
		super("Radio191987_PlaylistManager");
	}



	static boolean isExpanding(ContextWrapper ctx)
	{
		return (getStatus(ctx) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper ctx)
	{
		PlaylistStatus status = getStatus(ctx);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper ctx)
	{
		PlaylistStatus status = getStatus(ctx);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet; otherwise the stored name is turned back
	 * into the enum.
	 */
	static PlaylistStatus getStatus(ContextWrapper ctx)
	{
		PlaylistStatus s = PlaylistStatus.UNKNOWN;
		final SharedPreferences preferences = ctx.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if (preferences != null)
		{
			if (preferences.contains(SHARED_PREFS_KEY_STATUS))
			{
				s = PlaylistStatus.valueOf(preferences.getString(SHARED_PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}

		return s;
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * Static, so the value is shared by every service instance and by callers outside the service.
	 */
	static void setCurrentPlaylist(Playlist pl)
	{
		currentPlaylist = pl;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	/**
	 * Runs on the main thread as soon as the intent arrives, before it is queued, so a cancel can
	 * reach the loader or expander that onHandleIntent is using right now. The cancel intent is
	 * still queued afterwards and does nothing in onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			if (ACTION_CANCEL.equals(intent.getAction()))
			{
				cancelled = true;
				if (loader != null)
					loader.state = PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Cancellation is checked before the result, so a playlist that finished loading
				// is dropped if a cancel arrived in the meantime.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
				if ((filename != null) && (!("".equals(filename))))
				{
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation is checked before the result, so a playlist that finished
					// loading is dropped if a cancel arrived in the meantime.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null)
					{
						if (playlist != null)
						{
							// broadcast
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The playlist is published before the broadcast goes out, so
							// receivers can fetch it with getCurrentPlaylist.
							currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcast);
						}
					}
					else
					{
						// broadcast
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the status loadPlaylist left behind: STALE, NOT_FOUND or
						// ERROR_LOADING.
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(broadcast);
					}
				}
				else
				{
					// Reached for a null or empty filename.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				String playlistId = null;
				Playlist playlist = null;

				final String filename;

				Playlist pl = currentPlaylist;
				if (pl != null)
				{
					playlistId = pl.id;

					// Each id defaults to 0 when missing; all four are passed to getStringArray
					// below, so the caller must supply valid ids.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					final boolean saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, pl.id);
					}
					else if (pl != null)
					{
						final Resources resources = getResources();
						if (resources != null)
						{
							// The expander takes the current playlist's id, title and metadata, so
							// the built playlist keeps them.
							expander = new PlaylistExpander(pl.id, pl.title);
							if (expander != null)
							{
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								expander.creator = pl.creator;
								expander.info = pl.info;
								expander.annotation = pl.annotation;
								expander.image = pl.image;
								PlaylistExpander expander_ = expander.expand(files, titles, descriptions, trackTypes);
								playlist = expander_.build();
							}
						}
					}
					// Checked after expand and build return, so a cancel that arrived during
					// expansion discards the result.
					if ((expander != null) && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (playlist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null)
						{
							// broadcast
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the loaded one as the current
							// playlist.
							currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							sendBroadcast(broadcast);
						}
						if (saveAfterExpanding)
						{
							// savePlaylist moves the status on to SAVING and then to SAVED or
							// ERROR_SAVING, so EXPANDED does not stay the final status.
							savePlaylist(playlist, filename);
						}
					}
					else if (!cancelled)
					{
						// Reached when building produced nothing and no cancel flag was set.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					// Expanding needs a current playlist; none was present.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null current playlist or a null or empty filename ends in ERROR_SAVING and an
				// error broadcast.
				savePlaylist(currentPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// cancelling is done in onStartCommand
			}
		}
	}

	@Override
	public void onDestroy()
	{
		// A running loader is left alone while saving so the file write can finish; an expander
		// that is pending or running is always cancelled.
		if (status != PlaylistStatus.SAVING)
		{
			// Loader cancellable except when saving
			if (loader != null && (loader.isPending() || loader.isRunning()))
				loader.state = PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}

	// *******************************************
	// ***** Private methods                 *****
	// *******************************************
	private void setStatus(PlaylistStatus status)
	{
		// commit writes synchronously, so the new value is visible to getStatus as soon as this
		// method returns.
		this.status = status;
		final SharedPreferences preferences = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if (preferences != null)
		{
			final SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString(SHARED_PREFS_KEY_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Returns the playlist only when loading succeeded and the data is fresh; otherwise it returns
	 * null with the status explaining why. For example, with maxAge 86,400,000 and a loader
	 * timestamp 90,000,000 ms before now, the age exceeds the limit, so the result is STALE and
	 * null. A timestamp in the future gives a negative age and is also STALE.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		Playlist playlist = null;

		loader = new PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// Taken before load, so the time spent loading is not counted in the age.
				final long now = System.currentTimeMillis();

				loader.load(this, filename);
				// A cancelled load leaves the status at LOADING; onHandleIntent detects it through
				// loader.isCancelled().
				if (loader.isCancelled() || loader.isFailed())
				{
					// cancelled or failed: nothing to return
					if (loader.isFailed())
						setStatus(PlaylistStatus.ERROR_LOADING);
				}
				else
				{
					final long ageMillisecs = now - loader.timestamp;
					if ((maxAgeMillisecs > 0) && ((ageMillisecs < 0) || (ageMillisecs > maxAgeMillisecs)))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			}
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Replaces the loader field with one that wraps the playlist, which makes onDestroy treat it
	 * as a save in progress.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			loader = new PlaylistLoader(playlist);
			if (loader == null)
			{
				return;
			}
			try
			{
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				// broadcast
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(broadcast);
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
				// Fall through
			}
		}
		// Reached for invalid arguments or an IOException during the write.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Every error broadcast includes the current status; the filename and playlist id are added
	 * only when they are not null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		// broadcast
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(broadcast);
	}
}
