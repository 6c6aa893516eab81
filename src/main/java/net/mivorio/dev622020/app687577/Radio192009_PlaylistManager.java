/*
 * Loads, expands and saves a playlist on IntentService's worker thread, one intent at a time, and
 * keeps the result in a static field shared with the rest of the app. onHandleIntent dispatches on
 * the LOAD, EXPAND and SAVE actions. Each step records a PlaylistStatus both in a volatile field
 * and in private SharedPreferences, so the static helpers such as getStatus can report progress
 * from any component without a service instance. Outcomes are announced as broadcasts carrying the
 * filename, playlist id or status name. CANCEL is acted on in onStartCommand, which sets the
 * cancelled flag and cancels the active loader or expander.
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

public class Radio192009_PlaylistManager extends IntentService
{
    /**
     * Shared by every instance and by callers through the static accessors. It is replaced only
     * after a successful load or expand, and it is read by EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;
    
    /**
     * Written by onStartCommand on the main thread and read on the worker thread, hence volatile.
     * Once set, it stays true for the rest of this service instance.
     */
    private volatile boolean cancelled;
    /**
     * The last value passed to setStatus. broadcastError and the PLAYLIST_NOT_LOADED broadcast
     * read it to report why something failed.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Kept in a field so that onStartCommand and onDestroy can mark the running load or save
     * cancelled from another thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    public Radio192009_PlaylistManager()
    {
        super("Radio192009_PlaylistManager");
    }
    
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }
    
    /**
     * Returns the playlist only when it loaded and is young enough; otherwise it returns null.
     * Status then tells why: STALE, NOT_FOUND or ERROR_LOADING. After a cancelled load, status is
     * left unchanged.
     */
    private Playlist loadPlaylist(String filename, long maxAge)
    {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null)
        {
            try
            {
                // Taken before loading, so the time spent reading the file does not add to the
                // playlist's age.
                final long timeNow = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.isFailed())
                {
                    long age = timeNow - loader.timestamp;
                    // A maxAge of zero or less turns the age check off. Example: with maxAge
                    // 86400000 and a timestamp 90000000 ms old, age exceeds maxAge, giving STALE
                    // and null. A negative age, meaning a timestamp in the future, is also treated
                    // as stale.
                    if (maxAge <= 0L || (age >= 0L && age <= maxAge))
                    {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                    else
                        setStatus(PlaylistStatus.STALE);
                }
                else if (!loader.isCancelled())
                    setStatus(PlaylistStatus.ERROR_LOADING);
            }
            catch (FileNotFoundException fnfe1)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ioe1)
            {
                ioe1.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        
        return playlist;
    }

    /**
     * Reads the status from preferences rather than the field, so it works from any component. It
     * returns UNKNOWN when no status has been stored yet.
     */
    static PlaylistStatus getStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences playlistManagerPrefs = context.getSharedPreferences("net.mivorio.dev622020.app687577.Radio192009.PlaylistManager", Context.MODE_PRIVATE);
        if (playlistManagerPrefs != null && playlistManagerPrefs.contains("STATUS"))
            status = PlaylistStatus.valueOf(playlistManagerPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        
        return status;
    }
    
    /**
     * Sends the ERROR broadcast with the current status name. The filename and playlist-id extras
     * are added only when non-null, so receivers must allow for either one being absent.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction("net.mivorio.dev622020.app687577.Radio192009.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            intent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            intent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        sendBroadcast(intent);
    }
    
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }
    
    /**
     * Needs a non-null playlist and a non-empty filename, or it reports ERROR_SAVING at once. On
     * success the status becomes SAVED and PLAYLIST_SAVED is broadcast with the filename.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if (playlist == null || filename == null || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        
        setStatus(PlaylistStatus.SAVING);
        
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null)
            return;
        try
        {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            
            // let any interested parties know about this...
            Intent intent = new Intent();
            intent.setAction("net.mivorio.dev622020.app687577.Radio192009.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.FILENAME", filename);
            sendBroadcast(intent);
        }
        catch (IOException ioe1)
        {
            ioe1.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }
    
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        // commit() writes synchronously, so a caller polling getStatus from another component sees
        // each new status before the next step begins.
        SharedPreferences playlistManagerPrefs = getSharedPreferences("net.mivorio.dev622020.app687577.Radio192009.PlaylistManager", Context.MODE_PRIVATE);
        if (playlistManagerPrefs != null)
        {
            SharedPreferences.Editor pmEditor = playlistManagerPrefs.edit();
            if (pmEditor != null)
            {
                pmEditor.putString("STATUS", status.name());
                pmEditor.commit();
            }
        }
    }
    
    static boolean isExpanding(ContextWrapper context)
    {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }
    
    /**
     * EXPANDING counts as busy in both checks because an expand can go on to savePlaylist within
     * the same intent.
     */
    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
    
    @Override
    public void onCreate()
    {
        super.onCreate();
    }
    
    @Override
    public void onDestroy()
    {
        // The loader is left alone while SAVING, so a save in progress runs on. A pending or
        // running load is marked cancelled, and an active expansion is cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if (expander != null && (expander.isRunning() || expander.isPending()))
            expander.cancel();
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null)
            return;
        final String action = intent.getAction();
        if ("net.mivorio.dev622020.app687577.Radio192009.PlaylistManager.action.LOAD".equals(action))
        {
            // Set before the filename is validated, so isLoadingOrExpanding reports busy from the
            // start of the request.
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.FILENAME");
            // Defaults to one day (86400000 ms) when the sender gives no max age.
            final long maxAge = intent.getLongExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            if (filename != null && !"".equals(filename))
            {
                final Playlist playlist = loadPlaylist(filename, maxAge);
                // Checked after loadPlaylist returns, because CANCEL sets these flags from the
                // main thread while loading runs. Cancellation overrides any result that was
                // loaded.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
                else
                {
                    if (playlist != null)
                    {
                        if (playlist != null)
                        {
                            // let any interested parties know about this...
                            Intent i = new Intent();
                            i.setAction("net.mivorio.dev622020.app687577.Radio192009.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist is replaced before the broadcast is sent, so a
                            // receiver calling getCurrentPlaylist sees the new one.
                            setCurrentPlaylist(playlist);
                            i.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(i);
                        }
                    }
                    else
                    {
                        // let any interested parties know about this...
                        Intent i = new Intent();
                        i.setAction("net.mivorio.dev622020.app687577.Radio192009.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries whatever loadPlaylist left in status, for example STALE or
                        // NOT_FOUND, so receivers can tell why no playlist arrived.
                        i.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.STATUS", status.name());
                        i.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(i);
                    }
                }
            }
            else
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            }
        }
        else if ("net.mivorio.dev622020.app687577.Radio192009.PlaylistManager.action.EXPAND".equals(action))
        {
            setStatus(PlaylistStatus.EXPANDING);
            // Expansion works on the playlist from an earlier load or expand. Without one, it
            // fails with ERROR_EXPANDING and no playlist id.
            Playlist playlist = Radio192009_PlaylistManager.getCurrentPlaylist();
            if (playlist != null)
            {
                String plid = playlist.id; 
                // Resource ids of four string arrays handed to the expander. A missing extra
                // yields id 0, which getStringArray cannot resolve and answers with
                // Resources.NotFoundException.
                int filesRes = intent.getIntExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesRes = intent.getIntExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descsRes = intent.getIntExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trksRes = intent.getIntExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                final String filename = intent.getStringExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.FILENAME");
                // Saving requires the flag and a filename that is not the empty string. A null
                // filename passes this test and is then rejected by savePlaylist with
                // ERROR_SAVING.
                final boolean save = !("".equals(filename)) && intent.getBooleanExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                if (cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, plid);
                    playlist = null;
                }
                else
                {
                    if (playlist != null)
                    {
                        final Resources resources = getResources();
                        if (resources != null)
                        {
                            // Stored in the field so that a CANCEL arriving during expand can
                            // reach it. The new expander takes over creator, info, annotation and
                            // image from the current playlist.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (expander != null)
                            {
                                expander.creator = playlist.creator;
                                expander.info = playlist.info;
                                expander.annotation = playlist.annotation;
                                expander.image = playlist.image;
                                Playlist newPlaylist = expander.expand(
                                        resources.getStringArray(filesRes),
                                        resources.getStringArray(titlesRes),
                                        resources.getStringArray(descsRes),
                                        resources.getStringArray(trksRes)).build();
                                playlist = newPlaylist;
                            }
                            else
                                playlist = null;
                        }
                        else
                            playlist = null;
                    }
                }
                    
                // When no expander exists, the result depends on the playlist alone. A cancelled
                // expander outranks any playlist that was built.
                if (expander == null || !expander.isCancelled())
                {
                    if (playlist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null)
                        {
                            // let any interested parties know about this...
                            Intent i = new Intent();
                            i.setAction("net.mivorio.dev622020.app687577.Radio192009.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(playlist);
                            i.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            sendBroadcast(i);
                        }
                        
                        // Runs in the same intent after the EXPANDED broadcast, so the status
                        // moves on to SAVING and then to SAVED or ERROR_SAVING.
                        if (save)
                            savePlaylist(playlist, filename);
                    }
                    else if (!cancelled)
                    {
                        // Reached only when not cancelled, because a cancelled run has already
                        // reported CANCELLED_EXPANDING above.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, plid);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, plid);
                }
            }
            else
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        }
        else if ("net.mivorio.dev622020.app687577.Radio192009.PlaylistManager.action.SAVE".equals(action))
        {
            setStatus(PlaylistStatus.SAVING);
            final String filename = intent.getStringExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.FILENAME");
            // With no playlist loaded or expanded yet, savePlaylist receives null and reports
            // ERROR_SAVING.
            savePlaylist(Radio192009_PlaylistManager.getCurrentPlaylist(), filename);
        }
        else if ("net.mivorio.dev622020.app687577.Radio192009.PlaylistManager.action.CANCEL".equals(action))
        {
            // cancelling is handled in onStartCommand
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // onStartCommand runs on the main thread when an intent arrives, before it is queued.
        // CANCEL therefore takes effect while earlier work is still being handled, which queued
        // handling in onHandleIntent could not do.
        if (intent != null && "net.mivorio.dev622020.app687577.Radio192009.PlaylistManager.action.CANCEL".equals(intent.getAction()))
        {
            cancelled = true;
            if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (expander != null)
                    expander.cancel();
            // Stopping the service leads to onDestroy, which repeats the cancellation for a loader
            // or expander still pending.
            stopSelf();
        }
        // The CANCEL intent is still queued and reaches onHandleIntent, where it does nothing.
        return super.onStartCommand(intent,flags,startId);
    }
}
