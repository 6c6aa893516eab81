/*
 * Runs as a background IntentService that loads a playlist from a storage file, expands the
 * current playlist with track arrays read from resources, and saves a playlist, reporting each
 * outcome by broadcast. Load, expand and save arrive through onHandleIntent and run one at a time
 * on the service's worker thread. Cancel is handled at once in onStartCommand, which sets a flag,
 * marks the loader and expander cancelled and stops the service. The static currentPlaylist links
 * the actions: a successful load or expand replaces it, expand reads it as input and save writes
 * it out. Each step records a PlaylistStatus in shared preferences through setStatus, so the
 * static helpers can report progress from any context.
 */
package net.mivorio.dev622020.app687577;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio191988_PlaylistManager extends IntentService {
    // Intent actions
    private static final String ACTION_LOAD =
            "net.mivorio.dev622020.app687577.Radio191988.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND =
            "net.mivorio.dev622020.app687577.Radio191988.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE =
            "net.mivorio.dev622020.app687577.Radio191988.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL =
            "net.mivorio.dev622020.app687577.Radio191988.PlaylistManager.action.CANCEL";

    // Intent extras
    private static final String EXTRA_FILENAME =
            "net.mivorio.dev622020.app687577.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "net.mivorio.dev622020.app687577.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID =
            "net.mivorio.dev622020.app687577.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "net.mivorio.dev622020.app687577.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "net.mivorio.dev622020.app687577.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "net.mivorio.dev622020.app687577.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "net.mivorio.dev622020.app687577.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID =
            "net.mivorio.dev622020.app687577.PlaylistManager.extra.PLAYLIST_ID";

    // Intent broadcasts (sent)
    private static final String BROADCAST_PLAYLIST_LOADED =
            "net.mivorio.dev622020.app687577.Radio191988.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "net.mivorio.dev622020.app687577.Radio191988.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            "net.mivorio.dev622020.app687577.Radio191988.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            "net.mivorio.dev622020.app687577.Radio191988.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR =
            "net.mivorio.dev622020.app687577.Radio191988.PlaylistManager.broadcast.ERROR";
    private static final String EXTRA_STATUS =
            "net.mivorio.dev622020.app687577.PlaylistManager.extra.STATUS";

    // Shared preferences
    private static final String PREF_STATUS =
            "STATUS";

    // Shared preferences file name
    private static final String PREFS_PLAYLIST_MANAGER =
            "net.mivorio.dev622020.app687577.Radio191988.PlaylistManager";

    /**
     * 24 × 60 × 60 × 1000 = 86400000. This is the maximum age ACTION_LOAD uses when the intent
     * carries no EXTRA_MAX_AGE_MILLISECS.
     */
    private static final long ONE_DAY_MILLISECS = 86400000L;

    /**
     * Static, so it outlives each service instance; the playlist stays available after the service
     * stops itself, for as long as the process lives.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
     * them on the main thread to cancel work in progress.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Only ever set to true, by ACTION_CANCEL, so once set it stays set for the rest of this
     * instance.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last persisted status; broadcastError and the not-loaded broadcast
     * read it to tell receivers why an action ended.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Radio191988_PlaylistManager() {
        super("Radio191988_PlaylistManager");
    }
    
    /**
     * Null until a load or expand succeeds in this process or setCurrentPlaylist is called.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    /**
     * Returns null whenever no playlist is produced, and the status records why. A missing file
     * gives NOT_FOUND, an I/O error gives ERROR_LOADING and a stale file gives STALE. A loader
     * that was cancelled leaves the status unchanged; one that failed without throwing gives
     * ERROR_LOADING.
     */
    private Playlist loadPlaylist(String storageFileName, long maxAgeMillisecs) {
        Playlist result = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading, so the age is measured from the start of the
                // request, not from when the file finished reading.
                long now = System.currentTimeMillis();
                loader.load(this, storageFileName);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    long age = now - loader.timestamp;
                    // A maxAgeMillisecs of zero or less turns the check off. With the one-day
                    // default, a file stamped 90000000 ms ago has age 90000000 > 86400000 and is
                    // STALE; a timestamp in the future gives a negative age and is also STALE.
                    if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs))
                        setStatus(PlaylistStatus.STALE);
                    else {
                        // The playlist is built only for a file that passed the age check, so a
                        // stale file never replaces currentPlaylist.
                        result = loader.getPlaylist(this);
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
        
        return result;
    }

    /**
     * Reads the persisted status, so it works without a running service and returns UNKNOWN if no
     * status was ever written. valueOf throws IllegalArgumentException if the stored string is not
     * a PlaylistStatus name.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(PREFS_PLAYLIST_MANAGER, MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREF_STATUS))
                result = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }

    /**
     * Sends whatever status was set last, so every caller calls setStatus before this. Null file
     * names and playlist ids are left out of the intent instead of being sent as null extras.
     */
    private void broadcastError(String storageFileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (storageFileName != null)
            intent.putExtra(EXTRA_FILENAME, storageFileName);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        sendBroadcast(intent);
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty file name, skips saving and ends in ERROR_SAVING with an
     * error broadcast. An IOException from save also leaves playlistSaved false and takes that
     * same path.
     */
    private void savePlaylist(Playlist playlist, String storageFileName) {
        boolean playlistSaved = false;

        if (playlist != null && storageFileName != null && !"".equals(storageFileName)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field, so onDestroy sees this loader. Because the status is
            // SAVING at that point, onDestroy leaves it running.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, storageFileName);
                    playlistSaved = true;

                    setStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, storageFileName);
                    sendBroadcast(intent);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        
        if (!playlistSaved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(storageFileName, null);
        }
    }

    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;

        // Persist the status so that it can be read back with getStatus
        SharedPreferences prefs = getSharedPreferences(PREFS_PLAYLIST_MANAGER, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, newStatus.name());
                // commit writes synchronously, so a getStatus call made by a broadcast receiver
                // already sees this status.
                editor.commit();
            }
        }
    }

    /**
     * Each of these helpers reads the persisted status, not the field. It keeps its last value
     * after the service stops, so if the process dies during an expansion the status still reads
     * EXPANDING.
     */
    static boolean isExpanding(ContextWrapper context) {
        boolean result = false;

        PlaylistStatus status = getStatus(context);
        if (status == PlaylistStatus.EXPANDING)
            result = true;

        return result;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        boolean result = false;

        PlaylistStatus status = getStatus(context);
        if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING)
            result = true;

        return result;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        boolean result = false;

        PlaylistStatus status = getStatus(context);
        if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING)
            result = true;

        return result;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // Any loader that is pending or running is cancelled, except while the status is SAVING,
        // so a save that has begun is not cut short. An expander is cancelled whenever it is
        // pending or running.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Persisted before the extras are read, so isLoadingOrExpanding already reports
                // true while the file is being read.
                setStatus(PlaylistStatus.LOADING);

                String storageFileName = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY_MILLISECS);

                if (storageFileName != null && !"".equals(storageFileName)) {
                    Playlist playlist = loadPlaylist(storageFileName, maxAgeMillisecs);

                    // Cancellation is checked before the result. A playlist that finished loading
                    // after a cancel is dropped, and currentPlaylist keeps its old value. The
                    // expander check can only match an expander left by an earlier expand in this
                    // same instance.
                    if (cancelled || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(storageFileName, null);
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The shared playlist is set before the broadcast goes out, so a
                                // receiver calling getCurrentPlaylist sees the new playlist.
                                setCurrentPlaylist(playlist);
                                broadcastIntent.putExtra(EXTRA_FILENAME, storageFileName);
                                sendBroadcast(broadcastIntent);
                            }
                        } else {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status tells receivers why nothing was loaded: NOT_FOUND, STALE
                            // or ERROR_LOADING.
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, storageFileName);
                            sendBroadcast(broadcastIntent);
                        }
                    }
                } else {
                    // A missing or empty file name is reported as ERROR_LOADING, without any
                    // attempt to read a file.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(storageFileName, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expanding works on the playlist left by an earlier load or expand; with none,
                // the outer else reports ERROR_EXPANDING.
                Playlist partialPlaylist = currentPlaylist;
                if (partialPlaylist != null) {
                    String partialPlaylistId = partialPlaylist.id;

                    // A missing extra leaves 0, which is not a valid resource id, so the matching
                    // getStringArray call below throws Resources.NotFoundException.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String newPlaylistFilename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfterExpanding = false;
                    // A null file name passes this test. If the save flag is set, savePlaylist
                    // then rejects the null name and reports ERROR_SAVING after the expansion has
                    // already succeeded.
                    if (!"".equals(newPlaylistFilename))
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist playlist = null;
                    // A cancel that arrived before this intent ran stops the expansion here and
                    // sends the error at once.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, partialPlaylist.id);
                    } else if (partialPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander starts from the partial playlist's id and title. The
                            // metadata copied below carries annotation, image, creator and info
                            // over into the expanded playlist.
                            expander = new Playlist.PlaylistExpander(partialPlaylist.id, partialPlaylist.title);
                            if (expander != null) {
                                String[] trackFiles = resources.getStringArray(filesResId);
                                String[] trackTitles = resources.getStringArray(titlesResId);
                                String[] trackDescriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                expander.annotation = partialPlaylist.annotation;
                                expander.image = partialPlaylist.image;
                                expander.creator = partialPlaylist.creator;
                                expander.info = partialPlaylist.info;

                                // The four resource arrays go to expand together, and build
                                // produces the playlist that replaces currentPlaylist on success.
                                playlist = expander.expand(trackFiles, trackTitles, trackDescriptions,
                                        trackTypes).build();
                            }
                        }
                    }

                    // Catches a cancel that onStartCommand delivered through expander.cancel while
                    // expand was running; the error broadcast uses the id saved before expanding.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, partialPlaylistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(playlist);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            sendBroadcast(broadcastIntent);
                        }

                        // Saving runs after the EXPANDED broadcast, so receivers see the status
                        // move from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding)
                            savePlaylist(playlist, newPlaylistFilename);
                    } else if (!cancelled) {
                        // Only reached when no playlist was built and the flag is clear. When the
                        // flag was set before expanding, the error was already broadcast above, so
                        // skipping here avoids sending a second one.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, partialPlaylistId);
                    }
                } else {
                    // There is no current playlist to expand, so no playlist id can be sent with
                    // the error.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Set here as well as in savePlaylist. A null currentPlaylist or a missing file
                // name still ends in ERROR_SAVING through savePlaylist.
                setStatus(PlaylistStatus.SAVING);

                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel takes effect while the
        // worker thread is still busy with an earlier action.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                // The state is written directly, so a loader polling its state during load or save
                // sees the cancellation. During a save this is the save loader.
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

                if (expander != null)
                    expander.cancel();

                // Stopping the service leads to onDestroy, which repeats the cancellation for a
                // loader or expander that is still pending or running.
                stopSelf();
            }
        }

        // The cancel intent is still queued here, and onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
