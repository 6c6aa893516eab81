/*
 * Runs playlist loading, expanding and saving as queued background requests, and reports each
 * outcome through broadcasts and a persisted status. onHandleIntent dispatches on the intent
 * action. A load calls loadPlaylist. An expand builds a new playlist from the current one plus
 * string-array resources and can then call savePlaylist. A save writes the current playlist. A
 * loaded or expanded playlist is kept in the static currentPlaylist, which every instance shares
 * and callers read through getCurrentPlaylist. Each step records its PlaylistStatus through
 * setStatus, which also writes it to shared preferences so other components can query it with
 * getStatus and the is-helpers. Cancellation arrives through onStartCommand, which flags the
 * request in progress while the worker thread is busy.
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
 * IntentService handles one intent at a time on a single worker thread, so load, expand and save
 * requests run in the order they were sent and never overlap within one instance.
 */
public class Radio192013_PlaylistManager extends IntentService {

    /**
     * Preferences file holding only the KEY_STATUS entry; setStatus and getStatus both open it by
     * this name.
     */
    private static final String PREFS_NAME = "net.mivorio.dev622020.app687577.Radio192013.PlaylistManager";

    /**
     * Action strings for start intents; ACTION_CANCEL is acted on in onStartCommand rather than on
     * the worker thread.
     */
    public static final String ACTION_CANCEL = "net.mivorio.dev622020.app687577.Radio192013.PlaylistManager.action.CANCEL";
    public static final String ACTION_EXPAND = "net.mivorio.dev622020.app687577.Radio192013.PlaylistManager.action.EXPAND";
    public static final String ACTION_LOAD = "net.mivorio.dev622020.app687577.Radio192013.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE = "net.mivorio.dev622020.app687577.Radio192013.PlaylistManager.action.SAVE";

    /**
     * Broadcasts are sent with the default category. Failures and cancellations go out as
     * BROADCAST_ERROR with the status name, except a load that finishes without a playlist, which
     * sends BROADCAST_PLAYLIST_NOT_LOADED.
     */
    public static final String BROADCAST_ERROR = "net.mivorio.dev622020.app687577.Radio192013.PlaylistManager.broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "net.mivorio.dev622020.app687577.Radio192013.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_LOADED = "net.mivorio.dev622020.app687577.Radio192013.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "net.mivorio.dev622020.app687577.Radio192013.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = "net.mivorio.dev622020.app687577.Radio192013.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * ERROR_FILENAME and ERROR_PLAYLIST_ID hold the same strings as EXTRA_FILENAME and
     * EXTRA_PLAYLIST_ID, so a receiver reads either with one key.
     */
    public static final String ERROR_STATUS = "net.mivorio.dev622020.app687577.PlaylistManager.extra.STATUS";
    public static final String ERROR_FILENAME = "net.mivorio.dev622020.app687577.PlaylistManager.extra.FILENAME";
    public static final String ERROR_PLAYLIST_ID = "net.mivorio.dev622020.app687577.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * These extras give ACTION_EXPAND four string-array resource ids, and each must name an
     * existing array: a missing extra yields 0, and Resources.getStringArray throws for an unknown
     * id.
     */
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev622020.app687577.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_FILENAME = "net.mivorio.dev622020.app687577.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = "net.mivorio.dev622020.app687577.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev622020.app687577.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev622020.app687577.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev622020.app687577.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev622020.app687577.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev622020.app687577.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    private static final String KEY_STATUS = "STATUS";

    /**
     * Static so the playlist outlives each service instance. Within the handlers below it is
     * replaced only after a successful load or expand, so a failed request leaves the previous
     * playlist in place.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Set from onStartCommand on the main thread and read on the worker thread, hence volatile. It
     * is never reset, so once set it affects every later request this instance handles.
     */
    private volatile boolean cancelled;
    /**
     * The expander and loader of the request in progress are kept in fields so onStartCommand and
     * onDestroy can cancel them from another thread.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Last status set by this instance; broadcastError and the not-loaded broadcast send its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;

    public Radio192013_PlaylistManager() {
        super("Radio192013_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Reads the status persisted by setStatus, so any context can call it without a service
     * instance; with no stored entry it returns UNKNOWN. The stored string must be a
     * PlaylistStatus constant name, since valueOf throws otherwise.
     */
    static PlaylistStatus getStatus(ContextWrapper cw) {
        PlaylistStatus s = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = cw.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(KEY_STATUS)) {
            s = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return s;
    }

    /**
     * Each helper reads the persisted status once. EXPANDING appears in both combined checks, so
     * an expand in progress reports true for either.
     */
    static boolean isExpanding(ContextWrapper cw) {
        PlaylistStatus s = getStatus(cw);
        return (s == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus s = getStatus(cw);
        return (s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus s = getStatus(cw);
        return (s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING);
    }

    /**
     * Reads filename through a new PlaylistLoader and returns its playlist only when the load
     * succeeds and the file is recent enough. Otherwise it returns null and leaves the reason in
     * status as ERROR_LOADING, STALE or NOT_FOUND. On cancellation no status is set, so LOADING
     * stays until the caller resolves it.
     */
    private Playlist loadPlaylist(String filename, final long maxAgeMillis) {
        Playlist result = null;

        // Stored in the field before loading so a cancel request can reach it while load runs.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The clock is read before loading, so time spent reading the file does not count
                // toward the age.
                long current_time = System.currentTimeMillis();
                loader.load(this, filename);

                if (loader.isCancelled() || loader.isFailed()) {
                    // Cancelled or failed; nothing to read
                    if (!loader.isCancelled()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    // A negative age (timestamp later than now) counts as stale. A maxAgeMillis
                    // of 0 or less turns the age check off. With the one-day default, a file
                    // written 25 hours ago is 90,000,000 ms old, more than 86,400,000, so it is
                    // STALE.
                    long age_millisecs = current_time - loader.timestamp;
                    if (maxAgeMillis > 0 && (age_millisecs < 0 || age_millisecs > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        result = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Sends BROADCAST_ERROR with the current status name. Filename and playlist id are added only
     * when non-null, so callers pass null for whichever does not apply.
     */
    private void broadcastError(String filename, String playlist_id) {
        Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory("android.intent.category.DEFAULT");
        i.putExtra(ERROR_STATUS, status.name());
        if (filename != null) {
            i.putExtra(ERROR_FILENAME, filename);
        }
        if (playlist_id != null) {
            i.putExtra(ERROR_PLAYLIST_ID, playlist_id);
        }
        sendBroadcast(i);
    }

    /**
     * Writes playlist through a loader built from it and broadcasts BROADCAST_PLAYLIST_SAVED on
     * success. A null playlist, a null or empty filename, or an IOException each end in
     * ERROR_SAVING and an error broadcast carrying the filename; only the exception is printed.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        IOException ioe = null;
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent i = new Intent();
                i.setAction(BROADCAST_PLAYLIST_SAVED);
                i.addCategory("android.intent.category.DEFAULT");
                i.putExtra(ERROR_FILENAME, filename);
                sendBroadcast(i);
                // Returning here skips the error path below.
                return;
            } catch (IOException ioexception) {
                ioe = ioexception;
            }
        }
        if (ioe != null) {
            ioe.printStackTrace();
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates the field, then persists the name with commit, which writes synchronously before the
     * handler goes on.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(KEY_STATUS, status.name());
                editor.commit();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // While saving, the loader is left running so the file write is not abandoned; the
        // expander is cancelled whatever the status.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Dispatches on the action; a null intent or an unknown action does nothing.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored first so isLoadingOrExpanding reports true for the whole load.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is checked before the result, so a playlist read just before a
                    // cancel is discarded and currentPlaylist stays unchanged.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent i = new Intent();
                            i.setAction(BROADCAST_PLAYLIST_LOADED);
                            i.addCategory("android.intent.category.DEFAULT");
                            currentPlaylist = playlist;
                            i.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(i);
                        }
                    } else {
                        // status here is the reason loadPlaylist recorded: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        Intent i = new Intent();
                        i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        i.addCategory("android.intent.category.DEFAULT");
                        i.putExtra(ERROR_STATUS, status.name());
                        i.putExtra(ERROR_FILENAME, filename);
                        sendBroadcast(i);
                    }
                } else {
                    // A null or empty filename fails at once without creating a loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                String playlist_id = null;
                Playlist playlist = null;
                // Expansion starts from the current playlist; with none loaded, it fails with
                // ERROR_EXPANDING and a null playlist id.
                Playlist old_playlist = currentPlaylist;
                if (old_playlist != null) {
                    playlist_id = old_playlist.id;
                    int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty-string test, so with the flag set the save
                    // still runs and savePlaylist reports ERROR_SAVING. An empty filename turns
                    // the save off.
                    boolean save_after_expanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A cancel that arrived before this point stops the request before any
                    // resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, old_playlist.id);
                        return;
                    } else {
                        if (old_playlist != null) {
                            Resources res = getResources();
                            if (res != null) {
                                // Takes the old playlist's id and title and is stored in the field
                                // so a cancel can reach it during expand.
                                expander = new Playlist.PlaylistExpander(old_playlist.id, old_playlist.title);
                                if (expander != null) {
                                    String[] files = res.getStringArray(files_res_id);
                                    String[] titles = res.getStringArray(titles_res_id);
                                    String[] descriptions = res.getStringArray(descriptions_res_id);
                                    String[] track_types = res.getStringArray(track_types_res_id);
                                    // The metadata is copied so the expanded playlist keeps the
                                    // old playlist's.
                                    expander.creator = old_playlist.creator;
                                    expander.info = old_playlist.info;
                                    expander.annotation = old_playlist.annotation;
                                    expander.image = old_playlist.image;
                                    playlist = expander.expand(files, titles, descriptions, track_types).build();
                                }
                            }
                        }
                    }
                    // A cancelled expander wins over a built playlist, so nothing is published and
                    // currentPlaylist keeps the old one.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist_id);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            Intent i = new Intent();
                            i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            i.addCategory("android.intent.category.DEFAULT");
                            currentPlaylist = playlist;
                            i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            sendBroadcast(i);
                        }
                        // The save follows the expanded broadcast, so receivers hear of the new
                        // playlist before the saved or error broadcast; status moves from EXPANDED
                        // to SAVING.
                        if (save_after_expanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlist_id);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlist_id);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again. With no current playlist it ends in
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread for every start request before the intent is queued. A cancel
     * therefore takes effect while the worker thread is still busy with an earlier request.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // The flag catches requests that have not yet created a loader or expander; the
                // calls below stop those already running.
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // After stopSelf the service is destroyed, and onDestroy repeats the cancellation
                // of any running loader or expander.
                stopSelf();
            }
        }
        // The cancel intent is still passed on and queued; onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
