/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a broadcast. The playlist being worked on is a static field, so it
 * outlives each service instance and is shared with the static accessors. Each step records a
 * PlaylistStatus both in a field and in SharedPreferences, so static queries can read progress
 * through any ContextWrapper. A cancel request is caught in onStartCommand on the main thread and
 * reaches the running job through volatile flags and the stored loader or expander.
 */
package net.mivorio.dev622020.app687577;

import static net.mivorio.dev622020.app687577.PlaylistStatus.*;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio192011_PlaylistManager extends IntentService {
    /**
     * SharedPreferences file holding only the KEY_STATUS entry; setStatus writes it and the static
     * getStatus reads it, so the status stays readable after this instance is gone.
     */
    private static final String PREFS_NAME = "net.mivorio.dev622020.app687577.Radio192011.PlaylistManager";
    private static final String KEY_STATUS = "STATUS";

    /**
     * Request actions dispatched in onHandleIntent; ACTION_CANCEL is also acted on in
     * onStartCommand, before it is queued.
     */
    private static final String ACTION_LOAD = "net.mivorio.dev622020.app687577.Radio192011.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "net.mivorio.dev622020.app687577.Radio192011.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "net.mivorio.dev622020.app687577.Radio192011.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "net.mivorio.dev622020.app687577.Radio192011.PlaylistManager.action.CANCEL";

    /**
     * Result actions; every broadcast also carries CATEGORY_DEFAULT, and the ERROR broadcast
     * carries the status name as its reason.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "net.mivorio.dev622020.app687577.Radio192011.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "net.mivorio.dev622020.app687577.Radio192011.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "net.mivorio.dev622020.app687577.Radio192011.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "net.mivorio.dev622020.app687577.Radio192011.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_ERROR = "net.mivorio.dev622020.app687577.Radio192011.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys shared by request intents and result broadcasts; EXTRA_FILENAME is used in both
     * directions.
     */
    private static final String EXTRA_STATUS = "net.mivorio.dev622020.app687577.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILENAME = "net.mivorio.dev622020.app687577.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev622020.app687577.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev622020.app687577.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "net.mivorio.dev622020.app687577.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev622020.app687577.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev622020.app687577.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev622020.app687577.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev622020.app687577.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Static, so a loaded or expanded playlist survives the service stopping; EXPAND and SAVE read
     * it as input, and successful LOAD and EXPAND replace it.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand writes these on the main thread while onHandleIntent reads
     * them on the worker thread.
     */
    private volatile boolean cancelled;
    /**
     * Holds the most recent loader or expander, so cancellation and onDestroy can reach the job in
     * progress.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * In-memory copy of the last setStatus value; broadcastError and the NOT_LOADED broadcast read
     * it as the reason.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Radio192011_PlaylistManager() {
        // The name passed to super becomes the name of the worker thread.
        super("Radio192011_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A save in progress is left alone, so an interrupted service does not cut a file write
        // short; a pending or running load is marked cancelled instead. The expander is cancelled
        // in either case.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning()))
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as soon as the intent arrives, so a cancel takes effect at once
        // instead of waiting behind the running request; the intent still goes to super and later
        // reaches onHandleIntent, where it does nothing.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null)
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (expander != null)
                expander.cancel();
            // stopSelf leads to onDestroy, which for an IntentService quits the worker looper, so
            // requests still queued behind the current one are dropped.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                //==============================================================================
                // LOAD playlist from file
                //==============================================================================
                setStatus(LOADING);
                final Playlist playlist;
                Intent bi;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default age limit is 24 * 60 * 60 * 1000 = 86,400,000 ms, one day.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);

                // A missing or empty filename is reported as ERROR_LOADING without creating a
                // loader.
                if (filename != null && !"".equals(filename))
                    playlist = loadPlaylist(filename, maxAgeMillis);
                else {
                    setStatus(ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Checked after loading, so cancellation from the flag, the loader state or a
                // leftover expander reports CANCELLED_LOADING even when a playlist was read;
                // currentPlaylist keeps its old value.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // A null result means loadPlaylist already set the status to say why (for example
                // STALE or NOT_FOUND), and that name travels in EXTRA_STATUS.
                if (playlist == null) {
                    //==============================================================================
                    // Not Loaded
                    //==============================================================================
                    bi = new Intent();
                    bi.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    bi.addCategory(Intent.CATEGORY_DEFAULT);
                    bi.putExtra(EXTRA_STATUS, status.name());
                    bi.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(bi);
                    return;
                }
                if (playlist != null) {
                    //==============================================================================
                    // LOADED
                    //==============================================================================
                    bi = new Intent();
                    bi.setAction(BROADCAST_PLAYLIST_LOADED);
                    bi.addCategory(Intent.CATEGORY_DEFAULT);

                    // Assigned before the broadcast, so receivers calling getCurrentPlaylist see
                    // the new playlist; the status stays FRESH from loadPlaylist.
                    currentPlaylist = playlist;

                    bi.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(bi);
                    return;
                }
            } else if (ACTION_EXPAND.equals(action)) {
                //==============================================================================
                // EXPAND
                //==============================================================================
                setStatus(EXPANDING);
                //==============================================================================
                // EXPAND Playlist from RES
                //==============================================================================
                Playlist playlist = null;
                // Local snapshot, so the rest of the expansion uses one playlist even if the
                // static field is reassigned meanwhile.
                Playlist currPlaylist = currentPlaylist;
                String playlistId = null;

                if (currPlaylist == null) {
                    setStatus(ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // Kept apart from currPlaylist so the error broadcasts below can name the playlist
                // that failed.
                playlistId = currPlaylist.id;

                // All four extras must name string-array resources; getStringArray throws
                // Resources.NotFoundException for an id such as the default 0, and nothing here
                // catches it.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving also needs the boolean extra set to true. A null filename passes the
                // empty-string test, and savePlaylist then reports ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                if (cancelled) {
                    setStatus(CANCELLED_EXPANDING);
                    broadcastError(null, currPlaylist.id);
                    return;
                } else if (currPlaylist != null) {
                    final Resources res = getResources();
                    if (res != null) {
                        final String[] playlistFiles;
                        final String[] playlistTitles;
                        final String[] playlistDescriptions;
                        final String[] playlistTrackTypes;
                        // Only the tracks come from the resources; creator, info, annotation and
                        // image are copied onto the expander, so the expanded playlist keeps the
                        // current playlist's metadata.
                        final String creator = currPlaylist.creator;
                        final String info = currPlaylist.info;
                        final String annotation = currPlaylist.annotation;
                        final String image = currPlaylist.image;

                        // Stored in the field before expand runs, so a cancel arriving on the main
                        // thread can stop it midway.
                        expander = new Playlist.PlaylistExpander(currPlaylist.id, currPlaylist.title);
                        if (expander != null) {
                            playlistFiles = res.getStringArray(filesResId);
                            playlistTitles = res.getStringArray(titlesResId);
                            playlistDescriptions = res.getStringArray(descriptionsResId);
                            playlistTrackTypes = res.getStringArray(trackTypesResId);

                            expander.creator = creator;
                            expander.info = info;
                            expander.annotation = annotation;
                            expander.image = image;
                            playlist =
                                    expander.expand(playlistFiles, playlistTitles, playlistDescriptions, playlistTrackTypes)
                                            .build();
                        }
                    }
                }

                // Cancellation is checked first, so a cancelled expansion reports
                // CANCELLED_EXPANDING even if build returned a playlist.
                if (expander != null && expander.isCancelled()) {
                    //==============================================================================
                    // Cancelled
                    //==============================================================================
                    setStatus(CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (playlist == null) {
                    //==============================================================================
                    // ERROR
                    //==============================================================================
                    setStatus(ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                } else {
                    //==============================================================================
                    // EXPANDED
                    //==============================================================================
                    setStatus(EXPANDED);

                    if (playlist != null) {
                        final Intent bi = new Intent();
                        bi.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        bi.addCategory(Intent.CATEGORY_DEFAULT);

                        // Replaces the shared playlist before broadcasting, so receivers of
                        // EXPANDED read the expanded version.
                        currentPlaylist = playlist;

                        bi.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        sendBroadcast(bi);
                    }
                    // The save runs after the EXPANDED broadcast, so receivers see EXPANDED first
                    // and then SAVED or an ERROR_SAVING error.
                    if (saveAfterExpanding)
                        savePlaylist(playlist, filename);
                }
            } else if (ACTION_SAVE.equals(action)) {
                //==============================================================================
                // SAVE
                //==============================================================================
                setStatus(SAVING);
                // SAVE writes whatever playlist is current; if none is loaded, savePlaylist
                // reports ERROR_SAVING.
                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Nothing to really do...
            }
        }
    }

    /**
     * Writes the playlist through a new loader that wraps it; the status is SAVING throughout,
     * which keeps onDestroy from cancelling this loader.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename))
        {
            setStatus(ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(SAVING);
        // Replaces the loader field, so a cancel from now on targets this save loader.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null)
            return;
        try {
            loader.save(this, filename);
            setStatus(SAVED);
            Intent bi = new Intent();
            bi.setAction(BROADCAST_PLAYLIST_SAVED);
            bi.addCategory(Intent.CATEGORY_DEFAULT);
            bi.putExtra(EXTRA_FILENAME, filename);
            sendBroadcast(bi);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Returns a parsed playlist only when the file is fresh. Otherwise it returns null and the
     * status records why: STALE, NOT_FOUND or ERROR_LOADING (also for a failed loader). A cancelled
     * loader leaves the status at LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // Assigned to the field before load runs, so onStartCommand can mark it cancelled while it
        // reads.
        loader = new Playlist.PlaylistLoader();
        if (loader == null)
            return null;
        final Playlist playlist;
        try {
            // The clock is read before loading, so a slow read does not add to the measured age.
            final long startTime = System.currentTimeMillis();
            loader.load(Radio192011_PlaylistManager.this, filename);
            if (loader.isCancelled())
                return null;
            if (loader.isFailed()) {
                setStatus(ERROR_LOADING);
                return null;
            }
            // Example: timestamp 1,000 and startTime 86,402,000 give an age of 86,401,000, which
            // exceeds the one-day limit of 86,400,000, so the result is STALE. A timestamp later
            // than startTime gives a negative age and is also STALE. A limit of 0 or less disables
            // the check.
            long age = startTime - loader.timestamp;
            if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                setStatus(STALE);
                playlist = null;
            } else {
                playlist = loader.getPlaylist(Radio192011_PlaylistManager.this);
                setStatus(FRESH);
            }
        } catch (FileNotFoundException e) {
            setStatus(NOT_FOUND);
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(ERROR_LOADING);
            return null;
        }
        return playlist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * These static checks read the persisted status, not the instance field, so they work without
     * a reference to the running service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        final PlaylistStatus status = getStatus(ctx);
        return (status == LOADING || status == EXPANDING);
    }

    static boolean isExpanding(ContextWrapper ctx) {
        final PlaylistStatus status = getStatus(ctx);
        return (status == EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        final PlaylistStatus status = getStatus(ctx);
        return (status == SAVING || status == EXPANDING);
    }

    /**
     * Mode 0 is Context.MODE_PRIVATE. A stored name that matches no PlaylistStatus constant makes
     * valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper ctx) {
        final PlaylistStatus defaultStatus = UNKNOWN;
        final SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, 0);
        return (prefs != null && prefs.contains(KEY_STATUS))
                ? PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, defaultStatus.name()))
                : defaultStatus;
    }

    /**
     * The field is updated even if the preferences or editor are unavailable. In that case
     * broadcasts still carry the new status, but getStatus does not.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, 0);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor == null)
                return;
            editor.putString(KEY_STATUS, status.name());
            // commit() writes synchronously, so getStatus elsewhere sees the new value once this
            // returns.
            editor.commit();
        }
    }

    /**
     * Sends the status field as the error reason, so callers call setStatus before this; filename
     * and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent bi = new Intent();
        bi.setAction(BROADCAST_PLAYLIST_ERROR);
        bi.addCategory(Intent.CATEGORY_DEFAULT);

        bi.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null)
            bi.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            bi.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        sendBroadcast(bi);
    }
}
