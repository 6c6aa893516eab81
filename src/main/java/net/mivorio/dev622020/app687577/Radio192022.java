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
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.app.AlertDialog;
import android.support.v4.view.MenuItemCompat;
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

/**
 * Acts as its own click listener for the control buttons and as the adapter's track-click and
 * context-menu listener, so every row tap and row long press is routed back to onTrackClick and
 * onCreateTrackContextMenu here.
 */
public class Radio192022 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Ids passed to showDialog: onCreateDialog builds each dialog once, and onPrepareDialog runs
     * on every show, filling the info dialog or starting the lookup for the progress dialog.
     */
    private final static int DIALOG_TRACK_INFO = 2;
    private final static int DIALOG_PROGRESS = 3;

    /**
     * Request code for the system write-settings screen; onActivityResult matches it to continue a
     * pending ringtone request with the storage-permission step.
     */
    private final static int REQUEST_WSP = 50;

    /**
     * Codes shared by the runtime storage-permission request, requestStoragePermission and
     * onRequestPermissionsResult; each maps to one RingtoneManager type: 1 to ringtone, 2 to
     * notification sound, 3 to alarm sound.
     */
    private final static int RINGTONE_PERMISSION_CODE = 1;
    private final static int NOTIFICATION_SOUND_PERMISSION_CODE = 2;
    private final static int ALARM_SOUND_PERMISSION_CODE = 3;

    private static boolean sFirstRun = true;
    /**
     * Static, so every instance of this activity shares one helper; isParentReachable is its only
     * user here.
     */
    private static MivorioActivity.ActivityHelper sharedHelper = new MivorioActivity.ActivityHelper();

    /**
     * Swatch color from onToolbarSwatchReady, painted as the background of the controls bar.
     */
    private int toolbarColor;
    /**
     * Last text put in the title line by setTrackTitle. It is saved across recreation, and the
     * Stopped and now-playing branches compare it with the no-track string to decide whether to
     * blank the title.
     */
    private String statusText;
    /**
     * Taken from the binder in onServiceConnected and cleared in onDestroy. Clicks and broadcasts
     * can arrive before the connection exists, so each use checks it for null.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private CacheRefreshTask cacheRefreshTask;
    /**
     * Content view of the track-info dialog, inflated in onCreateDialog; onPrepareDialog fills its
     * children and onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;

    /**
     * The fields down to trackInfoDescription hold what the info dialog shows. scheduleTrackInfo
     * fills them, and onSaveInstanceState and onCreate carry them across recreation so the managed
     * dialog can be shown again with the same content.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. The context menu sets it before showing the progress
     * dialog, whose onPrepareDialog reads it; it is cleared when the lookup finishes or fails,
     * when the progress dialog is cancelled during a lookup, and in onDestroy.
     */
    AudioItem pendingTrackItem;
    /**
     * The running lookup, kept so that cancelling the progress dialog and onDestroy can stop it.
     */
    Cancellable trackInfoTask;
    /**
     * Compared by hasNewHtml: a live stream whose uri equals it skips the network lookup. Being
     * volatile makes a write from any thread visible to the next read.
     */
    volatile String lastBadHtml;

    /**
     * True when the resource arrays describe a playlist that the manager service must expand. Such
     * a list is then loaded or expanded asynchronously, saved again in onStop and refreshed in
     * onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When set, track 0 starts once both the playlist and the service are present, which
     * onServiceConnected and refreshList each check. It is cleared after the first use, and
     * onCreate sets it to false.
     */
    private boolean startPlaybackOnReady;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;

    /**
     * -1 means not yet resolved; onCreate fills it from ThemeColors, and sharing uses its display
     * name when no track text is available.
     */
    int themeColor = -1;

    /**
     * Pending sound request kept across the asynchronous permission dialogs: the request code
     * (ringtone, notification or alarm) and the playlist index of the chosen row. -1 in either
     * means nothing is pending, and every path that ends a request resets both.
     */
    private int permissionRequestCode = -1;
    private int permissionRequestExtra = -1;
    /**
     * Set when showRefresh runs before the options menu exists; onCreateOptionsMenu then expands
     * the refresh item. It is kept in the saved state so the progress survives recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item; only expandable playlists turn it on.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog is up; its OK button and its cancel both clear it. While it
     * is true, onCreate loads the playlist with a maximum age of 0.
     */
    boolean showingTrackInfo;
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * The activity's own playlist. It can be a different object from the service's playlist;
     * isSamePlaylist decides whether both describe the same stations, and that test gates every UI
     * update driven by service broadcasts.
     */
    private Playlist playlist;
    private CacheLoader cacheHolder;

    /**
     * Null until onCreateOptionsMenu runs, and whenever the refresh action is removed; showRefresh
     * and hideRefresh check for this.
     */
    private MenuItem refreshMenuItem;
    /**
     * Looked up lazily and dropped in onStop. Where it is missing, the code updates only the time
     * label.
     */
    private SeekBar seekBar;

    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * One Toast, reused by showToast so that quick repeated mode changes replace the text instead
     * of queuing several toasts.
     */
    private Toast toast = null;

    /**
     * Color used by applyToolbarColors to tint the control icons and texts; toolbarAccentColor is
     * then derived from it and the toolbar theme.
     */
    private int toolbarColorValue = -536870913;
    private int toolbarAccentColor = -536870913;

    /**
     * serviceBinding is raised when bindService is called, and serviceBound when the connection
     * arrives. onStart binds only if neither is set, and onStop unbinds if either is set and then
     * clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Feature switches for the context menu and its handler: a set-sound item is offered and acted
     * on only when its switch is true. All start false except sharing.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean showShareAction = true;

    /**
     * Current phase of the blinker; each run applies it to the time label and then flips it.
     */
    private boolean blinkOn = false;

    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * on the main thread.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation recorded at the end of onCreate.
     */
    private int lastRotation = -1;

    /**
     * Group ids of the context-menu items, while the item id carries the row index;
     * onContextItemSelected switches on the group. onCreateTrackContextMenu adds only groups 6 and
     * 1 to 4, and the download groups are handled if an item with one of them is selected.
     */
    private static final int ITEM_CONTEXT_MENU_INFO_ABOUT_TRACK = 6;
    private static final int ITEM_CONTEXT_MENU_SET_RINGTONE = 1;
    private static final int ITEM_CONTEXT_MENU_SET_NOTIFICATION_SOUND = 2;
    private static final int ITEM_CONTEXT_MENU_SET_ALARM_SOUND = 3;
    private static final int ITEM_CONTEXT_MENU_SHARE = 4;
    private static final int ITEM_CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int ITEM_CONTEXT_MENU_DOWNLOAD_ONLY = 12;
    private static final int ITEM_CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
    private static final int ITEM_CONTEXT_MENU_PAUSE_DOWNLOAD_AND_PLAY = 14;
    private static final int ITEM_CONTEXT_MENU_PLAY_DOWNLOAD_OR_STREAM = 15;
    private static final int ITEM_CONTEXT_MENU_PAUSE_DOWNLOAD = 16;
    private static final int ITEM_CONTEXT_MENU_STOP_DOWNLOAD = 17;
    private static final int ITEM_CONTEXT_MENU_CLEAR_PROGRESS_DOWNLOAD_CACHE = 18;
    private static final int ITEM_CONTEXT_MENU_DELETE_DOWNLOADED = 19;

    /**
     * Set up when the AudioService connects: reads the service, refreshes the controls, resumes
     * blinking for a paused track, then reconciles the two playlists and runs any deferred start.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder carries a reference to the service rather than the service itself.
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
            serviceBound = true;
            // updatePlaybackUi does nothing unless the service is playing this screen's playlist.
            updatePlaybackUi();
            if (audioService != null && isPlaybackActive()) {
                AudioService.PlaybackState state = audioService.getState();
                if (state == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }
            // Reconciles the playlists. If the service holds a non-empty list of the same
            // stations, the activity adopts the service's object so both share one current index
            // and state. If the service has no list or an empty one, it receives the activity's
            // list. A service list of different stations is left as it is.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // A start requested before the connection existed; it is cleared after use so it
                // runs only once.
                if (startPlaybackOnReady) {
                    playTrack(0);
                    startPlaybackOnReady = false;
                }
            }
        }

        // Only clears the flag; audioService keeps its last value until onDestroy.
        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // Same binder pattern as the audio connection.
            audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
            cacheServiceBound = true;
            // The cache service is asked to queue the named cache file as soon as it connects.
            audioCacheService.queueFile("Radio192022_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            cacheServiceBound = false;
            // Dropping the holder on disconnect keeps later code from using an object tied to the
            // old connection.
            cacheHolder = null;
        }
    };

    /*
     * A RepeatingTask used to blink the current time display.
     */
    private RepeatingTask blinker = new RepeatingTask(new Runnable() {
        @Override
        public final void run() {
            // Each run shows or hides the label according to blinkOn and then flips it, so the
            // frozen paused time alternates between visible and hidden.
            if (timeCurrentView != null) {
                if (blinkOn) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Refreshes the position once a second while the service plays, by reposting itself. The chain
     * ends by itself at the first run that finds isPlaying false; updatePlaybackUi and onStop also
     * remove pending posts from the time label.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // -1 means the service has no position yet: the bar receives -1, which
                    // ProgressBar clamps to its minimum, and the label shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    // Reposts on the seek bar when there is one, and on the time label otherwise.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    // Same one-second chain as above, posted on the time label.
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Applies service broadcasts to the screen, but only while isPlaybackActive holds, so
     * broadcasts about the playback of a different playlist change nothing here.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlaybackActive()) {
                String text;
                // Playback state change: the extra names an AudioService.PlaybackState constant,
                // and each state sets its own mix of buttons, time label and title.
                if ("net.mivorio.dev622020.app687577.broadcast.STATE_CHANGED".equals(action)) {
                    String state_name = intent.getStringExtra("net.mivorio.dev622020.app687577.extra.STATE");
                    intent.getIntExtra("net.mivorio.dev622020.app687577.extra.PLAYER_TYPE", 0);
                    // valueOf needs the extra to hold an exact constant name. A missing or unknown
                    // name is skipped.
                    AudioService.PlaybackState playbackState;
                    try {
                        playbackState = AudioService.PlaybackState.valueOf(state_name);
                    } catch (RuntimeException e) {
                        return;
                    }
                    switch (playbackState) {
                        // Playing: a full refresh restarts the one-second updater, the pause
                        // button replaces play, and the time label is made steady.
                        case Playing: {
                            updatePlaybackUi();
                            updateControls(true);
                            if (blinker != null && timeCurrentView != null) {
                                blinker.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            break;
                        }
                        // Paused: the play button comes back, and the blinking frozen time marks
                        // the pause.
                        case Paused: {
                            updateControls(false);
                            if (blinker != null) {
                                blinker.start();
                            }
                            break;
                        }
                        // Stopped: the seek bar is looked up again because onStop drops it, the
                        // position and time are reset, and the title is blanked unless it already
                        // shows the no-track text.
                        case Stopped: {
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeText("0:00");
                            updateControls(false);
                            if (blinker != null && timeCurrentView != null) {
                                blinker.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                text = "";
                                setTrackTitle(text);
                            }
                            break;
                        }
                        // Preparing: the service's now-playing text goes into the title, the pause
                        // button shows, and the position starts from 0:00.
                        case Preparing: {
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updateControls(true);
                            if (blinker != null && timeCurrentView != null) {
                                blinker.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeText("0:00");
                            break;
                        }
                    }
                    // Rows are redrawn after every state change so that rows depending on the
                    // playback state stay current.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("net.mivorio.dev622020.app687577.broadcast.POSITION_CHANGED".equals(action)) {
                    int position;
                    if (seekBar != null) {
                        position = intent.getIntExtra("net.mivorio.dev622020.app687577.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        position = intent.getIntExtra("net.mivorio.dev622020.app687577.extra.SEEK_POSITION", 0);
                        setTimeText(TimeFormatter.format(position));
                    }
                } else if ("net.mivorio.dev622020.app687577.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    text = intent.getStringExtra("net.mivorio.dev622020.app687577.extra.NOW_PLAYING_TEXT");
                    if (text != null && text.length() != 0) {
                        if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                text = "";
                            }
                        }
                    } else {
                        text = getString(R.string.no_track);
                    }
                    setTrackTitle(text);
                } else if ("net.mivorio.dev622020.app687577.broadcast.ERROR".equals(action)) {
                    text = intent.getStringExtra("net.mivorio.dev622020.app687577.extra.ERROR_MESSAGE");
                    if (text != null) {
                        setTrackTitle(text);
                    }
                }
            }
        }
    }

    /**
     * Builds the share text "title (details)", listing only the details present in the order
     * artist, album, year. For example, title Song with artist Band and album Record gives "Song
     * (Band, Record)"; with no details it is just "Song". An item without a title uses its uri,
     * and a null item an empty string, before being wrapped in the listening_to format.
     */
    private String getListeningText(AudioItem audioItem) {
        String trackTitle = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title == null || title.length() <= 0) {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    trackTitle = audioItem.uri;
                }
            } else {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    StringBuilder append = new StringBuilder().append(title).append(" (");
                    if (hasArtist) {
                        append.append(artist);
                        if (hasAlbum) {
                            append.append(", ").append(album);
                        }
                        if (hasYear) {
                            append.append(", ").append(year);
                        }
                    } else if (hasAlbum) {
                        append.append(album);
                        if (hasYear) {
                            append.append(", ").append(year);
                        }
                    } else if (hasYear) {
                        append.append(year);
                    }
                    trackTitle = append.append(")").toString();
                } else {
                    trackTitle = title;
                }
                // The shareable uri is appended, after a space, only on the titled path, because
                // the untitled path already used the uri as its text.
                if (audioItem.hasShareableUri()) {
                    if (trackTitle.length() > 0) {
                        trackTitle = trackTitle + " ";
                    }
                    trackTitle = trackTitle + audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, trackTitle);
    }

    /**
     * Records the pending request, then takes one of three paths: if storage writing is already
     * granted, it sets the sound at once and clears the pending state. If the system advises
     * showing a rationale, it explains first and requests on OK. Otherwise it requests directly,
     * and the answer arrives in onRequestPermissionsResult under the same code.
     */
    private void requestStoragePermission(int permissionCode, int listIndex) {
        permissionRequestCode = permissionCode;
        permissionRequestExtra = listIndex;
        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The code comes back in onRequestPermissionsResult, which
                                        // reads the stored row index from permissionRequestExtra.
                                        ActivityCompat.requestPermissions(Radio192022.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;
                                    // Cancel and any other button drop the pending request; the
                                    // OnCancelListener below does the same for back presses and
                                    // taps outside the dialog.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        permissionRequestCode = -1;
                                        permissionRequestExtra = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionRequestExtra = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        permissionCode);
            }
        } else {
            // Permission already held: the sound is set immediately, with the type chosen by the
            // request code.
            switch (permissionCode) {
                case RINGTONE_PERMISSION_CODE: {
                    setRingtone(listIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case NOTIFICATION_SOUND_PERMISSION_CODE: {
                    setRingtone(listIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case ALARM_SOUND_PERMISSION_CODE: {
                    setRingtone(listIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            permissionRequestCode = -1;
            permissionRequestExtra = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist. The answer arrives as a
     * broadcast: PLAYLIST_LOADED installs the list, and PLAYLIST_NOT_LOADED starts an expansion
     * instead. The argument travels as the maximum-age extra.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Context context = this;
        Intent intent = new Intent("net.mivorio.dev622020.app687577.Radio192022.PlaylistManager.action.LOAD", null, context,
                Radio192022_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.FILENAME", "Radio192022_playlist.json");
        intent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument; the cancel
     * listener covers dismissal without a button.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Shows the result of a lookup. The pending lookup is cleared at once; then on the main thread
     * the progress dialog is removed, the dialog fields are filled and the info dialog is shown.
     * With station info, the title gains the current song after a blank line, and a block lists
     * status, listeners, peak, maximum and bitrate, one per line.
     */
    void scheduleTrackInfo(final AudioItem audioItem, final ShoutcastInfo shoutcastInfo) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_PROGRESS);
                    // The != test compares references, so an info object counts as empty only if
                    // it is the very object empty() returns.
                    if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
                        String lineEnd = System.getProperty("line.separator");
                        if (shoutcastInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = audioItem.title + lineEnd + lineEnd + shoutcastInfo.getSongTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }
                        // A non-zero status counts as online and zero as offline.
                        trackInfoShoutcast = (shoutcastInfo.status != 0 ? getString(R.string.metadata_status_online) :
                                getString(R.string.metadata_status_offline)) + lineEnd +
                                getString(R.string.metadata_current_listeners,
                                        shoutcastInfo.currentListeners,
                                        shoutcastInfo.uniqueListeners) + lineEnd +
                                getString(R.string.metadata_peak_listeners,
                                        shoutcastInfo.peakListeners) + lineEnd +
                                getString(R.string.metadata_max_listeners,
                                        shoutcastInfo.maxListeners) + lineEnd +
                                getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
                    } else {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are always blanked here, so onPrepareDialog hides
                    // those sections for any item shown through this path.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    // A freshly filled dialog starts scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    hasNewHtml(audioItem.uri);
                }
            });
        }
    }

    /** Ends the pending lookup (the track-info helpers call it once its result is in). */
    void resetTrackInfo() {
        trackInfoTask = null;
        pendingTrackItem = null;
    }

    /** The dialog about to be shown starts at its top. */
    void fillTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    /** Nothing more to prepare before the dialog is shown. */
    void refreshTrackInfo() {
    }

    /**
     * Applies the shuffle mode to the activity's playlist and to the service's playlist, which can
     * be separate objects. It then stores the mode's name under PLAYLIST_MODE and shows the
     * message, if one is given. commit() writes the preferences synchronously.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String str) {
        Playlist servicePlaylist = null;
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences preferences = getSharedPreferences("net.mivorio.dev622020.app687577.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (str != null && str.length() > 0) {
            showToast(str);
        }
    }

    /**
     * Same pattern as setPlaylistMode for the repeat mode, except that the service receives it
     * through setRepeatMode rather than a field of its playlist. The name is stored under
     * REPEAT_MODE in the same preferences file.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String str) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences preferences = getSharedPreferences(
                "net.mivorio.dev622020.app687577.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (str != null && str.length() > 0) {
            showToast(str);
        }
    }

    /**
     * Shows pause and hides play only when playing is requested and the service plays this
     * screen's playlist; in every other case play shows and pause is hidden. The buttons are
     * looked up lazily because they come from the inflated control stub.
     */
    private void updateControls(boolean z) {
        boolean z2 = z && isPlaybackActive();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (z2) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (z2) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for any non-null uri other than lastBadHtml, and false for null.
     */
    private boolean hasNewHtml(String str) {
        return str != null && !str.equals(lastBadHtml);
    }

    /**
     * Records the pending request and explains why system settings access is needed. On OK it
     * opens the system screen for this package's write-settings permission, and the flow continues
     * in onActivityResult under REQUEST_WSP.
     */
    private void requestWriteSettingsPermission(int requestCode, int listIndex) {
        permissionRequestCode = requestCode;
        permissionRequestExtra = listIndex;
        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                settingsIntent.setData(Uri.parse("package:net.mivorio.dev622020.app687577"));
                                // The system screen returns through onActivityResult, which
                                // rechecks canWriteSettings instead of relying on the result code.
                                startActivityForResult(settingsIntent, REQUEST_WSP);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                permissionRequestCode = -1;
                                permissionRequestExtra = -1;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionRequestExtra = -1;
                    }
                });
    }

    /**
     * Null or empty text shows nothing; otherwise the shared toast is updated and shown again.
     */
    private void showToast(String str) {
        if (str != null && str.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(str);
                toast.show();
            }
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream and, for ringtones only, that the device has a phone radio. Only
     * then are the item, playlist folder and type handed to SetRingtoneService. Each failed check
     * shows its own long toast and returns.
     */
    private void setRingtone(int listIndex, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                int currentTrack = listIndex;
                AudioItem audioItem = playlist.isValidIndex(currentTrack) ? playlist.getItem(currentTrack) : null;
                if (audioItem != null) {
                    if (audioItem.source.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Notification and alarm sounds skip the phone-radio check; only the ringtone
                    // type needs it.
                    if (isGsmPhone() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                        Intent setRingtoneIntent = new Intent(Radio192022.this, SetRingtoneService.class);
                        setRingtoneIntent.putExtra("net.mivorio.dev622020.app687577.SetRingtoneService.AUDIO_ITEM", audioItem);
                        setRingtoneIntent.putExtra("net.mivorio.dev622020.app687577.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        setRingtoneIntent.putExtra("net.mivorio.dev622020.app687577.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(setRingtoneIntent);
                        return;
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage,
                        getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    /**
     * The label is looked up lazily because onStop drops the cached seek bar and title references
     * and the controls come from a stub.
     */
    private void setTimeText(String str) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(str);
        }
    }

    /**
     * -1 means take the color from the toolbar theme; any other value is used as given. If the
     * theme attribute resolves to 0, the previous color is kept. The accent is derived from the
     * theme style and that color.
     */
    private void applyToolbarColors(int element) {
        if (element == -1) {
            int toolbarThemeAttr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarThemeAttr != 0) {
                toolbarColorValue = ThemeUtils.getColor(ThemeUtils.getThemeStyle(this, toolbarThemeAttr));
            }
        } else {
            toolbarColorValue = element;
        }
        toolbarAccentColor = toolbarColorValue;
        int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (theme != 0) {
            toolbarAccentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemeStyle(this, theme), toolbarColorValue);
        }
        ImageView playImageView = (ImageView) findViewById(R.id.play);
        if (playImageView != null) {
            // SRC_IN keeps the icon's shape and replaces its pixels with the color, so every icon
            // takes the same tint.
            playImageView.setColorFilter(toolbarColorValue, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImageView = (ImageView) findViewById(R.id.pause);
        if (pauseImageView != null) {
            pauseImageView.setColorFilter(toolbarColorValue, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleTextView = (TextView) findViewById(R.id.track_title);
        if (trackTitleTextView != null) {
            trackTitleTextView.setTextColor(toolbarColorValue);
        }
        TextView timeCurrentTextView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentTextView != null) {
            timeCurrentTextView.setTextColor(toolbarColorValue);
        }
        ImageView stopImageView = (ImageView) findViewById(R.id.stop);
        if (stopImageView != null) {
            stopImageView.setColorFilter(toolbarColorValue, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Makes trackIndex current. If the adapter has an item at that index and the service is bound,
     * it hands over the playlist and starts the service's play action with TRACK_INDEX. Starting
     * the service by intent keeps it running after this activity unbinds. If the connection is not
     * yet up, it binds with the same intent, and the connection callback refreshes the UI.
     */
    private void playTrack(int trackIndex) {
        boolean trackPlayed = false;
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        // An item missing from the adapter, or a missing adapter, stops the method before anything
        // is sent to the service.
        AudioItem audioItem = playlistAdapter != null ? (AudioItem) playlistAdapter.getItem(trackIndex) : null;
        if (audioItem != null) {
            trackPlayed = true;
        }
        if (trackPlayed && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("net.mivorio.dev622020.app687577.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Dropping the cached title view makes updatePlaybackUi's null check pass, so the
            // title is set again from the service's now-playing text.
            trackTitleView = null;
            if (serviceBound) {
                updatePlaybackUi();
                return;
            }
            serviceBinding = true;
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * statusText is updated even when the view is missing, so the saved state still holds the
     * latest title.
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
     * Label for the toast messages; any type other than the three RingtoneManager types throws
     * IllegalArgumentException.
     */
    private String getTypeLabel(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: {
                return getString(R.string.ringtone);
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                return getString(R.string.notification_sound);
            }
            case RingtoneManager.TYPE_ALARM: {
                return getString(R.string.alarm_sound);
            }
        }
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    private static String getAnalyticsEventName() {
        // Lowercasing "Radio" makes the result "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Builds an empty pending playlist with the current shuffle mode and repeat off, registers it
     * as the manager's current playlist, and asks the manager service to fill it from the four
     * resource arrays and save it to the JSON file. The refresh item shows progress until
     * PLAYLIST_EXPANDED or an expanding error arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("net.mivorio.dev622020.app687577.Radio192022.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio192022_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio192022/radio_playlist_687577_622020_192022";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Playlist pendingPlaylist = expander.build();
        Radio192022_PlaylistManager.setCurrentPlaylist(pendingPlaylist);
        intent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio192022_track_files);
        intent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio192022_track_titles);
        intent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio192022_track_descriptions);
        intent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio192022_track_types);
        intent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.FILENAME", "Radio192022_playlist.json");
        intent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefresh();
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps its playlist. It then
     * scrolls to the row saved by savePlaybackState, defaulting to 0, and runs a deferred start
     * when the service is stopped, or paused on a different playlist.
     */
    private void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                        playlist, R.layout.audio_list_row_radio192022));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                int position = preferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(position);
                }
            }
            if (startPlaybackOnReady && playlist != null && audioService != null) {
                // Example: the service is paused on this same list, so equals is true and nothing
                // starts; if it were paused on other stations, track 0 would start.
                boolean equals = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !equals)) {
                    playTrack(0);
                }
                startPlaybackOnReady = false;
            }
        }
    }

    /**
     * Fallback order: the activity's playlist, then the service, then SEQUENTIAL when neither
     * exists.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode shuffleMode = null;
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

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, in this activity's
     * preferences, together with the playlist's state name and current index. Nothing is saved
     * before the layout manager exists.
     */
    private void savePlaybackState() {
        int position;
        if (layoutManager != null) {
            position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when both the service and the playlist exist and the service's playlist describes
     * the same stations; every broadcast-driven UI change depends on this test.
     */
    private boolean isPlaybackActive() {
        boolean equals;
        if (audioService == null || playlist == null) {
            equals = false;
        } else {
            equals = playlist.isSamePlaylist(audioService.getPlaylist());
        }
        return equals;
    }

    /**
     * Before API 23 (M) WRITE_SETTINGS is granted at install time, so it counts as granted.
     */
    private boolean canWriteSettings() {
        boolean canWrite;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        } else {
            canWrite = true;
        }
        return canWrite;
    }

    /**
     * True for any device with a phone type other than NONE, and also when no TelephonyManager is
     * returned.
     */
    private boolean isGsmPhone() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expands the refresh item's action view. Before the menu exists, the request is kept in
     * startProgressWhenReady, and onCreateOptionsMenu performs it.
     */
    private void showRefresh() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also clears the deferred flag, so a menu built later does not start the progress.
     */
    private void hideRefresh() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Acts only when the service plays this screen's playlist. It sets the title only if no title
     * view is cached, shows the current position or 0:00, and while playing restarts the
     * one-second updater; removing pending posts first keeps two chains from running at once.
     * Finally it sets the play and pause buttons from isPlaying.
     */
    private void updatePlaybackUi() {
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
                    if (timeCurrentView != null) {
                        timeCurrentView.removeCallbacks(progressUpdater);
                        timeCurrentView.postDelayed(progressUpdater, 1000L);
                    }
                }
            } else {
                setTimeText("0:00");
            }
            updateControls(audioService.isPlaying());
        }
    }

    /**
     * Publishes the playlist through the manager's static current playlist, then starts the SAVE
     * action, which writes it under the same file name that loadPlaylist reads.
     */
    private void savePlaylist() {
        Context context = this;
        Intent intent = new Intent("net.mivorio.dev622020.app687577.Radio192022.PlaylistManager.action.SAVE", null, context,
                Radio192022_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.FILENAME", "Radio192022_playlist.json");
        Radio192022_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /*
     * Hands a newly loaded playlist to the service. When the service already plays an
     * equivalent list, the current track and playback state are carried over.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // Callers have already assigned the new list to the playlist field, so a service
                // list equal to it skips the index carry-over and only receives the playback
                // state.
                if (!servicePlaylist.equals(playlist)) {
                    // When the service plays different stations, the method returns without
                    // touching the service.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service list's own current index is kept only if its item is the
                    // service's current item; otherwise the current item is searched in the new
                    // list, first as an item, then by uri. Example: the service is on U at index 4
                    // and the new list holds U at 2, so the new current index is 2.
                    int currentTrack = servicePlaylist.getCurrentIndex();
                    if (currentTrack == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentTrack), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            currentTrack = newPlaylist.indexOf(audioItem);
                            if (currentTrack == -1) {
                                currentTrack = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            currentTrack = -1;
                        }
                    }
                    // A -1 from a failed search leaves the new list's current index as it was.
                    if (newPlaylist.isValidIndex(currentTrack)) {
                        newPlaylist.setCurrentIndex(currentTrack);
                    }
                }
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    @Override
    public final void onTrackClick(int trackIndex) {
        // Negative indexes, such as RecyclerView.NO_POSITION, are ignored.
        if (trackIndex >= 0) {
            playTrack(trackIndex);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Each item gets its action as the group id and the row index as the item id, which
     * onContextItemSelected relies on. Track info is offered only for a non-null item, and the
     * ringtone item needs its switch and a phone radio.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int listIndex) {
        if (playlist != null && playlist.isValidIndex(listIndex)) {
            AudioItem audioItem = playlist.getItem(listIndex);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(ITEM_CONTEXT_MENU_INFO_ABOUT_TRACK, listIndex, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && isGsmPhone()) {
                menu.add(ITEM_CONTEXT_MENU_SET_RINGTONE, listIndex, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(ITEM_CONTEXT_MENU_SET_NOTIFICATION_SOUND, listIndex, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(ITEM_CONTEXT_MENU_SET_ALARM_SOUND, listIndex, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(ITEM_CONTEXT_MENU_SHARE, listIndex, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio192022_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return sharedHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Continues a ringtone request after the write-settings screen: if permission was granted
        // and a request is pending, it moves on to the storage step; otherwise it drops the
        // request.
        if (requestCode == REQUEST_WSP) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && permissionRequestExtra != -1) {
                    requestStoragePermission(permissionRequestCode, permissionRequestExtra);
                }
            } else {
                permissionRequestCode = -1;
                permissionRequestExtra = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play sends the play action with the current index; pause and stop need only the service.
     * Previous and next go to the service when it plays this playlist, and otherwise just move the
     * local current index and redraw the rows. Shuffle toggles, and repeat cycles from OFF to
     * ONE_TRACK to ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Handing the playlist over on every play makes the service play this screen's
                    // stations, even if it held another list.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    intent.putExtra("net.mivorio.dev622020.app687577.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("net.mivorio.dev622020.app687577.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlaybackActive()) {
                    Intent intent = new Intent(audioService.getPrevAction(), null,
                            this, audioService.getClass());
                    startService(intent);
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
                    Intent intent = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(intent);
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
                // Any mode other than SEQUENTIAL counts as on, so a press switches it back to
                // SEQUENTIAL.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // A missing playlist or repeat mode is treated as OFF, so the first press selects
                // ONE_TRACK.
                Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null)
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    }
                }
            }
        }
    }

    /**
     * An item id of -1 means no row index, and the item goes to super; a group not handled below
     * also goes to super. Every handled group returns true, even when its checks let nothing
     * happen.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled;
        boolean handled2;
        AudioItem audioItem;
        int listIndex = item.getItemId();
        if (listIndex != -1) {
            int menuTag = item.getGroupId();
            switch (menuTag) {
                // If the app may already write system settings, the request goes straight to the
                // storage-permission step; otherwise write-settings access is asked for first, and
                // onActivityResult resumes the request.
                case ITEM_CONTEXT_MENU_SET_RINGTONE: {
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermission(RINGTONE_PERMISSION_CODE, listIndex);
                        } else {
                            requestWriteSettingsPermission(RINGTONE_PERMISSION_CODE, listIndex);
                        }
                    }
                    break;
                }

                case ITEM_CONTEXT_MENU_SET_NOTIFICATION_SOUND: {
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermission(NOTIFICATION_SOUND_PERMISSION_CODE, listIndex);
                        } else {
                            requestWriteSettingsPermission(NOTIFICATION_SOUND_PERMISSION_CODE, listIndex);
                        }
                    }
                    break;
                }
                case ITEM_CONTEXT_MENU_SET_ALARM_SOUND: {
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermission(ALARM_SOUND_PERMISSION_CODE, listIndex);
                        } else {
                            requestWriteSettingsPermission(ALARM_SOUND_PERMISSION_CODE, listIndex);
                        }
                    }
                    break;
                }
                case ITEM_CONTEXT_MENU_SHARE: {
                    if (shareAllowed) {
                        Intent intent;
                        if (playlist != null) {
                            audioItem = playlist.getItem(listIndex);
                            if (audioItem != null) {
                                String text = getListeningText(audioItem);
                                // An empty share text falls back to the listening_to text with the
                                // theme's display name.
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to,
                                            ThemeColors.getDisplayName(this, themeColor));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                                intent = null;
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            intent = null;
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                }
                // Only records the item and shows the progress dialog; onPrepareDialog for that
                // dialog starts the lookup.
                case ITEM_CONTEXT_MENU_INFO_ABOUT_TRACK: {
                    if (playlist != null) {
                        audioItem = playlist.getItem(listIndex);
                        if (audioItem != null) {
                            audioItem.source.isLiveStream();
                            pendingTrackItem = audioItem;
                            showDialog(DIALOG_PROGRESS);
                        }
                    }
                    break;
                }

                case ITEM_CONTEXT_MENU_DOWNLOAD_AND_PLAY: {
                    if (playlist != null) {
                        audioItem = playlist.getItem(listIndex);
                        // Only downloadable items that are not live streams qualify. A bound cache
                        // service is called directly; otherwise the DOWNLOAD action is sent by
                        // intent, with AUTOPLAY set to true for this entry.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true);
                            } else {
                                Intent intent = new Intent("net.mivorio.dev622020.app687577.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("net.mivorio.dev622020.app687577.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("net.mivorio.dev622020.app687577.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                }
                case ITEM_CONTEXT_MENU_DOWNLOAD_ONLY: {
                    if (playlist != null) {
                        audioItem = playlist.getItem(listIndex);
                        // Same checks as download-and-play, with AUTOPLAY set to false on the
                        // intent path.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, false);
                            } else {
                                Intent intent = new Intent("net.mivorio.dev622020.app687577.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("net.mivorio.dev622020.app687577.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("net.mivorio.dev622020.app687577.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                // Cancelling needs a bound cache service; there is no intent path for it.
                case ITEM_CONTEXT_MENU_CANCEL_DOWNLOAD: {
                    if (playlist != null && audioCacheService != null) {
                        audioItem = playlist.getItem(listIndex);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                }
                // Both this entry and play-download-or-stream simply play the row.
                case ITEM_CONTEXT_MENU_PAUSE_DOWNLOAD_AND_PLAY: {
                    playTrack(listIndex);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                case ITEM_CONTEXT_MENU_PLAY_DOWNLOAD_OR_STREAM: {
                    playTrack(listIndex);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                case ITEM_CONTEXT_MENU_PAUSE_DOWNLOAD: {
                    // Pause and stop are sent only when the row is the current track of the
                    // playlist the service is playing.
                    if (audioService != null && playlist != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(listIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                case ITEM_CONTEXT_MENU_STOP_DOWNLOAD: {
                    if (audioService != null && playlist != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(listIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                // For the service's current row, it resets the playback position and, if the cache
                // service is bound, zeroes the row's cached progress. For other rows, it only
                // zeroes the cached progress. Rows are redrawn only when one of these branches
                // ran.
                case ITEM_CONTEXT_MENU_CLEAR_PROGRESS_DOWNLOAD_CACHE: {
                    if (audioService != null && playlist != null) {
                        if ((playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(listIndex))) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.resetPosition();
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(listIndex), 0);
                            }
                            handled2 = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(listIndex), 0);
                            handled2 = true;
                        } else {
                            handled2 = false;
                        }
                        if (handled2) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                // A bound cache service deletes the file directly; otherwise the DELETE action is
                // sent by intent.
                case ITEM_CONTEXT_MENU_DELETE_DOWNLOADED: {
                    if (playlist != null) {
                        audioItem = playlist.getItem(listIndex);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                Intent intent = new Intent("net.mivorio.dev622020.app687577.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("net.mivorio.dev622020.app687577.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                default: {
                    return super.onContextItemSelected(item);
                }
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Inflates the control stub, wires the buttons and the list, and restores the dialog and title
     * state. It then chooses the playlist source: when the manager is idle, an expandable list is
     * loaded asynchronously and any other list is built at once from the resource arrays and
     * shown. When the manager is busy, only the refresh state is restored.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Radio192022_activity_title);
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            // -1 is View.NO_ID, so the inflated layout keeps its own root id.
            controlsStub.setInflatedId(-1);
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }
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
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Resolved only once; -1 marks the value as not yet set.
        if (themeColor == -1) {
            themeColor = ThemeColors.getThemeId(this);
        }
        // Records whether a lookup was in progress when the state was saved; it shortens the
        // playlist load below.
        boolean trackInfoInProgress = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                trackInfoInProgress = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // Puts the saved title back before the service reconnects.
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        startPlaybackOnReady = false;
        // When the manager is idle, this screen picks the source itself; otherwise the pending
        // load or expansion will deliver the list by broadcast.
        if (!Radio192022_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio192022_track_types, R.array.Radio192022_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The maximum age is 0 while the info dialog is showing or a lookup is pending,
                // and 86400000 ms, 24 hours, otherwise.
                loadPlaylist((showingTrackInfo || trackInfoInProgress) ? 0L : 86400000L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio192022/radio_playlist_687577_622020_192022";
                expander = expander.withResources(this,
                        R.array.Radio192022_track_files, R.array.Radio192022_track_titles,
                        R.array.Radio192022_track_descriptions, R.array.Radio192022_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = getClass().getName();
                // A non-expandable list is ready at once, so it is shown without waiting for the
                // manager.
                playlist = expander.build();
                refreshList();
            }
        } else {
            // After recreation, the restored flags stand; only a first creation computes them
            // again.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio192022_track_types, R.array.Radio192022_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio192022_PlaylistManager.isExpanding(this)) {
                showRefresh();
            }
        }
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(
                this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        applyToolbarColors(-1);
    }

    /**
     * Builds the managed dialogs. The progress dialog's cancel listener stops the running lookup
     * and removes the dialog, so the next show builds a fresh one; if no lookup is running,
     * cancelling only dismisses it. The info dialog clears showingTrackInfo on OK and on cancel,
     * so it is not shown again after recreation.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_PROGRESS: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });
                break;
            }
            case DIALOG_TRACK_INFO: {
                // Kept in a field because onPrepareDialog fills this view on every show.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    /**
     * Inflates the menu, pins the share action as always shown or removes it, and keeps the
     * refresh item only when needRefreshAction is set, running a deferred showRefresh.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefresh();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Cancels any running lookup and drops the service reference; unbinding and receiver cleanup
     * already happen in onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
    }

    /**
     * Share text: while the service has a track, its now-playing text (unless it is the no-track
     * string) plus the item's shareable uri. Otherwise it uses the current playlist item through
     * getListeningText, and as a last resort the theme's display name. Shuffle entries leave
     * handled false, so super also sees them.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        String text;
        int itemId = item.getItemId();
        boolean handled = false;
        switch (itemId) {
            case (R.id.share): {
                text = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 &&
                            !trackTitle.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        // The space is added only when text is already present, so a share of the
                        // uri alone does not start with a space.
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = getListeningText(playlist.getCurrentItem());
                }
                String lineEnd = text;
                if (lineEnd.length() == 0) {
                    lineEnd = getString(R.string.listening_to, ThemeColors.getDisplayName(this, themeColor));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, lineEnd);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            }
            case (R.id.refresh): {
                // The scroll position is saved first so refreshList can restore it after the
                // expanded list arrives.
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case (R.id.shuffle_mode_on): {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case (R.id.shuffle_mode_off): {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case (R.id.repeat_mode_off): {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case (R.id.repeat_mode_single): {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case (R.id.repeat_mode_all): {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            // This entry always shows the no-current-track toast.
            case (R.id.goto_current_track): {
                Toast.makeText(Radio192022.this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving here keeps the list position and current track even if the process ends while in
        // the background.
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * On each show of the info dialog, every section (artist, album, year, station info,
     * description) shows its heading, divider and text only when its value is non-empty, and hides
     * all three otherwise. For the progress dialog, it starts the lookup for the pending item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleView.setText(trackInfoTitle);
                    } else {
                        titleView.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the dialog lays out its
                            // content; scrolling earlier could be clamped to 0. It happens only
                            // when a description is shown.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
            }
        } else if (id == DIALOG_PROGRESS) {
            // Chooses the lookup: streams whose uri differs from lastBadHtml query station info;
            // other streams go straight to the info dialog with empty info. Asset items read the
            // file from the app's assets, and all other items use the remote lookup. Each task
            // gets a callback bound to this activity and the item.
            final AudioItem pendingTrack = pendingTrackItem;
            if (pendingTrack != null) {
                if (pendingTrack.source.isLiveStream()) {
                    if (hasNewHtml(pendingTrack.uri)) {
                        pendingTrackItem = pendingTrack;
                        Radio192022_ShoutcastCallback callback = new Radio192022_ShoutcastCallback(this, pendingTrack);
                        ShoutcastInfoTask task = new ShoutcastInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(pendingTrack.uri);
                    } else {
                        scheduleTrackInfo(pendingTrack, ShoutcastInfo.empty());
                    }
                } else {
                    pendingTrackItem = pendingTrack;
                    Radio192022_TrackInfoCallback callback = new Radio192022_TrackInfoCallback(this, pendingTrack);
                    if (pendingTrack.isAsset()) {
                        AssetTrackInfoTask task = new AssetTrackInfoTask(callback);
                        trackInfoTask = task;
                        try {
                            String assetPath = pendingTrack.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // The playlist folder prefixes the asset path; for example, folder
                            // "stations" and uri "a.mp3" open "stations/a.mp3". A null or empty
                            // folder leaves the uri as it is.
                            if (folder != null && !"".equals(folder)) {
                                assetPath = folder + "/" + assetPath;
                            }
                            task.execute(getAssets().openFd(assetPath));
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Radio192022_ShowTrackInfoRunnable(this, pendingTrack));
                            }
                        }
                    } else {
                        RemoteTrackInfoTask task = new RemoteTrackInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(pendingTrack.uri);
                    }
                }
            } else if (handler != null) {
                handler.post(new Radio192022_TrackInfoFailedRunnable(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Completes a storage request: the sound is set only when the first result is a grant. An
     * empty result array, which the platform returns for an interrupted request, does nothing. The
     * pending request is cleared afterwards in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case NOTIFICATION_SOUND_PERMISSION_CODE: {
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setRingtone(permissionRequestExtra, RingtoneManager.TYPE_NOTIFICATION);
                    }
                }
                break;
            }
            case RINGTONE_PERMISSION_CODE: {
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setRingtone(permissionRequestExtra, RingtoneManager.TYPE_RINGTONE);
                    }
                }
                break;
            }
            case ALARM_SOUND_PERMISSION_CODE: {
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setRingtone(permissionRequestExtra, RingtoneManager.TYPE_ALARM);
                    }
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        permissionRequestCode = -1;
        permissionRequestExtra = -1;
    }

    /**
     * For expandable lists only: re-expands when the manager's status is EXPANDED, reloads with a
     * 24-hour maximum age when it is SAVED, and does nothing for other statuses.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio192022_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the dialog and title state that onCreate reads back. The scroll offset is taken from
     * the live view only while the info dialog shows; otherwise no offset is stored and onCreate
     * restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            // Stored only when a lookup is pending, so a null read in onCreate means none was
            // running.
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View trackInfoScrollView = trackInfoView.findViewById(R.id.scrollview);
            if (trackInfoScrollView != null) {
                trackInfoScrollY = trackInfoScrollView.getScrollY();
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
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds to the service with its START action, which binds without starting it. Each of the
     * three receivers is registered only if it is not already registered, so a second onStart
     * without onStop registers nothing twice. The UI is then refreshed from whatever service
     * reference is present.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getDefaultPlayMode(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("net.mivorio.dev622020.app687577.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("net.mivorio.dev622020.app687577.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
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
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev622020.app687577.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("net.mivorio.dev622020.app687577.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev622020.app687577.Radio192022.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("net.mivorio.dev622020.app687577.Radio192022.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("net.mivorio.dev622020.app687577.Radio192022.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("net.mivorio.dev622020.app687577.Radio192022.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("net.mivorio.dev622020.app687577.Radio192022.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
        updatePlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is saving or expanding it, cancels the cache
     * task, unbinds, and unregisters the receivers. It then drops the cached views, stops the
     * blink and the updater, and collapses the refresh item.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Radio192022_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheRefreshTask != null) {
            cacheRefreshTask.cancel(true);
            cacheRefreshTask = null;
        }
        // A bind still pending is unbound too: unbindService throws IllegalArgumentException only
        // for a connection that was never bound.
        if (serviceBound || serviceBinding) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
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
        // Dropped view references are looked up again on first use.
        trackTitleView = null;
        seekBar = null;
        // onServiceConnected starts the blink again after the rebind in onStart.
        if (blinker != null) {
            blinker.stop();
        }
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressUpdater);
            // Left visible so the label is not stuck hidden if the blink stopped in its hidden
            // phase.
            timeCurrentView.setVisibility(View.VISIBLE);
        }
        hideRefresh();
    }

    /**
     * A swatch of -1 keeps the current controls background. The title text color is passed on to
     * applyToolbarColors, where -1 means the toolbar theme's color.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchRgb, int swatchTitleTextColor) {
        if (swatchRgb != -1) {
            toolbarColor = swatchRgb;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(swatchTitleTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        super.setContentView(R.layout.audio_main);
    }

    /**
     * Handles the playlist manager's broadcasts. On LOADED and EXPANDED it installs the manager's
     * current playlist, carrying over the repeat and shuffle modes from the old list. NOT_LOADED
     * starts an expansion, and ERROR hides the refresh progress only for ERROR_EXPANDING.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev622020.app687577.Radio192022.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist field is replaced, since isSamePlaylist compares
                // against the old list: the service gets the new list only if it has none or plays
                // the same stations.
                boolean updateServicePlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist pendingPlaylist = Radio192022_PlaylistManager.getCurrentPlaylist();
                if (pendingPlaylist != null) {
                    playlist = pendingPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    // Only the loaded path saves again; the expansion request already asks the
                    // manager to save after expanding.
                    savePlaylist();
                    if (updateServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    // Restores the paused blink, as onServiceConnected does.
                    if (audioService != null && isPlaybackActive()) {
                        AudioService.PlaybackState state = audioService.getState();
                        if (state == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("net.mivorio.dev622020.app687577.Radio192022.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("net.mivorio.dev622020.app687577.Radio192022.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateServicePlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = playlist != null
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist pendingPlaylist = Radio192022_PlaylistManager.getCurrentPlaylist();
                if (pendingPlaylist != null) {
                    playlist = pendingPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    if (updateServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The progress is hidden even when no pending playlist was found.
                hideRefresh();
            } else if ("net.mivorio.dev622020.app687577.Radio192022.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefresh();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"net.mivorio.dev622020.app687577.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "net.mivorio.dev622020.app687577.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Walks the playlist off the main thread and brings the cache entries into line. A completed
     * entry whose file is missing is marked incomplete, queued entries are downloaded when
     * auto-download is on, and entries marked playing or streaming that are not the service's
     * current item become stopped. The current item is marked streaming, playing or paused to
     * match the service. The result tells onPostExecute whether any row needs redrawing.
     */
    final class CacheRefreshTask extends AsyncTask {
        /**
         * Must be set before execute, because doInBackground reads everything through it.
         */
        Radio192022 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean removed = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean autoDelete = CachePreferences.isCacheEnabled();
                boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean matches = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // With a different playlist, the current item is AudioItem.empty(), and since
                    // matches is false no row is treated as current.
                    AudioItem currentItem = matches ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    // isCancelled is checked on each pass, so cancelling in onStop ends the loop
                    // early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrentItem = audioItem.isSameAs(currentItem);
                            if (activity.audioCacheService.contains(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.completed) {
                                    // When isCacheEnabled is false, exists is always false, so
                                    // every completed entry is marked incomplete.
                                    boolean exists = autoDelete && activity.audioCacheService != null && uri != null && uri.length() > 0 &&
                                            new File(activity.audioCacheService.getPath(uri)).exists();
                                    if (!exists) {
                                        activity.audioCacheService.setCompleted(uri, false);
                                        removed = true;
                                    }
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.source.isLiveStream()) {
                                        activity.audioCacheService.download(audioItem.uri, false, false);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    if (!matches || !isCurrentItem) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        removed = true;
                                    }
                                }
                            }
                            if (matches && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        removed = true;
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        removed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    removed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, only the completed-file check runs; no play states are
                    // changed.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.audioCacheService.contains(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.completed) {
                                    boolean exists =
                                            autoDelete && activity.audioCacheService != null && uri != null && uri.length() > 0 &&
                                                    new File(activity.audioCacheService.getPath(uri)).exists();
                                    if (!exists) {
                                        activity.audioCacheService.setCompleted(uri, false);
                                        removed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return new Boolean(removed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Runs on the main thread; a cancelled task or one that changed nothing leaves the
            // list as it is.
            boolean removed = ((Boolean) result).booleanValue();
            if (!isCancelled() && removed) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

}
