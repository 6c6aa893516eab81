/*
 * Runs playlist work as a background IntentService: LOAD reads a playlist file, EXPAND builds a
 * new playlist from four resource string arrays on top of the shared static currentPlaylist, and
 * SAVE writes the current playlist to a file. Each outcome is announced by broadcast, with
 * FILENAME, PLAYLIST_ID or STATUS extras. Every step records a PlaylistStatus both in the status
 * field and in a private preferences file, so the static helpers can query progress from any
 * context without a service instance. CANCEL is handled in onStartCommand, which flags the running
 * loader or expander so the worker thread sees it when its current step returns.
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

public class Radio192015_PlaylistManager extends IntentService {
    /**
     * Written by setStatus and read by onDestroy and the broadcasts; volatile because onDestroy
     * runs on the main thread, not the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced by each load or save, so the cancel paths in onStartCommand and onDestroy always
     * reach the most recent operation.
     */
    private volatile Playlist.PlaylistLoader storage;
    /**
     * Assigned only by EXPAND and kept between intents, so the cancellation checks after a later
     * LOAD still see this expander's state.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by CANCEL and not reset anywhere in this class, so once true, any LOAD still handled by
     * this instance ends as CANCELLED_LOADING and any EXPAND returns early.
     */
    private volatile boolean cancelled;
    /**
     * Shared by all instances through a static field: set by a successful LOAD or EXPAND or by
     * setCurrentPlaylist, and read by EXPAND as the ancestor and by SAVE as the playlist to write.
     */
    private static Playlist currentPlaylist;

    public Radio192015_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Radio192015_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns null when the file is missing, unreadable, cancelled, failed or stale. The status
     * records which one (ERROR_LOADING on failure), except on cancel, where it stays as the
     * caller set it.
     */
    private Playlist loadPlaylist(String filename, long maxAge_msecs) {
        Playlist result = null;

        storage = new Playlist.PlaylistLoader();

        if (storage != null) {
            try {
                // The time is taken before the read, so age is measured from the start of the
                // load.
                long now = System.currentTimeMillis();
                storage.load(this, filename);

                if (storage.isCancelled() || storage.isFailed()) {
                    result = null;
                    if (!storage.isCancelled()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    // Example: with the default limit of 86400000 ms, a file stamped 90000000 ms
                    // before now gives age 90000000, which is over the limit, so status becomes
                    // STALE and null is returned. A timestamp later than now gives a negative age,
                    // which also counts as stale.
                    long age = now - storage.timestamp;

                    // Only load if cache is fresh or allowed cache to expire.
                    if (maxAge_msecs <= 0 || (age >= 0 && age <= maxAge_msecs)) {
                        result = storage.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }

            } catch (FileNotFoundException ex) {
                // FileNotFoundException is a subclass of IOException, so this handler must come
                // before the general one for NOT_FOUND to be reported separately.
                result = null;
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                result = null;
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * Wraps the playlist in a new loader and replaces storage with it, then broadcasts
     * PLAYLIST_SAVED with the filename, or ERROR. A null playlist or a null or empty filename is
     * rejected with ERROR_SAVING before any file is touched.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // EXPAND reaches here with status EXPANDED, so setting SAVING here is what makes onDestroy
        // let the write finish instead of cancelling the loader.
        setStatus(PlaylistStatus.SAVING);

        boolean error = false;
        storage = new Playlist.PlaylistLoader(playlist);
        try {
            storage.save(this, filename);
            // SAVED is recorded only when save returns without throwing.
            setStatus(PlaylistStatus.SAVED);
        } catch (IOException ex) {
            ex.printStackTrace();
            error = true;
        }


        // Notify listeners that playlist saved.
        if (error) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            Intent intent = new Intent();
            intent.setAction("net.mivorio.dev622020.app687577.Radio192015.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.FILENAME", filename);
            sendBroadcast(intent);
        }
    }

    /**
     * These helpers read the persisted status rather than the field, so an activity or any other
     * ContextWrapper can check progress while the service runs in the background.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet. Enum valueOf throws
     * IllegalArgumentException for a stored string that is not a constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(STATUS_FILE, Context.MODE_PRIVATE);

        if (sharedPreferences != null && sharedPreferences.contains(STATUS)) {
            result = PlaylistStatus.valueOf(sharedPreferences
                    .getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }

    // **************************************************************
    // Service overrides

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // Don't attempt to cancel loading if we are in the midst of
        // saving to file.  Let saving finish.
        if (status != PlaylistStatus.SAVING) {
            // The state is set directly to CANCELLED; the worker sees it through isCancelled after
            // load returns.
            if (storage != null && (storage.isRunning() || storage.isPending()))
                storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // The expander is cancelled whatever the status, because expansion never overlaps a save
        // in the same call.
        if (expander != null && (expander.isRunning() || expander.isPending()))
            expander.cancel();

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so CANCEL takes
        // effect while the worker is still busy. Passing it on to super still queues it, where
        // onHandleIntent ignores it.
        if (intent != null) {
            final String action = intent.getAction();

            // Intent to cancel actions.
            if ("net.mivorio.dev622020.app687577.Radio192015.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (storage != null)
                    storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            // Intent to load Playlist.
            if ("net.mivorio.dev622020.app687577.Radio192015.PlaylistManager.action.LOAD".equals(action)) {
                Playlist playlist = null;
                // LOADING is set before the filename is checked, so a missing filename still moves
                // from LOADING to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.FILENAME");
                // Defaults to 86400000 ms, one day, when the extra is absent; zero or a negative
                // value turns off the age check in loadPlaylist.
                long maxAge_msecs = intent.getLongExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAge_msecs);
                    // Notify listeners that playlist loaded.
                    if (cancelled || (storage != null && storage.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("net.mivorio.dev622020.app687577.Radio192015.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is set before sending so receivers that call
                        // getCurrentPlaylist get the new playlist.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(broadcastIntent);
                    } else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("net.mivorio.dev622020.app687577.Radio192015.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is STALE, NOT_FOUND or ERROR_LOADING (also when the
                        // loader reported failure without throwing), and FRESH when load itself
                        // returned null.
                        broadcastIntent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.STATUS", status.name());
                        broadcastIntent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(broadcastIntent);
                    }
                } else {
                    // Reached for a null or empty FILENAME extra; the error broadcast then carries
                    // no FILENAME.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }

            // Intent to expand logical playlist into an expanded playlist.
            else if ("net.mivorio.dev622020.app687577.Radio192015.PlaylistManager.action.EXPAND".equals(action)) {
                Playlist playlist = null;

                setStatus(PlaylistStatus.EXPANDING);

                // A local copy of the static field, so a setCurrentPlaylist call during expansion
                // cannot change the ancestor partway through.
                Playlist ancestor = currentPlaylist;
                if (ancestor != null) {
                    // The four IDs default to 0 when absent; callers must supply real array
                    // resources, since getStringArray throws Resources.NotFoundException for an ID
                    // that does not exist.
                    int filesResId = intent.getIntExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descsResId = intent.getIntExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int typesResId = intent.getIntExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.FILENAME");
                    // Example: with an empty filename this is false and nothing is saved; with no
                    // FILENAME extra, "".equals(null) is false, so a true SAVE_AFTER_EXPANDING
                    // extra leads to savePlaylist, which rejects the null name with ERROR_SAVING.
                    boolean saveAfterExpanding =
                            (!"".equals(filename)) &&
                                    intent.getBooleanExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        //noinspection ConstantConditions
                        broadcastError(null, ancestor.id);
                        return;
                    } else if (ancestor != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(ancestor.id, ancestor.title);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] desc = resources.getStringArray(descsResId);
                                String[] types = resources.getStringArray(typesResId);
                                Playlist.PlaylistExpander current = expander;
                                // The ancestor's descriptive fields are copied onto the expander
                                // before expand, so the built playlist carries them.
                                current.creator = ancestor.creator;
                                current.info = ancestor.info;
                                current.annotation = ancestor.annotation;
                                current.image = ancestor.image;
                                //noinspection ConstantConditions
                                Playlist expanded = current
                                        .expand(files, titles, desc, types)    // Build files for Playlists based on sets.
                                        .build();                             // Get the new playlist.
                                playlist = expanded;
                            }
                        }
                    }

                    // Cancellation is checked first, so a playlist built while CANCEL arrived is
                    // not published.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        //noinspection ConstantConditions
                        broadcastError(null, ancestor.id);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // Notify listeners that Playlist expanded.
                        if (playlist != null) {
                            Intent intent1 = new Intent();
                            intent1.setAction("net.mivorio.dev622020.app687577.Radio192015.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            intent1.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replacing currentPlaylist here means a later SAVE writes the
                            // expanded playlist, not the ancestor.
                            currentPlaylist = playlist;
                            intent1.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            sendBroadcast(intent1);
                        }

                        // If selected, write out the expanded Playlist.
                        if (saveAfterExpanding) {
                            // The save runs after the EXPANDED broadcast, so listeners get
                            // PLAYLIST_EXPANDED before PLAYLIST_SAVED or ERROR, and status moves
                            // from EXPANDED through SAVING.
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, ancestor.id);
                    }
                } else {
                    // With no current playlist there is nothing to expand; the error broadcast
                    // carries neither FILENAME nor PLAYLIST_ID.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }

            // Intent to save current Playlist object to file.
            else if ("net.mivorio.dev622020.app687577.Radio192015.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent
                        .getStringExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.FILENAME");
                // If no playlist has been loaded or expanded yet, currentPlaylist is null and
                // savePlaylist reports ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            }

            // Intent to cancel actions; handled in onStartCommand.
            else if ("net.mivorio.dev622020.app687577.Radio192015.PlaylistManager.action.CANCEL".equals(action)) {
            }
        }
    }

    /**
     * Keeps the field for this instance's broadcasts and writes the same value to preferences.
     * commit() writes synchronously, so getStatus sees the new value before any broadcast that
     * follows.
     */
    private void setStatus(PlaylistStatus status) {
        // The field is set first because broadcastError and the PLAYLIST_NOT_LOADED broadcast read
        // it rather than the preference.
        this.status = status;

        SharedPreferences sharedPreferences = getSharedPreferences(STATUS_FILE, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra is read from the field, so every caller sets the status before calling
     * this; FILENAME and PLAYLIST_ID are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("net.mivorio.dev622020.app687577.Radio192015.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            intent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            intent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        sendBroadcast(intent);
    }

    /**
     * Name of the private preferences file that holds the status; the STATUS key stores the enum
     * constant's name, which getStatus turns back into the enum.
     */
    private static final String STATUS_FILE = "net.mivorio.dev622020.app687577.Radio192015.PlaylistManager";
    private static final String STATUS = "STATUS";

    static void setCurrentPlaylist(Playlist result) {
        // Lets other code replace the shared playlist that EXPAND uses as its ancestor and SAVE
        // writes.
        currentPlaylist = result;
    }

}
