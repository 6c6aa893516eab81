/*
 * Drives a radio screen on Android. It builds or loads a playlist of stations, lists it in a
 * RecyclerView, sends play, pause, stop, previous and next requests to AudioService as intents,
 * and reads the service's state through a bound ServiceConnection. Loading, expanding and saving
 * the playlist go to Radio191985_PlaylistManager through startService, and the results return as
 * broadcasts to PlaylistManagerReceiver, which swaps in the new playlist and hands it to the
 * service. AudioServiceReceiver turns playback state, position, now-playing text and error
 * broadcasts into title, time, button and blinker updates, but only while this screen's playlist
 * is the service's active one. onStart binds the service and registers the receivers, and onStop
 * unbinds and unregisters them, so all of this wiring lives between those two callbacks.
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
 * Registers itself as the click listener of the play, pause and stop buttons and as the adapter's
 * track-click and context-menu listener. Taps and long-presses on rows therefore come back here as
 * list indexes, which address the same positions as playlist.getItem.
 */
public class Radio191985 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Request code for the system write-settings screen. onActivityResult matches it and, if
     * writing is now allowed, resumes the ringtone, notification or alarm request kept in
     * permissionRequestCode and permissionRequestType.
     */
    private final static int SETTINGS_REQUEST_CODE = 50;
    /**
     * Managed dialog ids passed to showDialog. onCreateDialog builds the dialog for each id once,
     * and onPrepareDialog fills or starts it every time it is shown.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GET_TRACK_INFO_PROGRESS = 3;
    /**
     * Milliseconds between progressUpdater runs. The updater re-posts itself with this delay only
     * while the service reports isPlaying, so the ticks stop by themselves once playback ends.
     */
    private final static int TICK_REFRESH_INTERVAL = 1000;

    private static boolean optionsVisible = true;
    /**
     * Static, so one helper is shared by every instance of the screen. isParentReachable asks it
     * with the key "material".
     */
    private static MivorioActivity.ActivityHelper parentResolver = new MivorioActivity.ActivityHelper();
    private int toolbarColor;
    private String statusText;
    /**
     * Set from the binder in onServiceConnected and nulled only in onDestroy.
     * onServiceDisconnected leaves it in place, so serviceBound, not this field, tells whether the
     * connection is live.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    /**
     * Filled by cacheConnection. The download, cancel and delete menu actions call it directly
     * when it is non-null; otherwise download and delete start AudioCacheService with an intent,
     * and cancel does nothing.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Background pass that aligns cache entries with the player. onStop cancels it and drops the
     * reference, so a finished or cancelled task is never reused.
     */
    private CacheSyncTask cacheTask;
    /**
     * Content view inflated for the track-info dialog. onPrepareDialog fills its sections, and
     * onSaveInstanceState reads the scroll offset from its scroll view.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track-info dialog. onSaveInstanceState captures it, onCreate
     * restores it, and onPrepareDialog scrolls back to it after layout; showTrackInfo and
     * updateTrackInfoViews reset it to 0 for a fresh lookup.
     */
    int trackInfoScrollY;
    /**
     * Texts for the track-info dialog sections. onPrepareDialog hides any section whose text is
     * null or empty, and every one of them is carried through recreation in the saved-state
     * bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info lookup is running or about to start. It is saved as a parcelable, so a
     * recreated screen shows the progress dialog again, and onPrepareDialog starts the lookup for
     * it.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running info lookup. Cancelling the progress dialog and onDestroy both cancel it;
     * showTrackInfo and clearPendingTrack drop it when the lookup ends.
     */
    Cancellable trackInfoTask;
    /**
     * Compared by isNewStatus against a live stream's uri to decide whether fresh stream info must
     * be fetched. It is saved under "LastBad7Html". Being volatile, a write from any thread is
     * seen by the others.
     */
    volatile String lastStatusHtml;
    /**
     * True when the track resources must be expanded by the playlist manager rather than read
     * directly. It decides whether onCreate loads through the manager, whether onRestart reloads
     * and whether onStop saves.
     */
    private boolean playlistExpandable;
    /**
     * When true, onServiceConnected and showPlaylist start track 0 once and reset it to false.
     * onCreate always begins with false.
     */
    private boolean refreshPending;
    /**
     * Set when the framework asks for a non-configuration instance and cleared in onPause.
     */
    private boolean configRetained;
    protected RecyclerView trackList;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item, or null before the options menu is built or when needRefresh is
     * false. Spinner calls made before it exists are remembered in progressWhenReady.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that startRefreshProgress ran before the refresh item existed. onCreateOptionsMenu
     * replays the call, and the flag is saved across recreation.
     */
    private boolean progressWhenReady;
    /**
     * Whether the refresh item stays in the options menu. It is set when the playlist is
     * expandable and is saved across recreation.
     */
    private boolean needRefresh;
    /**
     * True while the track-info dialog should be visible. The dialog's OK and cancel handlers
     * clear it, and onPrepareDialog fills the views only while it is set.
     */
    boolean showingTrackInfo;
    protected Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheLoader pendingCacheHelper;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * -1 means not resolved yet. onCreate fills it from ThemeColors, and the share fallback text
     * uses it for the app's display name.
     */
    int appNameResId = -1;
    /**
     * Pending set-as request: the code is 1, 2 or 3 for ringtone, notification or alarm, and the
     * type field holds the playlist index. Both return to -1 when the request finishes or is
     * dropped.
     */
    private int permissionRequestCode = -1;
    private int permissionRequestType = -1;
    /**
     * Refreshed from PodcastPreferences at every onStart.
     */
    private PlayerType audioSource = PlayerType.STREAM;
    /**
     * A single Toast reused by showToast, so a new message replaces the text of the previous one
     * instead of creating another toast.
     */
    private Toast toast = null;
    /**
     * Starting colours; applyControlColor overwrites them, except that themeColor keeps this value
     * when it is asked for the theme colour and the toolbar attribute does not resolve.
     */
    private int themeColor = -536870913;
    private int accentColor = -536870913;
    /**
     * serviceBound follows the live connection, while serviceStarted records that a bind was
     * already requested. onStart binds only when both are false, and onStop unbinds when either is
     * true, then clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceStarted = false;
    /**
     * All three start false. The context menu offers the ringtone, notification and alarm entries
     * only when the matching flag is true, and onContextItemSelected checks the flag again.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    /**
     * shareEnabled gates the share entry of the row context menu; shareVisible decides whether the
     * share action stays in the options menu.
     */
    private boolean shareEnabled = true;
    private boolean shareVisible = true;
    /**
     * Flipped on each blinker tick, so the time view alternates between visible and invisible.
     */
    private boolean blinkVisible = false;
    /**
     * A no-argument Handler binds to the looper of the thread that builds the activity, so
     * runnables posted to it run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder must be a ServiceBinder whose serviceRef yields the AudioService; later
            // steps still check audioService for null before use.
            Radio191985.this.audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            Radio191985.this.serviceBound = true;
            showsTime();
            updateNowPlaying();
            // After a rebind the blinker is off, because onStop stopped it. If this playlist is
            // the service's and playback is paused, blinking starts again.
            if (audioService != null && isPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (Radio191985.this.blinker != null) {
                    Radio191985.this.blinker.start();
                }
            }

            // Reconciles the two playlists: when the service already holds a non-empty copy of the
            // same playlist, this screen adopts the service's object so the rows show its current
            // index and state; when the service has none or an empty one, it is given ours. A
            // non-empty but different service playlist is left untouched.
            if (Radio191985.this.playlist != null && audioService != null) {
                Playlist newPlaylist = audioService.getPlaylist();
                if (newPlaylist != null && newPlaylist.size() != 0) {
                    if (Radio191985.this.playlist.isSamePlaylist(newPlaylist)) {
                        Radio191985.this.playlist = newPlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(cacheEnabled());
                        cacheEnabled();
                        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(newPlaylist);
                        }
                    }
                } else {
                    // The service had no playlist or an empty one, so this screen's playlist
                    // becomes the service's.
                    audioService.setPlaylist(Radio191985.this.playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(cacheEnabled());
                }
                cacheEnabled();
                // Runs after the playlists are reconciled, so track 0 is played from the list the
                // service now holds.
                if (Radio191985.this.refreshPending) {
                    playTrackAt(0);
                    Radio191985.this.refreshPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared. audioService keeps its last value until onDestroy.
            Radio191985.this.serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            Radio191985.this.cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            Radio191985.this.cacheBound = true;
            // As soon as the cache service connects, the file "Radio191985_cache.dat" is queued
            // with it.
            Radio191985.this.cacheService.queueFile("Radio191985_cache.dat");
            cacheEnabled();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Dropping pendingCacheHelper here means no cache helper outlives the connection it
            // came from.
            Radio191985.this.cacheBound = false;
            Radio191985.this.pendingCacheHelper = null;
            cacheEnabled();
        }
    };

    // toggles the time display while playback is paused
    private RepeatingTask blinker = new RepeatingTask(new Runnable() {
        @Override
        public final void run() {
            // Started while playback is paused and stopped in the other states and in onStop;
            // after every stop the code sets the view VISIBLE, because the last tick may have left
            // it hidden.
            if (timeCurrentView != null) {
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Each run shows the service position and re-posts itself only while playing, so one
            // post starts a chain that ends when playback stops. The seek-bar branch is taken only
            // after the Stopped branch has looked the bar up.
            int position;
            if (audioService != null) {
                if (seekBar != null) {
                    position = audioService.getPosition();
                    // A position of -1 means the service has none, so the time text falls back to
                    // "0:00" instead of a formatted value.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, TICK_REFRESH_INTERVAL);
                    }
                } else {
                    showsTime();
                    position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    }
                    else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, TICK_REFRESH_INTERVAL);
                    }
                }
            }
        }
    };

    /**
     * Builds share text for an item. A non-empty title is followed by album, year and artist in
     * brackets, leaving out empty parts, then by the uri when hasShareableUri is true. An item
     * with no title gives just its uri, and a null item gives an empty string. The result is
     * always passed through the listening_to format string.
     */
    private String buildTitle(AudioItem item) {
        String statusText = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                statusText = item.title;
                String albumName = item.album;
                String releaseDate = item.year;
                String artist = item.artist;
                boolean hasAlbum = albumName != null && albumName.length() > 0;
                boolean hasReleaseDate = releaseDate != null && releaseDate.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                // Worked example: title "Jazz", album empty, year "1999", artist "Ann" gives "Jazz
                // (1999, Ann)"; with all three empty no brackets are added and the text stays
                // "Jazz".
                if (hasAlbum || hasReleaseDate || hasArtist) {
                    statusText += " (";
                    if (hasAlbum) {
                        statusText += albumName;
                        if (hasReleaseDate) {
                            statusText += ", " + releaseDate;
                        }
                        if (hasArtist) {
                            statusText += ", " + artist;
                        }
                    } else if (hasReleaseDate) {
                        statusText += releaseDate;
                        if (hasArtist) {
                            statusText += ", " + artist;
                        }
                    } else if (hasArtist) {
                        statusText += artist;
                    }
                    statusText += ")";
                }
                // The uri is appended only when there is a title, so an untitled item never shows
                // its uri twice.
                if (item.hasShareableUri()) {
                    if (statusText.length() > 0) {
                        statusText += " ";
                    }
                    statusText += item.uri;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                statusText = item.uri;
            }
        }
        return getString(R.string.listening_to, statusText);
    }

    /**
     * Step two of a set-as request, entered once writing system settings is allowed. The code and
     * list index are stored first, because the rationale dialog and onRequestPermissionsResult
     * read them later. If storage write permission is already granted, the request runs at once
     * and the pending state is cleared.
     */
    private void handleSetAsPermission(int requestCode, int listIndex) {
        permissionRequestCode = requestCode;
        permissionRequestType = listIndex;
        if (PackageManager.PERMISSION_GRANTED != ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // When the platform says a rationale should be shown, the user confirms first. OK
            // requests the permission with the stored code; Cancel, any other button or dismissing
            // the dialog forgets the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                permissionRequestCode = -1;
                                permissionRequestType = -1;
                                break;

                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio191985.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionRequestCode);
                                break;

                            default:
                                permissionRequestCode = -1;
                                permissionRequestType = -1;
                                break;
                        }
                    }
                },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                permissionRequestType = -1;
                            }
                        });
            }
            else {
                // No rationale needed, so the permission is requested directly and
                // onRequestPermissionsResult receives the same request code.
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            }
        }
        else {
            // Request codes 1, 2 and 3 choose ringtone, notification and alarm, the same numbers
            // onRequestPermissionsResult maps. Any other code does nothing, but the pending state
            // is still cleared.
            switch (requestCode) {
                case 1:
                    setAsRingtoneOrSound(listIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsRingtoneOrSound(listIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsRingtoneOrSound(listIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            permissionRequestCode = -1;
            permissionRequestType = -1;
        }
    }

    /**
     * Asks the playlist manager to load the JSON playlist file. The reply comes as a
     * PLAYLIST_LOADED broadcast, handled by swapping in the loaded playlist, or
     * PLAYLIST_NOT_LOADED, handled by expanding the playlist from resources. maxAge is passed in
     * milliseconds, for example 86400000 for one day.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("net.mivorio.dev622020.app687577.Radio191985.PlaylistManager.action.LOAD", null,
                this, Radio191985_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.FILENAME", "Radio191985_playlist.json");
        intent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * The same listener serves both buttons, so it must switch on the button id it receives.
     * Dismissing without a button goes to the separate cancel listener.
     */
    protected void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Can be called from any thread. The task and pending item are cleared at once, so a later
     * onSaveInstanceState does not record a finished lookup, while all dialog work is posted to
     * handler and runs on the UI thread.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GET_TRACK_INFO_PROGRESS);
                    // With no stream info, or the shared empty instance (compared by reference),
                    // only the item title is shown and the stream section stays empty, so
                    // onPrepareDialog hides it.
                    if (info == null || info == ShoutcastInfo.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    else {
                        String newline = System.getProperty("line.separator");
                        String nowPlayingText = info.getSongTitle();
                        // When the stream reports a song title, it is placed under the station
                        // title after a blank line; for example "Station", two line separators,
                        // then "Song".
                        if (nowPlayingText.length() > 0) {
                            trackInfoTitle = item.title + newline + newline + nowPlayingText;
                        }
                        else {
                            trackInfoTitle = item.title;
                        }
                        // Builds the stream section one fact per line: online or offline depending
                        // on whether status is non-zero, then current and unique listeners, peak
                        // listeners, maximum listeners and bitrate.
                        trackInfoShoutcast =
                                (info.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + newline +
                                        getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) +
                                        newline +
                                        getString(R.string.metadata_peak_listeners, info.peakListeners) +
                                        newline +
                                        getString(R.string.metadata_max_listeners, info.maxListeners) +
                                        newline +
                                        getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    // Artist, album and year are cleared, so values left from a previously shown
                    // item never appear for this one.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewStatus(item.uri);
                }
            });
        }
    }

    /**
     * Applies the mode to this screen's playlist and to the service's playlist, which may be a
     * separate object, then stores the mode name under PLAYLIST_MODE. getPlaylistMode reads that
     * key before anything else, so the stored choice wins from then on.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist currentPlaylist;
        if (audioService != null) {
            currentPlaylist = audioService.getPlaylist();
        } else {
            currentPlaylist = null;
        }
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = mode;
        }
        SharedPreferences pref = getSharedPreferences("net.mivorio.dev622020.app687577.AudioActivity", MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the stored mode is already in place when the
                // toast appears and for any immediate getPlaylistMode call.
                editor.commit();
            }
        }
        // The menu paths pass null and stay silent; the indicator buttons pass a message and show
        // it.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets the repeat mode on the service and on this playlist and stores its name under
     * REPEAT_MODE in the same preferences file used for the shuffle mode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences pref = getSharedPreferences("net.mivorio.dev622020.app687577.AudioActivity", MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The pause button shows only while playing and while this playlist is the service's;
     * otherwise the play button shows. The two are never visible together, and each view is looked
     * up lazily and skipped if it is missing.
     */
    private void updateControlButtons(boolean playing) {
        boolean showPause = playing && isPlaylistActive();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private static boolean showsSeekBar() {
        return false;
    }

    /**
     * True only for a non-null status that differs from lastStatusHtml. For example, with
     * lastStatusHtml null, any non-null uri counts as new. onPrepareDialog fetches fresh stream
     * info only when this returns true.
     */
    private boolean isNewStatus(String status) {
        return status != null && !status.equals(lastStatusHtml);
    }

    /** Called by the track-info helpers: the lookup is over. */
    void clearPendingTrack() {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
    }

    /** Called by the track-info helpers once the texts are set: the dialog shows them from the top. */
    void updateTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    /** Called by the track-info helpers before the dialog is shown; nothing to prepare here. */
    void refreshTrackInfoState() {
    }

    /**
     * True only when the cache service is bound, the track name is non-empty and the file at the
     * path the cache service maps it to exists.
     */
    private boolean isCachedFileExisting(String track) {
        return cacheService != null && track != null && track.length() > 0 && new File(cacheService.getPath(track)).exists();
    }

    /**
     * Step one of a set-as request when writing system settings is not yet allowed. OK opens the
     * system screen for this package with SETTINGS_REQUEST_CODE, and onActivityResult checks again
     * and continues into handleSetAsPermission with the stored code and index. Any other button or
     * a cancel drops the request.
     */
    private void requestWriteSettings(int requestCode, int listIndex) {
        permissionRequestCode = requestCode;
        permissionRequestType = listIndex;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:net.mivorio.dev622020.app687577"));
                                startActivityForResult(intent, SETTINGS_REQUEST_CODE);
                                break;

                            default:
                                Radio191985.this.permissionRequestCode = -1;
                                Radio191985.this.permissionRequestType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()  {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Radio191985.this.permissionRequestCode = -1;
                        Radio191985.this.permissionRequestType = -1;
                    }
                }
        );
    }

    /**
     * Null or empty messages are ignored. The Toast is created once with empty text and then only
     * has its text replaced.
     */
    private void showToast(String message) {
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

    /**
     * Hands a new playlist to the service while keeping its place. If the service holds a playlist
     * that does not equal the current field value and is not the same playlist as the new one, the
     * method returns and the service keeps its own. If the service has no playlist, the new one is
     * handed over directly.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.prepare();
                if (!current.equals((Object) playlist)) {
                    if (!current.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only if it points at the item the service is
                    // actually playing. Otherwise the playing item is looked up in the new list,
                    // first as an item and then by uri. Example: the service's copy reports -1
                    // while playing uri U, and U sits at 4 in the new list, so the new list's
                    // current index becomes 4.
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1, or one outside the new list, leaves the new list's current
                    // index as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied across, so the new list's rows reflect
                // what is playing before the list replaces the service's copy.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private static boolean showsTime() {
        return true;
    }

    /**
     * Sets the colour of the playback controls. -1 means use the colour of the toolbar theme
     * attribute, and any other value is used as given. The accent colour starts equal to that
     * colour and is recomputed from the theme style when the attribute resolves. Play, pause and
     * stop are tinted with SRC_IN, and the title and time texts are recoloured; missing views are
     * skipped.
     */
    private void applyControlColor(int color) {
        if (color == -1) {
            int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                themeColor = ThemeUtils.getColor(ThemeUtils.getThemeStyle(this, themeResId));
            }
        } else {
            themeColor = color;
        }
        accentColor = themeColor;
        int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemeStyle(this, toolbarTheme), themeColor);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(themeColor);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(themeColor);
        }
        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks run in order: external storage mounted, a playlist present, a valid index with a
     * non-null item, not a live stream, and, for ringtones only, a phone radio. The first failed
     * check shows a long toast. Otherwise the item, the playlist folder and the ringtone type go
     * to SetRingtoneService, which reports back through the RINGTONE_SET or ERROR broadcast.
     */
    private void setAsRingtoneOrSound(int listIndex, int type) {
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(listIndex)) {
                    item = playlist.getItem(listIndex);
                }
                if (item != null) {
                    if (item.source.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                    else if (!hasPhoneRadio() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("net.mivorio.dev622020.app687577.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("net.mivorio.dev622020.app687577.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("net.mivorio.dev622020.app687577.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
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
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The view is looked up lazily and cached; if the layout has no time view, the call does
     * nothing.
     */
    private void setTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    private static boolean showsNowPlayingText() {
        return true;
    }

    /**
     * Sets the current index first so the playlist handed to the service already points at the
     * chosen row. Nothing is sent unless the adapter has an item at that index and audioService is
     * set. Auto-play is switched off, and the play intent carries the index in TRACK_INDEX.
     */
    private void playTrackAt(int listIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(listIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
        AudioItem newTrack = adapter != null ? (AudioItem) adapter.getItem(listIndex) : null;
        if (newTrack != null
                && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("net.mivorio.dev622020.app687577.extra.TRACK_INDEX", listIndex);
            startService(intent);
            // Nulling the cached title view makes updateNowPlaying read the title from the service
            // again, because it sets the title only when that view is null.
            trackTitleView = null;
            // The same intent is used to bind when the connection is not live, and
            // onServiceConnected then refreshes the display; otherwise the display is refreshed at
            // once.
            if (!serviceBound) {
                serviceStarted = true;
                bindService(intent, serviceConnection, BIND_AUTO_CREATE);
            }
            else {
                updateNowPlaying();
            }
        }
    }

    /**
     * The text is also kept in statusText, which onSaveInstanceState saves and the Stopped and
     * now-playing branches compare with the no_track string.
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

    private static boolean cacheEnabled() {
        return false;
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts. Any type other than ringtone,
     * notification or alarm throws IllegalArgumentException, so callers pass only those three.
     */
    private String getRingtoneTypeName(int type) {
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

    private static Playlist.RepeatMode defaultRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Yields "radio_event": "Radio" lower-cased is "radio", followed by "_event".
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Rebuilds the playlist from the track resource arrays through the playlist manager. A
     * skeleton playlist with the path, automatic expansion, the stored shuffle mode, repeat off
     * and this class as owner goes into the manager's static slot before the EXPAND intent is
     * sent. The intent names the file, title, description and type arrays and asks for a save
     * after expanding. The refresh spinner starts and stops on PLAYLIST_EXPANDED or on an
     * ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("net.mivorio.dev622020.app687577.Radio191985.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio191985_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Radio191985/radio_playlist_687577_622020_191985";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Radio191985_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio191985_track_files);
        intent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio191985_track_titles);
        intent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio191985_track_descriptions);
        intent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio191985_track_types);
        intent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.FILENAME", "Radio191985_playlist.json");
        intent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps its playlist, so the row
     * layout and listeners are set once.
     */
    private void showPlaylist() {
        if (trackList != null) {
            if (trackList.getAdapter() == null) {
                trackList.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                        R.layout.audio_list_row_radio191985));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            // Scrolls back to the first fully visible row that saveListState stored, or to 0 when
            // nothing was stored.
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                int listIndex = preferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            if (refreshPending && playlist != null && audioService != null) {
                boolean activePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Evaluated as isStopped() OR (isPaused() AND not the active playlist): a paused
                // service keeps its track when this is its own playlist. refreshPending is cleared
                // whether or not track 0 starts.
                if (audioService.isStopped() || audioService.isPaused() && !activePlaylist) {
                    playTrackAt(0);
                }
                refreshPending = false;
            }
        }
    }

    /**
     * The stored PLAYLIST_MODE name wins; a stored name that is not a ShuffleMode constant makes
     * valueOf throw. Without a stored name the mode comes from this playlist, then from the
     * service, and finally defaults to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        String savedMode = getSharedPreferences("net.mivorio.dev622020.app687577.AudioActivity", MODE_PRIVATE).getString("PLAYLIST_MODE", null);
        if (savedMode != null) {
            mode = Playlist.ShuffleMode.valueOf(savedMode);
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
     * Stores the first fully visible row, using 0 when no row is fully visible (-1), together with
     * the playlist's playback state name and current index. These go to the activity's own
     * preferences, not the "AudioActivity" file that holds the modes.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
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
     * True only when the service reference is set, a playlist is loaded and the service's playlist
     * is the same playlist. Receivers and button handlers use it to decide whether the service or
     * the local list should act.
     */
    private boolean isPlaylistActive() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Below API 23 there is no runtime grant for writing system settings, so it counts as allowed.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * A null TelephonyManager counts as having a radio, so only a device that reports
     * PHONE_TYPE_NONE is refused a ringtone.
     */
    public boolean hasPhoneRadio() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expands the refresh item's action view. If the options menu has not been built yet,
     * progressWhenReady records the request so onCreateOptionsMenu can replay it.
     */
    private void startRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * Also clears progressWhenReady, so a spinner requested before the menu existed will not start
     * later.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * Acts only when this playlist is the service's. The title is reloaded only when the cached
     * title view is null, which playTrackAt and onStop arrange. The position shows as "0:00" when
     * the service reports -1 or has no track.
     */
    private void updateNowPlaying() {
        if (audioService != null && isPlaylistActive()) {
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
                // Removing pending callbacks first leaves exactly one progressUpdater chain
                // running, however often this is called.
                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.removeCallbacks(progressUpdater);
                    timeCurrentView.postDelayed(progressUpdater, TICK_REFRESH_INTERVAL);
                }
            } else {
                setTimeText("0:00");
            }
            updateControlButtons(audioService.isPlaying());
        }
    }

    /**
     * Puts this playlist in the manager's static slot and asks it to write the JSON file. The
     * PLAYLIST_SAVED broadcast that follows causes no action in PlaylistManagerReceiver.
     */
    private void savePlaylist() {
        Intent intent = new Intent("net.mivorio.dev622020.app687577.Radio191985.PlaylistManager.action.SAVE", null,
                this, Radio191985_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.FILENAME", "Radio191985_playlist.json");
        Radio191985_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    public final void onTrackClick(int listIndex) {
        // Negative indexes are ignored; any other index plays that row through playTrackAt.
        if (listIndex >= 0) {
            playTrackAt(listIndex);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Each entry's group id selects the action and its item id carries the list index, so
     * onContextItemSelected decodes both. The track-info entry appears only for a non-null item,
     * and ringtone also requires a phone radio.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int listIndex) {
        if (playlist != null && playlist.isValidIndex(listIndex)) {
            AudioItem item = playlist.getItem(listIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, listIndex, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasPhoneRadio()) {
                menu.add(1, listIndex, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, listIndex, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, listIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, listIndex, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio191985_activity_title);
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
        // Asks the shared static helper whether the parent screen can be reached, using the key
        // "material".
        return parentResolver.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the write-settings screen's result is handled here. When writing is now allowed and
        // both pending values are set, the request continues to the storage permission step; when
        // it is still refused, the request is dropped. The result is passed on to super in every
        // case.
        if (requestCode == SETTINGS_REQUEST_CODE) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && permissionRequestType != -1) {
                    handleSetAsPermission(permissionRequestCode, permissionRequestType);
                }
            } else {
                permissionRequestCode = -1;
                permissionRequestType = -1;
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
        if (v != null) {
            int id = v.getId();
            // Play hands this playlist to the service first and then starts playback at the
            // playlist's current index, or 0 without a playlist, with PLAYER_TYPE 3.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("net.mivorio.dev622020.app687577.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("net.mivorio.dev622020.app687577.extra.PLAYER_TYPE", 3);
                    startService(playIntent);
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
                // When the service plays this playlist it moves to the previous track itself;
                // otherwise only the local current index moves, and the rows are redrawn to show
                // it.
                if (isPlaylistActive()) {
                    startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlaylistActive()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The indicator toggles against the stored or derived mode from getPlaylistMode,
                // not only this playlist's field, and shows a toast with the new state.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again; a missing playlist or repeat
                // mode counts as OFF, so the first press selects ONE_TRACK.
                Playlist.RepeatMode currentMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (currentMode) {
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

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The item id is the list index set in onCreateTrackContextMenu; -1 means the item did not
        // come from that menu and goes to super.
        int itemId = menuItem.getItemId();
        boolean handled;
        if (itemId != -1) {
            // Every handled group returns true even when its checks stop it from acting; unknown
            // groups return super's result.
            switch (menuItem.getGroupId()) {
                case 1:
                    // If settings may already be written, the break skips requestWriteSettings and
                    // goes straight to the storage permission step; otherwise the write-settings
                    // screen is shown first. Groups 2 and 3 follow the same pattern.
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            handleSetAsPermission(1, itemId);
                            break;
                        }
                        requestWriteSettings(1, itemId);
                    }
                    break;
                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            handleSetAsPermission(2, itemId);
                            break;
                        }
                        requestWriteSettings(2, itemId);
                    }
                    break;
                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            handleSetAsPermission(3, itemId);
                            break;
                        }
                        requestWriteSettings(3, itemId);
                    }
                    break;
                case 4:
                    if (shareEnabled) {
                        Intent intent;
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(itemId);
                            if (item != null) {
                                // Share text comes from buildTitle, with a fallback to the app's
                                // display name when the title is empty.
                                String title = buildTitle(item);
                                String text = title.length() == 0
                                        ? getString(R.string.listening_to, ThemeColors.getDisplayName(this, appNameResId)) : title;
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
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
                case 6:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(itemId);
                        if (item != null) {
                            item.source.isLiveStream();
                            // Only records the item and shows the progress dialog; onPrepareDialog
                            // starts the lookup that later fills the info dialog.
                            pendingTrackInfoItem = item;
                            showDialog(DIALOG_GET_TRACK_INFO_PROGRESS);
                        }
                    }
                    break;
                case 11:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(itemId);
                        // Download is offered only for downloadable items that are not live
                        // streams. Group 11 asks for auto-play after the download and group 12
                        // does not, both through the bound cache service or, without it, an
                        // AudioCacheService intent.
                        if (item != null && item.isDownloadable() && !item.source.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(item.uri, false, true);
                            } else {
                                Intent intent = new Intent("net.mivorio.dev622020.app687577.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("net.mivorio.dev622020.app687577.extra.FROM_URI", item.uri);
                                intent.putExtra("net.mivorio.dev622020.app687577.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(itemId);
                        if (item != null && item.isDownloadable() && !item.source.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(item.uri, false, false);
                                break;
                            }
                            Intent intent = new Intent("net.mivorio.dev622020.app687577.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.mivorio.dev622020.app687577.extra.FROM_URI", item.uri);
                            intent.putExtra("net.mivorio.dev622020.app687577.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                    break;
                case 13:
                    // Cancelling needs the bound cache service; without it nothing happens.
                    if (playlist != null && cacheService != null) {
                        AudioItem item = playlist.getItem(itemId);
                        if (item != null) {
                            cacheService.cancelDownload(item.uri);
                        }
                    }
                    break;
                case 14:
                    playTrackAt(itemId);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 15:
                    playTrackAt(itemId);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    // Pause and stop apply only when the row is the current track of the playlist
                    // the service is playing, so a long-press on another row has no effect.
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean changed;
                        // For the playing row, the service position is reset and any cached
                        // progress is zeroed; for other rows only the cached progress is zeroed,
                        // which needs the cache service. The rows are redrawn only when something
                        // changed.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.resetPosition();
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(itemId), 0);
                            }
                            changed = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(itemId), 0);
                            changed = true;
                        } else {
                            changed = false;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = trackList.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(itemId);
                        if (item != null) {
                            // With the cache service bound the file is deleted directly and the
                            // break skips the intent; otherwise a DELETE intent goes to
                            // AudioCacheService.
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(item.uri);
                                break;
                            }
                            Intent intent = new Intent("net.mivorio.dev622020.app687577.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.mivorio.dev622020.app687577.extra.FROM_URI", item.uri);
                            startService(intent);
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(menuItem);
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(menuItem);
        }
        return handled;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Radio191985_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            // With the inflated id set to -1 (View.NO_ID), the inflated controls keep the id from
            // their own layout.
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(-1);
            if (stub.inflate() == null) {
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
        // The layout must contain the recycler view: it is used without a null check. Fixed size
        // lets the view skip re-measuring itself when rows change.
        trackList = (RecyclerView) findViewById(R.id.recycler);
        trackList.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(layoutManager);
        if (appNameResId == -1) {
            appNameResId = ThemeColors.getThemeId(this);
        }
        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            // A lookup pending or a dialog showing at save time counts as restoring track info,
            // and that changes the max age used for the playlist load below.
            boolean showing = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastStatusHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            restoringTrackInfo = pendingTrackInfoItem != null ? true : showing;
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
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        // Cleared on every creation, so no automatic first-track start is carried over.
        refreshPending = false;
        // If the manager is idle, an expandable playlist is loaded through it, with a one-day max
        // age (86400000 ms) normally or 0 when track info is being restored, and shown when the
        // broadcast arrives. Otherwise the playlist is built directly from the resource arrays and
        // shown at once.
        if (!Radio191985_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio191985_track_types,
                    R.array.Radio191985_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Radio191985/radio_playlist_687577_622020_191985";
                Playlist.PlaylistExpander resourceBuilder = builder.withResources(this, R.array.Radio191985_track_files,
                        R.array.Radio191985_track_titles,
                        R.array.Radio191985_track_descriptions,
                        R.array.Radio191985_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaylistMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                showPlaylist();
            }
        } else {
            // The manager is already loading or expanding, so this screen waits for its broadcast.
            // Flags are computed only on a fresh start, because restored ones came from the
            // bundle; the spinner is shown again if expansion is in progress.
            if (savedInstanceState == null) {
                needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Radio191985_track_types,
                        R.array.Radio191985_track_files);
            }
            if (Radio191985_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            lastRotation = defaultDisplay.getRotation();
        }
        // Applies the theme colour until onToolbarSwatchReady supplies real colours.
        applyControlColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            // Built once per id by the managed-dialog mechanism. Both OK and cancel clear
            // showingTrackInfo, so a closed dialog is not restored on recreation.
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface di, int which) {
                        Radio191985.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface di) {
                        Radio191985.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            case DIALOG_GET_TRACK_INFO_PROGRESS:
                // Cancelling the progress dialog cancels the running lookup, forgets the item and
                // removes the dialog, so the next showDialog builds a fresh one and
                // onPrepareDialog starts a new lookup.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface di) {
                        if (Radio191985.this.trackInfoTask != null) {
                            Radio191985.this.trackInfoTask.cancel(true);
                            Radio191985.this.trackInfoTask = null;
                            Radio191985.this.pendingTrackInfoItem = null;
                            Radio191985.this.removeDialog(DIALOG_GET_TRACK_INFO_PROGRESS);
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
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        // Share is pinned to the action bar with its icon when visible, and removed otherwise.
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
        // The refresh item is kept only when the playlist can be refreshed, and a spinner
        // requested earlier is started now that the item exists.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels a running lookup and drops the service reference; unbinding has already happened
        // in onStop.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.share:
                // Share text prefers the service: its now-playing text unless empty or equal to
                // no_track, plus the current item's shareable uri. Without a track, buildTitle of
                // the playlist's current item is used, and with neither, the app's display name
                // fills the listening_to format.
                String title = "";
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        title = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (title.length() > 0) {
                            title = title + " ";
                        }
                        title = title + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    title = buildTitle(playlist.getCurrentItem());
                }
                String text = title.length() == 0
                        ? getString(R.string.listening_to, ThemeColors.getDisplayName(this, appNameResId)) : title;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // Shuffle changes report false, so super.onOptionsItemSelected still runs for them.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                // Repeat changes count as handled only when a playlist exists; without one nothing
                // is set and the item goes to super.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the scroll position and current track on every pause, so showPlaylist can restore
        // the position later.
        saveListState();
        configRetained = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Runs on every showing. Each of the artist, album, year, stream and description sections
        // shows its heading, divider and text when the text is non-empty and is hidden otherwise.
        // An empty title shows track_has_no_title.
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
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the dialog lays out the new text;
                        // it is restored only when a description is shown.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, Radio191985.this.trackInfoScrollY);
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
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GET_TRACK_INFO_PROGRESS) {
            // The lookup starts here, each time the progress dialog is prepared, using the item
            // recorded before showDialog.
            final AudioItem item = this.pendingTrackInfoItem;
            if (item != null) {
                // For a live stream, fresh info is fetched only when isNewStatus reports a uri
                // different from lastStatusHtml; otherwise the dialog is shown at once with empty
                // stream info.
                if (item.source.isLiveStream()) {
                    if (isNewStatus(item.uri)) {
                        this.pendingTrackInfoItem = item;
                        ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(new Radio191985_ShoutcastCallback(this, item));
                        trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(item.uri);
                    } else {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                } else {
                    this.pendingTrackInfoItem = item;
                    Radio191985_TrackInfoCallback callback = new Radio191985_TrackInfoCallback(this, item);
                    // Asset tracks are opened relative to the playlist folder: folder "music" and
                    // uri "a.mp3" give "music/a.mp3", and a null or empty folder gives "a.mp3". If
                    // the file cannot be opened, the lookup is cleared and a runnable that shows
                    // the info for the item is posted instead.
                    if (item.isAsset()) {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(callback);
                        trackInfoTask = assetTask;
                        try {
                            String fileName = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                            assetTask.execute(getAssets().openFd(path));
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            this.pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Radio191985_ShowTrackInfoRunnable(this, item));
                            }
                        }
                    } else {
                        // Tracks that are neither live streams nor assets are looked up by uri
                        // with RemoteTrackInfoTask.
                        RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(callback);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(item.uri);
                    }
                }
            } else if (handler != null) {
                handler.post(new Radio191985_TrackInfoFailedRunnable(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1, 2 and 3 are the ones handleSetAsPermission passes, and the stored list index
        // picks the item. An empty result array, as when the request is interrupted, or a denial
        // does nothing. The pending state is cleared after every result, other codes included.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(permissionRequestType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(permissionRequestType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(permissionRequestType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        permissionRequestType = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists react to a restart: after the ad refresh, an EXPANDED manager
        // status triggers a new expansion and SAVED a load with a one-day max age; other statuses
        // change nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio191985_PlaylistManager.getStatus(this);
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
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastStatusHtml);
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
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Read again on every start, so a changed preference takes effect when the screen returns.
        audioSource = PodcastPreferences.getDefaultPlayMode(this);
        // serviceStarted is set before binding, so a second start before the connection arrives
        // does not bind twice.
        if (!serviceBound && !serviceStarted) {
            serviceStarted = true;
            Intent intent = new Intent("net.mivorio.dev622020.app687577.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("net.mivorio.dev622020.app687577.extra.PLAYER_TYPE", 3);
            bindService(intent, serviceConnection, BIND_AUTO_CREATE);
        }
        // Each receiver is registered only if it is null, and onStop unregisters and nulls it, so
        // every registration is undone within the same start-stop cycle.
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
            IntentFilter filter = new IntentFilter("net.mivorio.dev622020.app687577.Radio191985.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev622020.app687577.Radio191985.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev622020.app687577.Radio191985.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev622020.app687577.Radio191985.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev622020.app687577.Radio191985.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }
        // Refreshes the display from an existing connection; on the first bind onServiceConnected
        // does this instead.
        updateNowPlaying();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Saves only when the manager is not already saving or expanding, so this save does not
        // overlap one already in progress.
        if (playlistExpandable && !Radio191985_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinds when a bind was requested even if the connection never arrived, then clears both
        // flags so onStart binds afresh.
        if (serviceBound || serviceStarted) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceStarted = false;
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
        // onServiceConnected starts the blinking again after the next bind if still paused.
        if (blinker != null) {
            blinker.stop();
        }
        // Stops progress ticks and leaves the time visible, since a blink tick may have hidden it.
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressUpdater);
            timeCurrentView.setVisibility(View.VISIBLE);
        }
        // Nulling the title view makes the next updateNowPlaying reload the title, and the seek
        // bar is looked up again when needed.
        trackTitleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int controlColor) {
        // A background colour of -1 leaves the control bar's background unchanged; a control
        // colour of -1 makes applyControlColor use the theme colour.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyControlColor(controlColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Registered in onStart for the ring-tone service's RINGTONE_SET and ERROR broadcasts.
            String action = intent.getAction();
            if (!"net.mivorio.dev622020.app687577.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "net.mivorio.dev622020.app687577.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean attach = true;
            String action = intent.getAction();
            if ("net.mivorio.dev622020.app687577.Radio191985.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist is replaced: a missing service, or a service holding
                // a different playlist, means the loaded list is not attached. A service without a
                // playlist counts as attachable.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    attach = false;
                }
                // Repeat mode is carried over from the playlist being replaced, or is
                // defaultRepeatMode() without one, whatever the stored playlist held. Shuffle comes
                // from getPlaylistMode().
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : defaultRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                // A null loaded playlist leaves everything as it was.
                Playlist loaded = Radio191985_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    showPlaylist();
                    savePlaylist();
                    // attach is true only when audioService was non-null, so the service call here
                    // cannot hit a null reference.
                    if (attach) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    showsSeekBar();
                    showsTime();
                    updateNowPlaying();
                    if (audioService != null && isPlaylistActive()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                    cacheEnabled();
                }
            } else if ("net.mivorio.dev622020.app687577.Radio191985.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // The stored file could not be loaded, so the playlist is rebuilt from resources;
                // the manager then sends PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("net.mivorio.dev622020.app687577.Radio191985.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same replacement as for a loaded playlist, without saving, since the expand
                // request already asked for a save; the spinner stops even when no playlist came
                // back.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    attach = false;
                }
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : defaultRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist expanded = Radio191985_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    showPlaylist();
                    if (attach) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    cacheEnabled();
                }
                stopRefreshProgress();
            } else if (!"net.mivorio.dev622020.app687577.Radio191985.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "net.mivorio.dev622020.app687577.Radio191985.PlaylistManager.broadcast.ERROR".equals(action)) {
                // For an ERROR broadcast, a status of ERROR_EXPANDING stops the spinner. The
                // status name must match a PlaylistStatus constant, or valueOf throws.
                String status = intent.getStringExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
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
            cacheEnabled();
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is ignored while the service plays a different playlist, so another
            // screen's playback does not change these views.
            if (Radio191985.this.isPlaylistActive()) {
                if ("net.mivorio.dev622020.app687577.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("net.mivorio.dev622020.app687577.extra.STATE");
                    intent.getIntExtra("net.mivorio.dev622020.app687577.extra.PLAYER_TYPE", 0);
                    // The STATE extra must name a PlaybackState constant: valueOf throws for an
                    // unknown name and for a missing extra.
                    switch (AudioService.PlaybackState.valueOf(state)) {
                        case Preparing:
                            // Preparing shows the new track's title and the pause button and
                            // resets the time to "0:00", stopping the blinker with the time left
                            // visible.
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updateControlButtons(true);
                            if (Radio191985.this.blinker != null) {
                                if (timeCurrentView != null) {
                                    Radio191985.this.blinker.stop();
                                    timeCurrentView.setVisibility(View.VISIBLE);
                                }
                            }
                            if (Radio191985.this.seekBar != null) {
                                Radio191985.this.seekBar.setProgress(0);
                            }
                            setTimeText("0:00");
                            break;

                        case Stopped:
                            // Stopped resets the time and buttons and blanks the title unless it
                            // already reads no_track, so that text is not overwritten.
                            if (Radio191985.this.seekBar == null) {
                                Radio191985.this.seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (Radio191985.this.seekBar != null) {
                                Radio191985.this.seekBar.setProgress(0);
                            }
                            setTimeText("0:00");
                            updateControlButtons(false);
                            if (Radio191985.this.blinker != null) {
                                if (timeCurrentView != null) {
                                    Radio191985.this.blinker.stop();
                                    timeCurrentView.setVisibility(View.VISIBLE);
                                }
                            }
                            if (Radio191985.this.statusText != null && !Radio191985.this.statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;

                        case Playing:
                            showsSeekBar();
                            showsTime();
                            // Playing goes through updateNowPlaying, which starts the progress
                            // tick chain and sets the buttons.
                            updateNowPlaying();
                            updateControlButtons(true);
                            if (Radio191985.this.blinker != null) {
                                if (timeCurrentView != null) {
                                    Radio191985.this.blinker.stop();
                                    timeCurrentView.setVisibility(View.VISIBLE);
                                }
                            }
                            break;

                        case Paused:
                            // Paused shows the play button and starts blinking the time.
                            updateControlButtons(false);
                            if (Radio191985.this.blinker != null) {
                                Radio191985.this.blinker.start();
                            }
                            break;

                        default:
                            break;
                    }
                    // All rows are redrawn after any state change, so their playing or paused
                    // marks stay current.
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("net.mivorio.dev622020.app687577.broadcast.POSITION_CHANGED".equals(action)) {
                    if (Radio191985.this.seekBar != null) {
                        // The position extra defaults to 0 when absent, and the time text shows it
                        // formatted.
                        int position = intent.getIntExtra("net.mivorio.dev622020.app687577.extra.SEEK_POSITION", 0);
                        Radio191985.this.seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        showsTime();
                        int position = intent.getIntExtra("net.mivorio.dev622020.app687577.extra.SEEK_POSITION", 0);
                        setTimeText(TimeFormatter.format(position));
                    }
                } else if ("net.mivorio.dev622020.app687577.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    showsNowPlayingText();
                    String status = intent.getStringExtra("net.mivorio.dev622020.app687577.extra.NOW_PLAYING_TEXT");
                    // An empty or missing text shows no_track. A non-empty text received while
                    // stopped is replaced by an empty title, unless the title already reads
                    // no_track.
                    if (status != null && status.length() != 0) {
                        if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                status = "";
                            }
                        }
                    } else {
                        status = getString(R.string.no_track);
                    }
                    setTrackTitle(status);
                } else if ("net.mivorio.dev622020.app687577.broadcast.TRACK_CHANGED".equals(action)) {
                    // nothing to update
                } else if ("net.mivorio.dev622020.app687577.broadcast.ERROR".equals(action)) {
                    // Error messages replace the track title; a broadcast without a message
                    // changes nothing.
                    String error = intent.getStringExtra("net.mivorio.dev622020.app687577.extra.ERROR_MESSAGE");
                    if (error != null) {
                        setTrackTitle(error);
                    }
                }
            }
        }
    }

    // brings the cache states of the playlist's tracks in line with the player
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute: doInBackground reads the host's playlist, services and cache
         * off the UI thread.
         */
        Radio191985 host;

        @Override
        protected final Object doInBackground(Object[] objArr) {
            // Returns Boolean true when any cache entry changed; onPostExecute then redraws the
            // rows. Each loop checks isCancelled, so cancelling in onStop ends the pass early.
            boolean modified;
            if (host.playlist != null && host.cacheService != null) {
                boolean removeBadFiles = CachePreferences.isCacheEnabled();
                boolean downloadQueued = CachePreferences.isAutoDownloadEnabled();
                if (host.audioService != null) {
                    boolean activePlaylist = host.playlist.isSamePlaylist(host.audioService.getPlaylist());
                    // Off the active playlist, an empty item stands in for the current track, so
                    // isSameAs matches no row.
                    AudioItem currentTrack = activePlaylist ?
                            host.audioService.getCurrentItem() :
                            AudioItem.empty();
                    int playlistCount = host.playlist.size();
                    modified = false;
                    for (int i = 0; i < playlistCount && !isCancelled(); ++i) {
                        AudioItem item = host.playlist.getItem(i);
                        if (item != null) {
                            String track = item.uri;
                            boolean isCurrentTrack = item.isSameAs(currentTrack);
                            if (host.cacheService.contains(track)) {
                                CacheItem info = host.cacheService.getItem(track);
                                // A completed entry is marked incomplete unless the cache setting
                                // is on and the file exists. With the setting off, every completed
                                // entry is reset; with it on, only entries whose file is missing
                                // are reset.
                                if (info.completed && !(removeBadFiles && host.isCachedFileExisting(track))) {
                                    host.cacheService.setCompleted(track, false);
                                    modified = true;
                                }
                                CacheItem.CacheState state = info.state;
                                // With auto-download on, a queued entry for a downloadable,
                                // non-live item starts downloading without auto-play.
                                if (downloadQueued && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.source.isLiveStream()) {
                                        host.cacheService.download(item.uri, false, false);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!activePlaylist || !isCurrentTrack)) {
                                    host.cacheService.setStatus(track, CacheItem.CacheState.STOPPED);
                                    modified = true;
                                }
                            }
                            // The current track takes its mark from the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused, and no change otherwise.
                            if (activePlaylist && isCurrentTrack) {
                                if (host.audioService.isPlaying()) {
                                    if (host.audioService.isStreaming()) {
                                        host.cacheService.setStatus(track, CacheItem.CacheState.STREAMING);
                                        modified = true;
                                    }
                                    else {
                                        host.cacheService.setStatus(track, CacheItem.CacheState.PLAYING);
                                        modified = true;
                                    }
                                }
                                else if (host.audioService.isPaused()) {
                                    host.cacheService.setStatus(track, CacheItem.CacheState.PAUSED);
                                    modified = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // With no service, only the completion check runs; playing marks are left as
                    // they are.
                    int playlistCount = host.playlist.size();
                    modified = false;
                    for (int i = 0; i < playlistCount && !isCancelled(); ++i) {
                        AudioItem item = host.playlist.getItem(i);
                        if (item != null) {
                            String track = item.uri;
                            if (host.cacheService.contains(track) && host.cacheService.getItem(track).completed
                                    && !(removeBadFiles && host.isCachedFileExisting(track))) {
                                host.cacheService.setCompleted(track, false);
                                modified = true;
                            }
                        }
                    }
                }
            }
            else {
                // Without a playlist or a bound cache service there is nothing to check, so the
                // result is false.
                modified = false;
            }
            return modified;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The result is the Boolean from doInBackground; rows are redrawn only if it is true,
            // the task was not cancelled and the list view exists.
            Boolean modified = (Boolean) result;
            if (!isCancelled() && modified && host.trackList != null) {
                RecyclerView.Adapter adapter = host.trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
