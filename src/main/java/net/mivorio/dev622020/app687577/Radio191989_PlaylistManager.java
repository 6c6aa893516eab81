/*
 * Loads, expands and saves one shared playlist in response to LOAD, EXPAND, SAVE and CANCEL
 * intents, and reports each outcome by broadcast. Every work step records a status through
 * setStatus, which other components read back with the static getStatus helpers. The playlist
 * lives in a static field: LOAD and EXPAND replace it on success, while EXPAND and SAVE act on
 * whatever an earlier LOAD, EXPAND or setCurrentPlaylist left there. A CANCEL sets a flag and
 * stops the active loader or expander, and onHandleIntent checks both once the work returns.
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
 * Runs each intent one at a time on a worker thread. Status is mirrored into shared preferences so
 * other components can query it through getStatus without binding. CANCEL is acted on in
 * onStartCommand, on the main thread, while work may be running, which is why the shared fields
 * are volatile.
 */
public class Radio191989_PlaylistManager extends IntentService {
    /**
     * Replaced on every load and save; onStartCommand and onDestroy read it to cancel whatever
     * loader is current.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Static, so the playlist outlives each service instance and is shared with getCurrentPlaylist
     * and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * Set by a CANCEL in onStartCommand; LOAD and EXPAND test it after their work returns.
     */
    private volatile boolean cancelled = false;
    /**
     * In-memory copy of the last status, used for the STATUS extra in broadcasts; the
     * shared-preferences copy is the one other components read.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Radio191989_PlaylistManager() {
        // The name is given to the worker thread that runs onHandleIntent.
        super("Radio191989_PlaylistManager");
        
    }
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    /**
     * Returns a Playlist only when the load succeeds and is fresh enough. Otherwise it returns
     * null and leaves the reason in status. A maxAgeMillisecs of zero or less turns off the age
     * check.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        playlistLoader = new Playlist.PlaylistLoader();
    
        Playlist newPlaylist = null;
        if (playlistLoader != null) {
            try {
                // The clock is read before loading, so age is measured from the start of the load.
                long serverTime = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                // A cancelled load returns null without changing status, so status stays LOADING;
                // a failed one sets ERROR_LOADING. The caller checks for cancellation next.
                if(playlistLoader.isCancelled() || playlistLoader.isFailed()) {
                    // Cancelled or failed
                    if (!playlistLoader.isCancelled()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    long age = serverTime - playlistLoader.timestamp;
                    // Example with the default max age of 86,400,000 ms: a file stamped 90,000,000
                    // ms before serverTime has an age above the limit, so it is STALE and nothing
                    // is returned. A timestamp after serverTime gives a negative age and is also
                    // STALE.
                    if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // Only a fresh load builds a Playlist; a STALE result is dropped.
                        newPlaylist = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to report NOT_FOUND instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return newPlaylist;
    }

    /**
     * Reads the persisted status, so it works from any component without a service instance. It
     * gives UNKNOWN if no status was ever written, and valueOf throws if the stored name matches
     * no PlaylistStatus constant.
     */
    static PlaylistStatus getStatus(ContextWrapper wrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences pref = wrapper.getSharedPreferences("net.mivorio.dev622020.app687577.Radio191989.PlaylistManager", MODE_PRIVATE);
        if (pref != null) {
            if (pref.contains("STATUS")) {
                String statusName = pref.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusName);
            }
        }
        return status;
    }

    /**
     * Receivers read the STATUS extra to tell which failure happened; filename and playlist id are
     * added only when known.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("net.mivorio.dev622020.app687577.Radio191989.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) broadcastIntent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null) broadcastIntent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        sendBroadcast(broadcastIntent);
    }
    
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    
    /**
     * A null playlist or a null or empty filename skips the save and falls through to ERROR_SAVING
     * plus an error broadcast. An IOException from save ends the same way.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && ! "".equals(filename)) { 
            setStatus(PlaylistStatus.SAVING);        
            playlistLoader = new Playlist.PlaylistLoader(playlist);

            if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("net.mivorio.dev622020.app687577.Radio191989.PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(broadcastIntent);
                // Returning here keeps a successful save from reaching the error tail below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
    
    /**
     * Updates the in-memory field first, so a broadcast built right after this carries the new
     * status.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences pref = getSharedPreferences("net.mivorio.dev622020.app687577.Radio191989.PlaylistManager", MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                // commit writes synchronously, so a getStatus called right after this sees the
                // new value.
                editor.commit();
            }
        }
    }

    /**
     * These predicates read the persisted status, so they reflect the last step any instance
     * recorded.
     */
    static boolean isExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = getStatus(wrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = getStatus(wrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = getStatus(wrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
    }
    
    /**
     * A loader that is saving is left alone, but a pending or running load is marked cancelled
     * through its state. A pending or running expander is cancelled.
     */
    @Override
    public void onDestroy() {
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
        // A null intent is ignored.
        if (intent != null) {
            final String action = intent.getAction();
            Intent broadcastIntent;

            if ("net.mivorio.dev622020.app687577.Radio191989.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is stored before any work starts, so isLoadingOrExpanding is true for
                // the whole load.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.FILENAME");
                // The default max age is 24 hours, 24 × 60 × 60 × 1000 = 86,400,000 ms.
                long maxAgeMillisecs = intent.getLongExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);
                Playlist newPlaylist = null;

                if (filename != null && ! "".equals(filename)) {
                    newPlaylist = loadPlaylist(filename, maxAgeMillisecs);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                
                // Cancellation is checked three ways, through the flag, the loader state and the
                // expander, and each one ends as CANCELLED_LOADING with an error broadcast. A
                // cancelled result is never published.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                } else if (playlistLoader != null && playlistLoader.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                } else if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                } 
                
                if (newPlaylist != null) {
                    if (newPlaylist != null) {
                        broadcastIntent = new Intent();
                        broadcastIntent.setAction("net.mivorio.dev622020.app687577.Radio191989.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is set before the broadcast, so a receiver calling
                        // getCurrentPlaylist gets the new playlist. Status stays FRESH.
                        currentPlaylist = newPlaylist;
                        broadcastIntent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(broadcastIntent);
                    }
                } else {
                    broadcastIntent = new Intent();
                    broadcastIntent.setAction("net.mivorio.dev622020.app687577.Radio191989.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Status here says why nothing loaded: STALE, NOT_FOUND or ERROR_LOADING.
                    broadcastIntent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.STATUS", status.name());
                    broadcastIntent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(broadcastIntent);
                }
            } else if ("net.mivorio.dev622020.app687577.Radio191989.PlaylistManager.action.EXPAND".equals(action)) {
                // EXPAND works on the playlist already in currentPlaylist and builds a new one
                // from four parallel string-array resources.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = currentPlaylist;
                Playlist expandedPlaylist = null;
                // A missing resource id defaults to 0.
                int filesResourceId = intent.getIntExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResourceId = intent.getIntExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResourceId = intent.getIntExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResourceId = intent.getIntExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String filename = intent.getStringExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.FILENAME");
                // An empty filename turns off save-after-expand. A null filename still reads the
                // flag, and savePlaylist then reports ERROR_SAVING.
                boolean saveAfterExpand = "".equals(filename) ? false : intent.getBooleanExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // The id is taken here so that the error broadcasts below can name the playlist
                // being expanded.
                String playlistId = playlist.id;
                
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                } else if (playlist != null) {
                    // Expand playlist
                    Resources resources = getResources();
                    if (resources != null) {
                        // The expander starts from the source playlist's id and title, and its
                        // other metadata is copied below so the expanded playlist keeps it.
                        playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                        if (playlistExpander != null) {
                            String[] files = resources.getStringArray(filesResourceId);
                            String[] titles = resources.getStringArray(titlesResourceId);
                            String[] descriptions = resources.getStringArray(descriptionsResourceId);
                            String[] trackTypes = resources.getStringArray(trackTypesResourceId);
                            playlistExpander.annotation = playlist.annotation;
                            playlistExpander.image = playlist.image;
                            playlistExpander.creator = playlist.creator;
                            playlistExpander.info = playlist.info;
                            // The four arrays are passed exactly as read from resources; expand
                            // fills the expander and build produces the new Playlist.
                            expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // Cancellation is tested before success, so a cancelled expansion never replaces
                // currentPlaylist, even if a result was built.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    if (expandedPlaylist != null) {
                        broadcastIntent = new Intent();
                        broadcastIntent.setAction("net.mivorio.dev622020.app687577.Radio191989.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // As with LOAD, the playlist is published before the broadcast goes out.
                        currentPlaylist = expandedPlaylist;
                        broadcastIntent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                        sendBroadcast(broadcastIntent);
                    }
                    // A save here moves status from EXPANDED through SAVING to SAVED or
                    // ERROR_SAVING, and sends its own broadcast.
                    if (saveAfterExpand) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if ("net.mivorio.dev622020.app687577.Radio191989.PlaylistManager.action.SAVE".equals(action)) {
                // SAVING is stored before savePlaylist, so a call with a null playlist or filename
                // still passes through SAVING before ending at ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist, filename);
            } else if ("net.mivorio.dev622020.app687577.Radio191989.PlaylistManager.action.CANCEL".equals(action)) {
                // Do nothing because it is handled in onStartCommand() 
            }
        }
    }

    /**
     * Runs on the main thread when the intent arrives, before it is queued. That lets a CANCEL act
     * on a LOAD or EXPAND already running on the worker thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null)
        {
            final String action = intent.getAction();
            if ("net.mivorio.dev622020.app687577.Radio191989.PlaylistManager.action.CANCEL".equals(action))
            {
                // The flag is raised first, so a worker that finishes between these steps still
                // sees the cancellation.
                cancelled = true;
                
                if (playlistLoader != null) 
                {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null)
                {
                    playlistExpander.cancel();
                }
                // stopSelf ends the service, and onDestroy then cancels any pending loader or
                // expander as well.
                this.stopSelf();
            }
        }
        // The super call still queues the CANCEL intent; onHandleIntent then receives it and does
        // nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
