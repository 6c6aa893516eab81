/*
 * Runs playlist work as an IntentService: LOAD, EXPAND and SAVE intents are handled one at a time
 * on the worker thread in onHandleIntent, while CANCEL is acted on at once in onStartCommand on
 * the main thread. A successful LOAD or EXPAND stores its result in the static currentPlaylist,
 * which EXPAND reads and SAVE writes to a file, so those two depend on an earlier LOAD, EXPAND or
 * setCurrentPlaylist. Each step records its PlaylistStatus in private SharedPreferences, which the
 * static getStatus and isXxx helpers read without a service instance. Outcomes go out as
 * broadcasts carrying the filename, playlist id or status name as extras.
 */
package net.mivorio.dev622020.app687577;

import static net.mivorio.dev622020.app687577.PlaylistStatus.*;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/*
 * Responsible for some of the steps to create a complete current playlist.
 */
public class Radio191982_PlaylistManager extends IntentService {
    /**
     * Kept in fields rather than locals so onStartCommand and onDestroy, on the main thread, can
     * cancel the work the worker thread is running; volatile makes those cross-thread writes
     * visible.
     */
    private volatile Playlist.PlaylistLoader    loader;
    private volatile Playlist.PlaylistExpander  expander;
    /**
     * Set only by CANCEL and never cleared, so LOAD or EXPAND intents handled later by the same
     * instance report cancellation.
     */
    private volatile boolean                    cancelled;
    
    /**
     * In-memory copy of the persisted status; broadcastError and the PLAYLIST_NOT_LOADED broadcast
     * read this field, not the preference.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN; 
    
    /**
     * Static, so it outlives each service instance and is shared with callers of
     * getCurrentPlaylist and setCurrentPlaylist for as long as the process lives.
     */
    private static Playlist currentPlaylist;
    
    /**
     * 1 × 24 × 60 × 60 × 1000 = 86,400,000 ms; the default MAX_AGE_MILLISECS for LOAD.
     */
    public static final long ONE_DAY  = 1 * 24 * 60 * 60 * 1000;
    
    public Radio191982_PlaylistManager() {
        super("Radio191982_PlaylistManager");
    }
    
    /**
     * Returns null until a LOAD or EXPAND succeeds or setCurrentPlaylist is called.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    /**
     * Returns null when the file is missing, unreadable, stale, or the loader reports cancelled or
     * failed. On cancel the status is left as the caller set it; a failure sets ERROR_LOADING. A
     * maxAgeMillis of 0 or less disables the age check.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        // Replaces any earlier loader so a CANCEL arriving during this load reaches the current
        // one.
        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return null;
        }
        try {
            // Read before the load, so the file's age is measured from when loading began.
            long curmillis = System.currentTimeMillis();
            loader.load(this, filename);
            if (loader.isCancelled() || loader.isFailed()) {
                // no playlist to return
                if (!loader.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            else {
                long age = curmillis - loader.timestamp;
                // Example with ONE_DAY: a timestamp 25 hours old gives age 90,000,000 >
                // 86,400,000, so STALE; a timestamp in the future gives a negative age, also
                // STALE.
                if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                }
                else {
                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                }
            }
        }
        catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException e) { 
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }    
        return playlist;
    }
    
    /**
     * Returns UNKNOWN when no status was ever saved; valueOf throws IllegalArgumentException if
     * the stored name matches no PlaylistStatus constant.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus savedStatus = UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(
                "net.mivorio.dev622020.app687577.Radio191982.PlaylistManager", Context.MODE_PRIVATE);
        if (settings != null && settings.contains("STATUS")) {
            String name = settings.getString("STATUS", UNKNOWN.name());
            savedStatus = PlaylistStatus.valueOf(name);
        }
        return savedStatus;
    }
    
    /**
     * Sends whatever status is current, so callers set the error status before calling this.
     */
    private void broadcastError(String filename, String playlistID) {
        Intent intent = new Intent();
        intent.setAction("net.mivorio.dev622020.app687577.Radio191982.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistID != null) {
            intent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.PLAYLIST_ID", playlistID);
        }
        sendBroadcast(intent);
    }
    
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    
    private void savePlaylist(Playlist playlist, String filename) {
        // Null or empty input fails at once, with no loader created and no file touched.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // The loader wraps the playlist to be written; onDestroy leaves it running while status is
        // SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            Intent intent = new Intent();
            intent.setAction("net.mivorio.dev622020.app687577.Radio191982.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.FILENAME", filename);
            sendBroadcast(intent);
        }
        catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }    
    }
    
    /**
     * commit writes synchronously, so the new status is readable through getStatus before any
     * broadcast that follows.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences settings = getSharedPreferences(
                "net.mivorio.dev622020.app687577.Radio191982.PlaylistManager", Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }
    
    /**
     * These helpers read the persisted status, so any component with a ContextWrapper can ask
     * whether work is under way.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == EXPANDING;
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == LOADING || status == EXPANDING;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == SAVING || status == EXPANDING;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
    }
    
    @Override
    public void onDestroy() {
        // A load in progress is cancelled by setting its state directly; a save is left to finish.
        if (status != SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("net.mivorio.dev622020.app687577.Radio191982.PlaylistManager.action.LOAD".equals(action)) {
                // Set before validating the extras so isLoadingOrExpanding reports true as soon as
                // the work starts.
                setStatus(LOADING);
                final String filename = intent.getStringExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.FILENAME");
                // Defaults to ONE_DAY; a value of 0 or less makes loadPlaylist skip the age check.
                final long time = 
                    intent.getLongExtra(
                    "net.mivorio.dev622020.app687577.PlaylistManager.extra.MAX_AGE_MILLISECS", ONE_DAY);
                if (filename == null || "".equals(filename)) {
                    setStatus(ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                final Playlist playlist = loadPlaylist(filename, time);
                // Cancellation wins over any result: the flag, the loader's state, or an expander
                // left cancelled by an earlier EXPAND all turn this into CANCELLED_LOADING.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (playlist != null) {

                    if (playlist != null) {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction("net.mivorio.dev622020.app687577.Radio191982.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before broadcasting so receivers can fetch it through
                        // getCurrentPlaylist.
                        currentPlaylist = playlist;
                        loadedIntent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(loadedIntent);
                    }                
                }
                else {
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction("net.mivorio.dev622020.app687577.Radio191982.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Carries the reason: STALE, NOT_FOUND or ERROR_LOADING, the latter also when
                    // the loader failed.
                    notLoadedIntent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.STATUS", status.name());
                    notLoadedIntent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(notLoadedIntent);
                }
            }
            else if ("net.mivorio.dev622020.app687577.Radio191982.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(EXPANDING);
                // Snapshot of the shared field, so a concurrent setCurrentPlaylist cannot swap the
                // input mid-expansion.
                final Playlist inputPlaylist = currentPlaylist; 
                if (inputPlaylist != null) {
                    final String loadedPlaylistID = inputPlaylist.id;
                    // Each of the four extras must name a string-array resource, since all are
                    // passed to getStringArray.
                    int filesResID = intent.getIntExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResID = intent.getIntExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descsResID = intent.getIntExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int typesResID = intent.getIntExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String saveFN = intent.getStringExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.FILENAME");
                    // Saves only when the flag is true and the filename is not empty; a missing
                    // filename passes this test, and savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = 
                        !"".equals(saveFN) && intent.getBooleanExtra(
                        "net.mivorio.dev622020.app687577.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false); 
                    
                    
                    Playlist expandedPlaylist = null;
                    
                    if (cancelled) {
                        setStatus(CANCELLED_EXPANDING);
                        broadcastError(null, inputPlaylist.id);
                        return;
                    }
                    else {
                        Resources res = getResources();
                        if (res != null) {
                            // Stored in the field so a CANCEL arriving during expand can reach it.
                            expander = new Playlist.PlaylistExpander(inputPlaylist.id, inputPlaylist.title);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResID);
                                String[] titles = res.getStringArray(titlesResID);
                                String[] descriptions = res.getStringArray(descsResID);
                                String[] types = res.getStringArray(typesResID);
                                // The header metadata is copied from the input so the expanded
                                // playlist keeps it.
                                expander.annotation = inputPlaylist.annotation;
                                expander.info = inputPlaylist.info;
                                expander.creator = inputPlaylist.creator;
                                expander.image = inputPlaylist.image;
                                expandedPlaylist = expander.expand(files, titles, descriptions, types).build();
                            }
                        }
                    }
                    
                    // A cancelled expander takes precedence even if expand returned a playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(CANCELLED_EXPANDING);
                        broadcastError(null, loadedPlaylistID);
                    }
                    else if (expandedPlaylist != null) {
                        setStatus(EXPANDED);
                        if (expandedPlaylist != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction("net.mivorio.dev622020.app687577.Radio191982.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            expandedIntent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            sendBroadcast(expandedIntent);
                        }
                        // Runs after the EXPANDED broadcast, moving the status on to SAVING and
                        // then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, saveFN);
                        }
                    }
                    else {
                        setStatus(ERROR_EXPANDING);
                        broadcastError(null, loadedPlaylistID);
                    }
                }
                else {
                    // No current playlist to expand, so the error carries neither filename nor id.
                    setStatus(ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if ("net.mivorio.dev622020.app687577.Radio191982.PlaylistManager.action.SAVE".equals(action)) {
                // savePlaylist sets SAVING again or overwrites it with ERROR_SAVING if the
                // filename is missing.
                setStatus(SAVING);
                final String filename = intent.getStringExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist, filename);
            }
            else if ("net.mivorio.dev622020.app687577.Radio191982.PlaylistManager.action.CANCEL".equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }
    
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Handled here on the main thread so it takes effect at once instead of waiting behind
            // queued intents.
            if ("net.mivorio.dev622020.app687577.Radio191982.PlaylistManager.action.CANCEL".equals(action)) {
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
        // The superclass still queues the intent for onHandleIntent, where CANCEL does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
    
}
