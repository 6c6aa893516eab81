/*
 * Runs a one-playlist audio screen. It builds or loads a playlist, shows it in a RecyclerView, and
 * sends play, pause, stop, skip and mode commands to a bound AudioService as start intents.
 * Loading, expanding and saving run in Radio191989_PlaylistManager, which answers with broadcasts;
 * PlaylistManagerReceiver adopts the resulting playlist and hands it to the service, while
 * AudioServiceReceiver mirrors playback state into the buttons, title and time text. A row's
 * context menu can set a track as a ringtone, notification or alarm sound after permission checks,
 * share it, drive its cache download, or open a track-info dialog filled by background lookups.
 * Binding and receivers start in onStart and end in onStop, and the playlist field can be null
 * until a load or build finishes.
 */
package net.mivorio.dev622020.app687577;

import android.annotation.SuppressLint;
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

public class Radio191989 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean autoRepeatEnabled = true;
    /**
     * Static, so every instance of this screen shares one helper; isParentReachable asks it
     * whether the parent screen can be reached.
     */
    private static MivorioActivity.ActivityHelper parentHelper = new MivorioActivity.ActivityHelper();
    /**
     * -1 means not yet resolved. onCreate fills it from ThemeColors only while it is still -1. The
     * share paths use it to get a display name when they have no track text.
     */
    int themeId = -1;
    private int controlsColor;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created once by showToast and then reused, so later messages replace the text of one toast
     * instead of queueing new ones.
     */
    private Toast toast = null;
    /**
     * Starting tint until applyColors replaces it, either with the toolbar theme's color or with a
     * swatch color passed in. accentColor starts equal to it and is then derived from the final
     * tint.
     */
    private int tintColor = -536870913;
    private int accentColor = -536870913;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and reset to false in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    /**
     * True only between onServiceConnected and onServiceDisconnected or onStop. audioService can
     * still hold a reference after a disconnect, because only this flag is cleared.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called, before the connection arrives. This stops onStart from
     * binding twice and lets onStop unbind a request that has not connected yet.
     */
    private boolean bindRequested = false;
    /**
     * When true, track 0 starts as soon as both the service and the playlist are ready, either in
     * onServiceConnected or in refreshList. Each of them clears it afterwards. onCreate resets it
     * to false.
     */
    private boolean pendingTrackStart;
    private AudioService audioService;
    /**
     * Remembers a spinner request made before the options menu existed. onCreateOptionsMenu reads
     * it and expands the refresh item then.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether the options menu keeps the refresh item. It is true when the playlist can be
     * expanded, and it is kept in the saved instance state.
     */
    private boolean needRefreshAction;
    /**
     * The ringtone, notification and alarm flags start off, so onCreateTrackContextMenu adds none
     * of those entries and onContextItemSelected ignores those groups. Share starts on.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    private boolean playlistExpandable;
    /**
     * Holds a context-menu choice (request type 1 to 3) while permission dialogs and the settings
     * screen are open. -1 means nothing is pending. The field is cleared on refusal, on cancel and
     * after the sound is set.
     */
    private int pendingRequestType = -1;
    /**
     * Row index matching pendingRequestType. -1 means nothing is pending.
     * onRequestPermissionsResult passes it to setAsSound.
     */
    private int pendingItemIndex = -1;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Flipped on each blink run, so successive runs alternate between showing and hiding the time
     * view.
     */
    private boolean blinkVisible = false;
    /**
     * Bound to the thread that constructs the activity. Track-info results are posted through it
     * so that the dialog work runs on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured at the end of onCreate.
     */
    private int lastRotation = -1;
    private View trackInfoView;
    /**
     * The connection to AudioService. On connect it stores the service, refreshes the now-playing
     * views, restarts the pause blink, and reconciles this screen's playlist with the one the
     * service already holds.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder carries a reference to the service in serviceRef; the cast assumes the
            // bound service is an AudioService.
            Radio191989.this.audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
            Radio191989.this.serviceBound = true;
            Radio191989.this.updateNowPlayingUi();
            // The double negation reads as: the service exists, it is on this playlist, and it is
            // Paused. Only then does the time text start blinking again.
            if (!(Radio191989.this.audioService == null || !Radio191989.this.isPlayingThisPlaylist() || Radio191989.this.audioService.getState() != AudioService.PlaybackState.Paused)) {
                if (Radio191989.this.blinkController != null) {
                    Radio191989.this.blinkController.start();
                }
            }
            if (!(Radio191989.this.playlist == null || Radio191989.this.audioService == null)) {
                Playlist playlist = Radio191989.this.audioService.getPlaylist();
                // If the service has no playlist or an empty one, it takes this one with player
                // type 3 and auto-play off, so connecting does not start sound.
                if (playlist == null || playlist.size() == 0) {
                    Radio191989.this.audioService.setPlaylist(Radio191989.this.playlist);
                    Radio191989.this.audioService.playerType = 3;
                    Radio191989.this.audioService.setAutoPlay(false);
                } else if (Radio191989.this.playlist.isSamePlaylist(playlist)) {
                    Radio191989.this.playlist = playlist;
                    Radio191989.this.audioService.playerType = 3;
                    Radio191989.this.audioService.setAutoPlay(false);
                    PlaylistAdapter playlistAdapter = (PlaylistAdapter) Radio191989.this.recyclerView.getAdapter();
                    if (playlistAdapter != null) {
                        playlistAdapter.setPlaylist(playlist);
                    }
                }
                // A start requested before the service connected is carried out now, from track 0.
                // The flag is then cleared so it runs once.
                if (Radio191989.this.pendingTrackStart) {
                    Radio191989.this.playTrack(0);
                    Radio191989.this.pendingTrackStart = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared. audioService keeps its last reference until onDestroy.
            Radio191989.this.serviceBound = false;
        }
    };
    /**
     * Second connection, for AudioCacheService. On connect it stores the service and queues the
     * named cache data file. On disconnect it drops the binding flag and cacheWatcher.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            Radio191989.this.audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
            Radio191989.this.cacheServiceBound = true;
            Radio191989.this.audioCacheService.queueFile("Radio191989_cache.dat");
        }

        public final void onServiceDisconnected(ComponentName componentName) {
            Radio191989.this.cacheServiceBound = false;
            Radio191989.this.cacheWatcher = null;
        }
    };
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private CacheLoader cacheWatcher;
    private CacheSyncTask cacheSyncTask;
    /**
     * Display the current time and flash it when we're paused
     */
    private RepeatingTask blinkController = new RepeatingTask(
            new Runnable() {
                @Override
                public final void run() {
                    // Each run shows the view if blinkVisible was true and hides it otherwise,
                    // then flips the flag. For example, false, true, false gives hidden, shown,
                    // hidden. The run spacing comes from RepeatingTask.
                    if (Radio191989.this.currentTimeView != null) {
                        if (Radio191989.this.blinkVisible) {
                            Radio191989.this.currentTimeView.setVisibility(View.VISIBLE);
                        } else {
                            Radio191989.this.currentTimeView.setVisibility(View.INVISIBLE);
                        }
                        Radio191989.this.blinkVisible = !Radio191989.this.blinkVisible;
                    }
                }
            }
    );
    /**
     * Reads the service position and updates the seek bar and time text, then posts itself again
     * after 1000 ms while the service reports playing, so it stops by itself on pause or stop. A
     * position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        public final void run() {
            AudioService audioService = Radio191989.this.audioService;
            if (audioService != null) {
                // Without a seek bar, only the time text is updated, and the next run is posted on
                // currentTimeView instead of the seek bar.
                if (Radio191989.this.seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        Radio191989.this.seekBar.setProgress(position);
                        Radio191989.this.setTimeText(TimeFormatter.format(position));
                    } else {
                        Radio191989.this.seekBar.setProgress(position);
                        Radio191989.this.setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        Radio191989.this.seekBar.postDelayed(Radio191989.this.progressUpdater, 1000);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        Radio191989.this.setTimeText(TimeFormatter.format(position));
                    } else {
                        Radio191989.this.setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        Radio191989.this.currentTimeView.postDelayed(Radio191989.this.progressUpdater, 1000);
                    }
                }
            }
        }
    };
    /**
     * Null until onCreateOptionsMenu finds the refresh item, and null again when that item is
     * removed. showRefreshIcon and hideRefreshIcon test it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Last text given to setTrackTitle. It is kept even when the view is missing, so it can be
     * saved and restored, and the Stopped handling compares it with the no_track string.
     */
    private String statusText;
    /**
     * Text for the track-info dialog (id 2), filled by showTrackInfo and the lookup callbacks.
     * onPrepareDialog hides each empty section. These fields survive rotation through
     * onSaveInstanceState.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose track info is being fetched, or null when no lookup runs. When onCreate restores
     * a non-null value, the playlist load uses max age 0.
     */
    AudioItem trackInfoItem;
    int trackInfoScrollY;
    /**
     * Running lookup started in onPrepareDialog(3). Cancelling the progress dialog or destroying
     * the activity cancels it and sets it to null.
     */
    Cancellable trackInfoTask;
    boolean showingTrackInfo;
    /**
     * Compared with a stream URI by isNewBadHtml to choose between a stream-info lookup and a
     * plain dialog. Volatile, so a write from another thread is seen by the UI thread.
     */
    volatile String lastBadHtml;

    /**
     * Builds the share line for one item. The title gets artist, album and year in parentheses,
     * joined by ", ", and then the URI if it can be shared. For example, title "Song", artist "A"
     * and year "1999" give "Song (A, 1999)". Without a title it uses the URI alone, and a null
     * item gives "". The result is formatted into R.string.listening_to.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String description;
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Parentheses are added only when at least one of artist, album or year is
                // non-empty. Album with no artist gives "Song (Album)".
                if (hasArtist || hasAlbum || hasYear) {
                    String titleText = title + " (";
                    if (hasArtist) {
                        titleText += artist;
                        if (hasAlbum) {
                            titleText += ", " + album;
                        }
                        if (hasYear) {
                            titleText += ", " + year;
                        }
                    } else if (hasAlbum) {
                        titleText += album;
                        if (hasYear) {
                            titleText += ", " + year;
                        }
                    } else if (hasYear) {
                        titleText += year;
                    }
                    title = titleText + ")";
                }
                // The shareable URI is appended with one space, for example "Song (A) uri".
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
            description = title;
        } else {
            description = "";
        }
        return getString(R.string.listening_to, description);
    }

    /**
     * Second step of setting a sound, after write-settings permission. The pending fields are
     * stored first so the dialog callbacks and onRequestPermissionsResult can find the choice. If
     * storage permission is already granted, the sound is set at once and the pending state is
     * cleared.
     */
    private void ensureStorageThenSet(int requestType, int itemIndex) {
        pendingRequestType = requestType;
        pendingItemIndex = itemIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
                != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog is shown only when the platform reports that the user refused
            // before. Otherwise the system prompt is requested directly.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which) {
                                // -1 is DialogInterface.BUTTON_POSITIVE and -2 is BUTTON_NEGATIVE.
                                // Only the positive button goes on to the system request. Any
                                // other button clears the pending choice.
                                switch (which) {
                                    default:
                                        pendingRequestType = -1;
                                        pendingItemIndex = -1;
                                        break;
                                    case -1:
                                        ActivityCompat.requestPermissions(Radio191989.this,
                                                new String[]{
                                                        "android.permission.WRITE_EXTERNAL_STORAGE"
                                                }, pendingRequestType
                                        );
                                        break;
                                    case -2:
                                        pendingRequestType = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                pendingRequestType = -1;
                                pendingItemIndex = -1;
                            }
                        }
                );
            } else {
                // The request code is the request type (1 to 3), which is how
                // onRequestPermissionsResult knows which sound type to set.
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestType);
            }
        } else {
            // Request types map to sound types: 1 to 1 (ringtone), 2 to 2 (notification) and 3 to
            // 4 (alarm). These match the values getSoundTypeName accepts.
            switch (requestType) {
                case 1:
                    setAsSound(itemIndex, 1);
                    break;
                case 2:
                    setAsSound(itemIndex, 2);
                    break;
                case 3:
                    setAsSound(itemIndex, 4);
                    break;
            }
            pendingRequestType = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing the maximum age
     * in milliseconds. The answer comes back as PLAYLIST_LOADED, which adopts the list, or
     * PLAYLIST_NOT_LOADED, which falls back to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent playlistManagerIntent = new Intent("net.mivorio.dev622020.app687577.Radio191989.PlaylistManager.action.LOAD", null, this, Radio191989_PlaylistManager.class);
        playlistManagerIntent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.FILENAME", "Radio191989_playlist.json");
        playlistManagerIntent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(playlistManagerIntent);
    }

    /**
     * Both buttons share one click handler, so the handler must switch on the button id. The
     * cancel listener covers back-press and outside taps, which fire no button.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener handler, DialogInterface.OnCancelListener cancelHandler) {

        android.support.v7.app.AlertDialog.Builder alertDialogBuilder = new android.support.v7.app.AlertDialog.Builder(this);
        android.support.v7.app.AlertDialog alertDialog;

        alertDialogBuilder.setMessage(message)
                .setPositiveButton(android.R.string.ok, handler)
                .setNegativeButton(android.R.string.cancel, handler)
                .setOnCancelListener(cancelHandler);
        alertDialog = alertDialogBuilder.create();
        alertDialog.show();

    }

    /**
     * Called when a lookup ends with stream info or without it. The lookup state is cleared at
     * once, then on the handler the progress dialog (id 3) is removed, the dialog fields are
     * rebuilt and dialog 2 is shown. Artist, album and year are reset to "", so those sections
     * stay hidden in this view.
     */
    void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo shoutcastInfo) {
        trackInfoTask = null;
        trackInfoItem = null;
        final Handler handler = this.handler;
        if (handler != null) {
            handler.post(
                    new Runnable() {
                        @Override
                        public final void run() {
                            // removeDialog discards the managed progress dialog, so the next
                            // showDialog(3) builds a fresh one.
                            removeDialog(3);
                            // Compared by reference with ShoutcastInfo.empty(), so only that
                            // object, as passed from onPrepareDialog, takes the plain-title
                            // branch.
                            if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
                                String lineSeparator = System.getProperty("line.separator");
                                if (shoutcastInfo.getSongTitle().length() > 0) {
                                    // With a song title, the text becomes the item title, two line
                                    // separators, then the song title. For example, "Station", a
                                    // blank line, then "Artist - Song".
                                    trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + shoutcastInfo.getSongTitle();
                                } else {
                                    trackInfoTitle = audioItem.title;
                                }
                                // Status 0 shows the offline string and any other value shows
                                // online. Listener counts and bitrate follow, one per line.
                                trackInfoShoutcast = (shoutcastInfo.status != 0
                                        ? getString(R.string.metadata_status_online)
                                        : getString(R.string.metadata_status_offline))
                                        + lineSeparator + getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners)
                                        + lineSeparator + getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners)
                                        + lineSeparator + getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners)
                                        + lineSeparator + getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
                            } else {
                                trackInfoTitle = audioItem.title;
                                trackInfoShoutcast = "";
                            }
                            trackInfoArtist = "";
                            trackInfoAlbum = "";
                            trackInfoYear = "";
                            trackInfoDescription = audioItem.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            // Dialog 2 is filled by onPrepareDialog from the fields set above, so
                            // they must be assigned before this call.
                            showDialog(2);
                            isNewBadHtml(audioItem.uri);
                        }
                    }
            );
        }
    }

    /** A track-info helper's lookup has ended: forget it. */
    void clearTrackInfoLookup() {
        trackInfoTask = null;
        trackInfoItem = null;
    }

    /** A new track-info dialog opens scrolled to the top. */
    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /** Nothing more to prepare before the track-info dialog shows. */
    void prepareTrackInfoDialog() {
    }

    /**
     * Applies the shuffle mode both to this screen's playlist and to the service's playlist, since
     * these can be different objects. It then stores the mode under PLAYLIST_MODE and shows a
     * toast when text is given. The options-menu path passes null, so it shows no toast.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String shuffleText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist playlist2 = this.audioService != null ? this.audioService.getPlaylist() : null;
        if (playlist2 != null) {
            playlist2.shuffleMode = shuffleMode;
        }
        // commit writes synchronously, so the mode is stored before any toast appears.
        SharedPreferences preferences = getSharedPreferences("net.mivorio.dev622020.app687577.AudioActivity", 0);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (shuffleText != null && shuffleText.length() > 0) {
            showToast(shuffleText);
        }
    }

    /**
     * Same pattern as setPlaylistMode, but the service is changed through setRepeatMode rather
     * than its playlist, and the mode is stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String repeatText) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        SharedPreferences preferences = getSharedPreferences("net.mivorio.dev622020.app687577.AudioActivity", 0);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (repeatText != null && repeatText.length() > 0) {
            showToast(repeatText);
        }
    }

    /**
     * True for a non-null URI that differs from lastBadHtml. While lastBadHtml is null, every
     * non-null URI counts as new.
     */
    private boolean isNewBadHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    private void updatePlayButtons(boolean isPlaying) {
        // A playing service on another playlist still shows Play here, because
        // isPlayingThisPlaylist must also hold.
        boolean playing = isPlaying && isPlayingThisPlaylist();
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
     * We want to avoid stacking toasts
     */
    private void showToast(String text) {
        // Null or empty text shows nothing. The toast is first made with empty text and gets its
        // real text below.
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
     * First step of setting a sound when writes to system settings are not allowed. The positive
     * button opens the system screen for this package with request code 50, and onActivityResult
     * then continues into ensureStorageThenSet.
     */
    private void requestWriteSettingsPermission(int requestType, int itemIndex) {
        pendingRequestType = requestType;
        pendingItemIndex = itemIndex;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            default:
                                pendingRequestType = -1;
                                pendingItemIndex = -1;
                                break;
                            case -1:
                                @SuppressLint("InlinedApi")
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The data URI names this app's package, so the settings screen
                                // opens on this app's switch.
                                intent.setData(Uri.parse("package:net.mivorio.dev622020.app687577"));
                                startActivityForResult(intent, 50);
                                break;
                            case -2:
                                pendingRequestType = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        pendingRequestType = -1;
                        pendingItemIndex = -1;
                    }
                }
        );
    }

    /**
     * The view is looked up lazily and cached, so calls made before the controls are inflated only
     * try again later.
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
     * -1 means use the color of the toolbar theme attribute; any other value is used as the tint
     * directly. If the attribute resolves to 0, the tint keeps its previous value.
     */
    private void applyColors(int color) {
        if (color == -1) {
            int themeRes = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                tintColor = ThemeUtils.getColor(ThemeUtils.getThemeStyle(this, themeRes));
            }
        } else {
            tintColor = color;
        }
        // The accent starts equal to the tint and is replaced only when the theme attribute
        // resolves. Only tintColor is applied to the views below.
        accentColor = tintColor;
        int val = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (val != 0) {
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemeStyle(this, val), tintColor);
        }

        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(tintColor);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(tintColor);
        }
        ImageView imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks, in order, that external storage is mounted, that a playlist exists, that the index
     * is valid, that the item is not a live stream, and, for a ringtone, that telephony exists.
     * Then SetRingtoneService gets the item, the playlist folder and the sound type. Each failure
     * shows a long toast instead.
     */
    private void setAsSound(int itemIndex, int soundType) {
        String state = Environment.getExternalStorageState();
        // Only MEDIA_MOUNTED passes. A read-only mount also counts as unavailable here.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            AudioItem item = null;
            if (playlist != null) {
                item = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;
                if (item != null) {
                    if (item.source.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService() && soundType == 1) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // From here on the work runs in SetRingtoneService; this screen gets its
                        // outcome through the RINGTONE_SET and ERROR broadcasts.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("net.mivorio.dev622020.app687577.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("net.mivorio.dev622020.app687577.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("net.mivorio.dev622020.app687577.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * statusText is set even when the view cannot be found, so the title survives into the saved
     * state.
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
     * Starts the item at the given index. The index is set on the local playlist, the item is read
     * through the adapter, and the service gets the playlist and a play intent carrying the index.
     * Nothing is sent while the service or the adapter item is missing, but the local index still
     * moves.
     */
    private void playTrack(int itemIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(itemIndex);
        }
        // recyclerView must already exist; onCreate sets it before any click or menu can call
        // this.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(itemIndex) : null;
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("net.mivorio.dev622020.app687577.extra.TRACK_INDEX", itemIndex);
            startService(playIntent);
            // Dropping the cached title view makes updateNowPlayingUi write the new title, because
            // it sets the title only when trackTitleView is null.
            trackTitleView = null;
            // When the service is not bound yet, the same play intent is used to bind, and
            // onServiceConnected then refreshes the UI.
            if (!serviceBound) {
                bindRequested = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateNowPlayingUi();
            }
        }
    }

    /**
     * Accepts only 1, 2 and 4, which are the values setAsSound gets from the permission paths. Any
     * other value throws IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        switch (soundType) {
            case 1:
                return getString(R.string.ringtone);
            case 2:
                return getString(R.string.notification_sound);
            case 4:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
    }

    /**
     * "Radio".toLowerCase() + "_event" gives "radio_event".
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Rebuilds the playlist from the resource arrays in the manager service. A playlist built with
     * the path and modes is registered as the manager's current playlist, then EXPAND is sent with
     * the resource ids and asked to save afterwards. The spinner stays up until PLAYLIST_EXPANDED
     * or an ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent playlistIntent = new Intent("net.mivorio.dev622020.app687577.Radio191989.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio191989_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio191989/radio_playlist_687577_622020_191989";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = this.getClass().getName();
        Playlist playlist = expander.build();
        // This static hand-off must happen before startService, because the service works on the
        // manager's current playlist.
        Radio191989_PlaylistManager.setCurrentPlaylist(playlist);
        playlistIntent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.FILES_RES_ID", R.array.Radio191989_track_files);
        playlistIntent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio191989_track_titles);
        playlistIntent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio191989_track_descriptions);
        playlistIntent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio191989_track_types);
        playlistIntent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.FILENAME", "Radio191989_playlist.json");
        playlistIntent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(playlistIntent);
        showRefreshIcon();
    }

    /**
     * Creates the adapter once; later calls only swap in the current playlist. It restores the
     * scroll position that savePreferencesState stored as listIndex, then carries out any pending
     * start of track 0.
     */
    private void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                        R.layout.audio_list_row_radio191989));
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

            if (pendingTrackStart && playlist != null && audioService != null) {
                Playlist audioPlaylist = audioService.getPlaylist();
                boolean samePlaylist = playlist.isSamePlaylist(audioPlaylist);
                // Starts track 0 when the service is stopped, or when it is paused on another
                // playlist. A service playing anything, or paused on this list, is left alone.
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
                pendingTrackStart = false;
            }
        }
    }

    /**
     * Falls back in order: the local playlist's mode, then the service's mode, then SEQUENTIAL
     * when neither exists.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else {
                shuffleMode = audioService != null ? audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Stores the first fully visible row, the playback state and the current index in this
     * activity's private preferences. Nothing is written while layoutManager is null.
     */
    private void savePreferencesState() {
        if (layoutManager != null) {
            // RecyclerView returns -1 when no row is fully visible, for example a list taller than
            // the screen; 0 is stored instead.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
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
     * True only with a service and a local playlist that isSamePlaylist matches against the
     * service's playlist. The playback controls and broadcasts depend on this test.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        boolean can = true;
        // Before API 23, writing system settings needs no runtime grant, so the check returns
        // true.
        if (Build.VERSION.SDK_INT >= 23) {
            can = Settings.System.canWrite(this);
        }
        return can;
    }

    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            return telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        // With no TelephonyManager, the device is treated as having a phone.
        return true;
    }

    /**
     * False when the cache service is not connected or the URI is empty. Otherwise the file at the
     * cache service's path for the URI must exist.
     */
    private boolean cachedFileExists(String uri) {
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getPath(uri)).exists();
    }

    /**
     * Hands a freshly loaded or expanded playlist to the audio service, keeping the current track.
     */
    private void attachPlaylistToService(Playlist newPlaylist) {
        // Nothing happens without a service or a new playlist. If the service holds no playlist,
        // it takes the new one directly.
        if (audioService != null && newPlaylist != null) {
            Playlist audioPlaylist = audioService.getPlaylist();
            if (audioPlaylist != null) {
                Playlist.prepare();
                // Callers assign this.playlist before calling, so this compares the service's list
                // with the new one. A service list that is some other playlist is left untouched.
                if (!audioPlaylist.equals(playlist)) {
                    if (!audioPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service list's current index is kept while it still points at the
                    // service's current item. Otherwise the item is searched in the new list,
                    // first by item and then by URI, giving -1 when it is not found.
                    int index = audioPlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(audioPlaylist.getItem(index), audioService.getCurrentItem())) {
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
                    // An index of -1, or one past the end of a shorter new list, is not applied.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's playback state, so the rows show the right
                // playing or paused mark.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Without the menu item yet, the request is remembered in startProgressWhenReady for
     * onCreateOptionsMenu.
     */
    private void showRefreshIcon() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * The deferred request is always cleared, so a spinner asked for before the menu existed does
     * not show up later.
     */
    private void hideRefreshIcon() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Runs only while the service is on this playlist. It sets the title once, shows the position
     * or "0:00", restarts the one-second updates when playing, and toggles Play and Pause.
     */
    private void updateNowPlayingUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                // setTrackTitle caches the view it finds, so later calls skip this and leave the
                // title to the broadcasts.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }
                // The callback is removed before posting, so repeated calls keep a single pending
                // update instead of several.
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayButtons(audioService.isPlaying());
        }
    }

    /**
     * Saves the current playlist as JSON through the manager. The static hand-off comes first
     * because the service reads the manager's current playlist. The PLAYLIST_SAVED reply changes
     * nothing on this screen.
     */
    private void savePlaylist() {
        Intent playlistIntent = new Intent("net.mivorio.dev622020.app687577.Radio191989.PlaylistManager.action.SAVE", null, this, Radio191989_PlaylistManager.class);
        playlistIntent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.FILENAME", "Radio191989_playlist.json");
        Radio191989_PlaylistManager.setCurrentPlaylist(playlist);
        startService(playlistIntent);
    }

    /**
     * Negative positions are ignored. Other positions go to playTrack.
     */
    @Override
    public final void onTrackClick(int position) {
        if (position >= 0) {
            playTrack(position);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Each entry has the row position as its item id and the action as its group id: 6 track info,
     * 1 ringtone, 2 notification, 3 alarm, 4 share. onContextItemSelected relies on this layout.
     * Invalid rows get no entries.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                // The track-info entry is offered only when the row has an item.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony, as setAsSound does.
            if (ringtoneMenuEnabled && hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio191989_activity_title);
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

    /**
     * "material" is passed as given to the shared helper.
     */
    @Override
    protected boolean isParentReachable() {
        return parentHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Get the result of changing the "write settings" permission
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code from requestWriteSettingsPermission. The permission is checked
        // again instead of reading resultCode, since the settings screen may return without a
        // result.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // The storage step runs only while both pending values are set. Any refusal clears
                // them.
                if (pendingRequestType != -1 && pendingItemIndex != -1) {
                    ensureStorageThenSet(pendingRequestType, pendingItemIndex);
                }
            } else {
                pendingRequestType = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands the playlist to the service and starts its current index with player type 3.
     * Pause and Stop send their actions. Previous and Next go through the service when it is on
     * this playlist, and otherwise only move the local index and redraw. The shuffle and repeat
     * indicators toggle and cycle the modes.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // With no local playlist, index 0 is sent.
                    startIntent.putExtra("net.mivorio.dev622020.app687577.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    startIntent.putExtra("net.mivorio.dev622020.app687577.extra.PLAYER_TYPE", 3);
                    startService(startIntent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When the service plays another list, only the local index moves, so the rows
                // show the new choice without touching playback.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter2 = recyclerView.getAdapter();
                    if (adapter2 != null) {
                        adapter2.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // A toggle: SEQUENTIAL becomes SHUFFLE, and any other mode becomes SEQUENTIAL.
                // Each change shows a toast.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                String repeatText;
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. With no playlist it starts
                // from OFF, so the first tap picks ONE_TRACK.
                switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
                    case OFF:
                        repeatText = getString(R.string.repeating_current_song);
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, repeatText);
                        break;
                    case ONE_TRACK:
                        repeatText = getString(R.string.repeating_all_songs);
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, repeatText);
                        break;
                    case ALL_TRACKS:
                        repeatText = getString(R.string.repeat_is_off);
                        setRepeatMode(Playlist.RepeatMode.OFF, repeatText);
                        break;
                }
            }
        }
    }

    /**
     * A context menu selection was made
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row position set in onCreateTrackContextMenu, and the group id picks the
        // action. An id of -1 or an unknown group goes to the superclass. Groups 1 to 3 need
        // write-settings permission first, then storage permission through ensureStorageThenSet.
        boolean selected = true;
        int itemIndex = item.getItemId();
        if (itemIndex != -1) {
            boolean useDownloaded;
            switch (item.getGroupId()) {
                case 1:
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            ensureStorageThenSet(1, itemIndex);
                        } else {
                            requestWriteSettingsPermission(1, itemIndex);
                        }
                    }
                    break;
                case 2:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            ensureStorageThenSet(2, itemIndex);
                        } else {
                            requestWriteSettingsPermission(2, itemIndex);
                        }
                    }
                    break;
                case 3:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            ensureStorageThenSet(3, itemIndex);
                        } else {
                            requestWriteSettingsPermission(3, itemIndex);
                        }
                    }
                    break;
                // Share uses buildNowPlayingText for the row. If that is empty, it falls back to
                // the theme display name and sends a plain-text ACTION_SEND. Missing items and a
                // missing playlist produce toasts instead.
                case 4:
                    if (shareMenuEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem track = playlist.getItem(itemIndex);
                            if (track != null) {
                                String shareText = buildNowPlayingText(track);
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to, ThemeColors.getDisplayName(this, themeId));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                // Stores the item and shows the progress dialog (id 3). onPrepareDialog(3) then
                // starts the matching lookup for trackInfoItem.
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null) {
                            audioItem.source.isLiveStream();
                            trackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                // Group 11 downloads a downloadable, non-live item with auto-play. Group 12
                // downloads it without auto-play. They call the cache service directly when
                // connected, and otherwise start it with a DOWNLOAD intent.
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true);
                            } else {
                                Intent audioIntent = new Intent("net.mivorio.dev622020.app687577.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                audioIntent.putExtra("net.mivorio.dev622020.app687577.extra.FROM_URI", audioItem.uri);
                                audioIntent.putExtra("net.mivorio.dev622020.app687577.extra.AUTOPLAY", true);
                                startService(audioIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, false);
                                break;
                            } else {
                                Intent audioIntent = new Intent("net.mivorio.dev622020.app687577.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                audioIntent.putExtra("net.mivorio.dev622020.app687577.extra.FROM_URI", audioItem.uri);
                                audioIntent.putExtra("net.mivorio.dev622020.app687577.extra.AUTOPLAY", false);
                                startService(audioIntent);
                                break;
                            }
                        }
                    }
                    break;
                // Cancelling a download needs the connected cache service; without it, nothing
                // happens.
                case 13:
                    if (playlist != null) {
                        if (audioCacheService != null) {
                            AudioItem audioItem = playlist.getItem(itemIndex);
                            if (audioItem != null) {
                                audioCacheService.cancelDownload(audioItem.uri);
                            }
                        }
                    }
                    break;
                // Groups 14 and 15 both start the row like a tap.
                case 14:
                    playTrack(itemIndex);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 15:
                    playTrack(itemIndex);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Groups 16 to 18 act only on the row that is current in the service's own
                // playlist, pausing, stopping or rewinding it. Other rows are ignored, except that
                // 18 still resets cached progress.
                case 16:
                    if (audioService != null && playlist != null) {
                        useDownloaded = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex);
                        if (useDownloaded) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null) {
                        useDownloaded = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex);
                        if (useDownloaded) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;
                case 18:
                    if (audioService != null && playlist != null) {
                        useDownloaded = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex);
                        boolean updated = useDownloaded;
                        if (useDownloaded) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.resetPosition();
                            // Rewinding resets the service position and sets the cached progress
                            // for the row's URI to 0. The rows are then redrawn to show it.
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(itemIndex), 0);
                            }
                            updated = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(itemIndex), 0);
                            updated = true;
                        }
                        if (updated) {
                            RecyclerView.Adapter adapter2 = recyclerView.getAdapter();
                            if (adapter2 != null) {
                                adapter2.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the cached file for the row, directly or through a DELETE intent when
                // the cache service is not connected.
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteFile(audioItem.uri);
                            } else {
                                Intent deleteIntent = new Intent("net.mivorio.dev622020.app687577.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("net.mivorio.dev622020.app687577.extra.FROM_URI", audioItem.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
                // Unknown groups return the superclass result directly and skip the selected flag.
                default:
                    return super.onContextItemSelected(item);
            }
        } else {
            selected = super.onContextItemSelected(item);
        }
        return selected;
    }

    /**
     * Builds the screen: it inflates the controls, wires the buttons and list, and restores saved
     * dialog and spinner state. It then chooses the playlist source. When the manager is idle, an
     * expandable list is loaded from JSON and any other list is built at once from resource
     * arrays. When the manager is busy, its result broadcast delivers the list later.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        boolean needRestoreTrackInfo = false;
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Radio191989_activity_title);
        // The controls are inflated into the stub, and a stub that produced no view is hidden.
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.radio_controls);
            // -1 is View.NO_ID, so the inflated view keeps the id from its layout.
            musicControls.setInflatedId(-1);
            View controls = musicControls.inflate();
            if (controls == null) {
                musicControls.setVisibility(View.GONE);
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
        // recyclerView is used without a null check below and in playTrack, so the layout must
        // contain R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (themeId == -1) {
            themeId = ThemeColors.getThemeId(this);
        }
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // These keys must match the ones written in onSaveInstanceState, including the
            // spelling "LastBad7Html".
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                needRestoreTrackInfo = true;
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
        // The flag is reset, so no track starts automatically when the screen opens or after a
        // rotation.
        pendingTrackStart = false;
        // While the manager is already loading or expanding, no second request is sent. Its
        // broadcast delivers the result.
        if (!Radio191989_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(
                    this, R.array.Radio191989_track_types, R.array.Radio191989_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Passes max age 0 instead of 86400000 when the track-info dialog was open, or its
                // lookup was pending, before the restart.
                loadPlaylist((showingTrackInfo || needRestoreTrackInfo) ? 0 : 86400000);
            } else {
                // For a list that cannot be expanded, the playlist is built synchronously from the
                // four resource arrays, with repeat OFF, and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio191989/radio_playlist_687577_622020_191989";
                Playlist.PlaylistExpander resourceExpander = expander.withResources(this, R.array.Radio191989_track_files, R.array.Radio191989_track_titles,
                        R.array.Radio191989_track_descriptions, R.array.Radio191989_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.ownerClassName = this.getClass().getName();
                playlist = resourceExpander.build();
                refreshList();
            }
        } else {
            // On a fresh start during a manager run, expandable is computed here. After a rotation
            // the restored value is kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio191989_track_types,
                        R.array.Radio191989_track_files);
                needRefreshAction = playlistExpandable;
            }
            // An expansion still running shows the spinner again, possibly deferred until the menu
            // exists.
            if (Radio191989_PlaylistManager.isExpanding(this)) {
                showRefreshIcon();
            }
        }
        // The hardware volume keys then control the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 selects the toolbar theme color until onToolbarSwatchReady supplies a swatch.
        applyColors(-1);
    }

    /**
     * Builds the managed dialogs once. Dialog 2 is the track-info view, and closing it by OK or
     * cancel clears showingTrackInfo. Dialog 3 is an indeterminate progress dialog, and cancelling
     * it stops the lookup. onPrepareDialog fills both on each show.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder alertBuilder = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView);
                alertBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialogInterface, int i) {
                        showingTrackInfo = false;
                    }
                });
                alertBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                });
                dialog = alertBuilder.create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // The cancel handler acts only while a lookup task is set. It cancels the task,
                // forgets the item and discards the dialog, so the next show builds a new one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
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
     * The share item is pinned to the toolbar or removed, depending on shareActionEnabled. The
     * refresh item is kept only for expandable lists, and a spinner requested before the menu
     * existed is started here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareActionEnabled) {
            final MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // refreshMenuItem has to be assigned before showRefreshIcon, or the request would be
        // deferred again.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshIcon();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Cancels a running lookup and drops the item and service references after the superclass
     * teardown.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean selected = true;
        switch (item.getItemId()) {
            case R.id.share:
                // Prefers the service's now-playing text, unless it is empty or equals the
                // no_track string, plus a shareable URI. Otherwise it uses the local current item.
                // When still empty, it falls back to the theme display name.
                String shareText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }
                    AudioItem nowPlaying = audioService.getCurrentItem();
                    if (nowPlaying != null && nowPlaying.hasShareableUri()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + nowPlaying.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Used only when no service track exists and the local playlist has a current
                    // index.
                    shareText = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, ThemeColors.getDisplayName(this, themeId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    break;
                }
                break;
            // The scroll position is saved first, so refreshList can restore it when the expanded
            // list arrives.
            case R.id.refresh:
                savePreferencesState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            // Menu-driven mode changes pass null text, so no toast appears, and the superclass
            // also handles the item.
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                selected = super.onOptionsItemSelected(item);
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                selected = super.onOptionsItemSelected(item);
                break;
            // With a playlist, the repeat items are handled here only. Without one, they go to the
            // superclass and the mode is not changed.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    break;
                }
                selected = super.onOptionsItemSelected(item);
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    break;
                }
                selected = super.onOptionsItemSelected(item);
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    break;
                }
                selected = super.onOptionsItemSelected(item);
                break;
            // This item only shows the no_current_track toast, whatever the playlist state.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            default:
                selected = super.onOptionsItemSelected(item);
                break;
        }
        return selected;
    }

    /**
     * Saves the list position and playback state whenever the screen leaves the foreground, and
     * clears the retain flag.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePreferencesState();
        retainingInstance = false;
    }

    /**
     * Dialog 2 copies the stored fields into the view. Each empty section hides its heading,
     * divider and text, and the saved scroll is applied after layout. Dialog 3 starts a lookup
     * chosen by item type: stream info for a live stream with a new URI, an asset task, or a
     * remote task.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        final AudioItem audioItem;
        if (id == 2) {
            // Nothing is filled unless showingTrackInfo is set and onCreateDialog has inflated
            // trackInfoView.
            if (showingTrackInfo && trackInfoView != null) {
                View view;
                TextView textView2 = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView2 != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView2.setText(trackInfoTitle);
                    } else {
                        textView2.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (!(trackInfoArtist == null || trackInfoArtist.length() <= 0)) {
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
                view = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (!(trackInfoAlbum == null || trackInfoAlbum.length() <= 0)) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                // artistHeading and view are reused for the year, stream and description sections'
                // heading and divider.
                artistHeading = trackInfoView.findViewById(R.id.year_heading);
                view = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (!(trackInfoYear == null || trackInfoYear.length() <= 0)) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                artistHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                view = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (!(trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0)) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                artistHeading = trackInfoView.findViewById(R.id.description_heading);
                view = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (!(trackInfoDescription == null || trackInfoDescription.length() <= 0)) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted so that it runs after the dialog lays out the text.
                        // Scrolling earlier could be clamped to a shorter height.
                        final ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (sv != null) {
                            sv.post(new Runnable() {
                                public final void run() {
                                    sv.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // trackInfoItem is set by context group 6, or restored from the saved state before
            // dialog 3 is shown again.
            audioItem = trackInfoItem;
            if (audioItem != null) {
                if (audioItem.source.isLiveStream()) {
                    // For a URI equal to lastBadHtml, no lookup runs, and the dialog shows with
                    // ShoutcastInfo.empty(), so it has only the title.
                    if (isNewBadHtml(audioItem.uri)) {
                        trackInfoItem = audioItem;
                        ShoutcastInfoTask task = new ShoutcastInfoTask(new Radio191989_ShoutcastCallback(this, audioItem));
                        trackInfoTask = task;

                        task.execute(audioItem.uri);
                    } else {
                        // The lookup task result reaches this activity through its callback, which
                        // leads to showTrackInfo or clearTrackInfoLookup.
                        showTrackInfo(audioItem, ShoutcastInfo.empty());
                    }
                } else {
                    trackInfoItem = audioItem;
                    Radio191989_TrackInfoCallback cb = new Radio191989_TrackInfoCallback(this, audioItem);
                    // Assets are opened under the playlist folder when it is set. For example,
                    // folder "f" and URI "a.mp3" open "f/a.mp3".
                    if (audioItem.isAsset()) {
                        AssetTrackInfoTask task = new AssetTrackInfoTask(cb);
                        trackInfoTask = task;
                        try {
                            String uri = audioItem.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if (!(folder == null || "".equals(folder))) {
                                uri = folder + "/" + uri;
                            }
                            task.execute(getAssets().openFd(uri));
                        } catch (IOException ex) {
                            // If the asset cannot be opened, the lookup is dropped and a runnable
                            // is posted to show the dialog from the item alone.
                            ex.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Radio191989_ShowTrackInfoRunnable(this, audioItem));
                            }
                        }
                    } else {
                        // Items that are neither streams nor assets are looked up by URI in a
                        // remote task.
                        RemoteTrackInfoTask task = new RemoteTrackInfoTask(cb);
                        trackInfoTask = task;
                        task.execute(audioItem.uri);
                    }
                }
            } else if (handler != null) {
                // With no item, a failure runnable is posted instead of a lookup.
                handler.post(new Radio191989_TrackInfoFailedRunnable(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 come from ensureStorageThenSet and map to sound types 1, 2 and 4. A grant
     * result of 0 is PERMISSION_GRANTED. An empty result array, which an interrupted request can
     * deliver, sets nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setAsSound(pendingItemIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setAsSound(pendingItemIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setAsSound(pendingItemIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // The pending choice is cleared after every result, including codes passed to the
        // superclass.
        pendingRequestType = -1;
        pendingItemIndex = -1;
    }

    /**
     * Only expandable lists react. An EXPANDED status expands again, a SAVED status reloads with
     * max age 86400000, and other statuses are left alone.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio191989_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * The flag stays true until the next onPause.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys that onCreate reads back. The dialog scroll is read from the live view only
     * while the dialog shows; otherwise the key is left out, and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        AudioItem audioItem = trackInfoItem;
        if (audioItem != null) {
            outState.putParcelable("GettingTrackInfo", audioItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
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
        // The default play mode is read each time the screen becomes visible.
        playerType = PodcastPreferences.getDefaultPlayMode(this);
        // Binds once per visible period, using the START action with player type 3. bindRequested
        // blocks a second bind until onStop unbinds.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent playIntent = new Intent("net.mivorio.dev622020.app687577.audio.action.START", null, this, AudioService.class);
            playIntent.putExtra("net.mivorio.dev622020.app687577.extra.PLAYER_TYPE", 3);
            bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only while its field is null, and onStop sets the field back
        // to null. This pairs each registration with one unregistration.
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
            IntentFilter filter = new IntentFilter("net.mivorio.dev622020.app687577.Radio191989.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev622020.app687577.Radio191989.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev622020.app687577.Radio191989.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev622020.app687577.Radio191989.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev622020.app687577.Radio191989.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }
        // Refreshes the controls from a service that is still bound. On the first start,
        // onServiceConnected does this instead.
        updateNowPlayingUi();
    }

    /**
     * Undoes onStart. It saves an expandable playlist unless the manager is busy, cancels the
     * cache sync, unbinds, unregisters the receivers, drops the cached views and spinner, and
     * stops the blink and progress updates.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // The playlist is not saved while the manager is saving or expanding, because that run
        // ends with its own save or broadcast.
        if (playlistExpandable && !Radio191989_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding also covers a bind that was requested but has not connected yet.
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
        // Cached views are dropped so the next updateNowPlayingUi looks them up and sets the title
        // again.
        trackTitleView = null;
        seekBar = null;
        hideRefreshIcon();
        // The blink restarts from onServiceConnected when the service is bound again.
        if (blinkController != null) {
            blinkController.stop();
        }
        // The time view is made visible, because the blink could have left it hidden.
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int baseColor, int swatchColor) {
        // baseColor -1 leaves the controls background unchanged. The swatch still goes to
        // applyColors, where -1 selects the theme color.
        if (baseColor != -1) {
            controlsColor = baseColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(controlsColor);
            }
        }
        applyColors(swatchColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every broadcast is ignored unless the service is on this playlist, so another list's
            // playback does not touch these controls.
            String action = intent.getAction();
            if (Radio191989.this.isPlayingThisPlaylist()) {
                if ("net.mivorio.dev622020.app687577.broadcast.STATE_CHANGED".equals(action)) {
                    // The STATE extra must name a PlaybackState constant, because Enum.valueOf
                    // throws on a null or unknown name.
                    String state = intent.getStringExtra("net.mivorio.dev622020.app687577.extra.STATE");
                    intent.getIntExtra("net.mivorio.dev622020.app687577.extra.PLAYER_TYPE", 0);
                    switch (AudioService.PlaybackState.valueOf(state)) {
                        // Preparing shows the new title, shows Pause early, stops the blink and
                        // resets the seek bar and time.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayButtons(true);
                            if (blinkController != null && currentTimeView != null) {
                                blinkController.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeText("0:00");
                            break;
                        case Playing:
                            updateNowPlayingUi();
                            updatePlayButtons(true);
                            if (blinkController != null && currentTimeView != null) {
                                blinkController.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        // Paused shows Play and starts the blink, which onStop and the other
                        // states stop.
                        case Paused:
                            updatePlayButtons(false);
                            if (blinkController != null) {
                                blinkController.start();
                            }
                            break;
                        // Stopped resets the position and buttons, then clears the title unless
                        // statusText already holds the no_track string or is null.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeText("0:00");
                            updatePlayButtons(false);
                            if (blinkController != null && currentTimeView != null) {
                                blinkController.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                                break;
                            }
                    }
                    // All handled states redraw the rows so the playing mark follows the service.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("net.mivorio.dev622020.app687577.broadcast.POSITION_CHANGED".equals(action)) {
                    // SEEK_POSITION defaults to 0 when the extra is missing.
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
                    String nowPlayingText = intent.getStringExtra("net.mivorio.dev622020.app687577.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes the no_track string. While the service is stopped, new
                    // text is blanked unless the title already shows no_track, so a stop keeps an
                    // empty title.
                    if (nowPlayingText != null && nowPlayingText.length() != 0) {
                        if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                                && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    } else {
                        nowPlayingText = getString(R.string.no_track);
                    }
                    setTrackTitle(nowPlayingText);
                } else if (!"net.mivorio.dev622020.app687577.broadcast.TRACK_CHANGED".equals(action)
                        && "net.mivorio.dev622020.app687577.broadcast.ERROR".equals(action)) {
                    // ERROR puts the service's message in the title. TRACK_CHANGED, and errors
                    // without a message, change nothing.
                    String errorMessage = intent.getStringExtra("net.mivorio.dev622020.app687577.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Reconciles the cache entries with the playlist off the main thread, then redraws the rows if
     * any entry changed. Its result is a Boolean for "something changed".
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute, because doInBackground and onPostExecute read the activity's
         * fields through it.
         */
        Radio191989 owner;

        @Override
        protected final Object doInBackground(Object[] objArr) {
            boolean changed;
            // Without a playlist or a connected cache service, nothing is checked and the result
            // is false.
            if (owner.playlist == null || owner.audioCacheService == null) {
                if (owner.playlist != null) {
                    AudioCacheService audioCacheService = owner.audioCacheService;
                }
                changed = false;
            } else {
                // With the check off, checkFiles is false, so every completed entry is marked
                // incomplete below. With it on, only entries whose cached file is missing are
                // marked.
                boolean checkFiles = CachePreferences.isCacheEnabled();
                boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
                if (owner.audioService != null) {
                    boolean isSameList = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    // When the service plays another list, an empty item stands in for the current
                    // one, and isSameList also gates the status writes below.
                    AudioItem currentAudioItem = isSameList ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int length = owner.playlist.size();
                    changed = false;
                    // The loop stops early once the task is cancelled. Entries already changed
                    // keep their new values.
                    for (int i = 0; i < length && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentAudioItem);
                            if (owner.audioCacheService.contains(uri)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(uri);
                                if (cacheItem.completed && !(checkFiles && owner.cachedFileExists(uri))) {
                                    owner.audioCacheService.setCompleted(uri, false);
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // A queued entry is downloaded without auto-play when
                                // auto-download is on and the item is downloadable and not live.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.source.isLiveStream()) {
                                        owner.audioCacheService.download(item.uri, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isSameList || !isCurrentItem)) {
                                    // A PLAYING or STREAMING mark on anything but the service's
                                    // current item is reset to STOPPED.
                                    owner.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item gets STREAMING or PLAYING while playing, or PAUSED
                            // when paused. A stopped service leaves its mark alone.
                            if (isSameList && isCurrentItem) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        owner.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (owner.audioService.isPaused()) {
                                    owner.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, only the completed-file check runs.
                    int length = owner.playlist.size();
                    changed = false;
                    for (int i = 0; i < length && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (owner.audioCacheService.contains(uri) && owner.audioCacheService.getItem(uri).completed
                                    && !(checkFiles && owner.cachedFileExists(uri))) {
                                owner.audioCacheService.setCompleted(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // Rows are redrawn only when the task was not cancelled and something changed.
            if (!isCancelled() && changed.booleanValue() && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Applies the playlist manager's results. A loaded or expanded list replaces the local one and
     * keeps the old repeat and shuffle modes. The loaded case also saves the list. A failed load
     * starts an expansion, and the spinner is hidden when an expansion ends or fails.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean samePlaylist;
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;
            String action = intent.getAction();
            if ("net.mivorio.dev622020.app687577.Radio191989.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the local list is replaced. It is true when the service has no
                // list or holds this same list, so the new list should be handed over.
                samePlaylist = Radio191989.this.audioService != null && (Radio191989.this.audioService.getPlaylist() == null || Radio191989.this.audioService.getPlaylist().isSamePlaylist(Radio191989.this.playlist));
                repeatMode = Radio191989.this.playlist != null ? Radio191989.this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                shuffleMode = Radio191989.this.getShuffleMode();
                // The manager publishes its result through this static slot rather than through
                // the intent.
                Playlist playlist = Radio191989_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Radio191989.this.playlist = playlist;
                    // Repeat keeps the old list's mode (OFF without one), while shuffle keeps the
                    // mode from getShuffleMode().
                    Radio191989.this.playlist.repeatMode = repeatMode;
                    Radio191989.this.playlist.shuffleMode = shuffleMode;
                    // Hands over the new list with its index and state. For a matching service
                    // list this repeats the hand-off done below.
                    Radio191989.this.attachPlaylistToService(Radio191989.this.playlist);
                    Radio191989.this.refreshList();
                    // A loaded list is saved again right away through the manager.
                    Radio191989.this.savePlaylist();
                    if (samePlaylist) {
                        Radio191989.this.audioService.setPlaylist(Radio191989.this.playlist);
                        Radio191989.this.audioService.playerType = 3;
                    }
                    Radio191989.this.updateNowPlayingUi();
                    // Restarts the blink when the service is paused on the adopted list.
                    if (!(Radio191989.this.audioService == null || !Radio191989.this.isPlayingThisPlaylist() || Radio191989.this.audioService.getState() != AudioService.PlaybackState.Paused)) {
                        if (Radio191989.this.blinkController != null) {
                            Radio191989.this.blinkController.start();
                        }
                    }
                }
            } else if ("net.mivorio.dev622020.app687577.Radio191989.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A list that cannot be loaded is rebuilt from resources, and that run ends with
                // PLAYLIST_EXPANDED.
                Radio191989.this.expandPlaylist();
            } else if ("net.mivorio.dev622020.app687577.Radio191989.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption as the loaded case, without the save, the now-playing refresh or
                // the blink.
                samePlaylist = Radio191989.this.audioService != null && (Radio191989.this.audioService.getPlaylist() == null || Radio191989.this.audioService.getPlaylist().isSamePlaylist(Radio191989.this.playlist));
                repeatMode = Radio191989.this.playlist != null ? Radio191989.this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                shuffleMode = Radio191989.this.getShuffleMode();
                Playlist playlist = Radio191989_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Radio191989.this.playlist = playlist;
                    Radio191989.this.playlist.repeatMode = repeatMode;
                    Radio191989.this.playlist.shuffleMode = shuffleMode;
                    Radio191989.this.attachPlaylistToService(Radio191989.this.playlist);
                    Radio191989.this.refreshList();
                    if (samePlaylist) {
                        Radio191989.this.audioService.setPlaylist(Radio191989.this.playlist);
                        Radio191989.this.audioService.playerType = 3;
                    }
                }
                // The spinner is hidden even when the manager supplied no playlist.
                Radio191989.this.hideRefreshIcon();
            } else if (!"net.mivorio.dev622020.app687577.Radio191989.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "net.mivorio.dev622020.app687577.Radio191989.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The STATUS extra must name a PlaylistStatus constant, because valueOf throws
                    // otherwise. Only ERROR_EXPANDING has an effect, which is to hide the spinner.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            Radio191989.this.hideRefreshIcon();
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
}
