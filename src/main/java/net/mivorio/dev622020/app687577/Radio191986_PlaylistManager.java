/*
 * Loads a playlist file, rebuilds the current playlist from resource string arrays, or saves it,
 * handling one queued intent at a time on a worker thread and broadcasting each outcome. A load or
 * expand that succeeds stores its result in the static current playlist, which a later expand or
 * save reads, so those actions need a playlist already loaded or set. Each step writes its status
 * both to a field and to shared preferences, and the static helpers read the stored copy so other
 * components can check progress. A cancel intent is caught in onStartCommand on the main thread
 * and flags the running loader or expander, because the worker thread would only reach it after
 * the current work.
 */
package net.mivorio.dev622020.app687577;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An IntentService for loading, expanding and saving playlists.
 * 
 * @see android.app.IntentService
 */
public class Radio191986_PlaylistManager extends IntentService {

	/**
	 * Actions matched by onHandleIntent and onStartCommand; an intent with any other action does
	 * nothing.
	 */
	private static final String ACTION_PREFIX = "net.mivorio.dev622020.app687577.Radio191986.PlaylistManager.action.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";

	/**
	 * Result broadcasts are all sent with CATEGORY_DEFAULT, so a receiver's intent filter must
	 * include that category to match them.
	 */
	private static final String BROADCAST_PREFIX = "net.mivorio.dev622020.app687577.Radio191986.PlaylistManager.broadcast.";
	private static final String BROADCAST_PLAYLIST_ERROR = BROADCAST_PREFIX + "ERROR";
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";

	/**
	 * Keys for the extras read from incoming intents and written into the result broadcasts.
	 */
	private static final String EXTRA_PREFIX = "net.mivorio.dev622020.app687577.PlaylistManager.extra.";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	private static final String LOG_TAG = Radio191986_PlaylistManager.class.getSimpleName();
	/**
	 * Preferences file and key holding the status enum's name.
	 */
	private static final String PREFS = "net.mivorio.dev622020.app687577.Radio191986.PlaylistManager";
	private static final String PREFS_PLAYSTATUS = "STATUS";

	/**
	 * Static, so it is shared by every instance of the service and kept for the life of the
	 * process, across service restarts.
	 */
	private static Playlist currentPlaylist;

	/*
	 * cancelled, expander, loader, and status may be updated via more than one thread
	 */
	private volatile boolean cancelled;
	/**
	 * The loader and expander are held in fields so that onStartCommand and onDestroy, running on
	 * the main thread, can cancel the work in progress.
	 */
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Also persisted under PREFS_PLAYSTATUS, so other components can still read it through
	 * getStatus() after the service has stopped.
	 */
	private volatile PlaylistStatus status;

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	public Radio191986_PlaylistManager() {
		super(LOG_TAG);

		// Starts as UNKNOWN so that broadcastError always has a status name to send.
		status = PlaylistStatus.UNKNOWN;
	}

	/**
	 * Returns null on cancel, loader failure, a stale file, a missing file or an IOException.
	 * Cancel leaves the status as the caller set it; loader failure sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMill) {
		Playlist playlist = null;

		// Stored in the field before load() starts, so a cancel arriving during the load can mark
		// it.
		loader = new Playlist.PlaylistLoader();
		if (loader == null) {
			return playlist;
		}

		try {
			// The time is taken before loading, so time spent reading the file does not add to the
			// file's age.
			final long now = System.currentTimeMillis();
			loader.load(this, filename);

			if (loader.isCancelled() || loader.isFailed()) {
				if (!loader.isCancelled()) {
					updateStatus(PlaylistStatus.ERROR_LOADING);
				}
				return playlist;
			}

			// check file age after loading but before parsing

			final long age = now - loader.timestamp;
			// With the default limit of 86400000 ms, a file whose timestamp is 90000000 ms old
			// gives age > limit and is STALE. A negative age, meaning a timestamp in the future,
			// is also STALE. A limit of 0 or less turns the check off.
			if (maxAgeMill > 0 && (age < 0 || age > maxAgeMill)) {
				updateStatus(PlaylistStatus.STALE);
				return playlist;
			}

			// Parsing happens only after the age check passes.
			playlist = loader.getPlaylist(this);
			updateStatus(PlaylistStatus.FRESH);

		} catch (final FileNotFoundException notFound) {
			// This handler comes before the IOException handler because FileNotFoundException is a
			// subclass of IOException.
			updateStatus(PlaylistStatus.NOT_FOUND);

		} catch (final IOException ioe) {
			ioe.printStackTrace();
			updateStatus(PlaylistStatus.ERROR_LOADING);
		}

		return playlist;
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet; a stored name that is not an enum constant
	 * makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(final ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		final SharedPreferences prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREFS_PLAYSTATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(PREFS_PLAYSTATUS, PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	/**
	 * Adds the current status so receivers can tell which failure happened; the filename and id
	 * are added only when they are not null.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent i = new Intent();
		i.setAction(BROADCAST_PLAYLIST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			i.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(i);
	}

	static void setCurrentPlaylist(final Playlist newPlaylist) {
		currentPlaylist = newPlaylist;
	}

	private void savePlaylist(final Playlist playlist, final String filename) {
		// No write is attempted for a null playlist or a missing filename; the failure is reported
		// at once.
		if (playlist == null || filename == null || "".equals(filename)) {
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		updateStatus(PlaylistStatus.SAVING);

		// While the save runs, status is SAVING, which makes onDestroy leave this loader alone.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}

		try {
			loader.save(this, filename);
			updateStatus(PlaylistStatus.SAVED);
			final Intent i = new Intent();
			i.setAction(BROADCAST_PLAYLIST_SAVED);
			i.addCategory(Intent.CATEGORY_DEFAULT);
			i.putExtra(EXTRA_FILENAME, filename);
			sendBroadcast(i);
			return;

		} catch (final IOException e) {
			e.printStackTrace();
		}

		// Reached only after an IOException, because the success path returns early.
		updateStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Updates the field and the stored copy together, so both always hold the same status.
	 */
	private void updateStatus(final PlaylistStatus newStatus) {
		status = newStatus;

		final SharedPreferences prefs = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if (prefs != null) {
			final Editor editor = prefs.edit();
			if (editor != null) {
				// commit() writes synchronously, so getStatus() sees the new value as soon as
				// this returns.
				editor.putString(PREFS_PLAYSTATUS, newStatus.name()).commit();
			}
		}

	}

	static boolean isExpanding(final ContextWrapper ctx) {
		return (getStatus(ctx) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(final ContextWrapper ctx) {
		final PlaylistStatus status = getStatus(ctx);
		// EXPANDING counts as loading here and as saving in isSavingOrExpanding().
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(final ContextWrapper ctx) {
		final PlaylistStatus status = getStatus(ctx);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/*
	 * Service
	 */

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// stop a load or expansion that is still running, but let a save finish

		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			// loadPlaylist sees isCancelled() after load() returns and gives back null.
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent == null) {
			return;
		}

		final String action = intent.getAction();

		if (ACTION_LOAD.equals(action)) {
			/*
			 * Load
			 */

			updateStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// The default of 24 * 60 * 60 * 1000 = 86400000 ms allows a file up to one day old.
			final long maxAgeMillisec = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);

			if (filename == null || "".equals(filename)) {
				updateStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			Playlist playlist = loadPlaylist(filename, maxAgeMillisec);

			// a cancel request may have arrived while loading

			if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
				updateStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			} else {
				// status tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
				if (playlist == null) {

					final Intent i = new Intent();
					i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra(EXTRA_STATUS, status.name());
					i.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(i);

				} else {
					if (playlist != null) {
						final Intent i = new Intent();
						i.setAction(BROADCAST_PLAYLIST_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						// The shared playlist is replaced only when a load succeeds, so a failed
						// load keeps the previous one.
						currentPlaylist = playlist;
						i.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(i);
					}
				}
			}

		} else if (ACTION_EXPAND.equals(action)) {
			/*
			 * Expand
			 */

			updateStatus(PlaylistStatus.EXPANDING);
			// Reads the shared playlist once, so the whole expansion works from one snapshot.
			final Playlist pl = currentPlaylist;

			if (pl == null) {
				updateStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}

			final String playlistId = pl.id;
			Playlist playlist = null;

			// All four resource ids are expected; a missing extra reads as 0.
			final int resFiles = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int resTitles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int resDescs = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int resTypes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A null filename passes the empty check, so null with the flag set still calls
			// savePlaylist, which then reports ERROR_SAVING.
			final boolean saveAfterExpanding = !"".equals(filename)
					&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

			// Catches a cancel that arrived before expansion started.
			if (cancelled) {
				updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, pl.id);
				return;
			} else {
				final Resources res = getResources();
				if (res != null) {
					expander = new Playlist.PlaylistExpander(pl.id, pl.title);
					if (expander != null) {
						// The four arrays are passed to expand() side by side; build() then
						// returns the new playlist.
						final String[] files = res.getStringArray(resFiles);
						final String[] titles = res.getStringArray(resTitles);
						final String[] descs = res.getStringArray(resDescs);
						final String[] types = res.getStringArray(resTypes);

						// Carries over the current playlist's metadata.
						expander.creator = pl.creator;
						expander.info = pl.info;
						expander.annotation = pl.annotation;
						expander.image = pl.image;

						playlist = expander.expand(files, titles, descs, types).build();
					}
				}
			}

			// Cancellation is checked before the null result, so a cancelled expansion reports
			// CANCELLED_EXPANDING rather than ERROR_EXPANDING.
			if (expander != null && expander.isCancelled()) {
				updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
			} else if (playlist == null) {
				updateStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			} else {
				updateStatus(PlaylistStatus.EXPANDED);

				if (playlist != null) {
					final Intent i = new Intent();
					i.setAction(BROADCAST_PLAYLIST_EXPANDED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = playlist;
					i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					sendBroadcast(i);
				}

				// The save runs on the same worker thread after the expanded broadcast, so status
				// moves from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
				if (saveAfterExpanding) {
					savePlaylist(playlist, filename);
				}
			}

		} else if (ACTION_SAVE.equals(action)) {
			/*
			 * Save
			 */

			updateStatus(PlaylistStatus.SAVING);

			// Saves whichever playlist is current when this intent is handled, so the order of
			// queued load, expand and save intents decides what is written.
			savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));

		} else if (ACTION_CANCEL.equals(action)) {
			return; // cancelling is handled in onStartCommand()
		}

	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {

		/*
		 * This method runs on the main thread, so a cancel request reaches a load or expansion
		 * that is still running in onHandleIntent().
		 */

		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			// Checked by the load and expand branches so that work already running reports as
			// cancelled.
			cancelled = true;

			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// Stopping the service runs onDestroy, which cancels again; IntentService then drops
			// any intents still queued.
			stopSelf();
		}

		// The super call still queues the cancel intent, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

}
