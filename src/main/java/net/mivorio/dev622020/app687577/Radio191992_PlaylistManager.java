/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread. It
 * keeps one current playlist in a static field and reports each outcome by broadcast. Progress and
 * outcomes are stored both in a volatile field and in private shared preferences under "STATUS",
 * so other components can poll them through the static getStatus helpers. LOAD reads a saved file
 * and treats it as stale if it is older than a maximum age. EXPAND builds a new playlist from four
 * string-array resources plus the current playlist's metadata and may then save it, while SAVE
 * writes the current playlist. A CANCEL intent is caught in onStartCommand on the main thread, so
 * it can stop loader and expander work while the worker is still busy.
 */
package net.mivorio.dev622020.app687577;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio191992_PlaylistManager extends IntentService {
	/**
	 * Written only by a CANCEL in onStartCommand and read on the worker thread. Nothing resets it,
	 * so it stays set for the rest of this service instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Kept in a field rather than a local so that onStartCommand and onDestroy can cancel an
	 * expansion that is running on the worker thread.
	 */
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Replaced on every load and every save, so cancellation always targets the most recent
	 * loader.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	/**
	 * Static so it outlives each service instance. A successful LOAD or EXPAND replaces it, and
	 * SAVE writes whatever it holds.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Holds the last status set, which is copied into the STATUS extra of error and not-loaded
	 * broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Radio191992_PlaylistManager() {
		super("Radio191992_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns a playlist only when it is fresh. Every other outcome returns null and leaves the
	 * reason in status: a failed load gives ERROR_LOADING, a missing file NOT_FOUND and an old
	 * file STALE, while a cancelled load leaves LOADING for the caller to replace.
	 */
	private Playlist loadPlaylist(String playlistFilename, long maxAge) {
		Playlist playlist = null;
		playlistFile = new Playlist.PlaylistLoader();
		if (playlistFile != null)
			try {
				// Sampled before the load, so age is measured from when the request began.
				long now = System.currentTimeMillis();
				playlistFile.load(this, playlistFilename);
				if (playlistFile.isCancelled()) {
					// cancelled
				} else if (playlistFile.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				} else {
					// A maxAge of zero or less turns the check off. With the default 86,400,000
					// ms, a file stamped 90,000,000 ms before now is STALE.
					long age = now - playlistFile.timestamp;
					// a saved playlist older than maxAge (or dated in the future) is stale
					if (maxAge > 0
							&& (age < 0 || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistFile.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException e) {
				// Caught before IOException so that a missing file gets its own NOT_FOUND status
				// instead of ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		return playlist;
	}

	/**
	 * Reads the value that setStatus persisted, giving UNKNOWN when nothing has been stored yet.
	 * An unknown stored name would make valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper
				.getSharedPreferences(
						"net.mivorio.dev622020.app687577.Radio191992.PlaylistManager",
						MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * The STATUS extra tells receivers which failure occurred. The filename and playlist id extras
	 * are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent()
				.setAction(
						"net.mivorio.dev622020.app687577.Radio191992.PlaylistManager.broadcast.ERROR")
				.addCategory(Intent.CATEGORY_DEFAULT)
				.putExtra(
						"net.mivorio.dev622020.app687577.PlaylistManager.extra.STATUS",
						status.name());
		if (filename != null)
			broadcast
					.putExtra(
							"net.mivorio.dev622020.app687577.PlaylistManager.extra.FILENAME",
							filename);
		if (playlistId != null)
			broadcast
					.putExtra(
							"net.mivorio.dev622020.app687577.PlaylistManager.extra.PLAYLIST_ID",
							playlistId);
		sendBroadcast(broadcast);
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Saves only when the playlist is non-null and the filename is non-empty. On success it
	 * broadcasts PLAYLIST_SAVED and returns early; invalid arguments or an IOException fall
	 * through to ERROR_SAVING and an error broadcast carrying the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			// While the status is SAVING, onDestroy leaves the loader alone, so the write is not
			// marked cancelled.
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new Playlist.PlaylistLoader(playlist);
			if (playlistFile != null)
				try {
					playlistFile.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent broadcast = new Intent()
							.setAction(
									"net.mivorio.dev622020.app687577.Radio191992.PlaylistManager.broadcast.PLAYLIST_SAVED")
							.addCategory(Intent.CATEGORY_DEFAULT)
							.putExtra(
									"net.mivorio.dev622020.app687577.PlaylistManager.extra.FILENAME",
									filename);
					sendBroadcast(broadcast);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * The field is updated before a synchronous commit, so later broadcasts carry the new status
	 * and getStatus called from elsewhere already sees it.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(
				"net.mivorio.dev622020.app687577.Radio191992.PlaylistManager",
				MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Like the neighbouring checks, this reads the persisted status rather than the field, so it
	 * works from any component that has a context.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A loader is cancelled only when no save is under way; a pending or running expander is
		// cancelled in either case.
		if (status != PlaylistStatus.SAVING && playlistFile != null
				&& (playlistFile.isPending() || playlistFile.isRunning())) {
			playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * This method is invoked on the worker thread with a request to process.
	 * Only one Intent is processed at a time, but the processing happens on a
	 * worker thread that runs independently from other application logic. So,
	 * if this code takes a long time, it will hold up other requests to the
	 * same IntentService, but it will not hold up anything else.
	 * 
	 * @param intent
	 *            The value passed to {@link Context#startService(Intent)}.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("net.mivorio.dev622020.app687577.Radio191992.PlaylistManager.action.LOAD"
					.equals(action)) {
				// LOADING is stored before the filename is checked, so a request with no filename
				// passes through LOADING before ending in ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				final String playlistFilename = intent
						.getStringExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.FILENAME");
				// The default is 24 × 60 × 60 × 1000 = 86,400,000 ms, which is one day.
				final long maxAge = intent
						.getLongExtra(
								"net.mivorio.dev622020.app687577.PlaylistManager.extra.MAX_AGE_MILLISECS",
								24l * 60l * 60l * 1000l);
				if (playlistFilename != null && !"".equals(playlistFilename)) {
					Playlist playlist = loadPlaylist(playlistFilename, maxAge);
					// Any of the three cancel signals turns the result into CANCELLED_LOADING,
					// even when a playlist was read.
					if (cancelled
							|| (playlistFile != null && playlistFile
									.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(playlistFilename, null);
					} else {
						if (playlist != null) {
							if (playlist != null) {
								Intent broadcast = new Intent()
										.setAction(
												"net.mivorio.dev622020.app687577.Radio191992.PlaylistManager.broadcast.PLAYLIST_LOADED")
										.addCategory(Intent.CATEGORY_DEFAULT);
								// Set before the broadcast is sent, so a receiver calling
								// getCurrentPlaylist sees the new playlist.
								currentPlaylist = playlist;
								broadcast
										.putExtra(
												"net.mivorio.dev622020.app687577.PlaylistManager.extra.FILENAME",
												playlistFilename);
								sendBroadcast(broadcast);
							}
						} else {
							// A null result without cancellation means STALE, NOT_FOUND or
							// ERROR_LOADING, and the STATUS extra says which.
							Intent broadcast = new Intent()
									.setAction(
											"net.mivorio.dev622020.app687577.Radio191992.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED")
									.addCategory(Intent.CATEGORY_DEFAULT)
									.putExtra(
											"net.mivorio.dev622020.app687577.PlaylistManager.extra.STATUS",
											status.name())
									.putExtra(
											"net.mivorio.dev622020.app687577.PlaylistManager.extra.FILENAME",
											playlistFilename);
							sendBroadcast(broadcast);
						}
					}
				} else {
					// Reached when the filename extra is null or empty.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFilename, null);
				}
			} else if ("net.mivorio.dev622020.app687577.Radio191992.PlaylistManager.action.EXPAND"
					.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works from the playlist that is current at this moment; if there is
				// none, it ends in ERROR_EXPANDING with no id.
				final Playlist playlist = currentPlaylist;
				if (playlist != null) {
					final String originalPlaylistId = playlist.id;
					// Each resource id defaults to 0 when its extra is absent.
					final int trackFileResID = intent
							.getIntExtra(
									"net.mivorio.dev622020.app687577.PlaylistManager.extra.FILES_RES_ID",
									0);
					final int titleRes = intent
							.getIntExtra(
									"net.mivorio.dev622020.app687577.PlaylistManager.extra.TITLES_RES_ID",
									0);
					final int descriptionRes = intent
							.getIntExtra(
									"net.mivorio.dev622020.app687577.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
									0);
					final int trackTypeRes = intent
							.getIntExtra(
									"net.mivorio.dev622020.app687577.PlaylistManager.extra.TRACK_TYPES_RES_ID",
									0);
					final String filename = intent
							.getStringExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.FILENAME");
					// A save after expanding needs the flag and a filename other than ""; a null
					// filename still reaches savePlaylist, which then reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename)
							&& intent
									.getBooleanExtra(
											"net.mivorio.dev622020.app687577.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
											false);
					Playlist expanded = null;
					// A cancel that arrived before this point stops the request before any
					// resources are read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// Stored in the field before expand runs, so a CANCEL that arrives
							// meanwhile can reach it. It keeps the source playlist's id and title
							// and copies its creator, info, annotation and image.
							expander = new Playlist.PlaylistExpander(playlist.id,
									playlist.title);
							if (expander != null) {
								String[] trackFiles = resources
										.getStringArray(trackFileResID);
								String[] titles = resources
										.getStringArray(titleRes);
								String[] descriptions = resources
										.getStringArray(descriptionRes);
								String[] trackTypes = resources
										.getStringArray(trackTypeRes);
								Playlist.PlaylistExpander builder = expander;
								builder.creator = playlist.creator;
								builder.info = playlist.info;
								builder.annotation = playlist.annotation;
								builder.image = playlist.image;
								expanded = builder
										.expand(trackFiles, titles,
												descriptions, trackTypes)
										.build();
							}
						}
					}
					// Cancellation is checked first, so a cancelled run reports
					// CANCELLED_EXPANDING with the original id even if a playlist was built.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylistId);
					} else if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (expanded != null) {
							Intent broadcast = new Intent()
									.setAction(
											"net.mivorio.dev622020.app687577.Radio191992.PlaylistManager.broadcast.PLAYLIST_EXPANDED")
									.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before the broadcast, and the optional save runs after it,
							// so PLAYLIST_EXPANDED is sent before any saved or error broadcast.
							currentPlaylist = expanded;
							broadcast
									.putExtra(
											"net.mivorio.dev622020.app687577.PlaylistManager.extra.PLAYLIST_ID",
											expanded.id);
							sendBroadcast(broadcast);
						}
						if (saveAfterExpanding) {
							savePlaylist(expanded, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, originalPlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("net.mivorio.dev622020.app687577.Radio191992.PlaylistManager.action.SAVE"
					.equals(action)) {
				// Saves whatever playlist is current; if it is null, the result is ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(
						currentPlaylist,
						intent.getStringExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.FILENAME"));
			} else if ("net.mivorio.dev622020.app687577.Radio191992.PlaylistManager.action.CANCEL"
					.equals(action)) {
				// handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as each intent arrives, so CANCEL takes effect while an earlier
		// request is still being handled. The CANCEL intent is still passed to super, which queues
		// it, and onHandleIntent then does nothing with it.
		if (intent != null
				&& "net.mivorio.dev622020.app687577.Radio191992.PlaylistManager.action.CANCEL"
						.equals(intent.getAction())) {
			cancelled = true;
			if (playlistFile != null) {
				playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
