package net.mivorio.dev622020.app687577;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import net.mivorio.dev622020.app687577.Playlist.PlaylistExpander;
import net.mivorio.dev622020.app687577.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Each intent runs on one worker thread, one at a time. The status is persisted so the static is*
 * helpers can query it from any component, even when no instance is running.
 */
public class Radio191990_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives this service instance and is shared with callers of getCurrentPlaylist and
     * setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;    // the current playlist
    /**
     * These fields are volatile because the worker thread writes them while onStartCommand and
     * onDestroy read them on the main thread.
     */
    private volatile PlaylistLoader
            fileTask;        // a task used to load or save a playlist file.
    private volatile PlaylistExpander
            expandTask;        // a task used to build an expanded playlist.
    /**
     * Set only in onStartCommand and never cleared, so it stays true for the rest of this
     * instance.
     */
    private volatile boolean cancelled;                    // for aborting background processing.
    private volatile PlaylistStatus
            status = PlaylistStatus.UNKNOWN;    // status of the current background operation (if there is one)

    public Radio191990_PlaylistManager() {
        super("Radio191990_PlaylistManager");
    }

    // returns the application-level playlist
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    // Loads a playlist from a file and returns the loaded playlist.
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        fileTask = new PlaylistLoader();
        if (fileTask != null) {
            try {
                // Record the actual date/time right now before staring the load operation.
                final long loadStart = System.currentTimeMillis();

                // Load the file.
                fileTask.load(this, filename);

                if (fileTask.isCancelled() || fileTask.isFailed()) {
                    // The task was cancelled or has already finished.
                    // Playlist is null.
                    if (fileTask.isFailed())
                        setStatus(PlaylistStatus.ERROR_LOADING);
                } else {
                    // The file is available to this activity.
                    // Check if the file is too old to be considered useful for this activity. (maxAge = -1 means it's not too old to be useful).
                    final long fileAge = loadStart - fileTask.timestamp;
                    // A maxAge of zero or less turns the age check off. With the default of
                    // 86400000 (24 hours), a file modified 25 hours earlier gives a fileAge of
                    // 90000000, which is stale. A negative age, meaning a modification time after
                    // loadStart, is also treated as stale.
                    if (maxAge > 0 && (fileAge < 0 || fileAge > maxAge)) {
                        // The file is too old and must be re-generated. Playlist is null.
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // The file is present and not too old to be used by this activity.
                        playlist = fileTask.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException e) {
                // The file is not available to this activity.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                // The file is present but could not be read.
                e.printStackTrace();
                // This catch must stay after FileNotFoundException, a subclass of IOException;
                // otherwise that clause would be unreachable and would not compile.
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    // returns the current PlaylistStatus from the system SharedPreferences store
    static PlaylistStatus getStatus(ContextWrapper app) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // This preferences file and key must match the ones written in setStatus.
        SharedPreferences settings = app.getSharedPreferences("net.mivorio.dev622020.app687577.Radio191990.PlaylistManager", MODE_PRIVATE);
        if (settings != null && settings.contains("STATUS"))
            status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    // broadcasts an error message to the activity.
    private void broadcastError(String filename, String id) {
        // The broadcast sends the status field as it is now, so callers set the error status
        // before calling. A null filename or id leaves that extra out.
        Intent broadcast = new Intent();
        broadcast.setAction("net.mivorio.dev622020.app687577.Radio191990.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

        // Pass along the current playlist status.
        broadcast.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.STATUS", status.name());

        // If we have a filename, pass it along.
        if (filename != null)
            broadcast.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.FILENAME", filename);

        // If we have a playlist id, pass it along.
        if (id != null)
            broadcast.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.PLAYLIST_ID", id);

        sendBroadcast(broadcast);
    }

    // sets the current application-level playlist
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    // saves a playlist to a file
    private void savePlaylist(Playlist playlist, String filename) {
        // If there's no playlist to save or no destination filename, there's nothing to do.
        if (playlist == null || filename == null || "".equals(filename)) {
            // Reported as ERROR_SAVING. With a null filename, the broadcast carries no FILENAME
            // extra.
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // Prepare for saving a playlist.
        setStatus(PlaylistStatus.SAVING);
        fileTask = new PlaylistLoader(playlist);
        if (fileTask == null)
            return;

        try {
            fileTask.save(this, filename);
            // SAVED is set only when save returns without an IOException.
            setStatus(PlaylistStatus.SAVED);

            // Broadcast a success message so that the activity is notified of the update.
            Intent broadcast = new Intent();
            broadcast.setAction("net.mivorio.dev622020.app687577.Radio191990.PlaylistManager.broadcast.PLAYLIST_SAVED");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.FILENAME", filename);
            sendBroadcast(broadcast);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    // Store the specified status in system preferences and in the private status variable.
    private void setStatus(PlaylistStatus status) {
        // The field is set first for this instance. commit writes synchronously, which is
        // acceptable because setStatus is only called from the worker thread.
        this.status = status;
        SharedPreferences settings = getSharedPreferences("net.mivorio.dev622020.app687577.Radio191990.PlaylistManager", MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    // returns true if a background task is currently expanding a playlist.
    static boolean isExpanding(ContextWrapper context) {
        // These read the stored status, not the field, so the answer is the last status written
        // and it persists after the service stops.
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    // returns true if a background task is currently loading or expanding a playlist.
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    // returns true if a background task is currently saving or expanding a playlist.
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * While status is SAVING, the file task is left alone. Otherwise, a loading or saving task is
     * marked cancelled.
     */
    @Override
    public void onDestroy() {
        // If there's an active task, cancel it.
        if (status != PlaylistStatus.SAVING && fileTask != null && (fileTask.isPending() || fileTask.isRunning()))
            fileTask.state = PlaylistLoader.LoaderState.CANCELLED;
        if (expandTask != null && (expandTask.isRunning() || expandTask.isPending()))
            expandTask.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("net.mivorio.dev622020.app687577.Radio191990.PlaylistManager.action.LOAD".equals(action)) {
                // Obtain information from the intent.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.FILENAME");
                // -1 means a loaded playlist is never too old to be useful.
                final long maxAge = intent.getLongExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                Playlist playlist = null;
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    playlist = loadPlaylist(filename, maxAge);

                    // If this background task has been canceled or its PlaylistLoader has been canceled, abort.
                    if (cancelled || (fileTask != null && fileTask.isCancelled()) || (expandTask != null && expandTask.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                // Broadcast a success message so that the activity is notified of the load.
                                Intent broadcast = new Intent();
                                broadcast.setAction("net.mivorio.dev622020.app687577.Radio191990.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // Assigned before broadcasting so receivers calling getCurrentPlaylist
                                // see the new playlist.
                                currentPlaylist = playlist;
                                broadcast.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.FILENAME", filename);
                                sendBroadcast(broadcast);
                            }
                        } else {
                            // An error occurred. Broadcast a message so that the activity is notified.
                            Intent broadcast = new Intent();
                            broadcast.setAction("net.mivorio.dev622020.app687577.Radio191990.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Carries the status loadPlaylist left, such as STALE, NOT_FOUND or
                            // ERROR_LOADING, so receivers can tell why nothing was loaded.
                            broadcast.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.STATUS", status.name());
                            broadcast.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(broadcast);
                        }
                    }
                }
            } else if ("net.mivorio.dev622020.app687577.Radio191990.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // A snapshot of the static field, so a concurrent setCurrentPlaylist does not change the
                // playlist being expanded.
                Playlist playlist = currentPlaylist;
                Playlist expandedList = null;

                // If a current playlist exists, expand it. Otherwise, do nothing.
                String id = null;
                if (playlist != null) {
                    id = playlist.id;

                    // Obtain information from the intent.
                    final int filesId = intent.getIntExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesId = intent.getIntExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsId = intent.getIntExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesId = intent.getIntExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.FILENAME");
                    // An empty filename turns saving off. A null filename with saving on reaches
                    // savePlaylist, which reports ERROR_SAVING.
                    final boolean save = "".equals(filename) ? false : intent.getBooleanExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    // If this background task has been canceled, abort.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    } else if (playlist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // Prepare for expanding a playlist.
                            expandTask = new PlaylistExpander(playlist.id, playlist.title);
                            if (expandTask != null) {
                                final String[] files = resources.getStringArray(filesId);
                                final String[] titles = resources.getStringArray(titlesId);
                                final String[] descriptions = resources.getStringArray(descriptionsId);
                                final String[] trackTypes = resources.getStringArray(trackTypesId);
                                expandTask.creator = playlist.creator;
                                expandTask.info = playlist.info;
                                expandTask.annotation = playlist.annotation;
                                expandTask.image = playlist.image;
                                expandedList = expandTask.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // If this background task has been canceled or its PlaylistExpander has been canceled, abort.
                    if (expandTask != null && expandTask.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    } else if (expandedList != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (expandedList != null) {
                            // Broadcast a success message so that the activity is notified of the update.
                            Intent broadcast = new Intent();
                            broadcast.setAction("net.mivorio.dev622020.app687577.Radio191990.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before broadcasting so receivers calling getCurrentPlaylist get
                            // the expanded list.
                            currentPlaylist = expandedList;
                            broadcast.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.PLAYLIST_ID", expandedList.id);
                            sendBroadcast(broadcast);
                        }
                        // If requested, save the expanded playlist.
                        if (save)
                            savePlaylist(expandedList, filename);
                    } else if (!cancelled) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                } else {
                    // Reached when there is no current playlist. id is still null here, so the
                    // error carries neither filename nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, id);
                }
            } else if ("net.mivorio.dev622020.app687577.Radio191990.PlaylistManager.action.SAVE".equals(action)) {
                // savePlaylist sets SAVING again, or sets ERROR_SAVING when there is no current
                // playlist or filename.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.FILENAME"));
            } else if ("net.mivorio.dev622020.app687577.Radio191990.PlaylistManager.action.CANCEL".equals(action)) {
                // Nothing to do here. A cancel is handled by onStartCommand() instead.
            }
        }
    }

    /**
     * This runs on the main thread as soon as the intent arrives, so a CANCEL reaches the running
     * job instead of waiting in the queue behind it. The intent is still passed on, and
     * onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // If this is a cancel command, handle it immediately.
        if (intent != null && "net.mivorio.dev622020.app687577.Radio191990.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            if (fileTask != null)
                fileTask.state = PlaylistLoader.LoaderState.CANCELLED;
            if (expandTask != null)
                expandTask.cancel();
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
