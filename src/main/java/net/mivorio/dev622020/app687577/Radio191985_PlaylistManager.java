/*
 * Runs playlist work one intent at a time on the IntentService worker thread. LOAD reads a named
 * file and keeps the result as the static current playlist if it is fresh enough. EXPAND builds a
 * new playlist from four string-array resources plus the current playlist's metadata, and can then
 * save it. SAVE writes the current playlist to a file. Each step records a PlaylistStatus both in
 * a field and in private shared preferences, where the static helpers read it, and each outcome is
 * announced by a broadcast. CANCEL is acted on in onStartCommand by flagging the service and the
 * active loader or expander, which the worker checks after its work.
 */
package net.mivorio.dev622020.app687577;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio191985_PlaylistManager extends IntentService {

	// Loads, expands and saves playlists in the background as an intent service.

	//---------------------------------------------------------------------
	// Local constants
	//---------------------------------------------------------------------

	private static final String ACTION_LOAD = "net.mivorio.dev622020.app687577.Radio191985.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "net.mivorio.dev622020.app687577.Radio191985.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "net.mivorio.dev622020.app687577.Radio191985.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "net.mivorio.dev622020.app687577.Radio191985.PlaylistManager.action.CANCEL";

	/**
	 * These extra keys are used both to read request intents and to label the extras of outgoing
	 * broadcasts.
	 */
	private static final String EXTRA_STATUS = "net.mivorio.dev622020.app687577.PlaylistManager.extra.STATUS";
	private static final String EXTRA_FILENAME = "net.mivorio.dev622020.app687577.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev622020.app687577.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev622020.app687577.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "net.mivorio.dev622020.app687577.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev622020.app687577.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev622020.app687577.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev622020.app687577.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev622020.app687577.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Default maximum age for LOAD when the intent carries no EXTRA_MAX_AGE_MILLISECS: 24 * 60 *
	 * 60 * 1000.
	 */
	private static final long ONE_DAY_IN_MILLISECS = 86400000L;

	/**
	 * Status is kept in this preferences file, not only in the field, so the static helpers can
	 * read it through any ContextWrapper without a service instance.
	 */
	private static final String PLAYLISTMANAGER_SHARED_PREFS_NAME = "net.mivorio.dev622020.app687577.Radio191985.PlaylistManager";
	private static final String PLAYLISTMANAGER_SHARED_PREFS_STATUS_KEY = "STATUS";

	// Broadcasts
	private static final String PLAYLISTMANAGER_BROADCAST_PLAYLIST_LOADED = "net.mivorio.dev622020.app687577.Radio191985.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String PLAYLISTMANAGER_BROADCAST_PLAYLIST_NOT_LOADED = "net.mivorio.dev622020.app687577.Radio191985.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String PLAYLISTMANAGER_BROADCAST_PLAYLIST_EXPANDED = "net.mivorio.dev622020.app687577.Radio191985.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String PLAYLISTMANAGER_BROADCAST_PLAYLIST_SAVED = "net.mivorio.dev622020.app687577.Radio191985.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String PLAYLISTMANAGER_BROADCAST_ERROR = "net.mivorio.dev622020.app687577.Radio191985.PlaylistManager.broadcast.ERROR";

	//---------------------------------------------------------------------
	// Member variables
	//---------------------------------------------------------------------

	private volatile Playlist.PlaylistLoader playlistLoader;
	/**
	 * The loader and expander fields are volatile because onStartCommand and onDestroy read them
	 * on the main thread while onHandleIntent replaces them on the worker thread.
	 */
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Only ever set to true, so once a CANCEL arrives every later LOAD or EXPAND handled by this
	 * service instance ends as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so the playlist outlives the service instance and is shared by LOAD (writes), EXPAND
	 * (reads and replaces), SAVE (reads) and the package-level accessors.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Returns a playlist only when the file was read and is fresh enough, otherwise null. If the
	 * loader ends cancelled without throwing, the status stays as the caller left it; if it ends
	 * failed, the status becomes ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {

		Playlist playlist = null;

		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// Time is taken before the read, so the age is measured against when loading
				// started.
				long timeNow = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
					// "FRESH enough?"
					long ageInMSecs = timeNow - playlistLoader.timestamp;
					// && binds tighter than ||, so a max age of 0 or less turns the check off, and
					// otherwise the age must lie in [0, max]; a timestamp in the future gives a
					// negative age and counts as STALE. Example with the one-day default: saved 2
					// hours ago gives age 7200000, so FRESH; saved 2 days ago gives 172800000, so
					// STALE.
					if (maxAgeMillisecs <= 0 || ageInMSecs >= 0
							&& ageInMSecs <= maxAgeMillisecs) {
						playlist = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (!playlistLoader.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so this catch must come
				// first for a missing file to be reported as NOT_FOUND.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * commit() writes synchronously, so a getStatus call made right after this returns already
	 * sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		// save status to SharedPrefs
		SharedPreferences prefs = getSharedPreferences(
				PLAYLISTMANAGER_SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefEditor = prefs.edit();
			if (prefEditor != null) {
				prefEditor.putString(PLAYLISTMANAGER_SHARED_PREFS_STATUS_KEY,
						status.name());
				prefEditor.commit();
			}
		}
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Lets other code supply the playlist that a later EXPAND or SAVE intent will use, without a
	 * LOAD.
	 */
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Radio191985_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	/**
	 * The current status name is attached so receivers can tell which failure happened, such as
	 * ERROR_SAVING or CANCELLED_EXPANDING; filename and id extras are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(PLAYLISTMANAGER_BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(broadcastIntent);
	}

	/**
	 * Reaches SAVED only when the playlist is non-null, the filename is non-empty and save() does
	 * not throw; every other path sets ERROR_SAVING and broadcasts an error with the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean ok = false;

		if (playlist != null) {
			if (filename != null && !"".equals(filename)) {
				setStatus(PlaylistStatus.SAVING);
				// The loader field now wraps the playlist being saved; with status SAVING,
				// onDestroy leaves this loader alone.
				playlistLoader = new Playlist.PlaylistLoader(playlist);
				if (playlistLoader != null) {
					try {
						playlistLoader.save(this, filename);
						ok = true;
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		if (ok) {
			setStatus(PlaylistStatus.SAVED);
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(PLAYLISTMANAGER_BROADCAST_PLAYLIST_SAVED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			sendBroadcast(broadcastIntent);
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Returns UNKNOWN when no status has ever been stored in this preferences file.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences(
				PLAYLISTMANAGER_SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PLAYLISTMANAGER_SHARED_PREFS_STATUS_KEY)) {
				String statusText = prefs.getString(
						PLAYLISTMANAGER_SHARED_PREFS_STATUS_KEY,
						PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusText);
			}
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * These helpers read the stored status rather than the field, so they report the last status
	 * any instance wrote.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	public Radio191985_PlaylistManager() {
		// The name is passed to IntentService, which uses it for its worker thread.
		super("Radio191985_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * Runs on the main thread when the intent arrives, so a CANCEL can reach a load or expand
	 * still running on the worker thread. The intent still goes to super, which queues it;
	 * onHandleIntent then ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startid) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startid);
	}

	@Override
	public void onDestroy() {
		// While a save is in progress the loader is not cancelled, so the save can finish; an
		// expander that is pending or running is cancelled either way.
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null) {
				if (playlistLoader.isPending() || playlistLoader.isRunning()) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (playlistExpander != null) {
			if (playlistExpander.isPending() || playlistExpander.isRunning()) {
				playlistExpander.cancel();
			}
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A zero or negative value from the caller disables the freshness check in
				// loadPlaylist.
				final long maxAgeMillisecs = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, ONE_DAY_IN_MILLISECS);

				if (filename != null && !"".equals(filename)) {
					Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
					// Reads as cancelled || (loader cancelled) || (expander cancelled). The
					// expander field keeps its value from an earlier EXPAND in this instance, so a
					// cancelled expansion also marks a later load as cancelled.
					if (cancelled || playlistLoader != null
							&& playlistLoader.isCancelled()
							|| playlistExpander != null
							&& playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (loadedPlaylist != null) {
						// Announce the loaded Playlist
						if (loadedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent
									.setAction(PLAYLISTMANAGER_BROADCAST_PLAYLIST_LOADED);
							broadcastIntent
									.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before the broadcast is sent, so receivers can fetch it with
							// getCurrentPlaylist.
							currentPlaylist = loadedPlaylist;
							broadcastIntent
									.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcastIntent);
						}
					} else {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(PLAYLISTMANAGER_BROADCAST_PLAYLIST_NOT_LOADED);

						// Categories & Extras
						broadcastIntent
								.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here is whatever loadPlaylist left: STALE, NOT_FOUND or
						// ERROR_LOADING.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(broadcastIntent);
					}
				} else {
					// A null or empty filename is reported as a load error without touching the
					// loader.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// This local copy shadows the static field for the rest of the branch; the static
				// field is only replaced at the end, on success.
				Playlist currentPlaylist = Radio191985_PlaylistManager
						.getCurrentPlaylist();
				if (currentPlaylist != null) {

					String playlistId = currentPlaylist.id;

					// Each resource id defaults to 0 when its extra is absent.
					int filesResId = intent.getIntExtra(
							EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(
							EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename disables saving, but a null filename passes this test;
					// savePlaylist then rejects it and reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename)
							&& intent.getBooleanExtra(
							EXTRA_SAVE_AFTER_EXPANDING, false);

					Playlist expandedPlaylist = null;
					// Checked before any resources are read, so a cancel that arrived earlier
					// skips the build entirely.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					} else if (currentPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// Expander instance
							playlistExpander = new Playlist.PlaylistExpander(
									currentPlaylist.id,
									currentPlaylist.title);

							if (playlistExpander != null) {
								String[] trackURIs = resources
										.getStringArray(filesResId);
								String[] titles = resources
										.getStringArray(titlesResId);
								String[] descriptions = resources
										.getStringArray(descriptionsResId);
								String[] trackTypes = resources
										.getStringArray(trackTypesResId);

								// The track arrays come from resources, but image, creator, info
								// and annotation are carried over from the current playlist.
								playlistExpander.image = currentPlaylist.image;
								playlistExpander.creator = currentPlaylist.creator;
								playlistExpander.info = currentPlaylist.info;
								playlistExpander.annotation = currentPlaylist.annotation;

								expandedPlaylist = playlistExpander
										.expand(
												trackURIs,
												titles,
												descriptions,
												trackTypes)
										.build();
							}
						}
					}
					// Cancellation wins even when a playlist was built, so a cancelled expansion
					// never replaces the current playlist.
					if (playlistExpander != null
							&& playlistExpander
							.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (expandedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent
									.setAction(PLAYLISTMANAGER_BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent
									.addCategory(Intent.CATEGORY_DEFAULT);
							// The static field, not the local copy, is replaced, so later SAVE
							// intents and getCurrentPlaylist see the expanded playlist.
							Radio191985_PlaylistManager.currentPlaylist = expandedPlaylist;
							broadcastIntent
									.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

							sendBroadcast(broadcastIntent);
						}

						// The save runs after the EXPANDED broadcast, so the stored status moves
						// on from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// No current playlist exists, so the error carries neither a filename nor a
					// playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again only when the playlist and filename are valid;
				// otherwise it moves straight to ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}
}
