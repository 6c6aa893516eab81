/*
 * Runs playlist requests one at a time on the IntentService worker thread. A load intent reads a
 * playlist file and keeps it only if it is recent enough, an expand intent builds a new playlist
 * from the current one plus four string-array resources, and a save intent writes the current
 * playlist to a file. The loaded or expanded playlist goes into a static field shared by all
 * instances. Each step stores its status in private shared preferences, where the static helpers
 * read it, and results go out as default-category broadcasts. A cancel intent is handled in
 * onStartCommand, before it is queued, and flags the running loader and expander.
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

/**
 * Service that loads a playlist from a file, expands the current playlist from resource arrays and
 * optionally saves a playlist to a file.
 */
public class Radio192018_PlaylistManager extends IntentService {
	/**
	 * Name of the private preferences file where setStatus stores the status under the key
	 * "STATUS" and getStatus reads it back.
	 */
	private static final String
		PREFERENCES_FILENAME = "net.mivorio.dev622020.app687577.Radio192018.PlaylistManager";

	/**
	 * Static, so it outlives each service instance; set by a successful load or expand and by
	 * setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Written by onStartCommand on the main thread and read on the worker thread, hence volatile;
	 * once true it stays true for this instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Held in a field so onStartCommand and onDestroy can mark the running load or save as
	 * cancelled.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * In-memory copy of the last value given to setStatus; broadcasts take EXTRA_STATUS from it,
	 * so callers set it before broadcasting.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private static class BroadcastConstants {
		private static final String
			ACTION_ERROR           = "net.mivorio.dev622020.app687577.Radio192018.PlaylistManager.broadcast.ERROR",
			ACTION_PLAYLIST_LOADED = "net.mivorio.dev622020.app687577.Radio192018.PlaylistManager.broadcast.PLAYLIST_LOADED",
			ACTION_PLAYLIST_NOT_LOADED = "net.mivorio.dev622020.app687577.Radio192018.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED",
			ACTION_PLAYLIST_EXPANDED = "net.mivorio.dev622020.app687577.Radio192018.PlaylistManager.broadcast.PLAYLIST_EXPANDED",
			ACTION_PLAYLIST_SAVED  = "net.mivorio.dev622020.app687577.Radio192018.PlaylistManager.broadcast.PLAYLIST_SAVED";
	}

	private static class IntentActions {
		private static final String
			ACTION_LOAD = "net.mivorio.dev622020.app687577.Radio192018.PlaylistManager.action.LOAD",
			ACTION_EXPAND = "net.mivorio.dev622020.app687577.Radio192018.PlaylistManager.action.EXPAND",
			ACTION_SAVE = "net.mivorio.dev622020.app687577.Radio192018.PlaylistManager.action.SAVE",
			ACTION_CANCEL = "net.mivorio.dev622020.app687577.Radio192018.PlaylistManager.action.CANCEL";
	}

	private static class IntentExtras {
		private static final String
			EXTRA_FILENAME = "net.mivorio.dev622020.app687577.PlaylistManager.extra.FILENAME",
			EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev622020.app687577.PlaylistManager.extra.MAX_AGE_MILLISECS",
			EXTRA_FILES_RES_ID = "net.mivorio.dev622020.app687577.PlaylistManager.extra.FILES_RES_ID",
			EXTRA_TITLES_RES_ID = "net.mivorio.dev622020.app687577.PlaylistManager.extra.TITLES_RES_ID",
			EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev622020.app687577.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev622020.app687577.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev622020.app687577.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
			EXTRA_PLAYLIST_ID = "net.mivorio.dev622020.app687577.PlaylistManager.extra.PLAYLIST_ID",
			EXTRA_STATUS = "net.mivorio.dev622020.app687577.PlaylistManager.extra.STATUS";
	}

	private static class ActionLoad {
		/**
		 * Used when a load intent has no max-age extra; a max age of 0 or less passed in the
		 * intent turns the age check off.
		 */
		private static final int DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24;	//	24 hours
	}

	/**
	 * Creates a new {@code PlaylistManager} instance; the name given to the superclass names its
	 * worker thread.
	 */
	public Radio192018_PlaylistManager() {
		super("Radio192018_PlaylistManager");
	}

	/**
	 * Returns the playlist currently held by the manager.
	 *
	 * <p class="caution">This method accesses a static variable and should be used with care,
	 * preferably for short requests only.
	 *
	 * @return the current playlist, or {@code null} if none is set
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Reads the stored status, so it reflects the last setStatus of any instance, and returns
	 * UNKNOWN when nothing is stored; a stored string that names no constant makes valueOf throw
	 * IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_FILENAME, Context.MODE_PRIVATE);

		if(preferences != null && preferences.contains("STATUS")) {
			status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	/**
	 * Returns null when the file is missing, stale, unreadable, or the loader is cancelled or
	 * failed. Only FRESH yields a playlist. If the loader is cancelled without an exception, the
	 * status is left as the caller set it; a failed loader sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist(final String playlistFilename, final long maxAgeMillisecs) {
		Playlist playlist = null;

		// Stored before load() starts, so a cancel that arrives while the file is being read can
		// flag this loader.
		loader = new Playlist.PlaylistLoader();

		if(loader != null) {
			try {
				// Taken before reading, so the age is measured from when the request started
				// rather than when reading ended.
				final long now = System.currentTimeMillis();

				loader.load(Radio192018_PlaylistManager.this, playlistFilename);

				if(!loader.isCancelled() && !loader.isFailed()) {
					// Example: with a max age of 86,400,000 ms, a file modified 90,000,000 ms
					// before now is STALE. A timestamp after now gives a negative difference and
					// is also STALE.
					final long timeSinceModified = now - loader.timestamp;

					//	a non-positive maximum age means the file never goes stale
					if(maxAgeMillisecs <= 0L || (timeSinceModified >= 0L && timeSinceModified <= maxAgeMillisecs)) {
						playlist = loader.getPlaylist(this);

						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if(!loader.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch(final FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so this catch must come
				// first for a missing file to report NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch(final IOException e) {
				e.printStackTrace();

				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Extras are added only when non-null; the saved id goes under EXTRA_FILENAME and the source
	 * id under EXTRA_PLAYLIST_ID.
	 */
	private void broadcastError(final String savedPlaylistId, final String sourcePlaylistId) {
		final Intent intent = new Intent();
		intent.setAction(BroadcastConstants.ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(IntentExtras.EXTRA_STATUS, status.name());

		if(savedPlaylistId != null) {
			intent.putExtra(IntentExtras.EXTRA_FILENAME, savedPlaylistId);
		}
		if(sourcePlaylistId != null) {
			intent.putExtra(IntentExtras.EXTRA_PLAYLIST_ID, sourcePlaylistId);
		}

		sendBroadcast(intent);
	}

	/**
	 * Replaces the shared playlist; an expand already running works on its own local reference and
	 * is not affected.
	 */
	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty file name fails with ERROR_SAVING before any file work.
	 * Otherwise a loader wrapping the playlist writes it. Success sets SAVED and broadcasts the
	 * file name; an IOException sets ERROR_SAVING and broadcasts an error.
	 */
	private void savePlaylist(final Playlist playlist, final String playlistFilename) {
		if(playlist == null || playlistFilename == null || "".equals(playlistFilename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(playlistFilename, null);
			return;
		}

		// SAVING is set before the loader is replaced, so onDestroy leaves this save running.
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlist);

		if(loader == null) {
			return;
		}

		try {
			loader.save(this, playlistFilename);

			setStatus(PlaylistStatus.SAVED);

			final Intent intent = new Intent();
			intent.setAction(BroadcastConstants.ACTION_PLAYLIST_SAVED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(IntentExtras.EXTRA_FILENAME, playlistFilename);

			sendBroadcast(intent);
		} catch(final IOException e) {
			e.printStackTrace();

			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(playlistFilename, null);
		}
	}

	/**
	 * commit() writes synchronously, so a getStatus from another component sees the new value as
	 * soon as this returns.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		final SharedPreferences preferences = getSharedPreferences(PREFERENCES_FILENAME, Context.MODE_PRIVATE);

		if(preferences != null) {
			final SharedPreferences.Editor editor = preferences.edit();

			if(editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Based on the stored status, so it can be asked from any component without a service
	 * instance.
	 */
	static boolean isExpanding(final ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);

		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);

		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A save in progress is left alone; only a loader that is running or pending is marked
		// cancelled.
		if(status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if(expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * This method is invoked on the worker thread with a request to process. Only one Intent is
	 * processed at a time, but the processing happens on a worker thread that runs independently
	 * from other application logic. So, if this code takes a long time, it will hold up other
	 * requests to the same {@code PlaylistManager}, but it will not hold up anything else. When
	 * all requests have been handled, the {@code PlaylistManager} stops itself, so you should
	 * not call {@link #stopSelf}.
	 *
	 * @param intent The request sent to {@code PlaylistManager} for processing
	 */
	@Override
	protected void onHandleIntent(final Intent intent) {
		if(intent != null) {
			final String intentAction = intent.getAction();

			if(IntentActions.ACTION_LOAD.equals(intentAction)) {
				// LOADING is recorded before validation, so a missing file name still passes
				// through LOADING before ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);

				final String playlistFilename = intent.getStringExtra(IntentExtras.EXTRA_FILENAME);
				
				final long maxAgeMillisecs =
					intent.getLongExtra(IntentExtras.EXTRA_MAX_AGE_MILLISECS, ActionLoad.DEFAULT_MAX_AGE_MILLISECS);
				
				if(playlistFilename == null || "".equals(playlistFilename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFilename, null);
					return;
				}

				final Playlist playlist = loadPlaylist(playlistFilename, maxAgeMillisecs);

				// Checked before the result, so a cancel during loading reports CANCELLED_LOADING
				// even if a playlist was read, and the shared playlist stays unchanged.
				if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(playlistFilename, null);
				} else if(playlist != null) {
					if(playlist != null) {
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BroadcastConstants.ACTION_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// The shared playlist is replaced only on a successful, uncancelled load.
						currentPlaylist = playlist;
						broadcastIntent.putExtra(IntentExtras.EXTRA_FILENAME, playlistFilename);

						sendBroadcast(broadcastIntent);
					}
				} else {
					// Reached for NOT_FOUND, STALE and ERROR_LOADING; receivers tell these apart
					// by EXTRA_STATUS.
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BroadcastConstants.ACTION_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(IntentExtras.EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(IntentExtras.EXTRA_FILENAME, playlistFilename);

					sendBroadcast(broadcastIntent);
				}
			} else if(IntentActions.ACTION_EXPAND.equals(intentAction)) {
				setStatus(PlaylistStatus.EXPANDING);

				// A local copy, so a concurrent setCurrentPlaylist cannot swap the source in the middle
				// of an expand.
				final Playlist sourcePlaylist = currentPlaylist;
				Playlist expandedPlaylist = null;

				if(sourcePlaylist != null) {
					final String sourcePlaylistFilename = sourcePlaylist.id;
					// Each resource id defaults to 0 when its extra is missing.
					final int filesResId = intent.getIntExtra(IntentExtras.EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(IntentExtras.EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(IntentExtras.EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(IntentExtras.EXTRA_TRACK_TYPES_RES_ID, 0);
					final String savedPlaylistFilename = intent.getStringExtra(IntentExtras.EXTRA_FILENAME);
					// Saving needs the boolean extra. An empty file name turns it off, while a
					// missing (null) name still passes here and is then rejected by savePlaylist
					// with ERROR_SAVING.
					final boolean savePlaylistToFile =
						!"".equals(savedPlaylistFilename) &&
						intent.getBooleanExtra(IntentExtras.EXTRA_SAVE_AFTER_EXPANDING, false);

					// Only catches a cancel that arrived before this point; a later one is seen
					// through the expander after expand returns.
					if(cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						return;
					} else if(sourcePlaylist != null) {
						final Resources resources = getResources();

						if(resources != null) {
							// Stored in the field before expanding, so onStartCommand and
							// onDestroy can cancel it mid-run.
							expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);

							if(expander != null) {
								// The four arrays are passed to expand in this order: files,
								// titles, descriptions, track types.
								final String[] playlistFiles = resources.getStringArray(filesResId);
								final String[] playlistTitles = resources.getStringArray(titlesResId);
								final String[] playlistDescriptions = resources.getStringArray(descriptionsResId);
								final String[] playlistTrackTypes = resources.getStringArray(trackTypesResId);

								// Copies the source metadata, so the expanded playlist keeps it.
								expander.creator = sourcePlaylist.creator;
								expander.info = sourcePlaylist.info;
								expander.annotation = sourcePlaylist.annotation;
								expander.image = sourcePlaylist.image;
								expandedPlaylist = expander.expand(playlistFiles, playlistTitles, playlistDescriptions, playlistTrackTypes).build();
							}
						}
					}

					// Cancellation takes priority, so even a playlist that was built is dropped.
					if(expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylistFilename);
					} else if(expandedPlaylist != null) {
						// EXPANDED is set before the optional save, which then moves the status on
						// to SAVED or ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);

						if(expandedPlaylist != null) {
							final Intent outgoingIntent = new Intent();
							outgoingIntent.setAction(BroadcastConstants.ACTION_PLAYLIST_EXPANDED);
							outgoingIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// Replaced only after build() has returned.
							currentPlaylist = expandedPlaylist;
							outgoingIntent.putExtra(IntentExtras.EXTRA_PLAYLIST_ID, expandedPlaylist.id);

							sendBroadcast(outgoingIntent);
						}

						if(savePlaylistToFile) {
							savePlaylist(expandedPlaylist, savedPlaylistFilename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, sourcePlaylistFilename);
					}
				} else {
					// No current playlist, so the error carries neither a file name nor a playlist
					// id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if(IntentActions.ACTION_SAVE.equals(intentAction)) {
				// savePlaylist sets SAVING again, or ERROR_SAVING if the playlist or file name is
				// missing.
				setStatus(PlaylistStatus.SAVING);

				// Read once, so the save uses one playlist even if the shared field changes
				// meanwhile.
				final Playlist playlistToSave = currentPlaylist;
				final String playlistFilename = intent.getStringExtra(IntentExtras.EXTRA_FILENAME);

				savePlaylist(playlistToSave, playlistFilename);
			} else if(IntentActions.ACTION_CANCEL.equals(intentAction)) {
				//	cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if(intent != null) {
			// onStartCommand runs on the main thread while the worker may be busy, so the cancel
			// takes effect at once instead of waiting in the queue. stopSelf then leads to
			// onDestroy, which cancels again.
			if(IntentActions.ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;

				if(loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				if(expander != null) {
					expander.cancel();
				}

				stopSelf();
			}
		}

		// The superclass queues every intent, this cancel too, which then reaches onHandleIntent
		// and does nothing there.
		return super.onStartCommand(intent, flags, startId);
	}
}
