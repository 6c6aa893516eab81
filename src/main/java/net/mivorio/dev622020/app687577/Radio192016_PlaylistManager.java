/*
 * Runs playlist jobs on the IntentService worker thread: it loads a playlist file with an age
 * check, expands the shared current playlist from string-array resources, and saves it. Each job
 * records its progress as a PlaylistStatus, both in a field and in private SharedPreferences, so
 * other components can poll it through the static helpers with any ContextWrapper. Each job
 * reports its outcome with a broadcast. The loaded or expanded playlist lives in a static field
 * shared by every instance in the process. A CANCEL intent is acted on in onStartCommand on the
 * main thread as soon as it arrives, which is why the flag, status, loader and expander fields are
 * volatile.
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

public class Radio192016_PlaylistManager extends IntentService {

    /**
     * Set only by a CANCEL intent. LOAD checks it after loading and EXPAND checks it before
     * reading resources, so a job that is under way when the cancel arrives reports as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Mirrors the persisted status for this instance. broadcastError and the NOT_LOADED broadcast
     * read it, so setStatus must run before they are sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Holds the loader of the latest load or save and is replaced on each one. onStartCommand and
     * onDestroy flip its state from the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Static, so it outlives the service instance and is shared with getCurrentPlaylist and
     * setCurrentPlaylist. SAVE and EXPAND both read it, so a LOAD or a setCurrentPlaylist call
     * must come first.
     */
    private static Playlist currentPlaylist;

    /**
     * Creates an IntentService.  Invoked by your subclass's constructor.
     */
    public Radio192016_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Radio192016_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns a playlist only when it loaded and is fresh. Otherwise it returns null with the
     * status set to STALE, NOT_FOUND or ERROR_LOADING. A failed load sets ERROR_LOADING. A
     * cancelled load returns null and leaves the status as the caller set it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading, so a slow load makes the file look older
                // rather than younger. For example, a timestamp 30 minutes old gives 1,800,000 ms,
                // which is within the one-day default of 86,400,000, so the result is FRESH.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    // A timestamp in the future gives a negative age, which counts as stale
                    // unless maxAgeMillis is non-positive.
                    long millisSinceUpdate = now - loader.timestamp;
                    // A non-positive maximum age means the playlist never goes stale
                    if (maxAgeMillis <= 0L || (millisSinceUpdate >= 0L && millisSinceUpdate <= maxAgeMillis)) {
                        // getPlaylist is only reached for fresh data, so stale data costs no
                        // conversion and yields null.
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
     * Reads the value setStatus persisted and returns UNKNOWN when nothing is stored yet. The
     * stored name must match a PlaylistStatus constant, otherwise valueOf throws
     * IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = contextWrapper.getSharedPreferences("net.mivorio.dev622020.app687577.Radio192016.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * Carries the current status so receivers can tell kinds of failure apart. A null filename or
     * id is left out instead of being sent as an extra.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        // Playlist Error
        broadcast.setAction("net.mivorio.dev622020.app687577.Radio192016.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) broadcast.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null) broadcast.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        sendBroadcast(broadcast);
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Needs a non-null playlist and a non-empty filename. If either check fails, or the save
     * throws IOException, the status ends as ERROR_SAVING with an error broadcast carrying the
     * filename. On success, the return skips that error tail.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcast = new Intent();
                // Playlist Saved
                broadcast.setAction("net.mivorio.dev622020.app687577.Radio192016.PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.FILENAME", filename);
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
     * Keeps the field and the persisted copy in step. commit() writes synchronously, so getStatus
     * sees the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences("net.mivorio.dev622020.app687577.Radio192016.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Each helper reads the persisted status afresh, so the answer reflects the last setStatus
     * written to that preferences file.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        boolean result = status == PlaylistStatus.EXPANDING;

        return result;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        boolean result = status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;

        return result;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        boolean result = status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;

        return result;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING the loader is left alone, so destroying the service during a
        // save does not mark the write as cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService calls this on one worker thread, one intent at a time, so jobs never
        // overlap.
        if (intent != null) {
            final String action = intent.getAction();
            if ("net.mivorio.dev622020.app687577.Radio192016.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.FILENAME");
                // The default is 1000*60*60*24 = 86,400,000 ms, which is one day and fits in an
                // int.
                final long maxAgeMillis = intent.getLongExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000 * 60 * 60 * 24);
                Playlist playlist = null;
                // A missing or empty filename fails before any loader is created.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked before the result, so a load cancelled after it
                    // finished still ends as CANCELLED_LOADING and its playlist is not stored. The
                    // status FRESH that loadPlaylist set is kept on the success path.
                    if (cancelled || (loader != null && loader.isCancelled())
                        || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            // Playlist Loaded
                            broadcast.setAction("net.mivorio.dev622020.app687577.Radio192016.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist is published before broadcasting, so receivers that
                            // call getCurrentPlaylist see it.
                            currentPlaylist = playlist;
                            broadcast.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(broadcast);
                        }
                    } else {
                        // Here the status is STALE, NOT_FOUND or ERROR_LOADING as set by
                        // loadPlaylist, and receivers get it in the STATUS extra.
                        Intent broadcast = new Intent();
                        // Playlist Not Loaded
                        broadcast.setAction("net.mivorio.dev622020.app687577.Radio192016.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.STATUS", status.name());
                        broadcast.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(broadcast);
                    }
                }
            } else if ("net.mivorio.dev622020.app687577.Radio192016.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // A local copy, so a concurrent setCurrentPlaylist cannot swap the playlist
                // mid-job. Its id is kept for the error broadcasts.
                Playlist current = currentPlaylist;
                Playlist playlist = null;
                if (current == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    String playlistId = current.id;
                    String[] files;
                    String[] titles;
                    String[] descriptions;
                    String[] trackTypes;
                    boolean saveAfterExpanding;
                    String filename;
                    // Each id must name a string-array resource. Missing extras default to 0, and
                    // Resources.getStringArray throws Resources.NotFoundException for an id it
                    // cannot find.
                    int filesResId = intent.getIntExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    saveAfterExpanding = false;
                    filename = intent.getStringExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.FILENAME");
                    // A missing filename gives null, which is not equal to "", so the save flag is
                    // still read and savePlaylist then ends in ERROR_SAVING. Only an explicit
                    // empty name turns saving off.
                    if (!("".equals(filename))) saveAfterExpanding = intent.getBooleanExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    // A cancel seen here returns before any resources are read or any expander is
                    // created.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, current.id);
                        return;
                    } else if (current != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(current.id, current.title);
                            if (expander != null) {
                                files = resources.getStringArray(filesResId);
                                titles = resources.getStringArray(titlesResId);
                                descriptions = resources.getStringArray(descriptionsResId);
                                trackTypes = resources.getStringArray(trackTypesResId);
                                // The metadata is copied so the expanded playlist keeps the
                                // current one's creator, info, annotation and image, along with
                                // the id and title passed to the constructor.
                                expander.creator = current.creator;
                                expander.info = current.info;
                                expander.annotation = current.annotation;
                                expander.image = current.image;
                                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // This check runs after expand, so a cancel during expansion throws away the
                    // result.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            // Playlist Expanded
                            broadcast.setAction("net.mivorio.dev622020.app687577.Radio192016.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaces the shared playlist before broadcasting, so a later SAVE
                            // writes the expanded version.
                            currentPlaylist = playlist;
                            broadcast.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            sendBroadcast(broadcast);
                        }
                        // The status then moves from EXPANDED to SAVING, and on to SAVED or
                        // ERROR_SAVING, with a second broadcast.
                        if (saveAfterExpanding) savePlaylist(playlist, filename);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else if ("net.mivorio.dev622020.app687577.Radio192016.PlaylistManager.action.SAVE".equals(action)) {
                // savePlaylist sets SAVING again itself. With no current playlist it ends in
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist, filename);
            } else if ("net.mivorio.dev622020.app687577.Radio192016.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancelling is handled in onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // Runs on the main thread while a job may be inside onHandleIntent. It flips the flag
            // and the live loader and expander so the running job sees the cancel, then asks the
            // service to stop.
            if ("net.mivorio.dev622020.app687577.Radio192016.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null) expander.cancel();
                stopSelf();
            }
        }
        // The super call still queues every intent, CANCEL included, for onHandleIntent, where
        // CANCEL does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
