/*
 * Presents a playlist of radio tracks built from resource arrays, binds to the audio playback
 * service and mirrors its state in play, pause and stop buttons, a title line and an elapsed-time
 * label. When the list is expandable, a separate playlist manager service loads or expands it in
 * the background and replies by broadcast; PlaylistManagerReceiver then adopts the finished list,
 * reconciles it with the service's list and redraws the rows. AudioServiceReceiver turns playback
 * broadcasts into control changes. While playing, progressUpdater polls the position every second;
 * while paused, the blinker flashes the time label. Long-pressing a row offers setting the track
 * as a system sound (after write-settings and storage permission steps), sharing, cache actions or
 * a track-info lookup shown in managed dialogs. The three receivers and the playback binding are
 * created in onStart and released in onStop, so their callbacks only run between those two calls.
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
 * The activity is its own click listener for the transport buttons and is also the adapter's
 * track-click and context-menu listener, so row taps arrive in onTrackClick and long-presses in
 * onCreateTrackContextMenu and onContextItemSelected.
 */
public class Radio192010 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Inner receiver for the audio service's broadcasts; as an inner class it reads and changes
     * the activity's view and state fields directly. It is registered in onStart and unregistered
     * in onStop.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is dropped unless the service holds the same playlist this screen
            // shows, so playback of a different list never moves these controls.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("net.mivorio.dev622020.app687577.broadcast.STATE_CHANGED".equals(action)) {
                String key = intent.getStringExtra("net.mivorio.dev622020.app687577.extra.STATE");
                intent.getIntExtra("net.mivorio.dev622020.app687577.extra.PLAYER_TYPE", 0);
                // Enum valueOf throws IllegalArgumentException for a name that is not a
                // PlaybackState constant and NullPointerException when the STATE extra is absent,
                // so the sender must always include a valid name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(key);
                switch (state) {
                    // Preparing a new track: the title is taken from the service, the pause button
                    // is shown, blinking stops and the time and seek bar restart at zero before
                    // any position broadcast arrives.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        // Stopping the blinker alone could leave the label in its hidden phase, so
                        // it is forced visible each time blinking ends.
                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        // updatePlaybackUi rereads the position and restarts the once-a-second
                        // progressUpdater chain for the playing track.
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        // Paused: the play button returns and the elapsed-time label starts
                        // flashing until another state stops the blinker.
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    case Stopped:
                        // onStop sets seekBar to null, so it is looked up again here; the layout
                        // may not contain one, hence the second check.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        // statusText holds the last text passed to setTrackTitle; a stopped player
                        // clears the title unless it already shows the no_track text. Example:
                        // "Listening to X" becomes "", while the no_track text is left in place.
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // After each state change all rows are rebound; recyclerView is assigned in
                // onCreate before any receiver is registered.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("net.mivorio.dev622020.app687577.broadcast.POSITION_CHANGED".equals(action)) {
                // The same SEEK_POSITION value moves the seek bar (when present) and, formatted by
                // TimeFormatter, the elapsed-time label.
                int position;
                if (seekBar != null) {
                    position = intent.getIntExtra("net.mivorio.dev622020.app687577.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    position = intent.getIntExtra("net.mivorio.dev622020.app687577.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("net.mivorio.dev622020.app687577.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // A missing or empty text becomes the no_track string. Otherwise, when the service
                // reports Stopped and the title is not the no_track text, the text is blanked,
                // which matches what the Stopped state branch does.
                String nowPlaying = intent.getStringExtra("net.mivorio.dev622020.app687577.extra.NOW_PLAYING_TEXT");
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else if (audioService != null) {
                    AudioService.PlaybackState state = audioService.getState();
                    if (state == AudioService.PlaybackState.Stopped) {
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            nowPlaying = "";
                        }
                    }
                }
                setTrackTitle(nowPlaying);
            } else if ("net.mivorio.dev622020.app687577.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("net.mivorio.dev622020.app687577.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; an ERROR broadcast without a message leaves
                // the title as it was.
                String message = intent.getStringExtra("net.mivorio.dev622020.app687577.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Receives the replies of Radio192010_PlaylistManager, which loadSavedPlaylist, savePlaylist
     * and expandPlaylist start. The finished list is read from the manager's static
     * getCurrentPlaylist, not from the intent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            boolean stopped = false;
            String action = intent.getAction();
            if ("net.mivorio.dev622020.app687577.Radio192010.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if (audioService != null) {
                    Playlist existingPlaylist = audioService.getPlaylist();
                    // stopped becomes true when the service has no list or holds the same playlist
                    // as the old one, and it can only be true when audioService is non-null, which
                    // the later setPlaylist call on audioService relies on.
                    stopped = existingPlaylist == null || existingPlaylist.isSamePlaylist(playlist);
                }
                // When no list exists yet, repeat falls back to OFF.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newList = Radio192010_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    // The repeat mode is kept from the old list. The shuffle mode comes from
                    // getPlaylistMode rather than from the saved file.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The service is reconciled with the new list before the rows are redrawn, so
                    // that its current index reflects the service's track.
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    // Saving hands the adopted list back to the manager as its current list and
                    // starts a SAVE to the same JSON file.
                    savePlaylist();

                    if (stopped) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();

                    // If the service is paused on this list, blinking resumes just as it would
                    // after a Paused broadcast.
                    if (audioService != null && isPlayingCurrentPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("net.mivorio.dev622020.app687577.Radio192010.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption as for a loaded list, except there is no save step, since
                // expandPlaylist asks the manager to save after expanding. The refresh animation
                // stops whether or not a list came back.
                if (audioService != null) {
                    Playlist existingPlaylist = audioService.getPlaylist();
                    stopped = existingPlaylist == null || existingPlaylist.isSamePlaylist(playlist);
                }
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newList = Radio192010_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    if (stopped) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshAnimation();
            } else if ("net.mivorio.dev622020.app687577.Radio192010.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("net.mivorio.dev622020.app687577.Radio192010.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no saved list could be loaded, the list is rebuilt from the resource arrays
                // instead.
                expandPlaylist();
            } else if ("net.mivorio.dev622020.app687577.Radio192010.PlaylistManager.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.STATUS");
                if (key != null) {
                    // valueOf throws for a status name that is not a PlaylistStatus constant; only
                    // ERROR_EXPANDING acts, by stopping the refresh animation.
                    PlaylistStatus status = PlaylistStatus.valueOf(key);
                    switch (status) {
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

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"net.mivorio.dev622020.app687577.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "net.mivorio.dev622020.app687577.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    // Hands the new playlist to the service, keeping the service's current track when it plays the same list.
    private void syncServicePlaylist(Playlist mergedList) {
        // Nothing is handed over without a bound service and a list. When the service has no list
        // yet, the new list is given to it directly.
        if (audioService != null && mergedList != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.prepare();
                // At both call sites playlist is mergedList. If the service's list is neither that
                // object nor the same playlist, the method returns without touching the service,
                // so playback of another list is kept.
                if (!serviceList.equals(playlist)) {
                    if (!serviceList.isSamePlaylist(mergedList)) {
                        return;
                    }
                    // The service list's index is used as long as it still points at the service's
                    // current item. Otherwise the current item is searched in the new list, first
                    // as an item and then by uri. Example: if the playing track sits at index 5 of
                    // the new list, indexOf returns 5.
                    int currentIndex = serviceList.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(serviceList.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = mergedList.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = mergedList.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An item that is not found gives -1, which fails isValidIndex, so the new
                    // list keeps its own index.
                    if (mergedList.isValidIndex(currentIndex)) {
                        mergedList.setCurrentIndex(currentIndex);
                    }
                }
                // The new list takes the service's playback state, so it matches what the service
                // is doing when it replaces the old list.
                mergedList.playbackState = audioService.getState();
            }
            audioService.setPlaylist(mergedList);
            audioService.playerType = 3;
        }
    }

    /**
     * Builds the share line: title, then the present parts among album, artist and year in
     * parentheses, then the uri when shareable. Example: title "Song", no album, artist "A", year
     * "1999" gives "Song (A, 1999)". An untitled item falls back to its uri, and a null item gives
     * "".
     */
    private String getNowPlayingText(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            nowPlaying = item.title;
            if (nowPlaying != null && nowPlaying.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    nowPlaying += " (";
                    if (hasAlbum) {
                        nowPlaying += album;
                        if (hasArtist) {
                            nowPlaying += ", " + artist;
                        }
                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (hasArtist) {
                        nowPlaying += artist;
                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (hasYear) {
                        nowPlaying += year;
                    }
                    nowPlaying += ")";
                }
                // The title branch has a non-empty text here, so the uri is always separated from
                // it by a space.
                if (item.hasShareableUri()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += item.uri;
                }
            }
            else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    nowPlaying = item.uri;
                } else {
                    nowPlaying = "";
                }
            }
        }
        // Every result, including the empty one for a null item, is wrapped in the listening_to
        // format string.
        nowPlaying = getString(R.string.listening_to, nowPlaying);
        return nowPlaying;
    }

    private static boolean firstRun = true;

    /**
     * One helper is shared by all instances of this activity because the field is static.
     */
    private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from a string-array resource, not from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio192010_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    private static String getAnalyticsEvent() {
        // Lower-cases the activity type, yielding "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * -1 means the theme index has not been read; onCreate fills it from ThemeColors, and both
     * share paths use it for the fallback display name.
     */
    int colorIndex = -1;

    /**
     * pendingPermRequest holds the menu type (ringtone, notification or alarm) and pendingPermType
     * the list position waiting on a permission result. -1 in either means nothing is pending, and
     * onActivityResult continues only when both are set.
     */
    private int pendingPermRequest = -1;
    private int pendingPermType = -1;

    /**
     * Refreshed in each onStart from the default play mode preference.
     */
    private PlayerType preferenceMode = PlayerType.STREAM;

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * One Toast is kept so showToast changes the text of the same toast instead of creating
     * another for each message.
     */
    private Toast toast = null;


    /**
     * ARGB white with alpha 0xDF, used until applyToolbarColors resolves the theme colors.
     */
    private int textColor = 0xDFFFFFFF;
    private int toolbarColor = 0xDFFFFFFF;
    /**
     * Set as soon as bindService is called, before onServiceConnected runs; onStop unbinds when
     * either this or serviceBound is set, so a bind that never connected is also released.
     */
    private boolean bindRequested = false;
    private boolean cacheBound;
    /**
     * These flags control which sound-setting entries the context menu offers and whether their
     * selections are acted on; share starts enabled.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * Decides whether the toolbar keeps the share action or removes it in onCreateOptionsMenu.
     */
    private boolean shareVisible = true;
    private PlaylistManagerReceiver playlistReceiver;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;



    /**
     * Phase of the blink: the next run shows the label when true and hides it when false.
     */
    private boolean blinkOn = false;
    private final Handler handler = new Handler();
    /**
     * Each run flips the elapsed-time label between visible and invisible. The Paused handlers
     * start it; Preparing, Playing, Stopped and onDestroy stop it.
     */
    private RepeatingTask blinker = new RepeatingTask(new Runnable() {
        @Override
        public void run() {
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

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);


        setToolbarTitle(R.string.Radio192010_activity_title);


        // The transport controls are inflated from radio_controls into the stub; NO_ID keeps the
        // inflated root's own id instead of replacing it.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            controlsStub.setInflatedId(View.NO_ID);
            View inflated = controlsStub.inflate();
            if (inflated == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // Each button is cached in its field and only looked up when the field is empty; all three
        // route clicks to onClick.
        ImageButton button;

        button = playButton;
        if (button == null) {
            button = (ImageButton) findViewById(R.id.play);
            playButton = button;
        }
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = pauseButton;
        if (button == null) {
            button = (ImageButton) findViewById(R.id.pause);
            pauseButton = button;
        }
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = stopButton;
        if (button == null) {
            button = (ImageButton) findViewById(R.id.stop);
            stopButton = button;
        }
        if (button != null) {
            button.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Tells RecyclerView that adapter changes do not alter its own size, so it can skip
        // relayout of the whole view.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (colorIndex == -1) {
            colorIndex = ThemeColors.getThemeId(this);
        }

        boolean gettingTrackInfo = false;

        // Restores what onSaveInstanceState stored. A restored GettingTrackInfo item means a
        // lookup was pending, which affects the load age below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBad7Html = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfoItem != null) {
                gettingTrackInfo = true;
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
                // The restored title is shown right away, before the service connects and can
                // supply one.
                setTrackTitle(statusText);
            }
            startProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        pendingRestore = false;

        // When the manager is idle, expandable lists are loaded from the saved JSON. The age limit
        // is 0 while a track-info dialog is shown or pending and 86400000 ms (24 × 60 × 60 × 1000,
        // one day) otherwise. Lists that are not expandable are built at once from the four
        // resource arrays.
        if (!Radio192010_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio192010_track_types,
                    R.array.Radio192010_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                loadSavedPlaylist(showingTrackInfo ||
                        gettingTrackInfo ?
                        0l :
                        86400000L);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Radio192010/radio_playlist_687577_622020_192010";
                Playlist.PlaylistExpander trackBuilder = builder.withResources(this,
                        R.array.Radio192010_track_files,
                        R.array.Radio192010_track_titles,
                        R.array.Radio192010_track_descriptions,
                        R.array.Radio192010_track_types);
                trackBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                trackBuilder.shuffleMode = getPlaylistMode();
                trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
                trackBuilder.ownerClassName = getClass().getName();
                Playlist newList = trackBuilder.build();
                playlist = newList;
                refreshPlaylistView();
            }

        } else {
            // The manager is already busy, so no new request is started; expandability is only
            // recomputed on a fresh start, and the spinner is shown if an expansion is running.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio192010_track_types,
                        R.array.Radio192010_track_files);
                needRefresh = playlistExpandable;
            }
            if (Radio192010_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, layout);

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        // -1 asks applyToolbarColors to take the text color from the toolbar theme.
        applyToolbarColors(-1);
    }

    private MenuItem refreshItem;

    /**
     * Before the options menu exists refreshItem is null, so the request is kept in startProgress
     * and onCreateOptionsMenu starts the animation once the item is found.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startProgress = false;
        } else {
            startProgress = true;
        }
    }

    /**
     * Clearing startProgress as well keeps a later menu creation from restarting an animation that
     * has already ended.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgress = false;
    }


    /**
     * Text for the TRACK_INFO dialog, filled by applyStreamInfo and kept across recreation through
     * the saved state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * Compared with a track uri by isNewBad7Html; volatile makes a write from one thread visible
     * to reads on another.
     */
    volatile String lastBad7Html;
    AudioItem gettingTrackInfoItem;
    /**
     * The running lookup, cancelled by the progress dialog's cancel listener and by onDestroy.
     */
    Cancellable trackInfoTask;

    /**
     * playlistExpandable selects the manager-driven load path; pendingRestore asks for the first
     * track to be played once list and service are ready; startProgress defers the refresh
     * animation; needRefresh keeps the refresh menu item.
     */
    private boolean playlistExpandable;
    private boolean pendingRestore;
    private boolean retainedForConfig;
    private boolean startProgress;
    private boolean needRefresh;
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheLoader cacheMonitor;


    /**
     * Scroll position is read from the live dialog only while it is showing; otherwise no
     * TrackInfoScrollY is written and onCreate reads the default 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (gettingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBad7Html);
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
        outState.putBoolean("StartProgressWhenActionReady", startProgress);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }


    @Override
    protected void onToolbarSwatchReady(int swatch, int textColor) {

        // -1 means no swatch color: the controls keep their background, but the text color is
        // still applied.
        if (swatch != -1) {
            swatchColor = swatch;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(swatchColor);
            }
        }
        applyToolbarColors(textColor);
    }

    /**
     * Static so CacheSyncTask can call it from its worker thread. It is true only when the cache
     * service is bound, the url is non-empty and the file at the service's path for that url
     * exists.
     */
    static boolean isCachedFile(Radio192010 activity, String url) {
        boolean isCached = (activity.audioCacheService != null && url != null && url.length() > 0 &&
                new File(activity.audioCacheService.getPath(url)).exists());
        return isCached;
    }

    /**
     * Negative positions, such as a row with no adapter position, are ignored.
     */
    @Override
    public void onTrackClick(int position) {
        if (position >= 0) {
            playTrack(position);
            getAnalyticsEvent();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Used as context-menu group ids while the item id carries the row position. The ringtone,
     * notification and alarm values also serve as permission request codes, and the write-settings
     * code of 50 lies outside this range.
     */
    private static final int MENU_TYPE_RINGTONE = 1;
    private static final int MENU_TYPE_NOTIFICATION = 2;
    private static final int MENU_TYPE_ALARM = 3;
    private static final int MENU_TYPE_SHARE = 4;
    private static final int MENU_TYPE_TRACK_INFO = 6;
    private static final int MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_DOWNLOAD_AND_QUEUE = 12;
    private static final int MENU_CANCEL_DOWNLOAD = 13;
    private static final int MENU_PLAY_STREAM = 14;
    private static final int MENU_PLAY_FILE = 15;
    private static final int MENU_PAUSE = 16;
    private static final int MENU_STOP = 17;
    private static final int MENU_RESET_POSITION = 18;
    private static final int MENU_DELETE = 19;

    /**
     * Each entry gets the row position as its item id, which onContextItemSelected reads back. An
     * out-of-range position yields an empty menu, and track info is only offered for an existing
     * item.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_TYPE_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a device that can make calls.
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(MENU_TYPE_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(MENU_TYPE_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(MENU_TYPE_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(MENU_TYPE_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Maps a RingtoneManager type to its display name; any other value throws
     * IllegalArgumentException, so callers pass only those three types.
     */
    private String soundTypeName(int type) {
        String typeName;
        switch (type) {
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
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeName;
    }

    /**
     * False when the service is unbound or no list exists; otherwise it asks whether the service
     * holds the same playlist.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Does nothing unless the service plays this list. The title is reloaded only when
     * trackTitleView is null, as it is after onStop or playTrack. A position of -1 shows 0:00.
     * Removing the callback before posting keeps just one updater chain running.
     */
    private void updatePlaybackUi() {
        if (audioService == null) {
            return;
        }
        if (!isPlayingCurrentPlaylist()) {
            return;
        }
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
            if (audioService.isPlaying() && timeCurrentView != null) {
                timeCurrentView.removeCallbacks(progressUpdater);
                timeCurrentView.postDelayed(progressUpdater, 1000);
            }
        } else {
            setCurrentTimeText("0:00");
        }
        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * A playing service counts only if it plays this list. The play and pause buttons are always
     * shown one at a time: playing shows pause, and otherwise play.
     */
    private void updatePlayPauseButtons(boolean playing) {
        if (playing) {
            playing = isPlayingCurrentPlaylist();
        }
        ImageButton button = playButton;
        if (button == null) {
            button = (ImageButton) findViewById(R.id.play);
            playButton = button;
        }
        if (button != null) {
            if (playing) {
                button.setVisibility(View.GONE);
            } else {
                button.setVisibility(View.VISIBLE);
            }
        }
        button = pauseButton;
        if (button == null) {
            button = (ImageButton) findViewById(R.id.pause);
            pauseButton = button;
        }
        if (button != null) {
            if (playing) {
                button.setVisibility(View.VISIBLE);
            } else {
                button.setVisibility(View.GONE);
            }
        }
    }

    private View trackInfoView;

    /**
     * Once connected, the controls are brought up to date and then the two lists are merged with
     * the service's list.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();
            if (audioService != null && isPlayingCurrentPlaylist()) {
                AudioService.PlaybackState state = audioService.getState();
                if (state == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            // If the service has no tracks it takes this list with autoplay off. If it holds the
            // same playlist, the activity adopts the service's object so both share one list, and
            // the adapter is repointed to it. A different playlist is left with the service.
            Playlist mergedList = playlist;
            if (mergedList != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(mergedList);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (mergedList.isSamePlaylist(serviceList)) {
                    mergedList = serviceList;
                    playlist = mergedList;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(mergedList);
                    }
                }
                // A pending restore starts the first track once the service is connected.
                if (pendingRestore) {
                    playTrack(0);
                    pendingRestore = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Cache binding: on connect the service is asked to queue the cache file named for this
     * screen; disconnecting drops the monitor.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.queueFile("Radio192010_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheMonitor = null;
        }
    };


    /**
     * Reposts itself every 1000 ms only while the service reports playing, so the chain ends when
     * playback stops or onStop removes the callback. It runs on the seek bar when one exists and
     * on the time label otherwise.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPos = audioService.getPosition();
                    if (seekPos != -1) {
                        seekBar.setProgress(seekPos);
                        setCurrentTimeText(TimeFormatter.format(seekPos));
                    } else {
                        seekBar.setProgress(seekPos);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                }
                else {
                    int seekPos = audioService.getPosition();
                    if (seekPos != -1) {
                        setCurrentTimeText(TimeFormatter.format(seekPos));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * -1 until onCreate reads the display rotation.
     */
    private int rotation = -1;
    private boolean serviceBound;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private String statusText;
    private int swatchColor;


    /**
     * Play hands the current list to the service and starts it at the list's current index (0
     * without a list). Starting by intent keeps playback running through the service even when the
     * binding ends.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int viewId = view.getId();
        if (viewId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                startIntent.putExtra("net.mivorio.dev622020.app687577.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                startIntent.putExtra("net.mivorio.dev622020.app687577.extra.PLAYER_TYPE", 3);
                startService(startIntent);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();

            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                Intent startIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(startIntent);
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent startIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(startIntent);
            }
        } else if (viewId == R.id.prev) {
            if (isPlayingCurrentPlaylist()) {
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
        } else if (viewId == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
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
        } else if (viewId == R.id.indicator_shuffle) {
            // Toggles shuffle: SEQUENTIAL becomes SHUFFLE, and any other mode becomes SEQUENTIAL.
            Playlist.ShuffleMode mode = getPlaylistMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF; with no list the mode counts as
            // OFF, so the first tap selects ONE_TRACK.
            Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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


    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // On return to an expandable screen the manager's status decides the action: EXPANDED
        // expands again, SAVED reloads with a one-day age limit, and any other status does
        // nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio192010_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadSavedPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    /**
     * Looks the label up once and caches it; a layout without the label makes this a no-op.
     */
    private void setCurrentTimeText(String text) {
        TextView view = timeCurrentView;
        if (view == null) {
            view = (TextView) findViewById(R.id.time_current);
            timeCurrentView = view;
        }
        if (view != null) {
            view.setText(text);
        }
    }

    private void setTrackTitle(String text) {
        // statusText changes even when the view is missing, so the saved state and the Stopped
        // checks see the latest text.
        statusText = text;
        TextView view = trackTitleView;
        if (view == null) {
            view = (TextView) findViewById(R.id.track_title);
            trackTitleView = view;
        }
        if (view != null) {
            view.setText(text);
        }
    }

    /**
     * The list index is set before the adapter lookup, and the item must exist in the adapter at
     * that position. Clearing trackTitleView makes updatePlaybackUi reload the title from the
     * service. An unbound service is bound with the same play intent.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("net.mivorio.dev622020.app687577.extra.TRACK_INDEX", position);
            startService(intent);
            trackTitleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Ids for the managed dialogs used by showDialog, onCreateDialog and onPrepareDialog.
     */
    protected static final int TRACK_INFO = 2;
    protected static final int GETTING_TRACK_INFO = 3;

    /**
     * Can be called off the main thread; the handler was created with the activity, so the posted
     * runnable runs on its thread. Fields are filled and showingTrackInfo is set before
     * showDialog, because onPrepareDialog fills the view only while that flag is true.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        trackInfoTask = null;
        gettingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(GETTING_TRACK_INFO);
                    applyStreamInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO);
                    isNewBad7Html(item.uri);
                }
            });
        }
    }

    // Fills the track info fields from the item and the stream server's status data.
    private void applyStreamInfo(AudioItem item, ShoutcastInfo info) {
        // ShoutcastInfo.empty() is compared by identity, so only that instance counts as no server
        // data.
        if (info != null && info != ShoutcastInfo.empty()) {
            // The stream's current song is added under the item title after a blank line; an empty
            // song title leaves just the item title.
            String nl = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + nl + nl + info.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            // Five lines of server status: online or offline (any non-zero status counts as
            // online), current and unique listeners, peak, maximum and bitrate.
            trackInfoShoutcast = new StringBuilder()
                    .append(info.status != 0
                            ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline))
                    .append(nl)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)))
                    .append(nl)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)))
                    .append(nl)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)))
                    .append(nl)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate)))
                    .toString();
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        // Artist, album and year are always cleared here, so those sections are hidden in the
        // dialog.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /** Ends the pending lookup; the track-info helpers call it when their result is in. */
    void resetTrackInfo() {
        trackInfoTask = null;
        gettingTrackInfoItem = null;
    }

    /** A new track's info is shown from the top. */
    void updateTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    /** Called by the helpers before the info dialog opens; this screen has nothing else to prepare. */
    void prepareTrackInfoDialog() {
    }

    /**
     * True only for a non-null value that differs from lastBad7Html. Example: with lastBad7Html
     * null, "x" gives true, and null always gives false.
     */
    private boolean isNewBad7Html(String newHtml) {
        return !(newHtml == null ||
                newHtml.equals(lastBad7Html));
    }

    /**
     * Asks the manager to load the JSON list within the given age limit; the reply arrives at
     * PlaylistManagerReceiver as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadSavedPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("net.mivorio.dev622020.app687577.Radio192010.PlaylistManager.action.LOAD", null, this,
                Radio192010_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.FILENAME", "Radio192010_playlist.json");
        intent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent("net.mivorio.dev622020.app687577.Radio192010.PlaylistManager.action.SAVE", null, this,
                Radio192010_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.FILENAME", "Radio192010_playlist.json");
        // The intent carries only the filename, so the list to save is published through the
        // manager's static setter before the service starts.
        Radio192010_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Worker task that reconciles the cache service's entries with this list and the service's
     * playback. activity must be assigned before execute, since doInBackground dereferences it. It
     * returns whether any entry changed so onPostExecute can redraw.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio192010 activity;

        @Override
        protected final Object doInBackground(Object[] argv) {
            boolean updated = false;

            if (activity.playlist != null &&
                    activity.audioCacheService != null) {

                boolean autoDelete = CachePreferences.isCacheEnabled();
                boolean autoDownload = CachePreferences.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean isSamePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another list, AudioItem.empty() stands as current, so
                    // no row matches it.
                    AudioItem currentItem = isSamePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = activity.playlist.size();
                    for (int ix = 0; ix < itemCount && !isCancelled(); ++ix) {
                        AudioItem item = activity.playlist.getItem(ix);
                        if (null != item) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            if (activity.audioCacheService.contains(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A completed entry stays completed only when autoDelete is on and
                                // its file exists. Example: with autoDelete off, isCached is false
                                // and every completed entry is marked incomplete.
                                if (cacheItem.completed) {
                                    boolean isCached = autoDelete && Radio192010.isCachedFile(activity, uri);
                                    if (!isCached) {
                                        activity.audioCacheService.setCompleted(uri, false);
                                        updated = true;
                                    }
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, queued entries start downloading if the
                                // item is downloadable and not live. Otherwise PLAYING or
                                // STREAMING entries that are not the service's current item are
                                // set to STOPPED.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.source.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri, false, false);
                                    }
                                } else {
                                    if ((state == CacheItem.CacheState.PLAYING ||
                                            state == CacheItem.CacheState.STREAMING) &&
                                            (!isSamePlaylist || !isCurrentItem)) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        updated = true;
                                    }
                                }
                            }
                            // The current item's entry follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused; a stopped service leaves the
                            // entry unchanged.
                            if (isSamePlaylist) {
                                if (isCurrentItem) {
                                    if (activity.audioService.isPlaying()) {
                                        if (activity.audioService.isStreaming()) {
                                            activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                            updated = true;
                                        } else {
                                            activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                            updated = true;
                                        }
                                    } else if (activity.audioService.isPaused()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                        updated = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound player only the completed-flag check runs.
                    int itemCount = activity.playlist.size();
                    for (int ix = 0; ix < itemCount && !isCancelled(); ++ix) {
                        AudioItem item = activity.playlist.getItem(ix);
                        if (null != item) {
                            String uri = item.uri;
                            if (activity.audioCacheService.contains(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.completed) {
                                    boolean isCached = autoDelete && Radio192010.isCachedFile(activity, uri);
                                    if (!isCached) {
                                        activity.audioCacheService.setCompleted(uri, false);
                                        updated = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            return updated;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object obj) {
            // Runs on the main thread; the cast relies on doInBackground always returning a
            // Boolean.
            Boolean updated = (Boolean)obj;
            if (! isCancelled() && updated) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    private CacheSyncTask syncTask;

    /**
     * Creates the adapter on first use, with the activity as its listeners, and later only swaps
     * in the list. The scroll position saved by saveListState is restored. A pending restore plays
     * the first track when the service is stopped, or paused on another list.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new PlaylistAdapter(this,
                            this, this, playlist,
                            R.layout.audio_list_row_radio192010));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (pendingRestore &&
                playlist != null &&
                audioService != null) {

            boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() ||
                    (audioService.isPaused() && !isSamePlaylist)) {
                playTrack(0);
            }
            pendingRestore = false;
        }
    }


    /**
     * The manager builds the tracks from the resource ids in the intent, on top of the builder
     * list published as current, and saves the result to the JSON file. The spinner starts here
     * and stops on PLAYLIST_EXPANDED or ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("net.mivorio.dev622020.app687577.Radio192010.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio192010_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Radio192010/radio_playlist_687577_622020_192010";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Playlist expanderPlaylist = builder.build();
        Radio192010_PlaylistManager.setCurrentPlaylist(expanderPlaylist);
        intent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio192010_track_files);
        intent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio192010_track_titles);
        intent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio192010_track_descriptions);
        intent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio192010_track_types);

        intent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.FILENAME", "Radio192010_playlist.json");
        intent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefreshAnimation();
    }



    /**
     * Only a manager that reports PHONE_TYPE_NONE means no telephony; a missing manager counts as
     * having it.
     */
    private boolean hasTelephony() {
        TelephonyManager phoneManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        boolean hasTelephony = !(phoneManager != null && phoneManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE);
        return hasTelephony;
    }

    /**
     * Checks run in order: mounted external storage, an existing list, a valid item, not a live
     * stream, and telephony for ringtones. Only then does SetRingtoneService get the item, folder
     * and type. Error texts use soundTypeName, so type must be a RingtoneManager type.
     */
    private void setAsSound(int position, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (item.source.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                    else if (! hasTelephony() &&
                            type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("net.mivorio.dev622020.app687577.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("net.mivorio.dev622020.app687577.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("net.mivorio.dev622020.app687577.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Before API 23 write-settings access needs no runtime grant, so it counts as granted; from
     * API 23 on, Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean can = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            can = Settings.System.canWrite(this);
        }
        return can;
    }

    /**
     * Records the request, then acts at once if storage permission is held and clears it.
     * Otherwise it requests the permission, with the menu type as request code, showing a
     * rationale dialog first when the system asks for one. The answer arrives in
     * onRequestPermissionsResult.
     */
    private void setWithStoragePermission(int type, int position) {
        pendingPermRequest = type;
        pendingPermType = position;
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is read when the button is clicked, so
                                        // it matches the stored menu type.
                                        ActivityCompat.requestPermissions(Radio192010.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermRequest);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // The negative button shares this listener, so Cancel
                                        // clears the pending request just as a dismissal does.
                                        pendingPermRequest = -1;
                                        pendingPermType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermRequest = -1;
                                pendingPermType = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            switch (type) {
                case MENU_TYPE_RINGTONE:
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case MENU_TYPE_NOTIFICATION:
                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case MENU_TYPE_ALARM:
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermRequest = -1;
            pendingPermType = -1;

        }
    }

    /**
     * Sends the user to the system write-settings screen for this package; the return lands in
     * onActivityResult with WRITE_SETTINGS_PERMISSION_REQUEST, which continues with the storage
     * step.
     */
    private void requestWriteSettingsPermission(int type, int position) {
        this.pendingPermRequest = type;
        this.pendingPermType = position;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:net.mivorio.dev622020.app687577"));
                                Radio192010.this.startActivityForResult(intent, WRITE_SETTINGS_PERMISSION_REQUEST);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermRequest = -1;
                                pendingPermType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermRequest = -1;
                        pendingPermType = -1;
                    }
                });
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        boolean processed = true;
        // The item id is the row position set in onCreateTrackContextMenu and the group id selects
        // the action; id -1 goes to the superclass. For sound types, write-settings access is
        // checked before the storage permission.
        int index = menuItem.getItemId();
        if (index != -1) {
            switch (menuItem.getGroupId()) {
                case MENU_TYPE_RINGTONE:
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            setWithStoragePermission(MENU_TYPE_RINGTONE, index);
                        } else {
                            requestWriteSettingsPermission(MENU_TYPE_RINGTONE, index);
                        }
                    }
                    break;
                case MENU_TYPE_NOTIFICATION:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            setWithStoragePermission(MENU_TYPE_NOTIFICATION, index);
                        } else {
                            requestWriteSettingsPermission(MENU_TYPE_NOTIFICATION, index);
                        }
                    }
                    break;
                case MENU_TYPE_ALARM:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            setWithStoragePermission(MENU_TYPE_ALARM, index);
                        } else {
                            requestWriteSettingsPermission(MENU_TYPE_ALARM, index);
                        }
                    }
                    break;
                case MENU_TYPE_SHARE:
                    if (shareAllowed) {
                        Intent intent = null;
                        AudioItem item;
                        if (playlist != null) {
                            item = playlist.getItem(index);
                            if (item != null) {
                                String text = getNowPlayingText(item);
                                // Same fallback as the toolbar share: the theme's display name in
                                // the listening_to format.
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to,
                                            ThemeColors.getDisplayName(this, colorIndex));
                                }
                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT,
                                        text);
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
                // Cancelling needs a bound cache service; without one nothing happens.
                case MENU_CANCEL_DOWNLOAD:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            audioCacheService.cancelDownload(item.uri);
                        }
                    }
                    break;
                case MENU_DOWNLOAD_AND_QUEUE:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        // The last download argument is the autoplay choice: false here to queue,
                        // true for download-and-play. Without a bound cache service the same
                        // request is sent as an intent with an AUTOPLAY extra.
                        if (item != null && item.isDownloadable() &&
                                !item.source.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(item.uri, false, false);
                            } else {
                                Intent intent = new Intent("net.mivorio.dev622020.app687577.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("net.mivorio.dev622020.app687577.extra.FROM_URI", item.uri);
                                intent.putExtra("net.mivorio.dev622020.app687577.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case MENU_DOWNLOAD_AND_PLAY:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null && item.isDownloadable() &&
                                !item.source.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(item.uri, false, true);
                            } else {
                                Intent intent = new Intent("net.mivorio.dev622020.app687577.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("net.mivorio.dev622020.app687577.extra.FROM_URI", item.uri);
                                intent.putExtra("net.mivorio.dev622020.app687577.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getAnalyticsEvent();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                // Deletes the cached file through the bound service, or by a DELETE intent when
                // none is bound.
                case MENU_DELETE:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(item.uri);
                            } else {
                                Intent intent = new Intent("net.mivorio.dev622020.app687577.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("net.mivorio.dev622020.app687577.extra.FROM_URI", item.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case MENU_PLAY_FILE:
                    playTrack(index);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    break;
                case MENU_PLAY_STREAM:
                    playTrack(index);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    break;
                case MENU_PAUSE:
                    if (audioService != null) {
                        // Pause and stop only act on the row that is the current track of the list
                        // the service plays.
                        if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                            if (playlist.isCurrentIndex(index)) {
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);
                                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                startService(intent);
                            }
                        }
                    }
                    break;
                case MENU_STOP:
                    if (audioService != null) {
                        if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                            if (playlist.isCurrentIndex(index)) {
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);
                                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                startService(intent);
                            }
                        }
                    }
                    break;
                case MENU_RESET_POSITION:
                    // The service position resets only for the current track of its own list; the
                    // cache's stored progress for the uri resets to 0 whenever the cache is bound.
                    // Rows redraw if either happened.
                    if (audioService != null && playlist != null) {
                        boolean needChange = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                        if (needChange) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.resetPosition();
                            needChange = true;
                        }
                        if (audioCacheService != null) {
                            needChange = true;
                            audioCacheService.setProgress(playlist.getUri(index), 0);
                        }
                        if (needChange) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case MENU_TYPE_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            item.source.isLiveStream();
                            // The item is stored first because onPrepareDialog for
                            // GETTING_TRACK_INFO reads it to start the lookup.
                            gettingTrackInfoItem = item;
                            showDialog(GETTING_TRACK_INFO);
                        }
                    }
                    break;
                default:
                    processed = super.onContextItemSelected(menuItem);
                    break;
            }
        }
        else {
            processed = super.onContextItemSelected(menuItem);
        }
        return processed;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case TRACK_INFO:
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach it. OK and cancel both clear showingTrackInfo, so
                // a closed dialog is not restored.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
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
            case GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling during a lookup cancels the task and removes the dialog, so
                        // the next request creates and prepares it fresh. With no task running,
                        // cancelling clears nothing.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            removeDialog(GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = progressDialog;
                break;

            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }


    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean result = super.onPrepareOptionsMenu(menu);

        return result;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Managed dialogs are created once and prepared on each show, so the fields are written
        // here each time. Every section is shown only when its text is non-empty, and otherwise
        // its heading, line and text are hidden.
        if (id == TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView;
                TextView title;

                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    title = textView;
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        title.setText(trackInfoTitle);
                    } else {
                        // An empty title shows the placeholder string instead of a blank line.
                        title.setText(getString(R.string.track_has_no_title));
                    }
                }
                View heading;
                View line;

                heading = trackInfoView.findViewById(R.id.artist_heading);
                line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posting defers the scroll until after layout, when the text height
                            // is known; it is only restored when a description is shown.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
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
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == GETTING_TRACK_INFO) {


            // Live streams query server status unless isNewBad7Html rejects the uri, in which case
            // the dialog opens at once with empty info. Other items read tags from an app asset or
            // from the remote uri. Without a stored item a toast runnable is posted.
            AudioItem item = gettingTrackInfoItem;
            if (item != null) {
                if (item.source.isLiveStream()) {
                    if (isNewBad7Html(item.uri)) {
                        gettingTrackInfoItem = item;
                        Radio192010ShoutcastCallback listener = new Radio192010ShoutcastCallback(this, item);
                        ShoutcastInfoTask task = new ShoutcastInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(item.uri);
                    } else {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                } else {
                    gettingTrackInfoItem = item;
                    Radio192010TrackInfoListener listener = new Radio192010TrackInfoListener(this, item);
                    if (item.isAsset()) {
                        AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
                        trackInfoTask = task;
                        try {
                            String path = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && ! "".equals(folder)) {
                                // Asset paths are relative to the list's folder. Example: folder
                                // "music" and uri "a.mp3" open "music/a.mp3".
                                path = folder + "/" + path;
                            }
                            AssetFileDescriptor descriptor = getAssets().openFd(path);
                            task.execute(descriptor);
                        } catch (IOException ex) {
                            // If the asset cannot be opened, the lookup state is cleared and the
                            // runnable is posted to the handler instead of the task.
                            ex.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Radio192010ShowDialogRunnable(this, item));
                            }
                        }
                    } else {
                        RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(item.uri);
                    }
                }
            } else {
                if (handler != null) {
                    handler.post(new Radio192010ToastRunnable(this));
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only the write-settings return is handled. If access is now granted and a request is
        // pending, it moves on to the storage permission step; otherwise the pending request is
        // dropped.
        switch (requestCode) {
            case WRITE_SETTINGS_PERMISSION_REQUEST:
                if (canWriteSettings()) {
                    if (pendingPermRequest != -1 && pendingPermType != -1) {
                        setWithStoragePermission(pendingPermRequest, pendingPermType);
                    }
                } else {
                    pendingPermRequest = -1;
                    pendingPermType = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Request codes are the menu types; an empty result array counts as not granted. The
        // pending request is cleared afterwards in every case, granted or not.
        switch (requestCode) {
            case MENU_TYPE_RINGTONE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case MENU_TYPE_NOTIFICATION:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case MENU_TYPE_ALARM:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermRequest = -1;
        pendingPermType = -1;
    }

    /**
     * The same listener serves OK and Cancel, which it tells apart by the button argument.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener okListener,
                                      DialogInterface.OnCancelListener cancelListener) {

        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private void showToast(String text) {
        // Null or empty text shows nothing.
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
     * Sets the mode on this list and on the service's list (possibly the same object), then stores
     * its name under PLAYLIST_MODE, where getPlaylistMode reads it. commit writes synchronously.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist audioPlaylist;
        if (audioService != null) {
            audioPlaylist = audioService.getPlaylist();
        } else {
            audioPlaylist = null;
        }
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = mode;
        }
        SharedPreferences prefs = getSharedPreferences("net.mivorio.dev622020.app687577.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor e = prefs.edit();
            if (e != null) {
                e.putString("PLAYLIST_MODE",
                        mode.name());
                e.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }
    /**
     * The service, this list and the REPEAT_MODE preference all get the new mode; a null or empty
     * toast text shows nothing.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getSharedPreferences("net.mivorio.dev622020.app687577.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor e = prefs.edit();
            if (e != null) {
                e.putString("REPEAT_MODE",
                        mode.name());
                e.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }
    /**
     * A stored mode wins, and valueOf throws for a stored name that matches no constant. Without
     * one the chain falls back to this list's mode, then the service's, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getSharedPreferences("net.mivorio.dev622020.app687577.AudioActivity", MODE_PRIVATE);
        String saved = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        if (saved != null) {
            mode = Playlist.ShuffleMode.valueOf(saved);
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
     * -1 reads the text color from the toolbar theme, while any other value is used as given.
     * toolbarColor is the theme accent, or the text color when no theme resolves. SRC_IN keeps
     * each icon's shape and replaces its color.
     */
    private void applyToolbarColors(int swatchTextColor) {
        int themeResId;
        if (swatchTextColor == -1) {
            themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                textColor = ThemeUtils.getColor(ThemeUtils.getThemeStyle(this, themeResId));
            }

        } else {
            textColor = swatchTextColor;
        }
        toolbarColor = textColor;
        themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            toolbarColor = ThemeUtils.getAccentColor(ThemeUtils.getThemeStyle(this, themeResId), textColor);
        }

        ImageView imageView;

        imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView view;
        view = (TextView) findViewById(R.id.track_title);
        if (view != null) {
            view.setTextColor(textColor);
        }
        view = (TextView) findViewById(R.id.time_current);
        if (view != null) {
            view.setTextColor(textColor);
        }
        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Request code for the write-settings screen; it differs from the menu-type codes used for
     * permission requests.
     */
    private static final int WRITE_SETTINGS_PERMISSION_REQUEST = 50;

    /**
     * Share is always shown as an action when enabled. The refresh item exists only when
     * needRefresh is set, and an animation requested before the menu existed starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        MenuItem item;
        if (shareVisible) {
            item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgress) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed = true;
        switch (item.getItemId()) {
            case R.id.share:
                String text = "";
                // With a track loaded, the text is listening_to applied to the service's title
                // (skipped when empty or the no_track text), plus a shareable uri. Otherwise the
                // list's current item is used. The theme display name is the last fallback.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null && item1.hasShareableUri()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += item1.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = getNowPlayingText(playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to,
                            ThemeColors.getDisplayName(this, colorIndex));
                }
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                startActivity(intent);
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;

            case R.id.refresh:
                // The scroll position is saved first so refreshPlaylistView restores it after the
                // expansion finishes.
                saveListState();
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                break;

            case R.id.shuffle_mode_on:
                // Returning false lets the superclass also handle the item; for the repeat items
                // this happens only when no list exists.
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                processed = false;
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                processed = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    processed = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    processed = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    processed = false;
                }
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            default:
                processed = false;
                break;
        }
        if (!processed) {
            processed = super.onOptionsItemSelected(item);
        }
        return processed;
    }

    private void saveListState() {
        if (layoutManager != null) {
            // The first fully visible row, or 0 when none is, is stored with the list's playback
            // state name and current index; onPause and refresh both call this.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor e = prefs.edit();
                if (e != null) {
                    e.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        e.putString("playerState", playlist.playbackState.name());
                        e.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    e.commit();
                }
            }
        }
    }


    @Override
    protected void onStart() {
        super.onStart();

        preferenceMode = PodcastPreferences.getDefaultPlayMode(this);

        // Binds once per start; bindRequested stops a second bind while a connection is pending.
        // Each receiver is registered only when its field is null, which onStop restores.
        if (! serviceBound && !bindRequested) {
            bindRequested = true;
            Intent bindIntent = new Intent("net.mivorio.dev622020.app687577.audio.action.START", null,
                    this, AudioService.class);
            bindIntent.putExtra("net.mivorio.dev622020.app687577.extra.PLAYER_TYPE", 3);
            bindService(bindIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev622020.app687577.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev622020.app687577.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev622020.app687577.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev622020.app687577.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev622020.app687577.broadcast.ERROR");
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
            IntentFilter filter = new IntentFilter("net.mivorio.dev622020.app687577.Radio192010.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev622020.app687577.Radio192010.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev622020.app687577.Radio192010.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev622020.app687577.Radio192010.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev622020.app687577.Radio192010.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }
        // Brings the controls up to date at once when the service is already connected.
        updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Expandable lists are saved unless the manager is already saving or expanding.
        if (playlistExpandable) {
            if (!Radio192010_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }
        // Unbinds when bound or when a bind is still pending, then clears both flags so onStart
        // binds again.
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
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
        // The title and seek bar caches are dropped and the updater chain is removed, so the next
        // start looks the views up again.
        trackTitleView = null;
        seekBar = null;
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressUpdater);
        }
        stopRefreshAnimation();
    }


    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being kept for a configuration change; onPause resets the
        // flag.
        retainedForConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onPause() {
        super.onPause();

        saveListState();

        retainedForConfig = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Cancels a running lookup and stops the blinker; audioService is cleared so later
        // callbacks see no service.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;
        audioService = null;
        if (blinker != null) {
            blinker.stop();
        }
    }

}
