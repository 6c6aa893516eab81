/*
 * Shows a radio playlist, plays its tracks through a bound AudioService and keeps the on-screen
 * controls in step with that service's broadcasts. When the track resources are expandable,
 * onCreate asks Radio192007_PlaylistManager to load the saved playlist; otherwise it builds the
 * playlist directly from resource arrays. The manager answers with broadcasts that swap in the new
 * Playlist, reconcile it with the service's copy and refresh the RecyclerView. onStart binds the
 * service and registers the receivers, and onStop undoes both, so the service is only reachable in
 * between. Context-menu items carry the track position as their id and the action as their group;
 * ringtone actions pass through write-settings and storage permission steps, and track info runs
 * through a progress dialog, a background lookup and an info dialog.
 */
package net.mivorio.dev622020.app687577;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Radio192007 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Path assigned to every PlaylistExpander built here, in onCreate and in expandPlaylist alike,
     * so both builds are given the same path.
     */
    private static final String PLAYLIST_NAME = "Radio192007/radio_playlist_687577_622020_192007";
    /**
     * Intent extra keys read by Radio192007_PlaylistManager; LOADED_FILENAME carries
     * SAVED_FILENAME in the load, save and expand requests alike.
     */
    private static final String LOADED_FILENAME = "net.mivorio.dev622020.app687577.PlaylistManager.extra.FILENAME";
    /**
     * The four resource-array extras are sent only by expandPlaylist, and each carries an R.array
     * id rather than the array contents.
     */
    private static final String LOADED_FILES = "net.mivorio.dev622020.app687577.PlaylistManager.extra.FILES_RES_ID";
    private static final String LOADED_TITLES = "net.mivorio.dev622020.app687577.PlaylistManager.extra.TITLES_RES_ID";
    private static final String LOADED_DESCRIPTIONS = "net.mivorio.dev622020.app687577.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String LOADED_TYPES = "net.mivorio.dev622020.app687577.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Name of the saved playlist file that the manager service is told to load, save, and write
     * after expanding.
     */
    private static final String SAVED_FILENAME = "Radio192007_playlist.json";
    /**
     * Cache state file queued on the cache service as soon as that service connects.
     */
    private static final String CACHE_FILENAME = "Radio192007_cache.dat";

    private static boolean firstRun = true;

    /**
     * Shared by all instances; isParentReachable asks it whether the parent screen can be reached.
     */
    private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();

    /**
     * Keys in the shared preferences file opened by setShuffleMode, setRepeatMode and
     * currentPlayMode; the stored values are enum constant names, read back with valueOf.
     */
    private static final String PLAYLIST_MODE_PREF = "PLAYLIST_MODE";
    private static final String REPEAT_MODE_PREF = "REPEAT_MODE";

    // Bundle state keys.
    private static final String KEY_START_PROGRESS = "StartProgressWhenActionReady";
    /**
     * Saved by onSaveInstanceState and read back in onCreate, so the refresh spinner, the refresh
     * item and the expandable flag survive recreation.
     */
    private static final String KEY_START_REFRESH_ACTION = "NeedRefreshAction";
    private static final String KEY_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    /**
     * Despite the name, the value stored under this key is the pending AudioItem itself as a
     * Parcelable, present only while a track-info lookup is outstanding.
     */
    private static final String KEY_GETTING_TRACK_INFO_POSITION = "GettingTrackInfo";
    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    /**
     * Vertical scroll offset of the track info dialog, stored only while that dialog is showing.
     */
    private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    /**
     * Holds the URL whose stream metadata last failed, so a recreated activity still skips the
     * lookup for it.
     */
    private static final String LAST_BAD_HTML = "LastBad7Html";
    /**
     * Last text passed to setTrackTitle, shown again in onCreate before any service broadcast
     * arrives.
     */
    private static final String STATUS_TEXT = "StatusText";

    // Dialogs
    protected static final int DIALOG_ID_TRACK_INFO = 2;
    /**
     * Ids for the managed dialogs: the progress dialog's onPrepareDialog starts the lookup, and
     * the info dialog's onPrepareDialog fills in the fetched text.
     */
    protected static final int DIALOG_ID_GETTING_TRACK_INFO = 3;

    // Permission request codes, also used as context menu groups.
    private static final int RINGTONE_REQUEST = 1;
    /**
     * Each code is both a permission request code and a context-menu group id, so
     * onContextItemSelected and onRequestPermissionsResult switch on the same values; each one
     * maps to a single RingtoneManager type.
     */
    private static final int NOTIFICATION_REQUEST = 2;
    private static final int ALARM_REQUEST = 3;

    // Context menu groups.
    private static final int MENU_ID_SHARE = 4;
    /**
     * These group ids start above 3, so they never clash with the ringtone request groups; every
     * item added to the context menu uses the track position as its item id.
     */
    private static final int MENU_ID_TRACK_INFO = 6;
    private static final int MENU_ID_CACHE_AUDIO = 11;
    private static final int MENU_ID_CACHE_AUDIO_ONLY = 12;
    private static final int MENU_ID_CANCEL_DOWNLOAD = 13;
    private static final int MENU_ID_PLAY_TRACK = 14;
    private static final int MENU_ID_RESUME_TRACK = 15;
    private static final int MENU_ID_PAUSE_TRACK = 16;
    private static final int MENU_ID_STOP_TRACK = 17;
    private static final int MENU_ID_RESTART_TRACK = 18;
    private static final int MENU_ID_CLEAR_CACHE = 19;

    /**
     * Request code for the system write-settings screen, matched only in onActivityResult.
     */
    private static final int WRITE_SETTINGS_REQUEST = 50;

    /**
     * Mirrors whatever setTrackTitle last set, even when the title view was missing; the service
     * receiver compares it with the no_track string to decide whether to blank the title.
     */
    private String statusText;

    private CacheLoader playlistLoader;
    /**
     * Set from the binder in onServiceConnected and cleared only in onDestroy, so it can stay
     * non-null after a disconnect; most code checks this reference rather than serviceBound.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * True from onServiceConnected until onServiceDisconnected or onStop.
     */
    private boolean serviceBound = false;

    /**
     * When this is null, the cache menu actions fall back to starting AudioCacheService with an
     * intent instead of calling it directly.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;

    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheCheckTask;

    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Inflated in onCreateDialog; onPrepareDialog writes into it, and onSaveInstanceState reads
     * its scroll offset.
     */
    private View trackInfoView;
    /**
     * showingTrackInfo and the text fields below form the info dialog's content; they pass through
     * the saved-state bundle so the dialog reappears with the same text after recreation.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being looked up; non-null means the progress dialog's lookup is still
     * pending. Both showTrackInfo overloads, the progress dialog's cancel and onDestroy clear it.
     */
    AudioItem pendingTrackItem;
    /**
     * The running lookup; it is cancelled with interruption when the progress dialog is cancelled
     * or the activity is destroyed.
     */
    Cancellable trackInfoTask;
    /**
     * volatile makes a write from another thread visible to the reads in hasNewHtml and
     * onSaveInstanceState.
     */
    volatile String lastBadHtml;

    /**
     * True when the resource arrays describe a playlist that must be expanded through the manager
     * service; it gates saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable = false;
    /**
     * Reset to false in onCreate; when it is set, refreshList or onServiceConnected plays track 0
     * and then clears it.
     */
    private boolean autoPlayPending = false;

    /**
     * Set by onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private SeekBar seekBar;
    private TextView currentTimeView;

    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Non-null only when refreshAvailable was true at the time the options menu was created.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers that the spinner should be shown while the menu item did not yet exist;
     * onCreateOptionsMenu honours the request.
     */
    private boolean refreshSpinning;
    private boolean refreshAvailable;

    /**
     * Replaced wholesale whenever the manager reports a loaded or expanded playlist, or when the
     * service hands back its own copy. It is null until one exists, and most methods check for
     * that.
     */
    private Playlist playlist;
    /**
     * Refreshed from the podcast preferences in every onStart.
     */
    private PlayerType streamMode = PlayerType.STREAM;

    /**
     * -1 until onCreate resolves the theme id; passed to ThemeColors when sharing needs a display
     * name.
     */
    int themeResource = -1;
    private int toolbarColor;
    /**
     * -1 in both fields means no ringtone request is pending. Despite its name,
     * pendingRingtoneType holds the track position taken from the menu item id; the ringtone type
     * is chosen from pendingRequestCode.
     */
    private int pendingRequestCode = -1;
    private int pendingRingtoneType = -1;
    /**
     * Created once and reused, so each message replaces the text of the same toast.
     */
    private Toast toast = null;
    /**
     * Both colours start as a mostly opaque white (alpha 0xdf) and are replaced by
     * applyToolbarColors.
     */
    private int controlColor = 0xdfffffff;
    private int controlAccentColor = 0xdfffffff;

    /**
     * Set when bindService is called and kept until onStop, so onStart and playTrack never bind a
     * second time before the connection arrives; onStop unbinds if either this flag or
     * serviceBound is set.
     */
    private boolean serviceBindRequested = false;
    /**
     * The three ringtone flags start false, so onCreateTrackContextMenu adds no ringtone items and
     * onContextItemSelected ignores those groups; sharing starts enabled.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * Decides whether onCreateOptionsMenu pins the share item to the toolbar or removes it.
     */
    private boolean showShareAction = true;

    private boolean blinkOn = false;
    /**
     * Created on the thread that constructs the activity; the track-info code posts its UI work
     * through it.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured in onCreate; -1 until then.
     */
    private int screenRotation = -1;

    // Blinks the current time while playback is paused.
    private RepeatingTask blinker = new RepeatingTask(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                // Visibility is set from the current flag and then the flag flips, so successive
                // runs alternate the time between shown and hidden; onStop and every non-paused
                // state stop the task and force the time visible.
                if (blinkOn) {
                    currentTimeView.setVisibility( View.VISIBLE);
                } else {
                    currentTimeView.setVisibility( View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Refreshes the time once a second while the service is playing. It reschedules itself on
     * whichever view exists and stops as soon as isPlaying turns false; updateNowPlayingUi removes
     * any pending copy before posting, so only one chain runs.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run() {
            if (audioService != null) {
                int position;
                if (seekBar != null) {
                    position = audioService.getPosition();
                    // getPosition returns -1 when there is no position, and the text then shows
                    // 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText( TimeFormatter.format( position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Call yourself again after another second.
                        seekBar.postDelayed( this, 1000);
                    }
                } else {
                    position = audioService.getPosition();
                    if (position != -1) {
                        setCurrentTimeText( TimeFormatter.format( position));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Call yourself again after another second.
                        currentTimeView.postDelayed( this, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for an item. With a title, it appends whichever of artist, album and
     * year are non-empty in parentheses, then a space and the URI when the item has a shareable
     * URI; without a title, it uses the URI alone. Example: title "Song", artist "A", no album and
     * year "1999" give "Song (A, 1999)". The result, even for a null item, is wrapped in the
     * listening_to format string.
     */
    private String buildTrackLabel(AudioItem item)
    {
        String msg = "";
        if (item != null) {
            msg = item.title;
            if (msg != null && msg.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    msg += " (";
                    if (hasArtist) {
                        msg += artist;
                        if (hasAlbum) {
                            msg += ", " + album;
                        }
                        if (hasYear) {
                            msg += ", " + year;
                        }
                    } else if (hasAlbum) {
                        msg += album;
                        if (hasYear) {
                            msg += ", " + year;
                        }
                    } else if (hasYear) {
                        msg += year;
                    }
                    msg += ")";
                }
                if (item.hasShareableUri()) {
                    if (msg.length() > 0) {
                        msg += " ";
                    }
                    msg = msg + item.uri;
                }
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    msg = item.uri;
                } else {
                    msg = "";
                }
            }
        }

        msg = getString( R.string.listening_to, msg);

        return msg;
    }

    /**
     * Second step of setting a ringtone, reached once write-settings access exists. 'what' is the
     * request kind (1 to 3) and 'type' is the track position. The pair is stored first because the
     * permission result returns only the request code. If the storage permission is already
     * granted, it acts at once and clears the pair; otherwise onRequestPermissionsResult finishes
     * the job.
     */
    private void ensureStorageAndSet( final int what, final int type)
    {
        pendingRequestCode = what;
        pendingRingtoneType = type;

        if ( ContextCompat.checkSelfPermission( this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if ( ActivityCompat.shouldShowRequestPermissionRationale(
                    this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show the rationale and request permission again.
                showConfirmDialog(getString( R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // showConfirmDialog attaches this one listener to both buttons, so
                                // 'which' tells OK from Cancel; anything but OK drops the pending
                                // request.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the stored field rather than 'what'; both hold the
                                        // same value at this point.
                                        ActivityCompat.requestPermissions(
                                                Radio192007.this,
                                                new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingRingtoneType = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                            }
                        });
            } else {
                // Request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        what);
            }
        } else {
            // We already have permission.
            switch (what) {
                case RINGTONE_REQUEST:
                    setRingtoneOfType( type, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION_REQUEST:
                    setRingtoneOfType( type, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM_REQUEST:
                    setRingtoneOfType( type, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * 'position' is a playlist index. The checks run in order: external storage mounted, playlist
     * present, index valid, not a live stream, and, for the ringtone type only, a
     * telephony-capable device. Each failure ends in a toast naming the reason. Only when all pass
     * is SetRingtoneService started with the item, the playlist folder and the type.
     */
    private void setRingtoneOfType( int position, int ringtoneType)
    {
        if (Environment.MEDIA_MOUNTED.equals( Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex( position)) {
                    item = playlist.getItem( position);
                }
                if (item != null) {
                    if (item.source.isLiveStream()) {
                        Toast.makeText( this,
                                getString( R.string.unable_to_set_live_stream, ringtoneTypeName( ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else if (!isPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText( this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent service = new Intent( this, SetRingtoneService.class);
                        service.putExtra( "net.mivorio.dev622020.app687577.SetRingtoneService.AUDIO_ITEM", item);
                        service.putExtra( "net.mivorio.dev622020.app687577.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        service.putExtra( "net.mivorio.dev622020.app687577.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService( service);
                    }
                } else {
                    Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText( this,
                    getString( R.string.unable_to_set_no_external_storage, ringtoneTypeName( ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Asks the manager service to rebuild the playlist from the track resource arrays. The
     * Playlist object is handed over through the manager's static setter, while the intent carries
     * only the array ids, the file name and a save-after-expanding flag. Shuffle comes from the
     * saved preference. Repeat starts OFF here, but the PLAYLIST_EXPANDED handler copies the
     * previous repeat mode back. The spinner shown at the end is hidden by that broadcast or by an
     * ERROR_EXPANDING status.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent( "net.mivorio.dev622020.app687577.Radio192007.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio192007_PlaylistManager.class);
        Playlist.PlaylistExpander loader = new Playlist.PlaylistExpander( this);
        loader.path = PLAYLIST_NAME;
        loader.expandMode = Playlist.ExpandMode.AUTOMATIC;
        loader.shuffleMode = currentPlayMode();
        loader.repeatMode = Playlist.RepeatMode.OFF;
        loader.ownerClassName = this.getClass().getName();
        Playlist p = loader.build();
        Radio192007_PlaylistManager.setCurrentPlaylist( p);
        intent.putExtra( LOADED_FILES, R.array.Radio192007_track_files);
        intent.putExtra( LOADED_TITLES, R.array.Radio192007_track_titles);
        intent.putExtra( LOADED_DESCRIPTIONS, R.array.Radio192007_track_descriptions);
        intent.putExtra( LOADED_TYPES, R.array.Radio192007_track_types);
        intent.putExtra( LOADED_FILENAME, SAVED_FILENAME);
        intent.putExtra( "net.mivorio.dev622020.app687577.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService( intent);

        showRefreshButton();
    }

    /**
     * Requests the saved playlist file, with staleness sent as MAX_AGE_MILLISECS. The reply comes
     * back as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which falls back to expandPlaylist.
     * Callers pass 86,400,000 ms (one day), or 0 from onCreate when track info was in progress.
     */
    private void loadPlaylist( long staleness)
    {
        Intent intent = new Intent( "net.mivorio.dev622020.app687577.Radio192007.PlaylistManager.action.LOAD",
                null, this, Radio192007_PlaylistManager.class);
        intent.putExtra( LOADED_FILENAME, SAVED_FILENAME);
        intent.putExtra( "net.mivorio.dev622020.app687577.PlaylistManager.extra.MAX_AGE_MILLISECS", staleness);
        startService( intent);
    }

    /**
     * As in expandPlaylist, the playlist goes through the manager's static setter and only the
     * file name travels in the intent; the setter is called before the service is started.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent( "net.mivorio.dev622020.app687577.Radio192007.PlaylistManager.action.SAVE",
                null, this, Radio192007_PlaylistManager.class);
        intent.putExtra( LOADED_FILENAME, SAVED_FILENAME);
        Radio192007_PlaylistManager.setCurrentPlaylist( playlist);
        startService( intent);
    }

    /**
     * Both buttons share one listener, so callers switch on its 'which' argument; the cancel
     * listener covers dismissal by back or by touching outside.
     */
    private void showConfirmDialog( String str,
                                    DialogInterface.OnClickListener listener,
                                    DialogInterface.OnCancelListener onCancelListener)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder( this);
        builder.setMessage( str);
        builder.setPositiveButton( android.R.string.ok, listener);
        builder.setNegativeButton( android.R.string.cancel, listener);
        builder.setOnCancelListener( onCancelListener);
        builder.create().show();
    }

    /**
     * Receives a finished stream-metadata lookup. The pending item and task are cleared at once,
     * and the dialog work is posted to the handler. A non-empty result puts the song title under
     * the track title and builds a status block of online state, listeners, peak, maximum and
     * bitrate, one per line; otherwise only the track title is used. Artist, album and year are
     * blanked so their rows hide, and the scroll offset returns to the top.
     */
    void showTrackInfo( final AudioItem item, final ShoutcastInfo info)
    {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post( new Runnable() {
                @Override
                public void run() {
                    // Make sure to dismiss the progress dialog if it's still around
                    removeDialog( DIALOG_ID_GETTING_TRACK_INFO);
                    // The empty() instance is compared by reference, so only that exact object
                    // counts as having no data.
                    if (info != null && info != ShoutcastInfo.empty()) {
                        String newLine = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newLine + newLine + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        String status;
                        if (info.status != 0) {
                            status = getString( R.string.metadata_status_online) + newLine;
                        } else {
                            status = getString( R.string.metadata_status_offline) + newLine;
                        }
                        status = status + getString( R.string.metadata_current_listeners,
                                info.currentListeners,
                                info.uniqueListeners) + newLine;
                        status = status + getString( R.string.metadata_peak_listeners,
                                info.peakListeners) + newLine;
                        status = status + getString( R.string.metadata_max_listeners,
                                info.maxListeners) + newLine;
                        status = status + getString( R.string.metadata_bitrate,
                                info.bitrate);
                        trackInfoShoutcast = status;
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    // onPrepareDialog() fills in the views.
                    showingTrackInfo = true;
                    showDialog( DIALOG_ID_TRACK_INFO);
                    hasNewHtml( item.uri);
                }
            });
        }
    }

    /**
     * Applies the mode to both the activity's playlist and the service's playlist, which can be
     * different objects. It then persists the enum name so that currentPlayMode and later builds
     * pick it up; commit writes synchronously. A null or empty prompt shows no toast, which is how
     * the menu items call it.
     */
    private void setShuffleMode( Playlist.ShuffleMode mode, String prompt)
    {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        // Save shuffle mode
        SharedPreferences prefs = getSharedPreferences( "net.mivorio.dev622020.app687577.AudioActivity", 0);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString( PLAYLIST_MODE_PREF, mode.name());
                editor.commit();
            }
        }
        if (prompt != null && prompt.length() > 0) {
            showToast( prompt);
        }
    }

    /**
     * Follows the same pattern as setShuffleMode, except that the service receives the mode
     * through setRepeatMode instead of a field on its playlist.
     */
    private void setRepeatMode( Playlist.RepeatMode mode, String prompt)
    {
        if (audioService != null) {
            audioService.setRepeatMode( mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        // Save mode
        SharedPreferences prefs = getSharedPreferences( "net.mivorio.dev622020.app687577.AudioActivity", 0);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString( REPEAT_MODE_PREF, mode.name());
                editor.commit();
            }
        }
        if (prompt != null && prompt.length() > 0) {
            showToast( prompt);
        }
    }

    /**
     * Shows exactly one of play or pause. Pause is shown only when the argument is true and the
     * service holds this playlist, so callers can pass audioService.isPlaying() directly. The
     * buttons are looked up on first use when not yet cached.
     */
    private void updatePlayPauseButtons( boolean animate)
    {
        boolean isPlaying = animate && isPlayingThisPlaylist();
        // Set the play/pause button
        if (playButton == null) {
            playButton = (ImageButton) findViewById( R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility( View.GONE);
            } else {
                playButton.setVisibility( View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById( R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility( View.VISIBLE);
            } else {
                pauseButton.setVisibility( View.GONE);
            }
        }
    }

    /** Ends the pending lookup; the track-info helpers call it when their result is in. */
    void showTrackInfo()
    {
        trackInfoTask = null;
        pendingTrackItem = null;
    }

    /** A new track's info is shown from the top. */
    void setTrackInfo()
    {
        trackInfoScrollY = 0;
    }

    /** Called by the helpers before the info dialog opens; this screen has nothing else to set. */
    void setTrackInfoScreen()
    {
    }

    /**
     * A null URL also returns false, so onPrepareDialog shows empty info for such an item instead
     * of starting a lookup.
     */
    private boolean hasNewHtml( String url)
    {
        // False when this URL is the one whose metadata last failed to load.
        return url != null && !url.equals( lastBadHtml);
    }

    /**
     * On API 23 and later, writing system settings needs the user's grant, checked with
     * Settings.System.canWrite; below that level it is treated as available.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite( this);
        }
        return true;
    }

    /**
     * First step when write-settings access is missing. The pending pair is stored, and OK opens
     * the system screen for this package with WRITE_SETTINGS_REQUEST; onActivityResult rechecks
     * the grant and continues into ensureStorageAndSet. Inside the listener, 'which' is the dialog
     * button and shadows the parameter.
     */
    private void requestWriteSettingsPermission( final int what, final int which)
    {
        pendingRequestCode = what;
        pendingRingtoneType = which;
        showConfirmDialog(getString( R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent settingsIntent = new Intent( Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                settingsIntent.setData( Uri.parse( "package:net.mivorio.dev622020.app687577"));
                                startActivityForResult( settingsIntent, WRITE_SETTINGS_REQUEST);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                });
    }

    /**
     * Null or empty messages are ignored. The toast is created with empty text on first use, and
     * after that only its text changes.
     */
    private void showToast( String msg)
    {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText( this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText( msg);
                toast.show();
            }
        }
    }

    /**
     * Prepares a newly loaded or expanded playlist before giving it to the service. If the service
     * holds a list that is not the same playlist, nothing is handed over. For the same playlist,
     * the current track is carried over: the service's index is kept if it still points at its
     * current item; otherwise that item is searched in the loaded list, first by identity and then
     * by URI. Example: the service plays an item at index 5 that the loaded list has at 2, so 2
     * becomes current. The playback state is then copied and the list is handed over.
     */
    private void syncWithService( Playlist loadedPlaylist)
    {
        if (audioService == null || loadedPlaylist == null) {
            return;
        }

        Playlist servicePlaylist = audioService.getPlaylist();

        if (servicePlaylist != null) {
            Playlist.prepare();

            // When the service's playlist equals the activity's current one, the loaded list keeps
            // its own current index and only the playback state is copied.
            if (!servicePlaylist.equals( (Object) playlist)) {
                if (!servicePlaylist.isSamePlaylist( loadedPlaylist)) {
                    return;
                }
                // Same playlist: carry over the current track from the one the service is playing.
                int i = servicePlaylist.getCurrentIndex();
                if (i == -1 || !AudioItem.areSame( servicePlaylist.getItem( i), audioService.getCurrentItem())) {
                    AudioItem item = audioService.getCurrentItem();
                    if (item != null) {
                        i = loadedPlaylist.indexOf( item);
                        if (i == -1) {
                            i = loadedPlaylist.indexOfUri( item.uri);
                        }
                    } else {
                        i = -1;
                    }
                }
                // An index of -1 fails isValidIndex, which leaves the loaded list's current index
                // untouched.
                if (loadedPlaylist.isValidIndex( i)) {
                    loadedPlaylist.setCurrentIndex( i);
                }
            }
            loadedPlaylist.playbackState = audioService.getState();
        }

        audioService.setPlaylist( loadedPlaylist);
        // The same player type value is set at every hand-over in this class.
        audioService.playerType = 3;
    }

    /**
     * Only the three RingtoneManager types are accepted; any other value throws
     * IllegalArgumentException, so callers pass only those.
     */
    private String ringtoneTypeName(int type)
    {
        String what;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                what = getString( R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                what = getString( R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                what = getString( R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException( "Invalid type: " + type);
        }
        return what;
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, then scrolls to the
     * "listIndex" saved by savePlaybackState (0 when absent). A pending auto-play starts track 0
     * when the service is stopped, or when it is paused on another playlist. The flag is cleared
     * whether or not a track starts, but only once both a playlist and a service are present.
     */
    private void refreshList()
    {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                PlaylistAdapter adapter = new PlaylistAdapter( this, this, this, playlist, R.layout.audio_list_row_radio192007);
                recyclerView.setAdapter( adapter);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist( playlist);
                }
            }
            SharedPreferences prefs = getPreferences( MODE_PRIVATE);
            if (prefs != null) {
                int index = prefs.getInt( "listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition( index);
                }
            }
            if (autoPlayPending && playlist != null && audioService != null) {
                Playlist current = audioService.getPlaylist();
                boolean sameList = playlist.isSamePlaylist( current);
                boolean busy = audioService.isStopped();
                // 'busy' is true when the service is stopped.
                if (busy || (audioService.isPaused() && !sameList)) {
                    playTrack( 0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * The saved preference wins. Without one, the activity's playlist decides, then the service,
     * then SEQUENTIAL. Example: no preference, no playlist and a bound service in SHUFFLE give
     * SHUFFLE.
     */
    private Playlist.ShuffleMode currentPlayMode()
    {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getSharedPreferences( "net.mivorio.dev622020.app687577.AudioActivity", 0);
        String saved = prefs != null ? prefs.getString( PLAYLIST_MODE_PREF, null) : null;
        if (saved != null) {
            mode = Playlist.ShuffleMode.valueOf( saved);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Stores the first fully visible row in this activity's private preferences, separate from the
     * shared mode preferences, along with the playlist's playback state and current index. The
     * layout manager's -1 (no fully visible row) is stored as 0, and nothing is written without a
     * layout manager.
     */
    private void savePlaybackState()
    {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences( MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt( "listIndex", index);
                    if (playlist != null) {
                        editor.putString( "playerState", playlist.playbackState.name());
                        editor.putInt( "currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Despite its name, this does not check playback: it is true whenever the bound service holds
     * the same playlist, playing or not.
     */
    private boolean isPlayingThisPlaylist()
    {
        return audioService != null
                && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE counts as not a phone.
     */
    private boolean isPhone()
    {
        TelephonyManager tm = (TelephonyManager) getSystemService( TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expands the refresh item's action view. Before the menu exists, it sets refreshSpinning
     * instead so that onCreateOptionsMenu can do it later.
     */
    private void showRefreshButton()
    {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView( refreshMenuItem);
            refreshSpinning = false;
        } else {
            // Remember to do this later when the action is ready
            refreshSpinning = true;
        }
    }

    /**
     * Collapses the action view if the item exists, and always clears any deferred request.
     */
    private void hideRefreshButton()
    {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView( refreshMenuItem);
        }
        refreshSpinning = false;
    }

    /**
     * Runs only while the service holds this playlist. The title is taken from the service only
     * when the cached title view has been cleared, which onStop and playTrack do. The time comes
     * from getPosition, with -1 shown as 0:00. While playing, the progress updater is restarted
     * after any pending copy is removed, so two chains never run. With no track loaded, the time
     * is reset.
     */
    private void updateNowPlayingUi()
    {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle( audioService.getNowPlayingText());
                }
                int cur = audioService.getPosition();
                if (cur != -1) {
                    setCurrentTimeText( TimeFormatter.format( cur));
                } else {
                    setCurrentTimeText( "0:00");
                }
                if (audioService.isPlaying() && currentTimeView != null) {
                    // Update the time again after a second.
                    currentTimeView.removeCallbacks( progressUpdater);
                    currentTimeView.postDelayed( progressUpdater, 1000);
                }
            } else {
                setCurrentTimeText( "0:00");
            }
            updatePlayPauseButtons( audioService.isPlaying());
        }
    }

    /**
     * Looks up the time view on first use and caches it; if the view is missing, the text is
     * dropped.
     */
    private void setCurrentTimeText( String seconds)
    {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById( R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText( seconds);
        }
    }

    /**
     * statusText is updated first, so the saved state keeps the text even when the view is absent;
     * the view is looked up again after onStop or playTrack clear the cached reference.
     */
    private void setTrackTitle( String title)
    {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById( R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText( title);
        }
    }

    /**
     * Makes 'position' current in the activity's playlist. When the adapter yields an item and a
     * service reference exists, it hands the playlist to the service and sends the play action
     * with the track index. The title view reference is dropped so that the next
     * updateNowPlayingUi rewrites the title. If the service is not bound, the same intent is used
     * to bind and the UI refreshes on connection; otherwise it refreshes now. recyclerView is
     * dereferenced without a check.
     */
    private void playTrack( int position)
    {
        if (playlist != null) {
            playlist.setCurrentIndex( position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem( position) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist( playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay( false);
            Intent service = new Intent( audioService.getPlayAction(),
                    null, this, audioService.getClass());
            service.putExtra( "net.mivorio.dev622020.app687577.extra.TRACK_INDEX", position);
            startService( service);
            trackTitleView = null;
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService( service, audioServiceConnection, BIND_AUTO_CREATE);
            } else {
                updateNowPlayingUi();
            }
        }
    }

    //== Overriding methods ==

    @Override
    public boolean onPrepareOptionsMenu(Menu preparedMenu)
    {
        return super.onPrepareOptionsMenu( preparedMenu);
    }

    /**
     * Handles the return from the write-settings screen. If access was granted and a request is
     * pending, it moves on to the storage step with the stored pair; if not, the request is
     * abandoned.
     */
    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case WRITE_SETTINGS_REQUEST:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
                        ensureStorageAndSet( pendingRequestCode, pendingRingtoneType);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingRingtoneType = -1;
                }
                break;
        }
        super.onActivityResult( requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Handles the control buttons and the mode indicators. Play sends the playlist's current
     * index, or 0 when there is no playlist. Prev and next command the service when it holds this
     * playlist; otherwise they move only the activity's own cursor and redraw the rows. Shuffle
     * toggles, treating any mode other than SEQUENTIAL as on. Repeat cycles from OFF to ONE_TRACK
     * to ALL_TRACKS and back, treating a null mode as OFF.
     */
    @Override
    public void onClick( View view)
    {
        if (view == null) {
            return;
        }

        int vid = view.getId();

        if (vid == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist( playlist);
                audioService.playerType = 3;
                Intent service = new Intent( audioService.getPlayAction(),
                        null, this, audioService.getClass());
                int trackIndex = 0;
                if (playlist != null) {
                    trackIndex = playlist.getCurrentIndex();
                }
                service.putExtra( "net.mivorio.dev622020.app687577.extra.TRACK_INDEX", trackIndex);
                service.putExtra( "net.mivorio.dev622020.app687577.extra.PLAYER_TYPE", 3);
                startService( service);

                eventName();
                getActivityTitleForAnalytics();
            }
        } else if (vid == R.id.pause) {
            if (audioService != null) {
                startService( new Intent( audioService.getPauseAction(),
                        null, this, audioService.getClass()));
            }
        } else if (vid == R.id.stop) {
            if (audioService != null) {
                startService( new Intent( audioService.getStopAction(),
                        null, this, audioService.getClass()));
            }
        } else if (vid == R.id.prev) {
            if (isPlayingThisPlaylist()) {
                startService( new Intent( audioService.getPrevAction(),
                        null, this, audioService.getClass()));
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (vid == R.id.next) {
            if (isPlayingThisPlaylist()) {
                startService( new Intent( audioService.getNextAction(),
                        null, this, audioService.getClass()));
            } else {
                if (playlist != null) {
                    playlist.advance( Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (vid == R.id.indicator_shuffle) {
            Playlist.ShuffleMode newMode;
            String hint;
            Playlist.ShuffleMode mode = currentPlayMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                newMode = Playlist.ShuffleMode.SHUFFLE;
                hint = getString( R.string.audio_shuffle_is_on);
            } else {
                newMode = Playlist.ShuffleMode.SEQUENTIAL;
                hint = getString( R.string.audio_shuffle_is_off);
            }
            setShuffleMode( newMode, hint);
        } else if (vid == R.id.indicator_repeat) {
            Playlist.RepeatMode newMode;
            String hint;
            Playlist.RepeatMode mode = (playlist != null && playlist.repeatMode != null)
                    ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (mode) {
                case OFF:
                    newMode = Playlist.RepeatMode.ONE_TRACK;
                    hint = getString( R.string.repeating_current_song);
                    break;
                case ONE_TRACK:
                    newMode = Playlist.RepeatMode.ALL_TRACKS;
                    hint = getString( R.string.repeating_all_songs);
                    break;
                case ALL_TRACKS:
                default:
                    newMode = Playlist.RepeatMode.OFF;
                    hint = getString( R.string.repeat_is_off);
                    break;
            }
            setRepeatMode( newMode, hint);
        }
    }

    /**
     * Every context-menu item carries the track position as its id and the action as its group, so
     * 'what' below is a playlist index for all groups. An id of -1 and any unknown group fall
     * through to the superclass.
     */
    @Override
    public boolean onContextItemSelected( MenuItem item)
    {
        int what = item.getItemId();
        if (what == -1) {
            return super.onContextItemSelected( item);
        }
        boolean handled = true;

        switch (item.getGroupId()) {
            // The ringtone-type groups act only when their flag allows it, taking the
            // write-settings step first when it is needed and the storage step after.
            case RINGTONE_REQUEST:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        ensureStorageAndSet( RINGTONE_REQUEST, what);
                    } else {
                        requestWriteSettingsPermission( RINGTONE_REQUEST, what);
                    }
                }
                break;
            case NOTIFICATION_REQUEST:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        ensureStorageAndSet( NOTIFICATION_REQUEST, what);
                    } else {
                        requestWriteSettingsPermission( NOTIFICATION_REQUEST, what);
                    }
                }
                break;
            case ALARM_REQUEST:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        ensureStorageAndSet( ALARM_REQUEST, what);
                    } else {
                        requestWriteSettingsPermission( ALARM_REQUEST, what);
                    }
                }
                break;
            case MENU_ID_SHARE:
                if (shareAllowed) {
                    Intent msg = null;

                    // Shares the buildTrackLabel text as plain text; a missing playlist or item
                    // shows a toast instead.
                    if (playlist != null) {
                        AudioItem sel = playlist.getItem( what);
                        if (sel != null) {
                            String indicator;
                            indicator = buildTrackLabel( sel);

                            // An empty label falls back to the display name of the current theme.
                            if (indicator.length() == 0) {
                                indicator = getString( R.string.listening_to,
                                        ThemeColors.getDisplayName( this, themeResource));
                            }

                            msg = new Intent( android.content.Intent.ACTION_SEND);
                            msg.setType( "text/plain");
                            msg.putExtra( android.content.Intent.EXTRA_TEXT, indicator);
                        } else {
                            Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (msg != null) {
                        startActivity( msg);
                    }
                }
                break;
            case MENU_ID_TRACK_INFO:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem( what);
                    if (selectedItem != null) {
                        selectedItem.source.isLiveStream();
                        // onPrepareDialog() starts the request for the track info.
                        pendingTrackItem = selectedItem;
                        showDialog( DIALOG_ID_GETTING_TRACK_INFO);
                    }
                }
                break;
            // Downloads only items that are downloadable and not live streams. It calls the bound
            // cache service directly or, when unbound, starts that service with the same request
            // as an intent. This group asks for auto-play; the next group does not.
            case MENU_ID_CACHE_AUDIO:
                if (playlist != null) {
                    AudioItem d = playlist.getItem( what);
                    if (d != null) {
                        if (d.isDownloadable() && !d.source.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download( d.uri, false, true);
                            } else {
                                Intent service = new Intent ( "net.mivorio.dev622020.app687577.AudioCache.action.DOWNLOAD",
                                        null,getApplicationContext(), AudioCacheService.class);
                                service.putExtra( "net.mivorio.dev622020.app687577.extra.FROM_URI", d.uri);
                                service.putExtra( "net.mivorio.dev622020.app687577.extra.AUTOPLAY", true);
                                startService( service);
                            }

                            eventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                }
                break;
            case MENU_ID_CACHE_AUDIO_ONLY:
                if (playlist != null) {
                    AudioItem d = playlist.getItem( what);
                    if (d != null) {
                        if (d.isDownloadable() && !d.source.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download( d.uri, false, false);
                            } else {
                                Intent service = new Intent( "net.mivorio.dev622020.app687577.AudioCache.action.DOWNLOAD",
                                        null,getApplicationContext(), AudioCacheService.class);
                                service.putExtra( "net.mivorio.dev622020.app687577.extra.FROM_URI", d.uri);
                                service.putExtra( "net.mivorio.dev622020.app687577.extra.AUTOPLAY", false);
                                startService( service);
                            }
                        }
                    }
                }
                break;
            case MENU_ID_CANCEL_DOWNLOAD:
                // Cancelling needs the bound cache service; there is no intent fallback for it.
                if (playlist != null && audioCacheService != null) {
                    AudioItem d = playlist.getItem( what);
                    if (d != null) {
                        audioCacheService.cancelDownload( d.uri);
                    }
                }
                break;
            // Deletes the cached file through the bound service, or through a DELETE intent when
            // the service is unbound.
            case MENU_ID_CLEAR_CACHE:
                if (playlist != null) {
                    AudioItem d = playlist.getItem( what);
                    if (d != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile( d.uri);
                        } else {
                            Intent service = new Intent ( "net.mivorio.dev622020.app687577.AudioCache.action.DELETE",
                                    null,getApplicationContext(),AudioCacheService.class);
                            service.putExtra( "net.mivorio.dev622020.app687577.extra.FROM_URI", d.uri);
                            startService( service);
                        }
                    }
                }
                break;
            case MENU_ID_PAUSE_TRACK:
                // Pause and stop act only on the track the service is currently on within this
                // same playlist, so a menu opened on another row has no effect.
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist( audioService.getPlaylist())
                            && playlist.isCurrentIndex( what)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay( false);
                        startService( new Intent( audioService.getPauseAction(),
                                null, this, audioService.getClass()));
                    }
                }
                break;
            case MENU_ID_STOP_TRACK:
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist( audioService.getPlaylist())
                            && playlist.isCurrentIndex( what)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay( false);
                        startService( new Intent( audioService.getStopAction(),
                                null, this, audioService.getClass()));
                    }
                }
                break;
            // Play and resume go through the same playTrack call.
            case MENU_ID_PLAY_TRACK:
                playTrack( what);
                eventName();
                getActivityTitleForAnalytics();
                break;
            case MENU_ID_RESUME_TRACK:
                playTrack( what);
                eventName();
                getActivityTitleForAnalytics();
                break;
            // For the service's current track, the playback position is reset as well as the
            // cached progress. For any other track, only the cached progress is set to 0, which
            // needs the bound cache service. The rows are redrawn only when something changed.
            case MENU_ID_RESTART_TRACK:
                if (audioService != null && playlist != null) {
                    boolean flagRefresh = false;
                    if (playlist.isSamePlaylist( audioService.getPlaylist())
                            && playlist.isCurrentIndex( what)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay( false);
                        audioService.resetPosition();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress( playlist.getUri( what), 0);
                        }
                        flagRefresh = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress( playlist.getUri( what), 0);
                        flagRefresh = true;
                    }
                    if (flagRefresh) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            default:
                // We didn't handle it.
                handled = false;
        }

        if (!handled) {
            handled = super.onContextItemSelected( item);
        }

        return handled;
    }

    /**
     * Builds the screen and decides how the playlist is obtained. Saved state is restored first,
     * because an open info dialog or a pending lookup changes how stale a saved playlist may be.
     * If the manager service is idle, an expandable playlist is requested from its saved file, and
     * a plain one is built at once from the resource arrays. If the manager is already busy, no
     * new request is made, and the result arrives as a broadcast once onStart registers the
     * receiver.
     */
    @Override
    public void onCreate( Bundle savedInstanceState)
    {
        super.onCreate( savedInstanceState);

        setToolbarTitle( R.string.Radio192007_activity_title);
        // Inflate the player controls.
        ViewStub stub = (ViewStub) findViewById( R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource( R.layout.radio_controls);
            // -1 is View.NO_ID, so the inflated layout keeps its own root id instead of taking a
            // new one.
            stub.setInflatedId( -1);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility( View.GONE);
            }
        }

        // Get references to the different parts
        if (playButton == null) {
            playButton = (ImageButton) findViewById( R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener( this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById( R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener( this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton) findViewById( R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener( this);
        }

        recyclerView = (RecyclerView) findViewById( R.id.recycler);
        // The content layout must contain the recycler view; it is used without a null check.
        recyclerView.setHasFixedSize( true);
        layoutManager = new LinearLayoutManager( this);
        recyclerView.setLayoutManager( layoutManager);

        if (themeResource == -1) {
            themeResource = ThemeColors.getThemeId( this);
        }

        boolean needShouldStart = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean( KEY_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString( LAST_BAD_HTML);
            pendingTrackItem = savedInstanceState.getParcelable( KEY_GETTING_TRACK_INFO_POSITION);
            // Track info was showing or being fetched.
            needShouldStart = pendingTrackItem != null ? true : showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString( KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString( KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString( KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString( KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString( KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription  = savedInstanceState.getString( KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt( KEY_TRACK_INFO_SCROLL_Y, 0);

            // The restored title is shown right away, before the service reports anything.
            statusText = savedInstanceState.getString( STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle( statusText);
            }
            // Restoring these flags lets onCreateOptionsMenu show the refresh item and spinner as
            // they were.
            refreshSpinning = savedInstanceState.getBoolean( KEY_START_PROGRESS);
            refreshAvailable = savedInstanceState.getBoolean( KEY_START_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean( KEY_PLAYLIST_EXPANDABLE);
        }

        autoPlayPending = false;

        // Checking isLoadingOrExpanding avoids starting a second manager request while one is
        // already running.
        if (!Radio192007_PlaylistManager.isLoadingOrExpanding( this)) {
            playlistExpandable = Playlist.isExpandable( this,
                    R.array.Radio192007_track_types,
                    R.array.Radio192007_track_files);
            if (playlistExpandable) {
                refreshAvailable = true;

                // Example: with no track info in progress, the limit is 1000*60*60*24 = 86,400,000
                // ms; otherwise 0 is sent.
                long staleness = 0;
                if (!showingTrackInfo && !needShouldStart) {
                    // Only reload the saved playlist once it is a day old.
                    staleness = 1000 * 60 * 60 * 24;
                }

                loadPlaylist( staleness);
            } else {
                // A non-expandable playlist is built synchronously from the four resource arrays
                // and shown immediately.
                Playlist.PlaylistExpander exp = new Playlist.PlaylistExpander( this);
                exp.path = PLAYLIST_NAME;
                exp = exp.withResources( this,
                        R.array.Radio192007_track_files,
                        R.array.Radio192007_track_titles,
                        R.array.Radio192007_track_descriptions,
                        R.array.Radio192007_track_types);
                exp.expandMode = Playlist.ExpandMode.AUTOMATIC;
                exp.shuffleMode = currentPlayMode();
                exp.repeatMode = Playlist.RepeatMode.OFF;
                exp.ownerClassName = this.getClass().getName();
                playlist = exp.build();
                refreshList();
            }
        } else {
            // The flags are recomputed only on a fresh start, since after recreation the bundle
            // has already restored them.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable( this,
                        R.array.Radio192007_track_types,
                        R.array.Radio192007_track_files);
                refreshAvailable = playlistExpandable;
            }
            // Shows the spinner again when the running manager job is an expansion.
            if(Radio192007_PlaylistManager.isExpanding( this)){
                showRefreshButton();
            }
        }

        // This will enable the correct volume-adjustment buttons
        // whenever this activity is running.
        setVolumeControlStream( AudioManager.STREAM_MUSIC);

        AdManager.loadBanner( this, (LinearLayout) findViewById( R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService( WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            screenRotation = display.getRotation();
        }

        // -1 means no swatch colour is known yet, so the toolbar theme colour is used.
        applyToolbarColors( -1);
    }

    /**
     * Creates the two managed dialogs. The info dialog's OK and cancel both clear
     * showingTrackInfo, so the dialog is not restored again after recreation. Cancelling the
     * progress dialog cancels the running lookup and discards the dialog, but only when a task
     * exists.
     */
    @Override
    protected Dialog onCreateDialog( int id)
    {
        Dialog dialog;
        switch (id) {
            case (DIALOG_ID_TRACK_INFO):
                trackInfoView = LayoutInflater.from( this).inflate( R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder( this).setCancelable( true);
                builder.setView( trackInfoView);
                builder.setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick( DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener( new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel( DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                dialog = builder.create();
                break;
            case (DIALOG_ID_GETTING_TRACK_INFO):
                dialog = new ProgressDialog( this);
                ProgressDialog d = (ProgressDialog) dialog;
                d.setMessage( getString( R.string.getting_track_info));
                d.setIndeterminate( true);
                d.setOnCancelListener( new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel( DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel( true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog( DIALOG_ID_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog( id);
        }
        return dialog;
    }

    /**
     * Inflates the options menu. The share item is pinned to the toolbar or removed. The refresh
     * item is kept only when refreshAvailable is set, and a spinner requested before the menu
     * existed is applied now.
     */
    @Override
    public boolean onCreateOptionsMenu( Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate( R.menu.radio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem share = menu.findItem( R.id.share);
            if (share != null) {
                share.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon( R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem( R.id.share);
        }
        if (refreshAvailable) {
            refreshMenuItem = menu.findItem( R.id.refresh);
            if (refreshSpinning) {
                showRefreshButton();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem( R.id.refresh);
        }
        return super.onCreateOptionsMenu( inflater, menu, false);
    }

    /**
     * Cancels any running lookup and drops the references to the pending item and the service.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel( true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
    }

    /**
     * Menu actions. Share builds its text from the service's now-playing text plus a shareable URI
     * when a track is loaded, else from the playlist's current item, else from the theme's display
     * name. Refresh saves the list position before expanding. The shuffle items return false so
     * the superclass also handles them; the repeat items do so only when there is no playlist.
     */
    @Override
    public boolean onOptionsItemSelected( MenuItem item)
    {
        boolean handled = true;

        switch (item.getItemId()) {
            case R.id.share:
                String indicator = "";
                String hint;
                if (audioService != null && audioService.hasTrack()) {
                    String t = audioService.getNowPlayingText();
                    // The no_track placeholder text is never shared.
                    if (t != null && t.length() > 0 && !t.equals( getString( R.string.no_track))) {
                        indicator = getString( R.string.listening_to, t);
                    }

                    AudioItem d = audioService.getCurrentItem();
                    if (d != null) {
                        if (d.hasShareableUri()) {
                            if (indicator.length() > 0) {
                                indicator += " ";
                            }
                            indicator += d.uri;
                        }
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem sel = playlist.getCurrentItem();

                    indicator = buildTrackLabel( sel);
                }

                hint = indicator;

                if (indicator.length() == 0) {
                    hint = getString( R.string.listening_to, ThemeColors.getDisplayName( this, themeResource));
                }

                Intent msg = new Intent( android.content.Intent.ACTION_SEND);
                msg.setType( "text/plain");
                msg.putExtra( android.content.Intent.EXTRA_TEXT, hint);
                startActivity( msg);
                break;
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                eventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode( Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode( Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode( Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText( this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService( new Intent( audioService.getStopAction(),
                            null, this, audioService.getClass()));
                }
                break;
            default:
                handled = false;
        }

        return handled || super.onOptionsItemSelected( item);
    }

    /**
     * Saves the list position and the player state whenever the activity loses the foreground.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        // Save the list position and player state so they can be restored.
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * For the info dialog, each optional row (heading, divider and text) is shown only when its
     * text is non-empty, and the title falls back to track_has_no_title. For the progress dialog,
     * it starts the lookup that suits the pending item: stream metadata for live streams, a
     * descriptor-based task for assets, or a remote task for other URIs. Without a pending item,
     * it posts the failure runnable.
     */
    @Override
    protected void onPrepareDialog( int id, Dialog dialog)
    {
        String title;
        String artist;
        String album;
        String year;

        String shoutcast;

        super.onPrepareDialog( id, dialog);
        switch (id) {
            case DIALOG_ID_TRACK_INFO:
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView titleText = (TextView) trackInfoView.findViewById( R.id.title_text);
                        if (titleText != null) {
                            if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                                title = trackInfoTitle;
                                titleText.setText( title);
                            } else {
                                title = getString( R.string.track_has_no_title);
                                titleText.setText( title);
                            }
                        }
                        View artistHeading = trackInfoView.findViewById( R.id.artist_heading);
                        View artistLine = trackInfoView.findViewById( R.id.artist_line);
                        TextView artistText = (TextView) trackInfoView.findViewById( R.id.artist_text);
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            artist = trackInfoArtist;
                            if (artistHeading != null) {
                                artistHeading.setVisibility( View.VISIBLE);
                            }
                            if (artistLine != null) {
                                artistLine.setVisibility( View.VISIBLE);
                            }
                            if (artistText != null) {
                                artistText.setText( artist);
                                artistText.setVisibility( View.VISIBLE);
                            }
                        } else {
                            if (artistHeading != null) {
                                artistHeading.setVisibility( View.GONE);
                            }
                            if (artistLine != null) {
                                artistLine.setVisibility( View.GONE);
                            }
                            if (artistText != null) {
                                artistText.setVisibility( View.GONE);
                            }
                        }
                        View albumHeading = trackInfoView.findViewById( R.id.album_heading);
                        View albumLine = trackInfoView.findViewById( R.id.album_line);
                        TextView albumText = (TextView) trackInfoView.findViewById( R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            album = trackInfoAlbum;
                            if (albumHeading != null) {
                                albumHeading.setVisibility( View.VISIBLE);
                            }
                            if (albumLine != null) {
                                albumLine.setVisibility( View.VISIBLE);
                            }
                            if (albumText != null) {
                                albumText.setText( album);
                                albumText.setVisibility( View.VISIBLE);
                            }
                        } else {
                            if (albumHeading != null) {
                                albumHeading.setVisibility( View.GONE);
                            }
                            if (albumLine != null) {
                                albumLine.setVisibility( View.GONE);
                            }
                            if (albumText != null) {
                                albumText.setVisibility( View.GONE);
                            }
                        }
                        View yearHeading = trackInfoView.findViewById( R.id.year_heading);
                        View yearLine = trackInfoView.findViewById( R.id.year_line);
                        TextView yearText = (TextView) trackInfoView.findViewById( R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            year = trackInfoYear;
                            if (yearHeading != null) {
                                yearHeading.setVisibility( View.VISIBLE);
                            }
                            if (yearLine != null) {
                                yearLine.setVisibility( View.VISIBLE);
                            }
                            if (yearText != null) {
                                yearText.setText( year);
                                yearText.setVisibility( View.VISIBLE);
                            }
                        } else {
                            if (yearHeading != null) {
                                yearHeading.setVisibility( View.GONE);
                            }
                            if (yearLine != null) {
                                yearLine.setVisibility( View.GONE);
                            }
                            if (yearText != null) {
                                yearText.setVisibility( View.GONE);
                            }
                        }
                        View shoutcastHeading = trackInfoView.findViewById( R.id.shoutcast_heading);
                        View shoutcastLine = trackInfoView.findViewById( R.id.shoutcast_line);
                        TextView shoutcastText = (TextView) trackInfoView.findViewById( R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            shoutcast = trackInfoShoutcast;
                            if (shoutcastHeading != null) {
                                shoutcastHeading.setVisibility( View.VISIBLE);
                            }
                            if (shoutcastLine != null) {
                                shoutcastLine.setVisibility( View.VISIBLE);
                            }
                            if (shoutcastText != null) {
                                shoutcastText.setText( shoutcast);
                                shoutcastText.setVisibility( View.VISIBLE);
                            }
                        } else {
                            if (shoutcastHeading != null) {
                                shoutcastHeading.setVisibility( View.GONE);
                            }
                            if (shoutcastLine != null) {
                                shoutcastLine.setVisibility( View.GONE);
                            }
                            if (shoutcastText != null) {
                                shoutcastText.setVisibility( View.GONE);
                            }
                        }
                        View descriptionHeading = trackInfoView.findViewById( R.id.description_heading);
                        View descriptionLine = trackInfoView.findViewById( R.id.description_line);
                        TextView descriptionText = (TextView) trackInfoView.findViewById( R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (descriptionHeading != null) {
                                descriptionHeading.setVisibility( View.VISIBLE);
                            }
                            if (descriptionLine != null) {
                                descriptionLine.setVisibility( View.VISIBLE);
                            }
                            if (descriptionText != null) {
                                descriptionText.setText( trackInfoDescription);
                                descriptionText.setVisibility( View.VISIBLE);
                                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById( R.id.scrollview);
                                if (scrollView != null) {
                                    // Posted so that the scroll is applied after the pending
                                    // layout of the dialog's views.
                                    scrollView.post( new Runnable() {
                                        @Override
                                        public void run() {
                                            // Scroll to the saved position
                                            scrollView.scrollTo( 0, trackInfoScrollY);
                                        }
                                    });

                                }
                            }
                        } else {
                            if (descriptionHeading != null) {
                                descriptionHeading.setVisibility( View.GONE);
                            }
                            if (descriptionLine != null) {
                                descriptionLine.setVisibility( View.GONE);
                            }
                            if (descriptionText != null) {
                                descriptionText.setVisibility( View.GONE);
                            }
                        }
                    }
                }
                break;
            case DIALOG_ID_GETTING_TRACK_INFO:
                if (pendingTrackItem != null) {
                    final AudioItem item = pendingTrackItem;
                    if (item.source.isLiveStream()) {
                        if (hasNewHtml( item.uri)) {
                            // Query the stream's metadata.
                            pendingTrackItem = item;
                            Radio192007_ShoutcastCallback callback = new Radio192007_ShoutcastCallback( this, item);
                            ShoutcastInfoTask task = new ShoutcastInfoTask( callback);
                            trackInfoTask = task;
                            task.execute( item.uri);
                        } else {
                            // The last metadata request for this stream failed.
                            showTrackInfo( item, ShoutcastInfo.empty());
                        }
                    } else {
                        pendingTrackItem = item;
                        Radio192007_TrackInfoCallback callback = new Radio192007_TrackInfoCallback( this, item);
                        if (item.isAsset()) {
                            AssetTrackInfoTask task = new AssetTrackInfoTask( callback);
                            trackInfoTask = task;
                            try {
                                AssetFileDescriptor fd;

                                // Assets are opened relative to the playlist folder. Example:
                                // folder "radio" and uri "a.mp3" open "radio/a.mp3"; a null or
                                // empty folder uses the uri as given.
                                String path = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals( folder)) {
                                    path = folder + "/" + path;
                                }
                                fd = getAssets().openFd( path);
                                task.execute( fd);
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post( new Radio192007_ShowTrackInfoRunnable( this, item));
                                }
                            }
                        } else {
                            RemoteTrackInfoTask task = new RemoteTrackInfoTask( callback);
                            trackInfoTask = task;
                            task.execute( item.uri);
                        }
                    }
                } else {
                    if (handler != null) {
                        handler.post( new Radio192007_TrackInfoFailedRunnable( this));
                    }
                }
                break;
        }
    }

    /**
     * Row taps with a negative position are ignored; any other position starts that track.
     */
    @Override
    public void onTrackClick( int position)
    {
        if (position >= 0) {
            playTrack( position);

            eventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds a row's context menu, but only for a valid index. Track info is offered only when the
     * item exists, and the ringtone entry also needs a telephony-capable device. Every entry uses
     * the position as its id, which onContextItemSelected reads back.
     */
    @Override
    public void onCreateTrackContextMenu( ContextMenu menu, int position)
    {
        if (playlist == null || !playlist.isValidIndex( position)) {
            return;
        }

        AudioItem item = playlist.getItem( position);
        if (item != null) {
            menu.setHeaderTitle( item.title);
            menu.add( MENU_ID_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle( R.string.audio_context_menu_title);
        }
        if (ringtoneAllowed && isPhone()) {
            menu.add( RINGTONE_REQUEST, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationAllowed) {
            menu.add( NOTIFICATION_REQUEST, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed) {
            menu.add( ALARM_REQUEST, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed) {
            menu.add( MENU_ID_SHARE, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Reports the activity's title string under the same resource shown in the toolbar.
     */
    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString( R.string.Radio192007_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray( R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Reachability is decided by the shared helper with the "material" key.
     */
    @Override
    protected boolean isParentReachable()
    {
        return activityHelper.isReachable( this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * The request code says which ringtone type to set, and the track comes from
     * pendingRingtoneType, because the system passes back only the code. Only the first grant
     * result is checked. Example: code 2 granted sets the stored track as the notification sound.
     * The pending pair is cleared for every code, including codes handed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult( int requestCode,
                                            String[] permissions,
                                            int[] grantResults)
    {
        switch (requestCode) {
            case RINGTONE_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOfType( pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case NOTIFICATION_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOfType( pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case ALARM_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOfType( pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult( requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * Reloads an expandable playlist when the activity returns from being stopped. An EXPANDED
     * status re-expands, SAVED loads the file with a one-day limit, and any other status does
     * nothing. A non-expandable playlist stays as built.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio192007_PlaylistManager.getStatus( this);
            if(status == PlaylistStatus.EXPANDED){
                expandPlaylist();
            } else if(status == PlaylistStatus.SAVED){
                loadPlaylist( 1000 * 60 * 60 * 24);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState( Bundle savedState)
    {
        super.onRestoreInstanceState( savedState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Sets retainingInstance before delegating; onPause clears it again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The pending item is saved only while a lookup is outstanding, and the scroll offset is read
     * from the live dialog only while it is showing. Every other track-info field, the refresh
     * flags and statusText are always written, whether or not they are null.
     */
    @Override
    public void onSaveInstanceState( Bundle outBundle)
    {
        super.onSaveInstanceState( outBundle);

        if (pendingTrackItem != null) {
            outBundle.putParcelable( KEY_GETTING_TRACK_INFO_POSITION, pendingTrackItem);
        }
        outBundle.putString( LAST_BAD_HTML, lastBadHtml);
        outBundle.putBoolean( KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById( R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();

                    outBundle.putInt( KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
                }
            }
        }
        outBundle.putString( KEY_TRACK_INFO_TITLE, trackInfoTitle);
        outBundle.putString( KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        outBundle.putString( KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        outBundle.putString( KEY_TRACK_INFO_YEAR, trackInfoYear);
        outBundle.putString( KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outBundle.putString( KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        outBundle.putBoolean( KEY_START_PROGRESS, refreshSpinning);
        outBundle.putBoolean( KEY_START_REFRESH_ACTION, refreshAvailable);
        outBundle.putBoolean( KEY_PLAYLIST_EXPANDABLE, playlistExpandable);
        outBundle.putString( STATUS_TEXT, statusText);
    }

    /**
     * Binds to the audio service once, with serviceBindRequested preventing a second bind before
     * the connection arrives. It registers the three receivers only when they are not already
     * registered, pairing with onStop. updateNowPlayingUi then refreshes the controls from
     * whatever service reference is held.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        streamMode = PodcastPreferences.getDefaultPlayMode( this);

        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;

            Intent service = new Intent( "net.mivorio.dev622020.app687577.audio.action.START",
                    null, this, AudioService.class);
            service.putExtra( "net.mivorio.dev622020.app687577.extra.PLAYER_TYPE", 3);
            // Binds this activity to the service
            bindService( service, audioServiceConnection, BIND_AUTO_CREATE);
        }

        // Listen to broadcasts from the service
        if (audioReceiver == null) {
            IntentFilter audioFilter = new IntentFilter(
                    "net.mivorio.dev622020.app687577.broadcast.STATE_CHANGED");
            audioFilter.addAction( "net.mivorio.dev622020.app687577.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction( "net.mivorio.dev622020.app687577.broadcast.POSITION_CHANGED");
            audioFilter.addAction( "net.mivorio.dev622020.app687577.broadcast.TRACK_CHANGED");
            audioFilter.addAction( "net.mivorio.dev622020.app687577.broadcast.ERROR");
            audioFilter.addCategory( Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver( audioReceiver, audioFilter);
            }
        }

        // Listen to broadcasts from SetRingtoneService
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter(
                    "net.mivorio.dev622020.app687577.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction( "net.mivorio.dev622020.app687577.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory( Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver( ringtoneReceiver, ringtoneFilter);
            }
        }

        // Listen to broadcasts from PlaylistManager
        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter(
                    "net.mivorio.dev622020.app687577.Radio192007.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction( "net.mivorio.dev622020.app687577.Radio192007.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction( "net.mivorio.dev622020.app687577.Radio192007.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction( "net.mivorio.dev622020.app687577.Radio192007.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction( "net.mivorio.dev622020.app687577.Radio192007.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory( Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver( playlistReceiver, playlistFilter);
            }
        }
        updateNowPlayingUi();
    }

    /**
     * Undoes onStart. It saves an expandable playlist unless the manager is already saving or
     * expanding, cancels the cache check, unbinds if a bind was made or requested, and unregisters
     * each receiver. The cached title and seek bar views are dropped so they are looked up again.
     * The time view is made visible, since the blinker may have hidden it.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable && !Radio192007_PlaylistManager.isSavingOrExpanding( this)) {
            savePlaylist();
        }

        if (cacheCheckTask != null) {
            cacheCheckTask.cancel( true);
            cacheCheckTask = null;
        }

        // Stop receiving callbacks from the service.
        if (serviceBound || serviceBindRequested) {
            unbindService( audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        // Stop listening to broadcasts from the service
        if (audioReceiver != null) {
            unregisterReceiver( audioReceiver);
            audioReceiver = null;
        }

        // Stop listening to broadcasts from SetRingtoneService
        if (ringtoneReceiver != null) {
            unregisterReceiver( ringtoneReceiver);
            ringtoneReceiver = null;
        }

        // Stop listening to broadcasts from PlaylistManager
        if (playlistReceiver != null) {
            unregisterReceiver( playlistReceiver);
            playlistReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        if (blinker != null) {
            blinker.stop();
        }
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks( progressUpdater);
            currentTimeView.setVisibility( View.VISIBLE);
        }

        hideRefreshButton();
    }

    /**
     * A swatch of -1 means none was found, so the controls keep their background; the foreground
     * colour, or -1 for the theme default, is then applied to the controls.
     */
    @Override
    protected void onToolbarSwatchReady( int swatchLight, int foreground)
    {
        if (swatchLight != -1) {
            toolbarColor = swatchLight;

            LinearLayout balloon = (LinearLayout) findViewById( R.id.music_controls);
            if (balloon != null) {
                balloon.setBackgroundColor( toolbarColor);
            }
        }

        applyToolbarColors( foreground);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView( R.layout.audio_main);
    }

    /**
     * Tints play, pause and stop and colours the title and time text. With -1, the colour comes
     * from the toolbar theme attribute; if that attribute does not resolve (0), the previous
     * controlColor is kept. The accent colour is derived from the same theme, with controlColor as
     * its default.
     */
    private void applyToolbarColors( int foregroundColor)
    {
        ImageView icon;

        if (foregroundColor == -1) {
            int parent = ThemeUtils.resolveAttr( this, R.attr.toolbar_theme);
            if (parent != 0) {
                controlColor = ThemeUtils.getColor( ThemeUtils.getThemeStyle(this, parent));
            }
        } else {
            controlColor = foregroundColor;
        }

        controlAccentColor = controlColor;

        int t = ThemeUtils.resolveAttr( this, R.attr.toolbar_theme);
        if (t != 0) {
            controlAccentColor = ThemeUtils.getAccentColor( ThemeUtils.getThemeStyle( this, t), controlColor);
        }

        icon = (ImageView) findViewById( R.id.play);
        if (icon != null) {
            icon.setColorFilter( controlColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView) findViewById( R.id.pause);
        if (icon != null) {
            icon.setColorFilter( controlColor, PorterDuff.Mode.SRC_IN);
        }

        TextView text = (TextView) findViewById( R.id.track_title);
        if (text != null) {
            text.setTextColor( controlColor);
        }
        text = (TextView) findViewById( R.id.time_current);
        if (text != null) {
            text.setTextColor( controlColor);
        }

        icon = (ImageView) findViewById( R.id.stop);
        if (icon != null) {
            icon.setColorFilter( controlColor, PorterDuff.Mode.SRC_IN);
        }
    }


    /**
     * Always returns "radio_event".
     */
    private static String eventName()
    {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Updates the controls from service broadcasts, ignoring every broadcast while the service
     * holds a different playlist. STATE_CHANGED carries a PlaybackState name. Stopped resets the
     * time, progress and buttons and clears the title. Preparing and Playing show pause and stop
     * the blinker. Paused shows play and starts the blinker. The rows are redrawn after each
     * state.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent data)
        {
            String action = data.getAction();
            if (isPlayingThisPlaylist()) {
                if ("net.mivorio.dev622020.app687577.broadcast.STATE_CHANGED".equals( action)) {
                    String extra = data.getStringExtra( "net.mivorio.dev622020.app687577.extra.STATE");
                    data.getIntExtra( "net.mivorio.dev622020.app687577.extra.PLAYER_TYPE", 0);
                    // valueOf needs the extra to be the exact name of a PlaybackState constant.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf( extra);
                    switch (state) {
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById( R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress( 0);
                            }
                            setCurrentTimeText( "0:00");
                            updatePlayPauseButtons( false);
                            if (blinker != null) {
                                if (currentTimeView != null) {
                                    blinker.stop();
                                    currentTimeView.setVisibility( View.VISIBLE);
                                }
                            }
                            // Leaves the no_track text in place, but blanks any other title once
                            // playback stops.
                            if (statusText != null && !statusText.equals( getString( R.string.no_track))) {
                                setTrackTitle( "");
                            }
                            break;
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle( audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons( true);
                            if (blinker != null) {
                                if (currentTimeView != null) {
                                    blinker.stop();
                                    currentTimeView.setVisibility( View.VISIBLE);
                                }
                            }
                            if (seekBar != null) {
                                seekBar.setProgress( 0);
                            }
                            setCurrentTimeText( "0:00");
                            break;
                        case Playing:
                            updateNowPlayingUi();
                            updatePlayPauseButtons( true);
                            if (blinker != null) {
                                if (currentTimeView != null) {
                                    blinker.stop();
                                    currentTimeView.setVisibility( View.VISIBLE);
                                }
                            }

                            break;
                        case Paused:
                            updatePlayPauseButtons( false);
                            if (blinker != null) {
                                blinker.start();
                            }
                            break;
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("net.mivorio.dev622020.app687577.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action)) {
                    String msg = data.getStringExtra( "net.mivorio.dev622020.app687577.extra.NOW_PLAYING_TEXT");
                    // An empty now-playing text becomes no_track. While the service is stopped, a
                    // non-empty text is blanked unless the title already shows no_track. Example:
                    // the title is "Song", the state is Stopped and the new text is "Song 2", so
                    // the title becomes "".
                    if (msg == null || msg.length() == 0) {
                        msg = getString( R.string.no_track);
                    } else {
                        if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals( getString( R.string.no_track))) {
                                msg = "";
                            }
                        }
                    }
                    setTrackTitle( msg);
                } else if ("net.mivorio.dev622020.app687577.broadcast.POSITION_CHANGED".equals( action)) {
                    if (seekBar != null) {
                        // The seek bar is moved only when it was looked up earlier; the time text
                        // is updated either way.
                        int position = data.getIntExtra( "net.mivorio.dev622020.app687577.extra.SEEK_POSITION", 0);
                        if (seekBar != null) {
                            seekBar.setProgress( position);
                        }
                        setCurrentTimeText( TimeFormatter.format( position));
                    } else {
                        int position = data.getIntExtra( "net.mivorio.dev622020.app687577.extra.SEEK_POSITION", 0);
                        setCurrentTimeText( TimeFormatter.format( position));
                    }
                } else if ("net.mivorio.dev622020.app687577.broadcast.TRACK_CHANGED".equals( action)) {
                    // Nothing to do.
                } else if ("net.mivorio.dev622020.app687577.broadcast.ERROR".equals( action)) {
                    // A null error message leaves the title unchanged.
                    String msg = data.getStringExtra( "net.mivorio.dev622020.app687577.extra.ERROR_MESSAGE");
                    if (msg != null) {
                        Radio192007.this.setTrackTitle( msg);
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent data)
        {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent data)
        {
            String action = data.getAction();
            if (!"net.mivorio.dev622020.app687577.SetRingtoneService.RINGTONE_SET".equals( action)) {
                "net.mivorio.dev622020.app687577.SetRingtoneService.ERROR".equals( action);
            }
        }
    }

    /**
     * Receives the manager's results. LOADED and EXPANDED both replace the playlist, keep the old
     * repeat mode and the preferred shuffle mode, sync with the service and redraw the list. They
     * give the service the new object when it had no playlist, or the same playlist, beforehand.
     * LOADED also saves the result back and restores the paused blink, while EXPANDED always hides
     * the spinner. NOT_LOADED falls back to expanding, and an ERROR with status ERROR_EXPANDING
     * hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent data)
        {
            String action = data.getAction();
            if ("net.mivorio.dev622020.app687577.Radio192007.PlaylistManager.broadcast.PLAYLIST_LOADED".equals( action)) {
                // Decided against the old playlist, before it is replaced. A missing service
                // leaves the flag false, so audioService is non-null wherever the flag later leads
                // to its use.
                boolean playlistMatches = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.isSamePlaylist( playlist)) {
                        playlistMatches = true;
                    }
                }
                // Repeat is kept from the old playlist, and shuffle comes from
                // currentPlayMode(). The modes stored in the loaded file are overwritten.
                Playlist.RepeatMode repeat = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffle = currentPlayMode();
                // Retrieve the playlist
                Playlist loaded = Radio192007_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    syncWithService( playlist);

                    refreshList();
                    // The loaded list is written back straight away through savePlaylist.
                    savePlaylist();

                    if (playlistMatches) {
                        audioService.setPlaylist( playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlayingUi();
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("net.mivorio.dev622020.app687577.Radio192007.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals( action)) {
                // Generate the list as a fallback.
                expandPlaylist();
            } else if ("net.mivorio.dev622020.app687577.Radio192007.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals( action)) {
                boolean playlistMatches = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.isSamePlaylist( playlist)) {
                        playlistMatches = true;
                    }
                }
                Playlist.RepeatMode repeat = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffle = currentPlayMode();
                // Retrieve the playlist
                Playlist expanded = Radio192007_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    syncWithService( playlist);

                    refreshList();

                    if (playlistMatches) {
                        audioService.setPlaylist( playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshButton();
            } else if ("net.mivorio.dev622020.app687577.Radio192007.PlaylistManager.broadcast.PLAYLIST_SAVED".equals( action)) {
                // Nothing to do.
            } else if ("net.mivorio.dev622020.app687577.Radio192007.PlaylistManager.broadcast.ERROR".equals( action)) {
                // The STATUS extra must name a PlaylistStatus constant for valueOf; a missing
                // extra is ignored.
                String status = data.getStringExtra( "net.mivorio.dev622020.app687577.PlaylistManager.extra.STATUS");
                if(status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf( status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshButton();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Reconciles the cache service's records with the playlist in the background. The activity
     * field must be assigned before execute, since it is dereferenced without a check. For each
     * cached item, a completed entry is marked incomplete unless file checking is on and its file
     * exists. With an audio service present, queued entries start downloading when auto-download
     * is on, playing or streaming entries that are not the current track become STOPPED, and the
     * current track takes its status from the service. The result says whether anything changed.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Radio192007 activity;

        @Override
        protected final Object doInBackground( Object[] args)
        {
            boolean updated = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean checkFiles = CachePreferences.isCacheEnabled();
                boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // Look for the current item so we don't need to process it.
                    boolean servicePlaylist = activity.playlist.isSamePlaylist( activity.audioService.getPlaylist());
                    AudioItem serviceItem;
                    if (servicePlaylist) {
                        serviceItem = activity.audioService.getCurrentItem();
                    } else {
                        serviceItem = AudioItem.empty();
                    }
                    // Get the total number of playlist items.
                    int total = activity.playlist.size();
                    for (int i = 0; i < total; i++) {
                        // Cancellation skips the work of the remaining iterations; the loop itself
                        // still runs to the end.
                        if (!isCancelled()) {
                            AudioItem item = activity.playlist.getItem( i);
                            if (item != null) {
                                String uri = item.uri;
                                boolean currentPlaylistItem = item.isSameAs( serviceItem);
                                if (activity.audioCacheService.contains( uri)) {
                                    CacheItem cacheItem = activity.audioCacheService.getItem( uri);
                                    if (cacheItem.completed) {
                                        // A completed entry stays completed only if its file can be verified.
                                        boolean exists = false;
                                        if (checkFiles) {
                                            if (activity.audioCacheService != null) {
                                                if (uri != null && uri.length() > 0) {
                                                    File cacheFile = new File( activity.audioCacheService.getPath( uri));
                                                    if (cacheFile.exists()) {
                                                        exists = true;
                                                    }
                                                }
                                            }
                                        }
                                        // With file checking off, exists stays false, so every
                                        // completed entry is marked incomplete.
                                        if (!exists) {
                                            activity.audioCacheService.setCompleted( uri, false);
                                            updated = true;
                                        }
                                    }
                                    CacheItem.CacheState state = cacheItem.state;
                                    if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                        if (item.isDownloadable() && !item.source.isLiveStream()) {
                                            activity.audioCacheService.download( item.uri, false, false);
                                        }
                                    } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                        // An entry marked as playing or streaming is reset unless
                                        // it is the service's current item in this playlist.
                                        if (!servicePlaylist || !currentPlaylistItem) {
                                            activity.audioCacheService.setStatus( uri, CacheItem.CacheState.STOPPED);
                                            updated = true;
                                        }
                                    }
                                }
                                // Runs for the current item whether or not it has a cache entry; a
                                // stopped service leaves its status untouched.
                                if (servicePlaylist && currentPlaylistItem) {
                                    if (activity.audioService.isPlaying()) {
                                        if (activity.audioService.isStreaming()) {
                                            activity.audioCacheService.setStatus( uri, CacheItem.CacheState.STREAMING);
                                            updated = true;
                                        } else {
                                            activity.audioCacheService.setStatus( uri, CacheItem.CacheState.PLAYING);
                                            updated = true;
                                        }
                                    } else if (activity.audioService.isPaused()) {
                                        activity.audioCacheService.setStatus( uri, CacheItem.CacheState.PAUSED);
                                        updated = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Get the total number of playlist items.
                    int total = activity.playlist.size();
                    for (int i = 0; i < total; i++) {
                        if (!isCancelled()) {
                            AudioItem item = activity.playlist.getItem( i);
                            if (item != null) {
                                String uri = item.uri;
                                if (activity.audioCacheService.contains( uri)) {
                                    CacheItem cacheItem = activity.audioCacheService.getItem( uri);
                                    if (cacheItem.completed) {
                                        boolean exists = false;
                                        if (checkFiles) {
                                            if (activity.audioCacheService != null) {
                                                if (uri != null && uri.length() > 0) {
                                                    File cacheFile = new File( activity.audioCacheService.getPath( uri));
                                                    if (cacheFile.exists()) {
                                                        exists = true;
                                                    }
                                                }
                                            }
                                        }
                                        if (!exists) {
                                            activity.audioCacheService.setCompleted( uri, false);
                                            updated = true;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService audioCacheService = activity.audioCacheService;
                }
            }
            return new Boolean( updated);
        }

        @Override
        protected final void onCancelled()
        {
        }

        /**
         * Redraws the list only when the task was not cancelled and changed something.
         */
        @Override
        protected final void onPostExecute( Object result)
        {
            boolean updated = ((Boolean) result).booleanValue();
            if (!isCancelled() && updated && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * On connection, the service reference is taken from the binder, the controls are refreshed,
     * and the blinker starts if this playlist is paused. If the service already holds a non-empty
     * copy of the same playlist, the activity adopts the service's object so that both share one
     * current index and state. If the service has no tracks, it receives the activity's playlist.
     * A different non-empty playlist in the service is left alone. A pending auto-play then starts
     * track 0.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected( ComponentName className,
                                        IBinder service)
        {
            Playlist serviceList;

            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            updateNowPlayingUi();
            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            if ((playlist != null) && (audioService != null)) {
                serviceList = audioService.getPlaylist();
                // synchronize states
                if ((serviceList != null) && (serviceList.size() != 0)) {
                    if (playlist.isSamePlaylist( serviceList)) {
                        playlist = serviceList;
                        audioService.playerType = 3;
                        audioService.setAutoPlay( false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist( serviceList);
                        }
                    }
                } else {
                    audioService.setPlaylist( playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay( false);
                }
                if (autoPlayPending) {
                    playTrack( 0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected( ComponentName className)
        {
            // Only the bound flag is cleared; audioService itself is kept until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * On connection, the cache service reference is stored and the cache file is queued;
     * disconnection clears the bound flag and the loader field.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected( ComponentName className,
                                        IBinder service)
        {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            audioCacheService.queueFile( CACHE_FILENAME);
        }

        @Override
        public void onServiceDisconnected( ComponentName className)
        {
            cacheBound = false;
            playlistLoader = null;
        }
    };
}
