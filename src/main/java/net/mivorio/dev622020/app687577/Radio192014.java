/*
 * Runs a radio-style playlist screen: a track list shown in a RecyclerView, with play, pause,
 * stop, previous and next sent as intents to a bound AudioService, and receivers registered in
 * onStart and dropped in onStop pushing state, position and now-playing text back into the
 * controls. The list is either built from resource arrays or loaded, expanded and saved by a
 * playlist manager service that answers by broadcast. It is then handed to the audio service when
 * that service is idle or holds the same list. Per-track context menus open a track-info dialog
 * filled by background lookups, share text, set ringtone-type sounds after permission checks, and
 * drive the audio cache.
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
 * The three listener roles are the click handler for the control buttons and the adapter's
 * row-click and context-menu callbacks.
 */
public class Radio192014 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Keys for the instance-state bundle; onSaveInstanceState writes them and onCreate reads them
     * back, so a key renamed here changes both sides at once.
     */
    private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
    private static final String TRACK_INFO_SCROLL_KEY = "TrackInfoScrollY";
    private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
    private static final String LAST_BAD_URL_KEY = "LastBad7Html";
    private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
    private static final String STATUS_TEXT_KEY = "StatusText";
    private static final String SHOW_START_REFRESH_KEY = "StartProgressWhenActionReady";
    private static final String SHOW_END_REFRESH_KEY = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";
    /**
     * Dialog ids for showDialog; onCreateDialog builds and onPrepareDialog fills each one, and
     * preparing the progress dialog starts the lookup whose result opens the info dialog.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_TRACK_INFO_PROGRESS = 3;
    /**
     * Request codes for the storage permission that also serve as the type argument of
     * ensureStorageAndSetMedia; the first two share the values 1 and 2 with
     * RingtoneManager.TYPE_RINGTONE and TYPE_NOTIFICATION, which the context menu uses as its
     * group ids.
     */
    private static final int REQUEST_PERMISSION_RINGTONE = 1;
    private static final int REQUEST_PERMISSION_NOTIFICATION = 2;
    private static final int REQUEST_PERMISSION_ALARM = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult resumes the pending
     * media change only for this code.
     */
    private static final int REQUEST_PERMISSION_WRITE_SETTINGS = 50;
    /**
     * Context-menu group ids: the group says which action an entry runs and the item id carries
     * the track position. The alarm entry uses group 3, so it never reaches the share case, which
     * is group 4.
     */
    private static final int CONTEXT_MENU_GROUP_SHARE = 4;
    private static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;
    private static boolean shouldAutoPlayOnStart = true;
    /**
     * One helper shared by every instance through a static field; isParentReachable asks it.
     */
    private static MivorioActivity.ActivityHelper sharedActivityHelper = new MivorioActivity.ActivityHelper();
    /**
     * Created with the activity on the main thread, so runnables posted through it touch views on
     * that thread.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Ticks the elapsed time, and the seek bar once one has been found, each second: every run
     * reads the service position, shows it, and posts itself again after 1000 ms only while the
     * service is still playing, so the loop ends by itself on pause or stop. A position of -1
     * means none is known and shows 0:00. The repost goes through the seek bar, or through the
     * time view when there is no seek bar.
     */
    private final Runnable progressUpdater = new Runnable() {
        public final void run() {
            if (audioService != null) {
                SeekBar sb = seekBar;
                if (sb != null) {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        sb.setProgress(pos);
                        setTimeText(TimeFormatter.format(pos));
                    } else {
                        sb.setProgress(pos);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        sb.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        setTimeText(TimeFormatter.format(pos));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };
    /**
     * 0xffffffff works as the unset marker: onCreate replaces it with the theme id from
     * ThemeColors, and the same value passed to applyThemeColor or onToolbarSwatchReady means no
     * explicit color.
     */
    int themeColor = 0xffffffff;
    /**
     * Scroll offset of the track-info dialog's text; saved in onSaveInstanceState from the live
     * view, applied by a post in onPrepareDialog, and set to 0 for each new track.
     */
    int trackInfoScrollY;
    /**
     * Content of the track-info dialog, set by showTrackInfo and the lookup helpers, shown by
     * onPrepareDialog where a null or empty field hides its section, and kept across recreation in
     * the bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * URL the dialog lookup treats as known-bad: while it equals a live stream's URL,
     * onPrepareDialog skips the stream-stats query and shows empty stats. Volatile, so a write
     * made on another thread is seen by the UI thread.
     */
    volatile String lastBadUrl;
    /**
     * True while the track-info dialog is open; OK and cancel clear it, and it is saved so the
     * dialog content survives recreation.
     */
    boolean showingTrackInfo;
    /**
     * Media type (1 to 3) and track position waiting on a permission answer, -1 when none; each
     * path that ends a request, granted or not, sets both back to -1.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionIndex = -1;
    private int toolbarColor;
    /**
     * Overwritten in onStart from PodcastPreferences.
     */
    private PlayerType playerSource = PlayerType.STREAM;
    private Playlist playlist;
    /**
     * Set in onServiceConnected and cleared in onDestroy; the controls check it for null because
     * taps can arrive before the bind completes.
     */
    private AudioService audioService;
    /**
     * A single Toast reused by showToast, so a new message replaces the one showing instead of
     * queueing behind it.
     */
    private Toast toast = null;
    /**
     * Tint for the controls and its accent variant, both computed by applyThemeColor.
     */
    private int defaultTextColor = 0xdfffffff;
    private int themedTextColor = 0xdfffffff;
    /**
     * serviceBound turns true once the connection arrives; serviceBinding turns true as soon as
     * bindService is called, so onStart does not bind twice and onStop unbinds even if the
     * connection never arrived.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private CacheLoader trackCache;
    /**
     * Set by cacheServiceConnection; while it is null the cache actions fall back to intents for
     * AudioCacheService.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * Looked up lazily by the Stopped broadcast and dropped in onStop; the progress loop and
     * position broadcasts update it only while it is present.
     */
    private SeekBar seekBar;
    /**
     * Cached title view; null means the next updatePlaybackUi writes the title from the service,
     * which is why playTrack and onStop clear it.
     */
    private TextView trackTitleView;
    private TextView currentTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private View trackInfoView;
    /**
     * Last text put in the title line; saved and restored so the line survives recreation, and
     * compared with the no-track string to decide whether a stop blanks it.
     */
    private String statusText;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Gates for the context-menu entries; the same flags are checked again when an entry is
     * chosen.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private AudioServiceReceiver audioReceiver;
    /**
     * Cancelled and dropped in onStop.
     */
    private Radio192014.CacheRefreshTask cacheRefreshTask;
    /**
     * Whether the resource arrays describe a list the playlist manager has to expand; only then
     * does the screen load, save and refresh through the manager.
     */
    private boolean playlistExpandable;
    /**
     * Asks for track 0 to be played once both a playlist and the service are there;
     * onServiceConnected and refreshPlaylistView each consume it.
     */
    private boolean autoPlayPending;
    /**
     * Set while a non-configuration instance is retained and reset in onPause.
     */
    private boolean retainingInstance;
    private boolean shareMenuVisible = true;
    /**
     * Track whose info lookup is running or about to run, and the task doing it; the progress
     * dialog's cancel and onDestroy cancel the task, and the item is saved so onCreate can restart
     * the lookup.
     */
    AudioItem pendingTrackItem;
    Cancellable trackInfoTask;
    protected RecyclerView trackList;
    protected LinearLayoutManager trackListLayoutManager;
    /**
     * Refresh action, null until onCreateOptionsMenu keeps it. startProgressWhenReady records a
     * spinner request made before the menu existed; refreshNeeded decides whether the refresh item
     * is kept at all.
     */
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady;
    private boolean refreshNeeded;
    /**
     * Phase of the blink: the next run shows the time when true and hides it when false.
     */
    private boolean blinkVisible = false;
    // Blinks the elapsed time while playback is paused.
    private RepeatingTask blinker = new RepeatingTask(new Runnable() {
        @Override
        public void run() {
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
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;
    /**
     * Connection to AudioService; onStart and playTrack both bind with it.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // serviceRef is read through get(), so the service can come back null; the checks
            // below allow for that.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();
            // A paused track of this list resumes its blink after a rebind, since onStop stopped
            // the blinker.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            // Reconciles the two lists: a service with no tracks takes this screen's list, while a
            // service already holding the same playlist keeps its own instance and the screen
            // adopts it. The index and modes the service moves are then the ones the adapter
            // draws. A service holding a different list is left alone.
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else {
                    if (playlist.isSamePlaylist(serviceList)) {
                        playlist = serviceList;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                }
                // A pending auto-play runs here only when a playlist exists; otherwise
                // refreshPlaylistView runs it when the list arrives.
                if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            // Queues the screen's cache data file as soon as the service is available.
            audioCacheService.queueFile("Radio192014_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            // Only trackCache is cleared; the audioCacheService field keeps its value.
            trackCache = null;
        }
    };

    /**
     * Builds share text for one track: the title, then whichever of album, artist and year are
     * non-empty, in that order, comma-separated inside parentheses, then the URI when the item
     * allows sharing it. With no title it is the URI alone. For example title Song, album Hits, no
     * artist and year 1999 give Song (Hits, 1999). The result goes into the listening_to string,
     * so a null item still yields that string around an empty part.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlayingText = "";
        if (item != null) {
            String trackTitle = item.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                nowPlayingText = trackTitle;
                String metadataAlbum = item.album;
                String metadataArtist = item.artist;
                String metadataYear = item.year;
                boolean hasAlbum = metadataAlbum != null && metadataAlbum.length() > 0;
                boolean hasArtist = metadataArtist != null && metadataArtist.length() > 0;
                boolean hasYear = metadataYear != null && metadataYear.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    nowPlayingText += " (";
                    if (hasAlbum) {
                        nowPlayingText += metadataAlbum;
                        if (hasArtist) {
                            nowPlayingText += ", " + metadataArtist;
                        }
                        if (hasYear) {
                            nowPlayingText += ", " + metadataYear;
                        }
                    } else if (hasArtist) {
                        nowPlayingText += metadataArtist;
                        if (hasYear) {
                            nowPlayingText += ", " + metadataYear;
                        }
                    } else if (hasYear) {
                        nowPlayingText += metadataYear;
                    }
                    nowPlayingText += ")";
                }
                // The URI follows after a space, so a title without metadata reads Song and then
                // the link.
                if (item.hasShareableUri()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += item.uri;
                }
            } else {
                String trackSource = item.uri;
                if (trackSource != null && trackSource.length() > 0) {
                    nowPlayingText = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Stores the type and position first, because the permission answer comes back later through
     * onRequestPermissionsResult with only the request code, which is the type itself. With
     * storage already granted it sets the media at once; otherwise it asks, showing a rationale
     * dialog first when the platform says one is due. Types 1, 2 and 3 map to ringtone,
     * notification and alarm.
     */
    private void ensureStorageAndSetMedia(int type, int index) {
        pendingPermissionType = type;
        pendingPermissionIndex = index;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the stored type as the request code; it equals the
                                // parameter here because the dialog is shown right after storing
                                // it.
                                ActivityCompat.requestPermissions(Radio192014.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingPermissionType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Declining clears the pending request, so a later permission
                                // answer finds nothing to apply.
                                pendingPermissionType = -1;
                                pendingPermissionIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionIndex = -1;
                    }
                };
                showPermissionDialog(message, clickListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            }
        } else {
            switch (type) {
                case 1:
                    setMediaFromItem(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setMediaFromItem(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setMediaFromItem(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // Cleared after the direct path too, so onActivityResult cannot replay the change.
            pendingPermissionType = -1;
            pendingPermissionIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON list; maxAge is in milliseconds,
     * and the answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, the latter
     * starting an expansion.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("net.mivorio.dev622020.app687577.Radio192014.PlaylistManager.action.LOAD", null, this, Radio192014_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.FILENAME", "Radio192014_playlist.json");
        intent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * One listener serves both buttons and tells them apart by its which argument; the cancel
     * listener covers back presses and outside taps, which reach neither button.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /** Ends the pending lookup; the track-info helpers call it when their result is in. */
    void clearTrackInfo() {
        pendingTrackItem = null;
        trackInfoTask = null;
    }

    /** A new track's info is shown from the top. */
    void updateTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    /** Called by the helpers before the info dialog opens; this screen has no other state to refresh. */
    void refreshTrackInfoState() {
    }

    /**
     * Takes a finished lookup, clears the pending state at once, and posts the rest to uiHandler
     * so dialog and field changes run on the main thread. The progress dialog is removed, the
     * fields are rebuilt, and showDialog opens the info dialog, whose views onPrepareDialog fills
     * from these fields.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        pendingTrackItem = null;
        trackInfoTask = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                    String newline = System.getProperty("line.separator");
                    // ShoutcastInfo.empty() is compared by identity as the no-stats value. Stream
                    // title and listener figures are only added for a real result.
                    if (info != null && info != ShoutcastInfo.empty()) {
                        String streamTitle = info.getSongTitle();
                        if (streamTitle.length() > 0) {
                            // The stream title goes under the track title after a blank line: item
                            // title, two line breaks, stream title.
                            trackInfoTitle = item.title + newline + newline + streamTitle;
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Five lines: online or offline from a non-zero status, current and unique
                        // listeners, peak, maximum, and bitrate, each through its string resource.
                        trackInfoShoutcast = (info.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + newline + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newline + getString(R.string.metadata_peak_listeners, info.peakListeners) + newline + getString(R.string.metadata_max_listeners, info.maxListeners) + newline + getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Stream lookups fill none of these, so onPrepareDialog hides their sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // The new dialog starts scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    hasNewBadUrl(item.uri);
                }
            });
        }
    }

    /**
     * Writes the shuffle mode to the screen's list and to the service's list, which may be the
     * same object, then persists its name under PLAYLIST_MODE with a synchronous commit.
     * getPlaylistMode reads the list's value first, so the next toggle starts from what was set
     * here. A toast appears only for a non-empty message, which the menu items leave out.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String msg) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences settings = getSharedPreferences("net.mivorio.dev622020.app687577.AudioActivity", 0);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Repeat counterpart of setPlaylistMode: the service gets the mode through setRepeatMode, the
     * screen's list directly, and the name is stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences settings = getSharedPreferences("net.mivorio.dev622020.app687577.AudioActivity", 0);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Shows pause only when playback runs and the service holds this screen's list; in every other
     * case play is shown, so a different list playing leaves this screen with a play button.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean thisPlaylist = false;
        if (isPlaying && isPlayingThisPlaylist()) {
            thisPlaylist = true;
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (thisPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (thisPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for a non-null URL other than lastBadUrl; a null URL counts as not new, so a live
     * stream without a URL goes straight to empty stats.
     */
    private boolean hasNewBadUrl(String url) {
        return url != null && !url.equals(lastBadUrl);
    }

    /**
     * Write-settings is granted on a system screen rather than by a runtime dialog, so the
     * positive button opens that screen for this package and onActivityResult picks the flow up
     * again with the stored type and position.
     */
    private void requestWriteSettingsPermission(int type, int index) {
        pendingPermissionType = type;
        pendingPermissionIndex = index;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:net.mivorio.dev622020.app687577"));
                        startActivityForResult(intent, REQUEST_PERMISSION_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionType = -1;
                        pendingPermissionIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingPermissionIndex = -1;
            }
        });
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Hands a loaded or expanded list to the service while keeping the service's current track. If
     * the service list is another object of the same playlist, its index is kept when it still
     * points at the service's current item; otherwise that item is searched in the new list by
     * identity, then by URI, and a valid result becomes the index. The new list also takes the
     * service's playback state. A service holding a different playlist keeps it; a service with no
     * list simply receives this one.
     */
    private static void applyPlaylistToService(Radio192014 activity, Playlist playlist) {
        if (activity.audioService != null && playlist != null) {
            int currentTrackIndex;
            Playlist serviceList = activity.audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.prepare();
                if (!serviceList.equals((Object) activity.playlist)) {
                    if (serviceList.isSamePlaylist(playlist)) {
                        currentTrackIndex = serviceList.getCurrentIndex();
                        // Example: the service list sits at index 2 but the service now plays
                        // another item; that item is looked up in the new list, and if found at 5
                        // the new list's index becomes 5.
                        if (currentTrackIndex == -1 || !AudioItem.areSame(serviceList.getItem(currentTrackIndex), activity.audioService.getCurrentItem())) {
                            AudioItem currentTrack = activity.audioService.getCurrentItem();
                            if (currentTrack != null) {
                                currentTrackIndex = playlist.indexOf(currentTrack);
                                if (currentTrackIndex == -1) {
                                    currentTrackIndex = playlist.indexOfUri(currentTrack.uri);
                                }
                            } else {
                                currentTrackIndex = -1;
                            }
                        }
                        if (playlist.isValidIndex(currentTrackIndex)) {
                            playlist.setCurrentIndex(currentTrackIndex);
                        }
                    } else {
                        // Another playlist is playing: it stays with the service and this list
                        // remains local.
                        return;
                    }
                }
                playlist.playbackState = activity.audioService.getState();
            }
            activity.audioService.setPlaylist(playlist);
            activity.audioService.playerType = 3;
        }
    }

    /**
     * Picks the control tint: the 0xffffffff marker takes the color from the toolbar theme style,
     * any other value is used as given, and the accent is derived from the toolbar theme. Play,
     * pause and stop icons are tinted with SRC_IN so only their shapes take the color; the title
     * and time texts get the same color.
     */
    private void applyThemeColor(int themeColor) {
        if (themeColor == 0xffffffff) {
            int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                this.defaultTextColor = ThemeUtils.getColor(ThemeUtils.getThemeStyle(this, toolbarTheme));
            }
        } else {
            this.defaultTextColor = themeColor;
        }

        // Starts as the plain tint so it keeps a value when the theme has no toolbar style.
        this.themedTextColor = this.defaultTextColor;
        int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            Context toolbarThemeColor = ThemeUtils.getThemeStyle(this, toolbarTheme);
            this.themedTextColor = ThemeUtils.getAccentColor(toolbarThemeColor, this.defaultTextColor);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(defaultTextColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(defaultTextColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(defaultTextColor);
        }
        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(defaultTextColor);
        }
        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(defaultTextColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid item, not a live stream, and
     * for ringtones a phone radio; each failure shows its own long toast. Only then does
     * SetRingtoneService receive the item, the playlist folder and the type; its outcome is
     * broadcast to SetRingtoneReceiver.
     */
    private void setMediaFromItem(int trackIndex, int type) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.source.isLiveStream()) {
                        String msg = getString(R.string.unable_to_set_live_stream, getMediaTypeName(type));
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneRadio() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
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
            // getMediaTypeName names the type in the message and throws for anything but the three
            // RingtoneManager types.
            String msg = getString(R.string.unable_to_set_no_external_storage, getMediaTypeName(type));
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks the view up on first use and does nothing while the layout has none.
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
     * Moves the list's cursor, then fetches the item from the adapter; with an item and a service,
     * the whole list goes to the service and a play intent carries the position. trackList must
     * already be set, which onCreate does.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("net.mivorio.dev622020.app687577.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the cached title view makes updatePlaybackUi write the new now-playing
            // text.
            trackTitleView = null;
            // Without a connection yet, the same play intent is used to bind, and
            // onServiceConnected runs updatePlaybackUi when it arrives.
            if (serviceBound) {
                updatePlaybackUi();
            } else {
                serviceBinding = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    private void setTrackTitle(String trackTitle) {
        // Kept apart from the view so the text is still saved in the bundle when no view is found.
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * Receives only the three RingtoneManager types that setMediaFromItem gets; anything else
     * throws IllegalArgumentException.
     */
    private String getMediaTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected final boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Starts a fresh expansion: a list descriptor with the asset path, automatic expansion, the
     * current shuffle mode, repeat off and this class as owner is placed in the manager, and the
     * intent names the resource arrays to expand and asks for the JSON to be saved afterwards. The
     * result arrives as PLAYLIST_EXPANDED, or as an ERROR broadcast; either one hides the spinner
     * started here.
     */
    private void startPlaylistExpand() {
        Intent intent = new Intent("net.mivorio.dev622020.app687577.Radio192014.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio192014_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Radio192014/radio_playlist_687577_622020_192014";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = this.getClass().getName();
        // The descriptor travels through the manager's static slot, not through the intent.
        Radio192014_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.FILES_RES_ID", R.array.Radio192014_track_files);
        intent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio192014_track_titles);
        intent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio192014_track_descriptions);
        intent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio192014_track_types);
        intent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.FILENAME", "Radio192014_playlist.json");
        intent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshSpinner();
    }

    /**
     * Creates the adapter on first use and otherwise swaps its list, then scrolls to the row saved
     * by savePlaylistState, default 0. A pending auto-play starts track 0 only when the service is
     * stopped, or paused on a different list, so a track of this list is not restarted; the flag
     * is cleared either way.
     */
    private void refreshPlaylistView() {
        if (trackList != null) {
            PlaylistAdapter adapter;
            if (trackList.getAdapter() == null) {
                adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio192014);
                trackList.setAdapter(adapter);
            } else {
                adapter = (PlaylistAdapter) trackList.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            int firstVisibleItem;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                firstVisibleItem = prefs.getInt("listIndex", 0);
                if (trackListLayoutManager != null) {
                    trackListLayoutManager.scrollToPosition(firstVisibleItem);
                }
            }
            if (autoPlayPending && playlist != null && audioService != null) {
                Playlist playerList = audioService.getPlaylist();
                boolean includesPlaying = playlist.isSamePlaylist(playerList);
                // Example: paused on this same list means no restart; paused on another list means
                // track 0 of this one plays.
                if (audioService.isStopped() || (audioService.isPaused() && !includesPlaying)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    // Shuffle mode comes from the playlist, else from the service, else sequential.
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode result = null;
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    /**
     * Stores the first fully visible row, or 0 when none is, plus the list's playback state name
     * and current index, in this activity's private preferences; refreshPlaylistView reads
     * listIndex back.
     */
    private void savePlaylistState() {
        if (trackListLayoutManager != null) {
            SharedPreferences.Editor editor;
            int firstVisibleItem = trackListLayoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == -1) {
                firstVisibleItem = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null && (editor = prefs.edit()) != null) {
                editor.putInt("listIndex", firstVisibleItem);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playbackState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * True whenever the service holds the same playlist, whether playing, paused or stopped.
     */
    private boolean isPlayingThisPlaylist() {
        boolean result = audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
        return result;
    }

    /**
     * Before Android 6.0 writing system settings needs no runtime grant, so the answer is true
     * there.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * A missing TelephonyManager counts as having a radio; only PHONE_TYPE_NONE rules ringtones
     * out.
     */
    private boolean hasPhoneRadio() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expands the refresh action when the menu exists; otherwise records the request so
     * onCreateOptionsMenu starts the spinner once the item is there.
     */
    private void showRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also drops a request made before the menu existed.
     */
    private void hideRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Does nothing unless the service holds this list. With a track, it writes the title only when
     * no view is cached, shows the position or 0:00 for -1, and while playing restarts the
     * one-second loop after removing any queued copy, so only one loop runs. Without a track it
     * shows 0:00. The buttons follow the playing state.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            boolean ready = audioService.hasTrack();
            if (ready) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int pos = audioService.getPosition();
                if (pos != -1) {
                    setTimeText(TimeFormatter.format(pos));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setTimeText("0:00");
            }
            boolean playing = audioService.isPlaying();
            updatePlayPauseButtons(playing);
        }
    }

    /**
     * Saves through the manager; the list goes through its static slot and only the file name
     * through the intent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("net.mivorio.dev622020.app687577.Radio192014.PlaylistManager.action.SAVE", null, this, Radio192014_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.FILENAME", "Radio192014_playlist.json");
        Radio192014_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Negative positions are ignored.
     */
    @Override
    public final void onTrackClick(int position) {
        if (position >= 0) {
            playTrack(position);
            String eventName = getAnalyticsEventName();
            String activityTitle = this.getActivityTitleForAnalytics();
        }
    }

    /**
     * Each entry's group id is its action and its item id the track position, which
     * onContextItemSelected reads back. The header uses the track title when there is an item, and
     * track info is offered only then; ringtone also needs a phone radio.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasPhoneRadio()) {
                menu.add(RingtoneManager.TYPE_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(RingtoneManager.TYPE_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(REQUEST_PERMISSION_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(CONTEXT_MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected final String getActivityTitleForAnalytics() {
        return this.getString(R.string.Radio192014_activity_title);
    }

    @Override
    protected final String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    public final String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final boolean isDetailActivity() {
        return false;
    }

    @Override
    protected final boolean isParentReachable() {
        return sharedActivityHelper.isReachable(this, "material");
    }

    @Override
    protected final boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Returning from the write-settings screen: without the grant the pending request is dropped;
     * with it, the storage check and the media change run for the stored type and position.
     */
    @Override
    protected final void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_PERMISSION_WRITE_SETTINGS:
                if (!canWriteSettings()) {
                    pendingPermissionType = -1;
                    pendingPermissionIndex = -1;
                    break;
                }
                if (pendingPermissionType != -1 && pendingPermissionIndex != -1) {
                    ensureStorageAndSetMedia(pendingPermissionType, pendingPermissionIndex);
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands the list to the service and plays its current index, or 0 without a list. Prev
     * and next go to the service when it holds this list; otherwise they only move the local
     * cursor and redraw the rows. Shuffle toggles and repeat cycles, each with a toast.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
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
                    String eventName = getAnalyticsEventName();
                    String activityTitle = this.getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    // Without the service on this list only the cursor moves; nothing is played.
                    playlist.previous();
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                Playlist.ShuffleMode mode = getPlaylistMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // The current repeat mode comes from the playlist, and is off without one.
                Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back; for example from ONE_TRACK the next
                // tap sets ALL_TRACKS and shows the repeating-all toast.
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
                }
            }
        }
    }

    /**
     * The item id is the track position and the group id picks the action; -1 or an unlisted group
     * goes to super. Every listed group returns true even when its guard skipped the work.
     */
    @Override
    public final boolean onContextItemSelected(MenuItem item) {
        boolean wasHandled;
        int position = item.getItemId();
        if (position != -1) {
            int itemId = item.getGroupId();
            switch (itemId) {
                // Ringtone, notification and alarm take the same route: the write-settings dialog
                // first when that grant is missing, otherwise the storage check and the change.
                case RingtoneManager.TYPE_RINGTONE:
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            ensureStorageAndSetMedia(REQUEST_PERMISSION_RINGTONE, position);
                        } else {
                            requestWriteSettingsPermission(REQUEST_PERMISSION_RINGTONE, position);
                        }
                    }
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            ensureStorageAndSetMedia(REQUEST_PERMISSION_NOTIFICATION, position);
                        } else {
                            requestWriteSettingsPermission(REQUEST_PERMISSION_NOTIFICATION, position);
                        }
                    }
                    break;
                case REQUEST_PERMISSION_ALARM:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            ensureStorageAndSetMedia(REQUEST_PERMISSION_ALARM, position);
                        } else {
                            requestWriteSettingsPermission(REQUEST_PERMISSION_ALARM, position);
                        }
                    }
                    break;
                // Shares the track's text as plain text; the theme's display name fills in when
                // the text is empty.
                case CONTEXT_MENU_GROUP_SHARE:
                    if (shareAllowed) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String text = buildNowPlayingText(audioItem);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, ThemeColors.getDisplayName(this, themeColor));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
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
                // Stores the track and opens the progress dialog; onPrepareDialog starts the
                // lookup for pendingTrackItem.
                case CONTEXT_MENU_GROUP_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioItem.source.isLiveStream();
                            pendingTrackItem = audioItem;
                            showDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                    break;
                // Groups 11 and 12 download a downloadable, non-live track through the bound cache
                // service, or by a DOWNLOAD intent when it is not bound; 11 sends AUTOPLAY true
                // and 12 false, matching the last argument of download.
                case 11: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true);
                            } else {
                                Intent intent = new Intent("net.mivorio.dev622020.app687577.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("net.mivorio.dev622020.app687577.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("net.mivorio.dev622020.app687577.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            String eventName = getAnalyticsEventName();
                            String activityTitle = this.getActivityTitleForAnalytics();
                        }
                    }
                    break;
                }
                case 12: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, false);
                                // Leaves the switch here, so the intent fallback below is skipped.
                                break;
                            }
                            Intent intent = new Intent("net.mivorio.dev622020.app687577.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.mivorio.dev622020.app687577.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("net.mivorio.dev622020.app687577.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                    break;
                }
                // Cancelling needs the bound cache service; there is no intent fallback.
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                // Groups 14 and 15 both play the track at the position.
                case 14: {
                    playTrack(position);
                    String eventName = getAnalyticsEventName();
                    String activityTitle = this.getActivityTitleForAnalytics();
                    break;
                }
                case 15: {
                    playTrack(position);
                    String eventName = getAnalyticsEventName();
                    String activityTitle = this.getActivityTitleForAnalytics();
                    break;
                }
                // Pause and stop act only when the position is the current track of the list the
                // service holds.
                case 16:
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                // Rewinds a track: for the service's current track the player position is reset as
                // well; for any other track only the cache's stored progress goes to 0, which
                // needs the cache service. Rows are redrawn when something changed.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean listChanged;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.resetPosition();
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(position), 0);
                            }
                            listChanged = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                            listChanged = true;
                        } else {
                            listChanged = false;
                        }
                        if (listChanged) {
                            RecyclerView.Adapter adapter = trackList.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the cached file directly, or by a DELETE intent when the cache service
                // is not bound.
                case 19: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                                break;
                            }
                            Intent intent = new Intent("net.mivorio.dev622020.app687577.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.mivorio.dev622020.app687577.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                    break;
                }
                default:
                    return super.onContextItemSelected(item);
            }
            wasHandled = true;
        } else {
            wasHandled = super.onContextItemSelected(item);
        }
        return wasHandled;
    }

    /**
     * Builds the controls from a view stub, wires the buttons, sets up the list and restores
     * dialog and refresh state from the bundle. Unless the manager is busy, an expandable list is
     * loaded from its saved JSON, while a fixed list is built from the resource arrays at once.
     * Volume keys are tied to the music stream, a banner is loaded and the tint applied.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Radio192014_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // -1 is View.NO_ID, so the inflated layout keeps the id it was given in its own file;
            // an inflation that returns null hides the stub.
            stub.setInflatedId(-1);
            View viewFromStub = stub.inflate();
            if (viewFromStub == null) {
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
        trackList = (RecyclerView) findViewById(R.id.recycler);
        trackList.setHasFixedSize(true);
        trackListLayoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(trackListLayoutManager);
        boolean needTrackInfo = false;
        // Resolves the unset marker to the theme id before share text can use it.
        if (this.themeColor == 0xffffffff) {
            this.themeColor = ThemeColors.getThemeId(this);
        }
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
            lastBadUrl = savedInstanceState.getString(LAST_BAD_URL_KEY);
            // A saved pending item means a lookup was cut off; needTrackInfo makes the load below
            // use a max age of 0.
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
            if (pendingTrackItem != null) {
                needTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_KEY, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(SHOW_START_REFRESH_KEY);
            refreshNeeded = savedInstanceState.getBoolean(SHOW_END_REFRESH_KEY);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_KEY);
        }
        autoPlayPending = false;
        // A manager request still running will deliver its list by broadcast, so no second request
        // is sent here.
        if (!Radio192014_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio192014_track_types, R.array.Radio192014_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // 86400000 ms is 24 hours; the max age drops to 0 when the track-info dialog is
                // open or its lookup is pending.
                long maxAge = 86400000L;
                if (showingTrackInfo || needTrackInfo) {
                    maxAge = 0L;
                }
                loadPlaylist(maxAge);
            } else {
                // A list that needs no expansion is built straight from the four resource arrays
                // and shown now.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Radio192014/radio_playlist_687577_622020_192014";
                builder = builder.withResources(this, R.array.Radio192014_track_files, R.array.Radio192014_track_titles, R.array.Radio192014_track_descriptions, R.array.Radio192014_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getPlaylistMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.ownerClassName = this.getClass().getName();
                playlist = builder.build();
                refreshPlaylistView();
            }
        } else {
            // On a fresh start the flags are computed; after recreation the bundle values stand.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio192014_track_types, R.array.Radio192014_track_files);
                refreshNeeded = playlistExpandable;
            }
            // An expansion still running gets its spinner back.
            if (Radio192014_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout contentAds = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, contentAds);
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.lastRotation = display.getRotation();
        }
        // The marker value makes the tint come from the toolbar theme.
        applyThemeColor(0xffffffff);
    }

    /**
     * Track info uses an inflated view kept in trackInfoView for onPrepareDialog; OK and cancel
     * clear showingTrackInfo so a recreation does not reopen it. The progress dialog is
     * indeterminate, and cancelling it stops a running lookup, clears the pending item and removes
     * the dialog.
     */
    @Override
    protected final Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this).setCancelable(true)
                        .setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = builder.create();
                break;
            case Radio192014.DIALOG_TRACK_INFO_PROGRESS:
                dialog = new ProgressDialog(this);
                ProgressDialog progress = (ProgressDialog) dialog;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Only a started lookup is cancelled; with none running the dialog just
                        // closes.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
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
     * The share item is always shown as an action with its icon, or removed when sharing is off.
     * The refresh item exists only when refreshNeeded; keeping it in refreshMenuItem lets a
     * spinner request made earlier start now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        MenuItem shareMenuItem;
        if (shareMenuVisible) {
            shareMenuItem = menu.findItem(R.id.share);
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
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Cancels a running lookup so its result does not reach a finished activity, and drops the
     * service reference.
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
     * Share prefers the service's now-playing text, adds the shareable URI of the current item,
     * falls back to the list's current item and finally to the theme's display name. Refresh saves
     * the list position first, then expands. Shuffle items leave wasHandled false, so super also
     * receives them; repeat items count as handled only with a playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean wasHandled = false;
        int menuId = item.getItemId();
        switch (menuId) {
            case R.id.share:
                String nowPlayingText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String metaTitle = audioService.getNowPlayingText();
                    // The no-track placeholder is left out of the share text.
                    if (metaTitle != null && metaTitle.length() > 0 && !metaTitle.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, metaTitle);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.hasShareableUri()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += item2.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to, ThemeColors.getDisplayName(this, themeColor));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(shareIntent);
                wasHandled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                wasHandled = true;
                break;
            case R.id.refresh:
                savePlaylistState();
                startPlaylistExpand();
                String eventName = getAnalyticsEventName();
                String activityTitle = this.getActivityTitleForAnalytics();
                wasHandled = true;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    wasHandled = true;
                    break;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    wasHandled = true;
                    break;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    wasHandled = true;
                    break;
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                wasHandled = true;
                break;
        }
        if (!wasHandled) {
            wasHandled = super.onOptionsItemSelected(item);
        }
        return wasHandled;
    }

    /**
     * Stores row position and playback state each time the screen pauses, and resets
     * retainingInstance.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistState();
        retainingInstance = false;
    }

    /**
     * Runs on every show. For the info dialog it copies the fields into the view, hiding each
     * section's heading, divider and text when its field is empty. For the progress dialog it
     * starts the lookup that suits pendingTrackItem: stream stats for a live stream, asset
     * metadata for a bundled file, remote metadata otherwise, each reporting through a helper
     * built with this activity and the track.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (title != null) {
                    // A null or empty title shows the no-title string.
                    if (trackInfoTitle == null || trackInfoTitle.length() <= 0) {
                        title.setText(getString(R.string.track_has_no_title));
                    } else {
                        title.setText(trackInfoTitle);
                    }
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                } else {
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
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                } else {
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
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                } else {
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
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                } else {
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
                            // Posted so the scroll runs after the new text has been laid out.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
            }
        } else if (id == Radio192014.DIALOG_TRACK_INFO_PROGRESS) {
            final AudioItem track = pendingTrackItem;
            if (track != null) {
                // A URL already known as bad skips the network query and shows empty stats at
                // once.
                if (track.source.isLiveStream()) {
                    if (hasNewBadUrl(track.uri)) {
                        pendingTrackItem = track;
                        ShoutcastInfoTask task = new ShoutcastInfoTask(new Radio192014_TrackCallback(this, track));
                        trackInfoTask = task;
                        task.execute(track.uri);
                    } else {
                        showTrackInfo(track, ShoutcastInfo.empty());
                    }
                } else {
                    pendingTrackItem = track;
                    Radio192014_TrackInfoListener listener = new Radio192014_TrackInfoListener(this, track);
                    if (track.isAsset()) {
                        AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
                        trackInfoTask = task;
                        try {
                            String address = track.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Asset paths are relative to the playlist folder when there is one;
                            // for example folder music and URI one.mp3 open music/one.mp3.
                            if (folder != null && !"".equals(folder)) {
                                address = folder + "/" + address;
                            }
                            AssetFileDescriptor filedes = getAssets().openFd(address);
                            task.execute(filedes);
                        } catch (IOException e) {
                            e.printStackTrace();
                            // An unreadable asset clears the lookup state and posts the show-info
                            // runnable for the track instead of running a task.
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new Radio192014_ShowTrackInfoRunnable(this, track));
                            }
                        }
                    } else {
                        RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(track.uri);
                    }
                }
            } else if (uiHandler != null) {
                uiHandler.post(new Radio192014_ToastRunnable(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean result = super.onPrepareOptionsMenu(menu);
        return result;
    }

    /**
     * Request codes 1 to 3 are the media types, and a grant applies the change to the stored
     * position. The pending pair is cleared whatever the answer, and other codes go to super.
     */
    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_PERMISSION_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setMediaFromItem(pendingPermissionIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_PERMISSION_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setMediaFromItem(pendingPermissionIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_PERMISSION_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setMediaFromItem(pendingPermissionIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingPermissionIndex = -1;
    }

    /**
     * Only an expandable list is refreshed on return: a list the manager reports as expanded is
     * expanded again, and a saved one is reloaded with the one-day max age.
     */
    @Override
    protected void onRestart() {
        PlaylistStatus status;
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            status = Radio192014_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                startPlaylistExpand();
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

    /**
     * Marks that a non-configuration instance is being retained; the base class supplies the
     * value.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        Object result = super.onRetainCustomNonConfigurationInstance();
        return result;
    }

    /**
     * The pending item is saved as a parcelable so onCreate restarts its lookup. The scroll offset
     * is read from the live dialog only while it is open; otherwise no offset is saved and
     * onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO_KEY, pendingTrackItem);
        }
        outState.putString(LAST_BAD_URL_KEY, lastBadUrl);
        outState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_KEY, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);
        outState.putBoolean(SHOW_START_REFRESH_KEY, startProgressWhenReady);
        outState.putBoolean(SHOW_END_REFRESH_KEY, refreshNeeded);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE_KEY, playlistExpandable);
        outState.putString(STATUS_TEXT_KEY, statusText);
    }

    /**
     * Binds to AudioService with a START intent unless a bind is done or under way, registers each
     * of the three receivers once (onStop unregisters and nulls them), and refreshes the controls,
     * which does nothing until the service is known.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // Read on every start, so a preference change applies on return.
        playerSource = PodcastPreferences.getDefaultPlayMode(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent startIntent = new Intent("net.mivorio.dev622020.app687577.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("net.mivorio.dev622020.app687577.extra.PLAYER_TYPE", 3);
            bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev622020.app687577.broadcast.STATE_CHANGED");
            intentFilter.addAction("net.mivorio.dev622020.app687577.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("net.mivorio.dev622020.app687577.broadcast.POSITION_CHANGED");
            intentFilter.addAction("net.mivorio.dev622020.app687577.broadcast.TRACK_CHANGED");
            intentFilter.addAction("net.mivorio.dev622020.app687577.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, intentFilter);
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
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev622020.app687577.Radio192014.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("net.mivorio.dev622020.app687577.Radio192014.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("net.mivorio.dev622020.app687577.Radio192014.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("net.mivorio.dev622020.app687577.Radio192014.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("net.mivorio.dev622020.app687577.Radio192014.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, intentFilter);
            }
        }
        updatePlaybackUi();
    }

    /**
     * Saves an expandable list unless the manager is already saving or expanding, then tears down
     * what onStart and the screen set up: the cache task, the service binding, the receivers, the
     * blinking and the progress loop.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Radio192014_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheRefreshTask != null) {
            cacheRefreshTask.cancel(true);
            cacheRefreshTask = null;
        }
        // serviceBinding counts too, because bindService was already called even if the connection
        // never arrived.
        if (serviceBound || serviceBinding) {
            unbindService(audioServiceConnection);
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
        // The paused-time blink stops with the screen; onServiceConnected starts it again after
        // the rebind in onStart.
        if (blinker != null) {
            blinker.stop();
        }
        // The time is left visible, since the blinker may have stopped in its hidden phase.
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
            currentTimeView.setVisibility(View.VISIBLE);
        }
        // Makes updatePlaybackUi rewrite the title after the next start.
        trackTitleView = null;
        seekBar = null;
        hideRefreshSpinner();
    }

    /**
     * A swatch other than the 0xffffffff marker colors the control bar; the tint is redone either
     * way with the given theme color.
     */
    @Override
    protected final void onToolbarSwatchReady(int swatchRgb, int themeColor) {
        if (swatchRgb != 0xffffffff) {
            toolbarColor = swatchRgb;
            LinearLayout controlLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlLayout != null) {
                controlLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(themeColor);
    }

    @Override
    protected final void onUserLeaveHint() {
    }

    @Override
    protected final void setContentView() {
        setContentView(R.layout.audio_main);
    }

    // Brings the cache state of each playlist item in line with the player.
    final class CacheRefreshTask extends AsyncTask {
        /**
         * Must be set before execute, since doInBackground reads the playlist and both services
         * through it.
         */
        Radio192014 activity;

        @Override
        protected final void onCancelled() {
        }

        /**
         * Returns true when any cache entry changed. Completed entries whose file is gone lose the
         * completed mark; with the cache disabled no file counts, so every completed entry is
         * unmarked. With a service, queued entries download when auto-download is on, stale
         * PLAYING or STREAMING marks become STOPPED, and the service's current track is marked
         * STREAMING, PLAYING or PAUSED. Cancellation is checked before each track.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean result = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean doDeleteReady = CachePreferences.isCacheEnabled();
                boolean doQueueReady = CachePreferences.isAutoDownloadEnabled();
                AudioService audioService = activity.audioService;
                if (audioService != null) {
                    AudioItem playingItem;
                    boolean playingInList = activity.playlist.isSamePlaylist(audioService.getPlaylist());
                    if (playingInList) {
                        playingItem = audioService.getCurrentItem();
                    } else {
                        playingItem = AudioItem.empty();
                    }
                    int length = activity.playlist.size();
                    for (int track = 0; track < length; track++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(track);
                        if (item != null) {
                            String uri = item.uri;
                            boolean playingThisTrack = item.isSameAs(playingItem);
                            if (activity.audioCacheService.contains(uri)) {
                                boolean hasFile;
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.completed) {
                                    if (doDeleteReady && activity.audioCacheService != null && uri != null && uri.length() > 0) {
                                        File cachedFile = new File(activity.audioCacheService.getPath(uri));
                                        hasFile = cachedFile.exists();
                                    } else {
                                        hasFile = false;
                                    }
                                    if (!hasFile) {
                                        activity.audioCacheService.setCompleted(uri, false);
                                        result = true;
                                    }
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Example: with auto-download on, a QUEUED entry for a
                                // downloadable file starts downloading, while a live stream stays
                                // queued.
                                if (doQueueReady && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.source.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri, false, false);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    // Example: a row still marked PLAYING after the service moved
                                    // to another track becomes STOPPED, and the new track is
                                    // marked just below.
                                    if (!playingInList || !playingThisTrack) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        result = true;
                                    }
                                }
                            }
                            if (playingInList && playingThisTrack) {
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
                    int length = activity.playlist.size();
                    for (int track = 0; track < length; track++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(track);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.contains(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.completed) {
                                    boolean hasFile = doDeleteReady && uri != null && uri.length() > 0 && new File(activity.audioCacheService.getPath(uri)).exists();
                                    if (!hasFile) {
                                        activity.audioCacheService.setCompleted(uri, false);
                                        result = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return Boolean.valueOf(result);
        }

        @Override
        protected final void onPostExecute(Object arg0) {
            Boolean result = (Boolean) arg0;
            // Redraws only when the task was not cancelled and something changed.
            if (!isCancelled() && result && activity.trackList != null) {
                RecyclerView.Adapter adapter = activity.trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Ignores broadcasts unless the service holds this list. State changes drive buttons,
     * blinking, progress and title, then redraw every row; position updates move the seek bar and
     * time; now-playing text fills the title; errors replace the title with their message.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingThisPlaylist()) {
                if ("net.mivorio.dev622020.app687577.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("net.mivorio.dev622020.app687577.extra.STATE");
                    int playerType = intent.getIntExtra("net.mivorio.dev622020.app687577.extra.PLAYER_TYPE", 0);
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaybackState constant and NullPointerException when the extra is missing.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    switch (state) {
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
                            setTimeText("0:00");
                            break;
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            // A stop blanks the title unless it already shows the no-track text.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        case Playing:
                            // updatePlaybackUi restarts the one-second progress loop.
                            updatePlaybackUi();
                            updatePlayPauseButtons(true);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            // The paused time blinks until a later state change or onStop stops
                            // it.
                            if (blinker != null) {
                                blinker.start();
                            }
                            break;
                    }
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("net.mivorio.dev622020.app687577.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int seekPosition = intent.getIntExtra("net.mivorio.dev622020.app687577.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        int seekPosition = intent.getIntExtra("net.mivorio.dev622020.app687577.extra.SEEK_POSITION", 0);
                        setTimeText(TimeFormatter.format(seekPosition));
                    }
                } else if ("net.mivorio.dev622020.app687577.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("net.mivorio.dev622020.app687577.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes the no-track string; when the service is stopped and the
                    // title shows something else, the title is blanked instead of taking the new
                    // text.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                    setTrackTitle(nowPlayingText);
                } else if (!"net.mivorio.dev622020.app687577.broadcast.TRACK_CHANGED".equals(action)) {
                    if ("net.mivorio.dev622020.app687577.broadcast.ERROR".equals(action)) {
                        String errorMessage = intent.getStringExtra("net.mivorio.dev622020.app687577.extra.ERROR_MESSAGE");
                        if (errorMessage != null) {
                            setTrackTitle(errorMessage);
                        }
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

    /**
     * Answers from the playlist manager. A loaded or expanded list replaces the screen's list,
     * goes to the service through applyPlaylistToService and is redrawn; a list that could not be
     * loaded starts an expansion; a saved notice needs nothing; an expansion error stops the
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Playlist loadedList;
            String action = intent.getAction();
            if ("net.mivorio.dev622020.app687577.Radio192014.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the list is replaced: the service is taken over when it has no
                // list or holds the same playlist as the old one.
                boolean wasPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // A loaded list keeps the previous list's repeat mode and gets the shuffle mode
                // from getPlaylistMode, whatever was saved with it.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                loadedList = Radio192014_PlaylistManager.getCurrentPlaylist();
                if (loadedList != null) {
                    playlist = loadedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylistToService(Radio192014.this, playlist);
                    refreshPlaylistView();
                    // A loaded list is saved back at once; an expanded one is not, because the
                    // expand request asked the manager to save it.
                    savePlaylist();
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    // Restarts the blink for a paused track of the new list.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("net.mivorio.dev622020.app687577.Radio192014.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A list that could not be loaded is expanded from the resource arrays instead.
                startPlaylistExpand();
            } else if ("net.mivorio.dev622020.app687577.Radio192014.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean wasPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                loadedList = Radio192014_PlaylistManager.getCurrentPlaylist();
                if (loadedList != null) {
                    playlist = loadedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylistToService(Radio192014.this, playlist);
                    refreshPlaylistView();
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Ends the spinner that startPlaylistExpand began, even when no list came back.
                hideRefreshSpinner();
            } else if (!"net.mivorio.dev622020.app687577.Radio192014.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                if ("net.mivorio.dev622020.app687577.Radio192014.PlaylistManager.broadcast.ERROR".equals(action)) {
                    String statusString = intent.getStringExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.STATUS");
                    if (statusString != null) {
                        // Only ERROR_EXPANDING is acted on; valueOf throws for an unknown status
                        // name.
                        PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                        switch (status) {
                            case ERROR_EXPANDING:
                                hideRefreshSpinner();
                                break;
                        }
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
