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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * <p>
 */
public class Radio192012_PlaylistManager extends IntentService {

	/**
	 * Volatile because CANCEL is handled in onStartCommand on the main thread, while
	 * onHandleIntent reads these fields on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	
	/**
	 * Static, so the playlist outlives this service instance; EXPAND and SAVE work on whatever a
	 * previous LOAD or setCurrentPlaylist left here.
	 */
	private static Playlist loadedPlaylist;
	static Playlist getCurrentPlaylist() { return loadedPlaylist; }
	static void setCurrentPlaylist(Playlist playlist) { loadedPlaylist = playlist; }

	public Radio192012_PlaylistManager() {
		super("Radio192012_PlaylistManager");
	}

	// Load the playlist from the given file, unless it is older than maxAge
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before load(), so the age is measured from when the request started, not
				// from when reading ended.
				long reference = System.currentTimeMillis();
				loader.load(this, filename);
				// If the loader reports cancelled, no playlist is read and the status is left as
				// it was; a reported failure sets ERROR_LOADING.
				if (!loader.isCancelled() && !loader.isFailed()) {
					// The file must be no older than maxAge; maxAge <= 0 disables the check. With
					// the default 86400000 (24 h), a file written 25 h ago is STALE and null is
					// returned. A negative age (timestamp in the future) also counts as STALE.
					long ageMillis = reference - loader.timestamp;
					if (maxAge <= 0 || ageMillis >= 0 && ageMillis <= maxAge) {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (!loader.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException nfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename skips saving and falls through to
		// ERROR_SAVING.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				// Broadcast PLAYLIST_SAVED intent
				Intent broadcast = new Intent();
				broadcast
						.setAction("net.mivorio.dev622020.app687577.Radio192012.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast
						.putExtra(
								"net.mivorio.dev622020.app687577.PlaylistManager.extra.FILENAME",
								filename);
				sendBroadcast(broadcast);
				// Return so a successful save does not reach the error path below.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// Persisted so other components can query the state through the static readers without a
		// service instance. commit() writes synchronously, so a getStatus right after this sees
		// the new value.
		SharedPreferences prefs = getSharedPreferences(
				"net.mivorio.dev622020.app687577.Radio192012.PlaylistManager",
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN if no status was ever written. The stored name must match a PlaylistStatus
	 * constant, because valueOf throws otherwise.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context
				.getSharedPreferences(
						"net.mivorio.dev622020.app687577.Radio192012.PlaylistManager",
						Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * The STATUS extra is the current status field, so callers must call setStatus before this.
	 */
	private void broadcastError(String filename, String id) {
		// Broadcast ERROR intent
		Intent broadcast = new Intent();
		broadcast
				.setAction("net.mivorio.dev622020.app687577.Radio192012.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(
				"net.mivorio.dev622020.app687577.PlaylistManager.extra.STATUS",
				status.name());
		if (filename != null) {
			broadcast
					.putExtra(
							"net.mivorio.dev622020.app687577.PlaylistManager.extra.FILENAME",
							filename);
		}
		if (id != null) {
			broadcast
					.putExtra(
							"net.mivorio.dev622020.app687577.PlaylistManager.extra.PLAYLIST_ID",
							id);
		}
		sendBroadcast(broadcast);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// CANCEL is handled here because onHandleIntent runs one intent at a time. A cancel
			// queued behind a running load or expand would only be seen after that work ended. The
			// flags set here are checked by the worker.
			if ("net.mivorio.dev622020.app687577.Radio192012.PlaylistManager.action.CANCEL"
					.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The CANCEL intent is still queued and reaches onHandleIntent, which does nothing with
		// it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
        // a running save is left alone; loading is cancelled
        if (status != PlaylistStatus.SAVING && loader != null) {
        	if (loader.isPending() || loader.isRunning()) {
	        	loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        	}
        }
        if (expander != null) {
        	if (expander.isRunning() || expander.isPending()) {
        		expander.cancel();
        	}
        }
		super.onDestroy();
	}

	/**
	 * This method is invoked on the worker thread with a request to process.
	 * Only one Intent is processed at a time, but the processing happens on a
	 * worker thread that runs independently from other application logic. So,
	 * if this code takes a long time, it will hold up other requests to the
	 * same Service, but it will not hold up anything else. When all requests
	 * have been handled, the Service stops itself, so you should not call
	 * {@link #stopSelf}.
	 * 
	 * @param intent
	 *            The value passed to
	 *            {@link android.content.Context#startService(Intent)}.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("net.mivorio.dev622020.app687577.Radio192012.PlaylistManager.action.LOAD"
					.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent
						.getStringExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.FILENAME");
				final long maxAge = intent
						.getLongExtra(
								"net.mivorio.dev622020.app687577.PlaylistManager.extra.MAX_AGE_MILLISECS",
								86400000L);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Checked before any success broadcast, so a cancelled load never publishes a
					// playlist.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					if (playlist != null) {
						if (playlist != null) {
							// Broadcast PLAYLIST_LOADED intent
							Intent broadcast = new Intent();
							broadcast
									.setAction("net.mivorio.dev622020.app687577.Radio192012.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							loadedPlaylist = playlist;
							broadcast
									.putExtra(
											"net.mivorio.dev622020.app687577.PlaylistManager.extra.FILENAME",
											filename);
							sendBroadcast(broadcast);
						}
					} else {
						// Broadcast PLAYLIST_NOT_LOADED intent
						Intent broadcast = new Intent();
						broadcast
								.setAction("net.mivorio.dev622020.app687577.Radio192012.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast
								.putExtra(
										"net.mivorio.dev622020.app687577.PlaylistManager.extra.STATUS",
										status.name());
						broadcast
								.putExtra(
										"net.mivorio.dev622020.app687577.PlaylistManager.extra.FILENAME",
										filename);
						sendBroadcast(broadcast);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("net.mivorio.dev622020.app687577.Radio192012.PlaylistManager.action.EXPAND"
					.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist;
				String id = null;
				if (loadedPlaylist != null) {
					id = loadedPlaylist.id;
					// Missing extras default to 0, which getStringArray rejects with
					// Resources.NotFoundException.
					int filesResId = intent
							.getIntExtra(
									"net.mivorio.dev622020.app687577.PlaylistManager.extra.FILES_RES_ID",
									0);
					int titlesResId = intent
							.getIntExtra(
									"net.mivorio.dev622020.app687577.PlaylistManager.extra.TITLES_RES_ID",
									0);
					int descriptionsResId = intent
							.getIntExtra(
									"net.mivorio.dev622020.app687577.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
									0);
					int trackTypesResId = intent
							.getIntExtra(
									"net.mivorio.dev622020.app687577.PlaylistManager.extra.TRACK_TYPES_RES_ID",
									0);
					String filename = intent
							.getStringExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.FILENAME");
					// A null filename passes this test; with the flag set, savePlaylist then
					// reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename)
							&& intent
									.getBooleanExtra(
											"net.mivorio.dev622020.app687577.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
											false);
					Resources res;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
						return;
					} else if (loadedPlaylist == null || (res = getResources()) == null) {
						playlist = null;
					} else {
						expander = new Playlist.PlaylistExpander(loadedPlaylist.id,
								loadedPlaylist.title);
						if (expander != null) {
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res
									.getStringArray(descriptionsResId);
							String[] trackTypes = res
									.getStringArray(trackTypesResId);
							// Copied so the expanded playlist keeps the source playlist's
							// metadata.
							expander.creator = loadedPlaylist.creator;
							expander.info = loadedPlaylist.info;
							expander.annotation = loadedPlaylist.annotation;
							expander.image = loadedPlaylist.image;
							playlist = expander
									.expand(files, titles, descriptions,
											trackTypes).build();
						} else {
							playlist = null;
						}
					}
					// Cancellation is checked first, so a cancelled expand reports
					// CANCELLED_EXPANDING even when no playlist was produced.
					if ((expander != null && expander.isCancelled()) || playlist == null) {
						if (expander != null && expander.isCancelled()) {
							// expanding has been cancelled
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, id);
							return;
						} else {
							// expanding failed to produce a playlist, send error
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, id);
							return;
						}
					}
					setStatus(PlaylistStatus.EXPANDED);
					// The expanded playlist replaces the loaded one before saving, so a later SAVE
					// writes the expanded version.
					loadedPlaylist = playlist;
					if (playlist != null) {
						// Broadcast PLAYLIST_EXPANDED intent
						Intent broadcast = new Intent();
						broadcast
								.setAction("net.mivorio.dev622020.app687577.Radio192012.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast
								.putExtra(
										"net.mivorio.dev622020.app687577.PlaylistManager.extra.PLAYLIST_ID",
										loadedPlaylist.id);
						sendBroadcast(broadcast);
					}
					if (saveAfterExpanding) {
						savePlaylist(playlist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, id);
				}
			} else if ("net.mivorio.dev622020.app687577.Radio192012.PlaylistManager.action.SAVE"
					.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent
						.getStringExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.FILENAME");
				// Saves the shared static playlist; if nothing was loaded, this ends in
				// ERROR_SAVING.
				savePlaylist(loadedPlaylist, filename);
			} else if ("net.mivorio.dev622020.app687577.Radio192012.PlaylistManager.action.CANCEL"
					.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

}
