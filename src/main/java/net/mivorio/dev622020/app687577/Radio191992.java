/*
 * Runs the radio station list screen: it shows a playlist in a RecyclerView, binds to AudioService
 * to play, pause and stop stations, and mirrors the service's state through broadcast receivers.
 * Binding and receiver registration happen in onStart and are undone in onStop, so the service and
 * broadcast fields are only live between those calls. The playlist is either built at once from
 * resource arrays or loaded, expanded and saved by Radio191992_PlaylistManager, which hands it
 * back through a static field and announces it by broadcast. Context-menu commands carry the
 * command in the group id and the row index in the item id. Track info is fetched by background
 * tasks whose callbacks end in showTrackInfo, and setting a ringtone first asks for write-settings
 * and then storage permission.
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

public class Radio191992 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Command codes that serve as context-menu group ids and also as permission request codes, so
     * onRequestPermissionsResult can tell from the request code which sound type to set.
     */
    private static final int COMMAND_RINGTONE = 1;
    private static final int COMMAND_NOTIFICATION_SOUND = 2;
    private static final int COMMAND_ALARM_SOUND = 3;
    private static final int COMMAND_SHARE = 4;
    private static final int COMMAND_TRACK_INFO = 6;
    /**
     * Keys written by savePosition into the activity's own preferences: the playlist's playback
     * state name and its current index.
     */
    private static final String PREF_PLAYER_STATE = "playerState";
    private static final String PREF_CURRENT_TRACK = "currentTrack";
    /**
     * Keys for the repeat and shuffle modes, stored by enum name() in the AUDIO_STATE_PREFS file
     * by setRepeatMode and setPlaylistMode.
     */
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    /**
     * Name of the shared preferences file that holds the repeat and shuffle modes; it is separate
     * from the per-activity preferences used for the list position.
     */
    private static final String AUDIO_STATE_PREFS = "net.mivorio.dev622020.app687577.AudioActivity";
    /**
     * File name passed to the playlist manager with every save, load and expand request, so all
     * three work on the same stored playlist.
     */
    private static final String PLAYLIST_FILENAME = "Radio191992_playlist.json";
    /**
     * Asset path set on each PlaylistExpander, both in the inline build in onCreate and in
     * expandPlaylist.
     */
    private static final String PLAYLIST_ASSET_PATH = "Radio191992/radio_playlist_687577_622020_191992";
    /**
     * Player type written to audioService.playerType and sent as the PLAYER_TYPE extra whenever
     * this screen starts, binds or plays through the service.
     */
    private static final int PLAYER_TYPE_RADIO = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume a
     * pending ringtone command.
     */
    private static final int SET_SETTINGS_PERMISSION = 50;
    /**
     * Dialog ids used with showDialog, onCreateDialog and onPrepareDialog: the first shows the
     * track info, the second is the progress dialog shown while it is fetched.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, the maximum age sent to the playlist manager when
     * loading the cached playlist.
     */
    private static final long ONE_DAY_MILLISECS = 24 * 60 * 60 * 1000;
    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate, so the track-info
     * dialog, refresh state and status text survive recreation.
     */
    private static final String EXTRA_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String EXTRA_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String EXTRA_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String EXTRA_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String EXTRA_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String EXTRA_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String EXTRA_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String EXTRA_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String EXTRA_LAST_BAD_7_HTML = "LastBad7Html";
    private static final String EXTRA_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String EXTRA_START_PROGRESS = "StartProgressWhenActionReady";
    private static final String EXTRA_NEED_REFRESH = "NeedRefreshAction";
    private static final String EXTRA_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String EXTRA_STATUS_TEXT = "StatusText";


    private static boolean sFirstRun = true;
    /**
     * Receivers registered in onStart and unregistered and set to null in onStop; null means not
     * registered, which lets onStart register again after a stop.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set only when cacheConnection connects; every cache command checks it for null and, where
     * possible, falls back to an intent sent to AudioCacheService.
     */
    private AudioCacheService audioCacheService;
    /**
     * Set in playerConnection.onServiceConnected and cleared in onDestroy; most handlers check it
     * for null before use.
     */
    private AudioService audioService;
    /**
     * Control buttons are found lazily by id and cached, both in onCreate and in updateControls.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    private TextView currentTimeView;
    private TextView trackTitleView;
    /**
     * Command and playlist index waiting on a permission answer; both are set together and reset
     * to -1 together, and -1 means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestArg = -1;
    /**
     * bindRequested is true from the bindService call until onStop; serviceBound is true once the
     * connection arrives. Either being true makes onStop unbind, which covers a stop before the
     * connection arrives.
     */
    private boolean bindRequested = false;
    private boolean serviceBound = false;
    private boolean cacheBound;
    private CacheLoader cacheListener;
    /**
     * Playlist shown by the adapter; it can be replaced by the service's playlist object on
     * connection or by the manager's playlist on a load or expand broadcast.
     */
    private Playlist playlist;
    /**
     * Phase of the blinking time display; flipped on each blinkHelper run.
     */
    private boolean timeVisible = false;
    /**
     * Handler created when the activity object is built; track-info results are posted through it
     * so the dialog work runs on its thread.
     */
    private final Handler handler = new Handler();
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Static helper shared by every instance of this activity; used by isParentReachable.
     */
    private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();
    /**
     * Feature flags that gate the share menu item and the context-menu commands; with these
     * initial values only Share is offered and handled.
     */
    private boolean shareVisible = true;
    private boolean shareAllowed = true;
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private int displayRotation = -1;
    /**
     * ARGB text color with 0xDF alpha over white; replaced by applyColors once the toolbar theme
     * or swatch color is known.
     */
    private int textColor = 0xDFFFFFFF;
    /**
     * True when the playlist is loaded and expanded through the manager service rather than built
     * inline; it decides whether onStop saves and whether onRestart resumes the manager's work.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next refreshPlaylistView or service connection starts track 0; onCreate
     * resets it to false.
     */
    private boolean pendingTrackStart;
    private CacheSyncTask cacheSyncTask;
    /**
     * Keeps the refresh menu item; it is true only when the playlist is expandable, and it is
     * saved across recreation.
     */
    private boolean needRefresh;
    /**
     * Set when a refresh animation is requested before the menu exists, so onCreateOptionsMenu can
     * start it later; saved across recreation.
     */
    private boolean progressPending;
    /**
     * Last text put into the title view, kept even when the view is missing; saved and restored,
     * and it may be empty.
     */
    private String statusText;
    private View trackInfoView;
    /**
     * Contents of the track-info dialog, filled by showTrackInfo, read by onPrepareDialog and
     * saved across recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose track info is being fetched; a non-null value in saved state means a fetch was in
     * progress when the activity was recreated.
     */
    AudioItem gettingTrackItem;
    /**
     * Running track-info fetch; cancelled in onDestroy and when the progress dialog is cancelled.
     */
    Cancellable trackInfoTask;
    boolean showingTrackInfo;
    /**
     * URI compared by isNewHtml: a live stream whose URI equals it skips the Shoutcast fetch and
     * shows the item's own data. Saved and restored with instance state.
     */
    volatile String lastBadHtml;
    private int toolbarColor;
    /**
     * -1 means not resolved yet; onCreate fills it from ThemeColors, and the share fallbacks use
     * it for the display name.
     */
    int themeId = -1;

    /**
     * Single Toast reused by showToast, its text replaced on each call.
     */
    private Toast toast = null;

    // Toggles the current time display while playback is paused.
    private RepeatingTask blinkHelper = new RepeatingTask(new Runnable() {
        @Override
        public void run() {
            // Sets visibility from the flag and then flips it, so successive runs alternate shown
            // and hidden; the view is made visible again directly when the blink stops. A null
            // view skips the flip.
            if (currentTimeView != null) {
                if (timeVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * Reads the service's position, updates the seek bar and time label, and reposts itself one
     * second later only while the service is playing, so the loop ends on its own after a pause or
     * stop.
     */
    private final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null)
                return;
            if (seekBar != null) {
                // A position of -1 means the service has none, so the label shows "0:00" instead
                // of a formatted time.
                int position = audioService.getPosition();

                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                int position = audioService.getPosition();

                if (position != -1) {
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    setCurrentTime("0:00");
                }

                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause, which resets it.
     */
    private boolean retainingInstance;
    private int accentColor = 0xDFFFFFFF;

    /**
     * Lower-cases the type name and appends a suffix: "Radio" becomes "radio_event".
     */
    private static String getEventName() {
        String typeName = "Radio";
        return typeName.toLowerCase() + "_event";
    }

    /**
     * OK and Cancel share one listener that tells them apart by its which argument; the cancel
     * listener covers dismissal by back or an outside touch.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Inflates the options menu, then shows share as an action or removes it, and keeps the
     * refresh item only when a refresh is possible.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareVisible) {
            MenuItem shareMenu = menu.findItem(R.id.share);
            if (shareMenu != null) {
                shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenu != null) {
                    shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenu.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is captured here because startRefreshAnimation needs it; an animation
        // asked for before the menu existed is started now.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending)
                startRefreshAnimation();
        } else {
            // Cleared so later start and stop calls do not act on an item that was removed from
            // this menu.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // A false handled value passes the item on to the superclass, which the shuffle items
        // always do and the repeat items do when there is no playlist.
        boolean handled = true;
        Intent intent;
        switch (item.getItemId()) {
            // Share text is "listening to" the service's now-playing text plus the current item's
            // URI when shareable; for title T and URI U it is listening_to(T) + " " + U.
            case R.id.share:
                String text = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    // The no-track placeholder is left out so a stopped player is not shared as a
                    // title.
                    if (trackTitle != null && trackTitle.length() > 0
                            && !trackTitle.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem item7 = audioService.getCurrentItem();
                    if (item7 != null && item7.hasShareableUri()) {
                        if (text.length() > 0)
                            text += " ";
                        text += item7.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = describeItem(playlist.getCurrentItem());
                }
                // Last fallback when neither branch produced text: share the app's display name
                // for the current theme.
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, ThemeColors.getDisplayName(this, themeId));
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            // Stop is sent as an intent to the service class rather than called directly.
            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            // The list position is saved first so refreshPlaylistView can scroll back to it once
            // the manager broadcasts the expanded playlist.
            case R.id.refresh:
                savePosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.shuffle_mode_on:
                // The menu always passes a null description, so no toast is shown for menu-driven
                // mode changes.
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;

            default:
                handled = false;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Builds the screen, restores dialog and refresh state from the Bundle, and obtains the
     * playlist either inline or through the manager service.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Radio191992_activity_title);

        // Add controls according to player type.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            // Swaps in the radio controls layout; NO_ID as the inflated id leaves the inflated
            // root with its own id. A null result hides the stub.
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null)
                stub.setVisibility(View.GONE);
        }

        // Buttons are found only if not already cached, and each sends its clicks to onClick.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null)
            stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // Get recycler view.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // Improve performance assuming changes in content do not change layout size of RecyclerView.
        recyclerView.setHasFixedSize(true);

        // Use a linear layout manager.
        layoutManager = new LinearLayoutManager(this);
        // A linear layout manager is also kept in a field, where savePosition and
        // refreshPlaylistView use it to read and restore the scroll position.
        recyclerView.setLayoutManager(layoutManager);

        if (themeId == -1)
            themeId = ThemeColors.getThemeId(this);

        // True when the track-info dialog was open or its fetch was running before recreation; it
        // switches the load's maximum age from one day to 0.
        boolean retainedOpen = false;
        if (savedInstanceState != null) {
            // The chained assignment restores showingTrackInfo and keeps the same value in
            // wasShowing.
            boolean wasShowing = showingTrackInfo = savedInstanceState.getBoolean(EXTRA_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(EXTRA_LAST_BAD_7_HTML);
            gettingTrackItem = (AudioItem) savedInstanceState.getParcelable(EXTRA_GETTING_TRACK_INFO);
            // Example: a saved fetch item makes retainedOpen true whatever the dialog flag was;
            // with no item it copies wasShowing.
            retainedOpen = gettingTrackItem != null ? true : wasShowing;
            trackInfoTitle = savedInstanceState.getString(EXTRA_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(EXTRA_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(EXTRA_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(EXTRA_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(EXTRA_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(EXTRA_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(EXTRA_TRACK_INFO_SCROLL_Y, 0);

            // Note statusText may be empty string.
            statusText = savedInstanceState.getString(EXTRA_STATUS_TEXT);
            // Null means nothing was saved; an empty string is still applied, clearing the title
            // view.
            if (statusText != null)
                setTrackTitle(statusText);

            // These restored flags are overwritten below when the manager is idle, so they only
            // last when the manager is still loading or expanding.
            progressPending = savedInstanceState.getBoolean(EXTRA_START_PROGRESS);
            needRefresh = savedInstanceState.getBoolean(EXTRA_NEED_REFRESH);
            playlistExpandable = savedInstanceState.getBoolean(EXTRA_PLAYLIST_IS_EXPANDABLE);
        }

        pendingTrackStart = false;

        // While the manager is idle this call decides how to get the playlist; otherwise its
        // pending broadcast will deliver it.
        if (!Radio191992_PlaylistManager.isLoadingOrExpanding(this)) {

            // Expandability is judged from the track types and track files arrays.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio191992_track_types, R.array.Radio191992_track_files);
            if (playlistExpandable) {

                // Load (asynchronously) cached playlist.
                needRefresh = true;
                // Example: a fresh start with no dialog loads a cache up to one day old; a restart
                // with the dialog open or fetching passes 0.
                loadPlaylist(!showingTrackInfo && !retainedOpen ? ONE_DAY_MILLISECS : 0L);
            } else {

                // Expand inline (synchronously).
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // Inline build: the expander reads the files, titles, descriptions and types
                // arrays and builds the playlist at once, and the refresh item stays off.
                expander.path = PLAYLIST_ASSET_PATH;
                Playlist.PlaylistExpander tracks = expander.withResources(this,
                        R.array.Radio191992_track_files,
                        R.array.Radio191992_track_titles,
                        R.array.Radio191992_track_descriptions,
                        R.array.Radio191992_track_types);
                tracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
                // Shuffle mode comes from getPlaylistMode; repeat always starts OFF here.
                tracks.shuffleMode = getPlaylistMode();
                tracks.repeatMode = Playlist.RepeatMode.OFF;
                tracks.ownerClassName = getClass().getName();
                playlist = tracks.build();

                refreshPlaylistView();
            }
        } else {

            // Without saved state these flags are not restored, so they are computed from the
            // arrays.
            if (savedInstanceState == null)
                needRefresh = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio191992_track_types, R.array.Radio191992_track_files);

            // The playlist is being expanded by the manager service, so animate until results are broadcast.
            if (Radio191992_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Save rotation in order to detect change.
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // The current display rotation is stored in displayRotation.
        Display display = windowManager.getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();

        // Opaque white tells applyColors to take the text color from the toolbar theme.
        applyColors(0xFFFFFFFF);
    }

    /**
     * Picks the text color, derives the accent from the toolbar theme style, and tints the
     * controls: opaque white means use the theme's color, and any other value is used as given. If
     * the theme attribute resolves to 0, the previous textColor stays.
     */
    private void applyColors(int swatchTextColor) {
        // Apply colors.
        if (swatchTextColor == 0xFFFFFFFF) {
            int resId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (resId != 0) {
                textColor = ThemeUtils.getColor(ThemeUtils.getThemeStyle(this, resId));
            }
        } else {
            textColor = swatchTextColor;
        }

        accentColor = textColor;
        int resId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (resId != 0) {
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemeStyle(this, resId), textColor);
        }

        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null)
            play.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null)
            pause.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null)
            trackTitle.setTextColor(textColor);
        TextView time = (TextView) findViewById(R.id.time_current);
        if (time != null)
            time.setTextColor(textColor);
        ImageView stop = (ImageView) findViewById(R.id.stop);
        if (stop != null)
            stop.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Asks the manager to save under the shared file name. The playlist travels through the static
     * setCurrentPlaylist, which must run before startService so the service can read it.
     */
    private void savePlaylist() {
        Intent intent = new Intent("net.mivorio.dev622020.app687577.Radio191992.PlaylistManager.action.SAVE", null,
                this, Radio191992_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Radio191992_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Asks the manager to load the stored playlist no older than the given age; the answer comes
     * back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMilliSecs) {
        Intent intent = new Intent("net.mivorio.dev622020.app687577.Radio191992.PlaylistManager.action.LOAD", null,
                this, Radio191992_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
        startService(intent);
    }

    /**
     * Attaches or updates the adapter, scrolls to the saved position and, if a start is pending,
     * starts track 0 when the service is not usefully playing this list.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null)
            return;

        // Specify adapter.
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_radio191992);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // Restore position.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // Index written by savePosition; 0 when nothing has been saved.
            int ix = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(ix);
        }

        // Example: a stopped service plays track 0; a paused service plays track 0 only if it
        // holds another list; a playing service is left alone.
        if (pendingTrackStart && playlist != null && audioService != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            boolean isCurrentPlaylist = playlist.isSamePlaylist(servicePlaylist);
            boolean badPlayerState = audioService.isStopped();
            if (!badPlayerState && audioService.isPaused()) {
                badPlayerState = !isCurrentPlaylist;
            }
            if (badPlayerState)
                playTrack(0);
            pendingTrackStart = false;
        }
    }

    /**
     * Saves the playlist if needed, cancels the cache sync, unbinds, unregisters receivers and
     * stops every periodic UI update.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Save if playlist is expandable and not currently being saved or expanded by the manager service.
        if (playlistExpandable && !Radio191992_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds even when only a bind was requested, since the bind call was made whether or not
        // the connection has arrived.
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Cached views are dropped so they are looked up again and updatePlaybackUi refreshes the
        // title after a restart.
        trackTitleView = null;
        seekBar = null;
        if (blinkHelper != null)
            blinkHelper.stop();
        if (currentTimeView != null)
            currentTimeView.removeCallbacks(progressUpdater);

        stopRefreshAnimation();
    }

    /**
     * Resumes the manager's flow for expandable playlists: an EXPANDED status triggers a new
     * expand, a SAVED status a load of a cache up to one day old, and other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {

            AdManager.refresh();

            // Resume whatever step the playlist manager had reached.
            PlaylistStatus ringtonePlaylistStatus = Radio191992_PlaylistManager.getStatus(this);
            if (ringtonePlaylistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (ringtonePlaylistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(ONE_DAY_MILLISECS);
            }
        }
    }

    /**
     * Stores the first fully visible row and the playlist's state; commit writes synchronously
     * before returning.
     */
    private void savePosition() {
        // Save current list position and playlist state.
        if (layoutManager == null)
            return;
        int ix = layoutManager.findFirstCompletelyVisibleItemPosition();
        // -1 means no row is fully visible, so 0 is stored.
        if (ix == -1)
            ix = 0;
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putInt("listIndex", ix);

                if (playlist != null) {
                    ed.putString(PREF_PLAYER_STATE, playlist.playbackState.name());
                    ed.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
                }
                ed.commit();
            }
        }
    }

    /**
     * Expands the refresh item's action view, or records the request when the menu has not been
     * created yet.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
        } else {
            // Menu is not ready yet.  Delay animation until onCreateOptionsMenu is called.
            progressPending = true;
        }
    }

    /**
     * Collapses the refresh item if present and always clears a deferred request.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        progressPending = false;
    }

    /**
     * True only when both exist and the service's playlist is the same list as this screen's.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio191992_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Parent classes come from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability is decided by the shared helper for the "material" key.
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Saves the dialog state, fetch item, refresh flags and status text for onCreate to restore.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Stored only when non-null; a missing key reads back as null, meaning no fetch.
        if (gettingTrackItem != null)
            savedInstanceState.putParcelable(EXTRA_GETTING_TRACK_INFO, gettingTrackItem);

        savedInstanceState.putString(EXTRA_LAST_BAD_7_HTML, lastBadHtml);
        savedInstanceState.putBoolean(EXTRA_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is showing; otherwise
        // no offset is written and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                savedInstanceState.putInt(EXTRA_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        savedInstanceState.putString(EXTRA_TRACK_INFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(EXTRA_TRACK_INFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(EXTRA_TRACK_INFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(EXTRA_TRACK_INFO_YEAR, trackInfoYear);
        savedInstanceState.putString(EXTRA_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(EXTRA_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        savedInstanceState.putBoolean(EXTRA_START_PROGRESS, progressPending);
        savedInstanceState.putBoolean(EXTRA_NEED_REFRESH, needRefresh);
        savedInstanceState.putBoolean(EXTRA_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        savedInstanceState.putString(EXTRA_STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * The list position is saved on every pause so a later refreshPlaylistView can restore it.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePosition();
        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Cancels a running track-info fetch and drops the fetch item and the service reference.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackItem = null;
        audioService = null;
    }

    /**
     * Empty override; the superclass method is not called.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Returning from the write-settings screen: if writing is now allowed and a command is
     * pending, the storage step follows; otherwise the pending command is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == SET_SETTINGS_PERMISSION) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRequestArg != -1)
                    requestStoragePermission(pendingRequestCode, pendingRequestArg);
            } else {
                pendingRequestCode = -1;
                pendingRequestArg = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * 0 in grantResults is PERMISSION_GRANTED; the index comes from pendingRequestArg. The pending
     * state is cleared afterwards for every request code, including ones passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case COMMAND_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == 0)
                    setRingtone(pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
                break;
            case COMMAND_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == 0)
                    setRingtone(pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case COMMAND_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == 0)
                    setRingtone(pendingRequestArg, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingRequestArg = -1;
    }

    /**
     * Routes control clicks: play, pause and stop go to the service as intents, prev and next go
     * to the service or move the local cursor, and the indicators toggle modes.
     */
    @Override
    public void onClick(View v) {
        Intent intent;
        if (v != null) {
            switch (v.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        // The service gets this playlist before the play intent; the intent's
                        // TRACK_INDEX is the current index, or 0 with no playlist.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_RADIO;
                        intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        intent.putExtra("net.mivorio.dev622020.app687577.extra.TRACK_INDEX",
                                playlist != null ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("net.mivorio.dev622020.app687577.extra.PLAYER_TYPE", PLAYER_TYPE_RADIO);
                        startService(intent);

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;

                case R.id.pause:
                    if (audioService != null) {
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case R.id.stop:
                    if (audioService != null) {
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case R.id.prev:
                    // If the service plays another list, only the local cursor moves and the rows
                    // are redrawn.
                    if (isPlayingThisPlaylist()) {
                        intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else {
                        if (playlist != null) {
                            playlist.previous();
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

                case R.id.next:
                    if (isPlayingThisPlaylist()) {
                        intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else {
                        if (playlist != null) {
                            playlist.advance(Playlist.AdvanceReason.MANUAL);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

                case R.id.indicator_shuffle:
                    // Toggles between sequential and shuffle, reading the mode from the playlist
                    // or, without one, from getPlaylistMode.
                    Playlist.ShuffleMode shuffleMode = playlist != null ? playlist.shuffleMode : getPlaylistMode();
                    if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    else
                        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    break;

                case R.id.indicator_repeat:
                    // Cycles OFF to ONE_TRACK to ALL_TRACKS to OFF; a missing playlist or mode
                    // counts as OFF.
                    Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null
                            ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                    switch (repeatMode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                    }
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The menu item id carries the playlist index and the group id carries the command, as set
        // in `onCreateTrackContextMenu`. An id of -1 is passed on to the superclass.
        int ix = item.getItemId();
        if (ix == -1)
            return super.onContextItemSelected(item);

        switch (item.getGroupId()) {
            // If settings can be written, the storage step runs at once; otherwise the
            // write-settings screen is shown first, and onActivityResult resumes.
            case COMMAND_RINGTONE:
                if (ringtoneAllowed) {
                    if (canWriteSettings())
                        requestStoragePermission(COMMAND_RINGTONE, ix);
                    else
                        requestWriteSettingsPermission(COMMAND_RINGTONE, ix);
                }
                break;

            case COMMAND_NOTIFICATION_SOUND:
                if (notificationAllowed) {
                    if (canWriteSettings())
                        requestStoragePermission(COMMAND_NOTIFICATION_SOUND, ix);
                    else
                        requestWriteSettingsPermission(COMMAND_NOTIFICATION_SOUND, ix);
                }
                break;

            case COMMAND_ALARM_SOUND:
                if (alarmAllowed) {
                    if (canWriteSettings())
                        requestStoragePermission(COMMAND_ALARM_SOUND, ix);
                    else
                        requestWriteSettingsPermission(COMMAND_ALARM_SOUND, ix);
                }
                break;

            case COMMAND_SHARE:
                if (shareAllowed) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(ix);
                        if (audioItem != null) {
                            // describeItem wraps the text in "listening to"; the display-name
                            // fallback covers an empty result.
                            String text = describeItem(audioItem);
                            if (text.length() == 0)
                                text = getString(R.string.listening_to, ThemeColors.getDisplayName(this, themeId));
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null)
                        startActivity(intent);
                }
                break;

            case COMMAND_TRACK_INFO:
                // Only stores the item and shows the progress dialog; onPrepareDialog starts the
                // actual fetch.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(ix);
                    if (audioItem != null) {
                        audioItem.source.isLiveStream();
                        gettingTrackItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;

            case 11:
                // Download and play.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(ix);
                    // Only downloadable, non-live items are cached; a bound cache service is
                    // called directly, otherwise an intent with the URI and autoplay true starts
                    // AudioCacheService.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri, false, true);
                        } else {
                            Intent intent = new Intent("net.mivorio.dev622020.app687577.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.mivorio.dev622020.app687577.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("net.mivorio.dev622020.app687577.extra.AUTOPLAY", true);
                            startService(intent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;

            case 12:
                // Download without playing.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(ix);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLiveStream()) {
                        if (audioCacheService != null) {
                            // The break leaves the switch so the intent fallback below runs only
                            // without a bound cache service.
                            audioCacheService.download(audioItem.uri, false, false);
                            break;
                        }
                        Intent intent = new Intent("net.mivorio.dev622020.app687577.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("net.mivorio.dev622020.app687577.extra.FROM_URI", audioItem.uri);
                        intent.putExtra("net.mivorio.dev622020.app687577.extra.AUTOPLAY", false);
                        startService(intent);
                    }
                }
                break;

            case 13:
                // Cancelling needs the bound cache service; without it nothing happens.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(ix);
                    if (audioItem != null)
                        audioCacheService.cancelDownload(audioItem.uri);
                }
                break;

            case 14:
                playTrack(ix);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case 15:
                playTrack(ix);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case 16:
                // Pauses only when the row is the service's current item in this same list;
                // autoplay is switched off first.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(ix)) {
                    audioService.playerType = PLAYER_TYPE_RADIO;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;

            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(ix)) {
                    audioService.playerType = PLAYER_TYPE_RADIO;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            case 18:
                if (audioService != null && playlist != null) {
                    boolean listChanged;
                    // For the service's current item the playback position is reset too; cached
                    // progress is set to 0 whenever the cache service is bound, and a change
                    // redraws the rows.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(ix)) {
                        audioService.playerType = PLAYER_TYPE_RADIO;
                        audioService.setAutoPlay(false);
                        audioService.resetPosition();
                        if (audioCacheService != null)
                            audioCacheService.setProgress(playlist.getUri(ix), 0);
                        listChanged = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(ix), 0);
                        listChanged = true;
                    } else {
                        listChanged = false;
                    }
                    if (listChanged) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;

            case 19:
                // Delete cached file.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(ix);
                    if (audioItem != null) {
                        // Deletes through the bound cache service, or sends a DELETE intent with
                        // the URI when it is not bound.
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                            break;
                        }
                        Intent intent = new Intent("net.mivorio.dev622020.app687577.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("net.mivorio.dev622020.app687577.extra.FROM_URI", audioItem.uri);
                        startService(intent);
                    }
                }
                break;

            default:
                // Unknown groups go to the superclass; every listed group returns true even when
                // its feature flag blocked it.
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Records the pending command, then asks for storage permission, showing a rationale first
     * when the platform wants one; if it is already granted, the sound is set at once.
     */
    private void requestStoragePermission(int requestCode, int itemIndex) {
        pendingRequestCode = requestCode;
        pendingRequestArg = itemIndex;
        // A result other than 0 (PERMISSION_GRANTED) means storage permission is not held yet.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The command code is used as the request code, so
                                        // onRequestPermissionsResult knows which sound type was
                                        // asked for.
                                        ActivityCompat.requestPermissions(Radio191992.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingRequestArg = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingRequestArg = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            }
        } else {
            // Permission is already held: the sound is set directly and the pending state is
            // cleared, since no callback will follow.
            switch (requestCode) {
                case COMMAND_RINGTONE:
                    setRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case COMMAND_NOTIFICATION_SOUND:
                    setRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case COMMAND_ALARM_SOUND:
                    setRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingRequestArg = -1;
        }
    }

    /**
     * Records the pending command and, after confirmation, opens the system screen for this
     * package's write-settings access; the answer returns through onActivityResult.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemIndex) {
        pendingRequestCode = requestCode;
        pendingRequestArg = itemIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:net.mivorio.dev622020.app687577"));
                                startActivityForResult(intent, SET_SETTINGS_PERMISSION);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingRequestArg = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestArg = -1;
                    }
                });
    }

    /**
     * Applies the repeat mode to the service and the playlist, persists its name, and shows a
     * toast only for a non-empty description.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String description) {
        if (audioService != null)
            audioService.setRepeatMode(mode);

        if (playlist != null)
            playlist.repeatMode = mode;
        SharedPreferences prefs = getSharedPreferences(AUDIO_STATE_PREFS,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor ed;
        if (prefs != null && (ed = prefs.edit()) != null) {
            ed.putString(PREF_REPEAT_MODE, mode.name());
            ed.commit();
        }
        if (description != null && description.length() > 0)
            showToast(description);
    }

    /**
     * The service's playlist is updated as well, since it may be a different object from this
     * screen's playlist.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String description) {
        if (playlist != null)
            playlist.shuffleMode = mode;

        Playlist servicePlaylist = null;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null)
            servicePlaylist.shuffleMode = mode;

        SharedPreferences prefs = getSharedPreferences(AUDIO_STATE_PREFS,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor ed;
        if (prefs != null && (ed = prefs.edit()) != null) {
            ed.putString(PREF_PLAYLIST_MODE, mode.name());
            ed.commit();
        }

        if (description != null && description.length() > 0)
            showToast(description);
    }

    /**
     * Reuses one Toast created with empty text; empty or null descriptions show nothing.
     */
    private void showToast(String description) {
        if (description != null && description.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (toast != null) {
                toast.setText(description);
                toast.show();
            }
        }
    }

    /**
     * Refreshes the title, time and buttons from the service; it returns early unless the service
     * plays this list, which also covers the time before the service connects.
     */
    private void updatePlaybackUi() {
        if (audioService == null || !isPlayingThisPlaylist())
            return;

        if (audioService.hasTrack()) {

            // Has started playing.
            if (trackTitleView == null)
                setTrackTitle(audioService.getNowPlayingText());
            int position = audioService.getPosition();
            if (position != -1)
                setCurrentTime(TimeFormatter.format(position));
            else
                setCurrentTime("0:00");
            if (audioService.isPlaying() && currentTimeView != null) {
                // Removing before posting keeps a single update loop even when this runs
                // repeatedly while playing.
                currentTimeView.removeCallbacks(progressUpdater);
                currentTimeView.postDelayed(progressUpdater, 1000);
            }
        } else {

            // Has not started playback.
            setCurrentTime("0:00");
        }

        // Update controls.
        updateControls(audioService.isPlaying());
    }

    /**
     * Stores the text even when the view cannot be found, so it is still saved in instance state.
     */
    private void setTrackTitle(String trackName) {
        statusText = trackName;

        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(trackName);
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(time);
    }

    private void updateControls(boolean playing) {
        // Playing counts only for this playlist; play and pause buttons are shown one at a time.
        playing = playing && isPlayingThisPlaylist();

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (playing)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (playing)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Reads the play mode preference, binds to the audio service once, registers the three
     * receivers if they are missing, and refreshes the UI.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Read the user's default preference for playing external media.
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // Bind to Service.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("net.mivorio.dev622020.app687577.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("net.mivorio.dev622020.app687577.extra.PLAYER_TYPE", PLAYER_TYPE_RADIO);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Register broadcast receivers.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev622020.app687577.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev622020.app687577.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev622020.app687577.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev622020.app687577.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev622020.app687577.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                registerReceiver(audioServiceReceiver, filter);
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev622020.app687577.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev622020.app687577.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                registerReceiver(setRingtoneReceiver, filter);
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "net.mivorio.dev622020.app687577.Radio191992.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev622020.app687577.Radio191992.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev622020.app687577.Radio191992.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev622020.app687577.Radio191992.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev622020.app687577.Radio191992.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                registerReceiver(playlistManagerReceiver, filter);
        }

        // Returns early until the service connects; onServiceConnected calls it again.
        updatePlaybackUi();
    }

    /**
     * Opaque white as the title color means no swatch, so the control strip keeps its background;
     * the body color goes to applyColors, where white again means use the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchTitleColor, int swatchBodyTextColor) {
        if (swatchTitleColor != 0xFFFFFFFF) {
            toolbarColor = swatchTitleColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null)
                layout.setBackgroundColor(toolbarColor);
        }
        applyColors(swatchBodyTextColor);
    }

    private ServiceConnection playerConnection = new ServiceConnection() {

        // Stores the service, refreshes the UI, resumes blinking if paused on this list, then
        // reconciles playlists between the activity and the service.
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            ServiceBinder binder = (ServiceBinder) iBinder;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();

            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkHelper != null)
                    blinkHelper.start();
            }

            if (playlist == null || audioService == null)
                return;

            // Get current playlist, if playing.
            Playlist servicePlaylist = audioService.getPlaylist();

            // Adopt the service's playlist if it is ours, otherwise hand ours to the service.
            if (servicePlaylist != null && servicePlaylist.size() != 0) {
                // The service's list is adopted when it is the same list, so both then share one
                // Playlist object; a different non-empty list in the service is left as it is.
                if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playerType = PLAYER_TYPE_RADIO;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(servicePlaylist);
                }
            } else {
                // An empty or missing service playlist is replaced with this one, with autoplay
                // off.
                audioService.setPlaylist(playlist);
                audioService.playerType = PLAYER_TYPE_RADIO;
                audioService.setAutoPlay(false);
            }

            if (pendingTrackStart) {
                playTrack(0);
                pendingTrackStart = false;
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        // Stores the cache service and queues this screen's cache data file with it.
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            ServiceBinder binder = (ServiceBinder) iBinder;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            audioCacheService.queueFile("Radio191992_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            cacheListener = null;
        }
    };

    /**
     * Sets the index first so the adapter and service agree, then sends a play intent for that
     * index; without an adapter item or a service only the index changes.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = PLAYER_TYPE_RADIO;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("net.mivorio.dev622020.app687577.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Clearing the cached title view makes updatePlaybackUi fetch the new now-playing
            // text.
            trackTitleView = null;

            // If not yet bound, the same play intent is used to bind, and the connection callback
            // refreshes the UI.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Creates the track-info dialog around an inflated view, or an indeterminate progress dialog
     * for the fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both OK and cancel clear the flag, so onSaveInstanceState stops
                                // recording the dialog as open.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the fetch, forgets the item and removes the dialog so a
                        // fresh one is built next time.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Fills the track-info dialog from the stored fields, or starts the fetch that will feed it.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            // Views are filled only while the flag is set, which showTrackInfo sets before calling
            // showDialog.
            if (showingTrackInfo && this.trackInfoView != null) {

                TextView titleView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        titleView.setText(trackInfoTitle);
                    else
                        titleView.setText(getString(R.string.track_has_no_title));
                }


                // Show/hide artist data as available.
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each section's heading, divider and text are shown or hidden together, so an
                // empty field leaves no blank heading.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistTextView != null)
                        artistTextView.setVisibility(View.GONE);
                }

                // Show/hide album data as available.
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (albumTextView != null)
                        albumTextView.setVisibility(View.GONE);
                }

                // Show/hide year data as available.
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (yearTextView != null)
                        yearTextView.setVisibility(View.GONE);
                }

                // Show/hide shoutcast data as available.
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastTextView != null)
                        shoutcastTextView.setVisibility(View.GONE);
                }

                // Show/hide description as available.
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);

                        // Restore the saved scroll position.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posting defers the scroll until after the new text is laid out, so
                            // the saved offset is applied to the full content.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (descriptionTextView != null)
                        descriptionTextView.setVisibility(View.GONE);
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // With no item to fetch, a failure runnable is posted instead of starting a task.
            if (gettingTrackItem == null) {
                if (handler != null) {
                    handler.post(new Radio191992_TrackInfoFailedRunnable(this));
                }
            } else if (gettingTrackItem.source.isLiveStream()) {
                // A live stream is queried for Shoutcast data unless its URI equals lastBadHtml,
                // in which case the item's own data is shown with empty Shoutcast info.
                if (isNewHtml(gettingTrackItem.uri)) {
                    final AudioItem item = gettingTrackItem;
                    gettingTrackItem = item;
                    final ShoutcastInfoTask.TrackCallback callback = new Radio191992_ShoutcastCallback(this, item);
                    ShoutcastInfoTask task = new ShoutcastInfoTask(callback);
                    trackInfoTask = task;
                    task.execute(item.uri);
                } else {
                    showTrackInfo(gettingTrackItem, ShoutcastInfo.empty());
                }
            } else {
                final AudioItem item = gettingTrackItem;
                gettingTrackItem = item;
                final TrackInfoListener callback = new Radio191992_TrackInfoCallback(this, item);
                if (item.isAsset()) {
                    AssetTrackInfoTask task = new AssetTrackInfoTask(callback);
                    trackInfoTask = task;
                    try {
                        String uri = item.uri;
                        String rootPath = playlist != null ? playlist.folder : null;
                        String path;
                        // Example: folder "f" and uri "a.mp3" open "f/a.mp3"; a null or empty
                        // folder opens the uri as given.
                        if (rootPath == null || "".equals(rootPath))
                            path = uri;
                        else
                            path = rootPath + "/" + uri;
                        AssetFileDescriptor fd = getAssets().openFd(path);
                        task.execute(fd);
                    } catch (IOException e) {
                        // If the asset cannot be opened, the fetch state is cleared at once. The
                        // item's own title and description are shown on the main thread.
                        e.printStackTrace();
                        trackInfoTask = null;
                        gettingTrackItem = null;
                        if (handler != null) {
                            handler.post(new Radio191992_ShowTrackInfoRunnable(this, item));
                        }
                    }
                } else {
                    // Items that are neither live nor assets are looked up remotely by URI.
                    RemoteTrackInfoTask task = new RemoteTrackInfoTask(callback);
                    trackInfoTask = task;
                    task.execute(item.uri);
                }
            }
        }
    }

    /**
     * Clears the fetch state at once, then, on the handler's thread, removes the progress dialog,
     * builds the dialog fields and shows the track-info dialog.
     */
    void showTrackInfo(AudioItem item, ShoutcastInfo shoutcastInfo) {
        trackInfoTask = null;
        gettingTrackItem = null;
        if (handler != null) {
            final AudioItem item7 = item;
            final ShoutcastInfo info7 = shoutcastInfo;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String lineBreak = System.getProperty("line.separator");

                    // Fill in metadata.  If the information is not available then just use info from the item.
                    if (info7 != null && info7 != ShoutcastInfo.empty()) {

                        // Example: item title "Station" and song "Tune" give "Station", two line
                        // breaks, then "Tune"; an empty song title leaves just "Station".
                        if (info7.getSongTitle().length() > 0)
                            trackInfoTitle = item7.title + lineBreak + lineBreak + info7.getSongTitle();
                        else
                            trackInfoTitle = item7.title;

                        // Status is online for any non-zero status; the listener counts and
                        // bitrate follow, each on its own line.
                        trackInfoShoutcast =
                                (info7.status != 0
                                        ? getString(R.string.metadata_status_online)
                                        : getString(R.string.metadata_status_offline)) + lineBreak +
                                        getString(R.string.metadata_current_listeners,
                                                info7.currentListeners, info7.uniqueListeners) + lineBreak +
                                        getString(R.string.metadata_peak_listeners, info7.peakListeners) + lineBreak +
                                        getString(R.string.metadata_max_listeners, info7.maxListeners) + lineBreak +
                                        getString(R.string.metadata_bitrate, info7.bitrate);
                    } else {
                        trackInfoTitle = item7.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are cleared so their sections hide; the description
                    // comes from the item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item7.description;
                    trackInfoScrollY = 0;
                    // The flag must be set before showDialog, because onPrepareDialog fills the
                    // views only while it is true.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewHtml(item7.uri);
                }
            });
        }
    }

    /** A track-info helper's lookup has ended: forget it. */
    void stopTrackInfoErrorTimeout() {
        trackInfoTask = null;
        gettingTrackItem = null;
    }

    /** A new track-info dialog opens scrolled to the top. */
    void showTrackInfoEvent() {
        trackInfoScrollY = 0;
    }

    /** Nothing more to prepare before the track-info dialog shows. */
    void setDialogHtml() {
    }

    /**
     * False for null, and for the URI last stored in lastBadHtml.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(this.lastBadHtml);
    }

    /**
     * Builds "title (album, artist, year)" with only the present parts, then the shareable URI;
     * without a title it uses the URI. Example: title T, album A, year 1999 gives "T (A, 1999)".
     */
    private String describeItem(AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            String title, album, artist, year;
            if ((title = audioItem.title) != null && title.length() > 0) {
                album = audioItem.album;
                artist = audioItem.artist;
                year = audioItem.year;
                boolean showAlbum = album != null && album.length() > 0;
                boolean showArtist = artist != null && artist.length() > 0;
                boolean showYear = year != null && year.length() > 0;
                text = title;
                if (showAlbum || showArtist || showYear) {
                    text += " (";
                    if (showAlbum) {
                        text += album;
                        if (showArtist)
                            text += ", " + artist;
                        if (showYear)
                            text += ", " + year;
                    } else if (showArtist) {
                        text += artist;
                        if (showYear)
                            text += ", " + year;
                    } else if (showYear)
                        text += year;
                    text += ")";
                }
                if (audioItem.hasShareableUri()) {
                    if (text.length() > 0)
                        text += " ";
                    text += audioItem.uri;
                }
            } else {
                if ((title = audioItem.uri) != null && title.length() > 0)
                    text = audioItem.uri;
            }
        }
        // The result is always wrapped in the "listening to" string.
        return getString(R.string.listening_to, text);
    }

    /**
     * Background pass that reconciles each cache entry with the playlist and service, and redraws
     * the list when something changed; it checks isCancelled between items so onStop can end it
     * early.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio191992 activity;

        @Override
        protected final Object doInBackground(Object[] objects) {
            boolean listChanged = false;
            if (activity.playlist != null && activity.audioCacheService != null) {

                // Two cache preferences: whether completed files may be kept offline, and whether
                // queued items are downloaded automatically.
                boolean autoCache = CachePreferences.isCacheEnabled();
                boolean cacheItems = CachePreferences.isAutoDownloadEnabled();

                // If the audio service is playing then we may be playing audio from the cache.
                if (activity.audioService != null) {

                    boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another list, a placeholder item takes the place of
                    // its current item, and isCurrentPlaylist also guards every current-item check
                    // below.
                    AudioItem currentAudioItem = isCurrentPlaylist ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();
                    AudioItem audioItem;

                    for (int ix = 0, count = activity.playlist.size(); ix < count && !isCancelled(); ++ix) {
                        if ((audioItem = activity.playlist.getItem(ix)) != null) {
                            String uri = audioItem.uri;
                            boolean isCurrentItem = audioItem.isSameAs(currentAudioItem);
                            if (activity.audioCacheService.contains(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                                // Clear the completed flag unless the cached file is usable offline.
                                if (cacheItem.completed) {
                                    boolean offlineCache = autoCache && activity.audioCacheService != null &&
                                            uri != null && uri.length() > 0 &&
                                            new File(activity.audioCacheService.getPath(uri)).exists();
                                    if (!offlineCache) {
                                        activity.audioCacheService.setCompleted(uri, false);
                                        listChanged = true;
                                    }
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // A queued item with auto download on is sent for download without
                                // autoplay, unless it is live or not downloadable.
                                if (cacheItems && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.source.isLiveStream()) {
                                        // Add to download queue.
                                        boolean autoPlay = false;
                                        activity.audioCacheService.download(audioItem.uri, false, autoPlay);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) {

                                    // Items not being played by the service are marked as stopped.
                                    if (!isCurrentPlaylist || !isCurrentItem) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        listChanged = true;
                                    }
                                }
                            }

                            // Show current items as playing or paused to match service.
                            if (isCurrentPlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri,
                                                CacheItem.CacheState.STREAMING);
                                        listChanged = true;
                                    } else {
                                        activity.audioCacheService.setStatus(uri,
                                                CacheItem.CacheState.PLAYING);
                                        listChanged = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri,
                                            CacheItem.CacheState.PAUSED);
                                    listChanged = true;
                                }
                            }
                        }
                    }
                } else {

                    AudioItem audioItem;

                    for (int ix = 0, count = activity.playlist.size(); ix < count && !isCancelled(); ++ix) {
                        if ((audioItem = activity.playlist.getItem(ix)) != null) {
                            String uri = audioItem.uri;
                            if (activity.audioCacheService.contains(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                                // Clear the completed flag unless the cached file is usable offline.
                                if (cacheItem.completed) {
                                    boolean offlineCache = autoCache && activity.audioCacheService != null &&
                                            uri != null && uri.length() > 0 &&
                                            new File(activity.audioCacheService.getPath(uri)).exists();
                                    if (!offlineCache) {
                                        activity.audioCacheService.setCompleted(uri, false);
                                        listChanged = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            return new Boolean(listChanged);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean listChanged = (Boolean) result;

            // Rows are redrawn only when the pass changed something and was not cancelled.
            if (!isCancelled() && listChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Before Android M no runtime grant exists for writing system settings, so this is true.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    /**
     * No telephony manager counts as a phone; PHONE_TYPE_NONE means the device has no telephony
     * radio.
     */
    private boolean isPhone() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    @Override
    public final void onTrackClick(final int ix) {
        // Negative indices, such as a row with no adapter position, are ignored.
        if (ix >= 0) {
            playTrack(ix);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Adds commands with the command code as group id and the row index as item id, matching
     * onContextItemSelected; ringtone also needs a phone.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int ix) {
        if (playlist != null && playlist.isValidIndex(ix)) {

            // Create header and main section.
            AudioItem audioItem = playlist.getItem(ix);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(COMMAND_TRACK_INFO, ix, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Properties.
            if (ringtoneAllowed && isPhone())
                menu.add(COMMAND_RINGTONE, ix, 0, R.string.audio_context_menu_ringtone);
            if (notificationAllowed)
                menu.add(COMMAND_NOTIFICATION_SOUND, ix, 0, R.string.audio_context_menu_notification_sound);
            if (alarmAllowed)
                menu.add(COMMAND_ALARM_SOUND, ix, 0, R.string.audio_context_menu_alarm_sound);
            if (shareAllowed)
                menu.add(COMMAND_SHARE, ix, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Checks storage, playlist, index and item, refuses live streams and ringtones on non-phones,
     * then sends the item, folder and type to SetRingtoneService.
     */
    private void setRingtone(int ix, int ringtoneType) {

        // "mounted" is the external storage state in which files can be written.
        if ("mounted".equals(Environment.getExternalStorageState()) == false) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeName(ringtoneType)), Toast.LENGTH_LONG).show();
        } else if (playlist != null) {

            // Get the selected item.
            AudioItem item = playlist.isValidIndex(ix) ? playlist.getItem(ix) : null;
            if (item != null) {

                if (item.source.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeName(ringtoneType)), Toast.LENGTH_LONG).show();
                } else if (!isPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                } else {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("net.mivorio.dev622020.app687577.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("net.mivorio.dev622020.app687577.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("net.mivorio.dev622020.app687577.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types have names; any other value throws.
     */
    private String typeName(int ringtoneType) {
        String typeName;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return typeName;
    }

    /**
     * Hands the manager a playlist carrying path and modes, sends the four resource array ids plus
     * the file name, and asks it to save after expanding.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("net.mivorio.dev622020.app687577.Radio191992.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio191992_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = PLAYLIST_ASSET_PATH;
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        // The template playlist travels through the static field and must be set before the
        // service starts.
        Radio191992_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio191992_track_files);
        intent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio191992_track_titles);
        intent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio191992_track_descriptions);
        intent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio191992_track_types);
        intent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Animate the refresh action until the expanded playlist is broadcast.
        startRefreshAnimation();
    }

    private Playlist.ShuffleMode getPlaylistMode() {
        // Starts from null so the fallback chain below always runs: the playlist's mode, then
        // the service's, then SEQUENTIAL.
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode getRepeatModeDefault() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    // Points the given playlist at the track the service is playing and hands it to the service.
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // Callers have already stored newPlaylist in this.playlist, so the index is
                // recomputed only when the service holds a different Playlist object.
                if (!servicePlaylist.equals(playlist)) {
                    // A different station list in the service is left alone: the method returns
                    // without handing over the new playlist.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is kept unless it is -1 or points at another item; then
                    // the new list is searched by item and then by URI, and -1 leaves the index
                    // unchanged.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(currentItem.uri);
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // The new playlist takes the service's current playback state.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = PLAYER_TYPE_RADIO;
        }
    }

    /**
     * Mirrors service broadcasts into the UI, but only while the service plays this screen's
     * playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingThisPlaylist()) {
                if ("net.mivorio.dev622020.app687577.broadcast.STATE_CHANGED".equals(action)) {

                    String stateString = intent.getStringExtra("net.mivorio.dev622020.app687577.extra.STATE");
                    intent.getIntExtra("net.mivorio.dev622020.app687577.extra.PLAYER_TYPE", 0);

                    switch (AudioService.PlaybackState.valueOf(stateString)) {
                        // Preparing shows the pause button, stops blinking, keeps the time visible
                        // and resets progress to 0.
                        case Preparing:
                            if (audioService != null)
                                setTrackTitle(audioService.getNowPlayingText());
                            updateControls(true);

                            if (blinkHelper != null && currentTimeView != null) {
                                blinkHelper.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;

                        case Stopped:
                            // The seek bar is looked up again because onStop drops the cached
                            // view.
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null)
                                seekBar.setProgress(0);
                            setCurrentTime("0:00");

                            updateControls(false);

                            if (blinkHelper != null && currentTimeView != null) {
                                blinkHelper.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            // Clear the status text unless it shows the no-track message.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;

                        case Playing:
                            updatePlaybackUi();
                            updateControls(true);

                            if (blinkHelper != null && currentTimeView != null) {
                                blinkHelper.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;

                        // Paused starts the blinking time display.
                        case Paused:
                            updateControls(false);
                            if (blinkHelper != null) {
                                blinkHelper.start();
                            }
                            break;

                        default:
                            break;
                    }
                    // Rows are redrawn after every state change so each row reflects the new
                    // state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("net.mivorio.dev622020.app687577.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int position = intent.getIntExtra("net.mivorio.dev622020.app687577.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        int position = intent.getIntExtra("net.mivorio.dev622020.app687577.extra.SEEK_POSITION", 0);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                } else if ("net.mivorio.dev622020.app687577.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                    String nowPlaying = intent.getStringExtra("net.mivorio.dev622020.app687577.extra.NOW_PLAYING_TEXT");

                    // Set track name, ensuring the control is never empty.
                    if (nowPlaying == null || nowPlaying.length() == 0) {
                        nowPlaying = getString(R.string.no_track);
                    } else {
                        if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                                && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlaying = "";
                        }
                    }
                    setTrackTitle(nowPlaying);
                } else if ("net.mivorio.dev622020.app687577.broadcast.ERROR".equals(action)) {
                    final String errorMessage = intent.getStringExtra("net.mivorio.dev622020.app687577.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("net.mivorio.dev622020.app687577.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("net.mivorio.dev622020.app687577.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Applies manager results: loaded or expanded playlists replace this screen's list, a missing
     * cache triggers an expand, and an expand error stops the animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("net.mivorio.dev622020.app687577.Radio191992.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Computed before the playlist is replaced, so it compares the service against the
                // old list.
                final boolean streaming = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                // Keep the current repeat mode and shuffle mode.
                final Playlist.RepeatMode repeatMode = getRepeatModeDefault();
                final Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                // Update adapter with new data.
                final Playlist newPlaylist = Radio191992_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshPlaylistView();
                    // The loaded list is written back through the manager after it has been synced
                    // with the service.
                    savePlaylist();

                    // Update the audio service.
                    if (streaming) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_RADIO;
                    }

                    updatePlaybackUi();

                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkHelper != null)
                            blinkHelper.start();
                    }
                }

            } else if ("net.mivorio.dev622020.app687577.Radio191992.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable cached playlist, so it is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("net.mivorio.dev622020.app687577.Radio191992.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Same steps as a load except the save, since the expand request already asked the
                // manager to save after expanding.
                final boolean streaming = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                // Keep the current repeat mode and shuffle mode.
                final Playlist.RepeatMode repeatMode = getRepeatModeDefault();
                final Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                // Update adapter with new data.
                final Playlist newPlaylist = Radio191992_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshPlaylistView();

                    // Update the audio service.
                    if (streaming) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_RADIO;
                    }
                }

                // Runs even when no playlist was delivered, so the animation never stays on after
                // an expand.
                stopRefreshAnimation();

            } else if ("net.mivorio.dev622020.app687577.Radio191992.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do.
            } else if ("net.mivorio.dev622020.app687577.Radio191992.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String stateString = intent.getStringExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.STATUS");
                if (stateString != null) {
                    PlaylistStatus playlistStatus;
                    // Unknown status names are ignored by returning from the catch.
                    try {
                        playlistStatus = PlaylistStatus.valueOf(stateString);
                    } catch (IllegalArgumentException e) {
                        return;
                    }
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }
}
