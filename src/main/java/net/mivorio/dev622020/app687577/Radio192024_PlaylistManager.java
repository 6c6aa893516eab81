/*
 * Serves playlist requests sent as LOAD, EXPAND, SAVE or CANCEL intents. onHandleIntent runs the
 * first three one at a time on the worker thread. onStartCommand acts on CANCEL right away on the
 * main thread: it raises the cancelled flag and marks the current loader and expander cancelled.
 * Results go out as broadcasts, and the playlist itself lives in the static currentPlaylist, which
 * a successful load or expansion replaces and a save reads. Every step also writes its status to a
 * private preferences file, so the static is* helpers can check progress from any Context, and an
 * EXPAND can chain into a save of the expanded playlist.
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
 * IntentService that loads, expands and saves the shared current playlist, one intent at a time on
 * its worker thread. Each step is recorded with setStatus, so other components can poll progress
 * through getStatus.
 */
public class Radio192024_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives each service instance and is shared with callers of
     * getCurrentPlaylist. It changes only through setCurrentPlaylist, on a successful load or
     * expansion or from outside.
     */
    private static Playlist currentPlaylist;
    /**
     * In-memory copy of the last setStatus value. It is volatile because onDestroy reads it on the
     * main thread while the worker writes it; broadcastError sends this copy, not the stored one.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader; // this is only used when saving or loading
    private volatile Playlist.PlaylistExpander expander; // this is only used when expanding
    /**
     * Set only by a CANCEL in onStartCommand and never reset, so every later LOAD or EXPAND
     * handled by the same instance ends as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * The name is handed to IntentService for its worker thread.
     */
    public Radio192024_PlaylistManager() {
        super("Radio192024_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns null unless the file loads and is fresh enough. A missing file gives NOT_FOUND, an
     * IOException gives ERROR_LOADING and a too-old file gives STALE. If the loader reports
     * cancellation, p stays null and the status is left as the caller set it; if it reports an
     * error, p stays null and the status is ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMs) {
        Playlist p = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before the read, so time spent loading does not count toward
                // the playlist's age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    long playlistAge = now - loader.timestamp;
                    // A maxAgeMs of zero or less turns the age check off, and a timestamp in the
                    // future (negative age) counts as stale. For example, with a one-day limit of
                    // 86400000 and an age of 90000000, the result is STALE.
                    if (maxAgeMs > 0 && (playlistAge < 0 || playlistAge > maxAgeMs)) {
                        setStatus(PlaylistStatus.STALE);
                        // p stays null
                    } else {
                        p = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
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
        return p;
    }

    /**
     * Reads the file that setStatus writes, so any component holding a Context sees the worker's
     * last recorded step. Returns UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus getStatus(ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = cw.getSharedPreferences("net.mivorio.dev622020.app687577.Radio192024.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS")) {
            // The stored string must be a PlaylistStatus constant name; Enum.valueOf throws
            // IllegalArgumentException otherwise.
            status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Sends the ERROR action carrying the status field's current name, so setStatus must run
     * before this call for receivers to see the right cause.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent imm = new Intent();
        imm.setAction("net.mivorio.dev622020.app687577.Radio192024.PlaylistManager.broadcast.ERROR");
        imm.addCategory(Intent.CATEGORY_DEFAULT);
        imm.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.STATUS", status.name());
        // The filename and playlist-id extras are added only when non-null, so receivers must
        // treat both as optional.
        if (filename != null) {
            imm.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            imm.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(imm);
    }


    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename fails at once with ERROR_SAVING and an error
     * broadcast, and leaves loader untouched. On success the status goes SAVING, then SAVED,
     * followed by a PLAYLIST_SAVED broadcast carrying the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // SAVING is recorded before loader is replaced; onDestroy checks this status and leaves
        // the loader alone, so a save in progress is not marked cancelled.
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader != null) {
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent imm = new Intent();
                imm.setAction("net.mivorio.dev622020.app687577.Radio192024.PlaylistManager.broadcast.PLAYLIST_SAVED");
                imm.addCategory(Intent.CATEGORY_DEFAULT);
                imm.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(imm);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * commit() writes synchronously, so a getStatus call made after this returns already sees the
     * new value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        // The field is updated before the write so that broadcastError, which reads the field,
        // reports this same value.
        status = newStatus;
        SharedPreferences preferences = getSharedPreferences("net.mivorio.dev622020.app687577.Radio192024.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    static boolean isExpanding(ContextWrapper cw) {
        return (getStatus(cw) == PlaylistStatus.EXPANDING);
    }

    /**
     * These helpers read the stored status, so they return true only while the last recorded step
     * is one of the listed states; any later status makes them false.
     */
    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus ps = getStatus(cw);
        return ((ps == PlaylistStatus.LOADING) || (ps == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus ps = getStatus(cw);
        return ((ps == PlaylistStatus.SAVING) || (ps == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is skipped here, so a save is not cut short when the service is
        // destroyed; a pending or running load is flagged CANCELLED directly through its state
        // field.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        // An expander is cancelled whatever the status is.
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService can deliver a null intent, which is ignored.
        if (intent != null) {
            String action = intent.getAction();

            if ("net.mivorio.dev622020.app687577.Radio192024.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is recorded before the filename is checked, so pollers see the request
                // as started even when it fails at once.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.FILENAME");
                // Without the extra, the age limit defaults to 86400000 ms, which is 24 hours.
                long maxAgeMs = intent.getLongExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMs);
                    // A CANCEL that arrived before or during the load turns the result into
                    // CANCELLED_LOADING even if the file was read, and currentPlaylist is left as
                    // it was.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent imm = new Intent();
                                imm.setAction("net.mivorio.dev622020.app687577.Radio192024.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                imm.addCategory(Intent.CATEGORY_DEFAULT);
                                // The new playlist is stored before the broadcast is sent, so a
                                // receiver calling getCurrentPlaylist already gets it.
                                setCurrentPlaylist(playlist);
                                imm.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.FILENAME", filename);
                                sendBroadcast(imm);
                            }
                        } else {
                            Intent imm = new Intent();
                            imm.setAction("net.mivorio.dev622020.app687577.Radio192024.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            imm.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status here is STALE, NOT_FOUND or ERROR_LOADING.
                            imm.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.STATUS", status.name());
                            imm.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(imm);
                        }
                    }
                }
            } else if ("net.mivorio.dev622020.app687577.Radio192024.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // currentPlaylist may be null here if no playlist has been loaded; expanding then fails.
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    String playlistId = playlist.id;
                    // Each of the four ids must name a string-array resource; a missing extra
                    // gives 0, and Resources.getStringArray throws NotFoundException for that id,
                    // which is not caught here.
                    int filesId = intent.getIntExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesId = intent.getIntExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descsId = intent.getIntExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int typesId = intent.getIntExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.FILENAME");
                    // False when the flag is absent or the filename is empty. A null filename
                    // passes this test, and savePlaylist then rejects it with ERROR_SAVING.
                    boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
                    Playlist expanded;
                    // Checked before any resources are read; the method returns without touching
                    // currentPlaylist.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        expanded = null;
                        return;
                    } else if (playlist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The expander is kept in the field before expanding, so
                            // onStartCommand or onDestroy can cancel it while it runs on this
                            // thread.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (expander != null) {
                                String[] tracks = res.getStringArray(filesId);
                                String[] titles = res.getStringArray(titlesId);
                                String[] descs = res.getStringArray(descsId);
                                String[] types = res.getStringArray(typesId);
                                Playlist.PlaylistExpander builder = expander;
                                // The id and title go to the constructor; annotation, image,
                                // creator and info are copied here so the expanded playlist keeps
                                // the source's metadata.
                                builder.annotation = playlist.annotation;
                                builder.image = playlist.image;
                                builder.creator = playlist.creator;
                                builder.info = playlist.info;
                                expanded = builder.expand(tracks, titles, descs, types).build();
                            } else {
                                expanded = null;
                            }
                        } else {
                            expanded = null;
                        }
                    } else {
                        expanded = null;
                    }
                    // Cancellation is tested before the result, so a cancelled run reports
                    // CANCELLED_EXPANDING even when build returned a playlist, and currentPlaylist
                    // is not replaced.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (expanded != null) {
                            Intent imm = new Intent();
                            imm.setAction("net.mivorio.dev622020.app687577.Radio192024.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            imm.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before broadcasting so receivers read the expanded playlist.
                            setCurrentPlaylist(expanded);
                            imm.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                            sendBroadcast(imm);
                        }
                        // The save runs after the EXPANDED broadcast, so the status then moves on
                        // to SAVING and ends at SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expanded, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("net.mivorio.dev622020.app687577.Radio192024.PlaylistManager.action.SAVE".equals(action)) {
                // Recorded here even though savePlaylist may immediately replace it with
                // ERROR_SAVING when its arguments are invalid.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.FILENAME");
                // Saves whatever currentPlaylist holds at this moment; null gives ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if ("net.mivorio.dev622020.app687577.Radio192024.PlaylistManager.action.CANCEL".equals(action)) {
                // nothing to do
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if ("net.mivorio.dev622020.app687577.Radio192024.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
                // The worker tests this flag only between steps; the state changes below are how a
                // load or expansion already in progress finds out.
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // Every intent, CANCEL included, still goes to the superclass, which queues it for
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}
