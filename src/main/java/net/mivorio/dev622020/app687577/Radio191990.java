/*
 * Shows a radio playlist as a list of rows and drives playback through a bound AudioService, with
 * an AudioCacheService for downloads and cached files. onStart binds the audio service and
 * registers receivers for playback, ringtone and playlist-manager broadcasts, and onStop undoes
 * each of these. The playlist comes from one of two places: it is built in place from resource
 * arrays, or it is loaded or expanded by Radio191990_PlaylistManager, whose broadcasts replace the
 * shared `playlist` field and pass it on to the service. Receivers, click handlers and the
 * progress runnable all read the same fields (`playlist`, `audioService`, the cached views) on the
 * main thread. Per-track context menu actions lead to permission prompts, sharing, cache commands
 * or a track-info lookup that ends in a dialog.
 */
package net.mivorio.dev622020.app687577;

import android.Manifest;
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
 * Takes row clicks and context-menu requests from PlaylistAdapter and clicks from the transport
 * buttons, so every user action arrives on this one instance.
 */
public class Radio191990 extends MivorioActivity implements PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener, View.OnClickListener {
    private static final String EVENT_NAME = "Radio";
    /**
     * Queued with the cache service each time that service connects.
     */
    private static final String CACHE_FILENAME = "Radio191990_cache.dat";
    /**
     * The one file name the playlist manager is given for load, save and expand requests, so all
     * three work on the same stored playlist.
     */
    private static final String PLAYLIST_FILENAME = "Radio191990_playlist.json";
    /**
     * 24 × 60 × 60 × 1000 ms. It is passed as the maximum age of the stored playlist on a normal
     * create and when onRestart finds the playlist saved.
     */
    private static final long TWENTY_FOUR_HOURS = 86400000L;

    private static boolean debugFlag = true;

    private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();

    /**
     * Name of the shared preferences file that holds the shuffle and repeat modes. It is separate
     * from getPreferences(), which savePlaybackState and refreshTrackList use for the list
     * position.
     */
    private static final String PREFS_NAME = "net.mivorio.dev622020.app687577.AudioActivity";
    /**
     * Keys written by savePlaybackState into the activity's private preferences. refreshTrackList
     * reads the list index back to restore the scroll position.
     */
    private static final String PLAY_STATE_LIST_INDEX = "listIndex";
    private static final String PLAY_STATE_PLAYER_STATE = "playerState";
    private static final String PLAY_STATE_CURRENT_TRACK = "currentTrack";
    /**
     * Holds ShuffleMode.name(). getPlaylistMode turns it back into an enum with valueOf, so the
     * stored text must match a constant name exactly.
     */
    private static final String PLAY_STATE_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PLAY_STATE_REPEAT_MODE = "REPEAT_MODE";

    /**
     * Bundle keys for the track-info dialog state, written in onSaveInstanceState and read in
     * onCreate.
     */
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String LAST_BAD_HTML = "LastBad7Html";

    /**
     * Bundle keys for the status text and the refresh-action flags, which must survive recreation
     * so the menu spinner and title come back as they were.
     */
    private static final String STATUS_TEXT = "StatusText";
    private static final String START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

    /**
     * The five actions the AudioServiceReceiver filter subscribes to in onStart. The receiver acts
     * on them only while isPlayingPlaylist() is true.
     */
    private static final String ACTION_STATE_CHANGED = "net.mivorio.dev622020.app687577.broadcast.STATE_CHANGED";
    private static final String ACTION_NOW_PLAYING_TEXT_CHANGED = "net.mivorio.dev622020.app687577.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String ACTION_POSITION_CHANGED = "net.mivorio.dev622020.app687577.broadcast.POSITION_CHANGED";
    private static final String ACTION_TRACK_CHANGED = "net.mivorio.dev622020.app687577.broadcast.TRACK_CHANGED";
    private static final String ACTION_ERROR = "net.mivorio.dev622020.app687577.broadcast.ERROR";

    /**
     * Serves as the inflated-id value for the control stub and as the "no item" id in
     * onContextItemSelected.
     */
    private static final int NO_ID = -1;
    /**
     * These values are used in three ways: as request codes for requestPermissions, as values of
     * pendingRequestType, and as the switch keys that map to RingtoneManager.TYPE_RINGTONE,
     * TYPE_NOTIFICATION or TYPE_ALARM.
     */
    private static final int PERMISSION_RINGTONE = 1;
    private static final int PERMISSION_NOTIFICATION = 2;
    private static final int PERMISSION_ALARM = 3;
    /**
     * Request code for the system write-settings screen. onActivityResult matches it before
     * retrying a pending set-as request.
     */
    private static final int WRITE_SETTINGS_REQUEST = 50;

    /**
     * Context menu group ids. Each item's id holds the row position, so onContextItemSelected
     * reads the group to choose the action and the id to choose the track.
     */
    private static final int GROUP_SET_RINGTONE = 1;
    private static final int GROUP_SET_NOTIFICATION = 2;
    private static final int GROUP_SET_ALARM = 3;
    private static final int GROUP_SHARE_TRACK = 4;
    private static final int GROUP_GET_TRACK_INFO = 6;
    private static final int GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int GROUP_DOWNLOAD_ONLY = 12;
    private static final int GROUP_CANCEL_DOWNLOAD = 13;
    private static final int GROUP_PLAY_TRACK = 14;
    private static final int GROUP_START_TRACK = 15;
    private static final int GROUP_PAUSE_TRACK = 16;
    private static final int GROUP_STOP_TRACK = 17;
    private static final int GROUP_RESET_PROGRESS = 18;
    private static final int GROUP_DELETE_CACHED_ITEM = 19;

    /**
     * Ids passed to showDialog. onCreateDialog builds the matching dialog and onPrepareDialog
     * fills it or starts the lookup.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Copy of the text last put in the title view. It is kept even when the view is missing, saved
     * across recreation, and compared with the no_track string to decide whether to blank the
     * title.
     */
    private String statusText;
    /**
     * -1 means not yet resolved. onCreate fills it from ThemeColors.getThemeId, and the share
     * fallbacks pass it to ThemeColors.getDisplayName.
     */
    int accentColor = -1;
    private int themeColor = -536870913;
    private int toolbarTint = -536870913;
    private int toolbarColor;

    /**
     * bindRequested becomes true as soon as bindService is called, while serviceBound becomes true
     * only once onServiceConnected runs. onStop unbinds when either is true, so a binding that was
     * requested but never connected is still released.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private AudioService audioService;
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder must be a ServiceBinder whose serviceRef holds the service. get() can
            // yield null, which the null checks below allow for.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            // Refreshes the controls first, so the title and time are right before any playlist is
            // swapped.
            updatePlaybackUi();

            // A service that is already paused on this playlist makes the time blink again. onStop
            // stopped the blink when the activity was last hidden.
            if (audioService != null && isPlayingPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // There are three cases. If the service holds a non-empty list that is the same
                // playlist, that instance is adopted so the current index and state come from the
                // service. If the service holds a different non-empty list, neither branch runs
                // and the service keeps its own. Otherwise the service is given ours.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // The adapter is pointed at the adopted instance so the row highlights
                        // follow the service's current track.
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) trackRecyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    // The service has no playlist or an empty one, so it takes this activity's
                    // list. Auto-play is turned off so the hand-over itself does not start sound.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // A refresh left pending starts the first track once the service is there. The
                // flag is then cleared so this happens only once.
                if (pendingPlaylistRefresh) {
                    playTrack(0);
                    pendingPlaylistRefresh = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * cacheHandle is dropped on disconnect. audioCacheService itself is left as it was and is only
     * null-checked elsewhere.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private CacheLoader cacheHandle;
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            // Runs on every connection, so each rebind queues CACHE_FILENAME with the service
            // again.
            audioCacheService.queueFile(CACHE_FILENAME);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheHandle = null;
        }
    };

    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Registered nowhere in this file. Its onReceive ignores every broadcast.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Cache broadcasts need no handling here.
        }
    }

    /**
     * Set from Playlist.isExpandable over the track type and file arrays. It decides whether
     * onCreate asks the manager to load or builds the list in place, whether onStop saves, and
     * whether onRestart reloads.
     */
    private boolean playlistExpandable;

    /**
     * Brings cache entries in line with the playlist and the audio service on a background thread,
     * and returns whether any entry changed. onPostExecute then redraws the list on the main
     * thread. It reads the activity's fields directly through `activity`, so those fields must
     * stay in place while it runs.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {
        Radio191990 activity;

        @Override
        protected final Boolean doInBackground(Object... target) {
            boolean hasChanged;
            // Both the playlist and the cache service are needed. Without either, the task reports
            // no change.
            if (activity.playlist != null && activity.audioCacheService != null) {
                String uri;
                AudioItem currentItem;
                boolean itemMatches;

                // The two cache preferences are read once per run and apply to every track in the
                // loop.
                final boolean hasCache = CachePreferences.isCacheEnabled();
                final boolean autoDownload = CachePreferences.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // When the service is playing a different playlist, currentItem becomes
                    // AudioItem.empty(), so no track in this list counts as current.
                    boolean playlistMatches = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    currentItem = playlistMatches ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();
                    hasChanged = false;
                    // The loop checks isCancelled() before each track. A cancelled run stops
                    // early, and hasChanged keeps whatever was found up to that point.
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem track = activity.playlist.getItem(index);
                        if (track != null) {
                            uri = track.uri;
                            itemMatches = track.isSameAs(currentItem);

                            if (activity.audioCacheService.contains(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A completed entry is marked not completed when caching is turned
                                // off or its file no longer exists, so the row no longer claims a
                                // cached copy.
                                if (cacheItem.completed) {
                                    if (!hasCache || !activity.isCachedFileAvailable(uri)) {
                                        activity.audioCacheService.setCompleted(uri, false);
                                        hasChanged = true;
                                    }
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;

                                // With auto-download on, a queued entry starts downloading only if
                                // the track is downloadable and is not a live stream. The two
                                // false arguments match the download-only path in
                                // onContextItemSelected.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (track.isDownloadable() && !track.source.isLiveStream()) {
                                        activity.audioCacheService.download(track.uri, false, false);
                                    }
                                }
                                else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    // An entry still marked playing or streaming that is not the
                                    // service's current track is set to STOPPED. This clears stale
                                    // indicators left by an earlier track.
                                    if (!playlistMatches || !itemMatches) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        hasChanged = true;
                                    }
                                }
                            }

                            // The service's current track gets its status from the service:
                            // STREAMING or PLAYING while playing, PAUSED while paused. A stopped
                            // current track is left as it is here.
                            if (playlistMatches && itemMatches) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        hasChanged = true;
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        hasChanged = true;
                                    }
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    hasChanged = true;
                                }
                            }
                        }
                    }

                }
                else {
                    // Without an audio service there is no current track to compare, so only the
                    // completed-file check runs.
                    int count = activity.playlist.size();
                    hasChanged = false;
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem track = activity.playlist.getItem(index);
                        if (track != null) {
                            uri = track.uri;
                            if (activity.audioCacheService.contains(uri) && activity.audioCacheService.getItem(uri).completed) {
                                if (!hasCache || !activity.isCachedFileAvailable(uri)) {
                                    activity.audioCacheService.setCompleted(uri, false);
                                    hasChanged = true;
                                }
                            }
                        }
                    }
                }
            }
            else {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.audioCacheService;
                }
                hasChanged = false;
            }

            return new Boolean(hasChanged);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean hasChanged) {
            // The list is redrawn only when the run finished, found a change, and the view still
            // exists.
            if (!isCancelled() && hasChanged && activity.trackRecyclerView != null) {
                RecyclerView.Adapter adapter = activity.trackRecyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Reference to a running sync task. onStop cancels it and clears it.
     */
    CacheSyncTask cacheSyncTask;

    /**
     * Turns audio-service broadcasts into UI updates.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts about another playlist are ignored, so its state never shows on these
            // controls.
            if (isPlayingPlaylist()) {
                String stateExtra;
                AudioService.PlaybackState playbackState;
                if (ACTION_STATE_CHANGED.equals(action)) {
                    stateExtra = intent.getStringExtra("net.mivorio.dev622020.app687577.extra.STATE");
                    intent.getIntExtra("net.mivorio.dev622020.app687577.extra.PLAYER_TYPE", 0);

                    // valueOf needs the STATE extra to be the exact name of a PlaybackState
                    // constant. A missing extra or an unknown name throws here.
                    playbackState = AudioService.PlaybackState.valueOf(stateExtra);
                    switch (playbackState) {
                        // While a track prepares, the title is taken from the service, the pause
                        // button is shown, the blink stops with the time left visible, and the
                        // progress resets to zero.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }

                            updatePlayPauseButtons(true);

                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if (progressBar != null) {
                                progressBar.setProgress(0);
                            }
                            setCurrentTimeText(ZERO_TIME);
                            break;

                        case Stopped:
                            // onStop sets progressBar to null, so the seek bar is looked up again
                            // before it is reset.
                            if (progressBar == null) {
                                progressBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (progressBar != null) {
                                progressBar.setProgress(0);
                            }

                            setCurrentTimeText(ZERO_TIME);
                            updatePlayPauseButtons(false);

                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            // On stop the title is blanked, unless it already shows the no_track
                            // text.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;

                        // Paused shows the play button and starts the time blink. Every other
                        // state stops the blink.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                            break;

                        case Playing:
                            updatePlaybackUi();
                            updatePlayPauseButtons(true);
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;

                        default:
                            break;
                    }

                    // update list
                    RecyclerView.Adapter adapter = trackRecyclerView.getAdapter();
                    // Runs after every state change so row indicators (playing, paused, stopped)
                    // follow the service.
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                } else if (ACTION_POSITION_CHANGED.equals(action)) {
                    if (progressBar != null) {
                        // The SEEK_POSITION extra is used as both the seek bar progress and the
                        // time text, in the same units that TimeFormatter formats. A missing extra
                        // counts as 0.
                        int currentPosition = intent.getIntExtra("net.mivorio.dev622020.app687577.extra.SEEK_POSITION", 0);
                        progressBar.setProgress(currentPosition);
                        setCurrentTimeText(formatTime(currentPosition));
                    }
                    else {
                        int currentPosition = intent.getIntExtra("net.mivorio.dev622020.app687577.extra.SEEK_POSITION", 0);
                        setCurrentTimeText(formatTime(currentPosition));
                    }
                } else if (ACTION_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
                    String nowPlayingText = intent.getStringExtra("net.mivorio.dev622020.app687577.extra.NOW_PLAYING_TEXT");
                    // An empty or missing text becomes the no_track string. A non-empty text that
                    // arrives while the service is stopped is blanked instead, unless the title
                    // already reads no_track. For example, "Song" arriving while stopped with the
                    // title "Song" leaves "" in the title.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    }
                    else {
                        if (audioService != null) {
                            if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                                if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                    nowPlayingText = "";
                                }
                            }
                        }
                    }
                    setTrackTitle(nowPlayingText);
                } else if (!ACTION_TRACK_CHANGED.equals(action) && ACTION_ERROR.equals(action)) {
                    // An error message replaces the title. Track-change broadcasts take no action
                    // in this receiver.
                    String errorMsg = intent.getStringExtra("net.mivorio.dev622020.app687577.extra.ERROR_MESSAGE");
                    if (errorMsg != null) {
                        setTrackTitle(errorMsg);
                    }
                }
            }
        }
    }
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Registered in onStart for the two SetRingtoneService results. Neither result changes
     * anything here.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Neither result needs handling here.
            if ("net.mivorio.dev622020.app687577.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("net.mivorio.dev622020.app687577.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Handles the playlist manager's load, expand, save and error broadcasts. The load and expand
     * results replace `playlist` with the manager's current playlist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            Playlist.RepeatMode repeatMode;

            Playlist.ShuffleMode shuffleMode;

            if ("net.mivorio.dev622020.app687577.Radio191990.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before `playlist` is replaced. It is true when the service has no
                // playlist or holds the same playlist as the old one, which decides whether the
                // service is given the new list afterwards.
                boolean playlistMatchesService = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                // A loaded playlist keeps the old playlist's repeat mode (off without one) and
                // gets the current shuffle mode, whatever it was saved with.
                repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

                shuffleMode = getPlaylistMode();

                // The manager publishes its result through a static slot. A null result leaves the
                // current playlist as it was.
                Playlist loadedPlaylist = Radio191990_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The order matters here. The service's index and state are copied onto the
                    // new list first, then the adapter is repointed and scrolled, then the list is
                    // sent back to the manager to be saved.
                    syncPlaylistWithService(playlist);

                    refreshTrackList();
                    savePlaylist();

                    if (playlistMatchesService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();

                    // Same step as in onServiceConnected: a paused service on this playlist makes
                    // the time blink again.
                    if (audioService != null && isPlayingPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            }
            else if ("net.mivorio.dev622020.app687577.Radio191990.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The stored playlist could not be loaded, so a fresh expansion from resources is
                // requested.
                reloadPlaylist();
            }
            else if ("net.mivorio.dev622020.app687577.Radio191990.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same replacement as for a loaded playlist, except that no save is sent.
                // reloadPlaylist already asked the manager to save after expanding.
                boolean playlistMatchesService = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

                shuffleMode = getPlaylistMode();

                Playlist loadedPlaylist = Radio191990_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylistWithService(playlist);

                    refreshTrackList();

                    if (playlistMatchesService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // Runs even when the manager had no playlist, so the refresh spinner always stops
                // after an expansion.
                collapseRefreshAction();
            }
            else if (!"net.mivorio.dev622020.app687577.Radio191990.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "net.mivorio.dev622020.app687577.Radio191990.PlaylistManager.broadcast.ERROR".equals(action)) {
                PlaylistStatus status;

                // Only the ERROR_EXPANDING status matters: it stops the spinner. A missing status
                // is ignored, and an unknown one makes valueOf throw.
                String statusString = intent.getStringExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            collapseRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Hands the new playlist to the service, keeping the service's current track and state.
    private void syncPlaylistWithService(Playlist newPlaylist) {
        // Does nothing without a bound service or a new list.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // Callers assign `playlist` before calling this method, so this compares the
                // service's list with the new list. If the service holds the very same list, only
                // the state is copied. If it holds an unrelated playlist, the method returns and
                // the service keeps its own.
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // The service's index is kept when it still points at the service's current
                    // item. Otherwise the current item is searched for in the new list, first as
                    // an item and then by URI. For example, an index of -1 with the current item
                    // at position 2 of the new list gives 2.
                    int newIndex = servicePlaylist.getCurrentIndex();
                    if (newIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(newIndex), audioService.getCurrentItem())) {
                        AudioItem track = audioService.getCurrentItem();
                        if (track != null) {
                            newIndex = newPlaylist.indexOf(track);
                            if (newIndex == -1) {
                                newIndex = newPlaylist.indexOfUri(track.uri);
                            }
                        }
                        else {
                            newIndex = -1;
                        }
                    }

                    // An index of -1 or one out of range leaves the new list's own index
                    // unchanged.
                    if (newPlaylist.isValidIndex(newIndex)) {
                        newPlaylist.setCurrentIndex(newIndex);
                    }
                }

                // The new list takes the service's playback state so rows and saved state match
                // what is audible.
                newPlaylist.playbackState = audioService.getState();
            }

            // Reached whenever a service is bound, including when it had no playlist before, so
            // the service always ends up holding the new list.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * The one playlist shown in the list. PlaylistManagerReceiver or onServiceConnected can
     * replace it, and it is shared with the adapter and usually with the service.
     */
    private Playlist playlist;
    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType playbackMode = PlayerType.STREAM;

    /**
     * View references are looked up lazily. onStop sets progressBar and trackTitleView to null, so
     * later calls look them up again.
     */
    private SeekBar progressBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private MenuItem refreshMenuItem;

    /**
     * A single Toast reused by showToast, so a new message replaces the text of the previous one.
     */
    private Toast toast = null;
    /**
     * Set when expandRefreshAction runs before the menu item exists. onCreateOptionsMenu then
     * expands the spinner, and the flag is saved across recreation.
     */
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    /**
     * When true, the first track starts once both a playlist and a service are present. Both
     * consumers clear it after acting.
     */
    private boolean pendingPlaylistRefresh;

    private boolean retainingInstance;

    /**
     * A set-as request waiting on a permission or the settings screen. -1 in either field means
     * nothing is pending, and every outcome resets both.
     */
    private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;

    /**
     * The item whose info is being fetched. It is saved in the bundle so a lookup in progress
     * restarts after recreation.
     */
    AudioItem pendingTrackInfoItem;
    Cancellable trackInfoTask;
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Text shown in the track-info dialog. It is saved across recreation so the dialog can be
     * rebuilt without fetching again.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * Compared with a URI in hasNewHtml. volatile means every read sees the latest write from any
     * thread.
     */
    volatile String lastBadHtml;

    /**
     * With these three false, onCreateTrackContextMenu adds no set-as entries and
     * onContextItemSelected ignores those groups. Only sharing is on.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareOnActionBar = true;

    /**
     * Created while the activity is constructed, so posted runnables run on the main thread and
     * may touch views.
     */
    private final Handler handler = new Handler();

    private boolean blinkVisible = false;
    /**
     * Each tick flips the time view's visibility. Starting from false, the first tick hides the
     * time and the next one shows it, which gives the blink while paused.
     */
    private RepeatingTask blinkTimer = new RepeatingTask(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Updates the seek bar and time once, then posts itself again one second later while the
     * service is still playing. The updates stop by themselves once playback ends.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (progressBar != null) {
                    int currentTime = audioService.getPosition();
                    // A position of -1 shows ZERO_TIME. The seek bar is still given -1 unchanged.
                    if (currentTime != -1) {
                        progressBar.setProgress(currentTime);
                        setCurrentTimeText(formatTime(currentTime));
                    }
                    else {
                        progressBar.setProgress(currentTime);
                        setCurrentTimeText(ZERO_TIME);
                    }

                    if (audioService.isPlaying()) {
                        progressBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    int currentTime = audioService.getPosition();
                    if (currentTime != -1) {
                        setCurrentTimeText(formatTime(currentTime));
                    }
                    else {
                        setCurrentTimeText(ZERO_TIME);
                    }

                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };
    private static final String ZERO_TIME = "0:00";

    /**
     * All time text goes through TimeFormatter, so changing the display format takes one edit
     * there.
     */
    private static String formatTime(int time) {
        return TimeFormatter.format(time);
    }

    /**
     * Returns true only with a bound cache service, a non-empty URI, and a file at the path the
     * service gives for that URI.
     */
    private boolean isCachedFileAvailable(String uri) {
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getPath(uri)).exists();
    }

    /**
     * Builds share text from the track's fields. Album, artist and year that are present go in
     * brackets in that order, separated by commas, and a shareable URI is appended after a space.
     * For example, title "Song", album "A" and year "1999" give "Song (A, 1999)". A track with no
     * title uses its URI alone.
     */
    private String buildNowPlayingText(AudioItem track) {
        String nowPlayingText = "";
        if (track != null) {
            String title = track.title;
            if (title != null && title.length() > 0) {
                nowPlayingText += title;

                String album = track.album;
                String artist = track.artist;
                String year = track.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                boolean appended = false;
                if (hasAlbum || hasArtist || hasYear) {
                    nowPlayingText += " (";
                    appended = true;

                    if (hasAlbum) {
                        nowPlayingText += album;

                        if (hasArtist) {
                            nowPlayingText += ", " + artist;
                        }

                        if (hasYear) {
                            nowPlayingText += ", " + year;
                        }
                    }
                    else if (hasArtist) {
                        nowPlayingText += artist;

                        if (hasYear) {
                            nowPlayingText += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        nowPlayingText += year;
                    }
                }

                if (appended) {
                    nowPlayingText += ")";
                }

                if (track.hasShareableUri()) {
                    nowPlayingText += (nowPlayingText.length() > 0 ? " " : "") + track.uri;
                }
            }
            else {
                String filename = track.uri;
                if (filename != null && filename.length() > 0) {
                    title = track.uri;
                    nowPlayingText = title;
                }
            }
        }

        // Every result goes through the listening_to format string, including an empty body for a
        // null track.
        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * This gets called after the user has responded to our request for permission.
     * @param requestCode     code to distinguish the result
     * @param permissions     the permissions we asked for
     * @param grantResults    the results
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Each known code acts only when the first result is a grant, using the track index stored
        // before the prompt. Unknown codes go to the superclass.
        boolean permissionGranted;
        switch (requestCode) {
            case PERMISSION_RINGTONE:
                permissionGranted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;

                if (permissionGranted) {
                    setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case PERMISSION_NOTIFICATION:
                permissionGranted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;

                if (permissionGranted) {
                    setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case PERMISSION_ALARM:
                permissionGranted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;

                if (permissionGranted) {
                    setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Cleared for every request code, so a later result cannot act on a stale track.
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Stores the request so that a dialog, a permission result or the settings screen can finish
     * it later. Without the storage permission it asks at once, or first shows a rationale dialog
     * when Android suggests one. With the permission granted it sets the sound straight away.
     */
    private void requestSetAs(int requestType, int trackIndex) {
        pendingRequestType = requestType;
        pendingTrackIndex = trackIndex;

        int hasPermission = android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (hasPermission != PackageManager.PERMISSION_GRANTED) {
            boolean shouldShow = ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);

            if (!shouldShow) {
                // requestType is used as the request code so onRequestPermissionsResult can tell
                // which sound type to set.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestType);
            }
            else {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio191990.this,
                                                (new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}),
                                                pendingRequestType);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // fall through
                                    default:
                                        // Cancel, any other button and dismissing the dialog all
                                        // drop the pending request.
                                        pendingRequestType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            }
        }
        else {
            // The permission is already granted. Unknown request types do nothing, and the pending
            // state is cleared either way.
            switch (requestType) {
                case PERMISSION_RINGTONE:
                    setItemAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case PERMISSION_NOTIFICATION:
                    setItemAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case PERMISSION_ALARM:
                    setItemAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            pendingRequestType = -1;
            pendingTrackIndex = -1;
        }
    }

    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony. Only PHONE_TYPE_NONE means the
        // device cannot take calls.
        return manager == null ? true : manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void setTrackTitle(String title) {
        // Stored even when the view is missing, so onSaveInstanceState can keep the text and the
        // stopped-state checks can compare against it.
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    protected RecyclerView trackRecyclerView;
    protected LinearLayoutManager trackLayoutManager;

    @Override
    public void onTrackClick(int track) {
        // Negative positions are ignored.
        if (track >= 0) {
            playTrack(track);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    private void collapseRefreshAction() {
        // Clears the deferred flag in every case, so a later menu creation does not show the
        // spinner again.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    private void expandRefreshAction() {
        // Before the options menu exists, the expand is only recorded. onCreateOptionsMenu
        // performs it when the item appears.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    // Refreshes the controls from the bound service's state.
    private void updatePlaybackUi() {
        // Does nothing unless a service is bound and it is playing this activity's playlist.
        if (audioService != null) {
            if (isPlayingPlaylist()) {
                if (audioService.hasTrack()) {
                    // The title is taken from the service only when no view is cached. playTrack
                    // clears the cached view so that the next call here sets the new title.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        setCurrentTimeText(formatTime(currentPosition));
                    }
                    else {
                        setCurrentTimeText(ZERO_TIME);
                    }

                    // Removing the callback before posting leaves at most one progress update
                    // waiting.
                    if (audioService.isPlaying() && currentTimeView != null) {
                        currentTimeView.removeCallbacks(progressUpdater);
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    setCurrentTimeText(ZERO_TIME);
                }

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // The pause button shows only while playing this activity's playlist. Otherwise the play
        // button shows, even if another playlist is playing.
        boolean isActive = isPlaying && isPlayingPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isActive) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isActive) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;

    private void savePlaybackState() {
        if (trackLayoutManager != null) {
            // Saves the first fully visible row. When no row is fully visible (NO_POSITION) it
            // saves 0, and refreshTrackList scrolls back there.
            int index = trackLayoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putInt(PLAY_STATE_LIST_INDEX, index);
                    if (playlist != null) {
                        editor.putString(PLAY_STATE_PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(PLAY_STATE_CURRENT_TRACK, playlist.getCurrentIndex());
                    }

                    // commit() writes synchronously, so the values are on disk before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    private void applyThemeColor(int color) {
        // -1 asks for the colour of the toolbar theme. If the theme attribute cannot be resolved,
        // themeColor keeps its previous value.
        if (color == -1) {
            int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                themeColor = ThemeUtils.getColor(ThemeUtils.getThemeStyle(this, toolbarTheme));
            }
        }
        else {
            themeColor = color;
        }

        toolbarTint = themeColor;

        // The toolbar tint starts as the theme colour and is replaced by the theme's accent colour
        // when the toolbar theme resolves.
        int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            toolbarTint = ThemeUtils.getAccentColor(ThemeUtils.getThemeStyle(this, toolbarTheme), themeColor);
        }

        // Tints every control that exists. Missing views are skipped, so the method is safe to
        // call before or after the controls are inflated.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }

        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private boolean isPlayingPlaylist() {
        // True only when a service is bound and it holds the same playlist as this activity.
        // Receivers and controls use this test to decide whether service events concern them.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Radio191990_activity_title);

        // Inflates the radio controls into the stub. NO_ID leaves the inflated root's own id in
        // place. A null result hides the stub.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            viewStub.setInflatedId(NO_ID);
            View view = viewStub.inflate();
            if (view == null) {
                viewStub.setVisibility(View.GONE);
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

        trackRecyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets the list skip re-measuring itself when the adapter data changes.
        trackRecyclerView.setHasFixedSize(true);

        trackLayoutManager = new LinearLayoutManager(this);
        trackRecyclerView.setLayoutManager(trackLayoutManager);

        if (accentColor == -1) {
            accentColor = ThemeColors.getThemeId(this);
        }

        boolean reloadFromRestart = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML);
            // A saved pending item, or a dialog that was showing, marks this as a restart. The
            // stored playlist is then loaded with no age limit so the dialog's data can be shown
            // again.
            pendingTrackInfoItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            if (pendingTrackInfoItem != null) {
                reloadFromRestart = true;
            }
            else {
                reloadFromRestart = showingTrackInfo;
            }

            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }

        pendingPlaylistRefresh = false;
        // The manager is idle. An expandable playlist is loaded from its file: normally with a
        // 24-hour maximum age, but with 0 when track info is being restored. A non-expandable
        // playlist is built directly from the resource arrays and shown at once.
        if (!Radio191990_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio191990_track_types, R.array.Radio191990_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(!showingTrackInfo && !reloadFromRestart ? TWENTY_FOUR_HOURS : 0L);
            }
            else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio191990/radio_playlist_687577_622020_191990";
                Playlist.PlaylistExpander trackExpander = expander.withResources(this, R.array.Radio191990_track_files,
                        R.array.Radio191990_track_titles, R.array.Radio191990_track_descriptions,
                        R.array.Radio191990_track_types);
                // The built list starts with the saved shuffle mode and repeat turned off.
                trackExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                trackExpander.shuffleMode = getPlaylistMode();
                trackExpander.repeatMode = Playlist.RepeatMode.OFF;
                trackExpander.ownerClassName = getClass().getName();
                playlist = trackExpander.build();

                refreshTrackList();
            }
        }
        else {
            // The manager is busy, so the broadcast will deliver the playlist. On a fresh start
            // the flags are computed here; after recreation the bundle values are kept. An
            // expansion in progress shows the spinner.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio191990_track_types, R.array.Radio191990_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Radio191990_PlaylistManager.isExpanding(this)) {
                expandRefreshAction();
            }
        }

        // The hardware volume keys control the music stream while this screen is visible.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Colours the controls from the toolbar theme until a swatch colour arrives through
        // onToolbarSwatchReady.
        applyThemeColor(-1);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // With shareOnActionBar on, share is always shown on the action bar with its icon. With it
        // off, the item is removed.
        if (shareOnActionBar) {
            MenuItem actionItem = menu.findItem(R.id.share);
            if (actionItem != null) {
                actionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (actionItem != null) {
                    actionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    actionItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item stays only when a refresh action is needed. Its reference is kept so
        // expandRefreshAction and collapseRefreshAction can reach it, and a deferred expand runs
        // here.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                expandRefreshAction();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handledLocally = false;
        int id = item.getItemId();
        switch(id) {
            case R.id.refresh:
                // The list position and playback state are saved before the reload replaces the
                // playlist.
                savePlaybackState();
                reloadPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handledLocally = true;
                break;

            case R.id.share:
                String nowPlayingText = "";
                // Share text prefers the service's track: its now-playing text (skipped when it is
                // the no_track string) followed by any shareable URI. Without a service track it
                // falls back to the playlist's current item. If still empty, it shares the display
                // name from ThemeColors.
                if (audioService != null && audioService.hasTrack()) {
                    String trackName = audioService.getNowPlayingText();
                    if (trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, trackName);
                    }

                    AudioItem trackInfo = audioService.getCurrentItem();
                    if (trackInfo != null && trackInfo.hasShareableUri()) {
                        nowPlayingText += (nowPlayingText.length() > 0 ? " " : "") + trackInfo.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem track = playlist.getCurrentItem();
                    nowPlayingText = buildNowPlayingText(track);
                }

                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to, ThemeColors.getDisplayName(this, accentColor));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);

                startActivity(shareIntent);
                handledLocally = true;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handledLocally = true;
                break;

            // The shuffle items leave handledLocally false, so the superclass also receives them.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.repeat_mode_off:
                // The repeat items are handled only when a playlist exists.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handledLocally = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handledLocally = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handledLocally = true;
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    // Stopping goes through startService with the service's stop action, like the
                    // stop button.
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());

                    startService(intent);
                }
                handledLocally = true;
                break;

            default:
                break;
        }

        return handledLocally || super.onOptionsItemSelected(item);
    }

    @Override
    public String[] getParentClassNamesArray() {
        Resources resources = getResources();
        // The parent activities are listed in a string-array resource.
        return resources.getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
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
    protected boolean isParentReachable() {
        // Delegates to the shared static ActivityHelper with the "material" argument.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                // Play hands the playlist to the service and sends the play action with the
                // current index, or 0 without a playlist. Nothing happens before the service is
                // bound.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());

                    intent.putExtra("net.mivorio.dev622020.app687577.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("net.mivorio.dev622020.app687577.extra.PLAYER_TYPE", 3);

                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());

                    startService(intent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());

                    startService(intent);
                }
            }
            else if (id == R.id.prev) {
                // Previous and next go to the service when it is playing this playlist. Otherwise
                // only the local list's index moves and the rows are redrawn. Without any playlist
                // a toast explains.
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getPrevAction(),
                            null, this, audioService.getClass());

                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = trackRecyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());

                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = trackRecyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // SEQUENTIAL switches to SHUFFLE, and any other mode switches to SEQUENTIAL.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. It starts from OFF
                // when there is no playlist.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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

                    default:
                        break;
                }
            }
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        // The mode is written to the local list, to the service's list and to preferences, so
        // getPlaylistMode and later rebuilt playlists pick it up. Menu callers pass null, which
        // shows no toast.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }

        SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(PLAY_STATE_PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // The service gets the mode through setRepeatMode, the local list directly, and
        // preferences by its name.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(PLAY_STATE_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void showToast(String message) {
        // Empty or null messages are ignored. The Toast is created once and its text replaced on
        // each call.
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void setCurrentTimeText(String time) {
        // onStop keeps currentTimeView, so it is usually found only once.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handledLocally = true;

        int id = item.getItemId();
        AudioItem track;

        // The item id is the row position, as set in onCreateTrackContextMenu. Items with NO_ID
        // and unknown groups go to the superclass.
        if (id != NO_ID) {
            int groupId = item.getGroupId();
            switch (groupId) {
                case GROUP_SET_RINGTONE:
                    if (ringtoneEnabled) {
                        // Without permission to change system settings, the settings dialog runs
                        // first. onActivityResult then continues with requestSetAs.
                        if (canWriteSettings()) {
                            requestSetAs(PERMISSION_RINGTONE, id);
                        }
                        else {
                            showWriteSettingsDialog(PERMISSION_RINGTONE, id);
                        }
                    }
                    break;

                case GROUP_SET_NOTIFICATION:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestSetAs(PERMISSION_NOTIFICATION, id);
                        }
                        else {
                            showWriteSettingsDialog(PERMISSION_NOTIFICATION, id);
                        }
                    }
                    break;

                case GROUP_SET_ALARM:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestSetAs(PERMISSION_ALARM, id);
                        }
                        else {
                            showWriteSettingsDialog(PERMISSION_ALARM, id);
                        }
                    }
                    break;

                case GROUP_SHARE_TRACK:
                    if (shareEnabled) {
                        String nowPlayingText;
                        Intent shareIntent = null;

                        if (playlist != null) {
                            // Shares one row's text. An invalid position shows an error toast and
                            // no share starts.
                            track = playlist.getItem(id);
                            if (track != null) {
                                nowPlayingText = buildNowPlayingText(track);
                                if (nowPlayingText.length() == 0) {
                                    nowPlayingText = getString(R.string.listening_to, ThemeColors.getDisplayName(this, accentColor));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;

                case GROUP_GET_TRACK_INFO:
                    if (playlist != null) {
                        track = playlist.getItem(id);
                        if (track != null) {
                            // Stores the item and opens the progress dialog. onPrepareDialog
                            // starts the actual lookup.
                            track.source.isLiveStream();
                            pendingTrackInfoItem = track;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;

                case GROUP_DOWNLOAD_AND_PLAY:
                    if (playlist != null) {
                        AudioItem cacheTrack = playlist.getItem(id);
                        if (cacheTrack != null) {
                            // Only downloadable, non-live tracks download. A bound cache service
                            // is called directly; otherwise the same request goes as a DOWNLOAD
                            // intent whose AUTOPLAY extra mirrors the third argument.
                            if (cacheTrack.isDownloadable() && !cacheTrack.source.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(cacheTrack.uri, false, true);
                                }
                                else {
                                    Intent intent = new Intent("net.mivorio.dev622020.app687577.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("net.mivorio.dev622020.app687577.extra.FROM_URI", cacheTrack.uri);
                                    intent.putExtra("net.mivorio.dev622020.app687577.extra.AUTOPLAY", true);

                                    startService(intent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }
                    break;

                case GROUP_DOWNLOAD_ONLY:
                    if (playlist != null) {
                        AudioItem cacheTrack = playlist.getItem(id);
                        if (cacheTrack != null) {
                            if (cacheTrack.isDownloadable() && !cacheTrack.source.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(cacheTrack.uri, false, false);
                                }
                                else {
                                    Intent intent = new Intent("net.mivorio.dev622020.app687577.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("net.mivorio.dev622020.app687577.extra.FROM_URI", cacheTrack.uri);
                                    intent.putExtra("net.mivorio.dev622020.app687577.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;

                case GROUP_CANCEL_DOWNLOAD:
                    // Cancelling needs the bound cache service. Without it the item is ignored.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem cacheTrack = playlist.getItem(id);
                        if (cacheTrack != null) {
                            audioCacheService.cancelDownload(cacheTrack.uri);
                        }
                    }
                    break;

                case GROUP_PLAY_TRACK:
                    // Both the play and start groups call playTrack with the row position.
                    playTrack(id);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case GROUP_START_TRACK:
                    playTrack(id);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case GROUP_PAUSE_TRACK:
                    if (audioService != null && playlist != null) {
                        // Pause and stop act only when the row is the service's current track in
                        // this same playlist. Other rows are ignored.
                        boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id);
                        if (isCurrent) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);

                            Intent intent = new Intent(audioService.getPauseAction(),
                                    null, this, audioService.getClass());

                            startService(intent);
                        }
                    }
                    break;

                case GROUP_STOP_TRACK:
                    if (audioService != null && playlist != null) {
                        boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id);
                        if (isCurrent) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);

                            Intent intent = new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass());

                            startService(intent);
                        }
                    }
                    break;

                case GROUP_RESET_PROGRESS:
                    if (audioService != null && playlist != null) {
                        // For the service's current track, the service position and the cached
                        // progress both reset. For any other row, only the cached progress resets,
                        // and only when the cache service is bound. The rows are redrawn when
                        // something changed.
                        boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id);
                        boolean stateUpdated = false;
                        if (isCurrent) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.resetPosition();

                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(id), 0);
                            }
                            stateUpdated = true;
                        }
                        else {
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(id), 0);
                                stateUpdated = true;
                            }
                        }

                        if (stateUpdated) {
                            RecyclerView.Adapter adapter = trackRecyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case GROUP_DELETE_CACHED_ITEM:
                    if (playlist != null) {
                        AudioItem cacheTrack = playlist.getItem(id);
                        if (cacheTrack != null) {
                            if (audioCacheService != null) {
                                // Deletes through the bound cache service, or through a DELETE
                                // intent when it is not bound.
                                audioCacheService.deleteFile(cacheTrack.uri);
                            }
                            else {
                                String uri = cacheTrack.uri;
                                Intent intent = new Intent("net.mivorio.dev622020.app687577.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("net.mivorio.dev622020.app687577.extra.FROM_URI", uri);
                                startService(intent);
                            }
                        }
                    }
                    break;

                default:
                    handledLocally = false;
                    break;
            }
        }
        else {
            handledLocally = false;
        }

        return handledLocally || super.onContextItemSelected(item);
    }

    private String getSoundTypeName(int type) {
        // Accepts only the three RingtoneManager types used here. Any other value throws
        // IllegalArgumentException.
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

    private void setItemAsSound(int trackIndex, int type) {
        // The checks run in this order: external storage mounted, playlist present, valid index,
        // not a live stream, and telephony available when setting a ringtone. Each failure shows
        // its own toast. On success, SetRingtoneService receives the item, the playlist folder and
        // the type.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            AudioItem item = null;
            if (playlist != null) {
                item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (item != null) {
                    if (!item.source.isLiveStream()) {
                        if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("net.mivorio.dev622020.app687577.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("net.mivorio.dev622020.app687577.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("net.mivorio.dev622020.app687577.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                        else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        AudioItem track;

        // Adds entries only for a valid position. Each uses the row position as its item id, which
        // onContextItemSelected reads back. Track info appears only when the item exists.
        if (playlist != null && playlist.isValidIndex(position)) {
            track = playlist.getItem(position);
            if (track != null) {
                menu.setHeaderTitle(track.title);
                menu.add(GROUP_GET_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(GROUP_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(GROUP_SET_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(GROUP_SET_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(GROUP_SHARE_TRACK, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Plays the selected track in the audio service.
     *
     * @param trackIndex    track index in the current playlist.
     */
    private void playTrack(int trackIndex) {
        // The local index moves even when the service is missing, so the list highlight follows
        // the tap.
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) trackRecyclerView.getAdapter();
        // The track is looked up through the adapter, so an adapter that has not been created yet
        // means nothing plays.
        AudioItem track = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (track != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());

                intent.putExtra("net.mivorio.dev622020.app687577.extra.TRACK_INDEX", trackIndex);

                startService(intent);

                // Cleared so the next updatePlaybackUi takes the new title from the service.
                trackTitleView = null;

                // An unbound service is bound with the same play intent. Its connection callback
                // then refreshes the UI; otherwise the UI is refreshed at once.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    updatePlaybackUi();
                }
            }
        }
    }

    private void savePlaylist() {
        Intent intent = new Intent("net.mivorio.dev622020.app687577.Radio191990.PlaylistManager.action.SAVE", null,
                this, Radio191990_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The manager saves the playlist found in its static slot, so the slot is filled before
        // the service starts.
        Radio191990_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void loadPlaylist(long delay) {
        Intent intent = new Intent("net.mivorio.dev622020.app687577.Radio191990.PlaylistManager.action.LOAD", null,
                this, Radio191990_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The value is sent as the maximum age in milliseconds of the stored playlist. 0 is passed
        // when restoring a dialog.
        intent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.MAX_AGE_MILLISECS", delay);
        startService(intent);
    }

    private void reloadPlaylist() {
        Intent intent = new Intent("net.mivorio.dev622020.app687577.Radio191990.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio191990_PlaylistManager.class);

        // The expander is built without the resource arrays. The arrays travel as resource ids in
        // the intent, and the manager expands from them and saves afterwards.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio191990/radio_playlist_687577_622020_191990";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();

        Radio191990_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.FILES_RES_ID", R.array.Radio191990_track_files);
        intent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio191990_track_titles);
        intent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio191990_track_descriptions);
        intent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio191990_track_types);
        intent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // Shows the refresh spinner, or defers it until the menu exists. The EXPANDED or ERROR
        // broadcasts collapse it.
        expandRefreshAction();
    }

    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // The saved preference wins. An unknown stored name makes valueOf throw.
        String savedMode = sharedPreferences != null ? sharedPreferences.getString(PLAY_STATE_PLAYLIST_MODE, null) : null;
        if (savedMode != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(savedMode);
        }

        // Without a saved value, the mode comes from the local list, then from the service, and
        // finally defaults to SEQUENTIAL.
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private void refreshTrackList() {
        if (trackRecyclerView != null) {
            // The adapter is created once and repointed afterwards, so the list keeps its adapter
            // across playlist swaps.
            if (trackRecyclerView.getAdapter() == null) {
                trackRecyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                        playlist, R.layout.audio_list_row_radio191990));
            }
            else {
                PlaylistAdapter adapter = (PlaylistAdapter) trackRecyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                // Scrolls back to the row savePlaybackState stored, or to 0 when nothing is
                // stored.
                int listIndex = sharedPreferences.getInt(PLAY_STATE_LIST_INDEX, 0);
                if (trackLayoutManager != null) {
                    trackLayoutManager.scrollToPosition(listIndex);
                }
            }

            if (pendingPlaylistRefresh && playlist != null && audioService != null) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||, so the first track starts when the service is stopped,
                // or when it is paused on a different playlist. A paused service on this same
                // playlist is left alone.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }

                pendingPlaylistRefresh = false;
            }
        }
    }

    private boolean canWriteSettings() {
        // Below API 23 there is no separate write-settings permission, so it counts as granted.
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    private void showWriteSettingsDialog(final int action, final int trackIndex) {
        // The request is kept pending while the user visits the settings screen.
        pendingRequestType = action;
        pendingTrackIndex = trackIndex;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // this opens the Android Settings > Special access > Modify system settings
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI makes the settings screen open on this app's own
                                // entry.
                                intent.setData(Uri.parse("package:net.mivorio.dev622020.app687577"));
                                startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                // fall through
                            default:
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener onCancelListener) {
        // Both buttons share one listener, which tells them apart by `which`. Dismissing the
        // dialog goes to the cancel listener.
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);

        builder
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(onCancelListener)
                .create().show();
    }

    /**
     * Called when the user returns from the write settings screen.
     *
     * @param requestCode       the code passed with the Intent.
     * @param resultCode        the result of the activity.
     * @param data              the returned data.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        boolean allowed;

        switch (requestCode) {
            case WRITE_SETTINGS_REQUEST:
                // The permission is checked again on return, whatever the result code. If it is
                // now allowed and a request is pending, requestSetAs continues with the storage
                // permission step; otherwise the request is dropped.
                allowed = canWriteSettings();
                if (allowed) {
                    if (pendingRequestType != -1 && pendingTrackIndex != -1) {
                        requestSetAs(pendingRequestType, pendingTrackIndex);
                    }
                }
                else {
                    pendingRequestType = -1;
                    pendingTrackIndex = -1;
                }
                break;

            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_TRACK_INFO:
                // A new view is inflated each time the dialog is created. onPrepareDialog fills
                // it, and onSaveInstanceState reads its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true);
                builder.setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int button) {
                                // Both OK and cancel clear the flag so the dialog does not come
                                // back after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        });

                dialog = builder.create();
                break;

            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling stops a running lookup and removes the dialog, so the next
                        // showDialog builds a fresh one and prepares it again.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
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

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs on every showDialog, so the info dialog is refilled and a new lookup starts each
        // time.
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            // Fills only while the flag is set. Each optional section (artist, album, year, stream
            // info, description) shows its heading, rule and text when its value is non-empty, and
            // hides all three otherwise.
            if (showingTrackInfo && trackInfoView != null) {

                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    // A missing or empty title shows the track_has_no_title string.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleView.setText(trackInfoTitle);
                    }
                    else {
                        titleView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the saved scroll position is applied after the text has
                            // been laid out. Scrolling before layout would have nothing to scroll.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Chooses how to fetch info. A live stream uses ShoutcastInfoTask unless its URI
            // equals lastBadHtml, in which case empty info is shown at once. An asset uses
            // AssetTrackInfoTask on its file descriptor. Anything else uses RemoteTrackInfoTask.
            // The task is stored so cancelling the dialog can stop it.
            final AudioItem item = pendingTrackInfoItem;

            if (item != null) {
                if (item.source.isLiveStream()) {
                    if (hasNewHtml(item.uri)) {
                        pendingTrackInfoItem = item;
                        ShoutcastInfoTask.TrackCallback cb = new Radio191990_ShoutcastCallback(this, item);

                        ShoutcastInfoTask shoutcastInfoTask = new ShoutcastInfoTask(cb);
                        trackInfoTask = shoutcastInfoTask;
                        shoutcastInfoTask.execute(item.uri);
                    }
                    else {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                }
                else {
                    pendingTrackInfoItem = item;
                    TrackInfoListener cb = new Radio191990_TrackInfoCallback(this, item);

                    if (item.isAsset()) {
                        AssetTrackInfoTask assetInfoTask = new AssetTrackInfoTask(cb);
                        trackInfoTask = assetInfoTask;
                        try {
                            String uri = item.uri;
                            // A non-empty playlist folder is put in front of the asset path. For
                            // example, folder "dir" and URI "x.ogg" open "dir/x.ogg".
                            if (playlist != null && playlist.folder != null && !"".equals(playlist.folder)) {
                                uri = playlist.folder + "/" + item.uri;
                            }
                            assetInfoTask.execute(getAssets().openFd(uri));
                        }
                        catch (IOException e) {
                            // If the asset cannot be opened, the lookup is dropped and the dialog
                            // is shown with the item's own data through the posted runnable.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Radio191990_ShowTrackInfoRunnable(this, item));
                            }
                        }
                    }
                    else {
                        RemoteTrackInfoTask remoteTrackInfoTask = new RemoteTrackInfoTask(cb);
                        trackInfoTask = remoteTrackInfoTask;
                        remoteTrackInfoTask.execute(item.uri);
                    }
                }
            }
            else {
                // Without a pending item there is nothing to fetch, so the progress dialog is
                // removed on the next loop and a toast says so.
                if (handler != null) {
                    handler.post(new Radio191990_TrackInfoFailedRunnable(this));
                }
            }
        }
    }

    void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
        // Clears the lookup at once, so onSaveInstanceState no longer saves a pending item.
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null) {
            // Posted to the main-thread handler, so callers on any thread can use this method.
            handler.post(new Runnable() {

                @Override
                public void run() {

                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    ShoutcastInfo info = shoutcastInfo;
                    // Stream info is used only when it is non-null and not the same reference as
                    // ShoutcastInfo.empty(). A non-empty song title goes under the item title
                    // after two line separators. For example, "Station" and "Tune" become
                    // "Station", a blank line, then "Tune".
                    if (info != null && info != ShoutcastInfo.empty()) {
                        String separator = System.getProperty("line.separator");
                        String infoString = info.getSongTitle();
                        if (infoString.length() > 0) {
                            trackInfoTitle = item.title + separator + separator + info.getSongTitle();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }
                        // A status of 0 reads as offline and any other value as online. The
                        // listener counts and bitrate follow, one per line.
                        trackInfoShoutcast = (info.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + separator +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + separator +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + separator +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + separator +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year stay empty for this path, so onPrepareDialog hides
                    // those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /** A track-info helper's lookup has ended: forget it. */
    void clearTrackInfoLookup() {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
    }

    /** A new track-info dialog opens scrolled to the top. */
    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /** Nothing more to prepare before the track-info dialog shows. */
    void prepareTrackInfoDialog() {
    }

    /**
     * True for any non-null value that differs from lastBadHtml. When lastBadHtml is null, every
     * non-null value counts as new.
     */
    private boolean hasNewHtml(String html) {

        return html != null && !html.equals(lastBadHtml);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saves the list position and playback state each time the screen leaves the foreground.
        savePlaybackState();

        retainingInstance = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // A running lookup is cancelled and the service reference dropped, so nothing posted later
        // runs against this instance's lookup state.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved on stop, unless the manager is already saving or
        // expanding.
        if (playlistExpandable) {
            if (!Radio191990_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds when a bind was only requested as well, and clears both flags so onStart binds
        // again.
        if (serviceBound || bindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }

        // Every receiver registered in onStart is unregistered here and set to null, so onStart
        // registers a fresh one.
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

        // Views are dropped so they are looked up again after the activity returns.
        trackTitleView = null;
        progressBar = null;

        collapseRefreshAction();

        // The blink restarts from onServiceConnected when the service is bound again.
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        // Stops the pending progress update and leaves the time visible in case the blink had
        // hidden it.
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The default play mode is read again on each start, so a changed setting takes effect
        // without recreation.
        playbackMode = PodcastPreferences.getDefaultPlayMode(this);

        // Binds only when neither bound nor already requested, so repeated starts do not stack
        // bindings. BIND_AUTO_CREATE creates the service if it is not running.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("net.mivorio.dev622020.app687577.audio.action.START",
                    null, this, AudioService.class);

            intent.putExtra("net.mivorio.dev622020.app687577.extra.PLAYER_TYPE", 3);

            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(ACTION_STATE_CHANGED);
            filter.addAction(ACTION_NOW_PLAYING_TEXT_CHANGED);
            filter.addAction(ACTION_POSITION_CHANGED);
            filter.addAction(ACTION_TRACK_CHANGED);
            filter.addAction(ACTION_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev622020.app687577.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev622020.app687577.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev622020.app687577.Radio191990.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev622020.app687577.Radio191990.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev622020.app687577.Radio191990.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev622020.app687577.Radio191990.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev622020.app687577.Radio191990.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        // Uses any service reference left from an earlier connection. onServiceConnected refreshes
        // again once the new binding is made.
        updatePlaybackUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // An expandable playlist is refreshed on restart from the manager's last status: EXPANDED
        // leads to a fresh expansion, SAVED to a load with the 24-hour age limit. Any other status
        // changes nothing.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus reload = Radio191990_PlaylistManager.getStatus(this);
            if (reload == PlaylistStatus.EXPANDED) {
                reloadPlaylist();
            }
            else if (reload == PlaylistStatus.SAVED) {
                loadPlaylist(TWENTY_FOUR_HOURS);
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saves the pending item so onCreate can treat the restart as a track-info restore.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO, pendingTrackInfoItem);
        }
        outState.putString(LAST_BAD_HTML, lastBadHtml);

        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll position is captured only while the dialog is showing. Otherwise the last
        // stored value is saved.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(START_PROGRESS_WHEN_READY, startProgressWhenReady);
        outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);

        outState.putString(STATUS_TEXT, statusText);
    }

    @Override
    protected void onUserLeaveHint() {
        // Intentionally does nothing.
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, final int newThemeColor) {
        // A swatch of -1 leaves the controls' background unchanged. The theme colour is applied in
        // either case.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;

            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColor(newThemeColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio191990_activity_title);
    }

    private static String getEventName() {
        // Gives "radio_event" from EVENT_NAME.
        return EVENT_NAME.toLowerCase() + "_" + "event";
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return EVENT_NAME;
    }
}
