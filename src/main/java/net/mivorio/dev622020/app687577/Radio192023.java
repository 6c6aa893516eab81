/*
 * Radio station screen. It lists the playlist in a RecyclerView, drives playback through a bound
 * AudioService, and mirrors the service's state from its broadcasts. The playlist is either built
 * directly from resource arrays or, when expandable, loaded, expanded and saved by
 * Radio192023_PlaylistManager; that service's results come back as broadcasts to
 * PlaylistManagerReceiver. The track context menu leads to track-info dialogs, sharing,
 * cache-service actions, and setting a track as ringtone, notification or alarm after the
 * write-settings and storage permission steps. The service binding and the receivers are set up in
 * onStart and released in onStop, so broadcasts only update the screen while it is started.
 */
package net.mivorio.dev622020.app687577;

import android.Manifest;
import android.app.AlertDialog;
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
import android.content.res.AssetManager;
import android.content.res.Resources;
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
import android.support.v4.view.MenuItemCompat;
import android.support.v4.content.ContextCompat;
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

public class Radio192023 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Name of the shared-preferences file holding PLAYLIST_MODE and REPEAT_MODE. getPlaylistMode
     * reads it, and setPlaylistMode and setRepeatMode write enum names into it with commit.
     */
    public static final String PREFS_NAME = "net.mivorio.dev622020.app687577.AudioActivity";

    public static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    public static final String REPEAT_MODE = "REPEAT_MODE";

    /**
     * Keys in the activity's own getPreferences file, written by savePlaylistState on every pause.
     * refreshList reads LIST_INDEX back to scroll the list, defaulting to row 0.
     */
    public static final String LIST_INDEX = "listIndex";
    public static final String PLAYER_STATE = "playerState";
    public static final String CURRENT_TRACK = "currentTrack";

    /**
     * Each value serves both as pendingRequestType and as the request code handed to
     * requestPermissions. That lets onRequestPermissionsResult map it back to the RingtoneManager
     * type that setAsSound needs.
     */
    protected static final int REQUEST_WRITE_PERMISSION_RINGTONE = 1;
    protected static final int REQUEST_WRITE_PERMISSION_NOTIFICATION = 2;
    protected static final int REQUEST_WRITE_PERMISSION_ALARM = 3;

    /**
     * Ids of the managed dialogs built in onCreateDialog and filled in onPrepareDialog.
     * DLG_GETTING_TRACK_INFO is the progress dialog whose preparation starts the lookup;
     * DLG_TRACK_INFO shows the result.
     */
    protected static final int DLG_TRACK_INFO = 2;
    protected static final int DLG_GETTING_TRACK_INFO = 3;

    /**
     * 60 × 60 × 1000 = 3,600,000 ms per hour, so a day is 86,400,000 ms. That day is the maximum
     * playlist age passed to loadPlaylist on a normal start and on restart.
     */
    protected static final long HOUR_IN_MILLISECS = 60 * 60 * 1000; // 1 hour
    protected static final long DAY_IN_MILLISECS = 24 * HOUR_IN_MILLISECS;
    protected static final long PLAYLIST_EXPIRATION_MILLISECS = DAY_IN_MILLISECS;

    /**
     * Request code for the system write-settings screen. onActivityResult uses it to resume a
     * ringtone, notification or alarm request that was waiting for that permission.
     */
    protected static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * File name the playlist manager service loads from and saves to, sent with every load, save
     * and expand intent.
     */
    protected static final String FILENAME = "Radio192023_playlist.json";

    /**
     * -1 marks the theme id as unresolved. onCreate fills it from ThemeColors, and both share
     * actions use it to get the fallback display name.
     */
    int themeColor = -1;
    private static boolean retainState = true;
    /**
     * Shared by all instances; isParentReachable asks it whether a parent screen can be reached.
     */
    private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    /**
     * Cancelled and cleared in onStop, so a running reconciliation stops at its next per-item
     * cancellation check.
     */
    private Radio192023.PlaylistCacheTask cacheTask;

    /**
     * Track-info dialog state. showTrackInfo writes the strings and scroll offset, onPrepareDialog
     * shows them, and onSaveInstanceState with onCreate carries them through recreation.
     * showingTrackInfo goes false when the dialog is dismissed with OK or cancelled.
     */
    private View trackInfoView;
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info lookup is in progress, and the task running it. Both are cleared together
     * when the lookup finishes, is cancelled or fails to start; pendingItem is also saved across
     * recreation.
     */
    AudioItem pendingItem;
    Cancellable trackInfoTask;
    /**
     * Stream URI whose status lookup last failed. hasNewHtml compares against it so that stream is
     * not queried again, and it is saved and restored under the key LastBad7Html.
     */
    volatile String lastBadHtml;

    /**
     * -1 in both means no request is waiting. The type is one of the REQUEST_WRITE_PERMISSION
     * constants, and the id is the playlist position taken from the context menu item id. The
     * grant, denial, cancel and result paths reset both to -1.
     */
    private int pendingRequestType = -1;
    private int pendingRequestId = -1;

    /**
     * Overwritten from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;

    private Playlist playlist;

    /**
     * Filled by audioConnection and cacheConnection when the services connect. audioService keeps
     * its reference after a disconnect and is only cleared in onDestroy.
     */
    private AudioService audioService;
    /**
     * Receivers exist only between onStart and onStop. A null field means not registered, which is
     * what onStart tests before registering again.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private CacheLoader cacheListener;

    /**
     * True when the track arrays describe a playlist that the manager service must load or expand,
     * rather than one built directly from resources.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first track is played once both the playlist and the service are available;
     * onCreate resets it to false.
     */
    private boolean refreshPending;
    /**
     * Set when the activity hands over a retained instance for a configuration change, and cleared
     * on every onPause.
     */
    private boolean retainingInstance;

    /**
     * Refresh menu item; null while the menu is not built or when needRefresh removed it.
     * startProgressWhenReady remembers a showRefreshing call made before the item existed, so
     * onCreateOptionsMenu can show progress then.
     */
    private MenuItem refreshItem;
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh menu item is kept. It is set when the playlist is expandable and saved
     * across recreation.
     */
    private boolean needRefresh;
    private int currentColor = -536870913;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * shareEnabled gates the share entry in the track context menu; shareVisible gates the share
     * item in the options menu.
     */
    private boolean shareEnabled = true;
    private boolean shareVisible = true;

    /**
     * Each flag gates both its context menu entry and its handler in onContextItemSelected; all
     * three start false.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    /**
     * Flipped on every blink tick so the time view alternates between visible and invisible.
     */
    private boolean blinkVisible = false;

    /**
     * Created with the activity, so its posts run on the main thread; track-info results are
     * posted through it before dialogs are touched.
     */
    private final Handler handler = new Handler();
    private int rotation = -1;

    /**
     * Last text put in the title view, recorded even when the view is missing, so the title
     * survives recreation.
     */
    private String statusText;
    private int swatchColor;
    private int toolbarColor = -536870913;


    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }


    @Override
    protected boolean isDetailActivity() { return false; }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * A theme of -1 leaves the controls bar background unchanged; any other value becomes
     * swatchColor and paints the bar. The swatch then tints the buttons and texts through
     * applyToolbarTheme.
     */
    @Override
    protected void onToolbarSwatchReady(int theme, int swatch) {
        if (theme != -1) {
            swatchColor = theme;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(swatchColor);
            }
        }
        applyToolbarTheme(swatch);
    }

    /**
     * With swatch -1 the tint comes from the style behind the toolbar_theme attribute; if that
     * attribute does not resolve, currentColor keeps its previous value. toolbarColor becomes the
     * accent derived from that style and currentColor. Each control is tinted only if the layout
     * contains it.
     */
    private void applyToolbarTheme(int swatch) {
        if (swatch == -1) {
            int attr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (attr != 0) {
                currentColor = ThemeUtils.getColor(ThemeUtils.getThemeStyle(this, attr));
            }
        } else {
            currentColor = swatch;
        }
        toolbarColor = currentColor;
        int attr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (attr != 0) {
            toolbarColor = ThemeUtils.getAccentColor(ThemeUtils.getThemeStyle(this, attr), currentColor);
        }
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(currentColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(currentColor);
        }
        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        Resources resources = getResources();
        return resources.getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio192023_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() { return "Radio"; }

    /**
     * Always yields "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }


    /**
     * Builds the controls and restores dialog and refresh state. It then chooses how the playlist
     * arrives: built directly from resource arrays, loaded by the manager, or delivered later by a
     * manager that is already running.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Radio192023_activity_title);

        boolean restoredFromSavedInstance = false;

        // The stub is replaced by the radio controls layout. An inflated id of -1 lets the
        // inflated root keep its own id, and the stub is hidden if inflation yields nothing.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            viewStub.setInflatedId(-1);
            View controlsView = viewStub.inflate();
            if (controlsView == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // Each button is looked up only if not yet known, and wired to onClick only when the
        // layout contains it.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }
        // The recycler view is used without a null check, so the layout must contain
        // R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            themeColor = ThemeColors.getThemeId(this);
        }

        // Set when the saved state holds a pending lookup or an open info dialog; it changes the
        // playlist load below.
        boolean waitingForTrackInfo = false;
        if (savedInstanceState != null) {
            restoredFromSavedInstance = true;
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            waitingForTrackInfo = pendingItem != null || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // The restored title is applied at once, so it shows before the service reconnects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        refreshPending = false;

        // A manager that is already loading or expanding will broadcast its result, so no new load
        // is started in that case.
        boolean pmIsRunning = Radio192023_PlaylistManager.isLoadingOrExpanding(this);

        if (!pmIsRunning) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio192023_track_types,
                    R.array.Radio192023_track_files);
            // For an expandable playlist the refresh item is enabled and a saved copy is
            // requested. The maximum age is one day (86,400,000 ms) on a fresh start or when no
            // info dialog is involved. It is 0 when the activity is recreated around an open or
            // pending info dialog.
            if (playlistExpandable) {
                needRefresh = true;
                long maxAgeMillSecs = 0L;
                if (!restoredFromSavedInstance || (!showingTrackInfo && !waitingForTrackInfo)) {
                    maxAgeMillSecs = PLAYLIST_EXPIRATION_MILLISECS;
                }
                loadPlaylist(maxAgeMillSecs);
            } else {
                // A non-expandable playlist is built here from the four resource arrays, with the
                // stored shuffle mode and repeat off, and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio192023/" + "radio_playlist_687577_622020_192023";
                expander = expander.withResources(this,
                        R.array.Radio192023_track_files,
                        R.array.Radio192023_track_titles,
                        R.array.Radio192023_track_descriptions,
                        R.array.Radio192023_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                expander.shuffleMode = shuffleMode;
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        } else if (!restoredFromSavedInstance) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio192023_track_types,
                    R.array.Radio192023_track_files);
            needRefresh = playlistExpandable;
        }

        // Progress is shown only while the manager is expanding, not while it is merely loading.
        if (pmIsRunning) {
            if (Radio192023_PlaylistManager.isExpanding(this)) {
                showRefreshing();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, layout);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // Initial tint from the theme; onToolbarSwatchReady may replace it later.
        applyToolbarTheme(-1);
    }

    /**
     * Re-reads the player type, binds to AudioService if it is neither bound nor binding, and
     * registers the three receivers. onStop undoes each of these steps.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // serviceBinding is set before bindService, so a second onStart does not bind again while
        // the connection is pending. The bind intent carries player type 3, the same value written
        // to audioService.playerType throughout.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent playIntent = new Intent("net.mivorio.dev622020.app687577.audio.action.START", null, this, AudioService.class);
            playIntent.putExtra("net.mivorio.dev622020.app687577.extra.PLAYER_TYPE", 3);
            bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            // Playback broadcasts go to AudioServiceReceiver, which ignores them unless the
            // service holds this activity's playlist.
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev622020.app687577.broadcast.STATE_CHANGED");
            intentFilter.addAction("net.mivorio.dev622020.app687577.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("net.mivorio.dev622020.app687577.broadcast.POSITION_CHANGED");
            intentFilter.addAction("net.mivorio.dev622020.app687577.broadcast.TRACK_CHANGED");
            intentFilter.addAction("net.mivorio.dev622020.app687577.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev622020.app687577.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("net.mivorio.dev622020.app687577.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            // Load, save, expand and error results from the playlist manager service, whose work
            // is started by loadPlaylist, savePlaylist and expandPlaylist.
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev622020.app687577.Radio192023.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("net.mivorio.dev622020.app687577.Radio192023.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("net.mivorio.dev622020.app687577.Radio192023.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("net.mivorio.dev622020.app687577.Radio192023.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("net.mivorio.dev622020.app687577.Radio192023.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Refreshes the controls from the service if it is still referenced from an earlier
        // binding.
        updateNowPlaying();
    }

    /**
     * For expandable playlists, reacts to what the manager did while the activity was stopped. An
     * EXPANDED status starts a fresh expansion; a SAVED status reloads the saved file with a
     * one-day maximum age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio192023_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(PLAYLIST_EXPIRATION_MILLISECS);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Scroll position and current track are saved on every pause, so refreshList can restore them.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaylistState();

        retainingInstance = false;
    }

    /**
     * Saves the playlist unless the manager is already saving or expanding, then releases what
     * onStart created. The view references are nulled so setTrackTitle and updateNowPlaying look
     * them up again. This also makes updateNowPlaying reload the title on the next start.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Radio192023_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // The binding is released if it completed or is still pending. Both flags are cleared so
        // onStart binds again.
        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        // onServiceConnected starts the blink again after the rebind in onStart.
        if (blinkController != null) {
            blinkController.stop();
        }
        // Stops progress updates and leaves the time visible, in case the blink had hidden it.
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
            currentTimeView.setVisibility(View.VISIBLE);
        }

        hideRefreshing();
    }

    /**
     * A lookup still running is cancelled, and the pending item and service reference are dropped.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
    }


    /**
     * Only the write-settings screen is handled here. If access is now granted and a request is
     * pending, the storage permission step follows; otherwise the pending request is dropped.
     * Every request code still reaches the base class afterwards.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestType != -1 && pendingRequestId != -1) {
                    requestStoragePermission(pendingRequestType, pendingRequestId);
                }
            } else {
                pendingRequestType = -1;
                pendingRequestId = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Negative positions are ignored; any other position is played through playTrack.
     */
    @Override
    public void onTrackClick(int position) {
        if (position >= 0) {
            playTrack(position);

            String event = getEventName();
            String category = getActivityTitleForAnalytics();
        }
    }

    /**
     * Menu group ids select the action in onContextItemSelected: 6 info, 1 ringtone, 2
     * notification, 3 alarm, 4 share. Every item id carries the playlist position. An invalid
     * position produces an empty menu, and a null item gets no info entry. The ringtone entry also
     * needs isWifiOnly to return true.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        AudioItem item;
        if (playlist != null && playlist.isValidIndex(position)) {
            item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && isWifiOnly()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches on group id and treats the item id as the playlist position. Groups 1 to 3 start
     * the sound-setting flow, 4 shares, 6 opens track info, 14 to 18 control playback, and 11 to
     * 13 and 19 drive the cache service. Disabled or inapplicable cases still return true,
     * consuming the item.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        int itemId = item.getItemId();

        // An item id of -1 carries no position, so the base class handles it.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            case 1:
                // With write-settings access the flow goes straight to the storage permission.
                // Without it, the user is first asked to grant write settings, and
                // onActivityResult continues afterwards. Both paths record the type and position.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(REQUEST_WRITE_PERMISSION_RINGTONE, itemId);
                    } else {
                        requestWriteSettingsPermission(REQUEST_WRITE_PERMISSION_RINGTONE, itemId);
                    }
                }
                return true;

            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(REQUEST_WRITE_PERMISSION_NOTIFICATION, itemId);
                    } else {
                        requestWriteSettingsPermission(REQUEST_WRITE_PERMISSION_NOTIFICATION, itemId);
                    }
                }
                return true;

            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(REQUEST_WRITE_PERMISSION_ALARM, itemId);
                    } else {
                        requestWriteSettingsPermission(REQUEST_WRITE_PERMISSION_ALARM, itemId);
                    }
                }
                return true;

            // Shares the listening text for the chosen item, replacing an empty result with the
            // app display name. A missing playlist or item shows a toast instead of starting the
            // share.
            case 4:
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            String message = getListeningText(audioItem);
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to, ThemeColors.getDisplayName(this, themeColor));
                            }
                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, message);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                return true;

            // Records the item and shows the progress dialog; onPrepareDialog then starts the
            // matching lookup.
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        audioItem.source.isLiveStream();
                        pendingItem = audioItem;
                        showDialog(DLG_GETTING_TRACK_INFO);
                    }
                }
                return true;

            case 14:
                playTrack(itemId);

                String playEvent = getEventName();
                String playCategory = getActivityTitleForAnalytics();
                return true;

            case 15:
                playTrack(itemId);

                String event = getEventName();
                String category = getActivityTitleForAnalytics();
                return true;

            // Pause, and stop in group 17, act only when the service holds this playlist and the
            // chosen position is its current track. Auto-play is turned off first.
            case 16:
                if (audioService != null && playlist != null) {
                    boolean playingFromThisList = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(itemId);
                    if (playingFromThisList) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                return true;

            case 17:
                if (audioService != null && playlist != null) {
                    boolean playingFromThisList = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(itemId);
                    if (playingFromThisList) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                return true;

            // Restart from the beginning. For the current track, both the service position and the
            // cached progress are reset; for any other track, only the cached progress. The list
            // is redrawn only if something was reset.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean updateRequired = false;
                    boolean playingFromThisList = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(itemId);
                    if (playingFromThisList) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPosition();
                        if (audioCacheService != null) {
                            String uri = playlist.getUri(itemId);
                            audioCacheService.setProgress(uri, 0);
                        }
                        updateRequired = true;
                    } else if (audioCacheService != null) {
                        String uri = playlist.getUri(itemId);
                        audioCacheService.setProgress(uri, 0);
                        updateRequired = true;
                    }
                    if (updateRequired) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;

            // Downloads a downloadable, non-live item and asks to play it afterwards. With the
            // cache service unbound, the request goes as an intent with the AUTOPLAY extra
            // instead. Group 12 does the same without auto-play.
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() &&
                            !audioItem.source.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri, false, true);
                        } else {
                            Intent intent = new Intent("net.mivorio.dev622020.app687577.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.mivorio.dev622020.app687577.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("net.mivorio.dev622020.app687577.extra.AUTOPLAY", true);
                            startService(intent);
                        }
                        String cacheEvent = getEventName();
                        String cacheCategory = getActivityTitleForAnalytics();
                    }
                }
                return true;

            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() &&
                            !audioItem.source.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri, false, false);
                        } else {
                            Intent intent = new Intent("net.mivorio.dev622020.app687577.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.mivorio.dev622020.app687577.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("net.mivorio.dev622020.app687577.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                return true;

            // Cancelling needs the bound cache service; without it nothing happens. Deleting in
            // group 19 falls back to an intent, as downloading does.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                return true;

            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            Intent intent = new Intent("net.mivorio.dev622020.app687577.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.mivorio.dev622020.app687577.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                return true;

            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Share becomes an always-visible action or is removed. The refresh item is kept only when
     * needRefresh is set, and a showRefreshing call that arrived before the menu existed is
     * honoured here. The base overload receives the inflater and false.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareVisible) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshing();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handled items return true. The shuffle items leave handled false, so the base class also
     * receives them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.share:
                // The share text prefers the service's now-playing text, skipped when empty or
                // equal to the no_track string, followed by the item's URI if shareable. Without a
                // service track it uses the playlist's current item, and as a last resort the app
                // display name. Example: now-playing "Song X" with a shareable URI gives the
                // listening_to text for "Song X", a space, then the URI.
                String message = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, title);
                    }
                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null && item1.hasShareableUri()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += item1.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        message = getListeningText(playlist.getCurrentItem());
                    }
                }
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, ThemeColors.getDisplayName(this, themeColor));
                }
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, message);
                startActivity(intent);
                handled = true;
                break;

            // This item always answers with the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            // Saves the scroll position before expanding, so refreshList can restore it once the
            // expanded playlist arrives.
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();

                String event = getEventName();
                String category = getActivityTitleForAnalytics();

                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;

            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Play hands the shown playlist to the service and starts playback at its current index, or at
     * 0 with no playlist. Prev and next go through the service when it plays this playlist.
     * Otherwise only the local current index moves and the list is redrawn.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int index = playlist != null ? playlist.getCurrentIndex() : 0;
                    playIntent.putExtra("net.mivorio.dev622020.app687577.extra.TRACK_INDEX", index);
                    playIntent.putExtra("net.mivorio.dev622020.app687577.extra.PLAYER_TYPE", 3);
                    startService(playIntent);

                    String event = getEventName();
                    String category = getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                if (isPlaybackActive()) {
                    Intent prevIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlaybackActive()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ?
                        playlist.repeatMode : Playlist.RepeatMode.OFF;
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
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Keys match those read in onCreate. The scroll offset is read from the live dialog only while
     * it is showing; otherwise TrackInfoScrollY is not written and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onUserLeaveHint() {
        // Intentionally empty.
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is handed over for a configuration change; onPause clears the
        // mark.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The manager replies by broadcast. PLAYLIST_LOADED installs the result in
     * PlaylistManagerReceiver, and PLAYLIST_NOT_LOADED starts an expansion there.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent intent = new Intent("net.mivorio.dev622020.app687577.Radio192023.PlaylistManager.action.LOAD", null,
                this, Radio192023_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.FILENAME", FILENAME);
        intent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * The intent carries only the file name, so the playlist is handed over through the manager's
     * static current playlist before the service starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("net.mivorio.dev622020.app687577.Radio192023.PlaylistManager.action.SAVE", null,
                this, Radio192023_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.FILENAME", FILENAME);
        Radio192023_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Builds a playlist shell with path, modes and owner, and stores it as the manager's current
     * playlist. The intent passes the four resource array ids for the manager to fill it and asks
     * for a save afterwards. Progress shows until PLAYLIST_EXPANDED or ERROR arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("net.mivorio.dev622020.app687577.Radio192023.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio192023_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio192023/" + "radio_playlist_687577_622020_192023";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        Playlist.ShuffleMode shuffleMode = getPlaylistMode();
        expander.shuffleMode = shuffleMode;
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio192023_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.FILES_RES_ID", R.array.Radio192023_track_files);
        intent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio192023_track_titles);
        intent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio192023_track_descriptions);
        intent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio192023_track_types);
        intent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.FILENAME", FILENAME);
        intent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshing();
    }

    /**
     * Sources in order: the stored preference, the shown playlist, the service, then SEQUENTIAL.
     * valueOf throws IllegalArgumentException for a stored string that is not a ShuffleMode name,
     * so only a missing preference falls through.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode shuffleMode = null;
        String settingString = getSharedPreferences(PREFS_NAME, MODE_PRIVATE).getString(PLAYLIST_MODE, null);
        if (settingString != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(settingString);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DLG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the lookup and removes the dialog, so it is
                // built fresh next time. With no task running, the dialog just closes.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;

                            pendingItem = null;
                            removeDialog(DLG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = progressDialog;
                break;

            case DLG_TRACK_INFO:
                LayoutInflater factory = LayoutInflater.from(this);
                // trackInfoView is kept so onPrepareDialog can fill it and onSaveInstanceState can
                // read its scroll position. Dismissing the dialog either way clears
                // showingTrackInfo, so it is not restored.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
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

            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * For the info dialog, artist, album, year, stream status and description each show their
     * heading, divider and text only when non-empty; the title falls back to track_has_no_title.
     * For the progress dialog, it starts the lookup that fits the pending item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DLG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View view = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (view != null) view.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) view.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                view = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (view != null) view.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) view.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                view = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (view != null) view.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) view.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                view = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (view != null) view.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) view.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                view = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (view != null) view.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Scrolling is posted so it runs after the new text is laid out, when
                            // the saved offset fits the content height.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (view != null) view.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }

        } else if (id == DLG_GETTING_TRACK_INFO) {

            AudioItem audioItem = pendingItem;
            if (audioItem != null) {

                // Live streams get a status lookup unless this URI is the one that last failed. In
                // that case the dialog opens at once with empty stream info.
                if (audioItem.source.isLiveStream()) {
                    if (hasNewHtml(audioItem.uri)) {

                        pendingItem = audioItem;
                        ShoutcastLoadCallback listener = new ShoutcastLoadCallback(this, audioItem);

                        ShoutcastInfoTask shoutcastInfoTask = new ShoutcastInfoTask(listener);
                        trackInfoTask = shoutcastInfoTask;
                        shoutcastInfoTask.execute(audioItem.uri);
                    } else {
                        showTrackInfo(audioItem, ShoutcastInfo.empty());
                    }
                } else {

                    pendingItem = audioItem;

                    TrackInfoLoadListener listener = new TrackInfoLoadListener(this, audioItem);

                    // Assets are opened inside the playlist folder when it is set and non-empty.
                    // Example: folder "sounds" and URI "a.mp3" open "sounds/a.mp3"; an empty
                    // folder opens "a.mp3".
                    if (audioItem.isAsset()) {
                        AssetTrackInfoTask assetInfoTask = new AssetTrackInfoTask(listener);
                        trackInfoTask = assetInfoTask;

                        try {
                            String asset = audioItem.uri;
                            if (playlist != null && playlist.folder != null) {
                                if (!"".equals(playlist.folder)) {
                                    asset = playlist.folder + "/" + asset;
                                }
                            }
                            AssetManager assets = getAssets();
                            AssetFileDescriptor descriptor = assets.openFd(asset);
                            assetInfoTask.execute(descriptor);
                        } catch (IOException e) {
                            // If the asset cannot be opened, the lookup state is cleared and a
                            // plain info dialog built from the item alone is posted.
                            e.printStackTrace();

                            trackInfoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new PlainTrackInfoRunnable(this, audioItem));
                            }
                        }

                    } else {
                        RemoteTrackInfoTask remoteTrackInfoTask = new RemoteTrackInfoTask(listener);
                        trackInfoTask = remoteTrackInfoTask;
                        remoteTrackInfoTask.execute(audioItem.uri);
                    }
                }

            } else {
                // Without a pending item, as after a cancel, a failure runnable is posted instead.
                if (handler != null) {
                    handler.post(new Radio192023_TrackInfoFailureRunnable(this));
                }
            }
        }
    }

    /**
     * The argument is a stream URI, not page text. Returns false for null and for the URI
     * whose status page last failed (lastBadHtml).
     */
    private boolean hasNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /** Ends the pending lookup (the track-info helpers call it once its result is in). */
    void clearTrackInfo() {
        trackInfoTask = null;
        pendingItem = null;
    }

    /** The dialog about to be shown starts at its top. */
    void updateTrackInfoText() {
        trackInfoScrollY = 0;
    }

    /** Nothing more to prepare before the dialog is shown. */
    void refreshTrackInfoViews() {
    }

    /**
     * Clears the lookup state immediately, then on the main thread swaps the progress dialog for
     * the info dialog. Stream info adds the song to the title after a blank line and builds
     * status, listeners, peak, maximum and bitrate lines. Artist, album and year are emptied so
     * those sections hide. Example: title "Station" and song "Tune" give "Station", two line
     * separators, "Tune".
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    removeDialog(DLG_GETTING_TRACK_INFO);

                    String sep = System.getProperty("line.separator");
                    if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
                        if (shoutcastInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + sep + sep + shoutcastInfo.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        trackInfoShoutcast = (shoutcastInfo.status != 0 ? getString(R.string.metadata_status_online) :
                                getString(R.string.metadata_status_offline)) + sep +
                                getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) + sep +
                                getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) + sep +
                                getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) + sep +
                                getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;

                    int dialogId = DLG_TRACK_INFO;
                    showDialog(dialogId);
                }
            };

            handler.post(runnable);
        }
    }

    /**
     * The request code is the pending type, so a grant for each of the three maps to its
     * RingtoneManager type for the stored position. Any outcome, including a denial or another
     * code, clears the pending request.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_WRITE_PERMISSION_RINGTONE: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case REQUEST_WRITE_PERMISSION_NOTIFICATION: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case REQUEST_WRITE_PERMISSION_ALARM: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestId, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingRequestType = -1;
        pendingRequestId = -1;
    }

    /**
     * Records the request, then asks for confirmation. OK opens the system write-settings screen
     * for this package with REQUEST_WRITE_SETTINGS; the negative button or cancelling drops the
     * request.
     */
    private void requestWriteSettingsPermission(int requestType, int requestId) {
        pendingRequestType = requestType;
        pendingRequestId = requestId;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case AlertDialog.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:net.mivorio.dev622020.app687577"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    case AlertDialog.BUTTON_NEGATIVE:
                    default:
                        pendingRequestType = -1;
                        pendingRequestId = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestType = -1;
                pendingRequestId = -1;
            }
        };
        showConfirmDialog(message, clickListener, cancelListener);
    }

    /**
     * Records the request, then acts at once if storage access is granted, or asks for it. When a
     * rationale is due, a confirmation dialog comes first, and its OK requests the permission with
     * the stored type as the request code. If already granted, the type maps to its
     * RingtoneManager constant, setAsSound runs and the request is cleared.
     */
    private void requestStoragePermission(final int requestType, int requestId) {
        pendingRequestType = requestType;
        pendingRequestId = requestId;
        boolean hasPermission =
                (ContextCompat.checkSelfPermission(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        == PackageManager.PERMISSION_GRANTED);
        if (!hasPermission) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case AlertDialog.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio192023.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestType);
                                break;
                            case AlertDialog.BUTTON_NEGATIVE:
                            default:
                                pendingRequestType = -1;
                                pendingRequestId = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingRequestId = -1;
                    }
                };
                showConfirmDialog(message, clickListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestType);
            }
        } else {
            int type;
            switch (requestType) {
                case REQUEST_WRITE_PERMISSION_RINGTONE:
                    type = RingtoneManager.TYPE_RINGTONE;
                    setAsSound(pendingRequestId, type);
                    break;

                case REQUEST_WRITE_PERMISSION_NOTIFICATION:
                    type = RingtoneManager.TYPE_NOTIFICATION;
                    setAsSound(pendingRequestId, type);
                    break;

                case REQUEST_WRITE_PERMISSION_ALARM:
                    type = RingtoneManager.TYPE_ALARM;
                    setAsSound(pendingRequestId, type);
                    break;

                default:
                    break;
            }

            pendingRequestType = -1;
            pendingRequestId = -1;
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by its which argument.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener);
        Dialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Throws IllegalArgumentException for any type other than ringtone, notification or alarm; the
     * callers here pass only those three.
     */
    private String getSoundTypeName(int type) {
        String name;
        switch (type) {

            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }

    /**
     * Needs mounted external storage, a playlist and a valid position. Live streams are refused,
     * and a ringtone also needs isWifiOnly to return true. Otherwise SetRingtoneService receives
     * the item, the playlist folder and the type. Each refusal shows its own toast, naming the
     * sound type where it applies.
     */
    private void setAsSound(int requestId, int type) {

        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(requestId)) {
                    audioItem = playlist.getItem(requestId);
                }
                if (audioItem != null) {

                    if (audioItem.source.isLiveStream()) {

                        String soundType = getSoundTypeName(type);

                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundType), Toast.LENGTH_LONG).show();

                    } else {
                        if (!isWifiOnly() && type == RingtoneManager.TYPE_RINGTONE) {

                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();

                        } else {

                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("net.mivorio.dev622020.app687577.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("net.mivorio.dev622020.app687577.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("net.mivorio.dev622020.app687577.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }

                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String soundType = getSoundTypeName(type);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundType), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Stores the first fully visible row, saving -1 (no row fully visible) as 0. Current track and
     * playback state are added only when there is a playlist; commit writes synchronously.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX, position);
                    if (playlist != null) {
                        editor.putString(PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Builds the text placed inside listening_to. A titled item adds non-empty artist, album and
     * year in parentheses, comma-separated, then a space and the URI when shareable. An untitled
     * item uses its URI, and a null item an empty string. Example: title "Song", artist "A", no
     * album, year "1999" gives "Song (A, 1999)".
     */
    private String getListeningText(AudioItem audioItem) {
        String title = "";
        if (audioItem != null) {
            title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                if (audioItem.hasShareableUri()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += audioItem.uri;
                }
            } else {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    title = audioItem.uri;
                } else {
                    title = "";
                }
            }
        }

        return getString(R.string.listening_to, title);
    }

    /**
     * serviceBinding goes true when a bind is requested and serviceBound once connected. onStop
     * clears both after unbinding; onServiceDisconnected clears serviceBound alone.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private ServiceConnection audioConnection = new ServiceConnection() {

        // Takes the service from the binder and reconciles playlists. A service with no playlist,
        // or an empty one, receives this one. A service holding the same playlist lends its
        // instance, so the list shows the service's current track and state. A paused service on
        // this playlist starts the blink, and a pending refresh plays the first track.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            //get service
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            updateNowPlaying();

            if (audioService != null && isPlaybackActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkController != null) {
                    blinkController.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist aPlaylist = audioService.getPlaylist();
                if (aPlaylist == null || aPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else {
                    if (playlist.isSamePlaylist(aPlaylist)) {
                        playlist = aPlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(aPlaylist);
                        }
                    }
                }
                if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }
        }

        // Only the bound flag is cleared; audioService keeps its last reference.
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private boolean cacheBound = false;
    private ServiceConnection cacheConnection = new ServiceConnection() {

        // Once connected, the cache service is given this screen's cache file to queue.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            //get service
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;

            audioCacheService.queueFile("Radio192023_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheListener = null;
        }
    };

    /**
     * Each tick alternates the time view between visible and invisible. It runs while playback is
     * paused, and is stopped, with the view made visible, on other states and in onStop.
     */
    private RepeatingTask blinkController = new RepeatingTask(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Shows the service position on the seek bar and time text; -1 means no position and shows
     * 0:00. While the service plays, it reposts itself after 1000 ms on the seek bar, or on the
     * time view without a seek bar. Updates therefore stop by themselves when playback ends.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Looks up the time view on first use; in a layout without it, this does nothing.
     */
    private void setTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * statusText is recorded before the view check, so the text is saved across recreation even
     * when no title view exists.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Moves the playlist to the position, then reads the item from the adapter; nothing plays
     * without an item or a service. trackTitleView is cleared so updateNowPlaying fetches the new
     * title. If the service is not bound, the play intent is reused to bind, and
     * onServiceConnected refreshes the controls.
     */
    private void playTrack(int position) {

        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("net.mivorio.dev622020.app687577.extra.TRACK_INDEX", position);
                startService(playIntent);

                trackTitleView = null;
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateNowPlaying();
                }
            }
        }
    }

    /**
     * Playback counts only when the service holds this playlist. Play and pause are shown one at a
     * time.
     */
    private void updatePlayControls(boolean playing) {
        playing = playing && isPlaybackActive();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Does nothing unless the service holds this playlist. The title is read from the service only
     * when the title view is unknown, as after onStop or playTrack. Any pending progress update
     * posted through the time view is removed before a new one is posted, so repeated calls do not
     * stack updates.
     */
    private void updateNowPlaying() {
        if (audioService != null && isPlaybackActive()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        currentTimeView.removeCallbacks(progressUpdater);
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            } else {
                setTimeText("0:00");
            }

            updatePlayControls(audioService.isPlaying());
        }
    }

    /**
     * Acts only while the service holds this playlist. State changes update title, buttons, blink
     * and seek bar, then redraw the list. Position changes move the seek bar and time, now-playing
     * text changes set the title, and errors show their message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if (isPlaybackActive()) {
                if ("net.mivorio.dev622020.app687577.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("net.mivorio.dev622020.app687577.extra.STATE");
                    intent.getIntExtra("net.mivorio.dev622020.app687577.extra.PLAYER_TYPE", 0);
                    // A missing or unknown state extra makes valueOf throw.
                    AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                    switch (playbackState) {
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayControls(true);
                            if (blinkController != null) {
                                if (currentTimeView != null) {
                                    blinkController.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeText("0:00");
                            break;

                        case Playing:
                            updateNowPlaying();
                            updatePlayControls(true);
                            if (blinkController != null) {
                                if (currentTimeView != null) {
                                    blinkController.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            break;

                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeText("0:00");
                            updatePlayControls(false);
                            if (blinkController != null) {
                                if (currentTimeView != null) {
                                    blinkController.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }

                            // On stop the title is blanked unless it already shows the no_track
                            // text.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;

                        case Paused:
                            updatePlayControls(false);
                            if (blinkController != null) {
                                blinkController.start();
                            }
                            break;
                    }

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                } else if ("net.mivorio.dev622020.app687577.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int position = intent.getIntExtra("net.mivorio.dev622020.app687577.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        int position = intent.getIntExtra("net.mivorio.dev622020.app687577.extra.SEEK_POSITION", 0);
                        setTimeText(TimeFormatter.format(position));
                    }
                } else if ("net.mivorio.dev622020.app687577.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("net.mivorio.dev622020.app687577.extra.NOW_PLAYING_TEXT");
                    // An empty text becomes the no_track string. A real text arriving while
                    // stopped is blanked, unless the title already says no_track.
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                    setTrackTitle(text);
                } else if ("net.mivorio.dev622020.app687577.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("net.mivorio.dev622020.app687577.broadcast.ERROR".equals(action)) {
                    String error_message = intent.getStringExtra("net.mivorio.dev622020.app687577.extra.ERROR_MESSAGE");
                    if (error_message != null) {
                        setTrackTitle(error_message);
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

    public class SetRingtoneReceiver extends BroadcastReceiver {

        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("net.mivorio.dev622020.app687577.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("net.mivorio.dev622020.app687577.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * True only when the service exists, a playlist is shown, and the service holds that same
     * playlist by isSamePlaylist. Most playback screen updates depend on it.
     */
    private boolean isPlaybackActive() {
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Below Build.VERSION_CODES.M, write-settings access needs no grant and counts as granted.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * True when the device reports a phone type other than none, and also when no TelephonyManager
     * is available.
     */
    private boolean isWifiOnly() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            return tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }

        return true;
    }

    // Hands the given playlist to the audio service, keeping the current track in step with what is playing.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a service and a new playlist. When the service already has a
        // playlist, the new one takes over its current track and playback state. A service holding
        // a different playlist keeps it, because the method returns early.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service playlist differs from the shown one, its index is kept if it
                // still points at the playing item. Otherwise the playing item is found in the new
                // list by item, then by URI. Example: service index -1 while item X plays, with X
                // at row 5 of the new list, makes row 5 current. An index outside the new list
                // leaves its current index alone.
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem nowPlayingItem = audioService.getCurrentItem();
                        if (nowPlayingItem != null) {
                            index = newPlaylist.indexOf(nowPlayingItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(nowPlayingItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("net.mivorio.dev622020.app687577.Radio192023.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Worked out before the playlist is replaced, since it compares the service
                // playlist with the old one. It is true when the service has none or holds the old
                // list.
                boolean refreshServicePlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));

                // Repeat mode carries over from the old list, or OFF with none; shuffle mode comes
                // from preferences.
                Playlist.RepeatMode loopMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist aPlaylist = Radio192023_PlaylistManager.getCurrentPlaylist();
                if (aPlaylist != null) {
                    // The loaded list keeps the current repeat mode and takes the current shuffle
                    // mode, and is saved again with those settings.
                    playlist = aPlaylist;
                    playlist.repeatMode = loopMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshList();
                    savePlaylist();

                    if (refreshServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    // After the swap the controls match the service, and a paused service on this
                    // list restarts the blink.
                    updateNowPlaying();
                    if (audioService != null && isPlaybackActive()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkController != null) {
                                blinkController.start();
                            }
                        }
                    }
                }

            } else if ("net.mivorio.dev622020.app687577.Radio192023.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // Without a usable saved copy, the playlist is expanded from resources.
                expandPlaylist();

            } else if ("net.mivorio.dev622020.app687577.Radio192023.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Same steps as a load but without saving, since the expansion intent already
                // asked the manager to save. Progress hides whether or not a playlist arrived.
                boolean refreshServicePlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode loopMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist aPlaylist = Radio192023_PlaylistManager.getCurrentPlaylist();
                if (aPlaylist != null) {
                    playlist = aPlaylist;
                    playlist.repeatMode = loopMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshList();

                    if (refreshServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshing();

            } else if ("net.mivorio.dev622020.app687577.Radio192023.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("net.mivorio.dev622020.app687577.Radio192023.PlaylistManager.broadcast.ERROR".equals(action)) {

                // The status extra names a PlaylistStatus, and only ERROR_EXPANDING has an effect,
                // hiding progress. An unknown name makes valueOf throw.
                String settingString = intent.getStringExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.STATUS");
                if (settingString != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(settingString);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshing();
                            break;
                    }
                }
            }
        }
    }

    /**
     * The refresh item's action view serves as the progress indicator. Without the item, the
     * request waits in startProgressWhenReady until onCreateOptionsMenu.
     */
    private void showRefreshing() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also drops a waiting request, so a later menu build does not show progress.
     */
    private void hideRefreshing() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Applies the mode to both the shown and the service playlist, which may be different objects.
     * Its name is stored so getPlaylistMode returns it later, and a non-empty text shows as a
     * toast.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String text) {

        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }

        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                String settingString = mode.name();
                editor.putString(PLAYLIST_MODE, settingString);
                editor.commit();
            }
        }
        if (text != null && text.length() > 0) {
            showToast(text);
        }
    }

    /**
     * Repeat mode goes through the service's setter and onto the shown playlist, and its name is
     * stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String text) {

        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                String settingString = mode.name();
                editor.putString(REPEAT_MODE, settingString);
                editor.commit();
            }
        }
        if (text != null && text.length() > 0) {
            showToast(text);
        }
    }

    /**
     * One Toast is reused, so quick toggles replace the text instead of queuing several toasts.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * The adapter is created once, with this activity as its three listeners, and afterwards only
     * given the new playlist. The scroll position comes from LIST_INDEX. A pending refresh plays
     * the first track only when the service is stopped, or paused on another playlist; it stays
     * pending while the playlist or service is missing.
     */
    private void refreshList() {

        if (recyclerView != null) {

            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio192023));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                int listIndex = settings.getInt(LIST_INDEX, 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            if (refreshPending) {
                if (playlist != null && audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    boolean servicePlaylistIsPlaylist = playlist.isSamePlaylist(servicePlaylist);
                    if (audioService.isStopped() || (audioService.isPaused() && !servicePlaylistIsPlaylist)) {
                        playTrack(0);
                    }
                    refreshPending = false;
                }
            }
        }
    }

    /**
     * Runs in the background to bring cache entries in line with files on disk and with playback.
     * onPostExecute redraws the list when anything changed. The activity field must be set before
     * the task runs, and each item checks isCancelled so onStop can cut the loop short.
     */
    final class PlaylistCacheTask extends AsyncTask {
        Radio192023 activity;

        @Override
        protected final Object doInBackground(Object[] argument) {
            boolean result = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // With caching disabled, fileExists stays false, so every completed entry is reset
                // to not completed.
                boolean keepCompleteFiles = CachePreferences.isCacheEnabled();
                boolean getQueuedItems = CachePreferences.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    Playlist servicePlaylist = activity.audioService.getPlaylist();
                    // The now-playing item counts only when the service holds this playlist.
                    // Otherwise an empty item is used, so no entry matches.
                    boolean togglePlaylist = activity.playlist.isSamePlaylist(servicePlaylist);
                    AudioItem nowPlayingItem = togglePlaylist ? activity.audioService.getCurrentItem() :
                            AudioItem.empty();
                    int size = activity.playlist.size();
                    for (int index = 0; index < size; index++) {
                        if (isCancelled()) break;
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isNowPlayingItem = item.isSameAs(nowPlayingItem);
                            if (activity.audioCacheService.contains(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.completed) {
                                    boolean fileExists = false;
                                    if (keepCompleteFiles) {
                                        if (uri != null && uri.length() > 0) {
                                            File file = new File(activity.audioCacheService.getPath(uri));
                                            fileExists = file.exists();
                                        }
                                    }
                                    if (!fileExists) {
                                        activity.audioCacheService.setCompleted(uri, false);
                                        result = true;
                                    }
                                }
                                // Queued entries are downloaded when auto-download is on. Entries
                                // still marked playing or streaming that are not the current track
                                // are reset to stopped.
                                CacheItem.CacheState cacheState = cacheItem.state;
                                if (getQueuedItems && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.source.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri, false, false);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    if (!togglePlaylist || !isNowPlayingItem) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        result = true;
                                    }
                                }
                            }
                            // The current track's entry is set to streaming, playing or paused to
                            // match the service; a stopped service changes nothing here.
                            if (togglePlaylist && isNowPlayingItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        result = true;
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        result = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service, only the file check runs.
                    int size = activity.playlist.size();
                    for (int index = 0; index < size; index++) {
                        if (isCancelled()) break;
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.contains(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.completed) {
                                    boolean fileExists = false;
                                    if (keepCompleteFiles) {
                                        if (uri != null && uri.length() > 0) {
                                            File file = new File(activity.audioCacheService.getPath(uri));
                                            fileExists = file.exists();
                                        }
                                    }
                                    if (!fileExists) {
                                        activity.audioCacheService.setCompleted(uri, false);
                                        result = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService acService = activity.audioCacheService;
                }
            }
            return new Boolean(result);
        }

        @Override
        protected final void onPostExecute(Object argument) {
            Boolean result = (Boolean) argument;

            // A cancelled task leaves the list untouched.
            if (!isCancelled()) {
                if (result && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

}
