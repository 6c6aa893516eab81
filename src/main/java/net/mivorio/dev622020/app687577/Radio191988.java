/*
 * Shows a station playlist in a RecyclerView with play, pause and stop controls, and mirrors what
 * a bound AudioService is doing with that playlist. onStart binds the service and registers the
 * receivers; onStop saves the playlist, unbinds, unregisters the receivers and drops cached views,
 * so every start rebuilds that state. The playlist is either built from resource arrays or, when
 * expandable, loaded, expanded and saved by Radio191988_PlaylistManager, which reports back
 * through broadcasts. Playback commands reach the service as started-service intents, and the
 * service answers with state, position and text broadcasts that update the controls. Context menu
 * entries open a track info dialog, share a track, drive the audio cache, or set a ringtone after
 * permission steps.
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
import android.support.v7.app.AlertDialog;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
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
 * Serves as the click listener for the control buttons and is handed to the PlaylistAdapter
 * constructor in refreshListAdapter for the row callbacks.
 */
public class Radio191988 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * One helper shared by all instances of this class; here it only answers isParentReachable for
     * the "material" key.
     */
    private static MivorioActivity.ActivityHelper mivorioHelper = new MivorioActivity.ActivityHelper();

    // Audio service stuff.
    private AudioService audioService;
    /**
     * True from onServiceConnected until the next onServiceDisconnected or onStop; playTrackAt
     * reads it to decide whether it must bind again.
     */
    private boolean serviceBound = false;
    /**
     * Set just before bindService so that a second onStart doesn't bind twice while the connection
     * is still pending; onServiceConnected leaves it set, and only onStop and playTrackAt touch it
     * again.
     */
    private boolean serviceBinding = false;
    /**
     * Receives the AudioService binding made in onStart or playTrackAt, and reconciles the
     * activity's playlist with the one the service already holds.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The service object is read from the ServiceBinder's serviceRef; the code below still
            // tests audioService for null before using it.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            updateNowPlayingUi();
            // onStop stopped the blinker, so a service that is still paused on this playlist needs
            // the blink started again here.
            if (audioService != null && isPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            // Three cases: the service holds a matching non-empty playlist, which the activity
            // adopts; it holds none or an empty one, which is replaced by the activity's playlist;
            // or it holds a different non-empty playlist, which is left alone and keeps
            // isPlaylistActive false.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Adopting the service's instance means the activity and the service then
                    // share one Playlist object, so changes to the current index, shuffle or
                    // repeat made by either side are seen by the other. The adapter is pointed at
                    // the same object.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;

                        // Player type 3 is the value this activity also sends in the PLAYER_TYPE
                        // extra from onStart and onClick; autoplay is switched off each time the
                        // activity takes over the service's playlist.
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
                // A refresh that was waiting for the service starts the first track now, and the
                // flag is cleared so the start happens once; refreshListAdapter clears the same
                // flag on its own path.
                if (refreshPending) {
                    playTrackAt(0);
                    refreshPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy, so
            // checks on audioService alone still pass after a disconnect.
            serviceBound = false;
        }
    };
    /**
     * Created and registered in onStart, unregistered and nulled in onStop, so it only delivers
     * broadcasts while the activity is started.
     */
    private AudioServiceReceiver audioServiceReceiver;

    // Audio cache stuff.
    private AudioCacheService audioCacheService;
    /**
     * Mirrors the cache service binding: set on connect, cleared on disconnect.
     */
    private boolean audioCacheBound;
    private CacheLoader cacheObserver;
    private ServiceConnection audioCacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // Same binder pattern as the audio connection; on each connect the cache service is
            // asked to queue the cache data file named here.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            audioCacheBound = true;
            audioCacheService.queueFile("Radio191988_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            audioCacheBound = false;
            // The observer is dropped together with the binding, so a new one is needed after a
            // reconnect.
            cacheObserver = null;
        }
    };

    /**
     * Listens for the RINGTONE_SET and ERROR actions of SetRingtoneService; registered in onStart
     * and removed in onStop.
     */
    private SetRingtoneReceiver ringtoneReceiver;

    // Playlist manager stuff.
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * The running track info lookup; cancelled when the progress dialog is cancelled and in
     * onDestroy, and cleared whenever a lookup ends.
     */
    Cancellable trackInfoTask;
    /**
     * The item whose info is being looked up. onPrepareDialog reads it to start the lookup, and
     * onSaveInstanceState stores it so a recreated activity can resume the lookup for the same
     * item.
     */
    AudioItem trackInfoItem;
    /**
     * Compared by isNewBadHtml with a live stream's uri; a match makes onPrepareDialog skip the
     * stream lookup and show the track info without stream details. It is kept across recreation
     * under the "LastBad7Html" key.
     */
    volatile String lastBadHtml;

    // Playlist stuff.
    private Playlist playlist;
    /**
     * When true, the first track is played as soon as the playlist and the service are both ready;
     * onCreate sets it false.
     */
    private boolean refreshPending;
    /**
     * True when the resource arrays describe a playlist that the manager must expand; it decides
     * whether onCreate loads through the manager, whether onStop saves and whether onRestart
     * reloads.
     */
    private boolean playlistExpandable;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;
    /**
     * The refresh item of the options menu, or null before the menu exists or when the item was
     * removed; showRefreshAction and hideRefreshAction expand and collapse its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a request to show refresh progress made while refreshMenuItem was null;
     * onCreateOptionsMenu carries it out once the item exists, and it survives recreation through
     * the saved state.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; onCreate sets it from playlistExpandable.
     */
    private boolean needRefreshAction;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private static boolean logEnabled = true;

    /**
     * Phase of the pause blink: when true the next tick makes the time visible, when false it
     * hides it.
     */
    private boolean blinkOn = false;

    // Toggles the visibility of the current time while playback is paused.
    private RepeatingTask blinkController = new RepeatingTask(new Runnable() {
        @Override
        public final void run() {
            // Ticks that come before setTimeText has cached timeCurrentView change nothing, not
            // even blinkOn.
            if (timeCurrentView != null) {
                if (blinkOn) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                // Flipping after each tick makes the visibility alternate: a true phase shows the
                // time and leaves false, a false phase hides it and leaves true.
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Created on the thread that constructs the activity, the main thread, so runnables posted
     * from the lookup callbacks touch views and dialogs on that thread.
     */
    private final Handler handler = new Handler();

    // Audio player states and data.
    private String statusText;

    // UI stuff.
    int trackInfoScrollY;
    /**
     * The texts for the track info dialog, filled by showTrackInfo or the lookup helpers and saved
     * in onSaveInstanceState so an open dialog can be refilled after recreation; onPrepareDialog
     * hides the row of any null or empty one.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private View trackInfoView;

    /**
     * Managed dialog ids passed to showDialog, onCreateDialog and onPrepareDialog.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * True while the info dialog should be visible; set by showTrackInfo and cleared by its OK
     * button or by cancelling it.
     */
    boolean showingTrackInfo;

    /**
     * Background of the music controls, set in onToolbarSwatchReady when a swatch color arrives.
     */
    private int toolbarColor;
    /**
     * Tint of the control icons and color of the title and time text; setToolbarColors replaces it
     * from the swatch or from the toolbar theme.
     */
    private int toolbarTextColor = 0xdfffffff;
    /**
     * Derived in setToolbarColors from the toolbar theme's accent color, or equal to the text
     * color when the theme attribute is missing.
     */
    private int toolbarSwatchColor = 0xdfffffff;

    private TextView trackTitleView;
    private TextView timeCurrentView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * A single Toast created on first use by showToast and reused afterwards.
     */
    private Toast toast = null;

    /**
     * Holds the sound type being requested (1 ringtone, 2 notification, 3 alarm) while a
     * permission step is open; -1 when nothing is pending.
     */
    private int pendingRequestCode = -1;
    /**
     * Despite its name this holds the playlist index of the track chosen in the context menu, -1
     * when nothing is pending. Both pending fields are set and reset together.
     */
    private int pendingPermissionCode = -1;

    /**
     * Switches for the track context menu: onCreateTrackContextMenu adds each entry only when its
     * flag is set, and onContextItemSelected checks the flag again. Of these four, only sharing
     * starts enabled.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    /**
     * Decides whether onCreateOptionsMenu keeps the share item in the toolbar or removes it.
     */
    private boolean shareMenuVisible = true;

    /**
     * The display rotation recorded in onCreate; -1 until then.
     */
    private int lastRotation = -1;

    /**
     * Replaced in onStart with the default play mode from PodcastPreferences.
     */
    private PlayerType playerMode = PlayerType.STREAM;

    /**
     * -1 means not chosen yet; onCreate fills it from ThemeColors.getThemeId, and the share texts
     * use it to name the station when no track text exists.
     */
    int stationColorIndex = -1;

    /**
     * Refreshes the seek bar and time from the service's position and reposts itself every 1000 ms
     * only while the service is playing, so the chain ends by itself on pause or stop.
     * updateNowPlayingUi starts it and onStop removes it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null) {
                return;
            }

            if (seekBar != null) {
                int position = audioService.getPosition();
                // A position of -1 means the service has none, which shows as "0:00".
                if (position != -1) {
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setTimeText("0:00");
                }

                // The runnable reposts on the view it updates; while seekBar is null it uses
                // timeCurrentView instead.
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
    };

    /**
     * Turns the service's broadcasts into updates of the controls and the list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Every broadcast is ignored unless isPlaylistActive holds, so playback of another
            // playlist doesn't change these controls or this list.
            if (!Radio191988.this.isPlaylistActive()) {
                return;
            }

            if ("net.mivorio.dev622020.app687577.broadcast.STATE_CHANGED".equals(action)) {
                String newStateName = intent.getStringExtra("net.mivorio.dev622020.app687577.extra.STATE");
                intent.getIntExtra("net.mivorio.dev622020.app687577.extra.PLAYER_TYPE", 0);

                // The STATE extra must hold the exact name of a PlaybackState constant;
                // Enum.valueOf throws for a missing or unknown name.
                AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(newStateName);
                switch (newState) {
                    // A track is being prepared: the service's text becomes the title, the pause
                    // button shows, any blink ends and the progress goes back to the start.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    // A stopped player clears the title unless it already shows the no_track text,
                    // which stays on screen.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing restarts the progress chain through updateNowPlayingUi and ends any
                    // pause blink.
                    case Playing:
                        updateNowPlayingUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // A pause keeps the last time on screen and makes it blink until playback
                    // resumes or stops.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }

                // After every state change all rows are rebound, whichever state arrived.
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

                // A null or empty text becomes the no_track string.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    // A loaded track with stopped playback shows no text.
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }

                // setTrackTitle also stores the text in statusText, so it survives recreation.
                setTrackTitle(text);
            } else if (!"net.mivorio.dev622020.app687577.broadcast.TRACK_CHANGED".equals(action)
                    && "net.mivorio.dev622020.app687577.broadcast.ERROR".equals(action)) {
                // Only the ERROR action reaches this branch; TRACK_CHANGED is registered in
                // onStart but changes nothing here. A missing message leaves the title as it is.
                String message = intent.getStringExtra("net.mivorio.dev622020.app687577.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Handles the results of the load, expand, save and error requests sent to
     * Radio191988_PlaylistManager by loadPlaylist, expandPlaylist and savePlaylist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean playlistActive;
            String action = intent.getAction();

            if ("net.mivorio.dev622020.app687577.Radio191988.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced: true when the service has no playlist or
                // holds the same one as the old playlist, and only then is the service moved over
                // to the loaded one below.
                playlistActive = (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));

                // Loaded playlists keep the old playlist's repeat mode (OFF without one) and get
                // the shuffle mode from currentPlaylistMode, whatever was stored in the file.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                // The shuffle mode comes from the stored preference when one exists, as
                // currentPlaylistMode shows.
                Playlist.ShuffleMode shuffleMode = currentPlaylistMode();
                // The manager hands the loaded playlist over through a static slot; when the slot
                // is empty, the broadcast changes nothing.
                Playlist loadedPlaylist = Radio191988_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // swapPlaylist runs before the adapter refresh so the new playlist already
                    // points at the service's playing track when the rows are bound; saving
                    // afterwards writes the modes set above back through the manager.
                    swapPlaylist(playlist);
                    refreshListAdapter();
                    savePlaylist();

                    // Set the service to play the new playlist as well.
                    if (playlistActive) {
                        // Repeats the hand-over for the case computed above; swapPlaylist has
                        // already done it when the service's playlist matched the new one.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateNowPlayingUi();

                    // Paused playback of this playlist gets its blink back on the refreshed
                    // controls.
                    if (audioService != null && isPlaylistActive()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("net.mivorio.dev622020.app687577.Radio191988.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be used, so expansion from the resource arrays is
                // requested; its result comes back as PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("net.mivorio.dev622020.app687577.Radio191988.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same hand-over as for PLAYLIST_LOADED, but without a save, since expandPlaylist
                // already asks the manager to save after expanding, and the refresh progress ends
                // even when no playlist arrived.
                playlistActive = (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));

                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = currentPlaylistMode();
                Playlist loadedPlaylist = Radio191988_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    swapPlaylist(playlist);
                    refreshListAdapter();

                    if (playlistActive) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                hideRefreshAction();
            } else if (!"net.mivorio.dev622020.app687577.Radio191988.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "net.mivorio.dev622020.app687577.Radio191988.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The ERROR broadcast carries a PlaylistStatus name; only ERROR_EXPANDING ends the
                // refresh progress, other statuses leave the UI unchanged.
                String statusName = intent.getStringExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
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

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"net.mivorio.dev622020.app687577.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "net.mivorio.dev622020.app687577.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reconciles the cache service's entries with the playlist and with the service's playback on
     * a background thread; the Boolean result is true when any entry was written, which makes
     * onPostExecute redraw the list. radio must point at the activity before execute, and onStop
     * cancels the task.
     */
    final class CacheUpdateTask extends AsyncTask {
        Radio191988 radio;

        @Override
        protected final Object doInBackground(Object[] objects) {
            boolean result;

            // Without a playlist or a bound cache service there is nothing to compare, so the
            // result is false.
            if (radio.playlist == null || radio.audioCacheService == null) {
                result = false;
            } else {
                // allowDownload holds the cache-enabled setting: when false, every completed entry
                // found is marked not completed. onlyOnWiFi holds the auto-download setting: when
                // true, queued entries start downloading.
                boolean allowDownload = CachePreferences.isCacheEnabled();
                boolean onlyOnWiFi = CachePreferences.isAutoDownloadEnabled();
                int tracksRemoved = 0;

                if (radio.audioService != null) {
                    // An entry can only be the active one when the service plays this playlist;
                    // otherwise every item is compared with an empty item.
                    boolean isPlaylistActive = radio.playlist.isSamePlaylist(radio.audioService.getPlaylist());
                    AudioItem currentItem;

                    if (isPlaylistActive) {
                        currentItem = radio.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }

                    int n = radio.playlist.size();

                    // isCancelled is checked before each item, so cancel(true) from onStop ends
                    // the loop between items.
                    for (int i = 0; i < n && !isCancelled(); ++i) {
                        AudioItem item = radio.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String uri = item.uri;
                        boolean isItemActive = item.isSameAs(currentItem);

                        if (radio.audioCacheService.contains(uri)) {
                            CacheItem cacheItem = radio.audioCacheService.getItem(uri);
                            // A completed entry stays completed only when caching is on and its
                            // file is still on disk. Example: caching on but the file deleted, so
                            // the entry is marked not completed and counted.
                            if (cacheItem.completed && !(allowDownload && radio.isCachedFileAvailable(uri))) {
                                radio.audioCacheService.setCompleted(uri, false);
                                tracksRemoved++;
                            }
                            CacheItem.CacheState state = cacheItem.state;
                            // Queued downloadable items that are not live streams are downloaded
                            // without autoplay; these downloads are not counted as changes.
                            if (onlyOnWiFi && state == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.source.isLiveStream()) {
                                    radio.audioCacheService.download(item.uri, false, false);
                                }
                            } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                if (!isPlaylistActive || !isItemActive) {
                                    // An entry still marked PLAYING or STREAMING that is not the
                                    // service's current item on this playlist is set to STOPPED.
                                    radio.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    tracksRemoved++;
                                }
                            }
                        }

                        // From here on only the service's current item on this playlist is
                        // handled.
                        if (!isPlaylistActive || !isItemActive) {
                            continue;
                        }

                        // The active entry's status follows the service: STREAMING while
                        // streaming, PLAYING while playing otherwise, PAUSED while paused,
                        // unchanged when stopped. Each such write counts, so the list is redrawn
                        // whenever the active track plays or is paused, even if its status was
                        // already the same.
                        if (radio.audioService.isPlaying()) {
                            if (radio.audioService.isStreaming()) {
                                radio.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                tracksRemoved++;
                            } else {
                                radio.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                tracksRemoved++;
                            }
                            continue;
                        }

                        if (!radio.audioService.isPaused()) {
                            continue;
                        }

                        radio.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                        tracksRemoved++;
                    }
                } else {
                    // With no audio service there is no active item, so only the completed flags
                    // are checked, by the same rule as above.
                    int n = radio.playlist.size();

                    for (int i = 0; i < n && !isCancelled(); ++i) {
                        AudioItem item = radio.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String uri = item.uri;
                        if (radio.audioCacheService.contains(uri)
                                && radio.audioCacheService.getItem(uri).completed
                                && !(allowDownload && radio.isCachedFileAvailable(uri))) {
                            radio.audioCacheService.setCompleted(uri, false);
                            ++tracksRemoved;
                        }
                    }
                }
                // The counter includes every entry written above, not only removals; any non-zero
                // count means the list must be redrawn.
                result = (tracksRemoved != 0);
            }

            return new Boolean(result);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground returns a Boolean on every path, so the unboxing below has a value.
            Boolean update = (Boolean) result;

            // A cancelled task, a run without changes or a missing recycler view leave the list
            // alone.
            if (!isCancelled() && update && radio.recyclerView != null) {
                RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The running cache update, or null; onStop cancels it and clears the field.
     */
    private CacheUpdateTask cacheUpdateTask;

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent classes come from the string array resource activity_000_classes.
        Resources resources = getResources();
        return resources.getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return mivorioHelper.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Radio191988_activity_title);

        // The controls layout is inflated into the music_controls stub; if inflation yields no
        // view, the stub is hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // -1 equals View.NO_ID, so the inflated root keeps the id given in its own layout
            // rather than taking one from the stub.
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each button is looked up only when not yet cached, and gets this activity as click
        // listener, which dispatches by view id in onClick.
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

        // The recycler view must exist in audio_main, since it is used without a null check;
        // setHasFixedSize states that adapter changes don't alter the recycler view's own size.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Only an unset station color is filled; a value set earlier is kept.
        if (stationColorIndex == -1) {
            stationColorIndex = ThemeColors.getThemeId(this);
        }

        boolean isExpanding = false;

        // The keys read here must match the ones written in onSaveInstanceState, including the
        // "LastBad7Html" spelling.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A lookup that was running, or an info dialog that was showing, sets isExpanding,
            // which makes loadPlaylist below receive a maximum age of 0 instead of one day.
            isExpanding = (trackInfoItem != null) || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // The last title text comes back and is shown at once, before the service connects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // A pending refresh never carries over from an earlier instance.
        refreshPending = false;

        // When the manager is idle, an expandable playlist is requested from it and a plain one is
        // built from the resources right here; when the manager is already loading or expanding,
        // its broadcasts deliver the playlist later.
        if (!Radio191988_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio191988_track_types, R.array.Radio191988_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                // 24 * 60 * 60 * 1000 is 86,400,000 ms, one day; 0 is passed instead while track
                // info state is being restored.
                long maxAgeMillisecs = (showingTrackInfo || isExpanding) ? 0 : 24 * 60 * 60 * 1000;

                loadPlaylist(maxAgeMillisecs);
            } else {
                // The path, modes and owner class set here match those in expandPlaylist, so both
                // routes describe the same playlist; repeat starts as OFF.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio191988/radio_playlist_687577_622020_191988";
                Playlist.PlaylistExpander resourceExpander = expander.withResources(this, R.array.Radio191988_track_files,
                        R.array.Radio191988_track_titles,
                        R.array.Radio191988_track_descriptions,
                        R.array.Radio191988_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = currentPlaylistMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.ownerClassName = getClass().getName();
                // The playlist is built synchronously and shown; the service receives it later in
                // onServiceConnected if it holds none.
                playlist = resourceExpander.build();
                refreshListAdapter();
            }
        } else {
            // On a fresh start with a busy manager, expandability is computed here; a recreated
            // instance keeps its saved values.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio191988_track_types, R.array.Radio191988_track_files);
                needRefreshAction = playlistExpandable;
            }
            // While the manager expands, progress is shown, or deferred to onCreateOptionsMenu
            // when the menu doesn't exist yet.
            if (Radio191988_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // The volume keys control the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adContent = (LinearLayout) findViewById(R.id.contentAdLayout);
        // The banner is placed into contentAdLayout through AdManager.
        AdManager.loadBanner(this, adContent);

        // The rotation is recorded only here.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 selects the text color of the toolbar theme.
        setToolbarColors(-1);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // The share item is shown as an always-visible action with a share icon, or removed from
        // the menu.
        if (shareMenuVisible) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when needRefreshAction is set; a progress request that
        // arrived before the menu existed is carried out now.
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
    public boolean onOptionsItemSelected(MenuItem item) {
        // Here expand means handled: true keeps the item from reaching super, false lets super
        // handle it. Example: a repeat item with no playlist sets false, so super receives it.
        boolean expand;

        switch (item.getItemId()) {
            case R.id.share: {
                // The share text prefers the service's current track: its now-playing text unless
                // empty or equal to no_track, followed by the item's uri when shareable. Without a
                // service track, the playlist's current item is described by getListeningText.
                String trackTitle = "";
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        trackTitle = getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem selectedItem = audioService.getCurrentItem();
                    if (selectedItem != null && selectedItem.hasShareableUri()) {
                        if (trackTitle.length() > 0) {
                            trackTitle += " ";
                        }
                        trackTitle += selectedItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    trackTitle = getListeningText(this.playlist.getCurrentItem());
                }

                // With nothing to describe, the text names the station through stationColorIndex.
                String listeningText = trackTitle.length() == 0
                        ? getString(R.string.listening_to, ThemeColors.getDisplayName(this, stationColorIndex))
                        : trackTitle;
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, listeningText);
                startActivity(shareIntent);
                expand = true;
                break;
            }
            // Stopping is a started-service intent carrying the service's own stop action and
            // class.
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                expand = true;
                break;
            case R.id.refresh:
                // The scroll position and playback state are saved before the playlist is rebuilt.
                savePlaylistIndex();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                expand = true;
                break;
            case R.id.shuffle_mode_on:
                // Shuffle changes from the menu show no toast, unlike the shuffle indicator in
                // onClick.
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                expand = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                expand = false;
                break;
            case R.id.repeat_mode_off:
                // Repeat changes need a playlist; without one the item falls through to super.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    expand = true;
                    break;
                }
                expand = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    expand = true;
                    break;
                }
                expand = false;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    expand = true;
                    break;
                }
                expand = false;
                break;
            case R.id.goto_current_track:
                // This item only shows the no_current_track message.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                expand = true;
                break;
            default:
                expand = false;
                break;
        }

        return expand || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // onPrepareDialog runs on every showDialog, so the info texts are rewritten each time the
        // dialog is shown, including after recreation.
        if (id == DIALOG_TRACK_INFO) {
            // Nothing is filled unless the info is meant to be visible and onCreateDialog has
            // inflated trackInfoView.
            if (showingTrackInfo) {
                if (trackInfoView == null) {
                    return;
                }

                TextView textView;
                // The title row is always shown, with track_has_no_title when the title is null or
                // empty.
                final TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }
                // The artist, album, year, stream info and description rows repeat one pattern:
                // heading, divider line and text become visible with a non-empty value and GONE
                // otherwise. The same three variables are reused for each row.
                View titleHeading = trackInfoView.findViewById(R.id.artist_heading);
                View titleLine = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (titleHeading != null) {
                        titleHeading.setVisibility(View.VISIBLE);
                    }
                    if (titleLine != null) {
                        titleLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (titleHeading != null) {
                        titleHeading.setVisibility(View.GONE);
                    }
                    if (titleLine != null) {
                        titleLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                titleHeading = trackInfoView.findViewById(R.id.album_heading);
                titleLine = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (titleHeading != null) {
                        titleHeading.setVisibility(View.VISIBLE);
                    }
                    if (titleLine != null) {
                        titleLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (titleHeading != null) {
                        titleHeading.setVisibility(View.GONE);
                    }
                    if (titleLine != null) {
                        titleLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                titleHeading = trackInfoView.findViewById(R.id.year_heading);
                titleLine = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (titleHeading != null) {
                        titleHeading.setVisibility(View.VISIBLE);
                    }
                    if (titleLine != null) {
                        titleLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (titleHeading != null) {
                        titleHeading.setVisibility(View.GONE);
                    }
                    if (titleLine != null) {
                        titleLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                titleHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                titleLine = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (titleHeading != null) {
                        titleHeading.setVisibility(View.VISIBLE);
                    }
                    if (titleLine != null) {
                        titleLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (titleHeading != null) {
                        titleHeading.setVisibility(View.GONE);
                    }
                    if (titleLine != null) {
                        titleLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                titleHeading = trackInfoView.findViewById(R.id.description_heading);
                titleLine = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (titleHeading != null) {
                        titleHeading.setVisibility(View.VISIBLE);
                    }
                    if (titleLine != null) {
                        titleLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // Restoring the scroll is posted so it runs after the new description has
                        // been laid out; before that the view may not be tall enough to reach
                        // trackInfoScrollY.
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
                    if (titleHeading != null) {
                        titleHeading.setVisibility(View.GONE);
                    }
                    if (titleLine != null) {
                        titleLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Preparing the progress dialog is what starts the lookup for trackInfoItem.
            final AudioItem item = trackInfoItem;
            if (item != null) {
                // Live streams get stream details only when their uri differs from lastBadHtml;
                // otherwise the info dialog opens right away without them.
                if (item.source.isLiveStream()) {
                    if (isNewBadHtml(item.uri)) {
                        trackInfoItem = item;
                        Radio191988_ShoutcastCallback infoHandler = new Radio191988_ShoutcastCallback(this, item);
                        ShoutcastInfoTask shoutcastInfoTask = new ShoutcastInfoTask(infoHandler);
                        trackInfoTask = shoutcastInfoTask;
                        shoutcastInfoTask.execute(item.uri);
                    } else {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                } else {
                    trackInfoItem = item;
                    Radio191988_TrackInfoCallback infoHandler = new Radio191988_TrackInfoCallback(this, item);
                    // Assets are opened as file descriptors through the asset manager; other items
                    // are looked up by their uri.
                    if (item.isAsset()) {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(infoHandler);
                        trackInfoTask = assetTask;
                        try {
                            String fileName = item.uri;
                            String folder = this.playlist != null ? this.playlist.folder : null;
                            // The playlist folder prefixes the name when set: folder "audio" and
                            // uri "a.mp3" give "audio/a.mp3", while a null or empty folder leaves
                            // "a.mp3".
                            String fullPath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                            // openFd throws IOException when the asset is missing or stored
                            // compressed. The catch below then shows the item's own text.
                            assetTask.execute(getAssets().openFd(fullPath));
                        } catch (IOException e2) {
                            // The lookup state is cleared before posting, so a save in the
                            // meantime doesn't store this item as a lookup to resume.
                            e2.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Radio191988_ShowTrackInfoRunnable(this, item));
                            }
                        }
                    } else {
                        RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(infoHandler);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(item.uri);
                    }
                }
            } else if (handler != null) {
                // Without an item, the failure runnable is posted and no lookup starts.
                handler.post(new Radio191988_TrackInfoFailedRunnable(this));
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Each dialog is created once per id and reused by showDialog until removeDialog discards
        // it.
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView because onPrepareDialog fills it on
                // every showing.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                Dialog dialog = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        // Clearing the flag on OK and on cancel means the saved state no longer
                        // marks the info as showing.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                return dialog;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the progress stops the running lookup, forgets it and removes
                        // the dialog, so the next request creates a fresh one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return progressDialog;
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // A running lookup is cancelled, and the references to the lookup item and the service are
        // dropped.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code requestSettingsPermission uses for the write-settings screen. If
        // writing is now allowed and a request is pending, the storage permission step follows;
        // otherwise the pending request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingPermissionCode != -1) {
                    requestStoragePermission(pendingRequestCode, pendingPermissionCode);
                }
            } else {
                pendingRequestCode = -1;
                pendingPermissionCode = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private static String getAnalyticsEventName() {
        // Returns "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio191988_activity_title);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The scroll position, playback state and current track are written on every pause.
        savePlaylistIndex();
        retainingInstance = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 come from requestStoragePermission and pick ringtone, notification or
        // alarm; a grant sets that sound for the index kept in pendingPermissionCode. An empty
        // result array, from a cancelled request, counts as a denial.
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromMenu(pendingPermissionCode, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromMenu(pendingPermissionCode, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromMenu(pendingPermissionCode, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request ends here whatever the outcome, also for codes handled by super.
        pendingRequestCode = -1;
        pendingPermissionCode = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed on restart: an EXPANDED manager status leads to
        // a new expansion, a SAVED status to a reload accepting files up to one day old, and other
        // statuses do nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio191988_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);

        // The item under lookup is stored only while a lookup runs; onCreate treats its presence
        // as state to resume.
        if (trackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is read from the live dialog only while it shows; otherwise no value
        // is written and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);

        // The refresh flags are saved so a progress request still waiting for the menu survives
        // recreation.
        bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);

        bundle.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being kept across a configuration change; onPause resets the
        // flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int swatchTextColor) {
        // A swatch color of -1 means none, which leaves the controls' background as it is.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout musicControl = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControl != null) {
                musicControl.setBackgroundColor(toolbarColor);
            }
        }
        // The text colors are applied whether or not a swatch color arrived.
        setToolbarColors(swatchTextColor);
    }

    /**
     * -1 selects the text color of the toolbar theme. If the theme attribute is missing (0), the
     * previous toolbarTextColor stays. toolbarSwatchColor is the theme's accent color
     * when the theme exists, and the text color itself otherwise.
     */
    private void setToolbarColors(int swatchTextColor) {
        // The Javadoc above covers the choice of text color; the swatch color below starts equal
        // to the text color.
        if (swatchTextColor == -1) {
            int toolbarThemeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) {
                toolbarTextColor = ThemeUtils.getColor(ThemeUtils.getThemeStyle(this, toolbarThemeResId));
            }
        } else {
            toolbarTextColor = swatchTextColor;
        }

        // The swatch color is replaced by the theme's accent color only when the toolbar theme
        // attribute resolves.
        toolbarSwatchColor = toolbarTextColor;

        int toolbarThemeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            toolbarSwatchColor = ThemeUtils.getAccentColor(ThemeUtils.getThemeStyle(this, toolbarThemeResId), toolbarTextColor);
        }

        // SRC_IN keeps each icon's shape and replaces its color with the text color; the views are
        // found by id on each call instead of using the cached fields.
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(toolbarTextColor);
        }

        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(toolbarTextColor);
        }

        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Read on every start, so a changed preference applies after returning to the screen.
        playerMode = PodcastPreferences.getDefaultPlayMode(this);

        // Binding happens once per started period; serviceBinding blocks a second bind until
        // onStop clears it.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // The START action and PLAYER_TYPE extra travel with the bind intent; BIND_AUTO_CREATE
            // creates the service when it isn't running.
            Intent startAudioIntent = new Intent("net.mivorio.dev622020.app687577.audio.action.START", null, this, AudioService.class);
            startAudioIntent.putExtra("net.mivorio.dev622020.app687577.extra.PLAYER_TYPE", 3);
            bindService(startAudioIntent, audioServiceConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only while its field is null, which onStop
        // restores, so every registration is paired with one unregistration.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev622020.app687577.broadcast.STATE_CHANGED");
            intentFilter.addAction("net.mivorio.dev622020.app687577.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("net.mivorio.dev622020.app687577.broadcast.POSITION_CHANGED");
            intentFilter.addAction("net.mivorio.dev622020.app687577.broadcast.TRACK_CHANGED");
            intentFilter.addAction("net.mivorio.dev622020.app687577.broadcast.ERROR");
            // The default category is added to every filter here.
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

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev622020.app687577.Radio191988.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("net.mivorio.dev622020.app687577.Radio191988.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("net.mivorio.dev622020.app687577.Radio191988.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("net.mivorio.dev622020.app687577.Radio191988.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("net.mivorio.dev622020.app687577.Radio191988.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Returns at once until the service is connected; onServiceConnected runs it again.
        updateNowPlayingUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The playlist is saved on stop only when the manager is not already saving or expanding.
        if (playlistExpandable) {
            if (!Radio191988_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // A running cache update is cancelled and forgotten.
        if (cacheUpdateTask != null) {
            cacheUpdateTask.cancel(true);
            cacheUpdateTask = null;
        }

        // A completed or pending binding is undone here. The view fields are cleared so the next
        // start looks them up again.
        if (serviceBound || serviceBinding) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // Each receiver registered in onStart is removed and its field cleared so the next onStart
        // registers a new one.
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The title view and seek bar are looked up again on demand; updateNowPlayingUi rewrites
        // the title only while trackTitleView is null.
        trackTitleView = null;
        seekBar = null;
        // Any refresh progress, shown or waiting for the menu, ends here.
        hideRefreshAction();

        // Blinking starts again from onServiceConnected after the next bind.
        blinkController.stop();
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressUpdater);
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    // PlaylistAdapter.TrackClickListener
    @Override
    public final void onTrackClick(int playlistIndex) {
        // Negative indexes are ignored.
        if (playlistIndex >= 0) {
            playTrackAt(playlistIndex);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    // PlaylistAdapter.ContextMenuListener
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int playlistIndex) {
        // An invalid index or a missing playlist adds no entries at all.
        if (playlist == null || !playlist.isValidIndex(playlistIndex)) {
            return;
        }

        AudioItem item = playlist.getItem(playlistIndex);

        // Every entry uses the playlist index as its item id and an action number as its group id,
        // which is how onContextItemSelected recovers both.
        if (item != null) {
            menu.setHeaderTitle(item.title);
            // Group 6 is track info, offered only for an existing item.
            menu.add(6, playlistIndex, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry also needs isPhoneIdle, which is false on devices reporting no phone
        // type.
        if (ringtoneEnabled && isPhoneIdle()) {
            menu.add(1, playlistIndex, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationEnabled) {
            menu.add(2, playlistIndex, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmEnabled) {
            menu.add(3, playlistIndex, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareEnabled) {
            menu.add(4, playlistIndex, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The item id is the playlist index set in onCreateTrackContextMenu; -1 goes to super.
        int playlistIndex = menuItem.getItemId();

        if (playlistIndex == -1) {
            return super.onContextItemSelected(menuItem);
        }

        // The group id selects the action: 1 to 3 set a sound after permission steps, 4 shares, 6
        // shows info, 11 to 13 download or cancel a download, 14 and 15 play, 16 to 18 pause, stop
        // or reset, and 19 deletes the cached file.
        switch (menuItem.getGroupId()) {
            case 1:
                // Ringtone.
                if (ringtoneEnabled) {
                    // With write-settings access the storage permission step runs directly;
                    // otherwise the write-settings dialog comes first and onActivityResult
                    // continues from there. The group number becomes the request code.
                    if (canWriteSettings()) {
                        requestStoragePermission(1, playlistIndex);
                    } else {
                        requestSettingsPermission(1, playlistIndex);
                    }
                }
                break;
            case 2:
                // Notification sound.
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(2, playlistIndex);
                    } else {
                        requestSettingsPermission(2, playlistIndex);
                    }
                }
                break;
            case 3:
                // Alarm sound.
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(3, playlistIndex);
                    } else {
                        requestSettingsPermission(3, playlistIndex);
                    }
                }
                break;
            case 4:
                // Share.
                if (shareEnabled) {
                    Intent resultIntent = null;
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(playlistIndex);

                        if (item != null) {
                            String listeningText = getListeningText(item);
                            // getListeningText wraps its text in the listening_to format; an empty
                            // result falls back to the station name.
                            if (listeningText.length() == 0) {
                                listeningText = getString(R.string.listening_to, ThemeColors.getDisplayName(this, stationColorIndex));
                            }
                            resultIntent = new Intent(Intent.ACTION_SEND);
                            resultIntent.setType("text/plain");
                            resultIntent.putExtra(Intent.EXTRA_TEXT, listeningText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (resultIntent != null) {
                        startActivity(resultIntent);
                    }
                }
                break;
            case 6:
                // Track info.
                if (playlist != null) {
                    AudioItem item = playlist.getItem(playlistIndex);
                    if (item != null) {
                        item.source.isLiveStream();
                        // trackInfoItem must be set before showDialog, because onPrepareDialog
                        // reads it to start the lookup.
                        trackInfoItem = item;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            case 11:
                // Download this track and play it.
                if (playlist != null) {
                    AudioItem item = playlist.getItem(playlistIndex);
                    // Only downloadable items that are not live streams are downloaded. A bound
                    // cache service is called directly; otherwise a DOWNLOAD intent carries the
                    // uri and the autoplay flag, true for group 11 and false for group 12.
                    if (item != null && item.isDownloadable() && !item.source.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(item.uri, false, true);
                        } else {
                            Intent contextMenuIntent = new Intent("net.mivorio.dev622020.app687577.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            contextMenuIntent.putExtra("net.mivorio.dev622020.app687577.extra.FROM_URI", item.uri);
                            contextMenuIntent.putExtra("net.mivorio.dev622020.app687577.extra.AUTOPLAY", true);
                            startService(contextMenuIntent);
                        }
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            case 12:
                // Download this track.
                if (playlist != null) {
                    AudioItem item = playlist.getItem(playlistIndex);
                    if (item != null && item.isDownloadable() && !item.source.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(item.uri, false, false);
                        } else {
                            Intent contextMenuIntent = new Intent("net.mivorio.dev622020.app687577.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            contextMenuIntent.putExtra("net.mivorio.dev622020.app687577.extra.FROM_URI", item.uri);
                            contextMenuIntent.putExtra("net.mivorio.dev622020.app687577.extra.AUTOPLAY", false);
                            startService(contextMenuIntent);
                        }
                    }
                }
                break;
            case 13:
                // Cancel downloading this track.
                if (playlist != null && audioCacheService != null) {
                    // Cancelling needs a bound cache service; there is no intent fallback here.
                    AudioItem item = playlist.getItem(playlistIndex);
                    if (item != null) {
                        audioCacheService.cancelDownload(item.uri);
                    }
                }
                break;
            case 14:
            case 15:
                // Play this track.
                playTrackAt(playlistIndex);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause the playing track.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(playlistIndex)) {
                    // Pause and stop apply only when the row is the current track of the playlist
                    // the service holds; autoplay is turned off before the intent is sent.
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case 17:
                // Stop the playing track.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(playlistIndex)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case 18:
                // Reset the playing position of this track.
                if (audioService != null && playlist != null) {
                    boolean refresh;

                    // For the track the service is on, both the service position and the cached
                    // progress are reset; for any other track only the cached progress, when a
                    // cache service is bound. The list is redrawn when anything was reset.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(playlistIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPosition();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(playlistIndex), 0);
                        }
                        refresh = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(playlistIndex), 0);
                        refresh = true;
                    } else {
                        refresh = false;
                    }

                    if (refresh) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                // Delete this cached track.
                if (playlist != null) {
                    AudioItem item = playlist.getItem(playlistIndex);
                    if (item != null) {
                        // Deletion goes to the bound cache service, or falls back to a DELETE
                        // intent carrying the uri.
                        if (audioCacheService != null) {
                            audioCacheService.deleteFile(item.uri);
                        } else {
                            Intent contextMenuIntent = new Intent("net.mivorio.dev622020.app687577.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            contextMenuIntent.putExtra("net.mivorio.dev622020.app687577.extra.FROM_URI", item.uri);
                            startService(contextMenuIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }

        // Every listed group reports the item as consumed, even when its checks skipped the
        // action.
        return true;
    }

    private boolean isNewBadHtml(String html) {
        // True for a non-null string that differs from lastBadHtml; null is never new. Example:
        // with lastBadHtml null, any non-null uri is new.
        return (html != null && !html.equals(lastBadHtml));
    }

    /** Called by the track-info helpers: the lookup is over. */
    void stopTrackInfoLookup() {
        trackInfoTask = null;
        trackInfoItem = null;
    }

    /** Called by the track-info helpers once the texts are set: the dialog shows them from the top. */
    void updateTrackInfoText() {
        trackInfoScrollY = 0;
    }

    /** Called by the track-info helpers before the dialog is shown; nothing to prepare here. */
    void prepareTrackInfoDialog() {
    }

    private boolean isCachedFileAvailable(String uri) {
        // True only with a bound cache service, a non-empty uri and a file present at the path the
        // cache service gives for that uri.
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getPath(uri)).exists();
    }

    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        // The lookup state is cleared at once, so a save before the posted runnable runs doesn't
        // resume the lookup.
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            // Posting moves the dialog work onto the handler's thread.
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is discarded before the info dialog opens.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // Only a real stream info object, compared by reference with
                    // ShoutcastInfo.empty(), adds the song title and a status block.
                    if (info != null && info != ShoutcastInfo.empty()) {
                        String newLine = System.getProperty("line.separator");
                        String infoTitle = info.getSongTitle();
                        // With a song title, the dialog title is the item title, an empty line,
                        // then the song title; otherwise the item title alone.
                        if (infoTitle.length() > 0) {
                            trackInfoTitle = item.title + newLine + newLine + infoTitle;
                        } else {
                            trackInfoTitle = item.title;
                        }

                        String statusString;
                        // A non-zero status reads as online and zero as offline; the current and
                        // unique listeners, peak and maximum listeners and the bitrate follow on
                        // separate lines.
                        if (info.status != 0) {
                            statusString = getString(R.string.metadata_status_online);
                        } else {
                            statusString = getString(R.string.metadata_status_offline);
                        }

                        statusString += newLine + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
                        statusString += newLine + getString(R.string.metadata_peak_listeners, info.peakListeners);
                        statusString += newLine + getString(R.string.metadata_max_listeners, info.maxListeners);
                        statusString += newLine + getString(R.string.metadata_bitrate, info.bitrate);
                        trackInfoShoutcast = statusString;
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are blank here, so their rows are hidden; the
                    // description comes from the item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    // The flag must be set before showDialog, because onPrepareDialog fills the
                    // view only while it is true.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    @Override
    public void onClick(View source) {
        if (source != null) {
            int id = source.getId();
            if (id == R.id.play) {
                // Play hands the activity's playlist to the service, even when null, and starts at
                // its current index, or at 0 without a playlist.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    int index;
                    if (playlist != null) {
                        index = playlist.getCurrentIndex();
                    } else {
                        index = 0;
                    }
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("net.mivorio.dev622020.app687577.extra.TRACK_INDEX", index);
                    intent.putExtra("net.mivorio.dev622020.app687577.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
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
                // Previous and next go through the service while it plays this playlist; otherwise
                // only the playlist's current index moves and the rows are redrawn, with no
                // playback started.
                if (isPlaylistActive()) {
                    Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (this.playlist != null) {
                        this.playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Radio191988.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlaylistActive()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (this.playlist != null) {
                        this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Radio191988.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // The indicator flips between SEQUENTIAL and SHUFFLE based on the stored mode and
                // confirms the change with a toast.
                if (currentPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing
                // playlist or mode counts as OFF.
                Playlist.RepeatMode mode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (mode) {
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

    private boolean canWriteSettings() {
        // Before Build.VERSION_CODES.M the write-settings permission is granted at install, so
        // only newer versions ask Settings.System.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    private void requestSettingsPermission(int requestCode, int playlistIndex) {
        // The request stays pending while the dialog and the settings screen are open.
        pendingRequestCode = requestCode;
        pendingPermissionCode = playlistIndex;

        DialogInterface.OnClickListener callback = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent writeSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package uri opens the settings screen for this app; the result
                        // returns to onActivityResult with request code 50.
                        writeSettingsIntent.setData(Uri.parse("package:net.mivorio.dev622020.app687577"));
                        Radio191988.this.startActivityForResult(writeSettingsIntent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        // Cancel, any other button and dismissing the dialog all drop the pending
                        // request.
                        pendingRequestCode = -1;
                        pendingPermissionCode = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelHandler = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingPermissionCode = -1;
            }
        };
        showPermissionDialog(getString(R.string.write_settings_permission_request), callback, cancelHandler);
    }

    private void requestStoragePermission(int requestCode, int playlistIndex) {
        // The request is recorded before the check because the answer may arrive later in
        // onRequestPermissionsResult.
        pendingRequestCode = requestCode;
        pendingPermissionCode = playlistIndex;
        // When storage writing is not granted yet, either an explanation dialog precedes the
        // system request or the system request is made at once; both use the sound type as request
        // code.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener callback = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is read from pendingRequestCode when the button
                                // is pressed.
                                ActivityCompat.requestPermissions(Radio191988.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingPermissionCode = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelHandler = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingPermissionCode = -1;
                    }
                };
                showPermissionDialog(getString(R.string.file_save_permission_request), callback, cancelHandler);
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // With the permission already granted, the sound is set right away and the pending
            // request ends.
            switch (requestCode) {
                case 1:
                    setRingtoneFromMenu(playlistIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneFromMenu(playlistIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneFromMenu(playlistIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            pendingRequestCode = -1;
            pendingPermissionCode = -1;
        }
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener callback, DialogInterface.OnCancelListener cancelHandler) {
        // Both buttons share one listener, which tells them apart by its which argument.
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, callback).setNegativeButton(android.R.string.cancel, callback).setOnCancelListener(cancelHandler);
        Dialog dialog = dialogBuilder.create();
        dialog.show();
    }

    private boolean isPhoneIdle() {
        // Returns true when no telephony service is available; otherwise true only when the device
        // reports a phone type other than NONE.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        if (telephonyManager == null) {
            return true;
        } else {
            return telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // One Toast is created on first use and then given new text, so a new message replaces
            // the one showing.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void setRingtoneFromMenu(int playlistIndex, int ringtoneType) {
        // External storage must be mounted to set any sound.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = null;
                // An index outside the playlist leaves item null, which shows the
                // could-not-get-item error.
                if (playlist.isValidIndex(playlistIndex)) {
                    item = playlist.getItem(playlistIndex);
                }

                if (item != null) {
                    // Live streams can't become sounds, and a ringtone also needs isPhoneIdle; the
                    // other sound types skip that check.
                    if (item.source.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!isPhoneIdle() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // The service receives the item, the playlist folder and the sound type;
                        // its result comes back as a broadcast to SetRingtoneReceiver.
                        Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                        ringtoneIntent.putExtra("net.mivorio.dev622020.app687577.SetRingtoneService.AUDIO_ITEM", item);
                        ringtoneIntent.putExtra("net.mivorio.dev622020.app687577.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        ringtoneIntent.putExtra("net.mivorio.dev622020.app687577.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(ringtoneIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private Playlist.ShuffleMode currentPlaylistMode() {
        Playlist.ShuffleMode shuffleMode = null;
        // A stored PLAYLIST_MODE wins and must name a ShuffleMode constant, since valueOf throws
        // for other names. Without one, the activity's playlist, then the service, then SEQUENTIAL
        // supply the mode.
        String savedMode = getSharedPreferences("net.mivorio.dev622020.app687577.AudioActivity", 0).getString("PLAYLIST_MODE", null);
        if (savedMode != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(savedMode);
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

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String notification) {
        if (playlist != null) {
            // The mode goes to both playlists, which may be one object after onServiceConnected
            // adopted the service's instance, and is stored for later calls of
            // currentPlaylistMode.
            playlist.shuffleMode = shuffleMode;
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }

        SharedPreferences preferences = getSharedPreferences("net.mivorio.dev622020.app687577.AudioActivity", 0);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes the preference synchronously on the calling thread.
                editor.commit();
            }
        }

        if (notification != null && notification.length() > 0) {
            showToast(notification);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String notification) {
        if (audioService != null) {
            // The service gets the mode through its own setter, the activity's playlist through
            // its field, and the preference stores the mode's name under REPEAT_MODE.
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences preferences = getSharedPreferences("net.mivorio.dev622020.app687577.AudioActivity", 0);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (notification != null && notification.length() > 0) {
            showToast(notification);
        }
    }

    private void swapPlaylist(Playlist newPlaylist) {
        // In the receiver paths that call this method, playlist already refers to newPlaylist, so
        // the equality test below compares the service's playlist with the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // A service playlist that is not the new object is replaced only when it describes
                // the same playlist; otherwise the method returns and the service keeps playing
                // its own.
                if (!servicePlaylist.equals((Object) playlist)) {
                    // A different playlist is only taken over when it matches
                    // the service's one; the playing track is located in it.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept when its item matches the service's current
                    // item. Otherwise the current item is searched in the new playlist, first as
                    // an item, then by uri, giving -1 when nothing matches or there is no current
                    // item.
                    int playlistIndex = servicePlaylist.getCurrentIndex();
                    if (playlistIndex == -1
                            || !AudioItem.areSame(servicePlaylist.getItem(playlistIndex), audioService.getCurrentItem())) {
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null) {
                            playlistIndex = newPlaylist.indexOf(currentTrack);
                            if (playlistIndex == -1) {
                                playlistIndex = newPlaylist.indexOfUri(currentTrack.uri);
                            }
                        } else {
                            playlistIndex = -1;
                        }
                    }
                    // Example: a service index of 4 whose item is the playing one sets the new
                    // playlist's current index to 4, provided 4 is valid there.
                    if (newPlaylist.isValidIndex(playlistIndex)) {
                        newPlaylist.setCurrentIndex(playlistIndex);
                    }
                }

                // The new playlist takes over the service's playback state before the service
                // receives it.
                newPlaylist.playbackState = audioService.getState();
            }

            // When the service holds no playlist, the new one is handed over without any index
            // matching.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private void refreshListAdapter() {
        if (recyclerView != null) {
            // The adapter is created on the first call with this screen's row layout; later calls
            // only give it the current playlist.
            if (recyclerView.getAdapter() == null) {
                int rowLayoutResId = R.layout.audio_list_row_radio191988;
                PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, rowLayoutResId);
                recyclerView.setAdapter(adapter);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // The scroll position saved by savePlaylistIndex under "listIndex" is restored, 0 when
            // none was saved.
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                int newIndex = preferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(newIndex);
                }
            }

            if (refreshPending && playlist != null && audioService != null) {
                boolean playlistIsPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                // A pending refresh plays the first track when the service is stopped, or paused
                // on another playlist; && binds tighter than ||, so a service paused on this
                // playlist is not restarted.
                if (audioService.isStopped() || audioService.isPaused() && !playlistIsPlaying) {
                    playTrackAt(0);
                }
                refreshPending = false;
            }
        }
    }

    /**
     * Stores the first fully visible row. -1, when no row is fully visible, is stored as 0.
     * playlist.playbackState must be non-null when a playlist exists.
     */
    private void savePlaylistIndex() {
        if (layoutManager != null) {
            int firstIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstIndex == -1) {
                firstIndex = 0;
            }
            // The values go to this activity's private preferences and are committed
            // synchronously.
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();

                if (editor != null) {
                    editor.putInt("listIndex", firstIndex);

                    if (playlist != null) {
                        // The playback state name and the current track index are stored next to
                        // the scroll position.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    private void loadPlaylist(long expiryTimeMillisecs) {
        // The manager is asked to load the saved JSON playlist no older than the given age; it
        // answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
        Intent intent = new Intent("net.mivorio.dev622020.app687577.Radio191988.PlaylistManager.action.LOAD", null, this, Radio191988_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.FILENAME", "Radio191988_playlist.json");
        intent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.MAX_AGE_MILLISECS", expiryTimeMillisecs);
        startService(intent);
    }

    private void expandPlaylist() {
        Intent intent = new Intent("net.mivorio.dev622020.app687577.Radio191988.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio191988_PlaylistManager.class);
        // The expander uses the same path and modes as in onCreate, and the playlist it builds
        // goes to the manager through setCurrentPlaylist before the request starts.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio191988/radio_playlist_687577_622020_191988";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = currentPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();

        Radio191988_PlaylistManager.setCurrentPlaylist(expander.build());

        // The resource array ids tell the manager what to expand, and SAVE_AFTER_EXPANDING
        // requests a save of the result, which is why the EXPANDED branch of the receiver doesn't
        // save again.
        intent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.FILES_RES_ID", R.array.Radio191988_track_files);
        intent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio191988_track_titles);
        intent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio191988_track_descriptions);
        intent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio191988_track_types);
        intent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.FILENAME", "Radio191988_playlist.json");
        intent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The progress shows until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
        showRefreshAction();
    }

    private void savePlaylist() {
        // The request carries only the file name; the playlist itself goes to the manager through
        // setCurrentPlaylist.
        Intent intent = new Intent("net.mivorio.dev622020.app687577.Radio191988.PlaylistManager.action.SAVE", null, this, Radio191988_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.FILENAME", "Radio191988_playlist.json");

        Radio191988_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    private void playTrackAt(int playlistIndex) {
        if (playlist != null) {
            // The index is set on the playlist before the service receives it, so both agree on
            // the track.
            playlist.setCurrentIndex(playlistIndex);
        }
        AudioItem track = null;
        // The track is taken from the adapter; without an adapter or with a null item, nothing is
        // played.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            track = (AudioItem) adapter.getItem(playlistIndex);
        }
        if (track != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            // The play intent carries the index, and the same intent is used for binding when no
            // binding exists.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("net.mivorio.dev622020.app687577.extra.TRACK_INDEX", playlistIndex);
            startService(intent);

            // Clearing the cached title view makes updateNowPlayingUi rewrite the title from the
            // service.
            trackTitleView = null;

            // Without a binding, the connection callback refreshes the UI later; with one, the
            // refresh happens at once.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
            } else {
                updateNowPlayingUi();
            }
        }
    }

    private String getSoundTypeName(int rescodeTypeId) {
        // Callers pass only the three RingtoneManager types; any other value throws
        // IllegalArgumentException.
        switch (rescodeTypeId) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + rescodeTypeId);
        }
    }

    private boolean isPlaylistActive() {
        // True only when a service is bound, a playlist exists and isSamePlaylist accepts the
        // service's playlist as this one.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private void showRefreshAction() {
        // Expanding the refresh item's action view shows the progress; without the item, the
        // request waits in startProgressWhenReady.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        // Hiding also drops a request that was waiting for the menu.
        startProgressWhenReady = false;
    }

    private void startBlinking() {
        // RepeatingTask sets the interval between blink ticks.
        if (blinkController != null) {
            blinkController.start();
        }
    }

    private void stopBlinking() {
        // Both steps need the cached time view; until setTimeText has looked it up, this does
        // nothing.
        if (blinkController != null && timeCurrentView != null) {
            blinkController.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void resetSeekBar() {
        // The seek bar is looked up lazily because onStop clears it.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    private void updateNowPlayingUi() {
        // Only the playlist the service is playing updates these controls.
        if (audioService == null || !isPlaylistActive()) {
            return;
        }

        if (audioService.hasTrack()) {
            // The title is written only when trackTitleView is not cached, which playTrackAt and
            // onStop arrange by clearing it.
            if (trackTitleView == null) {
                setTrackTitle(audioService.getNowPlayingText());
            }

            // A position of -1 shows as "0:00", as in progressUpdater.
            int position = audioService.getPosition();
            if (position != -1) {
                setTimeText(TimeFormatter.format(position));
            } else {
                setTimeText("0:00");
            }
            if (audioService.isPlaying() && timeCurrentView != null) {
                // Removing pending callbacks first keeps a single progressUpdater chain running.
                timeCurrentView.removeCallbacks(progressUpdater);
                timeCurrentView.postDelayed(progressUpdater, 1000L);
            }
        } else {
            setTimeText("0:00");
        }

        // Passing isPlaying shows pause while playing and play otherwise.
        updatePlayPauseButtons(audioService.isPlaying());
    }

    private void updatePlayPauseButtons(boolean showPlay) {
        // A true argument means playing: play is hidden and pause shown. It only counts while this
        // playlist is active; otherwise play is shown.
        if (showPlay && isPlaylistActive()) {
            showPlay = true;
        } else {
            showPlay = false;
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPlay) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPlay) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private String getListeningText(AudioItem track) {
        // Example: title "Song", artist "A", no album and year "1999" give "Song (A, 1999)", then
        // the uri when shareable, all inside the listening_to format. An empty title falls back to
        // the uri or to an empty text.
        String listeningWhat = "";
        if (track != null) {
            listeningWhat = track.title;

            if (listeningWhat != null && listeningWhat.length() > 0) {
                String track1 = track.artist;
                String track2 = track.album;
                String track3 = track.year;

                boolean hasTrack1 = track1 != null && track1.length() > 0;
                boolean hasTrack2 = track2 != null && track2.length() > 0;
                boolean hasTrack3 = track3 != null && track3.length() > 0;

                if (hasTrack1 || hasTrack2 || hasTrack3) {
                    listeningWhat += " (";
                    if (hasTrack1) {
                        listeningWhat += track1;
                        if (hasTrack2) {
                            listeningWhat += ", " + track2;
                        }
                        if (hasTrack3) {
                            listeningWhat += ", " + track3;
                        }
                    } else if (hasTrack2) {
                        listeningWhat += track2;
                        if (hasTrack3) {
                            listeningWhat += ", " + track3;
                        }
                    } else if (hasTrack3) {
                        listeningWhat += track3;
                    }
                    listeningWhat += ")";
                }

                if (track.hasShareableUri()) {
                    if (listeningWhat.length() > 0) {
                        listeningWhat += " ";
                    }
                    listeningWhat += track.uri;
                }
            } else {
                String uri = track.uri;
                if (uri != null && uri.length() > 0) {
                    listeningWhat = track.uri;
                } else {
                    listeningWhat = "";
                }
            }
        }

        return getString(R.string.listening_to, listeningWhat);
    }

    private void setTrackTitle(String text) {
        // statusText is kept even when the view isn't found, so onSaveInstanceState still has the
        // latest text.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void setTimeText(String text) {
        // The time view is cached on first use; the blink ticks and stopBlinking only act once
        // this cache is filled.
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }
}
