/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * with onHandleIntent choosing the step from the intent action. A loaded or expanded playlist is
 * kept in a static field that EXPAND and SAVE read as their input and that callers reach through
 * getCurrentPlaylist. Results go out as broadcasts carrying the filename, the playlist id or a
 * status name. Each step writes its status to a volatile field and to shared preferences, so
 * static helpers such as isLoadingOrExpanding can read progress from any context. A CANCEL intent
 * is caught in onStartCommand on the main thread, where it flags the active loader or expander
 * while work is still running.
 */
package net.mivorio.dev622020.app687577;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio192021_PlaylistManager extends IntentService
{
  /**
   * Static, so it outlives any one service instance; it is replaced only after a successful load
   * or expansion, or through setCurrentPlaylist.
   */
  private static Playlist currentPlaylist = null;
  /**
   * Written by onStartCommand on the main thread and read on the worker thread, hence volatile;
   * nothing resets it, so it stays set for the rest of this instance's life.
   */
  private volatile boolean cancelRequested;
  /**
   * Kept in a field so onStartCommand and onDestroy can cancel an expansion that is running on the
   * worker thread.
   */
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Shared by load and save, so it holds whichever of the two ran last.
   */
  private volatile Playlist.PlaylistLoader loader;
  /**
   * In-memory copy of the last value given to setStatus; broadcastError and the not-loaded
   * broadcast send its name.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  public Radio192021_PlaylistManager()
  {
    super("Radio192021_PlaylistManager");
  }

  /**
   * Returns null until a load or expansion succeeds or setCurrentPlaylist is called.
   */
  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  /**
   * Returns a playlist only when the load neither failed nor was cancelled and the file is young
   * enough; otherwise it returns null with STALE, NOT_FOUND or ERROR_LOADING set, or with the
   * status unchanged after a cancel.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis)
  {
    Playlist ret = null;
    this.loader = new Playlist.PlaylistLoader();
    if (this.loader == null)
    {
      return null;
    }
    try
    {
      // Sampled before the load, so the time spent reading does not count towards the age.
      long now = System.currentTimeMillis();
      this.loader.load(this, filename);
      // If the loader was cancelled, null is returned and the status stays as the caller set it; if
      // it failed, null is returned with ERROR_LOADING.
      if ((!this.loader.isCancelled()) && (!this.loader.isFailed()))
      {
        // A non-positive maximum age disables the staleness check
        long age = now - this.loader.timestamp;
        // With the one-day default of 86400000 ms, a file stamped 90000000 ms ago is STALE and is
        // not returned even though it was read; a timestamp in the future gives a negative age,
        // which is also treated as stale.
        if ((maxAgeMillis <= 0L) || ((age >= 0L) && (age <= maxAgeMillis)))
        {
          ret = this.loader.getPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
        }
        else
        {
          setStatus(PlaylistStatus.STALE);
        }
      }
      else if (!this.loader.isCancelled())
      {
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    catch (FileNotFoundException e)
    {
      // FileNotFoundException is a subclass of IOException, so this catch must come first or a
      // missing file would be reported as ERROR_LOADING.
      setStatus(PlaylistStatus.NOT_FOUND);
    }
    catch (IOException e)
    {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_LOADING);
    }
    return ret;
  }

  /**
   * Reads the status saved by setStatus in any process context; returns UNKNOWN when nothing has
   * been stored yet.
   */
  static PlaylistStatus getStatus(ContextWrapper cw)
  {
    PlaylistStatus ret = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = cw.getSharedPreferences("net.mivorio.dev622020.app687577.Radio192021.PlaylistManager", 0);
    if ((prefs != null) && (prefs.contains("STATUS")))
      ret = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    return ret;
  }

  /**
   * Filename and playlist id are added only when they are non-null, so receivers must cope with
   * either extra being absent.
   */
  private void broadcastError(String filename, String playlistId)
  {
    Intent j = new Intent();
    j.setAction("net.mivorio.dev622020.app687577.Radio192021.PlaylistManager.broadcast.ERROR");
    j.addCategory("android.intent.category.DEFAULT");
    j.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.STATUS", this.status.name());
    if (filename != null)
      j.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.FILENAME", filename);
    if (playlistId != null)
      j.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    sendBroadcast(j);
  }

  static void setCurrentPlaylist(Playlist pl)
  {
    currentPlaylist = pl;
  }

  /**
   * A null playlist, a null or empty filename, or an IOException all end in ERROR_SAVING and an
   * ERROR broadcast; only a completed save reaches SAVED and PLAYLIST_SAVED.
   */
  private void savePlaylist(Playlist playlistToSave, String filename)
  {
    if ((playlistToSave != null) && (filename != null) && (!"".equals(filename)))
    {
      // Set here as well as in the SAVE handler because expansion with saving calls this method
      // directly.
      setStatus(PlaylistStatus.SAVING);
      this.loader = new Playlist.PlaylistLoader(playlistToSave);
      if (this.loader == null)
        return;
      try
      {
        this.loader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        Intent j = new Intent();
        j.setAction("net.mivorio.dev622020.app687577.Radio192021.PlaylistManager.broadcast.PLAYLIST_SAVED");
        j.addCategory("android.intent.category.DEFAULT");
        j.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.FILENAME", filename);
        sendBroadcast(j);
        // Returning here skips the error status and broadcast that follow the if block.
        return;
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  /**
   * commit() writes synchronously, so a getStatus that follows sees the new status.
   */
  private void setStatus(PlaylistStatus s)
  {
    // The field is updated before the preferences, so this thread sees the new status even when no
    // preferences are available.
    this.status = s;
    SharedPreferences prefs = getSharedPreferences("net.mivorio.dev622020.app687577.Radio192021.PlaylistManager", 0);
    if (prefs != null)
    {
      SharedPreferences.Editor e = prefs.edit();
      if (e != null)
      {
        e.putString("STATUS", s.name());
        e.commit();
      }
    }
  }

  static boolean isExpanding(ContextWrapper cw)
  {
    return getStatus(cw) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper cw)
  {
    PlaylistStatus ps = getStatus(cw);
    return (ps == PlaylistStatus.LOADING) || (ps == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper cw)
  {
    PlaylistStatus ps = getStatus(cw);
    return (ps == PlaylistStatus.SAVING) || (ps == PlaylistStatus.EXPANDING);
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
  }

  @Override
  public void onDestroy()
  {
    // While the status is SAVING the loader is left alone so a save can complete, but an expander
    // is cancelled in every status.
    if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && ((this.loader.isPending()) || (this.loader.isRunning())))
      this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    if ((this.expander != null) && ((this.expander.isPending()) || (this.expander.isRunning())))
      this.expander.cancel();
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      String action = intent.getAction();
      if ("net.mivorio.dev622020.app687577.Radio192021.PlaylistManager.action.LOAD".equals(action))
      {
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.FILENAME");
        // If no maximum age is given, the default of 86400000 ms is one day.
        long maxAgeMillis = intent.getLongExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        if ((filename == null) || ("".equals(filename)))
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
        else
        {
          Playlist pl = loadPlaylist(filename, maxAgeMillis);
          // Cancellation wins over the result: even a playlist that loaded is discarded and
          // CANCELLED_LOADING is broadcast instead.
          if ((this.cancelRequested) || ((this.loader != null) && (this.loader.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled())))
          {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }
          else if (pl != null)
          {
            if (pl == null)
              return;
            Intent j = new Intent();
            j.setAction("net.mivorio.dev622020.app687577.Radio192021.PlaylistManager.broadcast.PLAYLIST_LOADED");
            j.addCategory("android.intent.category.DEFAULT");
            currentPlaylist = pl;
            j.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.FILENAME", filename);
            sendBroadcast(j);
          }
          else
          {
            Intent j = new Intent();
            j.setAction("net.mivorio.dev622020.app687577.Radio192021.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            // The status tells receivers why nothing was loaded: STALE, NOT_FOUND or
            // ERROR_LOADING.
            j.addCategory("android.intent.category.DEFAULT");
            // The status tells receivers why nothing loaded: STALE, NOT_FOUND or ERROR_LOADING.
            j.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.STATUS", this.status.name());
            j.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.FILENAME", filename);
            sendBroadcast(j);
          }
        }
      }
      else if ("net.mivorio.dev622020.app687577.Radio192021.PlaylistManager.action.EXPAND".equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        // Taking a local copy keeps the input fixed even if the static field is replaced while the
        // expansion runs.
        Playlist originalPlaylist = currentPlaylist;
        Playlist newPlaylist = null;
        if (originalPlaylist == null)
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
        else
        {
          int filesId = intent.getIntExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesId = intent.getIntExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descsId = intent.getIntExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int typesId = intent.getIntExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String filename = intent.getStringExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.FILENAME");
          // Saving needs both the flag and a filename that is not empty; a null filename passes
          // this test, and savePlaylist then rejects it with ERROR_SAVING.
          boolean save = (!"".equals(filename)) && (intent.getBooleanExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
          // This check catches a cancel that arrived before any resources were read.
          if (this.cancelRequested)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, originalPlaylist.id);
            return;
          }
          else if (originalPlaylist != null)
          {
            Resources res = getResources();
            if (res != null)
            {
              // The expander takes the original's id, title and metadata, so the new playlist
              // keeps them while its tracks come from the four resource arrays.
              this.expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.title);
              if (this.expander != null)
              {
                String[] files = res.getStringArray(filesId);
                String[] titles = res.getStringArray(titlesId);
                String[] descs = res.getStringArray(descsId);
                String[] trackTypes = res.getStringArray(typesId);
                this.expander.annotation = originalPlaylist.annotation;
                this.expander.info = originalPlaylist.info;
                this.expander.creator = originalPlaylist.creator;
                this.expander.image = originalPlaylist.image;
                newPlaylist = this.expander.expand(files, titles, descs, trackTypes).build();
              }
            }
          }
          // Checked after expand returns, so a cancel during expansion throws away whatever was
          // built.
          if ((this.expander != null) && (this.expander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, originalPlaylist.id);
          }
          else if (newPlaylist != null)
          {
            setStatus(PlaylistStatus.EXPANDED);
            if (newPlaylist == null)
              return;
            Intent j = new Intent();
            j.setAction("net.mivorio.dev622020.app687577.Radio192021.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            j.addCategory("android.intent.category.DEFAULT");
            currentPlaylist = newPlaylist;
            j.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
            sendBroadcast(j);
            // The save runs after the EXPANDED broadcast, so a failed save sets ERROR_SAVING
            // without undoing the expansion or the new current playlist.
            if (save)
              savePlaylist(newPlaylist, filename);
          }
          else
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, originalPlaylist.id);
          }
        }
      }
      else if ("net.mivorio.dev622020.app687577.Radio192021.PlaylistManager.action.SAVE".equals(action))
      {
        setStatus(PlaylistStatus.SAVING);
        String filename = intent.getStringExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.FILENAME");
        // Saves the static current playlist; if nothing has been loaded or expanded, savePlaylist
        // gets null and reports ERROR_SAVING.
        savePlaylist(currentPlaylist, filename);
      }
      else if ("net.mivorio.dev622020.app687577.Radio192021.PlaylistManager.action.CANCEL".equals(action))
      {
        // Cancellation is handled in onStartCommand
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    if ((intent != null) && ("net.mivorio.dev622020.app687577.Radio192021.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      // This runs on the main thread as soon as the intent arrives, while onHandleIntent may still
      // be busy on the worker thread, so the flags reach work that is in progress.
      this.cancelRequested = true;
      if (this.loader != null)
        this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      if (this.expander != null)
        this.expander.cancel();
      // Asks the service to stop; onDestroy then cancels the loader and expander again if they are
      // still pending or running.
      stopSelf();
    }
    // Passing CANCEL on to the superclass still queues it for onHandleIntent, where that action
    // does nothing.
    return super.onStartCommand(intent, flags, startId);
  }
}
