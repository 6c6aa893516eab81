/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a broadcast in the default category. A finished load or expansion is
 * kept in the static currentPlaylist, which other classes read through getCurrentPlaylist. Each
 * status change is written both to the instance field and to private shared preferences, so the
 * static status checks work without a reference to the running service. A CANCEL intent is handled
 * at once in onStartCommand on the main thread, which sets a flag and cancels the active loader or
 * expander while the worker is still busy. EXPAND uses the current playlist as its prototype, so a
 * playlist must be loaded or set before it is sent, and SAVE writes that same current playlist.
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

/**
 * An {@link IntentService} subclass that loads, expands and saves playlists on a
 * separate handler thread.
 */
public class Radio192023_PlaylistManager extends IntentService {

	// statics

	private static Playlist currentPlaylist;

	/**
	 * Get current playlist.
	 * 
	 * @return the playlist set by this service
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Get current status as stored in the preferences.
	 * 
	 * @param context
	 * @return the stored status, or UNKNOWN if none is stored
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		// Stays UNKNOWN when the preferences are unavailable or no status has been stored yet.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(
				"net.mivorio.dev622020.app687577.Radio192023.PlaylistManager", Context.MODE_PRIVATE);
		// The preferences name and the "STATUS" key must match those used in setStatus, or this
		// always reads UNKNOWN.
		if (preferences != null && preferences.contains("STATUS")) {
			String s = preferences.getString("STATUS",
					PlaylistStatus.UNKNOWN.name());
			// valueOf throws IllegalArgumentException unless the stored text is an exact constant
			// name, which holds as long as only setStatus writes this key.
			status = PlaylistStatus.valueOf(s);
		}
		return status;
	}

	/**
	 * Set current playlist.
	 * 
	 * @param playlist
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		// The same static is replaced by onHandleIntent after a successful load or expansion, so a
		// value set here lasts until the next such result.
		currentPlaylist = playlist;
	}

	/**
	 * Check if a playlist is being loaded or expanded.
	 * 
	 * @param context
	 * @return
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		// Reads the persisted status, not the service's field, so it can be called from any
		// component whether or not the service is running.
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Check if a playlist is being saved or expanded.
	 * 
	 * @param context
	 * @return
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Check if a playlist is being expanded.
	 * 
	 * @param context
	 * @return
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	// locals

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * These fields are written on the worker thread and read in onStartCommand and onDestroy on
	 * the main thread, so volatile is needed for each side to see the other's writes.
	 */
	private volatile PlaylistLoader playlistStore;
	private volatile PlaylistExpander playlistExpander;
	private volatile boolean cancelled;

	public Radio192023_PlaylistManager() {
		super("Radio192023_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			boolean cancel = false; 
			final String action = intent.getAction();
			// A CANCEL queued to onHandleIntent would only run after the current job ends, so it
			// is handled here instead.
			if ("net.mivorio.dev622020.app687577.Radio192023.PlaylistManager.action.CANCEL".equals(action)) {
				cancel = true;
			}
			if (cancel) {
				cancelled = true;
				if (playlistStore != null) {
					playlistStore.state = PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// stopSelf leads to onDestroy, which cancels any loader or expander that is still
				// running or pending.
				stopSelf();
			}
		}
		// Passing the intent to super queues it for onHandleIntent. A CANCEL intent is queued too,
		// and it is ignored there.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// a running save is not cancelled
		if (status != PlaylistStatus.SAVING && playlistStore != null) {
			if (playlistStore.isRunning() || playlistStore.isPending()) {
				playlistStore.state = PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		if (playlistExpander != null) {
			if (playlistExpander.isRunning() || playlistExpander.isPending()) {
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("net.mivorio.dev622020.app687577.Radio192023.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent
						.getStringExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.FILENAME");
				final long maxAgeMilliseconds = intent.getLongExtra(
						"net.mivorio.dev622020.app687577.PlaylistManager.extra.MAX_AGE_MILLISECS",
						86400000L);
				// A null or empty filename skips loading and is reported as ERROR_LOADING.
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename,
							maxAgeMilliseconds);
					// A cancel from the flag, the loader or the expander turns the result into
					// CANCELLED_LOADING, even if a playlist was returned.
					if (!cancelled
							&& (playlistStore == null || !playlistStore.isCancelled())
							&& (playlistExpander == null || !playlistExpander.isCancelled())) {
						// A null playlist here means loadPlaylist left NOT_FOUND, STALE or
						// ERROR_LOADING. That status travels with
						// the broadcast.
						if (playlist != null) {
							if (playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent
										.setAction("net.mivorio.dev622020.app687577.Radio192023.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcastIntent
										.addCategory(Intent.CATEGORY_DEFAULT);
								// currentPlaylist is set before the broadcast, so receivers can
								// read it through getCurrentPlaylist. The status at this point is
								// FRESH, set in loadPlaylist.
								currentPlaylist = playlist;
								broadcastIntent.putExtra(
										"net.mivorio.dev622020.app687577.PlaylistManager.extra.FILENAME",
										filename);
								sendBroadcast(broadcastIntent);
							}
						} else {
							// no playlist found
							Intent broadcastIntent = new Intent();
							broadcastIntent
									.setAction("net.mivorio.dev622020.app687577.Radio192023.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcastIntent
									.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(
									"net.mivorio.dev622020.app687577.PlaylistManager.extra.STATUS", status.name());
							broadcastIntent.putExtra(
									"net.mivorio.dev622020.app687577.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(broadcastIntent);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("net.mivorio.dev622020.app687577.Radio192023.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// With no current playlist there is nothing to expand, and ERROR_EXPANDING is
				// broadcast without a playlist id.
				Playlist prototype = getCurrentPlaylist();
				if (prototype != null) {
					// store id in case of error
					String playlistId = prototype.id;
					final int filesResId = intent.getIntExtra(
							"net.mivorio.dev622020.app687577.PlaylistManager.extra.FILES_RES_ID",
							0);
					final int titlesResId = intent.getIntExtra(
							"net.mivorio.dev622020.app687577.PlaylistManager.extra.TITLES_RES_ID",
							0);
					final int descResId = intent.getIntExtra(
							"net.mivorio.dev622020.app687577.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
							0);
					final int typesResId = intent.getIntExtra(
							"net.mivorio.dev622020.app687577.PlaylistManager.extra.TRACK_TYPES_RES_ID",
							0);
					String filename = intent
							.getStringExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.FILENAME");
					boolean saveAfterExpansion = false;
					// A null filename passes this check, and if SAVE_AFTER_EXPANDING is true,
					// savePlaylist then rejects it and reports ERROR_SAVING.
					if (!"".equals(filename)) {
						saveAfterExpansion = intent
								.getBooleanExtra(
										"net.mivorio.dev622020.app687577.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
										false);
					}
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, prototype.id);
						return;
					} else {
						if (prototype != null) {
							Resources resources = getResources();
							if (resources != null) {
								// The expander starts from the prototype's id and title. The
								// annotation, creator, image and info are copied across next so
								// the built playlist keeps them.
								playlistExpander = new PlaylistExpander(prototype.id, prototype.title);
								if (playlistExpander != null) {
									String[] files = resources
											.getStringArray(filesResId);
									String[] titles = resources
											.getStringArray(titlesResId);
									String[] descriptions = resources
											.getStringArray(descResId);
									String[] types = resources
											.getStringArray(typesResId);
									// pass in prototype metadata
									playlistExpander.annotation = prototype.annotation;
									playlistExpander.creator = prototype.creator;
									playlistExpander.image = prototype.image;
									playlistExpander.info = prototype.info;
									// The four arrays come from the resource ids in the intent and
									// are passed to expand together.
									playlist = playlistExpander
											.expand(files, titles, descriptions,
													types).build();
								}
							}
						}
					}
					// Cancellation during expansion is only detected here, after build returns,
					// and whatever was built is then discarded.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if (playlist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							if (playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent
										.setAction("net.mivorio.dev622020.app687577.Radio192023.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								broadcastIntent
										.addCategory(Intent.CATEGORY_DEFAULT);
								// The expanded playlist replaces the prototype before the
								// broadcast, and that is the object saved when a save follows.
								currentPlaylist = playlist;
								broadcastIntent.putExtra(
										"net.mivorio.dev622020.app687577.PlaylistManager.extra.PLAYLIST_ID",
										playlist.id);
								sendBroadcast(broadcastIntent);
							}
							if (saveAfterExpansion) {
								savePlaylist(playlist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("net.mivorio.dev622020.app687577.Radio192023.PlaylistManager.action.SAVE".equals(action)) {
				// The current playlist is saved. A null playlist or a missing filename ends in
				// ERROR_SAVING through savePlaylist.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = getCurrentPlaylist();
				String filename = intent
						.getStringExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, filename);
			} else if ("net.mivorio.dev622020.app687577.Radio192023.PlaylistManager.action.CANCEL".equals(action)) {
				// handled in onStartCommand
			}
		}
	}

	/**
	 * Save a playlist.
	 * 
	 * @param playlist
	 * @param filename
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, a null or empty filename, or an IOException all fall through to the
		// ERROR_SAVING broadcast. Only success returns early after PLAYLIST_SAVED.
		if (playlist != null && filename != null
				&& !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistStore = new PlaylistLoader(playlist);
			if (playlistStore != null) {
				try {
					playlistStore.save(this,
							filename);
					setStatus(PlaylistStatus.SAVED);
					Intent broadcastIntent = new Intent();
					broadcastIntent
							.setAction("net.mivorio.dev622020.app687577.Radio192023.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.FILENAME",
							filename);
					sendBroadcast(broadcastIntent);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Load a playlist.
	 * 
	 * @param filename
	 * @param maxAgeMilliseconds
	 * @return
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
		Playlist playlist = null;
		playlistStore = new PlaylistLoader();
		if (playlistStore != null) {
			try {
				// The time is taken before the load, so age is measured from when the request
				// began. For example, a timestamp 90000000 ms old with the default maximum of
				// 86400000 gives STALE and a null result.
				long now = System.currentTimeMillis();
				playlistStore.load(this,
						filename);
				// A cancelled load leaves the status at LOADING and returns null. A failed load
				// sets ERROR_LOADING and returns null.
				if (!playlistStore.isCancelled()) {
					if (!playlistStore.isFailed()) {
						long age = now - playlistStore.timestamp;
						// A maximum of zero or less turns off the age check. A negative age,
						// meaning a timestamp later than now, counts as stale.
						if (maxAgeMilliseconds <= 0
								|| (age >= 0 && age <= maxAgeMilliseconds)) {
							// load if max age is not specified or age is
							// reasonable
							playlist = playlistStore.getPlaylist(this);
							// FRESH is set only after getPlaylist returns, so a failure inside it
							// leaves the status at LOADING.
							setStatus(PlaylistStatus.FRESH);
						} else {
							// age is bad
							setStatus(PlaylistStatus.STALE);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				}
			} catch (FileNotFoundException e) {
				// no filename or file not found
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Broadcast an error with the current status.
	 */
	private void broadcastError(String filename, String playlistId) {
		// The STATUS extra comes from the instance field, so every caller calls setStatus before
		// this method. Filename and id are added only when they are non-null.
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("net.mivorio.dev622020.app687577.Radio192023.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcastIntent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.PLAYLIST_ID",
					playlistId);
		}
		sendBroadcast(broadcastIntent);
	}

	/**
	 * Set the current status and store it in the preferences.
	 * 
	 * @param status
	 */
	private void setStatus(PlaylistStatus status) {
		// The field carries the status into broadcast extras, and the preference copy serves the
		// static checks. commit writes synchronously, so the stored value is updated before the
		// worker goes on to broadcast.
		this.status = status;
		SharedPreferences preferences = getSharedPreferences("net.mivorio.dev622020.app687577.Radio192023.PlaylistManager",
				Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("STATUS",
						status.name());
				editor.commit();
			}
		}
	}

}
