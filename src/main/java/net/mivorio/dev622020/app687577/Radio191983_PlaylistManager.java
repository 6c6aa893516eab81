/*
 * Runs playlist work as queued intents on the single IntentService worker thread. LOAD reads a
 * named file through Playlist.PlaylistLoader and rejects it when it is older than a maximum age.
 * EXPAND builds a new playlist from the current one plus four string-array resources through
 * Playlist.PlaylistExpander, and SAVE writes the current playlist to a file. Each step records a
 * PlaylistStatus both in a volatile field and in private shared preferences, so the static helpers
 * can report progress, and each outcome is announced by a broadcast carrying filename, status or
 * playlist id extras. A CANCEL intent is acted on in onStartCommand on the main thread, before it
 * reaches the queue.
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

/**
 * {@link IntentService} that loads, expands and saves the current playlist on a worker thread
 * and reports the outcome through broadcasts and a persisted status.
 */
public class Radio191983_PlaylistManager extends IntentService {

    /**
     * Holds the last value written by updateStatus. broadcastError and the PLAYLIST_NOT_LOADED
     * broadcast read it, so the status must be updated before either is sent. It is volatile
     * because the worker thread writes it while onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Kept in a field so that onStartCommand and onDestroy, running on the main thread, can cancel
     * an expansion that the worker thread is still running.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Static, so a playlist loaded by one started instance is still the source for a later EXPAND
     * or SAVE in the same process. It is replaced only by a successful load, a successful
     * expansion or setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * Replaced by each load and each save, so the cancel paths only ever reach the most recent
     * loader.
     */
    private volatile Playlist.PlaylistLoader fileLoader;
    /**
     * Set by a CANCEL intent and not cleared anywhere in this class, so every later LOAD or EXPAND
     * handled by the same instance takes its cancelled branch.
     */
    private volatile boolean cancelRequested;

    public Radio191983_PlaylistManager() {
        // The name passed to IntentService is used to name its worker thread.
        super("Radio191983_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns null when the file is stale, missing, unreadable, cancelled or failed. Stale, missing,
     * IO errors and failed loads update the status; a cancelled load leaves it at LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist newPlaylist = null;

        fileLoader = new Playlist.PlaylistLoader();

        if(fileLoader != null) {
            try {
                // The start time is taken before the read, so the file's age is measured from when
                // this request began.
                long startTime = System.currentTimeMillis();
                fileLoader.load(this, filename);
                if(!(fileLoader.isCancelled() || fileLoader.isFailed())) {
                    // For example, a file stamped two hours before the start gives 7,200,000 ms,
                    // which is under the default 86,400,000 ms and counts as fresh. A negative
                    // value means the stamp lies in the future and is treated as stale, while a
                    // maxAge of zero or less turns the age check off.
                    long timeElapsed = startTime - fileLoader.timestamp;
                    if(maxAgeMilliSecs > 0 && (timeElapsed < 0 || timeElapsed > maxAgeMilliSecs)) {
                        updateStatus(PlaylistStatus.STALE);
                    } else {
                        // The playlist is only built from the loader when its age passes, so a
                        // stale file returns null.
                        newPlaylist = fileLoader.getPlaylist(this);
                        updateStatus(PlaylistStatus.FRESH);
                    }
                } else if(!fileLoader.isCancelled()) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnf) {
                updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return newPlaylist;
    }

    /**
     * Reads the status that updateStatus persists, so any context can query it even when the
     * service is not running; it returns UNKNOWN when nothing is stored. valueOf throws if the
     * stored text is not a constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper ctx) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = ctx.getSharedPreferences("net.mivorio.dev622020.app687577.Radio191983.PlaylistManager", Context.MODE_PRIVATE);
        if(prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Sends the ERROR broadcast with the current status name. The filename and id extras are added
     * only when non-null, so receivers must cope with either one being absent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errIntent = new Intent();
        errIntent.setAction("net.mivorio.dev622020.app687577.Radio191983.PlaylistManager.broadcast.ERROR");
        errIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errIntent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.STATUS", status.name());
        if(filename != null) {
            errIntent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.FILENAME", filename);
        }
        if(playlistId != null) {
            errIntent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(errIntent);
    }

    /**
     * Lets other code in the package install the playlist that later EXPAND and SAVE requests use.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, skips straight to ERROR_SAVING. On success
        // the method returns early, so the error path runs only for bad input or an IOException.
        if(playlist != null && filename != null && !"".equals(filename)) {
            // SAVING is set before the write so that onDestroy leaves this loader alone while it
            // saves.
            updateStatus(PlaylistStatus.SAVING);

            fileLoader = new Playlist.PlaylistLoader(playlist);
            if(fileLoader == null) { return; }
            try {
                fileLoader.save(this, filename);
                updateStatus(PlaylistStatus.SAVED);
                // Broadcast PLAYLIST_SAVED
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("net.mivorio.dev622020.app687577.Radio191983.PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(broadcastIntent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        updateStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void updateStatus(PlaylistStatus newStatus) {
        status = newStatus;

        // The same preference file name is used by getStatus, which reads back the STATUS key
        // written here.
        SharedPreferences prefs = getSharedPreferences("net.mivorio.dev622020.app687577.Radio191983.PlaylistManager", Context.MODE_PRIVATE);

        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("STATUS", newStatus.name());
                // commit writes synchronously on the worker thread, so the stored status is
                // already in place when the following broadcast reaches receivers that call
                // getStatus.
                editor.commit();
            }
        }
    }

    static boolean isExpanding(ContextWrapper ctx) {
        PlaylistStatus status = getStatus(ctx);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * These checks read the persisted status, not the field, so they work from any ContextWrapper
     * without a reference to the service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = getStatus(ctx);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = getStatus(ctx);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A save in progress is not cancelled when the service is destroyed, but a pending or
        // running load is.
        if(status != PlaylistStatus.SAVING) {
            if(fileLoader != null && (fileLoader.isPending() || fileLoader.isRunning())) {
                fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if(expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the worker thread and handles the LOAD, EXPAND and SAVE actions.
     *
     * @param intent
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents arrive here one at a time in the order they were queued, so a LOAD, EXPAND and
        // SAVE sent in sequence run in that order.
        if (intent != null) {
            String action = intent.getAction();

            if ("net.mivorio.dev622020.app687577.Radio191983.PlaylistManager.action.LOAD".equals(action)) {
                updateStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.FILENAME");
                // The default maximum age is 24 hours, 86,400,000 ms, used when the intent has no
                // MAX_AGE_MILLISECS extra.
                long defaultMax = 1000 * 60 * 60 * 24;
                long maxAge = intent.getLongExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.MAX_AGE_MILLISECS", defaultMax);

                // A null or empty filename is reported as ERROR_LOADING through the ERROR
                // broadcast rather than as PLAYLIST_NOT_LOADED.
                if(filename != null && !"".equals(filename)) {

                    Playlist newPlaylist = loadPlaylist(filename, maxAge);

                    // Cancellation is checked before the result, so a cancelled load is reported
                    // as cancelled even if a playlist came back. The expander may be left over
                    // from an earlier EXPAND on this instance.
                    if(cancelRequested
                            || fileLoader != null && fileLoader.isCancelled()
                            || expander != null && expander.isCancelled()) {
                        updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if(newPlaylist != null) {

                        if(newPlaylist != null) {
                            // Broadcast PLAYLIST_LOADED
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("net.mivorio.dev622020.app687577.Radio191983.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static playlist is replaced before the broadcast is sent, so
                            // receivers that call getCurrentPlaylist see the new one.
                            currentPlaylist = newPlaylist;
                            broadcastIntent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // Broadcast PLAYLIST_NOT_LOADED
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("net.mivorio.dev622020.app687577.Radio191983.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // STATUS tells receivers why nothing loaded: STALE, NOT_FOUND or
                        // ERROR_LOADING, the latter also for a failed load.
                        broadcastIntent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.STATUS", status.name());
                        broadcastIntent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(broadcastIntent);
                    }

                } else {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("net.mivorio.dev622020.app687577.Radio191983.PlaylistManager.action.EXPAND".equals(action)) {
                updateStatus(PlaylistStatus.EXPANDING);
                Playlist newPlaylist = null;
                // Takes a snapshot of the static playlist, so a reassignment elsewhere does not
                // change the source in the middle of the expansion.
                Playlist sourcePlaylist = currentPlaylist;

                if(sourcePlaylist != null) {
                    String currentPlaylistId = sourcePlaylist.id;
                    // Each of the four ids names a string array; the expander receives the arrays
                    // in the order files, titles, descriptions, track types.
                    int resIdFiles          = intent.getIntExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.FILES_RES_ID", 0);
                    int resIdTitles         = intent.getIntExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int resIdDescriptions   = intent.getIntExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int resIdTrackTypes     = intent.getIntExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename         = intent.getStringExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.FILENAME");
                    boolean saveAfterExpanding = false;
                    // A missing filename is null, which passes this test, so it can still request
                    // a save that savePlaylist then rejects as ERROR_SAVING.
                    if(!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    }

                    // A cancel that arrived before the expansion started stops the request before
                    // any resources are read.
                    if(cancelRequested) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    } else if(sourcePlaylist != null) {

                        Resources resources = getResources();
                        if(resources != null) {

                            expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);

                            if (expander != null) {
                                String[] files = resources.getStringArray(resIdFiles);
                                String[] titles = resources.getStringArray(resIdTitles);
                                String[] descriptions = resources.getStringArray(resIdDescriptions);
                                String[] trackTypes = resources.getStringArray(resIdTrackTypes);

                                // Carries the source playlist's metadata over to the
                                // expanded playlist.
                                expander.creator = sourcePlaylist.creator;
                                expander.info = sourcePlaylist.info;
                                expander.annotation = sourcePlaylist.annotation;
                                expander.image = sourcePlaylist.image;

                                // Expands the playlist from the four parallel arrays and builds
                                // the result.
                                newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Cancellation takes priority over a built playlist, so a cancelled expansion
                    // is never announced as EXPANDED.
                    if(expander != null && expander.isCancelled() ) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    } else if(newPlaylist != null) {
                        updateStatus(PlaylistStatus.EXPANDED);

                        if(newPlaylist != null) {
                            // Broadcast PLAYLIST_EXPANDED
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("net.mivorio.dev622020.app687577.Radio191983.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = newPlaylist;
                            broadcastIntent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
                            sendBroadcast(broadcastIntent);
                        }

                        // The save runs after the EXPANDED broadcast, so receivers get
                        // PLAYLIST_EXPANDED first and then either PLAYLIST_SAVED or ERROR.
                        if(saveAfterExpanding) {
                            savePlaylist(newPlaylist, filename);
                        }

                    } else {
                        updateStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    }
                } else {
                    // With no current playlist there is no id to report, so the ERROR broadcast
                    // carries only the status.
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if ("net.mivorio.dev622020.app687577.Radio191983.PlaylistManager.action.SAVE".equals(action)) {
                updateStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.FILENAME");

                // Saves whatever is in the static playlist at this point; if it is null, the save
                // reports ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);

            } else if ("net.mivorio.dev622020.app687577.Radio191983.PlaylistManager.action.CANCEL".equals(action)) {
                // Overridden method onStartCommand has already set cancelRequested true
            }
        }
    }

    /** Handles a cancel request right away, before the intent is queued for the worker thread. */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null) {
            String action = intent.getAction();
            if("net.mivorio.dev622020.app687577.Radio191983.PlaylistManager.action.CANCEL".equals(action)) {
                // This runs on the main thread while the worker may be busy. The volatile flag
                // lets the worker see the request at its next check.
                cancelRequested = true;
                if(fileLoader != null) {
                    fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if(expander != null) {
                    expander.cancel();
                }

                // Stopping the service triggers onDestroy, which cancels a pending or running
                // loader or expander, except for a loader that is saving.
                stopSelf();
            }
        }

        // The CANCEL intent is still handed to IntentService and queued, but its branch in
        // onHandleIntent does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
