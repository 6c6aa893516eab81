/*
 * Runs playlist load, expand and save requests as queued intents on the IntentService worker
 * thread, and reports each outcome through a broadcast. Whichever playlist was last loaded or
 * expanded is kept in a static field shared with other components. Each step writes a status into
 * both the volatile field and shared preferences, and the static helpers read the preference copy.
 * A CANCEL intent is acted on in onStartCommand, on the main thread, which sets flags and cancels
 * the loader or expander that the worker is using. An expand works on the playlist already held,
 * so it needs an earlier successful load or a playlist set through setCurrentPlaylist.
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
 * IntentService handles queued intents one at a time on a worker thread. Status is also written to
 * shared preferences so other components can read it through getStatus without binding.
 */
public class Radio191981_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives one service instance; LOAD and EXPAND replace it only on success, and
     * SAVE and EXPAND read it.
     */
    private static Playlist currentPlaylist;
    /**
     * Holds the loader from the latest loadPlaylist or savePlaylist call; volatile because
     * onStartCommand and onDestroy cancel it from the main thread while the worker uses it.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL intent and never cleared here, so every LOAD or EXPAND this instance
     * handles after it ends as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status; broadcastError and the PLAYLIST_NOT_LOADED extra read
     * this field rather than the preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Radio191981_PlaylistManager() {
        super("Radio191981_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist pl) {
        currentPlaylist = pl;
    }

    /**
     * commit() is synchronous, so a getStatus call made after this returns sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // The preference file name and the STATUS key must match those in getStatus, or the static
        // helpers would keep returning UNKNOWN.
        SharedPreferences sharedPrefs = this.getSharedPreferences("net.mivorio.dev622020.app687577.Radio191981.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor ed = sharedPrefs.edit();
            if (ed != null) {
                ed.putString("STATUS", status.name());
                ed.commit();
            }
        }
    }

    static PlaylistStatus getStatus(ContextWrapper context) {
        // Stays UNKNOWN when no status has been written yet, for example before the service has
        // handled any intent.
        PlaylistStatus s = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs = context.getSharedPreferences("net.mivorio.dev622020.app687577.Radio191981.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            if (sharedPrefs.contains("STATUS")) {
                s = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return s;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // While saving, playlistStore holds the saver made by savePlaylist, so it is left alone; a
        // running expander is cancelled in every case.
        if (status != PlaylistStatus.SAVING) {
            if (playlistStore != null && (playlistStore.isPending() || playlistStore.isRunning())) {
                playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; // cancel
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel(); // cancel
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist playlist;
        if (intent != null) {
            final String action = intent.getAction();
            if ("net.mivorio.dev622020.app687577.Radio191981.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.FILENAME");
                // The default of 86400000 ms is 24 × 60 × 60 × 1000, that is one day; loadPlaylist
                // treats a value of zero or less as no age limit.
                final long maxAge = intent.getLongExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                // A missing or empty filename fails at once, and the error broadcast then carries
                // only ERROR_LOADING, because broadcastError leaves out a null filename.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    playlist = loadPlaylist(filename, maxAge);
                    // A cancel that arrives during loading wins even when a playlist came back, so
                    // currentPlaylist is not replaced in that case.
                    if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                // A new playlist was loaded.
                                final Intent loadedIntent = new Intent();
                                loadedIntent.setAction("net.mivorio.dev622020.app687577.Radio191981.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Set before sending, so a receiver that calls getCurrentPlaylist
                                // sees the new playlist; the status stays FRESH as loadPlaylist
                                // left it.
                                currentPlaylist = playlist;
                                loadedIntent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.FILENAME", filename);
                                sendBroadcast(loadedIntent);
                            }
                        } else {
                            // We failed to load the new playlist.
                            final Intent notLoadedIntent = new Intent();
                            notLoadedIntent.setAction("net.mivorio.dev622020.app687577.Radio191981.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // This carries whatever loadPlaylist left: NOT_FOUND, STALE or
                            // ERROR_LOADING, also when the loader failed without throwing.
                            notLoadedIntent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.STATUS", status.name());
                            notLoadedIntent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(notLoadedIntent);
                        }
                    }
                }
            } else if ("net.mivorio.dev622020.app687577.Radio191981.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist expandedPlaylist = null;
                // Takes one snapshot of the shared playlist, so a concurrent setCurrentPlaylist
                // cannot change it partway through the expand.
                final Playlist playlistToExpand = currentPlaylist;
                String ep_id = null;
                if (playlistToExpand == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    ep_id = playlistToExpand.id;
                    final int filesResId = intent.getIntExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filenameToSave = intent.getStringExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.FILENAME");
                    // A null filename passes the empty-string test, but savePlaylist then rejects
                    // it with ERROR_SAVING and an error broadcast.
                    final boolean saveAfterExpand = (!"".equals(filenameToSave) && intent.getBooleanExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                        return;
                    } else {
                        if (playlistToExpand != null) {
                            final Resources res = getResources();
                            if (res != null) {
                                expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
                                if (expander != null) {
                                    final String[] mediaFilenameKeys = res.getStringArray(filesResId);
                                    final String[] titleKeys = res.getStringArray(titlesResId);
                                    final String[] descriptionKeys = res.getStringArray(descriptionsResId);
                                    final String[] trackTypeKeys = res.getStringArray(trackTypesResId);
                                    // These fields are copied onto the expander so the built
                                    // playlist keeps the source playlist's metadata.
                                    expander.annotation = playlistToExpand.annotation;
                                    expander.image = playlistToExpand.image;
                                    expander.creator = playlistToExpand.creator;
                                    expander.info = playlistToExpand.info;
                                    expandedPlaylist = expander.expand(mediaFilenameKeys, titleKeys, descriptionKeys, trackTypeKeys).build();
                                }
                            }
                        }
                    }
                    // Checked before the null test, so a cancelled expand reports
                    // CANCELLED_EXPANDING whether or not a playlist was built.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, ep_id);
                    } else if (expandedPlaylist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, ep_id);
                    } else {
                        setStatus(PlaylistStatus.EXPANDED);

                        if (expandedPlaylist != null) {
                            // A new playlist was loaded.
                            final Intent expandedIntent = new Intent();
                            expandedIntent.setAction("net.mivorio.dev622020.app687577.Radio191981.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            expandedIntent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            sendBroadcast(expandedIntent);
                        }
                        // Saving after the expand moves the status on from EXPANDED to SAVING,
                        // then to SAVED or ERROR_SAVING.
                        if (saveAfterExpand) {
                            savePlaylist(expandedPlaylist, filenameToSave);
                        }
                    }
                }
            } else if ("net.mivorio.dev622020.app687577.Radio191981.PlaylistManager.action.SAVE".equals(action)) {
                // SAVING is set before the loader is replaced, so onDestroy will not cancel the
                // save.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.FILENAME"));
            } else if ("net.mivorio.dev622020.app687577.Radio191981.PlaylistManager.action.CANCEL".equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before super queues the intent, so the cancel reaches work
        // already running on the worker; the queued CANCEL later does nothing in onHandleIntent.
        if (intent != null && "net.mivorio.dev622020.app687577.Radio191981.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            if (playlistStore != null) {
                playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; // cancel
            }
            if (expander != null) {
                expander.cancel(); // cancel
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private Playlist loadPlaylist(String playlistFilename, long maxAge) {
        Playlist playlist = null;
        playlistStore = new Playlist.PlaylistLoader();
        if (playlistStore != null) {
            try {
                // The time is taken before loading, so the age counts from when the load began.
                long now = System.currentTimeMillis();
                playlistStore.load(this, playlistFilename);
                if (!playlistStore.isCancelled() && !playlistStore.isFailed()) {
                    long age = now - playlistStore.timestamp;
                    // Example: a timestamp 3600000 ms before now with the default one-day limit
                    // gives an age of 3600000, which is in range, so the result is FRESH; a
                    // timestamp in the future gives a negative age and STALE.
                    if (maxAge <= 0L || (age >= 0L && age <= maxAge)) {
                        playlist = playlistStore.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (!playlistStore.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        // The result is null in every case except FRESH.
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replacing playlistStore here means a later CANCEL or onDestroy acts on this saver
            // and not on the earlier loader.
            playlistStore = new Playlist.PlaylistLoader(playlist);
            if (playlistStore == null) {
                return; // this won't happen
            } else {
                try {
                    playlistStore.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    // Broadcast that the playlist was saved
                    Intent intent = new Intent();
                    intent.setAction("net.mivorio.dev622020.app687577.Radio191981.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(intent);
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        // broadcast an error
        Intent in = new Intent();
        in.setAction("net.mivorio.dev622020.app687577.Radio191981.PlaylistManager.broadcast.ERROR");
        in.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is read from the field at send time, so callers set the failure status first,
        // as every call site here does.
        in.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            in.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            in.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(in);
    }
}
