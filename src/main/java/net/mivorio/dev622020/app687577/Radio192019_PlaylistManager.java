/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through broadcast intents. onHandleIntent dispatches on the intent
 * action to loadPlaylist, the inline expand path or savePlaylist. Each step records its progress
 * through setStatus, which also stores the status name in shared preferences, so the static
 * getStatus and is... helpers can read it from any ContextWrapper. A successful load or expand
 * replaces the static currentPlaylist, which later EXPAND and SAVE requests use as input. A CANCEL
 * request skips the queue: onStartCommand sets the cancelled flag and cancels the active loader or
 * expander, and the handlers check those states after their work returns.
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
 * This class handles all the execution for Radio192019 of loading, expanding and saving playlists.
 *
 */

public class Radio192019_PlaylistManager extends IntentService {
    /**
     * Holds the last value given to setStatus; broadcastError and the PLAYLIST_NOT_LOADED
     * broadcast read it for their STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * These fields are volatile because onStartCommand and onDestroy read and cancel them on the
     * main thread while onHandleIntent runs on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Only ever set to true, by a CANCEL intent; once it is set, each later LOAD or EXPAND handled
     * by the same instance takes its cancelled branch.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives the service instance and is shared in the process; EXPAND uses it as
     * its template and SAVE writes it out.
     */
    private static Playlist currentPlaylist;


    public Radio192019_PlaylistManager() {
        // The name passed to IntentService names its worker thread.
        super("Radio192019_PlaylistManager");
    }


    /**
     * Returns whatever the last successful load or expand, or setCurrentPlaylist, left here; null
     * until one of them runs.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }


    /**
     * Attempts to load specified file
     *
     * @param filename Filename from which to load the playlist
     * @param maxAgeMs Maximum age of the saved playlist; zero or less accepts any age
     * @return The loaded Playlist object or null
     */
    private Playlist loadPlaylist(String filename, long maxAgeMs) {
        Playlist playlist = null;

        // The loader is kept in a field so onStartCommand or onDestroy can mark it cancelled while
        // load is still running.
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                // The time is taken before loading, so the age is measured from the start of the
                // load.
                long now = System.currentTimeMillis();
                this.loader.load(this, filename);
                // A cancelled load returns null and leaves the status as the caller set it; a
                // failed load returns null with ERROR_LOADING.
                if (this.loader.isCancelled() || this.loader.isFailed()) {
                    if (!this.loader.isCancelled()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return playlist;
                }
                // Age is the time before loading minus the timestamp the loader reports for the
                // file.
                long playlistAge = now - this.loader.timestamp;
                // Example: with maxAgeMs 86400000 (one day) and an age of 90000000 ms, the limit
                // is exceeded, so the status becomes STALE and null is returned. A negative age
                // also counts as stale unless maxAgeMs is zero or less.
                if ((maxAgeMs <= 0) || ((playlistAge >= 0) && (playlistAge <= maxAgeMs))) {
                    playlist = this.loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                } else  setStatus(PlaylistStatus.STALE);

            } catch (FileNotFoundException e) {
                // NOT_FOUND is kept apart from ERROR_LOADING, so receivers of PLAYLIST_NOT_LOADED
                // can tell a missing file from a read failure.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }


    /**
     * @return the Status of the last playlist operation
     */
    static PlaylistStatus getStatus(
            final ContextWrapper ctx) {

        // Stays UNKNOWN when no status has ever been stored.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = ctx.getSharedPreferences(
                "net.mivorio.dev622020.app687577.Radio192019.PlaylistManager", MODE_PRIVATE);
        if ((prefs != null) && prefs.contains("STATUS")) {
            String s = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            // valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
            // constant name.
            status = PlaylistStatus.valueOf(s);
        }

        return status;
    }


    /**
     * Concisely report last error
     */
    private void broadcastError(String filename, String plid) {
        // The error intent always carries the current status and adds the filename or playlist id
        // only when the caller passes one.
        Intent msgIntent = new Intent();
        msgIntent.setAction("net.mivorio.dev622020.app687577.Radio192019.PlaylistManager.broadcast.ERROR");
        msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
        msgIntent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            msgIntent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.FILENAME", filename);
        }
        if (plid != null) {
            msgIntent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.PLAYLIST_ID", plid);
        }
        sendBroadcast(msgIntent);
    }


    /**
     * Sets the current playlist in the manager. This method does NOT signal anyone.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        // Changes the input of the next EXPAND or SAVE request.
        currentPlaylist = playlist;
    }


    /**
     * Attempts to save playlist with specified filename. Broadcasts if saved
     */
    private void savePlaylist(Playlist playlist, String filename) {

        // A null or empty filename, or a null playlist, goes straight to ERROR_SAVING and an error
        // broadcast.
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // This replaces the loader field, and the status is already SAVING, so onDestroy
            // leaves this loader running.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                // An IOException falls through to the ERROR_SAVING path below.
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                // Feedback that playlist saved
                final Intent msgIntent = new Intent();
                msgIntent.setAction("net.mivorio.dev622020.app687577.Radio192019.PlaylistManager.broadcast.PLAYLIST_SAVED");
                msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
                msgIntent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(msgIntent);
                // Returns so the error path below runs only on failure.
                return;
            } catch (final IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null); // something went wrong ...
    }


    /**
     * commit writes synchronously, so the stored status is in place before the service goes on.
     * Other components read it through getStatus, not through the field.
     */
    private void setStatus(PlaylistStatus s) {
        status = s;
        SharedPreferences prefs = getSharedPreferences(
                "net.mivorio.dev622020.app687577.Radio192019.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", s.name()).commit();
            }
        }
    }


    /**
     * @param ctx
     * @return true if we're in the middle of actively expanding the playlist
     */
    static boolean isExpanding(final ContextWrapper ctx) {
        return (getStatus(ctx) == PlaylistStatus.EXPANDING);
    }


    /**
     * @param ctx
     * @return true if we're busily loading or expanding a playlist
     */
    static boolean isLoadingOrExpanding(final ContextWrapper ctx) {
        final PlaylistStatus ps = getStatus(ctx);
        return ((ps == PlaylistStatus.LOADING) || (ps == PlaylistStatus.EXPANDING));
    }


    /**
     * @param ctx
     * @return true if we're busily saving or expanding a playlist
     */
    static boolean isSavingOrExpanding(final ContextWrapper ctx) {
        final PlaylistStatus ps = getStatus(ctx);
        return ((ps == PlaylistStatus.SAVING) || (ps == PlaylistStatus.EXPANDING));
    }


    @Override
    public void onCreate() {
        super.onCreate();
    }


    @Override
    public void onDestroy() {

        // While the status is SAVING the loader is left alone so a save in progress can finish;
        // otherwise a pending or running load is marked cancelled.
        if (status != PlaylistStatus.SAVING) { // Let's not shortchange the playlist
            if (this.loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        // The expander is cancelled whatever the status.
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("net.mivorio.dev622020.app687577.Radio192019.PlaylistManager.action.LOAD".equals(action)) {

                // LOADING is stored before any checks, so isLoadingOrExpanding reports true while
                // the load runs.
                setStatus(PlaylistStatus.LOADING);

                final String changeToFile = intent.getStringExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.FILENAME");
                // When the extra is absent, the maximum age defaults to 86400000 ms, one day.
                final long maxAge = intent.getLongExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if ((changeToFile != null) && !"".equals(changeToFile)) {
                    Playlist playlist = loadPlaylist(changeToFile, maxAge);
                    // Cancellation is checked after the load returns, so a cancelled request
                    // reports CANCELLED_LOADING instead of the status loadPlaylist left. The
                    // expander is checked too because CANCEL cancels both.
                    if (cancelled || ((loader != null) && loader.isCancelled())
                                  || ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(changeToFile, null);
                    } else {
                        if (playlist != null) {
                            // Feedback that playlist change OK
                            if (playlist != null) {

                                final Intent msgIntent = new Intent();
                                msgIntent.setAction("net.mivorio.dev622020.app687577.Radio192019.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist is replaced only on success, before the
                                // broadcast, so receivers calling getCurrentPlaylist see the new
                                // playlist.
                                currentPlaylist = playlist;
                                msgIntent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.FILENAME", changeToFile);
                                sendBroadcast(msgIntent);
                            }
                        } else {
                            // Something went wrong!
                            final Intent msgIntent = new Intent();
                            msgIntent.setAction("net.mivorio.dev622020.app687577.Radio192019.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // This is the status loadPlaylist left: NOT_FOUND, STALE or
                            // ERROR_LOADING.
                            msgIntent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.STATUS", status.name());
                            msgIntent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.FILENAME", changeToFile);
                            sendBroadcast(msgIntent);

                        }
                    }
                } else {
                    // Reached when the FILENAME extra is missing or empty.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(changeToFile, null); // something went wrong.
                }

            } else if ("net.mivorio.dev622020.app687577.Radio192019.PlaylistManager.action.EXPAND".equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null;
                // A local copy keeps the same template for the whole expansion, even if
                // setCurrentPlaylist is called meanwhile.
                final Playlist templatePlaylist = currentPlaylist;
                if (templatePlaylist != null) {
                    String plid = templatePlaylist.id;
                    // Each extra is the resource id of a string array; each one defaults to 0 when
                    // absent.
                    int filesID = intent.getIntExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesID = intent.getIntExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descsID = intent.getIntExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int typesID = intent.getIntExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.FILENAME");
                    // Saving needs the flag and a filename other than ""; a null filename passes
                    // here, and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = (!"".equals(filename)) &&
                            intent.getBooleanExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, plid); // something went wrong ...
                        return;
                    } else if (templatePlaylist != null) {
                        Resources res = this.getResources();
                        if (res != null) {
                            // The expander is stored in the field so onStartCommand can cancel it;
                            // the local final copy is used for the rest of the block.
                            final Playlist.PlaylistExpander expander = this.expander = new Playlist.PlaylistExpander(templatePlaylist.id, templatePlaylist.title);
                            if (expander != null) {
                                String[] files, titles, descs, types;
                                // getStringArray throws Resources.NotFoundException for an id that
                                // is not a string array resource, such as the default 0.
                                files = res.getStringArray(filesID);
                                titles = res.getStringArray(titlesID);
                                descs = res.getStringArray(descsID);
                                types = res.getStringArray(typesID);

                                // The expanded playlist takes its descriptive fields from the
                                // template.
                                expander.creator = templatePlaylist.creator;
                                expander.info = templatePlaylist.info;
                                expander.annotation = templatePlaylist.annotation;
                                expander.image = templatePlaylist.image;

                                // The four arrays are expanded into tracks, then build produces
                                // the playlist.
                                playlist = expander.expand(files, titles, descs, types).build();
                            }
                        }
                    }
                    // Cancellation wins over a playlist that was still built.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, templatePlaylist.id); // cancelled
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            // Feedback that playlist expanded OK
                            final Intent msgIntent = new Intent();
                            msgIntent.setAction("net.mivorio.dev622020.app687577.Radio192019.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            msgIntent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            sendBroadcast(msgIntent);
                        }
                        // Saving starts only after the PLAYLIST_EXPANDED broadcast, so receivers
                        // get that first and then PLAYLIST_SAVED or an error.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, templatePlaylist.id); // something went wrong ...
                    }
                } else {
                    // Reached when there is no current playlist to use as a template.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null); // something went wrong ...
                }

            } else if ("net.mivorio.dev622020.app687577.Radio192019.PlaylistManager.action.SAVE".equals(action)) {
                // Marks SAVING before savePlaylist runs, so even a request it rejects shows SAVING
                // until ERROR_SAVING is set.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist,
                        intent.getStringExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.FILENAME"));

            } else if ("net.mivorio.dev622020.app687577.Radio192019.PlaylistManager.action.CANCEL".equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }


    /**
     * Handles a cancel request as soon as it arrives, before it is queued
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {

        // onStartCommand runs on the main thread as each intent arrives, before IntentService
        // queues it, so a cancel reaches work that is already running.
        if ((intent != null)) {
            final String action = intent.getAction();
            if ("net.mivorio.dev622020.app687577.Radio192019.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Asks the system to stop the service, which leads to onDestroy and its own cancel
                // checks.
                stopSelf();
            }
         }

        // super queues every intent, CANCEL included, for onHandleIntent, which ignores CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }
}
