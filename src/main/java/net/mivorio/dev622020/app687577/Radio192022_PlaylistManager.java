/*
 * Runs playlist load, expand and save requests one at a time on a worker thread, keeping the
 * latest playlist in a static field that other code reads and replaces through getCurrentPlaylist
 * and setCurrentPlaylist. Each step records a PlaylistStatus in a volatile field and in shared
 * preferences, so static helpers such as isLoadingOrExpanding can check progress from any context
 * without binding to the service. Results go out as broadcasts in the default category: loaded,
 * not loaded, expanded, saved, or an error carrying the status name. A cancel intent is acted on
 * in onStartCommand on the main thread, ahead of the queue, by flagging the worker and cancelling
 * the active loader or expander.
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
 * {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio192022_PlaylistManager extends IntentService {
    /**
     * Request actions processed in order by onHandleIntent.
     */
    private static final String ACTION_LOAD = "net.mivorio.dev622020.app687577.Radio192022.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "net.mivorio.dev622020.app687577.Radio192022.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "net.mivorio.dev622020.app687577.Radio192022.PlaylistManager.action.SAVE";

    /**
     * Acted on in onStartCommand before the intent reaches the worker queue, so it can interrupt a
     * load or expansion already running.
     */
    private static final String ACTION_CANCEL = "net.mivorio.dev622020.app687577.Radio192022.PlaylistManager.action.CANCEL";

    /**
     * Outcome broadcasts; each is sent with CATEGORY_DEFAULT, and NOT_LOADED and ERROR also carry
     * EXTRA_STATUS with the PlaylistStatus name.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = "net.mivorio.dev622020.app687577.Radio192022.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "net.mivorio.dev622020.app687577.Radio192022.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "net.mivorio.dev622020.app687577.Radio192022.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "net.mivorio.dev622020.app687577.Radio192022.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = "net.mivorio.dev622020.app687577.Radio192022.PlaylistManager.broadcast.ERROR";

    /** name of the playlist file to load or save */
    private static final String EXTRA_FILENAME = "net.mivorio.dev622020.app687577.PlaylistManager.extra.FILENAME";

    /** maximum age of the local file that is accepted when loading */
    private static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev622020.app687577.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /** used by {@link Radio192022_PlaylistManager#BROADCAST_PLAYLIST_EXPANDED } */
    private static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev622020.app687577.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Resource ids of the four string arrays given to the expander; each reads as 0 when the extra
     * is missing.
     */
    private static final String EXTRA_FILES_RES_ID = "net.mivorio.dev622020.app687577.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev622020.app687577.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev622020.app687577.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev622020.app687577.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * PlaylistStatus name put on NOT_LOADED and ERROR broadcasts.
     */
    private static final String EXTRA_STATUS = "net.mivorio.dev622020.app687577.PlaylistManager.extra.STATUS";
	/**
	 * Read only for expand requests whose file name is not the empty string.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev622020.app687577.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Key under which setStatus stores the status name in the service's shared preferences file.
	 */
	private static final String STATUS = "STATUS";

    // lifecycle control
    private volatile boolean cancelRequested;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // the playlist most recently loaded, expanded or set
    private static Playlist currentPlaylist;

    /**
     * The playlist is static, so it outlives any one service instance and is shared with the rest
     * of the process.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * The loader or expander of the most recent request, kept so cancel and onDestroy can stop it
     * from the main thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A running save is left to finish, since the loader is only cancelled when status is not
        // SAVING; the loader's state is set directly, while the expander is stopped through its
        // cancel method.
        if (status != PlaylistStatus.SAVING && playlistLoader != null) {
            if (playlistLoader.isRunning() || playlistLoader.isPending()) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (playlistExpander != null) {
            if (playlistExpander.isRunning() || playlistExpander.isPending()) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Runs on the main thread for every start request; a cancel flags the worker, marks the loader
     * CANCELLED, cancels the expander and stops the service, and the intent still goes to
     * IntentService, which queues it for onHandleIntent, where it does nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelRequested = true;
                if (playlistLoader != null) {
                    playlistLoader.state =  Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    // internal

    private Playlist loadPlaylistFile(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // The clock is read before loading, so age is measured from when the request
                // started rather than after a slow read.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
                    long age = now - playlistLoader.timestamp;
                    // A max age of zero or less accepts any file; otherwise age must lie in
                    // 0..maxAgeMillis. With 86,400,000 ms, a file stamped 100,000,000 ms earlier
                    // is STALE and yields null; a timestamp after now gives a negative age and is
                    // also STALE.
                    if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                        playlist = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (playlistLoader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // A missing file is reported as NOT_FOUND rather than as a load error.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        // Null on stale, not found, error, or a prepare that ended cancelled; in that last case
        // the status stays as the caller set it.
        return playlist;
    }

    /**
     * Reads the status persisted by setStatus, returning UNKNOWN when nothing is stored; the
     * stored string must be a PlaylistStatus name or valueOf throws IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus s = PlaylistStatus.UNKNOWN;
        // look in shared preferences
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("net.mivorio.dev622020.app687577.Radio192022.PlaylistManager", MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains(STATUS)) {
            s = PlaylistStatus.valueOf(sharedPreferences.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return s;
    }

    /**
     * Broadcasts an error carrying the current status and, if given, the
     * file name and playlist id.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(intent);
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Rejects a null playlist or a null or empty file name with ERROR_SAVING and an error
     * broadcast; otherwise wraps the playlist in a new loader, which also becomes the loader
     * onDestroy and cancel see, and broadcasts SAVED with the file name, or ERROR_SAVING on an
     * IOException.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (playlistLoader == null) {
            return;
        }
        try {
            playlistLoader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FILENAME, filename);
            sendBroadcast(intent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Updates the in-memory status and persists it with commit, which writes before returning, so
     * the stored status is current before any broadcast that follows.
     */
    private void setStatus(PlaylistStatus s) {
        status = s;
        // save the status in shared preferences
        SharedPreferences sharedPreferences = getSharedPreferences("net.mivorio.dev622020.app687577.Radio192022.PlaylistManager", MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(STATUS, s.name());
                editor.commit();
            }
        }
    }

    /**
     * These helpers report whatever status was last stored, so a task that never reached a final
     * status still reads as in progress.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus s = getStatus(contextWrapper);
        return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus s = getStatus(contextWrapper);
        return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
    }

    public Radio192022_PlaylistManager() {
        super("Radio192022_PlaylistManager");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        boolean saveAfterExpanding = false;
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Status is set before the file name is checked, so a failure below replaces the
                // LOADING just stored.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default max age when the extra is absent is 86,400,000 ms.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,86400000);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylistFile(filename, maxAgeMillis);
                // Cancellation wins over any result: the cancel flag, a cancelled loader or a
                // cancelled expander gives CANCELLED_LOADING even if a playlist was read.
                if (cancelRequested || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // The not-loaded broadcast carries the status loadPlaylistFile left, such as
                // STALE, NOT_FOUND or ERROR_LOADING, so receivers can tell why.
                if (playlist == null) {
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                    notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(notLoadedIntent);
                    return;
                }
                if (playlist != null) {
                    Intent loadedIntent = new Intent();
                    loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Status stays FRESH from loadPlaylistFile; only the static playlist and the
                    // broadcast change here.
                    currentPlaylist = playlist;
                    loadedIntent.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(loadedIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the static current playlist, which an earlier load or
                // setCurrentPlaylist must have filled; null gives ERROR_EXPANDING with no ids.
                Playlist source = currentPlaylist;
                if (source != null) {
                    Playlist playlist = null;
                    String sourcePlaylistId = source.id;
                    int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Only the empty string skips the save flag; a null file name still reads it,
                    // and savePlaylist then rejects the name with ERROR_SAVING.
                    if (!"".equals(filename)) {
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,false);
                    }
                    // The cancel flag is checked once before the expander is built; a cancel
                    // arriving later is seen through the expander's isCancelled below.
                    if (cancelRequested) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, source.id);
                        return;
                    } else {
                        Resources resources = getResources();
                        if (resources != null) {
                            playlistExpander = new Playlist.PlaylistExpander(source.id, source.title);
                            if (playlistExpander != null) {
                                String[] files = resources.getStringArray(filesResourceId);
                                String[] titles = resources.getStringArray(titlesResourceId);
                                String[] descriptions = resources.getStringArray(descriptionsResourceId);
                                String[] trackTypes = resources.getStringArray(trackTypesResourceId);
                                // Playlist metadata is copied from the source before expanding, so
                                // the built playlist keeps the source's creator, info, annotation
                                // and image along with its id and title.
                                playlistExpander.creator = source.creator;
                                playlistExpander.info = source.info;
                                playlistExpander.annotation = source.annotation;
                                playlistExpander.image = source.image;
                                playlist = playlistExpander
                                        .expand(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist becomes current and its id is broadcast before the
                        // optional save, so the save writes the same playlist receivers were told
                        // about.
                        currentPlaylist = playlist;
                        expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        sendBroadcast(expandedIntent);
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, sourcePlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again, or ERROR_SAVING if the current playlist or the
                // file name is missing.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
    }

}
