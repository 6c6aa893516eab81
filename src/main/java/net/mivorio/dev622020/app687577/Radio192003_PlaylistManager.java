/*
 * IntentService that loads a playlist from a file, expands the current playlist from string-array
 * resources, and saves it to a file, handling one request at a time on its worker thread and
 * reporting each outcome by broadcast. Each step records its PlaylistStatus both in the volatile
 * status field and in private shared preferences, so the static query methods can read progress
 * from any ContextWrapper without a reference to the service. The last loaded or expanded playlist
 * is held in a static field, which EXPAND and SAVE read, so they need an earlier load or
 * setCurrentPlaylist(). A CANCEL request is acted on in onStartCommand() by flagging the running
 * loader or expander and stopping the service. onHandleIntent() then reports a CANCELLED status
 * once the current step returns.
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
 * Classe che gestisce un Service utilizzato per caricare la playlist
 * in un thread separato, rispetto all'UI Thread.
 */
public class Radio192003_PlaylistManager
                            extends IntentService
{
    /**
     * Static, so it outlives any one service instance and is what getCurrentPlaylist() hands to
     * other components; written by the LOAD and EXPAND actions and by setCurrentPlaylist().
     */
    private static Playlist currentPlaylist = null;

    /**
     * Last value passed to setStatus(); volatile because onDestroy() reads it on the main thread
     * while the worker thread writes it.
     */
    private volatile
    PlaylistStatus         status      = PlaylistStatus.UNKNOWN;
    /**
     * Loader of the current load or save, kept in a field so onStartCommand() and onDestroy() can
     * mark it CANCELLED from the main thread.
     */
    private volatile
    Playlist.PlaylistLoader loader      = null;
    /**
     * Set by a CANCEL request and checked after a load and before an expansion; once true it stays
     * true for the life of this service instance.
     */
    private volatile
    boolean                cancelled   = false;
    /**
     * Expander of the current EXPAND request, kept so a cancel from the main thread can reach it.
     */
    private volatile
    Playlist.PlaylistExpander expander = null;


    /**
     * В режиме {@link Radio192003_PlaylistManager#ACTION_LOAD}
     * читаем локально расположенный файл со списком треков.
     *
     * @param filename имя файла
     * @param maxAge   максимально допустимый возраст файла.
     *                 0 трактуется как 'бесконечность'.
     * @return загруженный список треков или null
     */

    private Playlist loadPlaylist(final String filename,
                                  final long maxAge)
    {
        // Stays null on every path except a successful read of data young enough for maxAge.
        Playlist result             = null;

        // Stored in the field before reading so a CANCEL arriving during the read can mark this
        // loader.
        loader = new Playlist.PlaylistLoader();

        if (   loader != null
            ) try
        {
            // Taken before the read, so the age check measures the data against the moment the
            // read started.
            final long currentTime  = System.currentTimeMillis();

            loader.load(this, filename);

            // A cancelled load changes no status here: it stays LOADING and null is returned.
            // A failed load sets ERROR_LOADING and returns null.
            if (   loader.isCancelled()
                || loader.isFailed()
                )
            {
                if (!loader.isCancelled())
                    setStatus(PlaylistStatus.ERROR_LOADING);
            }
            else
            {
                // With the default maxAge of 86,400,000 ms, data stamped 90,000,000 ms before the
                // read gives STALE and a null result, while 3,600,000 ms gives FRESH and the
                // playlist.
                final long dataAge  = currentTime - loader.timestamp;

                // A maxAge of 0 or less accepts any age, including a negative one from a timestamp
                // later than the clock; with a positive maxAge a negative age counts as STALE.
                if (   maxAge <= 0
                    || (   dataAge >= 0
                        && dataAge <= maxAge
                       )
                    )
                {
                    result          = loader.getPlaylist(this);

                    setStatus(PlaylistStatus.FRESH);
                }
                else
                    setStatus(PlaylistStatus.STALE);
            }
        }
        catch (final FileNotFoundException e)
        {
            // A missing file gets its own status, which the NOT_LOADED broadcast then carries,
            // separate from a read failure.
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (final IOException e)
        {
            e.printStackTrace();

            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return result;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /** Имя настроек, в которых хранится статус загрузчика плейлиста. */
    private static final String sharedPrefsKey                          = "net.mivorio.dev622020.app687577.Radio192003.PlaylistManager";

    /**
     * Reads the status setStatus() persisted, so it reflects the latest step of the service even
     * after the service has stopped.
     */
    static PlaylistStatus getStatus(final ContextWrapper contextWrapper)
    {
        PlaylistStatus result                                           = PlaylistStatus.UNKNOWN;

        final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(sharedPrefsKey, Context.MODE_PRIVATE);

        if (sharedPreferences != null)
        {
            // The contains() check makes a missing key yield UNKNOWN; a stored string that names
            // no constant makes Enum.valueOf throw IllegalArgumentException.
            if (sharedPreferences.contains("STATUS"))
                result = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * Sends the ERROR broadcast with the current status name, so callers set the status first;
     * filename and playlist id are added only when non-null, so receivers must allow for either
     * extra being absent.
     */
    private void broadcastError(final String filename,
                                final String playlistId)
    {
        final Intent intent = new Intent();
        intent.setAction("net.mivorio.dev622020.app687577.Radio192003.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            intent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            intent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.PLAYLIST_ID", playlistId);

        sendBroadcast(intent);
    }

    /**
     * Lets a caller install the playlist that later EXPAND and SAVE requests work on.
     */
    static void setCurrentPlaylist(final Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * Save the given playlist to the named file.
     *
     * @param playlist the playlist to save
     * @param filename the name of the target file
     */

    private void savePlaylist(final Playlist playlist, final String filename)
    {
        // A null playlist, a null or empty filename, or an IOException from the write all fall
        // through to ERROR_SAVING and an ERROR broadcast; only a completed save returns early.
        if (   playlist != null
            && filename != null
            && !""       .equals(filename)
           )
        {
            setStatus(PlaylistStatus.SAVING);

            // Replaces any loader left from a load, so a CANCEL during the write targets this
            // save; onDestroy() leaves it alone while the status is SAVING.
            loader          = new Playlist.PlaylistLoader(playlist);

            if (loader == null)
                return;

            try
            {
                loader.save(this, filename);

                setStatus(PlaylistStatus.SAVED);

                final Intent intent = new Intent();
                intent.setAction("net.mivorio.dev622020.app687577.Radio192003.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(intent);

                // Skips the error reporting below, which every other path reaches.
                return;
            }
            catch (final IOException e)
            {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates the field, then persists the name with commit(), which writes synchronously on the
     * calling thread, so a getStatus() made after this returns sees the new value.
     */
    private void setStatus(final PlaylistStatus value)
    {
        status                      = value;

        final SharedPreferences sharedPreferences = getSharedPreferences(sharedPrefsKey, Context.MODE_PRIVATE);

        if (sharedPreferences != null)
        {
            final SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();

            if (sharedPreferencesEditor != null)
            {
                sharedPreferencesEditor.putString("STATUS", value.name());
                sharedPreferencesEditor.commit();
            }
        }
    }

    /**
     * These status queries read the persisted value rather than the field, so they work from
     * components that have no reference to the service.
     */
    static boolean isExpanding(final ContextWrapper contextWrapper)
    {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding  (final ContextWrapper contextWrapper)
    {
        final PlaylistStatus status = getStatus(contextWrapper);

        return status == PlaylistStatus.LOADING
            || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper)
    {
        final PlaylistStatus status = getStatus(contextWrapper);

        return status == PlaylistStatus.SAVING
            || status == PlaylistStatus.EXPANDING;
    }

    public Radio192003_PlaylistManager()
    {
        // IntentService uses this name for its worker thread.
        super("Radio192003_PlaylistManager");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    @Override
    public void onDestroy()
    {
        // While the status is SAVING a running or pending loader is left untouched, so a save in
        // progress is not marked cancelled; a running or pending expansion is cancelled in every
        // case.
        if (   status != PlaylistStatus.SAVING
            && loader != null
            && (   loader.isRunning()
                || loader.isPending()
               )
            )
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

        if (   expander != null
            && (   expander.isRunning()
                || expander.isPending()
               )
            )
            expander.cancel();

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent)
    {
        // Runs on the worker thread; a null intent and an unrecognised action do nothing.
        if (intent != null)
        {
            final String action = intent.getAction();

            if (ACTION_LOAD  .equals(action))
            {
                // Persisted before the read so isLoadingOrExpanding() is true for its whole length.
                setStatus(PlaylistStatus.LOADING);

                final String filename       = intent.getStringExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.FILENAME");
                // The default maximum age is 24 * 60 * 60 * 1000 = 86,400,000 ms, one day; an
                // explicit 0 disables the age check.
                final long   maxAge         = intent.getLongExtra  ("net.mivorio.dev622020.app687577.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);

                // A null or empty filename skips the read and ends as ERROR_LOADING with an ERROR
                // broadcast.
                if (   filename != null
                    && !"".equals(filename)
                   )
                {
                    final Playlist playlist = loadPlaylist(filename, maxAge);

                    // Any cancel flag outranks a result: even when a playlist was read,
                    // currentPlaylist stays unchanged and CANCELLED_LOADING is reported.
                    if (   cancelled
                        || (   loader  != null
                            && loader.isCancelled()
                           )
                        || (   expander!= null
                            && expander.isCancelled()
                           )
                       )
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null)
                    {
                        if (playlist != null)
                        {
                            final Intent broadcast = new Intent();
                            broadcast.setAction("net.mivorio.dev622020.app687577.Radio192003.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Published before the broadcast so a receiver calling
                            // getCurrentPlaylist() gets the new playlist; the status stays FRESH
                            // as loadPlaylist() left it.
                            currentPlaylist = playlist;
                            broadcast.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(broadcast);
                        }
                    }
                    else
                    {
                        // Sent when the read was not cancelled but gave no playlist;
                        // currentPlaylist keeps its earlier value.
                        final Intent broadcast = new Intent();
                        broadcast.setAction("net.mivorio.dev622020.app687577.Radio192003.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the status loadPlaylist() left behind: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        broadcast.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.STATUS", status.name());
                        broadcast.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(broadcast);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }

            else if (ACTION_EXPAND  .equals(action))
            {
                // Persisted first so isExpanding() and isLoadingOrExpanding() are true while the
                // resources are read.
                setStatus(PlaylistStatus.EXPANDING);

                // Read once into a local so the whole expansion works on one playlist even if
                // setCurrentPlaylist() replaces it meanwhile; with none loaded the request ends as
                // ERROR_EXPANDING with no ids.
                final Playlist  playlist                                = currentPlaylist;

                if (playlist != null)
                {
                    final String playlistId                             = playlist.id;
                    // Each resource id defaults to 0 when its extra is absent, so the caller must
                    // supply all four.
                    final int    filesResId                             = intent.getIntExtra    ("net.mivorio.dev622020.app687577.PlaylistManager.extra.FILES_RES_ID"         , 0);
                    final int    titlesResId                            = intent.getIntExtra    ("net.mivorio.dev622020.app687577.PlaylistManager.extra.TITLES_RES_ID"        , 0);
                    final int    descriptionsResId                      = intent.getIntExtra    ("net.mivorio.dev622020.app687577.PlaylistManager.extra.DESCRIPTIONS_RES_ID"  , 0);
                    final int    trackTypesResId                        = intent.getIntExtra    ("net.mivorio.dev622020.app687577.PlaylistManager.extra.TRACK_TYPES_RES_ID"   , 0);

                    final String filename                               = intent.getStringExtra ("net.mivorio.dev622020.app687577.PlaylistManager.extra.FILENAME");
                    // Saving needs the flag and a filename that is not empty; a null filename
                    // passes this test and then ends as ERROR_SAVING in savePlaylist().
                    final boolean saveAfterExpanding                    = !""         .equals(filename) && intent.getBooleanExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    Playlist expanded;

                    // A cancel already received stops the request before any resource is read.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                    else if (playlist != null)
                    {
                        final Resources resources                       = getResources();

                        if (resources != null)
                        {
                            // The new expander replaces the field so CANCEL and onDestroy() can
                            // reach it; it takes the source id and title, and the annotation,
                            // info, creator and image fields are copied below before expanding.
                            expander                                    = new Playlist.PlaylistExpander(playlist.id, playlist.title);

                            if (expander != null)
                            {
                                final String[] files                    = resources.getStringArray(filesResId);
                                final String[] titles                   = resources.getStringArray(titlesResId);
                                final String[] descriptions             = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes               = resources.getStringArray(trackTypesResId);

                                final Playlist.PlaylistExpander playlistExpander = expander;
                                playlistExpander.annotation            = playlist.annotation;
                                playlistExpander.info                   = playlist.info;
                                playlistExpander.creator                = playlist.creator;
                                playlistExpander.image                  = playlist.image;

                                // The four arrays go in the same order as the resource-id extras
                                // read above.
                                expanded                                = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                            }
                            else
                                expanded                                = null;
                        }
                        else
                            expanded                                    = null;
                    }
                    else
                        expanded                                        = null;

                    // Checked after expand() returns, so a CANCEL that arrived during expansion is
                    // reported as CANCELLED_EXPANDING even when a playlist was built.
                    if (   expander != null
                        && expander.isCancelled()
                       )
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (expanded != null)
                    {
                        // EXPANDED is set and the playlist published before the optional save,
                        // which then moves the status on to SAVING and then SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);

                        if (expanded != null)
                        {
                            final Intent broadcast  = new Intent();
                            broadcast.setAction("net.mivorio.dev622020.app687577.Radio192003.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist         = expanded;
                            broadcast.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                            sendBroadcast(broadcast);
                        }

                        if (saveAfterExpanding)
                            savePlaylist(expanded, filename);
                    }
                    else
                    {
                        // Reached when resources or the expander were unavailable or the build
                        // gave null; the source playlist's id is reported.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }

            else if (ACTION_SAVE.equals(action))
            {
                // Set here and again inside savePlaylist(); with no current playlist or no
                // filename the request ends as ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                savePlaylist(currentPlaylist, intent.getStringExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.FILENAME"));
            }

            else if (ACTION_CANCEL.equals(action))
            {
                // Cancellation is handled in onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int i, final int j)
    {
        // Handled here, on the main thread as the intent arrives, because the worker thread may be
        // busy with the very load or expansion to cancel; the CANCEL intent is still handed to the
        // superclass.
        if (   intent != null
            && ACTION_CANCEL.equals(intent.getAction())
           )
        {
            cancelled                   = true;

            if (   loader != null
               )
                loader .state             = Playlist.PlaylistLoader.LoaderState.CANCELLED;

            if (   expander != null
               )
                expander.cancel();

            stopSelf();
        }

        return super.onStartCommand(intent, i, j);
    }


    /**
     * Запрос на загрузку плейлиста,
     * указанного в каком-нибудь файле.
     *
     * <p>
     * Параметрами являются:
     * <ul>
     *     <li>Имя файла;
     *     <li>Максимальный возраст файла в миллисекундах.
     *         0 трактуется как 'бесконечность'.
     * </ul>
     *
     * После загрузки инициируется широковещательное сообщение
     * PLAYLIST_LOADED.
     * Если загрузка не удалась,
     * выдаётся PLAYLIST_NOT_LOADED.
     */

    private static final String ACTION_LOAD                             =                                                "net.mivorio.dev622020.app687577.Radio192003.PlaylistManager.action.LOAD"    ;

    /**
     * Запрос на 'раскрытие' текущего плейлиста.
     *
     * <p>
     * Параметрами являются идентификаторы ресурсов-массивов:
     * <ul>
     *     <li>файлов треков;
     *     <li>заголовков треков;
     *     <li>описаний треков;
     *     <li>типов треков.
     * </ul>
     *
     * После раскрытия инициируется широковещательное сообщение
     * PLAYLIST_EXPANDED.
     * Если раскрытие не удалось,
     * выдаётся сообщение об ошибке.
     */

    private static final String ACTION_EXPAND                           =                                                "net.mivorio.dev622020.app687577.Radio192003.PlaylistManager.action.EXPAND"  ;

    /** Запрос на сохранение плейлиста в файл. */
    private static final String ACTION_SAVE                             =                                                "net.mivorio.dev622020.app687577.Radio192003.PlaylistManager.action.SAVE"    ;

    /** Запрос на отмену загрузки и/или 'раскрытия' плейлиста. */
    private static final String ACTION_CANCEL                           =                                                "net.mivorio.dev622020.app687577.Radio192003.PlaylistManager.action.CANCEL"  ;
}
