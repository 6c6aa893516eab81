/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * The current playlist is kept in a static field that outlives the service, and progress is saved
 * as a status string in shared preferences, so other components can read both through the static
 * helpers without binding. Each request ends with a broadcast: loaded, not loaded, expanded, saved
 * or error. EXPAND and SAVE work on the playlist already in the static field, so a LOAD or
 * setCurrentPlaylist must come first. CANCEL is handled in onStartCommand on the main thread,
 * which sets flags that the worker checks while handling the current request.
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

public class Radio192007_PlaylistManager
        extends IntentService {

    /**
     * Static so the result outlives this service instance. Readers get it through
     * getCurrentPlaylist.
     */
    private static Playlist loadedPlaylist = null;

    /**
     * These fields are volatile because onStartCommand and onDestroy write them on the main thread
     * while onHandleIntent reads them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader = null;
    private volatile Playlist.PlaylistExpander expander = null;
    private volatile boolean cancelled = false;
    /**
     * In-memory copy of the last status passed to setStatus; the error and not-loaded broadcasts
     * send its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Radio192007_PlaylistManager() {
        super("Radio192007_PlaylistManager");
    }

    /**
     * Returns whatever the last successful load or expand, or setCurrentPlaylist, stored; it is
     * null before any of these.
     */
    static Playlist getCurrentPlaylist() {
        return(loadedPlaylist);
    }

    /**
     * Returns null unless the file was read, was neither cancelled nor failed, and is young
     * enough; the status is then FRESH. A stale, missing or unreadable file sets STALE, NOT_FOUND
     * or ERROR_LOADING. A failed read also sets ERROR_LOADING. A cancelled read leaves the status
     * as the caller set it.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before the read, so age is measured from the start of the
                // load. With the default one-day limit (86400000) and a timestamp two hours old,
                // age is 7200000, which is within the limit, so the playlist is FRESH. A limit of
                // zero or less turns the age check off, and a negative age (timestamp in the
                // future) counts as STALE.
                final long now = System.currentTimeMillis();
                loader.load(this, fileName);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    final long age = (now - loader.timestamp);
                    if ((maxAgeMillis <= 0) || ((age >= 0) && (age <= maxAgeMillis))) {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else
                        setStatus(PlaylistStatus.STALE);
                } else if (!loader.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the persisted status, so it works from any context even when no service instance is
     * running. It returns UNKNOWN when the key is absent, and valueOf throws
     * IllegalArgumentException if the stored string is not a constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = context.getSharedPreferences(
                "net.mivorio.dev622020.app687577.Radio192007.PlaylistManager", Context.MODE_PRIVATE);
        if ((sp != null) && sp.contains("STATUS"))
            status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    /**
     * STATUS is always sent from the current status field; FILENAME and PLAYLIST_ID are sent only
     * when they are non-null.
     */
    private void broadcastError(String filename, String saved_playlist_id) {
        Intent intent = new Intent();
        intent.setAction("net.mivorio.dev622020.app687577.Radio192007.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            intent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.FILENAME", filename);
        if (saved_playlist_id != null)
            intent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.PLAYLIST_ID", saved_playlist_id);
        sendBroadcast(intent);
    }

    static void setCurrentPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty filename, skips straight to ERROR_SAVING and an error
     * broadcast. On success the early return skips that error tail, and an IOException falls
     * through to it.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null)
                return;
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                Intent intent = new Intent();
                intent.setAction("net.mivorio.dev622020.app687577.Radio192007.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(intent);
                return;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit writes synchronously on the calling thread, so a getStatus call made right after this
     * one sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences sp = getSharedPreferences(
                "net.mivorio.dev622020.app687577.Radio192007.PlaylistManager", Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    static boolean isExpanding(ContextWrapper context) {
        return(getStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * The three predicates read the persisted status, not the instance field, so callers need no
     * service reference.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return( (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING) );
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return( (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING) );
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A pending or running loader is marked cancelled unless a save is in progress, so an
        // ongoing save is left to finish. A pending or running expander is always cancelled.
        if ((status != PlaylistStatus.SAVING) && (loader != null) &&
                (loader.isPending() || loader.isRunning()))
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if ((expander != null) && (expander.isPending() || expander.isRunning()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("net.mivorio.dev622020.app687577.Radio192007.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.FILENAME");
                // The default maximum age, 86400000 ms, is 24 hours.
                long maxAgeMillis = intent.getLongExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if ((filename != null) && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Any of the three cancellation signals routes the request to
                    // CANCELLED_LOADING. The expander checked here may be left over from an
                    // earlier EXPAND handled by this same instance.
                    if (!cancelled && ((loader == null) || !loader.isCancelled()) && ((expander == null) || !expander.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent intent2 = new Intent();
                                intent2.setAction("net.mivorio.dev622020.app687577.Radio192007.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                intent2.addCategory(Intent.CATEGORY_DEFAULT);
                                // Published before the broadcast, so receivers calling
                                // getCurrentPlaylist get the new playlist.
                                loadedPlaylist = playlist;
                                intent2.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.FILENAME", filename);
                                sendBroadcast(intent2);
                            }

                        } else {
                            // The status sent here is the one loadPlaylist set (STALE, NOT_FOUND
                            // or ERROR_LOADING), so receivers can tell why no playlist arrived.
                            Intent intent2 = new Intent();
                            intent2.setAction("net.mivorio.dev622020.app687577.Radio192007.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            intent2.addCategory(Intent.CATEGORY_DEFAULT);
                            intent2.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.STATUS", status.name());
                            intent2.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(intent2);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    // Reached when the FILENAME extra is missing or empty.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("net.mivorio.dev622020.app687577.Radio192007.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null;
                // This local snapshot shadows the static field, so the whole expand works on one
                // playlist even if setCurrentPlaylist replaces it meanwhile.
                final Playlist loadedPlaylist = Radio192007_PlaylistManager.loadedPlaylist;
                String saved_playlist_id = null;
                if (loadedPlaylist != null) {
                    // The id is kept for the error broadcasts, including those sent after the
                    // expand step.
                    saved_playlist_id = loadedPlaylist.id;

                    // All four array resource ids must be supplied; with the default 0, the
                    // getStringArray lookups below cannot find a resource.
                    final int filesResId = intent.getIntExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.FILENAME");
                    // An empty filename turns saving off. A null filename still honours the flag,
                    // and savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = ("".equals(filename) ? false : intent.getBooleanExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
                    // This flag is set by a CANCEL request that reached this instance's
                    // onStartCommand.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loadedPlaylist.id);
                        return;
                    } else {
                        if (loadedPlaylist != null) {
                            final Resources resources = getResources();
                            if (resources != null) {
                                expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.title);
                                if (expander != null) {
                                    final String[] filenames = resources.getStringArray(filesResId);
                                    final String[] titles = resources.getStringArray(titlesResId);
                                    final String[] descriptions = resources.getStringArray(descriptionsResId);
                                    final String[] types = resources.getStringArray(trackTypesResId);
                                    // The creator, info, annotation and image are copied from the
                                    // loaded playlist, so the expanded playlist keeps them.
                                    expander.creator = loadedPlaylist.creator;
                                    expander.info = loadedPlaylist.info;
                                    expander.annotation = loadedPlaylist.annotation;
                                    expander.image = loadedPlaylist.image;
                                    playlist = expander.expand(filenames, titles, descriptions, types).build();
                                }
                            }
                        }
                    }
                    // Not reached after a cancellation before expanding, which returned above.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, saved_playlist_id);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        if (playlist != null) {
                            Intent intent2 = new Intent();
                            intent2.setAction("net.mivorio.dev622020.app687577.Radio192007.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            intent2.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static field is set before sendBroadcast, so receivers that call
                            // getCurrentPlaylist get the expanded playlist.
                            Radio192007_PlaylistManager.loadedPlaylist = playlist;
                            intent2.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            sendBroadcast(intent2);
                        }

                        // The save runs after the expanded broadcast, moving the status from
                        // EXPANDED to SAVING and then to SAVED or ERROR_SAVING. A failed save
                        // leaves the expanded playlist in the static field.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, saved_playlist_id);
                    }
                } else {
                    // No playlist was loaded, so saved_playlist_id is still null and the error
                    // broadcast carries no id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, saved_playlist_id);
                }
            } else if ("net.mivorio.dev622020.app687577.Radio192007.PlaylistManager.action.SAVE".equals(action)) {
                // SAVE writes the static playlist; if none is loaded, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(loadedPlaylist, intent.getStringExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.FILENAME"));
            } else if ("net.mivorio.dev622020.app687577.Radio192007.PlaylistManager.action.CANCEL".equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread while the worker may still be inside a load or expand. It
        // marks the loader and expander cancelled, sets the flag the worker checks, and then calls
        // stopSelf. The super call still queues this CANCEL intent, which onHandleIntent ignores.
        if ((intent != null) && "net.mivorio.dev622020.app687577.Radio192007.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            if (loader != null)
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (expander != null)
                expander.cancel();
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
