/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread, one queued
 * intent at a time, while CANCEL is acted on at once on the main thread in onStartCommand. Each
 * operation records its progress through setStatus, which updates the volatile field and writes
 * the value to shared preferences, so other components can poll it through the static getStatus
 * helpers. Results land in the static loadedPlaylist, which EXPAND and SAVE take as input, so a
 * LOAD or setCurrentPlaylist must come first. Outcomes go out as broadcasts: loaded, not loaded,
 * expanded, saved or error.
 */
package net.mivorio.dev622020.app687577;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

// Background service that loads, expands and saves the playlist. It keeps track of the
// current operation's status (STATUS) in shared preferences and provides a static getter/setter
// for the Playlist that was loaded and is maintained by the PlaylistManager.
public class Radio192020_PlaylistManager extends IntentService
{
	/**
	 * Static so the result outlives this service instance, which stops once its queue is empty;
	 * other components read it through getCurrentPlaylist().
	 */
	private static Playlist loadedPlaylist;  // storage for playlist from SAVE/LOAD operations
	/**
	 * Written on the worker thread and read in onDestroy on the main thread, hence volatile;
	 * broadcastError reports its name, so it must be set before any error broadcast.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL intent and cleared by nothing shown, so once set, every later LOAD or
     * EXPAND handled by this instance reports a cancellation.
     */
    private volatile boolean cancelled;
	/**
	 * Holds the most recent loader, whether it is loading or saving, so the main thread can cancel
	 * it from onStartCommand or onDestroy.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

    static Playlist getCurrentPlaylist() {
        return loadedPlaylist;
    }

    /**
     * With no "STATUS" key yet, the result is UNKNOWN; a stored string that names no
     * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper c) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;  // default
        SharedPreferences sp = c.getSharedPreferences("net.mivorio.dev622020.app687577.Radio192020.PlaylistManager", MODE_PRIVATE);
        if (sp != null && sp.contains("STATUS")) {
            String ss = sp.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(ss);
        }
        return status;
    }
    static void setCurrentPlaylist(Playlist p) {
        loadedPlaylist = p;
    }

    static boolean isExpanding(ContextWrapper c) {
        return PlaylistStatus.EXPANDING == getStatus(c);
    }
	static boolean isLoadingOrExpanding(ContextWrapper c) {
		PlaylistStatus status = getStatus(c);
		return PlaylistStatus.LOADING == status || PlaylistStatus.EXPANDING == status;
	}

	static boolean isSavingOrExpanding(ContextWrapper c) {
		PlaylistStatus status = getStatus(c);
		return PlaylistStatus.SAVING == status || PlaylistStatus.EXPANDING == status;
	}

	public Radio192020_PlaylistManager() {
		super("Radio192020_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * Leaves the loader alone while the status is SAVING, so a save in progress is not marked
	 * cancelled when the service is torn down.
	 */
	@Override
	public void onDestroy() {
		// cancel the loader (unless saving) and the expander if they are still busy
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}

    /**
     * Runs on the main thread before the intent is queued, so a CANCEL reaches a loader or
     * expander that is busy on the worker thread. The CANCEL intent is still passed to super and
     * queued, and onHandleIntent then ignores it.
     */
    @Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
            if ("net.mivorio.dev622020.app687577.Radio192020.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                stopSelf();
            }
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Runs on the single worker thread, so LOAD, EXPAND and SAVE never overlap; the status set
	 * last is the one stored in preferences.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("net.mivorio.dev622020.app687577.Radio192020.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.FILENAME");
                // The default 86400000 ms is 24 hours; zero or a negative value turns the
                // staleness check in loadPlaylist off.
                final long maxAgeMillisecs = intent.getLongExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                // A missing or empty filename fails at once with ERROR_LOADING, and no loader is
                // created.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation can come from the CANCEL flag, from this loader, or from an
                    // expander left over from an earlier EXPAND in the same instance; any one of
                    // them makes the result count as cancelled.
                    if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                        // A null playlist here means loadPlaylist left STALE, NOT_FOUND or
                        // ERROR_LOADING, and the NOT_LOADED broadcast passes that status on to
                        // receivers.
                        if (playlist != null) {
                            if (playlist != null) {
                                final Intent i = new Intent();
                                i.setAction("net.mivorio.dev622020.app687577.Radio192020.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                i.addCategory(Intent.CATEGORY_DEFAULT);
                                loadedPlaylist = playlist;  // keep the playlist that was just loaded
                                i.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.FILENAME", filename);
                                sendBroadcast(i);
                            }
                        } else {
                            final Intent i = new Intent();
                            i.setAction("net.mivorio.dev622020.app687577.Radio192020.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            i.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.STATUS", status.name());
                            i.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(i);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
			} else if ("net.mivorio.dev622020.app687577.Radio192020.PlaylistManager.action.EXPAND".equals(action)) {
                // Expansion works on the static loadedPlaylist, not on a file, so a LOAD or
                // setCurrentPlaylist must have stored one beforehand.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = loadedPlaylist;  // use the loaded playlist
                if (playlist != null) {
                    String id = playlist.id;
                    // The four ids default to 0 and are passed straight to getStringArray, so
                    // callers must supply valid string-array resources for all of them.
                    final int files_res_id = intent.getIntExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titles_res_id = intent.getIntExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptions_res_id = intent.getIntExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int track_types_res_id = intent.getIntExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.FILENAME");
                    // A null filename passes this test, so the flag alone enables saving;
                    // savePlaylist then rejects the null name and reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    // Checked before any work, so a CANCEL that arrived while this intent waited
                    // in the queue skips the expansion entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        playlist = null;
                        return;
                    } else if (playlist != null) {
                        final Resources r = getResources();
                        if (r != null) {
                            // The expander is built from the loaded playlist's id and title and is
                            // given its annotation, image, creator and info, so the playlist that
                            // build() returns keeps that metadata.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (expander != null) {
                                String[] filenames = r.getStringArray(files_res_id);
                                String[] titles = r.getStringArray(titles_res_id);
                                String[] descriptions = r.getStringArray(descriptions_res_id);
                                String[] trackTypes = r.getStringArray(track_types_res_id);
                                expander.annotation = playlist.annotation;
                                expander.image = playlist.image;
                                expander.creator = playlist.creator;
                                expander.info = playlist.info;
                                playlist = expander.expand(filenames, titles, descriptions, trackTypes).build();
				            } else
                                playlist = null;
                        } else
                            playlist = null;
                    } else
                        playlist = null;

                    // Cancellation is checked before the result, so a cancelled expansion is never
                    // stored in loadedPlaylist, even when build() returned a playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            final Intent i = new Intent();
                            i.setAction("net.mivorio.dev622020.app687577.Radio192020.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replacing the static copy means a later SAVE, or the save below,
                            // writes the expanded version.
                            loadedPlaylist = playlist;  // keep the playlist that was just expanded
                            i.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            sendBroadcast(i);
                        }
                        // Saving runs after the EXPANDED broadcast, so receivers see EXPANDED
                        // first and then SAVED or an error with status ERROR_SAVING.
                        if (saveAfterExpanding)
                            savePlaylist(playlist, filename);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                } else {
                    // No playlist has been loaded, so the error carries neither a filename nor a
                    // playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
			} else if ("net.mivorio.dev622020.app687577.Radio192020.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.FILENAME");
                savePlaylist(loadedPlaylist, filename);  // if there is no loaded playlist, an error is broadcast
			} else if ("net.mivorio.dev622020.app687577.Radio192020.PlaylistManager.action.CANCEL".equals(action)) {
                // cancelling is handled in onStartCommand()
			}
		}
	}

    /**
     * The clock is read before load(), so the time spent loading does not count toward the age.
     * The method returns a playlist only when it is FRESH; after a cancellation it returns null
     * and sets no status of its own, leaving LOADING in place.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long nowTimeInMillisecsFromJan01_1970 = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.isFailed())  // skip if cancelled during loading
                {
                    // a playlist older than maxAgeMillisecs (or dated in the future) is stale
                    long mediaLastModifiedTimeInMillisecsFromJan01_1970 = loader.timestamp;
                    // Example: now = 1,000,000,000 and timestamp = 913,600,000 gives an age of
                    // 86,400,000, which is not above the 24-hour limit, so the playlist is FRESH;
                    // one millisecond older makes it STALE.
                    if (maxAgeMillisecs > 0 && (nowTimeInMillisecsFromJan01_1970 - mediaLastModifiedTimeInMillisecsFromJan01_1970 < 0 || nowTimeInMillisecsFromJan01_1970 - mediaLastModifiedTimeInMillisecsFromJan01_1970 > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (!loader.isCancelled())
                    setStatus(PlaylistStatus.ERROR_LOADING);
            } catch (FileNotFoundException fnfe) {
                // FileNotFoundException is a subclass of IOException, so this handler must come
                // before the general one for a missing file to report NOT_FOUND rather than
                // ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
    /**
     * Success returns early after the SAVED broadcast; a null playlist, a null or empty filename
     * and an IOException all fall through to ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Storing the saving loader in the shared field, with status SAVING, is what lets
            // onDestroy tell that it must not be cancelled.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent i = new Intent();
                    i.setAction("net.mivorio.dev622020.app687577.Radio192020.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(i);
                    return;
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            } else {
                return;
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
    /**
     * The STATUS extra is read from the status field, so callers set the failure status before
     * calling this; the filename and playlist-id extras are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlist_id) {
        final Intent i = new Intent();
        i.setAction("net.mivorio.dev622020.app687577.Radio192020.PlaylistManager.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            i.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.FILENAME", filename);
        if (playlist_id != null)
            i.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.PLAYLIST_ID", playlist_id);
        sendBroadcast(i);
    }

    /**
     * commit() writes synchronously, so getStatus() elsewhere sees the new value before any
     * broadcast that follows.
     */
    private void setStatus(PlaylistStatus status) {
        // The field is updated first so that broadcastError on this thread reports the new status
        // even if the preference write does not happen.
        this.status = status;
        SharedPreferences sp = getSharedPreferences("net.mivorio.dev622020.app687577.Radio192020.PlaylistManager", MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor spe = sp.edit();
            if (spe != null) {
                spe.putString("STATUS", status.name());
                spe.commit();
            }
        }
    }
}
