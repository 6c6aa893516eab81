/*
 * Runs playlist work as a queued IntentService: a load request reads a playlist file and checks
 * its age, an expand request rebuilds the loaded playlist from four string-array resources, and a
 * save request writes the current playlist to a file. The static currentPlaylist is set by a
 * successful load or expansion and read by expand and save, so a load must succeed before either
 * of them can. Load, expand and save record their progress as a PlaylistStatus, both in the
 * volatile status field and in shared preferences, where the static checks read it, and every
 * outcome of these requests ends in a broadcast. Cancel requests act at once in onStartCommand by
 * flagging the instance, the loader and the expander.
 */
package net.mivorio.dev622020.app687577;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio192014_PlaylistManager extends IntentService {
    private final static String TAG = "Radio192014_PlaylistManager";

    /**
     * Status lives in its own preferences file so that other components can read it through
     * getStatus without a service instance, even after the service has stopped.
     */
    private final static String PREFS_NAME = "net.mivorio.dev622020.app687577.Radio192014.PlaylistManager";
    private final static String PREF_STATUS = "STATUS";

    private final static String ACTION_LOAD = "net.mivorio.dev622020.app687577.Radio192014.PlaylistManager.action.LOAD";
    private final static String ACTION_EXPAND = "net.mivorio.dev622020.app687577.Radio192014.PlaylistManager.action.EXPAND";
    private final static String ACTION_SAVE = "net.mivorio.dev622020.app687577.Radio192014.PlaylistManager.action.SAVE";
    private final static String ACTION_CANCEL = "net.mivorio.dev622020.app687577.Radio192014.PlaylistManager.action.CANCEL";

    private final static String BASE_PKG = "net.mivorio.dev622020.app687577";

    private final static String BROADCAST_ERROR = "net.mivorio.dev622020.app687577.Radio192014.PlaylistManager.broadcast.ERROR";
    private final static String BROADCAST_PLAYLIST_LOADED = "net.mivorio.dev622020.app687577.Radio192014.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private final static String BROADCAST_PLAYLIST_NOT_LOADED = "net.mivorio.dev622020.app687577.Radio192014.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private final static String BROADCAST_PLAYLIST_EXPANDED = "net.mivorio.dev622020.app687577.Radio192014.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private final static String BROADCAST_PLAYLIST_SAVED = "net.mivorio.dev622020.app687577.Radio192014.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * Requests use the FILENAME and resource-id extras, and the outgoing broadcasts use the
     * FILENAME, STATUS and PLAYLIST_ID extras.
     */
    private final static String EXTRA_FILENAME = BASE_PKG + ".PlaylistManager.extra.FILENAME";
    private final static String EXTRA_MAX_AGE_MILLISECS = BASE_PKG + ".PlaylistManager.extra.MAX_AGE_MILLISECS";
    private final static String EXTRA_STATUS = BASE_PKG + ".PlaylistManager.extra.STATUS";
    private final static String EXTRA_PLAYLIST_ID = BASE_PKG + ".PlaylistManager.extra.PLAYLIST_ID";
    private final static String EXTRA_FILES_RES_ID = BASE_PKG + ".PlaylistManager.extra.FILES_RES_ID";
    private final static String EXTRA_TITLES_RES_ID = BASE_PKG + ".PlaylistManager.extra.TITLES_RES_ID";
    private final static String EXTRA_DESCRIPTIONS_RES_ID = BASE_PKG + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private final static String EXTRA_TRACK_TYPES_RES_ID = BASE_PKG + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private final static String EXTRA_SAVE_AFTER_EXPANDING = BASE_PKG + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Equals 86,400,000 ms and is used when a load request carries no max-age extra.
     */
    private final static long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;      // 1 day

    /**
     * Static, so it is shared by every instance and by callers of getCurrentPlaylist and
     * setCurrentPlaylist; only a successful load or expansion replaces it here.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Reads the persisted value rather than the instance field and returns UNKNOWN when no status
     * has been written yet.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREF_STATUS)) {
                status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * The in-memory field is set first, for broadcasts from this instance. commit() writes
     * synchronously, so getStatus elsewhere sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * The per-instance copy of the status, which feeds the EXTRA_STATUS of broadcasts and the
     * SAVING check in onDestroy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as both loading and saving in these checks.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * These are volatile because onHandleIntent writes them on the IntentService worker thread,
     * while onStartCommand and onDestroy read or change them on the main thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set by a cancel request; once it is set, later load and expand requests on this instance end
     * as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Returns null when the load is cancelled, has errors, is stale, is not found or fails with an
     * IOException. On cancel the status is left as the caller set it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist playlist = null;

        try {
            playlistLoader = new Playlist.PlaylistLoader();
            if (playlistLoader != null) {

                // The clock is read before load runs, so the age is measured from the start of the
                // load, against the timestamp the loader reads from the file.
                long nowMilliSecs = System.currentTimeMillis();

                playlistLoader.load(this, filename);

                // On cancel this returns null without writing a status, leaving the caller to set
                // CANCELLED_LOADING.
                if (!playlistLoader.isCancelled()) {      // not cancelled
                    if (!playlistLoader.isFailed()) {      // not loaded with errors
                        long ageMilliSecs = nowMilliSecs - playlistLoader.timestamp;
                        // A maxAge of 0 or less turns the age check off. With the default of
                        // 86,400,000 ms, a file stamped 25 hours ago has an age of 90,000,000 and
                        // is STALE, and a timestamp in the future gives a negative age, which is
                        // also STALE.
                        if ((maxAgeMilliSecs > 0) &&
                                ((ageMilliSecs < 0) || (ageMilliSecs > maxAgeMilliSecs))) {
                            setStatus(PlaylistStatus.STALE);
                        } else {
                            playlist = playlistLoader.getPlaylist(this);
                            setStatus(PlaylistStatus.FRESH);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                }
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Receivers tell the cause of the failure from the EXTRA_STATUS name; filename and playlist id
     * are added only when known.
     */
    private void broadcastError(String filename, String playlistIdString) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistIdString != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistIdString);
        }
        sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // Starts as true and is cleared only after save returns without an IOException, so a null
        // playlist, a null or empty filename, or a failed write all end in ERROR_SAVING.
        boolean errors = true;

        if ((playlist != null) &&
                (filename != null) && (!"".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            // Stored in the shared field so that a cancel or onDestroy can reach it; onDestroy
            // leaves it alone while the status is SAVING.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, filename);
                    errors = false;
                    setStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(intent);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if (errors) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    public Radio192014_PlaylistManager() {
        super(TAG);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A pending or running load is marked cancelled when the service is destroyed, except
        // during a save; a pending or running expansion is always cancelled.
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
        // IntentService calls this on its worker thread, one queued intent at a time, so load,
        // expand and save requests never overlap.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                Playlist playlist = null;

                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra falls back to one day; a request can pass 0 or a negative value
                // to accept any age.
                long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    playlist = loadPlaylist(filename, maxAgeMilliSecs);
                    // A cancel seen through the flag, the loader or an expander left over from an
                    // earlier request on this instance wins over any result, even when a playlist
                    // was returned.
                    if (cancelled || ((playlistLoader != null) && playlistLoader.isCancelled()) ||
                            ((playlistExpander != null) && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(broadcastIntent);
                    } else if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The playlist is assigned before the broadcast is sent, so receivers
                        // calling getCurrentPlaylist see the new playlist.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(broadcastIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Takes a local snapshot so that the rest of the expansion works on one playlist,
                // even if the static field is replaced meanwhile.
                Playlist loadedPlaylist = currentPlaylist;

                if (loadedPlaylist != null) {
                    String loadedPlaylistIdString = loadedPlaylist.id;

                    // Each of the four ids must be supplied, because the 0 default is not a valid
                    // resource id for getStringArray.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean shouldSaveAfterExpanding = false;
                    // Saving after expansion happens only when the request asks for it and the
                    // filename is not the empty string.
                    if (!"".equals(filename)) {
                        shouldSaveAfterExpanding =
                                intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }

                    Playlist playlist = null;

                    // A cancel that arrived before the arrays are read stops the request here,
                    // with no expansion attempted.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loadedPlaylist.id);
                        return;
                    } else {
                        final Resources resources = getResources();
                        if (resources != null) {
                            playlistExpander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.title);
                            if (playlistExpander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // The expander takes the creator, info, annotation and image from
                                // the loaded playlist, so the expanded playlist keeps that
                                // metadata.
                                playlistExpander.creator = loadedPlaylist.creator;
                                playlistExpander.info = loadedPlaylist.info;
                                playlistExpander.annotation = loadedPlaylist.annotation;
                                playlistExpander.image = loadedPlaylist.image;
                                playlist = playlistExpander.expand(files,
                                        titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A cancel that arrives during expansion takes precedence over a null or built
                    // result; after that, a null result means ERROR_EXPANDING.
                    if ((playlistExpander != null) && playlistExpander.isCancelled()) {   // cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loadedPlaylistIdString);
                    } else if (playlist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, loadedPlaylistIdString);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        sendBroadcast(broadcastIntent);
                        // The save runs only after the EXPANDED broadcast and then moves the
                        // status on to SAVED or ERROR_SAVING, with its own broadcast.
                        if (shouldSaveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    }
                } else {
                    // Expansion needs a playlist from an earlier successful load; without one, the
                    // request fails with no filename or id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saving writes whatever currentPlaylist holds; when it is null, savePlaylist
                // reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread before the intent is queued, so a cancel
            // reaches a running loader or expander while the worker is busy. The intent is still
            // passed to super and reaches onHandleIntent later, where it does nothing.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // Stopping the service triggers onDestroy, which cancels a pending or running
                // expander again and, unless a save is under way, the loader.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
