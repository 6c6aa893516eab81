/*
 * An IntentService that takes load, expand, save and cancel requests, runs the first three one at
 * a time on its worker thread and reports each outcome as a broadcast. Every phase is recorded as
 * a PlaylistStatus both in a volatile field and in a private shared preference, so the static
 * status queries can answer from any ContextWrapper. A playlist that loads or expands successfully
 * is stored in the static currentPlaylist; EXPAND reads it as its starting point and SAVE writes
 * it out, so a load or setCurrentPlaylist must come before either. Cancel is handled in
 * onStartCommand on the main thread, which flags the loader or expander the worker is currently
 * using.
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
 * An {@link IntentService} that loads, expands and saves playlists on a worker thread
 * and reports the results as broadcasts.
 */
public class Radio192006_PlaylistManager extends IntentService {

    /**
     * Preference file that persists the last status, so getStatus() can report it to callers that
     * hold only a Context, even after this service instance is gone.
     */
    private static final String SHPREF_PLAYLISTMGR_IDENTIFIER =
            "net.mivorio.dev622020.app687577.Radio192006.PlaylistManager";
    /**
     * Key inside the preference file under which the status enum's name is stored.
     */
    private static final String SHPREF_PLAYLISTMGR_STATUS = "STATUS";
    /**
     * Action strings are matched exactly in onHandleIntent and onStartCommand; an intent with any
     * other action is ignored.
     */
    private static final String PLAYLISTMGR_ACTION_LOAD =
            "net.mivorio.dev622020.app687577.Radio192006.PlaylistManager.action.LOAD";
    private static final String PLAYLISTMGR_ACTION_EXPAND =
            "net.mivorio.dev622020.app687577.Radio192006.PlaylistManager.action.EXPAND";
    private static final String PLAYLISTMGR_ACTION_SAVE =
            "net.mivorio.dev622020.app687577.Radio192006.PlaylistManager.action.SAVE";
    private static final String PLAYLISTMGR_ACTION_CANCEL =
            "net.mivorio.dev622020.app687577.Radio192006.PlaylistManager.action.CANCEL";

    /**
     * Extras read from request intents; FILENAME is also written into the result broadcasts.
     */
    private static final String PLAYLISTMGR_EXTRA_FILENAME =
            "net.mivorio.dev622020.app687577.PlaylistManager.extra.FILENAME";
    private static final String PLAYLISTMGR_EXTRA_MAX_AGE_MILLISECS =
            "net.mivorio.dev622020.app687577.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String PLAYLISTMGR_EXTRA_FILES_RES_ID =
            "net.mivorio.dev622020.app687577.PlaylistManager.extra.FILES_RES_ID";
    private static final String PLAYLISTMGR_EXTRA_TITLES_RES_ID =
            "net.mivorio.dev622020.app687577.PlaylistManager.extra.TITLES_RES_ID";
    private static final String PLAYLISTMGR_EXTRA_DESCRIPTIONS_RES_ID =
            "net.mivorio.dev622020.app687577.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String PLAYLISTMGR_EXTRA_TRACK_TYPES_RES_ID =
            "net.mivorio.dev622020.app687577.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String PLAYLISTMGR_EXTRA_SAVE_AFTER_EXPANDING =
            "net.mivorio.dev622020.app687577.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Extras written only into outgoing broadcasts: STATUS carries the enum name, PLAYLIST_ID the
     * playlist id.
     */
    private static final String PLAYLISTMGR_EXTRA_STATUS =
            "net.mivorio.dev622020.app687577.PlaylistManager.extra.STATUS";
    private static final String PLAYLISTMGR_EXTRA_PLAYLIST_ID =
            "net.mivorio.dev622020.app687577.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Every broadcast is sent with CATEGORY_DEFAULT; ERROR covers all failure and cancellation
     * paths, and its STATUS extra tells them apart.
     */
    private static final String PLAYLISTMGR_BROADCAST_PLAYLIST_LOADED =
            "net.mivorio.dev622020.app687577.Radio192006.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLISTMGR_BROADCAST_PLAYLIST_NOT_LOADED =
            "net.mivorio.dev622020.app687577.Radio192006.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLISTMGR_BROADCAST_PLAYLIST_EXPANDED =
            "net.mivorio.dev622020.app687577.Radio192006.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLISTMGR_BROADCAST_PLAYLIST_SAVED =
            "net.mivorio.dev622020.app687577.Radio192006.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String PLAYLISTMGR_BROADCAST_ERROR =
            "net.mivorio.dev622020.app687577.Radio192006.PlaylistManager.broadcast.ERROR";

    /**
     * Static so the playlist outlives this service instance; written on the worker thread after a
     * successful load or expand and read by the EXPAND and SAVE branches.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Volatile because onStartCommand and onDestroy read and cancel these on the main thread while
     * onHandleIntent replaces them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader = null;
    private volatile Playlist.PlaylistExpander expander = null;
    /**
     * Set only in onStartCommand and never cleared, so it stays true for the rest of this instance
     * and any later LOAD or EXPAND it handles reports cancellation.
     */
    private volatile boolean cancelled = false;
    /**
     * In-memory copy of the persisted status; onDestroy, broadcastError and the NOT_LOADED
     * broadcast read this field, not the preference.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Radio192006_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Radio192006_PlaylistManager");
    }

    static Playlist getCurrentPlaylist(){
        return currentPlaylist;
    }

    static void setCurrentPlaylist(final Playlist playlist){
        currentPlaylist = playlist;
    }

    static boolean isExpanding(ContextWrapper context){
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING counts as busy both here and in isSavingOrExpanding, so an expansion blocks
     * callers asking either question.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context){
        PlaylistStatus testStatus = getStatus(context);
        if (testStatus != PlaylistStatus.LOADING && testStatus != PlaylistStatus.EXPANDING)
            return false;
        return true;
    }

    static boolean isSavingOrExpanding(ContextWrapper context){
        PlaylistStatus testStatus = getStatus(context);
        if (testStatus != PlaylistStatus.SAVING && testStatus != PlaylistStatus.EXPANDING)
            return false;
        return true;
    }

    /**
     * The receiver learns why from the status name; the filename and id extras are added only when
     * non-null, so receivers must handle their absence.
     */
    private void broadcastError(final String aFileName, final String aPlaylistId ){
        Intent localIntent = new Intent();
        localIntent.setAction(PLAYLISTMGR_BROADCAST_ERROR);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(PLAYLISTMGR_EXTRA_STATUS, status.name());
        if (aFileName != null)
            localIntent.putExtra(PLAYLISTMGR_EXTRA_FILENAME, aFileName);
        if (aPlaylistId != null)
            localIntent.putExtra(PLAYLISTMGR_EXTRA_PLAYLIST_ID, aPlaylistId);
        sendBroadcast(localIntent);
    }

    static PlaylistStatus getStatus(ContextWrapper context){
        PlaylistStatus  resultStatus = PlaylistStatus.UNKNOWN;
        // Mode 0 is MODE_PRIVATE. With no stored key the result stays UNKNOWN; a stored name
        // matching no constant would make valueOf throw IllegalArgumentException.
        SharedPreferences sharedPref = context.getSharedPreferences(SHPREF_PLAYLISTMGR_IDENTIFIER, 0);
        if (sharedPref != null) {
            if (sharedPref.contains(SHPREF_PLAYLISTMGR_STATUS)) {
                // The default is never used because contains() was checked first.
                String statusName = sharedPref.getString(SHPREF_PLAYLISTMGR_STATUS, PlaylistStatus.UNKNOWN.name());
                resultStatus = PlaylistStatus.valueOf(statusName);
            }
        }
        return resultStatus;
    }

    /**
     * Returns the loaded playlist, or null. A cancelled load leaves the status unchanged (LOADING),
     * a failed one sets ERROR_LOADING. A load older than the maximum age sets STALE.
     */
    private Playlist loadPlaylist(final String aFileName, final long aMaxAgeMilliSecs){
        Playlist resultPlaylist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before load() so the age is measured from when the request started, not
                // from when reading finished.
                long startTime = System.currentTimeMillis();
                loader.load(this, aFileName);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    // Example with the one-day default 86400000: a timestamp 90000000 ms before
                    // startTime gives age 90000000, above the limit, so STALE and null is
                    // returned; a timestamp in the future gives a negative age, also STALE; a
                    // maximum of 0 or less skips the check.
                    long ageInMilliSecs = startTime - loader.timestamp;
                    if (aMaxAgeMilliSecs > 0 && (ageInMilliSecs < 0 || ageInMilliSecs > aMaxAgeMilliSecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        resultPlaylist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (!loader.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return resultPlaylist;
    }

    private void savePlaylist(final Playlist aPlaylist, final String aFileName){
        // Success sets SAVED, sends PLAYLIST_SAVED and returns early; a null playlist, a null or
        // empty name, or an IOException falls through to ERROR_SAVING and an error broadcast.
        if (aPlaylist != null && aFileName != null) {
            if (!"".equals(aFileName)) {
                setStatus(PlaylistStatus.SAVING);
                // Replacing the loader field while the status is SAVING is what makes onDestroy
                // leave this save running.
                loader = new Playlist.PlaylistLoader(aPlaylist);
                if (loader == null) {
                    return;
                }
                try {
                    loader.save(this, aFileName);
                    setStatus(PlaylistStatus.SAVED);

                    //notify caller that the playlist has been saved
                    Intent localIntent = new Intent();
                    localIntent.setAction(PLAYLISTMGR_BROADCAST_PLAYLIST_SAVED);
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    localIntent.putExtra(PLAYLISTMGR_EXTRA_FILENAME, aFileName);
                    sendBroadcast(localIntent);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(aFileName, null);
    }

    /**
     * Updates the field and the preference together. commit() writes synchronously, so
     * getStatus() sees the new value once this returns.
     */
    private void setStatus(final PlaylistStatus aNewStatus){
        // The field is set first, so a broadcast built right after this call carries the new
        // status.
        status = aNewStatus;
        SharedPreferences sharedPref = getSharedPreferences(SHPREF_PLAYLISTMGR_IDENTIFIER, 0);
        if (sharedPref != null){
            SharedPreferences.Editor editor = sharedPref.edit();
            if (editor != null) {
                editor.putString(SHPREF_PLAYLISTMGR_STATUS, aNewStatus.name());
                editor.commit();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        //stop unfinished work, but let a running save complete
        if (status != PlaylistStatus.SAVING){
            // The loader is cancelled by setting its state directly, while the expander below is
            // cancelled on any status, including SAVING.
            if (loader != null) {
                if (loader.isPending() || loader.isRunning())
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null) {
            if (expander.isRunning() || expander.isPending())
                expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (PLAYLISTMGR_ACTION_LOAD.equals(action)) {
                // Set before the filename is validated, so status queries report busy from the
                // start of the request.
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(PLAYLISTMGR_EXTRA_FILENAME);
                //default maximum age is one day
                final long maxAgeMilliSecs = intent.getLongExtra(PLAYLISTMGR_EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                } else {
                    Playlist newPlaylist = loadPlaylist(fileName, maxAgeMilliSecs);
                    // Checked before the null-result branch, because a cancelled load also returns
                    // null and would otherwise be reported as PLAYLIST_NOT_LOADED.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else if (newPlaylist == null) {
                        //notify caller that new playlist was not loaded
                        Intent localIntent = new Intent();
                        localIntent.setAction(PLAYLISTMGR_BROADCAST_PLAYLIST_NOT_LOADED);
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status tells the receiver why nothing loaded: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        localIntent.putExtra(PLAYLISTMGR_EXTRA_STATUS, status.name());
                        localIntent.putExtra(PLAYLISTMGR_EXTRA_FILENAME, fileName);
                        sendBroadcast(localIntent);
                    } else {
                        if (newPlaylist != null) {
                            //notify caller that a new playlist is available
                            Intent localIntent = new Intent();
                            localIntent.setAction(PLAYLISTMGR_BROADCAST_PLAYLIST_LOADED);
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Assigned before sendBroadcast so a receiver calling
                            // getCurrentPlaylist already sees the new playlist.
                            currentPlaylist = newPlaylist;
                            localIntent.putExtra(PLAYLISTMGR_EXTRA_FILENAME, fileName);
                            sendBroadcast(localIntent);
                        }
                    }
                }
            } else if (PLAYLISTMGR_ACTION_EXPAND.equals(action)) {
                // The current playlist supplies id, title, creator, info, annotation and image;
                // the track arrays come from the resource ids in the extras.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist nearEmptyPlaylistWithResIds = Radio192006_PlaylistManager
                        .getCurrentPlaylist();
                if (nearEmptyPlaylistWithResIds != null) {
                    final String aPlaylistId = nearEmptyPlaylistWithResIds.id;
                    // A missing resource-id extra defaults to 0, which is not a valid resource id,
                    // so getStringArray below throws Resources.NotFoundException.
                    final int playlistFilesResId = intent.getIntExtra(PLAYLISTMGR_EXTRA_FILES_RES_ID, 0);
                    final int playlistTitlesResId = intent.getIntExtra(PLAYLISTMGR_EXTRA_TITLES_RES_ID, 0);
                    final int playlistDescriptionsResId = intent.getIntExtra(PLAYLISTMGR_EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int playlistTypesResId = intent.getIntExtra(PLAYLISTMGR_EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String fileName = intent.getStringExtra(PLAYLISTMGR_EXTRA_FILENAME);
                    // Saving needs the flag and a non-empty name; a null name passes this test,
                    // and savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = "".equals(fileName) ? false : intent.getBooleanExtra(PLAYLISTMGR_EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist resultPlaylist;
                    // Returns before any expander is built, so the code after this branch never
                    // runs for a cancelled request.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, nearEmptyPlaylistWithResIds.id);
                        resultPlaylist = null;
                        return;
                    } else {
                        Resources resource = getResources();
                        if (resource != null) {
                            expander = new Playlist.PlaylistExpander(nearEmptyPlaylistWithResIds.id,
                                    nearEmptyPlaylistWithResIds.title);
                            if (expander != null) {
                                String[] files = resource.getStringArray(playlistFilesResId);
                                String[] titles = resource.getStringArray(playlistTitlesResId);
                                String[] descriptions = resource.getStringArray(playlistDescriptionsResId);
                                String[] types = resource.getStringArray(playlistTypesResId);
                                Playlist.PlaylistExpander playlistExpander = expander;
                                playlistExpander.creator = nearEmptyPlaylistWithResIds.creator;
                                playlistExpander.info = nearEmptyPlaylistWithResIds.info;
                                playlistExpander.annotation = nearEmptyPlaylistWithResIds.annotation;
                                playlistExpander.image = nearEmptyPlaylistWithResIds.image;
                                resultPlaylist = playlistExpander.expand(files, titles, descriptions, types).build();
                            } else {
                                resultPlaylist = null;
                            }
                        } else {
                            resultPlaylist = null;
                        }
                    }
                    // Cancellation is tested before the result, so an expansion cancelled from
                    // onStartCommand is reported as cancelled even if a playlist was built.
                    if (expander != null && expander.isCancelled()) { //cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, aPlaylistId);
                    } else if (resultPlaylist != null) { //ok
                        setStatus(PlaylistStatus.EXPANDED);
                        if (resultPlaylist != null) {
                            //notify caller that a new playlist is available
                            Intent localIntent = new Intent();
                            localIntent.setAction(PLAYLISTMGR_BROADCAST_PLAYLIST_EXPANDED);
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist is published and broadcast before the optional save, so
                            // a failed save reports ERROR_SAVING after EXPANDED has already gone
                            // out.
                            currentPlaylist = resultPlaylist;
                            localIntent.putExtra(PLAYLISTMGR_EXTRA_PLAYLIST_ID, resultPlaylist.id);
                            sendBroadcast(localIntent);
                        }
                        if (saveAfterExpanding){
                            savePlaylist(resultPlaylist, fileName);
                        }
                    } else { //not ok
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, aPlaylistId);
                    }
                } else {
                    // With no current playlist there is no id to report, so the error broadcast
                    // carries neither id nor filename.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (PLAYLISTMGR_ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds; if it is null, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String aFileName = intent.getStringExtra(PLAYLISTMGR_EXTRA_FILENAME);
                savePlaylist(currentPlaylist, aFileName);
            } else if (PLAYLISTMGR_ACTION_CANCEL.equals(action)) {
                //cancelling is handled in onStartCommand()
            }
        }
    }

    /**
     * Runs on the main thread before IntentService queues the intent, so a cancel reaches the
     * running job at once instead of waiting behind it in the queue.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // If the intent is a request to stop the service, stop it.
        if (intent != null) {
            if (PLAYLISTMGR_ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf leads to onDestroy, which repeats the cancellation of any unfinished
                // loader or expander.
                stopSelf();
            }
        }
        // The cancel intent is still queued by super and later reaches the empty CANCEL branch in
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}
