/*
 * A background service that loads, expands and saves playlists. IntentService hands each LOAD,
 * EXPAND or SAVE intent to one worker thread in turn, and each outcome goes out as a broadcast.
 * Every status change is kept in a volatile field and also written to shared preferences, so the
 * static helpers can read the status from any context. LOAD and EXPAND results become the static
 * current playlist, which SAVE writes out. CANCEL is acted on in onStartCommand on the main
 * thread, which sets a flag and cancels the active loader or expander while a queued job may still
 * be running.
 */
package net.mivorio.dev622020.app687577;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio192010_PlaylistManager extends IntentService {

  //////////////////////////////////////////////////////////////////
  // PRIVATE VARIABLES
  //////////////////////////////////////////////////////////////////

  private static Playlist currentPlaylist = null;

  /**
   * Written on the main thread by onStartCommand and read on the worker thread, hence volatile;
   * nothing in this class resets it.
   */
  private volatile boolean cancelled;
  /**
   * broadcastError sends this field's value, so callers set the status before broadcasting.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  /**
   * Replaced by each load and each save; onDestroy and onStartCommand mark it cancelled from the
   * main thread.
   */
  private volatile Playlist.PlaylistLoader loader = null;
  private volatile Playlist.PlaylistExpander expander = null;

  //////////////////////////////////////////////////////////////////
  // CONSTRUCTORS
  //////////////////////////////////////////////////////////////////

  public Radio192010_PlaylistManager() {

    // Names the worker thread that runs onHandleIntent.
    super("Radio192010_PlaylistManager");
  }

  static Playlist getCurrentPlaylist() {

    return currentPlaylist;
  }

  //////////////////////////////////////////////////////////////////
  // METHODS
  //////////////////////////////////////////////////////////////////

  private Playlist loadPlaylist(String filename,
                                final long maxPlaylistAgeMillisecs) {

    // Stays null unless the file opens, is not cancelled or failed, and is fresh enough; the
    // status then tells callers why nothing was returned.
    Playlist loaded = null;

    loader = new Playlist.PlaylistLoader();

    if (loader != null) {

      try {

        // Taken before the load, so the age is measured from when this request started.
        final long currentTime = System.currentTimeMillis();

        loader.load(this, filename);

        // A cancelled open returns null and leaves status unchanged, normally LOADING. A failed
        // open returns null with ERROR_LOADING.
        if (!loader.isCancelled() && !loader.isFailed()) {

          final long playlistAgeMillisecs = currentTime - loader.timestamp;

          // A max age of zero or less turns the age check off. With the default of 86,400,000 ms,
          // a file stamped two days earlier is 172,800,000 ms old and counts as STALE. A negative
          // age, meaning a timestamp in the future, also counts as STALE.
          if ((maxPlaylistAgeMillisecs > 0) &&
                  ((playlistAgeMillisecs < 0) ||
                          (playlistAgeMillisecs > maxPlaylistAgeMillisecs))) {

            setStatus(PlaylistStatus.STALE);
          }
          else {

            loaded = loader.getPlaylist(this);

            setStatus(PlaylistStatus.FRESH);
          }
        }
        else if (!loader.isCancelled()) {

          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      }
      catch (final FileNotFoundException fnfe) {

        // FileNotFoundException is caught before the IOException it extends, so a missing file
        // reports NOT_FOUND rather than ERROR_LOADING.
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (final IOException ioe) {

        ioe.printStackTrace();

        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }

    return loaded;
  }

  /**
   * Reads the persisted status, not the instance field, so it works when no service instance is at
   * hand; it returns UNKNOWN when no status has been written yet.
   */
  static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {

    PlaylistStatus status = PlaylistStatus.UNKNOWN;

    final SharedPreferences sharedPreferences =
            contextWrapper.getSharedPreferences("net.mivorio.dev622020.app687577.Radio192010.PlaylistManager", 0);

    if ((sharedPreferences != null) && sharedPreferences.contains("STATUS")) {

      status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS",
              PlaylistStatus.UNKNOWN.name()));
    }

    return status;
  }

  private void broadcastError(final String filename, final String playlistId) {

    final Intent broadcastIntent = new Intent();

    broadcastIntent.setAction("net.mivorio.dev622020.app687577.Radio192010.PlaylistManager.broadcast.ERROR");
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    // Sends the current value of the status field, so the receiver learns which stage failed.
    broadcastIntent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.STATUS", status.name());

    if (filename != null)
      broadcastIntent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.FILENAME", filename);

    if (playlistId != null)
      broadcastIntent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.PLAYLIST_ID", playlistId);

    sendBroadcast(broadcastIntent);
  }

  static void setCurrentPlaylist(final Playlist playlist) {

    currentPlaylist = playlist;
  }

  private void savePlaylist(final Playlist playlist, final String filename) {

    boolean saved = false;

    // A null playlist, or a null or empty filename, skips the save and falls through to
    // ERROR_SAVING.
    if ((playlist != null) && (filename != null) && !"".equals(filename)) {

      setStatus(PlaylistStatus.SAVING);

      // onDestroy leaves this loader alone while the status is SAVING, so a write is not cut off.
      loader = new Playlist.PlaylistLoader(playlist);

      if (loader != null) {

        try {

          loader.save(this, filename);

          setStatus(PlaylistStatus.SAVED);
          saved = true;
        }
        catch (final IOException ioe) {

          // saved stays false, so the else branch below reports ERROR_SAVING.
          ioe.printStackTrace();
        }
      }
    }

    if (saved) {

      final Intent broadcastIntent = new Intent();

      broadcastIntent.setAction("net.mivorio.dev622020.app687577.Radio192010.PlaylistManager.broadcast.PLAYLIST_SAVED");
      broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
      broadcastIntent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.FILENAME", filename);

      sendBroadcast(broadcastIntent);
    }
    else {

      setStatus(PlaylistStatus.ERROR_SAVING);

      broadcastError(filename, null);
    }
  }

  private void setStatus(final PlaylistStatus newStatus) {

    status = newStatus;

    final SharedPreferences sharedPreferences =
            getSharedPreferences("net.mivorio.dev622020.app687577.Radio192010.PlaylistManager", 0);

    if (sharedPreferences != null) {

      SharedPreferences.Editor editor = sharedPreferences.edit();

      if (editor != null) {

        editor.putString("STATUS", newStatus.name());

        // commit writes synchronously, so the status is stored before this method returns and
        // getStatus elsewhere sees it at once.
        editor.commit();
      }
    }
  }

  static boolean isExpanding(final ContextWrapper contextWrapper) {

    return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
  }

  static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {

    final PlaylistStatus status = getStatus(contextWrapper);

    return ((status == PlaylistStatus.LOADING) ||
            (status == PlaylistStatus.EXPANDING));
  }

  static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {

    final PlaylistStatus status = getStatus(contextWrapper);

    return ((status == PlaylistStatus.SAVING) ||
            (status == PlaylistStatus.EXPANDING));
  }

  //////////////////////////////////////////////////////////////////
  // SERVICE CALLBACKS
  //////////////////////////////////////////////////////////////////

  @Override
  public void onCreate() {

    super.onCreate();
  }

  @Override
  public void onDestroy() {

    // Skipped during a save; otherwise a pending or running load is marked cancelled.
    if ((status != PlaylistStatus.SAVING) &&
            (loader != null) &&
            (loader.isPending() || loader.isRunning())) {

      loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }

    if ((expander != null) &&
            (expander.isPending() || expander.isRunning())) {

      expander.cancel();
    }

    super.onDestroy();
  }

  @Override      
  protected void onHandleIntent(Intent intent) {

    if (intent != null) {

      final String action = intent.getAction();

      if ("net.mivorio.dev622020.app687577.Radio192010.PlaylistManager.action.LOAD".equals(action)) {

        setStatus(PlaylistStatus.LOADING);

        final String filename =
                intent.getStringExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.FILENAME");
        // The default of 24 * 60 * 60 * 1000 is 86,400,000 ms, one day.
        final long maxPlaylistAgeMillisecs =
                intent.getLongExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);

        if ((filename != null) && !"".equals(filename)) {
          Playlist loaded = null;

          loaded = loadPlaylist(filename, maxPlaylistAgeMillisecs);

          // Any of the three cancel signals leads to CANCELLED_LOADING. loadPlaylist leaves the
          // status at LOADING after a cancel, so it is set here.
          if (!cancelled &&
                  ((loader == null) || !loader.isCancelled()) &&
                  ((expander == null) || !expander.isCancelled())) {

            if (loaded != null) {              

                final Intent broadcastIntent = new Intent();

                broadcastIntent.setAction("net.mivorio.dev622020.app687577.Radio192010.PlaylistManager.broadcast.PLAYLIST_LOADED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                // Set before the broadcast, so receivers that call getCurrentPlaylist get the new
                // playlist.
                currentPlaylist = loaded;

                broadcastIntent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.FILENAME", filename);

                sendBroadcast(broadcastIntent);
            }
            else {

              final Intent broadcastIntent = new Intent();

              broadcastIntent.setAction("net.mivorio.dev622020.app687577.Radio192010.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // Carries why nothing loaded: STALE, NOT_FOUND or ERROR_LOADING.
              broadcastIntent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.STATUS", status.name());
              broadcastIntent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.FILENAME", filename);

              sendBroadcast(broadcastIntent);
            }
          }
          else {
            setStatus(PlaylistStatus.CANCELLED_LOADING);

            broadcastError(filename, null);
          }
        }
        else {

          setStatus(PlaylistStatus.ERROR_LOADING);

          broadcastError(filename, null);
        }
      }
      else if ("net.mivorio.dev622020.app687577.Radio192010.PlaylistManager.action.EXPAND".equals(action)) {

        setStatus(PlaylistStatus.EXPANDING);

        Playlist current = currentPlaylist;

        if (current != null) {

          final String currentId = current.id;

          boolean saveAfterExpanding = false;

          final int resIdFiles =
                  intent.getIntExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.FILES_RES_ID", 0);
          final int resIdTitles =
                  intent.getIntExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.TITLES_RES_ID", 0);
          final int resIdDescriptions =
                  intent.getIntExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          final int resIdTrackTypes =
                  intent.getIntExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          final String filename =
                  intent.getStringExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.FILENAME");

          // A null filename also passes this test; savePlaylist then refuses it and reports
          // ERROR_SAVING.
          if (!"".equals(filename))
            saveAfterExpanding =
                    intent.getBooleanExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

          Playlist expanded = null;

          // A cancel that arrived before the expander exists ends here; the return skips the
          // checks below.
          if (cancelled) {

            setStatus(PlaylistStatus.CANCELLED_EXPANDING);

            broadcastError(null, current.id);

            return;
          }
          else if (current != null) {

            final Resources resources = getResources();

            if (resources != null) {

              // A new expander takes the current id and title, and the lines below copy the
              // remaining metadata, so the expanded playlist keeps it.
              expander = new Playlist.PlaylistExpander(current.id, current.title);

              if (expander != null) {

                final String[] files = resources.getStringArray(resIdFiles);
                final String[] titles = resources.getStringArray(resIdTitles);
                final String[] descriptions = resources.getStringArray(resIdDescriptions);
                final String[] types = resources.getStringArray(resIdTrackTypes);

                expander.annotation = current.annotation;
                expander.info = current.info;
                expander.creator = current.creator;
                expander.image = current.image;

                // expand receives the four resource arrays, and build produces the new playlist
                // that replaces the current one below.
                expanded = expander.expand(files, titles, descriptions, types).build();
              }
            }
          }

          // If getResources returned null, expander may still be null and expanded null, which
          // leads to ERROR_EXPANDING.
          if ((expander == null) || !expander.isCancelled()) {

            if (expanded != null) {
              setStatus(PlaylistStatus.EXPANDED);

                final Intent broadcastIntent = new Intent();

                broadcastIntent.setAction("net.mivorio.dev622020.app687577.Radio192010.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                // Replaced before the broadcast, and saved below rather than the old playlist.
                currentPlaylist = expanded;

                broadcastIntent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.PLAYLIST_ID", expanded.id);

                sendBroadcast(broadcastIntent);

              // Runs after the EXPANDED broadcast, so the status then moves on through SAVING to
              // SAVED or ERROR_SAVING, with a broadcast of its own.
              if (saveAfterExpanding)
                savePlaylist(expanded, filename);
            }
            else {

              setStatus(PlaylistStatus.ERROR_EXPANDING);

              broadcastError(null, currentId);
            }
          }
          else {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);

            broadcastError(null, currentId);
          }
        }
        else {

          setStatus(PlaylistStatus.ERROR_EXPANDING);

          broadcastError(null, null);
        }
      }
      else if ("net.mivorio.dev622020.app687577.Radio192010.PlaylistManager.action.SAVE".equals(action)) {

        // savePlaylist sets SAVING again itself when its inputs are valid; with bad inputs the
        // status goes straight to ERROR_SAVING.
        setStatus(PlaylistStatus.SAVING);

        final String filename =
          intent.getStringExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.FILENAME");

        savePlaylist(currentPlaylist, filename);
      }
      else if ("net.mivorio.dev622020.app687577.Radio192010.PlaylistManager.action.CANCEL".equals(action)) {
        // cancelling is handled in onStartCommand
      }
    }      
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {

    // Runs on the main thread while the worker may be busy, so a cancel reaches a running job. The
    // intent is still passed to super, which queues it, and onHandleIntent does nothing with it.
    if ((intent != null) && "net.mivorio.dev622020.app687577.Radio192010.PlaylistManager.action.CANCEL"
            .equals(intent.getAction())) {

      cancelled = true;

      if (loader != null)
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

      if (expander != null)
        expander.cancel();

      // Asks the service to stop; onDestroy then cancels anything still pending or running.
      stopSelf();
    }

    return super.onStartCommand(intent, flags, startId);
  }
}
