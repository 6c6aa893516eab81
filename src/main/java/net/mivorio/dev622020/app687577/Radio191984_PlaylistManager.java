/*
 * Runs playlist loading, expansion and saving on the background worker thread, and reports each
 * outcome with a broadcast. onHandleIntent dispatches the LOAD, EXPAND and SAVE actions. Loading
 * and saving go through a PlaylistLoader, while expansion goes through a PlaylistExpander fed from
 * string-array resources. Each step records a status both in a field and in private shared
 * preferences, so other components can poll it through the static getters. The playlist itself
 * sits in a static field that every instance shares.
 */
package net.mivorio.dev622020.app687577;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio191984_PlaylistManager extends IntentService
{
  public Radio191984_PlaylistManager() {
    super("Radio191984_PlaylistManager");
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
  }

  @Override
  public void onDestroy()
  {
    // The loader is marked cancelled only when the status is not SAVING, so a save in progress
    // keeps its loader state. The expander is cancelled whatever the status.
    if ((status != PlaylistStatus.SAVING) && (playlistLoader != null) && (playlistLoader.isPending() || playlistLoader.isRunning()))
    {
      playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }

    if ((playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning()))
      playlistExpander.cancel();
    super.onDestroy();
  }

  /**
   * Reads the value persisted by setStatus, so any component with a context can query it without
   * reaching this instance. It returns UNKNOWN when nothing has been stored yet.
   */
  static PlaylistStatus getStatus(ContextWrapper context)
  {
    PlaylistStatus rval = PlaylistStatus.UNKNOWN;
    final SharedPreferences pm = context.getSharedPreferences("net.mivorio.dev622020.app687577.Radio191984.PlaylistManager", MODE_PRIVATE);
    if ((pm != null) && pm.contains("STATUS"))
      rval = PlaylistStatus.valueOf(pm.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    return rval;
  }

  /**
   * The field is set first because broadcastError and the not-loaded broadcast read it for their
   * STATUS extra. commit writes synchronously, so a getStatus call right after this sees the new
   * value.
   */
  private void setStatus(PlaylistStatus status)
  {
    this.status = status;

    final SharedPreferences pm = getSharedPreferences("net.mivorio.dev622020.app687577.Radio191984.PlaylistManager", MODE_PRIVATE);
    if (pm != null)
    {
      SharedPreferences.Editor settings = pm.edit();
      if (settings != null)
      {
        settings.putString("STATUS", status.name());
        settings.commit();
      }
    }
  }

  static boolean isLoadingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus status = getStatus(context);
    // EXPANDING counts as loading, and also as saving in isSavingOrExpanding, because an expand may save
    // afterwards.
    return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
  }

  static boolean isExpanding(ContextWrapper context)
  {
    return (getStatus(context) == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus status = getStatus(context);
    return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
  }

  /**
   * The static playlist is shared by every instance. A successful LOAD or EXPAND replaces it, and
   * SAVE and EXPAND read it.
   */
  static Playlist getCurrentPlaylist()
  {
    return loadedPlaylist;
  }

  static void setCurrentPlaylist(Playlist playlist)
  {
    loadedPlaylist = playlist;
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // CANCEL is handled here on the main thread as soon as it arrives, instead of waiting behind
    // queued work. It sets the flag that LOAD and EXPAND check, and marks any loader or expander
    // still held in the fields. The intent is still passed on to super, and onHandleIntent ignores
    // it.
    if ((intent != null) && "net.mivorio.dev622020.app687577.Radio191984.PlaylistManager.action.CANCEL".equals(intent.getAction()))
    {
      cancelled = true;
      if (playlistLoader != null)
        playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      if (playlistExpander != null)
        playlistExpander.cancel();
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      final String action = intent.getAction();

      if ("net.mivorio.dev622020.app687577.Radio191984.PlaylistManager.action.LOAD".equals(action))
      {
        setStatus(PlaylistStatus.LOADING);
        final String path = intent.getStringExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.FILENAME");
        // When the caller gives no maximum age, it defaults to one day: 24 × 60 × 60 × 1000 =
        // 86,400,000 ms.
        final long maxAgeMillisecs = intent.getLongExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.MAX_AGE_MILLISECS", 24L * 60L * 60L * 1000L);

        // A missing or empty path fails at once with ERROR_LOADING. When the path is null, the
        // error broadcast carries no FILENAME extra.
        if ((path == null) || "".equals(path))
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(path, null);
        }
        else
        {
          final Playlist playlist = loadPlaylist(path, maxAgeMillisecs);

          // Cancellation is checked only after loadPlaylist returns. The expander field can still
          // hold the expander from an earlier EXPAND handled by this instance, and that expander
          // is checked here too.
          if (cancelled || ((playlistLoader != null) && playlistLoader.isCancelled()) || ((playlistExpander != null) && playlistExpander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(path, null);
          }
          else
          {
            if (playlist != null)
            {
              if (playlist != null)
              {
                final Intent loadedIntent = new Intent();
                loadedIntent.setAction("net.mivorio.dev622020.app687577.Radio191984.PlaylistManager.broadcast.PLAYLIST_LOADED");
                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Stored before the broadcast so receivers calling getCurrentPlaylist see the new
                // playlist.
                loadedPlaylist = playlist;
                loadedIntent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.FILENAME", path);
                sendBroadcast(loadedIntent);
              }
            }
            else
            {
              final Intent notLoadedIntent = new Intent();
              notLoadedIntent.setAction("net.mivorio.dev622020.app687577.Radio191984.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
              notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // STATUS gives the reason: STALE, NOT_FOUND or ERROR_LOADING, the latter also when
              // the loader reported failure.
              notLoadedIntent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.STATUS", status.name());
              notLoadedIntent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.FILENAME", path);
              sendBroadcast(notLoadedIntent);
            }
          }
        }
      }
      else if ("net.mivorio.dev622020.app687577.Radio191984.PlaylistManager.action.EXPAND".equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist playlist = loadedPlaylist;
        Playlist expanded = null;
        if (playlist != null)
        {
          final String id = playlist.id;
          final int filesId = intent.getIntExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.FILES_RES_ID", 0);
          final int titlesId = intent.getIntExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.TITLES_RES_ID", 0);
          final int descriptionsId = intent.getIntExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          final int trackTypesId = intent.getIntExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

          final String filename = intent.getStringExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.FILENAME");
          // Saving after the expand needs the boolean extra to be true and the filename to be
          // non-empty. A null filename passes this test, but savePlaylist then rejects it with
          // ERROR_SAVING.
          final boolean save = !"".equals(filename) && intent.getBooleanExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

          // A cancel that arrived before the expansion started ends here, and the error broadcast
          // carries the playlist id.
          if (cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.id);
            return;
          }
          else if (playlist != null)
          {
            final Resources resources = getResources();
            if (resources != null)
            {
              // The expander is stored in the field before expand runs, so onStartCommand and
              // onDestroy can cancel it partway through.
              playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
              if (playlistExpander != null)
              {
                final String[] files = resources.getStringArray(filesId);
                final String[] titles = resources.getStringArray(titlesId);
                final String[] descriptions = resources.getStringArray(descriptionsId);
                final String[] trackTypes = resources.getStringArray(trackTypesId);
                final Playlist.PlaylistExpander expander = playlistExpander;
                // The playlist metadata is copied from the loaded playlist. The tracks come from
                // the four resource arrays.
                expander.creator = playlist.creator;
                expander.info = playlist.info;
                expander.annotation = playlist.annotation;
                expander.image = playlist.image;
                expanded = expander.expand(files, titles, descriptions, trackTypes).build();
              }
            }
          }

          // Cancellation takes precedence over the result, so a cancelled expand reports
          // CANCELLED_EXPANDING even when build returned a playlist.
          if ((playlistExpander != null) && playlistExpander.isCancelled())
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, id);
          }
          else if (expanded != null)
          {
            setStatus(PlaylistStatus.EXPANDED);
            if (expanded != null)
            {
              final Intent expandedIntent = new Intent();
              expandedIntent.setAction("net.mivorio.dev622020.app687577.Radio191984.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // The expanded playlist replaces the shared one before the broadcast, so receivers
              // see it. The optional save below also writes this expanded playlist.
              loadedPlaylist = expanded;
              expandedIntent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
              sendBroadcast(expandedIntent);
            }
            // The save runs after the EXPANDED broadcast, so the status then moves on to SAVING,
            // and from there to SAVED or ERROR_SAVING.
            if (save)
              savePlaylist(expanded, filename);
          }
          else
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, id);
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      }
      else if ("net.mivorio.dev622020.app687577.Radio191984.PlaylistManager.action.SAVE".equals(action))
      {
        setStatus(PlaylistStatus.SAVING);
        // Saves whatever the shared playlist holds at this moment. A null playlist or filename
        // ends in ERROR_SAVING.
        savePlaylist(loadedPlaylist, intent.getStringExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.FILENAME"));
      }
      else if ("net.mivorio.dev622020.app687577.Radio191984.PlaylistManager.action.CANCEL".equals(action))
      {
        // Already handled in onStartCommand()
      }
    }
  }

  /**
   * A null playlist, or a null or empty filename, skips straight to ERROR_SAVING. The SAVING
   * status set before the loader is stored stops onDestroy from marking that loader cancelled. An
   * IOException from save falls through to the error broadcast, which includes the filename.
   */
  private void savePlaylist(Playlist playlist, String filename)
  {
    if ((playlist != null) && (filename != null) && !"".equals(filename))
    {
      setStatus(PlaylistStatus.SAVING);
      playlistLoader = new Playlist.PlaylistLoader(playlist);
      if (playlistLoader == null)
        return;
      try
      {
        playlistLoader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        final Intent savedIntent = new Intent();
        savedIntent.setAction("net.mivorio.dev622020.app687577.Radio191984.PlaylistManager.broadcast.PLAYLIST_SAVED");
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.FILENAME", filename);
        sendBroadcast(savedIntent);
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
   * The result is non-null only on the FRESH path. A cancelled load returns null and leaves the
   * status as LOADING.
   */
  private Playlist loadPlaylist(String plsOrM3uPath, long maxAgeMillisecs)
  {
    Playlist rval = null;
    playlistLoader = new Playlist.PlaylistLoader();

    if (playlistLoader != null)
    {
      try
      {
        // The time is taken before loading, so the age counts from when the request started, not
        // from when the file was read.
        final long now = System.currentTimeMillis();
        playlistLoader.load(this, plsOrM3uPath);

        // When cancelled, the result stays null and status stays LOADING; a failure sets
        // ERROR_LOADING.
        if (!playlistLoader.isCancelled() && !playlistLoader.isFailed())
        {
          // Example: with maxAge 86,400,000 and a timestamp 90,000,000 ms before now, the age
          // exceeds the limit, so the status becomes STALE and null is returned. A timestamp in
          // the future gives a negative age, which also counts as stale. A maxAge of 0 or less
          // turns the check off.
          long age = now - playlistLoader.timestamp;
          if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs))
            setStatus(PlaylistStatus.STALE);
          else
          {
            rval = playlistLoader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
          }
        }
        else if (!playlistLoader.isCancelled())
          setStatus(PlaylistStatus.ERROR_LOADING);
      }
      catch (FileNotFoundException e)
      {
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException e)
      {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }

    return rval;
  }

  /**
   * Every error broadcast carries the current status name. FILENAME and PLAYLIST_ID are added only
   * when they are non-null, so receivers must treat both as optional.
   */
  private void broadcastError(String plsOrM3uPath, String playlistId)
  {
    final Intent intent = new Intent();
    intent.setAction("net.mivorio.dev622020.app687577.Radio191984.PlaylistManager.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.STATUS", status.name());
    if (plsOrM3uPath != null)
      intent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.FILENAME", plsOrM3uPath);
    if (playlistId != null)
      intent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    sendBroadcast(intent);
  }

  /**
   * These fields are volatile because the worker thread writes them while onStartCommand and
   * onDestroy read or change them on the main thread.
   */
  private volatile Playlist.PlaylistLoader playlistLoader;

  private volatile Playlist.PlaylistExpander playlistExpander;

  private static Playlist loadedPlaylist;

  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  /**
   * Set by CANCEL in onStartCommand and read by the LOAD and EXPAND handlers on the worker thread.
   */
  private volatile boolean cancelled;

}
