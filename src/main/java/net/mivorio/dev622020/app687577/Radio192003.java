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

/**
 * The activity is the click listener for the transport buttons, and it is also passed three times
 * to each PlaylistAdapter it creates in refreshList, so row taps come back to onTrackClick and row
 * context menus to onCreateTrackContextMenu.
 */
public class Radio192003 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * The list on screen; it stays null until onCreate builds it or a manager broadcast delivers
     * one. When the service already holds an equal playlist, the field is switched to the
     * service's own instance so both share the current index and state.
     */
    private Playlist playlist;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    private View trackInfoView;
    /**
     * -1 means not yet chosen; onCreate fills it from ThemeColors.getThemeId, and the share
     * fallback text is built from it.
     */
    int accentColor = -1;
    private int toolbarColor;
    /**
     * pendingType and pendingIndex carry a context-menu sound request across the permission
     * dialogs, the system write-settings screen and the permission result; -1 in either field
     * means nothing is pending. Types are the menu group ids 1 to 3, and group 3 is passed on as
     * sound type 4.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;
    private static boolean firstRun = true;
    private TextView trackTitleView;
    /**
     * Last text given to setTrackTitle; it is saved in the instance bundle and compared with the
     * no_track string to decide whether a stop should blank the title.
     */
    private String statusText;
    private TextView timeCurrentView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * These flags gate the ringtone, notification and alarm menu entries and the matching
     * onContextItemSelected branches. They start false, so those entries are left out while the
     * flags keep that value; sharing starts enabled.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareVisible = true;
    /**
     * One Toast is reused by showToast, so each new shuffle or repeat message updates the same
     * toast instead of creating another.
     */
    private Toast toast = null;
    private SeekBar seekBar;
    private CacheLoader trackInfoLoader;
    /**
     * Cache reconciliation task; onStop cancels it and drops the reference.
     */
    private CacheStatusTask metadataTask;
    /**
     * Toggled on every blink tick to alternate the time text between visible and invisible while
     * paused.
     */
    private boolean blinkOn = false;
    /**
     * serviceBound becomes true in onServiceConnected, and serviceBinding is true from bindService
     * until onStop. Together they keep onStart from binding twice and keep onStop from unbinding a
     * connection that was never requested.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean cacheBound;
    /**
     * Set by onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;
    private AudioService audioService;
    private AudioCacheService cacheService;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private int lastRotation = -1;
    /**
     * Both colors start as the same ARGB value and are recomputed from the toolbar theme or a
     * swatch accent in applyToolbarColors.
     */
    private int defaultColor = 0xDFffffff;
    private int themeColor = 0xDFffffff;
    /**
     * Only set when the menu keeps its refresh item; while it is null, showRefreshAction records
     * the request in startProgressWhenReady so onCreateOptionsMenu can start the spinner later.
     */
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady;
    /**
     * needRefreshAction decides whether the refresh item survives menu creation;
     * playlistExpandable marks a list that is loaded and expanded through the manager service and
     * saved in onStop; refreshPending asks for track 0 to start once the list and service are
     * ready.
     */
    private boolean needRefreshAction;
    private boolean playlistExpandable;
    private boolean refreshPending;
    /**
     * Track-info dialog state: the text fields filled by showTrackInfo, the dialog-showing flag
     * and its scroll offset all go into the instance bundle, so the dialog can be rebuilt after
     * recreation.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Compared with an item's uri in hasNewHtml; volatile makes a write from another thread
     * visible to the UI thread.
     */
    volatile String lastFailedHtml;
    /**
     * pendingTrackItem is the row whose info dialog 3 is fetching, and currentTask is the running
     * lookup; both are cleared when the lookup ends, fails or is cancelled.
     */
    AudioItem pendingTrackItem;
    Cancellable currentTask;
    /**
     * Created with no Looper argument, so it posts to the thread that built the activity; dialog
     * work from lookup results is posted through it.
     */
    private final Handler handler = new Handler();

    private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();

    /**
     * Brings the cache service's per-URI records into line with the playlist and the player state
     * on a background thread, and returns whether any record changed. The activity field must be
     * assigned before execute, since doInBackground reads the playlist, the cache service and the
     * audio service through it.
     */
    final class CacheStatusTask extends AsyncTask {
        Radio192003 activity;

        @Override
        protected final Object doInBackground(Object[] args) {
            // Set by every write to the cache service in the pass, so onPostExecute knows whether
            // the list must be redrawn.
            boolean changed = false;
            if (activity.playlist != null && activity.cacheService != null) {
                boolean keepFilesMode = CachePreferences.isCacheEnabled();
                boolean autoDownloadMode = CachePreferences.isAutoDownloadEnabled();
                int count;
                if (activity.audioService != null) {
                    // When the service plays another list, no row counts as current: the items are
                    // compared with the placeholder from AudioItem.empty() instead.
                    boolean playingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem item = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        // The loop checks for cancellation once per item, so the cancel in onStop
                        // stops a long list part way through.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean atCurrentTrack = audioItem.isSameAs(item);
                            if (activity.cacheService.contains(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // A completed record stays completed only when keep-files mode is
                                // on and the file at getPath(uri) exists. With that mode off,
                                // fileExists stays false and each completed record is reset: a
                                // finished download whose file was deleted, or any finished
                                // download while the mode is off, is marked incomplete.
                                if (cacheItem.completed) {
                                    boolean fileExists = false;
                                    if (keepFilesMode && activity.cacheService != null && uri != null && uri.length() > 0) {
                                        String path = activity.cacheService.getPath(uri);
                                        File file = new File(path);
                                        fileExists = file.exists();
                                    }
                                    if (!fileExists) {
                                        activity.cacheService.setCompleted(uri, false);
                                        changed = true;
                                    }
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Auto-download starts queued, downloadable, non-live items
                                // without autoplay. The else-if only runs when that case did not
                                // match: a record left PLAYING or STREAMING for a row that is not
                                // the service's current track of this list is reset to STOPPED.
                                if (autoDownloadMode && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.source.isLiveStream()) {
                                        activity.cacheService.download(audioItem.uri, false, false);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!playingThisPlaylist || !atCurrentTrack)) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current track is then given its live state: STREAMING
                            // or PLAYING while playing, PAUSED while paused. Each of these writes
                            // counts as a change, so the list is redrawn on every pass while that
                            // track plays or is paused.
                            if (playingThisPlaylist && atCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // With no audio service bound, only the completed-file check runs; playing
                    // states are left as they are.
                    count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String string = audioItem.uri;
                            if (activity.cacheService.contains(string)) {
                                CacheItem cacheItem = activity.cacheService.getItem(string);
                                if (cacheItem.completed) {
                                    boolean fileExists = false;
                                    if (keepFilesMode && activity.cacheService != null && string != null && string.length() > 0) {
                                        String path = activity.cacheService.getPath(string);
                                        File file = new File(path);
                                        fileExists = file.exists();
                                    }
                                    if (!fileExists) {
                                        activity.cacheService.setCompleted(string, false);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object object) {
            Boolean changed = (Boolean) object;
            // A cancelled task, or one whose activity has no list view, leaves the adapter
            // untouched.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder holds a reference to the service that may be empty; the later null checks
            // on audioService cover that case.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updateProgress();
            if (audioService != null && isPlayingCurrentPlaylist()) {
                AudioService.PlaybackState playbackState = audioService.getState();
                // Reconnecting to a paused session on this list restarts the blinking time text.
                if (playbackState == AudioService.PlaybackState.Paused && blinkRunner != null) {
                    blinkRunner.start();
                }
            }
            if (playlist == null || audioService == null) {
                return;
            }
            Playlist serviceList = audioService.getPlaylist();
            // A service with no playlist, or an empty one, is given this list with autoplay off.
            // An equal list held by the service replaces ours in both the field and the adapter so
            // the two stay one object. An unrelated list is left in the service.
            if (serviceList == null || serviceList.size() == 0) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
            } else if (playlist.isSamePlaylist(serviceList)) {
                playlist = serviceList;
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(serviceList);
                }
            }
            // A pending refresh starts the first track now that the service is available, then
            // clears the flag so it runs once.
            if (refreshPending) {
                playTrack(0);
                refreshPending = false;
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // Stores the cache service, marks it bound and queues this screen's cache data file
            // with it.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.queueFile("Radio192003_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // The track-info loader depends on the cache connection and is dropped with it.
            trackInfoLoader = null;
        }
    };

    /**
     * Started when playback pauses and stopped, with the time text made visible again, on every
     * other state and in onDestroy. Each run flips the visibility of the time text.
     */
    private RepeatingTask blinkRunner = new RepeatingTask(new Runnable() {
        @Override
        public final void run() {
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

    // Refreshes the seek bar and time text once a second while playing
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // A position of -1 means the service has none, and the time shows "0:00". The runnable
            // posts itself again, one second later, only while the service reports playing, so the
            // chain ends by itself on pause or stop. It posts through the seek bar when there is
            // one and through the time text otherwise.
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
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Its onReceive body is empty, so an intent delivered to it has no effect.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Mirrors playback broadcasts in the controls. Each broadcast is dropped unless the service is
     * playing this screen's list, so a service busy with another playlist leaves this screen's
     * controls alone.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            RecyclerView.Adapter adapter;
            if ("net.mivorio.dev622020.app687577.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("net.mivorio.dev622020.app687577.extra.STATE");
                intent.getIntExtra("net.mivorio.dev622020.app687577.extra.PLAYER_TYPE", 0);
                // Enum valueOf throws when the STATE extra is missing or names no PlaybackState
                // constant.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    // Preparing shows the service's now-playing text and the pause button, stops
                    // any blinking and resets the progress to 0:00.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        if (blinkRunner != null && timeCurrentView != null) {
                            blinkRunner.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    }
                    case Stopped: {
                        // The seek bar starts null and onStop clears it, so it is looked up from
                        // the layout here before it is reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayButtons(false);
                        if (blinkRunner != null && timeCurrentView != null) {
                            blinkRunner.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        // A stop blanks the title unless it already shows the no_track message,
                        // which is kept.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    // Playing restarts the once-a-second progress chain through updateProgress and
                    // shows steady time text.
                    case Playing: {
                        updateProgress();
                        updatePlayButtons(true);
                        if (blinkRunner != null && timeCurrentView != null) {
                            blinkRunner.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                    case Paused: {
                        updatePlayButtons(false);
                        if (blinkRunner != null) {
                            blinkRunner.start();
                        }
                        break;
                    }
                    default:
                        break;
                }
                // Every state change redraws the list so each row can show its play state.
                adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // The SEEK_POSITION extra defaults to 0, so a broadcast without it shows "0:00".
            if ("net.mivorio.dev622020.app687577.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("net.mivorio.dev622020.app687577.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position2 = intent.getIntExtra("net.mivorio.dev622020.app687577.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position2));
                }
                return;
            }
            if ("net.mivorio.dev622020.app687577.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String titleString = intent.getStringExtra("net.mivorio.dev622020.app687577.extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes the no_track message. A stopped service blanks
                // any other text: for example a stop followed by the station name blanks the title
                // unless it already reads no_track.
                if (titleString == null || titleString.length() == 0) {
                    titleString = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        titleString = "";
                    }
                }
                setTrackTitle(titleString);
                return;
            }
            if ("net.mivorio.dev622020.app687577.broadcast.TRACK_CHANGED".equals(action)) {
                return;
            }
            // A null message keeps the current title.
            if ("net.mivorio.dev622020.app687577.broadcast.ERROR".equals(action)) {
                String titleString = intent.getStringExtra("net.mivorio.dev622020.app687577.extra.ERROR_MESSAGE");
                if (titleString != null) {
                    setTrackTitle(titleString);
                }
                return;
            }
        }
    }

    /**
     * Both ringtone-service results return without any action, so success and failure leave the
     * screen unchanged.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev622020.app687577.SetRingtoneService.RINGTONE_SET".equals(action)) {
                return;
            }
            if ("net.mivorio.dev622020.app687577.SetRingtoneService.ERROR".equals(action)) {
                return;
            }
        }
    }

    /**
     * Receives the playlist manager's results: a loaded or expanded list replaces the shown one
     * and is reconciled with the service, a failed load starts an expansion, and expansion errors
     * stop the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String stringExtra;
            boolean keepPlaying;
            Playlist loaded;
            AudioItem currentItem;
            String action = intent.getAction();
            if ("net.mivorio.dev622020.app687577.Radio192003.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the list is replaced: true when the service has no playlist or
                // holds one equal to the list that was on screen.
                keepPlaying = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                // Every load keeps the current repeat mode and takes shuffle from
                // currentPlaylistMode, whatever the stored list held.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = currentPlaylistMode();
                // The manager passes its result through this static holder; a null result keeps
                // the current list and skips the whole update.
                loaded = Radio192003_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    if (audioService != null && loaded != null) {
                        // The service keeps its own playlist when it holds an unrelated one
                        boolean syncService = true;
                        Playlist serviceList = audioService.getPlaylist();
                        if (serviceList != null) {
                            Playlist.prepare();
                            // When the service holds a different object for the same playlist, its
                            // position carries over to the loaded list. The service's index is
                            // kept when it still points at the service's current item; otherwise
                            // the item is looked up in the loaded list, first as an item and then
                            // by uri. For example, if the service is on index 4 but its current
                            // item is now at 6, index 6 is selected, and -1 or an out-of-range
                            // result selects nothing.
                            if (!serviceList.equals(playlist)) {
                                if (serviceList.isSamePlaylist(loaded)) {
                                    int index = serviceList.getCurrentIndex();
                                    if (index == -1 || !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem())) {
                                        index = -1;
                                        currentItem = audioService.getCurrentItem();
                                        if (currentItem != null) {
                                            index = loaded.indexOf(currentItem);
                                            if (index == -1) {
                                                index = loaded.indexOfUri(currentItem.uri);
                                            }
                                        }
                                    }
                                    if (loaded.isValidIndex(index)) {
                                        loaded.setCurrentIndex(index);
                                    }
                                } else {
                                    syncService = false;
                                }
                            }
                            if (syncService) {
                                // The loaded list takes the service's playback state, so the rows
                                // show the running track as playing or paused.
                                loaded.playbackState = audioService.getState();
                            }
                        }
                        if (syncService) {
                            audioService.setPlaylist(loaded);
                            audioService.playerType = 3;
                        }
                    }
                    // The list is redrawn, then written back through the manager, so the stored
                    // copy keeps the repeat and shuffle modes just applied.
                    refreshList();
                    savePlaylist();
                    // When the service was idle or on this playlist before the load, it is handed
                    // the new list object and stays on this screen's player type.
                    if (keepPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateProgress();
                    AudioService.PlaybackState playbackState;
                    // Reloading a paused session restarts the blinking time text.
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        playbackState = audioService.getState();
                        if (playbackState == AudioService.PlaybackState.Paused && blinkRunner != null) {
                            blinkRunner.start();
                        }
                    }
                }
                return;
            }
            if ("net.mivorio.dev622020.app687577.Radio192003.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No stored list could be loaded, so the list is rebuilt from the resource arrays
                // by the manager.
                expandPlaylist();
                return;
            }
            if ("net.mivorio.dev622020.app687577.Radio192003.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Expansion merges the result the same way as a load, but it does not save here,
                // since the expand request asks the manager to save after expanding. The spinner
                // is hidden even when the result is null.
                keepPlaying = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = currentPlaylistMode();
                loaded = Radio192003_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    if (audioService != null && loaded != null) {
                        // The service keeps its own playlist when it holds an unrelated one
                        boolean syncService = true;
                        Playlist serviceList = audioService.getPlaylist();
                        if (serviceList != null) {
                            Playlist.prepare();
                            if (!serviceList.equals(playlist)) {
                                if (serviceList.isSamePlaylist(loaded)) {
                                    int index = serviceList.getCurrentIndex();
                                    if (index == -1 || !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem())) {
                                        index = -1;
                                        currentItem = audioService.getCurrentItem();
                                        if (currentItem != null) {
                                            index = loaded.indexOf(currentItem);
                                            if (index == -1) {
                                                index = loaded.indexOfUri(currentItem.uri);
                                            }
                                        }
                                    }
                                    if (loaded.isValidIndex(index)) {
                                        loaded.setCurrentIndex(index);
                                    }
                                } else {
                                    syncService = false;
                                }
                            }
                            if (syncService) {
                                loaded.playbackState = audioService.getState();
                            }
                        }
                        if (syncService) {
                            audioService.setPlaylist(loaded);
                            audioService.playerType = 3;
                        }
                    }
                    refreshList();
                    if (keepPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshAction();
            } else if (!"net.mivorio.dev622020.app687577.Radio192003.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // A saved report needs no action; an error with status ERROR_EXPANDING stops the
                // spinner, and any other status has no effect. valueOf throws when the STATUS
                // extra names no PlaylistStatus.
                if ("net.mivorio.dev622020.app687577.Radio192003.PlaylistManager.broadcast.ERROR".equals(action)) {
                    stringExtra = intent.getStringExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.STATUS");
                    if (stringExtra != null) {
                        PlaylistStatus status = PlaylistStatus.valueOf(stringExtra);
                        switch (status) {
                            case ERROR_EXPANDING:
                                hideRefreshAction();
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Lowercases "Radio" and appends "_event", giving "radio_event".
     */
    private static String eventName() {
        String pkg = "Radio";
        return pkg.toLowerCase() + "_event";
    }

    /**
     * Has the manager rebuild the list from the resource arrays. A list built with the path, modes
     * and owner is stored in the manager's static holder, and the four resource ids travel as
     * extras. The manager answers with PLAYLIST_EXPANDED or ERROR, and the refresh spinner runs
     * until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("net.mivorio.dev622020.app687577.Radio192003.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio192003_PlaylistManager.class);
        Playlist.PlaylistExpander pb = new Playlist.PlaylistExpander(this);
        pb.path = "Radio192003/radio_playlist_687577_622020_192003";
        pb.expandMode = Playlist.ExpandMode.AUTOMATIC;
        // Expansion keeps the current shuffle mode but always starts with repeat off.
        pb.shuffleMode = currentPlaylistMode();
        pb.repeatMode = Playlist.RepeatMode.OFF;
        pb.ownerClassName = getClass().getName();
        Radio192003_PlaylistManager.setCurrentPlaylist(pb.build());
        intent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.FILES_RES_ID", R.array.Radio192003_track_files);
        intent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio192003_track_titles);
        intent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio192003_track_descriptions);
        intent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio192003_track_types);
        intent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.FILENAME", "Radio192003_playlist.json");
        intent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Asks the manager for the stored list if it is younger than maxAgeInMillis; 86400000 ms is 24
     * hours, and 0 is passed when track info is being restored. The reply is PLAYLIST_LOADED, or
     * PLAYLIST_NOT_LOADED, which starts an expansion.
     */
    private void loadPlaylist(long maxAgeInMillis) {
        Intent intent = new Intent("net.mivorio.dev622020.app687577.Radio192003.PlaylistManager.action.LOAD",
                null, this, Radio192003_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.FILENAME", "Radio192003_playlist.json");
        intent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMillis);
        startService(intent);
    }

    /**
     * Starts a row through the service. The index is set on the list first, then the item is read
     * from the adapter's list; a missing adapter or an index with no item returns before anything
     * is sent. The service gets this list with autoplay off and a play intent carrying
     * TRACK_INDEX. recyclerView must already exist, since its adapter is read unchecked.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) {
            audioItem = (AudioItem) adapter.getItem(index);
        }
        if (audioItem == null) {
            return;
        }
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("net.mivorio.dev622020.app687577.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the title view makes the next updateProgress fetch the now-playing text
            // again.
            trackTitleView = null;
            // The play intent also binds the service when no connection is up; flag 1 is
            // Context.BIND_AUTO_CREATE.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playbackConnection, 1);
            } else {
                updateProgress();
            }
        }
    }

    /**
     * Maps sound type 1, 2 or 4 to its display name for error toasts; any other value, 3 included,
     * throws.
     */
    private String soundTypeName(int type) {
        switch (type) {
            case 1: {
                return getString(R.string.ringtone);
            }
            case 2: {
                return getString(R.string.notification_sound);
            }
            case 4: {
                return getString(R.string.alarm_sound);
            }
        }
        throw new IllegalArgumentException("Invalid type: " + type);
    }

    /**
     * Hands a row to SetRingtoneService after checks that each end with a toast: external storage
     * must be mounted, the list and row must exist, the row must not be a live stream, and a
     * ringtone needs telephony hardware. The service gets the item, the list's folder and the
     * sound type.
     */
    private void setAsSound(int index, int type) {
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast toast = Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(type)), Toast.LENGTH_LONG);
            toast.show();
            return;
        }
        if (playlist != null) {
            AudioItem audioItem = null;
            if (playlist.isValidIndex(index)) {
                audioItem = playlist.getItem(index);
            }
            if (audioItem != null) {
                if (audioItem.source.isLiveStream()) {
                    Toast toast2 = Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName(type)), Toast.LENGTH_LONG);
                    toast2.show();
                    return;
                } else if (!hasPhoneHardware() && type == 1) {
                    Toast toast2 = Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
                    toast2.show();
                    return;
                } else {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("net.mivorio.dev622020.app687577.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("net.mivorio.dev622020.app687577.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("net.mivorio.dev622020.app687577.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                }
            } else {
                Toast toast2 = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                toast2.show();
            }
        } else {
            Toast toast2 = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
            toast2.show();
        }
    }

    /**
     * From API 23 writing system settings needs Settings.System.canWrite; older versions are
     * always allowed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * True for a non-null string that differs from lastFailedHtml, so a live-stream lookup is
     * skipped for the uri stored there; null gives false.
     */
    private boolean hasNewHtml(String oldHtml) {
        return oldHtml != null && !oldHtml.equals(lastFailedHtml);
    }

    /**
     * Records the request, then checks storage permission; 0 is PackageManager.PERMISSION_GRANTED.
     * Without it, either a rationale dialog or a direct request follows, using the menu group as
     * the request code for onRequestPermissionsResult. With it, groups 1, 2 and 3 become sound
     * types 1, 2 and 4 and the request is cleared.
     */
    private void checkStoragePermission(int type, int index) {
        pendingType = type;
        pendingIndex = index;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE: {
                                        pendingType = -1;
                                        pendingIndex = -1;
                                        break;
                                    }
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // The request code is the pending menu group, 1 to 3,
                                        // which onRequestPermissionsResult maps back to a sound
                                        // type.
                                        ActivityCompat.requestPermissions(Radio192003.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingType);
                                        break;
                                    }
                                    default: {
                                        pendingType = -1;
                                        pendingIndex = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingType = -1;
                                pendingIndex = -1;
                            }
                        });
            } else {
                // No rationale is due, so the system prompt is shown at once.
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            }
        } else {
            switch (type) {
                case 1: {
                    setAsSound(index, 1);
                    break;
                }
                case 2: {
                    setAsSound(index, 2);
                    break;
                }
                case 3: {
                    setAsSound(index, 4);
                    break;
                }
            }
            pendingType = -1;
            pendingIndex = -1;
        }
    }

    /**
     * Keeps the request and offers the system screen for writing settings; request code 50 brings
     * the user back to onActivityResult, which goes on to the storage check.
     */
    private void requestWriteSettings(int type, int index) {
        pendingType = type;
        pendingIndex = index;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                            }
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:net.mivorio.dev622020.app687577"));
                                startActivityForResult(intent, 50);
                                break;
                            }
                            default: {
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                });
    }

    /**
     * One listener serves both buttons and tells them apart by the button constant; dismissing the
     * dialog goes to the cancel listener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Builds share text from an item's fields. Title "Song", artist "A" and year "1999" give "Song
     * (A, 1999)", and with only an album "B" it gives "Song (B)". A shareable uri is appended
     * after a space. A missing or empty title uses the uri alone, and a null item leaves the inner
     * text empty. The result is always wrapped in the listening_to string.
     */
    private String describeTrack(AudioItem audioItem) {
        String description = "";
        String title = audioItem != null ? audioItem.title : null;
        if (title != null && title.length() > 0) {
            description = title;
            String artist = audioItem.artist;
            String album = audioItem.album;
            String year = audioItem.year;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasYear = year != null && year.length() > 0;
            if (hasArtist || hasAlbum || hasYear) {
                description = description + " (";
                if (hasArtist) {
                    description = description + artist;
                    if (hasAlbum) {
                        description = description + ", " + album;
                    }
                    if (hasYear) {
                        description = description + ", " + year;
                    }
                } else if (hasAlbum) {
                    description = description + album;
                    if (hasYear) {
                        description = description + ", " + year;
                    }
                } else if (hasYear) {
                    description = description + year;
                }
                description = description + ")";
            }
            if (audioItem.hasShareableUri()) {
                if (description.length() > 0) {
                    description = description + " ";
                }
                description = description + audioItem.uri;
            }
        } else {
            String filename = audioItem != null ? audioItem.uri : null;
            if (filename != null && filename.length() > 0) {
                description = audioItem.uri;
            }
        }
        return getString(R.string.listening_to, description);
    }

    /**
     * The list goes into the manager's static holder before the request, and the manager saves
     * from there; its PLAYLIST_SAVED reply is ignored.
     */
    private void savePlaylist() {
        Intent intent = new Intent("net.mivorio.dev622020.app687577.Radio192003.PlaylistManager.action.SAVE",
                null, this, Radio192003_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.FILENAME", "Radio192003_playlist.json");
        Radio192003_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Creates the adapter on the first call and only swaps its list after that. The scroll
     * position saved by saveListState is restored, default 0. A pending refresh starts track 0
     * when the service is stopped, or paused on another list, and the flag is cleared either way.
     */
    private void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio192003));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                int index = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }
            if (refreshPending && playlist != null && audioService != null) {
                Playlist currentList = audioService.getPlaylist();
                boolean playingThisPlaylist = playlist.isSamePlaylist(currentList);
                if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist)) {
                    playTrack(0);
                }
                refreshPending = false;
            }
        }
    }

    /**
     * Shuffle mode comes from the shown list first, then from the service, and defaults to
     * SEQUENTIAL when neither exists.
     */
    private Playlist.ShuffleMode currentPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        if (mode != null) {
            return mode;
        }
        if (playlist != null) {
            mode = playlist.shuffleMode;
        } else if (audioService != null) {
            mode = audioService.getShuffleMode();
        } else {
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Applies the mode to the shown list and the service's list, then stores its name under
     * PLAYLIST_MODE with a synchronous commit. Menu callers pass a null message, which shows no
     * toast.
     */
    private void setPlaylistMode(Playlist.ShuffleMode newMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = newMode;
        }
        Playlist serviceList = null;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }
        if (serviceList != null) {
            serviceList.shuffleMode = newMode;
        }
        SharedPreferences prefs = getSharedPreferences("net.mivorio.dev622020.app687577.AudioActivity", 0);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", newMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Same pattern as the shuffle setter, but the service is updated through setRepeatMode and the
     * name is stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }
        if (playlist != null) {
            playlist.repeatMode = newMode;
        }
        SharedPreferences prefs = getSharedPreferences("net.mivorio.dev622020.app687577.AudioActivity", 0);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, for refreshList to
     * scroll back to; with a list present it also stores the playback state name and current
     * index.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == RecyclerView.NO_POSITION) {
                firstVisible = 0;
            }
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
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
     * Does nothing unless the service plays this list. The title is fetched only while no title
     * view is cached, and playTrack and onStop clear that cache. The progress chain is removed
     * before it is reposted, so at most one chain runs.
     */
    private void updateProgress() {
        if (audioService != null && isPlayingCurrentPlaylist()) {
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
                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.removeCallbacks(progressUpdater);
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayButtons(audioService.isPlaying());
        }
    }

    @Override
    public final void onTrackClick(int index) {
        // Negative positions are ignored.
        if (index >= 0) {
            playTrack(index);
            String eventName = eventName();
            String title = getActivityTitleForAnalytics();
        }
    }

    /**
     * Each entry uses its action as the group id and the row position as the item id;
     * onContextItemSelected reads both back. The info entry, group 6, is added only when the row
     * has an item.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int pos) {
        if (playlist != null && playlist.isValidIndex(pos)) {
            AudioItem audioItem = playlist.getItem(pos);
            if (audioItem != null) {
                String title = audioItem.title;
                menu.setHeaderTitle(title);
                menu.add(6, pos, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasPhoneHardware()) {
                menu.add(1, pos, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, pos, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, pos, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, pos, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // After the settings screen, the request moves on to the storage check if writing is now
        // allowed and something is pending; otherwise it is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingIndex != -1) {
                    checkStoragePermission(pendingType, pendingIndex);
                }
            } else {
                pendingType = -1;
                pendingIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        // Play sends the list's current index, or 0 with no list, with player type 3. Pause and
        // stop only send intents. Previous and next go to the service when it plays this list;
        // otherwise they only move the selection in the shown list and redraw it.
        int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                String eventName;
                String title;
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int trackIndex = 0;
                if (playlist != null) {
                    trackIndex = playlist.getCurrentIndex();
                }
                intent.putExtra("net.mivorio.dev622020.app687577.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("net.mivorio.dev622020.app687577.extra.PLAYER_TYPE", 3);
                startService(intent);
                eventName = eventName();
                title = getActivityTitleForAnalytics();
            }
            return;
        }
        if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
            return;
        }
        if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            return;
        }
        if (id == R.id.prev) {
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                toast.show();
            }
            return;
        }
        if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                toast.show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL
            // switches it off.
            if (currentPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a missing list or mode
            // counts as OFF.
            Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode) {
                case OFF: {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK: {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS: {
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                }
                default:
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        // The item id is the row position and the group id is the action, as set in
        // onCreateTrackContextMenu. Sound groups check write-settings access before the storage
        // permission. Each handled group returns true even when its flag is off or its row is
        // missing.
        int index = item.getItemId();
        if (index != -1) {
            switch (item.getGroupId()) {
                case 1: {
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            checkStoragePermission(1, index);
                        } else {
                            requestWriteSettings(1, index);
                        }
                    }
                    handled = true;
                    break;
                }
                case 2: {
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            checkStoragePermission(2, index);
                        } else {
                            requestWriteSettings(2, index);
                        }
                    }
                    handled = true;
                    break;
                }
                case 3: {
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            checkStoragePermission(3, index);
                        } else {
                            requestWriteSettings(3, index);
                        }
                    }
                    handled = true;
                    break;
                }
                case 4: {
                    if (shareEnabled) {
                        Intent shareIntent;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                String description = describeTrack(audioItem);
                                if (description.length() == 0) {
                                    // Falls back to text built from the accent color's display
                                    // name.
                                    description = getString(R.string.listening_to, ThemeColors.getDisplayName(this, accentColor));
                                }
                                shareIntent = new Intent("android.intent.action.SEND");
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra("android.intent.extra.TEXT", description);
                            } else {
                                Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                                toast.show();
                                shareIntent = null;
                            }
                        } else {
                            Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                            toast.show();
                            shareIntent = null;
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    handled = true;
                    break;
                }
                case 6: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            boolean online = audioItem.source.isLiveStream();
                            // Remembers the row and opens progress dialog 3; onPrepareDialog
                            // starts the lookup for it.
                            pendingTrackItem = audioItem;
                            showDialog(3);
                        }
                    }
                    handled = true;
                    break;
                }
                // Groups 11 and 12 download non-live, downloadable rows, with and without
                // autoplay; without a bound cache service the request goes to AudioCacheService as
                // an intent.
                case 11: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isDownloadable()) {
                            if (!audioItem.source.isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.download(audioItem.uri, false, true);
                                } else {
                                    String uri = audioItem.uri;
                                    Intent intent = new Intent("net.mivorio.dev622020.app687577.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("net.mivorio.dev622020.app687577.extra.FROM_URI", uri);
                                    intent.putExtra("net.mivorio.dev622020.app687577.extra.AUTOPLAY", true);
                                    startService(intent);
                                }
                                String eventName = eventName();
                                String title = getActivityTitleForAnalytics();
                            }
                        }
                    }
                    handled = true;
                    break;
                }
                case 12: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isDownloadable()) {
                            if (!audioItem.source.isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.download(audioItem.uri, false, false);
                                } else {
                                    String uri = audioItem.uri;
                                    Intent intent = new Intent("net.mivorio.dev622020.app687577.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("net.mivorio.dev622020.app687577.extra.FROM_URI", uri);
                                    intent.putExtra("net.mivorio.dev622020.app687577.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    handled = true;
                    break;
                }
                case 13: {
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        String filename;
                        if (audioItem != null) {
                            filename = audioItem.uri;
                            cacheService.cancelDownload(filename);
                        }
                    }
                    handled = true;
                    break;
                }
                case 14: {
                    playTrack(index);
                    String eventName = eventName();
                    String title = getActivityTitleForAnalytics();
                    handled = true;
                    break;
                }
                case 15: {
                    playTrack(index);
                    String eventName = eventName();
                    String title = getActivityTitleForAnalytics();
                    handled = true;
                    break;
                }
                // Pause, stop and reset apply only when the row is the current track of the list
                // the service is playing. Reset also works on any other row through the cache
                // service, setting its stored progress to 0.
                case 16: {
                    if (audioService != null) {
                        if (playlist != null) {
                            boolean isSelected = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index));
                            if (isSelected) {
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);
                                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break;
                }
                case 17: {
                    if (audioService != null) {
                        if (playlist != null) {
                            boolean isSelected = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index));
                            if (isSelected) {
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);
                                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break;
                }
                case 18: {
                    if (audioService != null) {
                        if (playlist != null) {
                            boolean doRefresh = false;
                            boolean isSelected = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index));
                            if (isSelected) {
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);
                                audioService.resetPosition();
                                doRefresh = true;
                                if (cacheService != null) {
                                    String sourceUri = playlist.getUri(index);
                                    cacheService.setProgress(sourceUri, 0);
                                }
                            } else if (cacheService != null) {
                                String sourceUri = playlist.getUri(index);
                                cacheService.setProgress(sourceUri, 0);
                                doRefresh = true;
                            }
                            if (doRefresh) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }
                    handled = true;
                    break;
                }
                // Deletes the row's cached file, directly or by intent to the cache service.
                case 19: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteFile(audioItem.uri);
                            } else {
                                String uri = audioItem.uri;
                                Intent intent = new Intent("net.mivorio.dev622020.app687577.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("net.mivorio.dev622020.app687577.extra.FROM_URI", uri);
                                startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break;
                }
                default: {
                    handled = super.onContextItemSelected(item);
                }
            }
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Inflates the transport controls into the stub, wires the buttons and sets up the list. It
     * restores dialog and menu state from the bundle, then gets a playlist. When the manager is
     * idle, an expandable list is loaded with a 24-hour age limit, or with 0 while track info is
     * being restored; otherwise the list is built straight from the resource arrays. When the
     * manager is busy, its broadcast delivers the list later.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Radio192003_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // NO_ID keeps the inflated layout's own id.
            stub.setInflatedId(ViewStub.NO_ID);
            View view = stub.inflate();
            if (view == null) {
                stub.setVisibility(View.GONE);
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
        boolean restoreFromBundle = false;
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (accentColor == -1) {
            accentColor = ThemeColors.getThemeId(this);
        }
        if (savedInstanceState != null) {
            // Restoration counts as pending when the info dialog was showing or a lookup was in
            // progress.
            restoreFromBundle = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastFailedHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                restoreFromBundle = true;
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
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // A refresh never starts from a previous instance's pending flag.
        refreshPending = false;
        if (!Radio192003_PlaylistManager.isLoadingOrExpanding(this)) {
            int types = R.array.Radio192003_track_types;
            int urls = R.array.Radio192003_track_files;
            playlistExpandable = Playlist.isExpandable(this, types, urls);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAge = 86400000L;
                if (showingTrackInfo || restoreFromBundle) {
                    maxAge = 0L;
                }
                loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistExpander pb = new Playlist.PlaylistExpander(this);
                pb.path = "Radio192003/radio_playlist_687577_622020_192003";
                pb = pb.withResources(this,
                        R.array.Radio192003_track_files, R.array.Radio192003_track_titles,
                        R.array.Radio192003_track_descriptions, R.array.Radio192003_track_types);
                pb.expandMode = Playlist.ExpandMode.AUTOMATIC;
                pb.shuffleMode = currentPlaylistMode();
                pb.repeatMode = Playlist.RepeatMode.OFF;
                pb.ownerClassName = getClass().getName();
                playlist = pb.build();
                refreshList();
            }
        } else {
            // On a fresh start during a manager job the menu flags are worked out here, since
            // there is no bundle to restore them from.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio192003_track_types, R.array.Radio192003_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio192003_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        // Volume keys adjust the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 selects the toolbar theme's color until a swatch arrives in onToolbarSwatchReady.
        applyToolbarColors(-1);
    }

    /**
     * Dialog 2 shows the track info, and OK or cancel clears showingTrackInfo. Dialog 3 is the
     * lookup progress; cancelling it stops the running task, forgets the row and removes the
     * dialog, but only while a task is set.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                dialog = builder.setCancelable(true).setView(trackInfoView)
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
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
            }
        }
        return dialog;
    }

    /**
     * The share item is kept always visible when sharing is shown. The refresh item is kept only
     * for expandable lists, and a spinner requested before the menu existed starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The lookup is cancelled and the service reference dropped; blinking stops and the time
        // text is made visible.
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        if (blinkRunner != null) {
            blinkRunner.stop();
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        int id = item.getItemId();
        // Repeat choices need a list and report unhandled without one. The shuffle choices report
        // false, so super also sees them. Refresh saves the scroll position before the list is
        // rebuilt.
        switch (id) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.shuffle_mode_off: {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.refresh: {
                saveListState();
                expandPlaylist();
                String eventName = eventName();
                String title = getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
            case R.id.share: {
                String description = "";
                // Share text prefers the service's now-playing text, skipped when it is the
                // no_track message, plus its current item's shareable uri. With no track in the
                // service it describes the list's selected row, and it falls back to the accent
                // display name when that yields nothing.
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        description = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null) {
                        if (item1.hasShareableUri()) {
                            if (description.length() > 0) {
                                description += " ";
                            }
                            description += item1.uri;
                        }
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    description = describeTrack(playlist.getCurrentItem());
                }
                if (description.length() == 0) {
                    description = getString(R.string.listening_to, ThemeColors.getDisplayName(this, accentColor));
                }
                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", description);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            default: {
                handled = false;
            }
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The scroll position is saved on every pause so refreshList can restore it.
        saveListState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Fills the info dialog from the stored fields each time it shows. Title, artist, album,
        // year, Shoutcast and description each hide their heading, divider and text when empty.
        // The description also restores the saved scroll offset after layout by posting to the
        // scroll view.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText((CharSequence) trackInfoTitle);
                    } else {
                        textView.setText((CharSequence) getString(R.string.track_has_no_title));
                    }
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText((CharSequence) trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                text = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText((CharSequence) trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                text = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText((CharSequence) trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText((CharSequence) trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                text = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText((CharSequence) trackInfoDescription);
                        text.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Starts the lookup for the row remembered in pendingTrackItem.
            final AudioItem audioItem = pendingTrackItem;
            if (audioItem == null) {
                // Without a pending item the dialog is closed, with a toast, on a later loop pass,
                // not while it is being prepared.
                if (handler != null) {
                    handler.post(new UnableToGetTrackInfoRunnable(this));
                }
            } else if (audioItem.source.isLiveStream()) {
                // Live streams query Shoutcast data by uri unless the uri matches lastFailedHtml,
                // in which case the dialog shows with empty info.
                if (hasNewHtml(audioItem.uri)) {
                    ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(new Radio192003_ShoutcastInfoCallback(this, audioItem));
                    currentTask = shoutcastTask;
                    shoutcastTask.execute(audioItem.uri);
                } else {
                    showTrackInfo(audioItem, ShoutcastInfo.empty());
                }
            } else {
                Radio192003_TrackInfoCallback receiver = new Radio192003_TrackInfoCallback(this, audioItem);
                // Asset tracks are read through a file descriptor, with the list's folder prefixed
                // when it is not empty; other tracks are looked up remotely by uri.
                if (audioItem.isAsset()) {
                    AssetTrackInfoTask assetTask = new AssetTrackInfoTask(receiver);
                    currentTask = assetTask;
                    try {
                        String path = audioItem.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        if (folder != null && !"".equals(folder)) {
                            path = folder + "/" + path;
                        }
                        AssetFileDescriptor afd = getAssets().openFd(path);
                        assetTask.execute(afd);
                    } catch (IOException e) {
                        // An asset that cannot be opened clears the lookup and shows the item's own
                        // fields.
                        e.printStackTrace();
                        currentTask = null;
                        pendingTrackItem = null;
                        if (handler != null) {
                            handler.post(new Radio192003_ShowTrackInfoRunnable(this, audioItem));
                        }
                    }
                } else {
                    RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(receiver);
                    currentTask = remoteTask;
                    remoteTask.execute(audioItem.uri);
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes are the menu groups 1 to 3, mapped to sound types 1, 2 and 4; 0 in the
        // first result means granted. The pending request is cleared in every case, including
        // codes passed to super.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setAsSound(pendingIndex, 1);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setAsSound(pendingIndex, 2);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setAsSound(pendingIndex, 4);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        pendingType = -1;
        pendingIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only for expandable lists: after an expansion the list is expanded again, after a save
        // it is reloaded with the 24-hour limit, and other statuses change nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio192003_PlaylistManager.getStatus(this);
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

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The scroll offset is read only while the info dialog shows; otherwise the last stored
        // value is kept in the fields.
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastFailedHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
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

    @Override
    protected void onStart() {
        super.onStart();
        // Binds only when no bind is active or pending, with the START action and player type 3.
        // Each receiver is registered once per start, and onStop unregisters and clears it.
        playerType = PodcastPreferences.getDefaultPlayMode(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("net.mivorio.dev622020.app687577.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("net.mivorio.dev622020.app687577.extra.PLAYER_TYPE", 3);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev622020.app687577.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev622020.app687577.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev622020.app687577.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev622020.app687577.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev622020.app687577.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev622020.app687577.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev622020.app687577.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev622020.app687577.Radio192003.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev622020.app687577.Radio192003.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev622020.app687577.Radio192003.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev622020.app687577.Radio192003.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev622020.app687577.Radio192003.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }
        // Uses the service reference still held from the last connection, since onStop does not
        // clear audioService.
        updateProgress();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Saves an expandable list unless the manager is already saving or expanding it.
        if (playlistExpandable && !Radio192003_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        // Unbinds if a bind was only requested, then clears both flags so onStart binds again.
        if (serviceBound || serviceBinding) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Cached views are dropped so they are looked up again, and the progress chain posted on
        // the time text is removed.
        trackTitleView = null;
        seekBar = null;
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressUpdater);
        }
        hideRefreshAction();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onToolbarSwatchReady(int toolbar, int accent) {
        // -1 means no toolbar color; a real one also colors the controls bar.
        if (toolbar != -1) {
            toolbarColor = toolbar;
            View controls = findViewById(R.id.music_controls);
            if (controls != null) {
                LinearLayout layout = (LinearLayout) controls;
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(accent);
    }

    /**
     * With -1 the base color comes from the toolbar theme attribute, and it is left unchanged if
     * the attribute does not resolve; otherwise the given accent is used. themeColor is that
     * theme's accent, with the base color as fallback. The base color tints the play, pause and
     * stop icons, the title and the time text.
     */
    private void applyToolbarColors(int accent) {
        if (accent == -1) {
            int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                defaultColor = ThemeUtils.getColor(ThemeUtils.getThemeStyle(this, themeResId));
            }
        } else {
            defaultColor = accent;
        }
        themeColor = defaultColor;
        int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            themeColor = ThemeUtils.getAccentColor(ThemeUtils.getThemeStyle(this, themeResId), defaultColor);
        }
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(defaultColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(defaultColor);
        }
        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setTrackTitle(String title) {
        // The text is stored even when no title view exists, so it still reaches the instance
        // bundle.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setTimeText(String time) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(time);
        }
    }

    /**
     * The pause button shows, in place of play, only when playing is reported and the service
     * plays this list.
     */
    private void updatePlayButtons(boolean playing) {
        boolean playActive = false;
        if (playing) {
            if (isPlayingCurrentPlaylist()) {
                playActive = true;
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playActive) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playActive) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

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
     * True only with a bound service and a shown list equal to the service's list.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    private boolean hasPhoneHardware() {
        // Devices without a telephony service count as phones; only PHONE_TYPE_NONE gives false.
        boolean hasPhone = true;
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null) {
            TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            if (telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                hasPhone = false;
            }
        }
        return hasPhone;
    }

    /**
     * Expands the refresh item's action view when the item exists; otherwise the request is kept
     * for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Called when a lookup ends. The lookup state is cleared at once, and the dialog switch is
     * posted to the handler. Identity with ShoutcastInfo.empty(), or null, means no stream data.
     * Otherwise the song title follows the item title after two line breaks, and the Shoutcast
     * text lists status, listeners, peak, maximum and bitrate, one per line. Artist, album and
     * year are blanked, and the dialog opens at the top.
     */
    void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo info) {
        currentTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    if (info == null || info == ShoutcastInfo.empty()) {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    } else {
                        String lineBreak = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = audioItem.title + lineBreak + lineBreak + info.getSongTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }
                        StringBuilder sb;
                        sb = new StringBuilder();
                        if (info.status != 0) {
                            sb.append(getString(R.string.metadata_status_online));
                        } else {
                            sb.append(getString(R.string.metadata_status_offline));
                        }
                        sb.append(lineBreak);
                        sb.append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners));
                        sb.append(lineBreak);
                        sb.append(getString(R.string.metadata_peak_listeners, info.peakListeners));
                        sb.append(lineBreak);
                        sb.append(getString(R.string.metadata_max_listeners, info.maxListeners));
                        sb.append(lineBreak);
                        sb.append(getString(R.string.metadata_bitrate, info.bitrate));
                        trackInfoShoutcast = sb.toString();
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewHtml(audioItem.uri);
                }
            });
        }
    }

    /** A track-info helper's lookup has ended: forget it. */
    void stopTrackInfoLookup() {
        // Clearing both fields leaves dialog 3's cancel listener with nothing to cancel.
        currentTask = null;
        pendingTrackItem = null;
    }

    /** A new track-info dialog opens scrolled to the top. */
    void updateTrackInfoText() {
        trackInfoScrollY = 0;
    }

    /** Nothing more to prepare before the track-info dialog shows. */
    void prepareTrackInfoDialog() {
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        // Fixed type label for analytics.
        String activityName = "Radio";
        return activityName;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // The analytics title is the activity's title string.
        String activityTitle = getString(R.string.Radio192003_activity_title);
        return activityTitle;
    }

    @Override
    protected void setContentView() {
        // Every part of this screen looks its views up in the audio_main layout.
        setContentView(R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability is decided by the shared helper with the "material" key.
        return parentChecker.isReachable(this, "material");
    }
}
