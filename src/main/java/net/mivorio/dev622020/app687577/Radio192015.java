/*
 * Runs one radio playlist screen: it shows the playlist in a RecyclerView and drives a bound
 * AudioService by sending it start-service intents. Two broadcast receivers feed results back into
 * the screen. The audio receiver updates the buttons, title, seek bar and blinking time text, and
 * the playlist-manager receiver swaps in playlists loaded or expanded by
 * Radio192015_PlaylistManager and hands them to the service. The receivers and the service binding
 * exist only between onStart and onStop. Setting a track as ringtone, notification or alarm sound
 * goes through write-settings and storage permission steps, with pendingType and pendingIndex
 * carrying the request between them. The track info dialog runs a lookup task and then shows a
 * second dialog.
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

/**
 * The activity is its own click listener for the transport buttons, and PlaylistAdapter calls back
 * into it for row clicks and for building row context menus.
 */
public class Radio192015 extends MivorioActivity implements
        View.OnClickListener,
        PlaylistAdapter.TrackClickListener,
        PlaylistAdapter.ContextMenuListener
{

    /**
     * Static, so every instance of this screen shares one helper; isParentReachable is what uses
     * it here.
     */
    private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Stays null until onCreate builds the list from resources or a
     * PLAYLIST_LOADED/PLAYLIST_EXPANDED broadcast delivers one, which is why nearly every method
     * null-checks it. onServiceConnected can replace it with the service's own instance of the
     * same list.
     */
    private Playlist playlist = null;
    private CacheLoader cacheLoader;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Set from the binder in onServiceConnected and cleared only in onDestroy, so it can still
     * point at the service after onServiceDisconnected.
     */
    private AudioService audioService;
    /**
     * True only after onServiceConnected has run. bindPending covers the gap between calling
     * bindService and the connection arriving, so onStart does not bind twice and onStop still
     * unbinds a bind that has not connected yet.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;
    /**
     * Display rotation captured at the end of onCreate.
     */
    private int lastRotation = -1;
    private static boolean firstRun = true;
    /**
     * Decides whether the refresh menu item is kept. It is set when the playlist is expandable and
     * survives recreation through the saved state.
     */
    private boolean needRefreshAction;
    private MenuItem refreshItem;
    /**
     * Set when showRefreshAction is called before the options menu exists. onCreateOptionsMenu
     * then expands the refresh action view once refreshItem is available.
     */
    private boolean startProgressWhenReady;
    private int toolbarColor;
    /**
     * pendingType is 1, 2 or 3 for ringtone, notification or alarm, and -1 when nothing is
     * pending. It doubles as the permission request code, so onRequestPermissionsResult can map
     * the answer back to the sound type.
     */
    private int pendingType = -1;
    /**
     * Playlist position of the track waiting for a permission answer, or -1. Both pending fields
     * are reset together on every exit path of the permission flow.
     */
    private int pendingIndex = -1;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retaining;
    /**
     * The single toast reused by showToast.
     */
    private Toast toast = null;
    // This is the color to use for play/pause icons etc.
    private int iconColor = 0xDFFFFFFF;
    /**
     * Recomputed by applyThemeColors as the toolbar theme's accent colour, falling back to
     * iconColor when no toolbar theme attribute resolves.
     */
    private int secondaryColor = 0xDFFFFFFF;
    /**
     * -1 means not resolved yet; onCreate fills it from ThemeColors.getThemeId. It is later used
     * as the display name in share text when nothing is playing.
     */
    private int accentColor = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playMode = PlayerType.STREAM;
    /**
     * The four flags below gate the optional context menu entries and the handling of their
     * selections. Nothing in this class changes them, so of those four only share is offered.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    /**
     * Created while the activity is constructed, so it posts to that thread's looper. The track
     * info runnables use it to run their UI work there.
     */
    private final Handler handler = new Handler();

    /**
     * Lowercases "Radio" and appends a suffix, giving "radio_event".
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * True when the playlist comes from Radio192015_PlaylistManager (loaded from or expanded to
     * its JSON file) rather than being built directly from the resource arrays. onStop saves and
     * onRestart reloads only in that case.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or list refresh plays track 0 and then clears the
     * flag. onCreate resets it to false.
     */
    private boolean refreshPending;

    /**
     * Registered in onStart for SetRingtoneService's success and error actions and unregistered in
     * onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        public SetRingtoneReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"net.mivorio.dev622020.app687577.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "net.mivorio.dev622020.app687577.SetRingtoneService.ERROR".equals(action);
            }
        }

    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        public AudioCacheServiceReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }

    }

    /**
     * Registered in onStart for the five AudioService broadcasts. It turns each one into UI
     * updates on this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        public AudioServiceReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // The service is shared, so broadcasts about some other playlist it is playing are
            // dropped. Without this check the buttons and title would show another screen's track.
            if (!isPlaylistActive()) {
                return;
            }

            if ("net.mivorio.dev622020.app687577.broadcast.STATE_CHANGED".equals(action)) {
                // Update the player state
                String state = intent.getStringExtra("net.mivorio.dev622020.app687577.extra.STATE");
                int playerType = intent.getIntExtra("net.mivorio.dev622020.app687577.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState stateValue = AudioService.PlaybackState.valueOf(state);
                switch (stateValue) {
                    // A new track is loading: the title is taken from the service, the pause
                    // button is shown and the time reset to 0:00. The blink is stopped and the
                    // time view forced visible, because a blink left mid-cycle could leave it
                    // invisible.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        // The seek bar is looked up lazily here, because onStop clears the cached
                        // reference.
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        // Stop the blinking time text
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // A real track title is blanked when playback stops, but the "no track"
                        // placeholder is left as it is.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // updatePlaybackUi also restarts the one-second progress polling, which
                        // stops by itself once the service stops playing.
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        // Stop the blinking time text
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        // A paused track shows the play button and makes the time text blink until
                        // Playing, Preparing or Stopped arrives or onStop stops it.
                        updatePlayPauseButtons(false);
                        // Start a blinking time text
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    default:
                        break;
                }
                // Every state change re-binds all rows, so each row redraws from the new playback
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("net.mivorio.dev622020.app687577.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra defaults to 0, so a broadcast without it shows 0:00. With no
                // seek bar only the time text moves.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("net.mivorio.dev622020.app687577.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                } else {
                    // No seek bar
                    int seekPosition = intent.getIntExtra("net.mivorio.dev622020.app687577.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("net.mivorio.dev622020.app687577.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("net.mivorio.dev622020.app687577.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows the "no track" placeholder. When the service is
                // already stopped, a real title is replaced by an empty one unless the placeholder
                // is showing, which matches the Stopped branch above.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }
                setTrackTitle(text);
            } else if (!"net.mivorio.dev622020.app687577.broadcast.TRACK_CHANGED".equals(action)
                    && "net.mivorio.dev622020.app687577.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("net.mivorio.dev622020.app687577.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }

    }

    /**
     * Registered in onStart for the manager's outcome broadcasts. It adopts the manager's current
     * playlist, or starts an expansion when loading failed.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        public PlaylistManagerReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("net.mivorio.dev622020.app687577.Radio192015.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated before playlist is replaced, because it compares the service's list
                // with the old playlist. It is true when the service has no list or plays the one
                // this screen is replacing.
                boolean updateItemsInService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // The repeat mode of the old list and the stored shuffle mode are copied onto the
                // new list, so a reload does not reset modes the user chose.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Radio192015_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    // After a load the list is written back, which also makes it the manager's
                    // current playlist again.
                    savePlaylist();
                    if (updateItemsInService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    // If the service was left paused on this list, the blink restarts, since the
                    // load may have come in after onServiceConnected.
                    if (audioService != null && isPlaylistActive()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("net.mivorio.dev622020.app687577.Radio192015.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No stored list could be loaded, so it is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("net.mivorio.dev622020.app687577.Radio192015.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Handled the same way as a load, but without saving here, because expandPlaylist
                // already asks the manager to save after expanding.
                boolean updateItemsInService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Radio192015_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    if (updateItemsInService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner is collapsed even when the manager has no current playlist, so a
                // failed expansion does not leave it running.
                hideRefreshAction();
            } else if (!"net.mivorio.dev622020.app687577.Radio192015.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "net.mivorio.dev622020.app687577.Radio192015.PlaylistManager.broadcast.ERROR".equals(action)) {
                String stateString = intent.getStringExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.STATUS");
                if (stateString != null) {
                    // A status name that is not a PlaylistStatus throws IllegalArgumentException.
                    // Only ERROR_EXPANDING has handling: it stops the spinner.
                    PlaylistStatus state = PlaylistStatus.valueOf(stateString);
                    switch (state) {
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

    // Hands the loaded playlist to the service, keeping the service's current track if it is the same list.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing when the service is unbound or no list is given.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service already holds a list equal to the activity's playlist, the
                // index search is skipped and only the playback state is copied across.
                if (!servicePlaylist.equals(playlist)) {
                    // If the service is playing an unrelated list, it is left untouched and
                    // newPlaylist is not handed over.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Tries to point the new list at the track the service is actually playing.
                    // The service list's own index is used if its item matches; otherwise the
                    // current item is looked up in the new list by item and then by URI. Example:
                    // the service plays an item at index 4 of its list, and the reloaded list
                    // holds that URI at index 2, so 2 is used.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or one out of range is not applied, so the new list keeps the
                    // index it arrived with.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's playback state, so rows can show it before
                // any broadcast arrives.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    /**
     * audioCacheService is set from the binder's service reference. cacheFileExists and
     * CacheStateUpdateTask need it non-null to do anything.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder cacheBinder = (ServiceBinder) binder;
            audioCacheService = (AudioCacheService) cacheBinder.serviceRef.get();
            cacheBound = true;
            // Once connected, the cache file for this screen is queued with the cache service.
            audioCacheService.queueFile("Radio192015_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // cacheLoader is dropped along with the bound flag when the cache service goes away.
            cacheLoader = null;
        }
    };

    /**
     * Runs after the bind from onStart or playTrack. It shows the service's state, then makes the
     * activity and service agree on one playlist instance.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder audioBinder = (ServiceBinder) binder;

            audioService = (AudioService)audioBinder.serviceRef.get();
            serviceBound = true;
            // The UI update has to come first: if the service is paused on this list, the blink
            // started next would otherwise be overwritten by a stale state.
            updatePlaybackUi();
            if (audioService != null && isPlaylistActive()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // If the service holds the same list, the activity adopts the service's
                    // instance, so index and playback state are shared and the adapter shows that
                    // instance. If the service holds a different non-empty list, nothing changes
                    // and isPlaylistActive stays false.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        // Pass the info back to the adapter
                        PlaylistAdapter cacheAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (cacheAdapter != null) {
                            cacheAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // A service with no list, or an empty one, is given this screen's playlist
                    // with autoplay turned off, so binding alone does not start sound.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // A pending refresh plays the first track as soon as the service is available.
                if (refreshPending) {
                    // Play the first track
                    playTrack(0);
                    refreshPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared. audioService keeps its last reference until onDestroy, so
            // code that checks audioService for null can still call it.
            serviceBound = false;
        }
    };

    private boolean blinkState = false;

    /**
     * Each run flips the time view between visible and invisible. blinkState starts false, so the
     * first run hides it. The timing comes from RepeatingTask. Every stop path sets the view
     * VISIBLE again, because stopping can happen on an invisible phase.
     */
    private RepeatingTask blinker = new RepeatingTask (new Runnable () {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkState) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkState = !blinkState;
            }
        }
    });

    /**
     * False while the service is not connected or no playlist exists. It gates the audio
     * broadcasts, prev/next routing and whether the pause button may be shown.
     */
    private boolean isPlaylistActive( ) {
        // Make sure the playlist in the service is the same one as ours
        return audioService != null && playlist != null && (playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    private boolean canWriteSettings() {
        // Before API 23, WRITE_SETTINGS is granted at install time, so only newer releases need
        // the runtime check through Settings.System.canWrite.
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * Stores the pending request and asks the user to confirm. Confirming opens the system screen
     * where this package can be allowed to modify system settings, with request code 50, which
     * onActivityResult continues. Negative or cancel clears the pending request.
     */
    private void requestWriteSettingsPermission(int type, int index) {
        pendingType = type;
        pendingIndex = index;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                // Both dialog buttons share this listener, so the cancel button lands in the
                // default branch.
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:net.mivorio.dev622020.app687577"));
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingType = -1;
                        pendingIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingType = -1;
                pendingIndex = -1;
            }
        };
        showConfirmDialog(message, listener, cancelListener);
    }

    /**
     * Continues a set-as-sound request once settings can be written. When storage access is
     * already granted the sound is set at once. Otherwise the answer comes back to
     * onRequestPermissionsResult, sometimes after a rationale dialog.
     */
    private void checkStoragePermissionAndSet(int type, int index) {
        pendingType = type;
        pendingIndex = index;
        // Check storage permission
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // Permission is NOT granted.
            boolean shouldRequestPermission = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (shouldRequestPermission) {
                // Before requesting again, show a dialog asking the user for justification.
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The pending type is reused as request code, so 1, 2 or 3 tells
                                // onRequestPermissionsResult which sound type to set. pendingIndex
                                // stays stored until that answer arrives.
                                ActivityCompat.requestPermissions(Radio192015.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
                                break;
                            default:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                };
                showConfirmDialog(message, listener, cancelListener);
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // Maps 1, 2 and 3 to the RingtoneManager types. Any other value sets nothing, but the
            // pending request is still cleared.
            switch (type) {
                case 1:
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingType = -1;
            pendingIndex = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingType = -1;
        pendingIndex = -1;
    }

    @Override
    public void onClick (View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                // Play hands this screen's playlist to the service first, so the index in the
                // intent refers to the right list. That index is the current one, or 0 when no
                // playlist exists.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    // The action strings come from the bound service and the intent targets its
                    // concrete class, so the command reaches the running instance through
                    // onStartCommand.
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("net.mivorio.dev622020.app687577.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("net.mivorio.dev622020.app687577.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    String eventName = getAnalyticsEventName();
                    String activityTitle = getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                // Send a Stop command to the audio service
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service plays this list, it moves to the previous track itself.
                // Otherwise only the local list's index moves and the rows are redrawn, with no
                // sound started.
                if (isPlaylistActive()) {
                    Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        // Pass the info back to the adapter
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                // Same routing as previous: a service command when active, otherwise the local
                // index is advanced as a manual advance.
                if (isPlaylistActive()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        // Pass the info back to the adapter
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                // Toggles between the two modes; any mode other than SEQUENTIAL counts as on and
                // switches to SEQUENTIAL.
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF. No playlist or a null mode counts as
                // OFF, so the first tap selects ONE_TRACK.
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * The last text given to setTrackTitle. It is compared with the "no track" placeholder and is
     * saved and restored with the instance state.
     */
    private String statusText;

    /**
     * Builds the sound type's name for the failure toasts in setAsSound. Any value other than the
     * three RingtoneManager types throws IllegalArgumentException.
     */
    private String soundTypeName(int sound)
    {
        switch (sound) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);

            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);

            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
        }

        throw new IllegalArgumentException("Invalid type: " + sound);
    }

    private boolean isVoiceCapable() {
        // A missing telephony service counts as capable. Only a device reporting PHONE_TYPE_NONE
        // is treated as unable to take a ringtone.
        TelephonyManager telephony =(TelephonyManager)
                getSystemService(Context.TELEPHONY_SERVICE);
        return (telephony == null ||
                telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private boolean cacheFileExists(String url) {
        // False when the cache service is unbound or the URL is null or empty. Otherwise the file
        // at the path the cache service derives from the URL must exist.
        return audioCacheService != null && url != null && url.length() > 0
                && new File(audioCacheService.getPath(url)).exists();
    }

    /**
     * Brings the cache service's records for this playlist in line with the files on disk and with
     * what the audio service is doing. doInBackground returns whether any record changed, and
     * onPostExecute re-binds the list only then. The activity field is dereferenced without a
     * check, so it must be set before execute.
     */
    final class CacheStateUpdateTask extends   AsyncTask<Object, Object, Object> {

        Radio192015 activity;

        @Override
        protected Object doInBackground(Object... arg0) {
            boolean changed = false;

            // With no playlist or no bound cache service nothing is checked and the result is
            // false.
            if (activity.playlist != null && activity.audioCacheService != null) {
                // When caching is disabled, every completed record is reset, because newCompleted
                // can only be true when both autoCache holds and the file exists.
                boolean autoCache = CachePreferences.isCacheEnabled();
                boolean queued = CachePreferences.isAutoDownloadEnabled();
                int count = 0;

                if (activity.audioService != null) {
                    // Check if the playlist in the service matches ours.
                    boolean isPlaylistMatch = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // isCurrent only matters when isPlaylistMatch is true: the STOPPED reset below
                    // fires for any non-matching list regardless, and the status update needs a
                    // match.
                    AudioItem currentItem = isPlaylistMatch ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    count = activity.playlist.size();
                    // The loop checks for cancellation before each item, so onStop's cancel ends
                    // the pass early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            // Check for temp files that no longer exist.
                            if (activity.audioCacheService.contains(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                // A record marked complete whose file is gone is reset. Example:
                                // caching on but the file deleted gives newCompleted false, so the
                                // record is reset and a redraw is requested.
                                if (cacheItem.completed) {
                                    boolean newCompleted = autoCache && activity.cacheFileExists(url);
                                    if (!newCompleted) {
                                        activity.audioCacheService.setCompleted(url, false);
                                        changed = true;
                                    }
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items are sent again as background downloads when
                                // auto-download is on, skipping items that cannot be downloaded
                                // and live streams.
                                if (queued && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.source.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri, false, false);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!isPlaylistMatch || !isCurrent) {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current item's status follows the service: STREAMING or PLAYING
                            // while it plays, PAUSED while paused, untouched when stopped. changed
                            // is set even if the status was already the same, so the list redraws
                            // on every pass while a track plays.
                            if (isPlaylistMatch && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only stale completed flags can be corrected.
                    count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            // Check for temp files that no longer exist.
                            if (activity.audioCacheService.contains(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.completed) {
                                    boolean newCompleted = autoCache && activity.cacheFileExists(url);
                                    if (!newCompleted) {
                                        activity.audioCacheService.setCompleted(url, false);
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

        @Override protected void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // Nothing is redrawn after cancellation or when no record changed.
            if (!isCancelled() && changed) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override protected void onCancelled() {
        }

    }
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheStateUpdateTask cacheTask;

    private void setAsSound(int index, int type) {
        // Each failed check ends with its own toast: storage not mounted, no playlist, no item at
        // the index, live stream, or a ringtone on a device without telephony. If all pass,
        // SetRingtoneService gets the item, the playlist folder and the type, and reports back
        // through the SetRingtoneReceiver broadcasts.
        String state = Environment.getExternalStorageState();
        boolean storageReady = Environment.MEDIA_MOUNTED.equals(state);
        if (storageReady) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.source.isLiveStream()) {
                        // Stream
                        Toast.makeText(Radio192015.this, getString(R.string.unable_to_set_live_stream, soundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else {
                        // Notification and alarm sounds do not need telephony; only the ringtone
                        // type is refused on such devices.
                        if (isVoiceCapable() || type != RingtoneManager.TYPE_RINGTONE) {
                            Intent setRingtoneService = new Intent(Radio192015.this, SetRingtoneService.class);
                            setRingtoneService.putExtra("net.mivorio.dev622020.app687577.SetRingtoneService.AUDIO_ITEM", item);
                            setRingtoneService.putExtra("net.mivorio.dev622020.app687577.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            setRingtoneService.putExtra("net.mivorio.dev622020.app687577.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(setRingtoneService);
                        } else {
                            // Without telephony a ringtone can't be set.
                            Toast.makeText(Radio192015.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(Radio192015.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Radio192015.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            // Can't set as ringtone etc. if no sdcard or storage
            Toast.makeText(Radio192015.this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onTrackClick(int firstVisibleItem)
    {
        int i = firstVisibleItem;
        if (i >= 0) {
            playTrack(i);
            String eventName = getAnalyticsEventName();
            String activityTitle = getActivityTitleForAnalytics();

        }
    }

    private void setTrackTitle(String text) {
        // statusText is updated even when the view cannot be found, so the text is still saved and
        // restored. The view is looked up lazily because playTrack and onStop clear it.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private TextView trackTitleView;
    private TextView currentTimeView;

    /**
     * The time view is looked up lazily and cached. Nothing here clears it, so the blink and
     * polling code can keep using it.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Looked up only when a Stopped broadcast arrives, and cleared in onStop. While null, position
     * updates change only the time text.
     */
    private SeekBar seekBar;

    private void playTrack(int i) {
        // The local index is moved even when nothing can be played, so the list selection still
        // follows the tap.
        if (playlist != null) {
            playlist.setCurrentIndex(i);
        }
        // The item is read through the adapter, so a row that the adapter does not map to an
        // AudioItem starts nothing.
        PlaylistAdapter listAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (listAdapter != null) {
            item = (AudioItem) listAdapter.getItem(i);
        }
        if (item != null && audioService != null) {
            // The service receives this list with autoplay off, then the PLAY intent with the
            // explicit index starts that track.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("net.mivorio.dev622020.app687577.extra.TRACK_INDEX", i);
            startService(intent);
            // Clearing the cached title view makes updatePlaybackUi, which sets the title only
            // when this reference is null, refresh the title from the service.
            trackTitleView = null;
            // If the service is not bound yet it is bound with the same intent, and
            // onServiceConnected refreshes the UI. Otherwise the UI is refreshed at once.
            if (!serviceBound) {
                bindPending = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && isVoiceCapable()) {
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

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The item id carries the row position. -1 means the item was not built by
        // onCreateTrackContextMenu, so it goes to the superclass.
        int selectedIndex = menuItem.getItemId();
        if (selectedIndex == -1) {
            return super.onContextItemSelected(menuItem);
        }

        switch (menuItem.getGroupId()) {
            case 1: {
                // Ringtone
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        checkStoragePermissionAndSet(1, selectedIndex);
                    } else {
                        requestWriteSettingsPermission(1, selectedIndex);
                    }
                }
                break;
            }

            case 2: {
                // Notification sound
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        checkStoragePermissionAndSet(2, selectedIndex);
                    } else {
                        requestWriteSettingsPermission(2, selectedIndex);
                    }
                }
                break;
            }

            case 3: {
                // Alarm sound
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        checkStoragePermissionAndSet(3, selectedIndex);
                    } else {
                        requestWriteSettingsPermission(3, selectedIndex);
                    }
                }
                break;
            }

            case 4: {
                // Share
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem item = playlist.getItem((int) selectedIndex);

                        if (item != null) {
                            // The share text comes from getNowPlayingText for the chosen row. An
                            // empty result falls back to the theme's display name. A failed lookup
                            // shows a toast and starts no activity.
                            String nowPlaying = getNowPlayingText(item);
                            if (nowPlaying.length() == 0) {
                                nowPlaying = getString(R.string.listening_to, ThemeColors.getDisplayName(this, accentColor));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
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
                break;
            }
            case 6: {
                // Track info
                if (playlist != null) {
                    AudioItem item = playlist.getItem(selectedIndex);
                    if (item != null) {
                        item.source.isLiveStream();
                        pendingInfoItem = item;
                        showDialog(3);
                    }
                }
                break;
            }
            case 11: {
                // Download and play
                if (playlist != null) {
                    AudioItem item = playlist.getItem((int) selectedIndex);
                    if (item != null && item.isDownloadable() && !item.source.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(item.uri, false, true);
                        } else {
                            Intent intent = new Intent("net.mivorio.dev622020.app687577.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.mivorio.dev622020.app687577.extra.FROM_URI", item.uri);
                            intent.putExtra("net.mivorio.dev622020.app687577.extra.AUTOPLAY", true);
                            startService(intent);
                        }
                        String eventName = getAnalyticsEventName();
                        String activityTitle = getActivityTitleForAnalytics();
                    }
                }
                break;
            }
            case 12: {
                // Background download
                if (playlist != null) {
                    AudioItem item = playlist.getItem((int) selectedIndex);
                    if (item != null && item.isDownloadable() && !item.source.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(item.uri, false, false);
                        } else {
                            Intent intent = new Intent("net.mivorio.dev622020.app687577.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.mivorio.dev622020.app687577.extra.FROM_URI", item.uri);
                            intent.putExtra("net.mivorio.dev622020.app687577.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            case 13: {
                // Cancel download
                if (playlist != null && audioCacheService != null) {
                    AudioItem item = playlist.getItem((int) selectedIndex);
                    if (item != null) {
                        audioCacheService.cancelDownload(item.uri);
                    }
                }
                break;
            }
            // Both play groups start the chosen row the same way a tap does.
            case 14:
            case 15: {
                // Play
                playTrack(selectedIndex);
                String eventName = getAnalyticsEventName();
                String activityTitle = getActivityTitleForAnalytics();
                break;
            }
            case 16: {
                // Pause
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedIndex)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case 17: {
                // Stop
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedIndex)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case 18: {
                // Reset the position to zero
                if (audioService != null && playlist != null) {
                    boolean reset;
                    // Check that we're referencing the same playlist that's in the service.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPosition();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(selectedIndex), 0);
                        }
                        reset = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(selectedIndex), 0);
                        reset = true;
                    } else {
                        reset = false;
                    }
                    if (reset) {
                        // Ensure the list is updated.
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case 19: {
                // Delete download
                if (playlist != null) {
                    AudioItem item = playlist.getItem((int) selectedIndex);
                    if (item != null) {
                        // Deletion uses the bound cache service directly, or a DELETE intent to
                        // start the cache service when it is not bound.
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(item.uri);
                        } else {
                            Intent intent = new Intent("net.mivorio.dev622020.app687577.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.mivorio.dev622020.app687577.extra.FROM_URI", item.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(menuItem);
        }
        // Every listed group reports the selection as handled, even when its feature flag left it
        // doing nothing.
        return true;
    }

    /**
     * Builds title plus a parenthesised album, artist and year list, then appends the URI when it
     * can be shared, and wraps the result in the listening_to string. Example: title "Song", album
     * "Best", no artist, year "1999" gives "Song (Best, 1999)". A missing title uses the URI
     * alone. A null item wraps an empty string.
     */
    private String getNowPlayingText(AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            text = audioItem.title;
            if (text != null && text.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    String extra = " (";
                    if (hasAlbum) {
                        extra += album;
                        if (hasArtist) {
                            extra += ", " + artist;
                            if (hasYear) {
                                extra += ", " + year;
                            }
                        } else if (hasYear) {
                            extra += ", " + year;
                        }
                    } else if (hasArtist) {
                        extra += artist;
                        if (hasYear) {
                            extra += ", " + year;
                        }
                    } else if (hasYear) {
                        extra += year;
                    }
                    extra += ")";
                    text += extra;
                }
                if (audioItem.hasShareableUri()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += audioItem.uri;
                }
            } else {
                if (audioItem.uri != null && audioItem.uri.length() > 0) {
                    text = audioItem.uri;
                } else {
                    text = "";
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Radio192015_activity_title);

        // The stub is switched to the radio controls layout before inflating. NO_ID lets the
        // inflated view keep the id from its own layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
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

        // The recycler is used without a null check, so the layout from setContentView must
        // contain it.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = ThemeColors.getThemeId(this);
        }

        boolean showingInfo = false;
        if (savedInstanceState != null) {
            // The track info dialog counts as showing if it was open or if an info lookup was
            // still pending when the state was saved.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingInfo = showingTrackInfo;
            // Restored under the same key onSaveInstanceState writes it with; isNewStatus compares
            // against it.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingInfoItem != null) {
                showingInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // Restore the old status text, if there is one.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        refreshPending = false;

        // A new load or expansion starts only when the manager is idle. An expandable list is
        // loaded from the manager's file, while a fixed list is built synchronously from the
        // resource arrays.
        if (!Radio192015_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio192015_track_types, R.array.Radio192015_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, is the maximum age passed with the
                // load request. While track info is being restored, 0 is passed instead.
                long maxAge = 0;
                if (!showingInfo && !showingTrackInfo) {
                    // Expire once per day
                    maxAge = 24 * 60 * 60 * 1000;
                }
                loadPlaylist(maxAge);
            } else {
                // Create a default playlist with the tracks specified in the resource file.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio192015/radio_playlist_687577_622020_192015";
                Playlist.PlaylistExpander tracks = expander.withResources(this,
                        R.array.Radio192015_track_files,
                        R.array.Radio192015_track_titles,
                        R.array.Radio192015_track_descriptions,
                        R.array.Radio192015_track_types);
                tracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracks.shuffleMode = getPlaylistMode();
                tracks.repeatMode = Playlist.RepeatMode.OFF;
                tracks.ownerClassName = getClass().getName();
                playlist = tracks.build();
                refreshList();
            }
        } else {
            // The manager is busy with an earlier request, so no new one is sent and its result
            // arrives through the receiver registered in onStart. Only a fresh start recomputes
            // the flags that saved state would otherwise supply.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio192015_track_types, R.array.Radio192015_track_files);
            }
            // An expansion in progress shows the spinner again. If the menu does not exist yet,
            // showRefreshAction defers this.
            if (Radio192015_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 makes applyThemeColors read the colour from the toolbar theme. onToolbarSwatchReady
        // can apply a palette colour later.
        applyThemeColors(-1);
    }

    private void applyThemeColors(int argbColor) {
        // -1 is the sentinel for "use the toolbar theme". Because opaque white is 0xFFFFFFFF,
        // which is -1 as an int, passing opaque white also takes the theme path. If no toolbar
        // theme resolves, the previous iconColor stays.
        if (argbColor == -1) {
            int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                Context context = ThemeUtils.getThemeStyle(this, toolbarTheme);
                iconColor = ThemeUtils.getColor(context);
            }
        } else {
            iconColor = argbColor;
        }
        // Apply the icon color across the UI

        secondaryColor = iconColor;
        int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            Context context = ThemeUtils.getThemeStyle(this, toolbarTheme);
            secondaryColor = ThemeUtils.getAccentColor(context, iconColor);
        }

        // Play, pause and stop icons are tinted with SRC_IN, and the title and time text take the
        // same colour.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(iconColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(iconColor);
        }
        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Share is forced onto the toolbar. Refresh is kept only when the list can be refreshed,
        // and its item is cached so the spinner can be expanded later, including a start requested
        // before the menu existed.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (showShareAction) {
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
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onStart() {
        super.onStart();

        playMode = PodcastPreferences.getDefaultPlayMode(this);
        if (!serviceBound && !bindPending) {
            bindPending = true;
            // bindService does not deliver this intent to onStartCommand; the action and extra
            // reach the service only through its bind.
            Intent serviceIntent = new Intent("net.mivorio.dev622020.app687577.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("net.mivorio.dev622020.app687577.extra.PLAYER_TYPE", 3);
            bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev622020.app687577.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev622020.app687577.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev622020.app687577.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev622020.app687577.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev622020.app687577.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                // Register the activity as a receiver
                registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev622020.app687577.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev622020.app687577.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                // Register the activity as a receiver
                registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev622020.app687577.Radio192015.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev622020.app687577.Radio192015.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev622020.app687577.Radio192015.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev622020.app687577.Radio192015.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev622020.app687577.Radio192015.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                // Register the activity as a receiver
                registerReceiver(playlistReceiver, filter);
            }
        }
        // This only has an effect when the service is already connected. Otherwise
        // onServiceConnected calls it.
        updatePlaybackUi();
    }

    private void updatePlaybackUi() {

        // Does nothing unless the service is playing this screen's list. The title is filled only
        // when the cached title view is null. A position of -1 shows 0:00. While playing, polling
        // is rescheduled after removing any pending run, so two polling chains never overlap.
        if (audioService != null && isPlaylistActive()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                if (position != -1) {
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.removeCallbacks(progressRunnable);
                    currentTimeView.postDelayed(progressRunnable, 1000);
                }
            } else {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }

    }

    private boolean isNewStatus(String newStatus) {
        // True only for a non-null value that differs from lastBadHtml. It does not store the new
        // value.
        boolean result = false;

        if (newStatus != null) {
            String oldStatus = lastBadHtml;
            result = !newStatus.equals(oldStatus);
        }
        return result;
    }

    /**
     * Polls the service position once a second while it plays and reposts itself only while
     * isPlaying holds, so the chain stops on its own after pause or stop. A -1 position is shown
     * as 0:00.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // This branch runs only when there is no seek bar. currentTimeView is
                        // known non-null here because updatePlaybackUi posted the chain through it
                        // and nothing in this class clears it.
                        currentTimeView.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    @Override
    protected void onStop() {
        super.onStop();
        // Save the playlist
        boolean taskPending = Radio192015_PlaylistManager.isSavingOrExpanding(this);
        if (playlistExpandable && !taskPending) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinding also covers a pending bind, so a connection that has not arrived yet is
        // released as well. onServiceDisconnected is not called for a normal unbind, so both flags
        // are reset here.
        if (serviceBound || bindPending) {
            unbindService(audioConnection);
            serviceBound = false;
            bindPending = false;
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
        // Cached views are dropped so they are looked up afresh after the next start.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
        // onServiceConnected starts the blink again after the rebind in onStart if still paused.
        if (blinker != null) {
            blinker.stop();
        }
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressRunnable);
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onDestroy() {
        // The info lookup is cancelled so its listener does not call into a destroyed activity.
        // Clearing audioService makes every later service call a no-op.
        super.onDestroy();
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingInfoItem = null;
        audioService = null;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only for manager-backed lists: an expanded list is expanded again, and a saved one is
        // reloaded with the one-day maximum age (86,400,000 ms). Other statuses trigger nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio192015_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // The flag is set before the superclass builds the retained object, and onPause clears it
        // again.
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColorArgb, int titleColorArgb) {
        // -1 means no primary colour was found, so the controls keep their background. The title
        // colour goes to applyThemeColors, where -1 again selects the theme colour.
        if (primaryColorArgb != -1) {
            toolbarColor = primaryColorArgb;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(titleColorArgb);
    }

    private void refreshList() {
        if (recyclerView != null) {
            // The adapter is created on the first call and only re-pointed at the current playlist
            // afterwards, so scroll position and view holders are kept.
            if (recyclerView.getAdapter() == null) {
                PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio192015);
                recyclerView.setAdapter(adapter);
            } else {
                PlaylistAdapter listAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (listAdapter != null) {
                    listAdapter.setPlaylist(playlist);
                }
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                // Scrolls to the first fully visible row that savePosition stored, or 0 when none
                // was stored.
                int firstVisibleItem = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(firstVisibleItem);
                }
            }
            if (refreshPending && playlist != null && audioService != null) {
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                // Start playing the first item
                if (audioService.isStopped() || audioService.isPaused() && !sameList) {
                    playTrack(0);
                }
                refreshPending = false;
            }
        }
    }

    private void savePosition()
    {
        int position = 0;
        if (layoutManager != null) {
            position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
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

    private Playlist.ShuffleMode getPlaylistMode() {
        // The stored mode wins, then the activity's list, then the service, then SEQUENTIAL. A
        // stored name that is not a ShuffleMode makes valueOf throw.
        String savedMode = getSharedPreferences("net.mivorio.dev622020.app687577.AudioActivity", MODE_PRIVATE).getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode shuffleMode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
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
     * The mode is set on both the activity's list and the service's list, which may be another
     * screen's list, and is persisted for getPlaylistMode. A null or empty text shows no toast.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        // Set the mode in the playlist in the activity
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        // Set the mode in the playlist in the service
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        // Save the value for next time.
        SharedPreferences prefs = getSharedPreferences("net.mivorio.dev622020.app687577.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                String key = "PLAYLIST_MODE";
                String value = shuffleMode.name();
                editor.putString(key, value);
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * The service applies the mode through its own setter, the local list gets the field directly,
     * and the value is saved under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        // Set the mode in the service
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        // Set the mode in the playlist in the activity
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        // Save the value for next time.
        SharedPreferences prefs = getSharedPreferences("net.mivorio.dev622020.app687577.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                String key = "REPEAT_MODE";
                String value = repeatMode.name();
                editor.putString(key, value);
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    @Override protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override protected boolean isToolbarEnabled() { return true; }

    @Override protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio192015_activity_title);
    }

    @Override protected boolean isDetailActivity() { return false; }

    /**
     * Layout that must contain the music_controls stub and the recycler that onCreate looks up.
     */
    @Override protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override protected void onUserLeaveHint() {
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        // Both buttons share one click listener that tells them apart by the which argument. The
        // cancel listener covers back-press and outside taps.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message).
                setPositiveButton(android.R.string.ok, listener).
                setNegativeButton(android.R.string.cancel, listener).
                setOnCancelListener(cancelListener).
                create().
                show();
    }

    private void loadPlaylist(long maxAge) {
        // Asks the manager to load the JSON playlist file. The maximum age goes with the request.
        // The receiver handles the outcome: LOADED adopts the list, NOT_LOADED starts
        // expandPlaylist.
        Intent intent = new Intent("net.mivorio.dev622020.app687577.Radio192015.PlaylistManager.action.LOAD", null, this, Radio192015_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.FILENAME", "Radio192015_playlist.json");
        intent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent("net.mivorio.dev622020.app687577.Radio192015.PlaylistManager.action.SAVE", null, this, Radio192015_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.FILENAME", "Radio192015_playlist.json");
        // The manager saves its current playlist, so this list must be set there before the
        // service starts.
        Radio192015_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void expandPlaylist() {
        // Seeds the manager with a freshly built list carrying the path, shuffle and owner
        // settings, then passes the resource array ids to expand from and asks for a save
        // afterwards. The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops
        // it.
        Intent intent = new Intent("net.mivorio.dev622020.app687577.Radio192015.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio192015_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio192015/radio_playlist_687577_622020_192015";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio192015_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.FILES_RES_ID", R.array.Radio192015_track_files);
        intent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio192015_track_titles);
        intent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio192015_track_descriptions);
        intent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio192015_track_types);
        intent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.FILENAME", "Radio192015_playlist.json");
        intent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        // Code 50 is the return from the write-settings screen. Its result code says nothing about
        // the grant, so access is checked again. If it is now allowed and a request is pending,
        // the storage check follows.
        switch (request) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingType != -1 && pendingIndex != -1) {
                        checkStoragePermissionAndSet(pendingType, pendingIndex);
                    }
                } else {
                    pendingType = -1;
                    pendingIndex = -1;
                }
                break;
        }
        super.onActivityResult(request, result, data);
    }

    private void showRefreshAction() {
        // Before the menu exists only the flag is set, and onCreateOptionsMenu starts the spinner
        // once refreshItem is known.
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }

    }

    private void hideRefreshAction() {
        // The flag is cleared even without a menu item, so a deferred start cannot fire later.
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // The list position is saved on every pause, so refreshList can restore it after
        // recreation or reload.
        savePosition();
        retaining = false;
    }

    /**
     * Dialog 2 is the track info dialog. Its view is kept in trackInfoView for onPrepareDialog to
     * fill, and closing it either way clears showingTrackInfo. Dialog 3 is the indeterminate
     * progress dialog, and cancelling it cancels a running lookup.
     */
    @Override protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                // Track info
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).
                        setCancelable(true).
                        setView(trackInfoView).
                        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                showingTrackInfo = false;
                            }
                        }).
                        setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        }).
                        create();
            case 3:
                // Getting track info
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Inflated with dialog 2 and read by onPrepareDialog and onSaveInstanceState.
     */
    View trackInfoView;
    /**
     * showTrackInfo fills these texts. They are saved and restored with the instance state, so
     * dialog 2 can be rebuilt after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    boolean showingTrackInfo;
    /**
     * The item whose info is being looked up. It is parcelled into the saved state, and onCreate
     * treats a restored value as a dialog still showing.
     */
    AudioItem pendingInfoItem;
    /**
     * The running lookup task. onDestroy and the progress dialog's cancel listener cancel it, and
     * completion clears it.
     */
    Cancellable infoTask;

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the new text is laid out;
                            // trackInfoScrollY comes from saved state or is 0.
                            scrollView.post(new Runnable() {
                                @Override public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            if (pendingInfoItem != null) {
                AudioItem item = pendingInfoItem;
                // For live streams the Shoutcast lookup runs only when the URI differs from
                // lastBadHtml. Otherwise the dialog is shown at once without station data.
                if (item.source.isLiveStream()) {
                    if (isNewStatus(item.uri)) {
                        pendingInfoItem = item;
                        ShoutcastInfoTask task = new ShoutcastInfoTask(new TrackLoadListener(this, item));
                        infoTask = task;
                        task.execute(item.uri);
                    } else {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                } else {
                    pendingInfoItem = item;
                    TrackInfoDisplayListener listener = new TrackInfoDisplayListener(this, item);
                    if (item.isAsset()) {
                        AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
                        infoTask = task;
                        try {
                            String url = item.uri;
                            String trackFolder = playlist != null ? playlist.folder : null;
                            // Assets are opened relative to the playlist folder when it is
                            // non-empty. Example: folder "radio", uri "a.mp3" gives "radio/a.mp3".
                            String path = trackFolder != null && !"".equals(trackFolder) ? trackFolder + "/" + url : url;
                            task.execute(getAssets().openFd(path));
                        } catch (IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            pendingInfoItem = null;
                            if (handler != null) {
                                handler.post(new Radio192015_ShowTrackInfoRunnable(this, item));
                            }
                        }
                    } else {
                        RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
                        infoTask = task;
                        task.execute(item.uri);
                    }
                }
            } else {
                // A progress dialog without an item, for example one rebuilt without its item,
                // posts the error runnable instead of starting a lookup.
                if (handler != null) {
                    handler.post(new Radio192015_TrackInfoErrorRunnable(this));
                }
            }
        }
    }

    /** Ends the pending lookup (the track-info helpers call it once its result is in). */
    void hideRefreshSpinner() {
        infoTask = null;
        pendingInfoItem = null;
    }

    /** The dialog about to be shown starts at its top. */
    void refreshTrackInfoFields() {
        trackInfoScrollY = 0;
    }

    /** Nothing more to prepare before the dialog is shown. */
    void updateTrackInfoDialog() {
    }

    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        // The pending state is cleared at once; the dialog work is posted to the handler's thread.
        infoTask = null;
        pendingInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override public void run() {
                    removeDialog(3);
                    // With station data, the stream's song title is added under the track title
                    // after a blank line, for example "Station", blank line, "Song". Status,
                    // listeners, peak, maximum and bitrate lines follow, with a nonzero status
                    // shown as online.
                    if (info != null && info != ShoutcastInfo.empty()) {
                        String newLine = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newLine + newLine + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        trackInfoShoutcast = "";
                        trackInfoShoutcast += (info.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + newLine;
                        trackInfoShoutcast += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newLine;
                        trackInfoShoutcast += getString(R.string.metadata_peak_listeners, info.peakListeners) + newLine;
                        trackInfoShoutcast += getString(R.string.metadata_max_listeners, info.maxListeners) + newLine;
                        trackInfoShoutcast += getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are blanked so onPrepareDialog hides those rows. The
                    // scroll resets to the top before dialog 2 is shown.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewStatus(item.uri);
                }
            });
        }
    }

    @Override public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (pendingInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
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
        // Set the status text so we can restore it later.
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            // With a track in the service, its now-playing text and shareable URI are used, even
            // if the service is playing another screen's list. Otherwise the current item of this
            // list is described. If both give nothing, the text falls back to the theme's display
            // name.
            case R.id.share: {
                String nowPlaying = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, title);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.hasShareableUri()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += item2.uri;
                    }
                } else {
                    if (playlist != null) {
                        int currentIndex = playlist.getCurrentIndex();
                        if (currentIndex != -1) {
                            AudioItem item2 = playlist.getCurrentItem();
                            nowPlaying = getNowPlayingText(item2);
                        }
                    }
                }
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, ThemeColors.getDisplayName(this, accentColor));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(intent);

                handled = true;
                break;
            }
            // The list position is saved before re-expanding, so refreshList scrolls back to it
            // when PLAYLIST_EXPANDED arrives.
            case R.id.refresh: {
                savePosition();
                expandPlaylist();
                String eventName = getAnalyticsEventName();
                String activityTitle = getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.stop: {
                // Send a Stop command to the audio service
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
            // The shuffle choices leave handled false, so the superclass also receives these
            // items.
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                // The repeat choices are handled only when a playlist exists; otherwise they fall
                // through to the superclass.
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
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
        }
        // Anything not handled here goes to the superclass.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Volatile, so a write from another thread is seen by isNewStatus; it is saved and restored
     * with the instance state.
     */
    volatile String lastBadHtml;

    private void updatePlayPauseButtons(boolean playMode) {
        // The pause button is shown only when playing and the service holds this screen's list. In
        // every other case play is shown, so this screen never offers pause for another list.
        if (playMode && isPlaylistActive()) {
            // Hide the Play button and show the Pause button
            if (playButton == null) {
                playButton = (ImageButton) findViewById(R.id.play);
            }
            if (playButton != null) {
                playButton.setVisibility(View.GONE);
            }
            if (pauseButton == null) {
                pauseButton = (ImageButton) findViewById(R.id.pause);
            }
            if (pauseButton != null) {
                pauseButton.setVisibility(View.VISIBLE);
            }
        } else {
            // Show the Play button and hide the Pause button
            if (playButton == null) {
                playButton = (ImageButton) findViewById(R.id.play);
            }
            if (playButton != null) {
                playButton.setVisibility(View.VISIBLE);
            }
            if (pauseButton == null) {
                pauseButton = (ImageButton) findViewById(R.id.pause);
            }
            if (pauseButton != null) {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void showToast(String text) {
        // Reuse one toast so that repeated clicks don't stack up toasts.
        if (text != null && text.length() > 0) {
            // The toast is created on first use with empty text and reused afterwards.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

}
