/*
 * Runs playlist work on the IntentService worker thread, one queued intent at a time: loading a
 * playlist file, expanding the current playlist with string-array resources, and saving it to a
 * file. Every step records a PlaylistStatus both in a field and in SharedPreferences, so the
 * static helpers can report progress to any component that has a Context. Results reach other
 * components as broadcasts, and the resulting playlist is kept in a static field. Expanding and
 * saving both read that static field, so they act only after a load or an earlier expand has
 * filled it. Cancel requests take a separate path through onStartCommand on the main thread, so
 * they can reach work that is already running.
 */
package net.mivorio.dev622020.app687577;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio191980_PlaylistManager extends IntentService {
	private static final String PREFS = "net.mivorio.dev622020.app687577.Radio191980.PlaylistManager";
	private static final String PREFS_STATUS = "STATUS";
	private static final String ACTION_LOAD = "net.mivorio.dev622020.app687577.Radio191980.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "net.mivorio.dev622020.app687577.Radio191980.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "net.mivorio.dev622020.app687577.Radio191980.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "net.mivorio.dev622020.app687577.Radio191980.PlaylistManager.action.CANCEL";
	private static final String BROADCAST_PLAYLIST_LOADED = "net.mivorio.dev622020.app687577.Radio191980.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "net.mivorio.dev622020.app687577.Radio191980.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "net.mivorio.dev622020.app687577.Radio191980.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "net.mivorio.dev622020.app687577.Radio191980.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_ERROR = "net.mivorio.dev622020.app687577.Radio191980.PlaylistManager.broadcast.ERROR";
	private static final String EXTRA_STATUS = "net.mivorio.dev622020.app687577.PlaylistManager.extra.STATUS";
	private static final String EXTRA_FILENAME = "net.mivorio.dev622020.app687577.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev622020.app687577.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev622020.app687577.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "net.mivorio.dev622020.app687577.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev622020.app687577.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev622020.app687577.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev622020.app687577.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev622020.app687577.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * Shared by every instance of the service and by the static accessors. It is replaced only
	 * after a successful load or expand, or through setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Volatile because the worker thread replaces it while onStartCommand and onDestroy read it
	 * and cancel it from the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Nothing shown ever resets this flag, so once a cancel arrives, later LOAD and EXPAND intents
	 * handled by the same instance also end as cancelled.
	 */
	private volatile boolean cancelled;

	public Radio191980_PlaylistManager() {
		super("Radio191980_PlaylistManager");
	}

	/**
	 * Returns null until a load or expand has succeeded or a caller has set a playlist.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns a playlist only when the file loads and is fresh enough; in every other case it
	 * returns null and leaves the reason in status.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long t = System.currentTimeMillis();
				loader.load(this, filename);
				// If open was cancelled, the status set by the caller is kept; a failed open is
				// reported as ERROR_LOADING.
				if (!loader.isCancelled() && !loader.isFailed()) {
					// The time t is taken before load() runs. For example, with maxAge 86400000
					// and a timestamp 7200000 ms old, the check 7200000 <= 86400000 passes and the
					// playlist is FRESH. A maxAge of zero or less turns the check off. A negative
					// age, meaning a timestamp later than t, counts as STALE.
					long age = t - loader.timestamp;
					if (maxAge <= 0L || (age >= 0L && age <= maxAge)) {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (!loader.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Reads the persisted status rather than the instance field, so it works even when no service
	 * instance exists. A stored string that is not an enum name makes valueOf throw.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS, MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREFS_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	private void broadcastError(String filename, String playlistId) {
		Intent i;
		i = new Intent();
		i.setAction(BROADCAST_PLAYLIST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends the current status name so receivers can tell the failure kinds apart, such as
		// ERROR_SAVING or CANCELLED_EXPANDING.
		i.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			i.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		sendBroadcast(i);
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist, or a null or empty filename, goes straight to ERROR_SAVING without creating
	 * a loader. An IOException also ends there after its stack trace is printed.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces any earlier loader. onDestroy sees SAVING and therefore leaves this loader
			// running.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent i = new Intent();
				i.setAction(BROADCAST_PLAYLIST_SAVED);
				i.addCategory(Intent.CATEGORY_DEFAULT);
				i.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(i);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Uses commit() so the status is written synchronously before any broadcast that follows, and
	 * readers of getStatus see it.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREFS_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * These checks read SharedPreferences, so a stale value stays visible after the service has
	 * stopped.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus currentStatus = getStatus(context);
		return (currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus currentStatus = getStatus(context);
		return (currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A save in progress is never cancelled; pending or running loads and expansions are.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default maximum age is 86400000 ms, which is 24 hours.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				Playlist playlist = null;
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAge);
					// Cancellation is checked before the result, so a playlist that finished
					// loading just as the cancel arrived is thrown away.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent i = new Intent();
							i.setAction(BROADCAST_PLAYLIST_LOADED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							i.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(i);
						}
					} else {
						// Covers the null results from loadPlaylist; the STATUS extra carries
						// STALE, NOT_FOUND or ERROR_LOADING.
						Intent i = new Intent();
						i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						i.putExtra(EXTRA_STATUS, status.name());
						i.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(i);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist basePlaylist = currentPlaylist;
				if (basePlaylist != null) {
					String basePlaylistId = basePlaylist.id;
					// Each id defaults to 0, and getStringArray(0) throws
					// Resources.NotFoundException, so the caller must supply all four ids.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename still lets the flag be true, since "".equals(null) is false.
					// The later save then rejects the null name and reports ERROR_SAVING.
					final boolean saveAfterExpanding = "".equals(filename) == false && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist playlist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylistId);
						return;
					} else if (basePlaylist != null) {
						final Resources res = getResources();
						if (res != null) {
							// The new playlist keeps the base playlist's id, title and metadata;
							// only the tracks come from the resource arrays.
							expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.title);
							if (expander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								expander.annotation = basePlaylist.annotation;
								expander.info = basePlaylist.info;
								expander.creator = basePlaylist.creator;
								expander.image = basePlaylist.image;
								playlist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
							Intent i = new Intent();
							i.setAction(BROADCAST_PLAYLIST_EXPANDED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							sendBroadcast(i);
						}
						// Runs after the EXPANDED broadcast, so status moves from EXPANDED through
						// SAVING to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) savePlaylist(playlist, filename);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, basePlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// SAVING is written here and again inside savePlaylist, which marks the status
				// even when savePlaylist rejects its arguments at once.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as soon as the intent arrives, while the worker may still be
		// busy with an earlier intent. That is why cancel takes effect at once instead of waiting
		// its turn in the queue.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// Stopping the service calls onDestroy, which cancels any loader or expander that is
			// still pending or running.
			stopSelf();
		}
		// The cancel intent is still queued, and onHandleIntent ignores it when it comes up.
		return super.onStartCommand(intent, flags, startId);
	}
}
