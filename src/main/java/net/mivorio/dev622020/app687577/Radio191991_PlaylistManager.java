/*
 * Runs playlist load, expand and save requests one at a time on a worker thread, while a cancel
 * request takes effect on the main thread as soon as it arrives. Each outcome is announced by a
 * broadcast and recorded as a status name in shared preferences, which other components read
 * through the static helpers at the end. The playlist that was loaded or expanded is kept in a
 * static field, and an expand request works on that playlist. The cancel flag and the active
 * loader and expander are volatile fields shared between the main thread and the worker.
 */
package net.mivorio.dev622020.app687577;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * As an IntentService, onHandleIntent runs each queued intent in turn on one background thread,
 * while onStartCommand and onDestroy run on the main thread.
 */
public class Radio191991_PlaylistManager extends IntentService {

    /**
     * Set by the worker for both loading and saving, and read on the main thread so a cancel or
     * onDestroy can stop it.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Static, so the playlist outlives the service instance, which stops itself once its queue is
     * empty.
     */
    private static Playlist currentPlaylist;
    /**
     * Mirrored into shared preferences by setStatus, where getStatus reads it from other
     * components.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a cancel request and never cleared, so it also affects every later request that
     * the same instance handles.
     */
    private volatile boolean cancelled;


    public Radio191991_PlaylistManager() {
        super("Radio191991_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Handled here rather than in onHandleIntent because there it would wait in the queue
            // behind the request it is meant to stop.
            if ("net.mivorio.dev622020.app687577.Radio191991.PlaylistManager.action.CANCEL".equals(action) ) {
                cancelled = true;
                if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null) expander.cancel();
                stopSelf();
            }
        }
        // The cancel intent is still passed on and queued, and it later reaches the empty CANCEL
        // branch of onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is left to finish so the file is written, while a pending or
        // running load is cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning()))
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // An expansion is cancelled whatever the status.
        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("net.mivorio.dev622020.app687577.Radio191991.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.FILENAME");
                // Without the extra, a saved playlist older than one day counts as stale.
                final long maxAge = intent.getLongExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                // A missing or empty filename gives ERROR_LOADING, and the error broadcast carries
                // that filename.
                if (filename != null && !"".equals(filename)) {
                    Playlist loadedPlaylist = loadPlaylist(filename, maxAge);
                    // Checking all three covers a cancel that came before the loader existed, when
                    // only the flag is set, and a cancel set on the loader or expander.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (loadedPlaylist != null) {
                            if (loadedPlaylist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction("net.mivorio.dev622020.app687577.Radio191991.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The current playlist is set before the broadcast goes out, so
                                // receivers that call getCurrentPlaylist see the new one; the
                                // status stays FRESH from loadPlaylist.
                                setCurrentPlaylist(loadedPlaylist);
                                broadcastIntent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.FILENAME", filename);
                                sendBroadcast(broadcastIntent);
                            }
                        } else {
                            // Reached when loadPlaylist returned null without a cancel.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("net.mivorio.dev622020.app687577.Radio191991.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Status tells receivers why loading failed: STALE, NOT_FOUND or
                            // ERROR_LOADING.
                            broadcastIntent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.STATUS", status.name());
                            broadcastIntent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(broadcastIntent);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("net.mivorio.dev622020.app687577.Radio191991.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlistToExpand = getCurrentPlaylist();
                if (playlistToExpand != null) {
                    final String playListId = playlistToExpand.id;
                    // All four ids must be supplied, because 0 is not a valid resource id and
                    // getStringArray throws for it.
                    final int filesResId = intent.getIntExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.FILENAME");
                    // A null filename also passes this check; if saving is requested, savePlaylist
                    // then rejects it with ERROR_SAVING.
                    boolean saveAfterExpanding = false;
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    }

                    Playlist expandedPlaylist = null;
                    // When the flag is already set, no expander is built and expandedPlaylist
                    // stays null.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                    } else if (playlistToExpand != null) {
                        Resources myResources = getResources();
                        if (myResources != null) {
                            expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
                            if (expander != null) {
                                String[] files = myResources.getStringArray(filesResId);
                                String[] titles = myResources.getStringArray(titlesResId);
                                String[] descriptions = myResources.getStringArray(descriptionsResId);
                                String[] trackTypes = myResources.getStringArray(trackTypesResId);
                                // The metadata is copied so the expanded playlist keeps the
                                // source playlist's.
                                expander.creator = playlistToExpand.creator;
                                expander.info = playlistToExpand.info;
                                expander.annotation = playlistToExpand.annotation;
                                expander.image = playlistToExpand.image;
                                // Expansion builds a new playlist from the four arrays, using the
                                // source playlist's id and title.
                                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel during expansion is reported as CANCELLED_EXPANDING even if expand
                    // still returned a playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playListId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("net.mivorio.dev622020.app687577.Radio191991.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(expandedPlaylist);
                            broadcastIntent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            sendBroadcast(broadcastIntent);
                        }
                        // Saving runs on the same worker thread after the EXPANDED broadcast, so
                        // the status moves on to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else if (!cancelled) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playListId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("net.mivorio.dev622020.app687577.Radio191991.PlaylistManager.action.SAVE".equals(action)) {
                // Saves whatever getCurrentPlaylist returns; a null playlist or an empty filename
                // ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.FILENAME");
                savePlaylist(getCurrentPlaylist(), filename);
            } else if ("net.mivorio.dev622020.app687577.Radio191991.PlaylistManager.action.CANCEL".equals(action) ) {
            /*
            The cancel command is handled in onStartCommand,
            so this else clause is just for completion.
             */
            }
        }
    }

    /**
     * Returns the playlist only when the load was neither cancelled nor failed and the file's age
     * is within maxAge; otherwise it returns null and sets a status that says why. For example,
     * with now at 10,000,000 and a timestamp of 9,000,000, the age is 1,000,000 ms, which is
     * within the one-day default of 86,400,000, so the result is FRESH.
     */
    private Playlist loadPlaylist(final String filename, final long maxAge) {
        Playlist loadedPlaylist = null;
        long lastModifiedTime;
        long now;
        // Stored in the field so onStartCommand and onDestroy can cancel the load while it runs.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading, so the time spent reading the file does not
                // count toward the age.
                now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    lastModifiedTime = now - loader.timestamp;
                    // A maxAge of zero or less turns off the age check, and a timestamp later than
                    // now gives a negative age, which counts as STALE.
                    if (maxAge <= 0 || (lastModifiedTime >= 0 && lastModifiedTime <= maxAge)) {
                        loadedPlaylist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (!loader.isCancelled()) {
                    // A cancelled loader leaves the status at LOADING, and onHandleIntent then
                    // sets CANCELLED_LOADING.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException ex) {
                // FileNotFoundException is caught before IOException because it is a subclass.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return loadedPlaylist;
    }

    private void savePlaylist(final Playlist playlistToSave, final String filename) {
        final Playlist.PlaylistLoader saver;
        if (playlistToSave == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Stored in the shared loader field, so onDestroy can see that a save is running and
            // leave it alone.
            loader = new Playlist.PlaylistLoader(playlistToSave);
            saver = loader;
            if (saver != null) {
                try {
                    saver.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("net.mivorio.dev622020.app687577.Radio191991.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(broadcastIntent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * The STATUS extra carries whatever status is current, so callers must call setStatus before
     * broadcastError.
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("net.mivorio.dev622020.app687577.Radio191991.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) broadcastIntent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null) broadcastIntent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        sendBroadcast(broadcastIntent);
    }

    private void setStatus(final PlaylistStatus newStatus) {
        status = newStatus;
        // also store in prefs
        SharedPreferences prefs = getSharedPreferences("net.mivorio.dev622020.app687577.Radio191991.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    // static convenience methods to encapsulate the serialized prefs access

    static PlaylistStatus getStatus(final ContextWrapper cw) {
        // Gives UNKNOWN when nothing has been stored yet; valueOf throws if the stored string is
        // not a constant name, and setStatus stores only constant names.
        PlaylistStatus myStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = cw.getSharedPreferences("net.mivorio.dev622020.app687577.Radio191991.PlaylistManager", MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            String status = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            myStatus = PlaylistStatus.valueOf(status);
        }
        return myStatus;
    }

    static boolean isExpanding(final ContextWrapper cw) {
        return getStatus(cw) == PlaylistStatus.EXPANDING;
    }

    /**
     * Lets a caller check whether the current playlist may be about to change before it acts on
     * it.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper cw) {
        final PlaylistStatus status = getStatus(cw);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper cw) {
        final PlaylistStatus status = getStatus(cw);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist () { return currentPlaylist; }
    /**
     * Also called from outside the service, and any caller that replaces the playlist changes what
     * the next expand or save works on.
     */
    static void setCurrentPlaylist (final Playlist playlist) { Radio191991_PlaylistManager.currentPlaylist = playlist; }
}
