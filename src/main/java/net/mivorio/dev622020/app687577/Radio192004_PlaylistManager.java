/*
 * Background service that loads, expands and saves a playlist on the IntentService worker thread,
 * driven by LOAD, EXPAND, SAVE and CANCEL intents. onHandleIntent dispatches each action, keeps
 * the result in the static currentPlaylist, and reports outcomes through broadcasts with filename,
 * playlist id or status extras. Every state change goes through setStatus, which writes the status
 * to a volatile field and to private SharedPreferences, so the static getStatus helpers can read
 * it from any context. CANCEL is intercepted in onStartCommand, which flags the running loader and
 * expander so the queued work sees the cancel.
 */
package net.mivorio.dev622020.app687577;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio192004_PlaylistManager extends IntentService {

    /**
     * Last status set by setStatus; broadcastError and the not-loaded broadcast send its name, so
     * it must be set before they run.
     */
    private volatile PlaylistStatus status=PlaylistStatus.UNKNOWN;
    /**
     * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
     * thread, hence volatile; nothing in this class resets it to false.
     */
    private volatile boolean cancelled;
    /**
     * Loader or saver of the current job, kept in a field so onStartCommand and onDestroy can mark
     * it CANCELLED while it runs.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Static, so it outlives each service instance and is shared through getCurrentPlaylist and
     * setCurrentPlaylist; in this service it is replaced only after a successful load or expand.
     */
    private static Playlist currentPlaylist;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    public Radio192004_PlaylistManager() {
        super("Radio192004_PlaylistManager");
    }


    /**
     * Returns the playlist only when it is fresh; otherwise returns null, leaving the reason in
     * status (NOT_FOUND, STALE or ERROR_LOADING), or leaving LOADING unchanged when the loader was
     * cancelled.
     */
    private Playlist loadPlaylist(String pathAndFilename, long maxAge) { // milliseconds
        Playlist pl = null;
        playlistFile = new Playlist.PlaylistLoader();
        if (playlistFile != null) {
            try {
                final long startTime = System.currentTimeMillis();
                playlistFile.load(this, pathAndFilename);
                // A cancelled loader leaves the status at LOADING; the caller checks for
                // cancellation afterwards. A failed loader sets ERROR_LOADING.
                if (playlistFile.isCancelled() || playlistFile.isFailed()) {
                    if (!playlistFile.isCancelled()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    // Age is measured from the start of this load. Example: with the default
                    // maxAge of 86400000 ms, a file stamped 90000000 ms before start is STALE and
                    // one stamped 3600000 ms before is FRESH; a timestamp after start gives a
                    // negative age and is STALE, and a maxAge of 0 or less accepts any age.
                    final long age = (startTime - playlistFile.timestamp);
                    if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                        pl = playlistFile.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException fex) {
                // FileNotFoundException must be caught before IOException because it is a subclass
                // of it.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioex) {
                ioex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return pl;
    }

    static boolean isExpanding(ContextWrapper c) {
        return (getStatus(c) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper c) {
        final PlaylistStatus status = getStatus(c);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper c) {
        final PlaylistStatus status = getStatus(c);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    static PlaylistStatus getStatus(ContextWrapper c) {
        SharedPreferences prefs;
        PlaylistStatus value = PlaylistStatus.UNKNOWN;

        // Same preferences file and key that setStatus writes; valueOf throws
        // IllegalArgumentException if the stored text is not a PlaylistStatus name.
        prefs = c.getSharedPreferences("net.mivorio.dev622020.app687577.Radio192004.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                value = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }

        return value;
    }

    /**
     * The status extra tells receivers which step failed; the filename and playlist id extras are
     * added only when non-null.
     */
    private void broadcastError(final String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("net.mivorio.dev622020.app687577.Radio192004.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(intent);
    }

    static void setCurrentPlaylist(Playlist pl) {
        currentPlaylist = pl;
    }


    /**
     * A null playlist or a null or empty filename fails at once with ERROR_SAVING; otherwise
     * status goes SAVING, then SAVED with a PLAYLIST_SAVED broadcast, or ERROR_SAVING with an
     * ERROR broadcast if the write throws.
     */
    private void savePlaylist(Playlist pl, String pathAndFilename) {
        if ((pl == null) || (pathAndFilename == null) || ("".equals(pathAndFilename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(pathAndFilename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            playlistFile = new Playlist.PlaylistLoader(pl);
            if (playlistFile == null) {
                return;
            }
            try {
                playlistFile.save(this, pathAndFilename);

                setStatus(PlaylistStatus.SAVED);

                Intent intent = new Intent();
                intent.setAction("net.mivorio.dev622020.app687577.Radio192004.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.FILENAME", pathAndFilename);
                sendBroadcast(intent);
            } catch (IOException ioex) {
                ioex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(pathAndFilename, null);
            }
        }
    }

    private void setStatus(final PlaylistStatus s) {
        SharedPreferences prefs;
        SharedPreferences.Editor prefsEditor;
        status = s;

        prefs = getSharedPreferences("net.mivorio.dev622020.app687577.Radio192004.PlaylistManager", MODE_PRIVATE);

        if (prefs != null) {
            prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("STATUS", status.name());
                // commit writes synchronously, so a getStatus call made right after sees the new
                // value.
                prefsEditor.commit();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A pending or running loader is marked cancelled unless a save is in progress, so an
        // unfinished save is not flagged as cancelled; a pending or running expander is cancelled
        // in every case.
        if ((status != PlaylistStatus.SAVING) && (playlistFile != null) &&
            (playlistFile.isPending() || playlistFile.isRunning())) {
            playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((playlistExpander != null) && 
                (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist pl = null;

        if (intent != null) {
            final String action = intent.getAction();
            // Status becomes LOADING first so isLoadingOrExpanding reports true for the whole
            // load; maxAge defaults to one day (86400000 ms) when the extra is absent.
            if ("net.mivorio.dev622020.app687577.Radio192004.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String pathAndFilename = intent.getStringExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.FILENAME");
                final long maxAge = intent.getLongExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

                if ((pathAndFilename != null) && (!"".equals(pathAndFilename))) {
                    pl = loadPlaylist(pathAndFilename, maxAge);

                    // Cancellation is checked before the result, so a cancel that arrives after
                    // the file was read still ends as CANCELLED_LOADING and the loaded playlist is
                    // dropped.
                    if (cancelled ||
                        ((playlistFile != null) && playlistFile.isCancelled()) ||
                        ((playlistExpander != null) && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(pathAndFilename, null);
                    } else if (pl != null) {
                        // Successfully loaded a playlist
                        if (pl != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("net.mivorio.dev622020.app687577.Radio192004.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static playlist is replaced before sending, so receivers calling
                            // getCurrentPlaylist get the new one.
                            currentPlaylist = pl;
                            broadcastIntent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.FILENAME", pathAndFilename);
                            sendBroadcast(broadcastIntent);
                        }
                    } else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("net.mivorio.dev622020.app687577.Radio192004.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the status loadPlaylist left, such as STALE or NOT_FOUND, so
                        // receivers can tell an old file from a missing one.
                        broadcastIntent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.STATUS", status.name());
                        broadcastIntent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.FILENAME", pathAndFilename);
                        sendBroadcast(broadcastIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(pathAndFilename, null);
                }
            } else if ("net.mivorio.dev622020.app687577.Radio192004.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                pl = Radio192004_PlaylistManager.getCurrentPlaylist();

                if (pl != null) {
                    String playlistId = pl.id;
                    int filesResId = intent.getIntExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String saveFilename = intent.getStringExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.FILENAME");
                    boolean saveAfter = false;

                    // A null filename also passes this test; savePlaylist then ends with
                    // ERROR_SAVING.
                    if (!"".equals(saveFilename)) {
                        saveAfter = intent.getBooleanExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    }

                    if (cancelled) {
                        pl = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (pl != null) {
                        final Resources res = getResources();

                        if (res != null) {
                            playlistExpander = new Playlist.PlaylistExpander(pl.id, pl.title);
                            if (playlistExpander != null) {
                                final String[] files = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(descriptionsResId);
                                final String[] tracks = res.getStringArray(trackTypesResId);
                                // The expander gets only id and title from its constructor, so the
                                // other metadata is copied over before expand and build produce
                                // the new Playlist.
                                playlistExpander.creator = pl.creator;
                                playlistExpander.info = pl.info;
                                playlistExpander.annotation = pl.annotation;
                                playlistExpander.image = pl.image;
                                pl = playlistExpander.expand(files, titles, descriptions, tracks).build();
                            } else {
                                pl = null;
                            }
                        } else {
                            pl = null;
                        }
                    }

                    if ((playlistExpander != null) && playlistExpander.isCancelled()) {
                        // The expander was cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (pl != null) {
                        // Successfully expanded a playlist
                        setStatus(PlaylistStatus.EXPANDED);
                        if (pl != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("net.mivorio.dev622020.app687577.Radio192004.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = pl;
                            broadcastIntent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.PLAYLIST_ID", pl.id);
                            sendBroadcast(broadcastIntent);
                        }
                        // Saving follows the EXPANDED broadcast, so status moves on to SAVING and
                        // then SAVED or ERROR_SAVING.
                        if (saveAfter && (pl != null)) {
                            savePlaylist(pl, saveFilename);
                        }
                    } else if (!cancelled) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("net.mivorio.dev622020.app687577.Radio192004.PlaylistManager.action.SAVE".equals(action)) {
                // Writes whatever the static current playlist holds; a null playlist ends in
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.FILENAME");
                savePlaylist(Radio192004_PlaylistManager.getCurrentPlaylist(), filename);
            } else if ("net.mivorio.dev622020.app687577.Radio192004.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a CANCEL reaches the job
        // already running on the worker thread; the intent is still passed to super and later
        // reaches onHandleIntent, which does nothing with it.
        if ((intent != null) && ("net.mivorio.dev622020.app687577.Radio192004.PlaylistManager.action.CANCEL".equals(intent.getAction()))) {
            cancelled = true;
            if (playlistFile != null) {
                playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if (playlistExpander != null) {
                playlistExpander.cancel();
            }

            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
