/*
 * Runs the screen for one radio playlist. It builds the list straight from resource arrays, or has
 * Radio191980_PlaylistManager load, expand and save it, then shows it in a RecyclerView through
 * PlaylistAdapter. It binds to AudioService to play tracks and shows the now-playing title,
 * elapsed time and play/pause state. Broadcast receivers registered in onStart and removed in
 * onStop keep that display in step with the service. A per-track context menu sets a track as
 * ringtone, notification or alarm sound after a permission chain, shares it, shows track info
 * through two managed dialogs, or sends download and cache requests to AudioCacheService. View
 * state survives recreation through the saved-instance Bundle and SharedPreferences.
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
import android.content.res.Resources;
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
 * Serves as the click listener for the play, pause and stop buttons and as the adapter's
 * track-click and context-menu callback, so all three routes end in the same playTrack and
 * onContextItemSelected logic.
 */
public class Radio191980 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Static, so every instance of the screen shares it; it is only used by isParentReachable.
     */
    private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();
    private static boolean firstRunFlag = true;
    /**
     * Set in onServiceConnected and cleared in onDestroy; it stays null until the bind completes,
     * which is why every use checks it first.
     */
    private AudioService audioService;
    private TextView titleView;
    private TextView timeView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Each of the three receiver fields is non-null only between onStart and onStop; onStart
     * checks for null so a receiver is never registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Last text given to setStatusText, kept even when the title view is missing; it is saved in
     * the Bundle and compared with the no_track string to decide whether to blank the title.
     */
    private String statusText;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * The screen's playlist. onServiceConnected may replace it with the service's own instance
     * when both describe the same list, and the playlist manager receiver replaces it with the
     * loaded or expanded copy.
     */
    private Playlist playlist;
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private CacheLoader cacheHolder;
    private PlaylistManagerReceiver playlistReceiver;
    private CacheSyncTask cacheTask;
    /**
     * Together with pendingTrackIndex it carries a set-as-sound request (code 1, 2 or 3, and the
     * row position) across the rationale dialog, the system settings screen and the permission
     * result; -1 in either means nothing is pending.
     */
    private int pendingPermission = -1;
    private int pendingTrackIndex = -1;
    private View trackInfoView;
    /**
     * Reread from PodcastPreferences on every onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;
    private Toast toast = null;
    private int textColor = -536870913;
    private int accentColor = -536870913;
    private int toolbarColor;
    /**
     * serviceBound turns true only in onServiceConnected. serviceStarted turns true as soon as
     * bindService is called, so onStart does not bind again while a connection is still pending.
     */
    private boolean serviceBound = false;
    private boolean serviceStarted = false;
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean showShareAction = true;
    /**
     * When true, the first track is played once, either when the service connects or when the list
     * is refreshed, and the flag is then cleared; onCreate resets it to false.
     */
    private boolean pendingAutoPlay;
    /**
     * True when the playlist is kept by the playlist manager (loaded, expanded and saved) instead
     * of being built directly from the resource arrays; it is saved in the Bundle across
     * recreation.
     */
    private boolean playlistExpandable;
    private MenuItem refreshItem;
    /**
     * Records a spinner request made before the options menu existed; onCreateOptionsMenu replays
     * it once refreshItem is found.
     */
    private boolean refreshSpinning;
    /**
     * Decides whether the refresh menu item is kept or removed when the menu is created.
     */
    private boolean needRefresh;
    /**
     * Set while the activity hands over a non-config instance and cleared again in onPause.
     */
    private boolean retainingInstance;
    /**
     * The track-info fields below hold what dialog 2 shows, and the item whose lookup is running,
     * so the dialog can be rebuilt after recreation from the values saved in onSaveInstanceState.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem trackInfoItem;
    Cancellable trackInfoTask;
    /**
     * Volatile because task callbacks may touch it off the UI thread; isNewTrackInfo compares a
     * stream uri with it, and it is saved in the Bundle.
     */
    volatile String lastBadHtml;
    private int lastRotation = -1;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    // Toggles the elapsed time view on and off while playback is paused
    private RepeatingTask blinker = new RepeatingTask(new Runnable() {
        public final void run() {
            if (timeView != null) {
                if (blinkOn) {
                    timeView.setVisibility(View.VISIBLE);
                } else {
                    timeView.setVisibility(View.INVISIBLE);
                }
                // Flipping after each tick makes successive runs alternate between visible and
                // invisible, giving the blink while paused.
                blinkOn = !blinkOn;
            }
        }
    });
    /**
     * Starts false, so the first tick hides the time view.
     */
    private boolean blinkOn = false;
    /**
     * Created with the activity on the UI thread, so runnables posted from task callbacks run
     * there and may touch dialogs and views.
     */
    private final Handler handler = new Handler();
    /**
     * -1 means not resolved yet; onCreate fills it from ThemeColors, and it feeds the share
     * fallback text.
     */
    int appLabelId = -1;
    /**
     * Binds the playback service to this screen and reconciles which playlist instance the two
     * sides use.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder sb = (ServiceBinder)binder;
            audioService = (AudioService)sb.serviceRef.get();
            serviceBound = true;
            // Refresh at once so the title, time and buttons show the state the service already
            // has.
            updateNowPlaying();
            if (audioService != null) {
                // A track of this playlist paused before the screen connected still needs the
                // blinking time view.
                if (isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
                if (playlist != null && audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // Service holds a non-empty list: adopt its instance if it is the same
                    // playlist, so current index and state are shared; a different list is left
                    // playing untouched. An empty or absent service list is replaced with ours in
                    // the else branch.
                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        if (playlist.isSamePlaylist(servicePlaylist)) {
                            playlist = servicePlaylist;
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            PlaylistAdapter alb = (PlaylistAdapter)recyclerView.getAdapter();
                            if (alb != null) {
                                alb.setPlaylist(servicePlaylist);
                            }
                        }
                    } else {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                    }
                    // Consumed once, so the autoplay request cannot fire again on a later
                    // reconnect.
                    if (pendingAutoPlay) {
                        playTrack(0);
                        pendingAutoPlay = false;
                    }
                }
            }
        }

        // Only the flag is cleared; the audioService reference stays until onDestroy.
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };
    /**
     * When the cache service connects, it is asked to queue the cache file named here; a
     * disconnect drops the cache holder too.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder sb = (ServiceBinder)binder;
            cacheService = (AudioCacheService)sb.serviceRef.get();
            cacheBound = true;
            cacheService.queueFile("Radio191980_cache.dat");
        }

        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheHolder = null;
        }
    };
    // Refreshes the seek bar and elapsed time once a second while playing
    private Runnable progressUpdater = new Runnable() {
        // Reschedules itself one second later only while the service reports playing, so the loop
        // ends by itself after pause or stop. A position of -1 shows "0:00".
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
                        timeView.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for one item. With title "Song", artist "A" and year "1999" the inner
     * text is "Song (A, 1999)", plus a space and the uri when the item has a shareable uri. An
     * empty title falls back to the uri alone, without metadata. The result is always the
     * listening_to string formatted with that inner text, even for a null item.
     */
    private String getNowPlayingText(AudioItem item) {
        String nowPlayingText = "";
        if (item != null) {
            nowPlayingText = item.title;
            if (nowPlayingText == null || nowPlayingText.length() <= 0) {
                if (item.uri != null && item.uri.length() > 0) {
                    nowPlayingText = item.uri;
                } else {
                    nowPlayingText = "";
                }
            } else {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Only the present parts are joined with ", ", so album plus year alone gives
                // "Song (B, 1999)" with no leading comma.
                if (hasArtist || hasAlbum || hasYear) {
                    nowPlayingText = nowPlayingText + " (";
                    if (hasArtist) {
                        nowPlayingText = nowPlayingText + artist;
                        if (hasAlbum) {
                            nowPlayingText = nowPlayingText + ", " + album;
                        }
                        if (hasYear) {
                            nowPlayingText = nowPlayingText + ", " + year;
                        }
                    } else if (hasAlbum) {
                        nowPlayingText = nowPlayingText + album;
                        if (hasYear) {
                            nowPlayingText = nowPlayingText + ", " + year;
                        }
                    } else if (hasYear) {
                        nowPlayingText = nowPlayingText + year;
                    }
                    nowPlayingText = nowPlayingText + ")";
                }
                if (item.hasShareableUri()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText = nowPlayingText + " ";
                    }
                    nowPlayingText = nowPlayingText + item.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Runs the storage step of the set-as-sound chain; the write-settings step must already be
     * granted. With permission granted it sets the sound at once and clears the pending request.
     * Otherwise it shows the rationale dialog or asks directly, and onRequestPermissionsResult
     * finishes the work with the stored row. Request code 3 maps to sound type 4, the alarm type
     * in getSoundTypeName.
     */
    private void checkStoragePermissionAndSet(int requestCode, int id) {
        pendingPermission = requestCode;
        pendingTrackIndex = id;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dlg, int which) {
                        // showConfirmDialog puts one listener on both buttons, so which tells them
                        // apart: -2 is the negative button and clears the request, -1 is the
                        // positive button and asks for the permission.
                        switch (which) {
                            case -2:
                                pendingPermission = -1;
                                pendingTrackIndex = -1;
                                break;
                            case -1:
                                // pendingPermission still holds the requestCode stored above, so
                                // the result arrives under the same code.
                                ActivityCompat.requestPermissions(Radio191980.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingPermission);
                                break;
                            default:
                                pendingPermission = -1;
                                pendingTrackIndex = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermission = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            }
        } else {
            switch (requestCode) {
                case 1:
                    setAsSound(id, 1);
                    break;
                case 2:
                    setAsSound(id, 2);
                    break;
                case 3:
                    setAsSound(id, 4);
                    break;
            }
            pendingPermission = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Opens the system screen for changing system settings for this package. The pending request
     * survives the trip, and onActivityResult with code 50 resumes with the storage check once
     * writing is allowed.
     */
    private void requestWriteSettingsPermission(int requestCode, int id) {
        pendingPermission = requestCode;
        pendingTrackIndex = id;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            public final void onClick(DialogInterface dlg, int which) {
                switch (which) {
                    case -2:
                        pendingPermission = -1;
                        pendingTrackIndex = -1;
                        break;
                    case -1:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:net.mivorio.dev622020.app687577"));
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingPermission = -1;
                        pendingTrackIndex = -1;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            public final void onCancel(DialogInterface dialog) {
                pendingPermission = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * One Toast is kept and its text replaced, so quick successive messages reuse the same toast
     * instead of stacking new ones; null or empty messages show nothing.
     */
    private void showStatusToast(String message) {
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
     * Applies the shuffle mode to both the screen's playlist and the service's, which may be
     * separate instances, then commits it under PLAYLIST_MODE. A null or empty message, as the
     * menu path passes, shows no toast.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        // commit writes synchronously, so the mode is stored before this method returns.
        SharedPreferences prefs = getSharedPreferences("net.mivorio.dev622020.app687577.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("PLAYLIST_MODE", mode.name());
                ed.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showStatusToast(message);
        }
    }

    /**
     * Same pattern as setPlaylistMode for the repeat mode: the service goes through its setter,
     * the local playlist gets the field, and the choice is committed under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getSharedPreferences("net.mivorio.dev622020.app687577.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", mode.name());
                ed.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showStatusToast(message);
        }
    }

    // Hands the new playlist to the service, keeping the service's current track selected
    private void syncServicePlaylist(Playlist newPlaylist) {
        // If the service has no playlist yet, the new one is simply handed over. If the service
        // holds another object that is not the same playlist, it keeps playing its own and nothing
        // is handed over. Otherwise the track index is carried across: the service's index when it
        // still matches the playing item, else a lookup of that item in the new list, first by
        // item and then by uri. Example: service at 4 playing X, X found at 6 in the new list, so
        // the new list's current index becomes 6.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.equals((Object) playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied so that the new list reports what the service is
                // actually doing.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    @Override
    public final void onTrackClick(int pos) {
        // Negative positions are ignored.
        if (pos >= 0) {
            playTrack(pos);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * True only for a non-null uri that differs from lastBadHtml; onPrepareDialog uses it to
     * decide whether a live stream needs a fresh Shoutcast lookup.
     */
    private boolean isNewTrackInfo(String html) {
        boolean isNew = false;
        if (html != null && !html.equals(lastBadHtml)) {
            isNew = true;
        }
        return isNew;
    }

    /** Called by the track-info helpers: the lookup is over. */
    void removeCurrentTrackInfoDialog() {
        trackInfoTask = null;
        trackInfoItem = null;
    }

    /** Called by the track-info helpers once the texts are set: the dialog shows them from the top. */
    void setTrackInfoDialogListLines() {
        trackInfoScrollY = 0;
    }

    /** Called by the track-info helpers before the dialog is shown; nothing to prepare here. */
    void setCurrentTrackInfoDialogTitle() {
    }

    /**
     * The item is taken from the adapter rather than the playlist, and nothing starts without both
     * an item and a service. The service gets this playlist and a play intent carrying the
     * position as TRACK_INDEX.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter recyclerAdapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = recyclerAdapter != null ? (AudioItem)recyclerAdapter.getItem(position) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent it = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            it.putExtra("net.mivorio.dev622020.app687577.extra.TRACK_INDEX", position);
            startService(it);
            // Clearing titleView is what makes updateNowPlaying rewrite the title, since it only
            // sets the status text when the view is not cached.
            titleView = null;
            // If the service is not bound yet, the same intent also binds it, and
            // onServiceConnected then refreshes the display.
            if (!serviceBound) {
                serviceStarted = true;
                bindService(it, serviceConnection, BIND_AUTO_CREATE);
            } else {
                updateNowPlaying();
            }
        }
    }

    /**
     * The view lookup is cached in titleView, while statusText is stored even when the view cannot
     * be found.
     */
    private void setStatusText(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    private void setTimeText(String text) {
        if (timeView == null) {
            timeView = (TextView)findViewById(R.id.time_current);
        }
        if (timeView != null) {
            timeView.setText(text);
        }
    }

    /**
     * The pause button shows only while playing and the service holds this playlist; otherwise
     * play shows, so exactly one of the two is visible whenever both are found.
     */
    private void updateControlVisibility(boolean playing) {
        boolean showPause = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A color of -1 means derive the text color from the toolbar theme attribute; any other value
     * is used as given. The play, pause and stop icons are tinted with SRC_IN and the title and
     * time texts are recolored with textColor.
     */
    private void applyToolbarColors(int color) {
        if (color == -1) {
            int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                textColor = ThemeUtils.getColor(ThemeUtils.getThemeStyle(this, themeId));
            }
        } else {
            textColor = color;
        }
        accentColor = textColor;
        int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemeStyle(this, themeId), textColor);
        }
        ImageView play = (ImageView)findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView)findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView)findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(textColor);
        }
        TextView time = (TextView)findViewById(R.id.time_current);
        if (time != null) {
            time.setTextColor(textColor);
        }
        ImageView stop = (ImageView)findViewById(R.id.stop);
        if (stop != null) {
            stop.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks in this order, with a toast for each failure: external storage mounted, a playlist, a
     * valid row, not a live stream, and telephony for ringtones only (type 1). On success
     * SetRingtoneService gets the item, the playlist folder and the type. Example: a Wi-Fi-only
     * device asking for type 2 passes, but type 1 stops at the telephony check.
     */
    private void setAsSound(int position, int type) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.source.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && type == 1) {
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
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio191980_activity_title);
    }

    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Parent activity class names come from a string-array resource rather than from code.
     */
    public String[] getParentClassNamesArray() {
        Resources res = getResources();
        return res.getStringArray(R.array.activity_000_classes);
    }

    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared static helper with the "material" key.
     */
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Code 50 is the write-settings round trip: if writing is now allowed and a request is
     * pending, the chain moves on to the storage check; otherwise the request is dropped. super
     * runs for every code.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermission != -1 && pendingTrackIndex != -1) {
                    checkStoragePermissionAndSet(pendingPermission, pendingTrackIndex);
                }
            } else {
                pendingPermission = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes the control buttons to service intents; all of them need a bound service except prev
     * and next, which fall back to moving the local selection.
     */
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        Intent it = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        // Plays from the playlist's current index, or 0 when there is no playlist,
                        // with player type 3 in the intent.
                        int index = playlist != null ? playlist.getCurrentIndex() : 0;
                        it.putExtra("net.mivorio.dev622020.app687577.extra.TRACK_INDEX", index);
                        it.putExtra("net.mivorio.dev622020.app687577.extra.PLAYER_TYPE", 3);
                        startService(it);
                        getEventName();
                        getActivityTitleForAnalytics();
                        return;
                    }
                    return;
                case R.id.pause:
                    if (audioService != null) {
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        return;
                    }
                    return;
                case R.id.stop:
                    if (audioService != null) {
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        return;
                    }
                    return;
                case R.id.prev:
                    // With the service on this playlist it steps tracks itself; otherwise only the
                    // highlighted row moves and the adapter redraws.
                    if (isPlayingThisPlaylist()) {
                        startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                        return;
                    } else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return;
                        }
                        return;
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        return;
                    }
                case R.id.next:
                    if (isPlayingThisPlaylist()) {
                        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                        return;
                    } else if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter2 = recyclerView.getAdapter();
                        if (adapter2 != null) {
                            adapter2.notifyDataSetChanged();
                            return;
                        }
                        return;
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        return;
                    }
                // Toggles between SEQUENTIAL and SHUFFLE, reading the current mode through
                // getPlaylistMode.
                case R.id.indicator_shuffle:
                    if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                        return;
                    } else {
                        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                        return;
                    }
                // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast for
                // each step.
                case R.id.indicator_repeat:
                    switch (getRepeatMode()) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            return;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            return;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            return;
                        default:
                            return;
                    }
                default:
                    return;
            }
        }
    }

    /**
     * Item ids are playlist positions set in onCreateTrackContextMenu, and the group id picks the
     * action. An id of -1 and unknown groups go to super.
     */
    public boolean onContextItemSelected(MenuItem item) {
        boolean itemHandled = true;
        int id = item.getItemId();
        if (id != -1) {
            Intent it;
            switch (item.getGroupId()) {
                // Groups 1 to 3 request ringtone, notification and alarm. Each first needs
                // permission to write system settings, then storage, so which of the two steps
                // runs first depends on canWriteSettings.
                case 1:
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            checkStoragePermissionAndSet(1, id);
                        } else {
                            requestWriteSettingsPermission(1, id);
                        }
                    }
                    break;
                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            checkStoragePermissionAndSet(2, id);
                        } else {
                            requestWriteSettingsPermission(2, id);
                        }
                    }
                    break;
                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            checkStoragePermissionAndSet(3, id);
                        } else {
                            requestWriteSettingsPermission(3, id);
                        }
                    }
                    break;
                case 4:
                    // Shares the row's text built by getNowPlayingText, with the app display name
                    // as fallback, through a plain-text SEND intent; a missing playlist or item
                    // only shows a toast.
                    if (shareAllowed) {
                        it = null;
                        if (playlist != null) {
                            AudioItem item2 = playlist.getItem(id);
                            if (item2 != null) {
                                String shareMsg = getNowPlayingText(item2);
                                if (shareMsg.length() == 0) {
                                    shareMsg = getString(R.string.listening_to, ThemeColors.getDisplayName(this, appLabelId));
                                }
                                it = new Intent("android.intent.action.SEND");
                                it.setType("text/plain");
                                it.putExtra("android.intent.extra.TEXT", shareMsg);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (it != null) {
                            startActivity(it);
                            break;
                        }
                    }
                    break;
                case 6:
                    if (playlist != null) {
                        AudioItem item3 = playlist.getItem(id);
                        if (item3 != null) {
                            item3.source.isLiveStream();
                            // Stores the row's item and shows progress dialog 3; its
                            // onPrepareDialog starts the info lookup for trackInfoItem.
                            trackInfoItem = item3;
                            showDialog(3);
                            break;
                        }
                    }
                    break;
                case 11:
                    if (playlist != null) {
                        AudioItem item4 = playlist.getItem(id);
                        // Only downloadable items that are not live streams are fetched. Group 11
                        // asks for AUTOPLAY true and group 12 for false, calling the bound cache
                        // service directly or starting it with a DOWNLOAD intent when it is not
                        // bound.
                        if (item4 != null && item4.isDownloadable() && !item4.source.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(item4.uri, false, true);
                            } else {
                                Intent i = new Intent("net.mivorio.dev622020.app687577.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                i.putExtra("net.mivorio.dev622020.app687577.extra.FROM_URI", item4.uri);
                                i.putExtra("net.mivorio.dev622020.app687577.extra.AUTOPLAY", true);
                                startService(i);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            break;
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem item5 = playlist.getItem(id);
                        if (item5 != null && item5.isDownloadable() && !item5.source.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(item5.uri, false, false);
                                break;
                            } else {
                                it = new Intent("net.mivorio.dev622020.app687577.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                it.putExtra("net.mivorio.dev622020.app687577.extra.FROM_URI", item5.uri);
                                it.putExtra("net.mivorio.dev622020.app687577.extra.AUTOPLAY", false);
                                startService(it);
                                break;
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancelling needs the bound cache service; there is no intent fallback here.
                    if (playlist != null && cacheService != null) {
                        AudioItem cancelItem = playlist.getItem(id);
                        if (cancelItem != null) {
                            cacheService.cancelDownload(cancelItem.uri);
                            break;
                        }
                    }
                    break;
                // Groups 14 and 15 both play the row.
                case 14:
                    playTrack(id);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 15:
                    playTrack(id);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    // Pause (16) and stop (17) act only when the row is the current track of the
                    // playlist the service holds; other rows are ignored.
                    if (audioService != null && playlist != null) {
                        boolean isCurrent;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                            isCurrent = true;
                        } else {
                            isCurrent = false;
                        }
                        if (isCurrent) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null) {
                        boolean isCurrent2;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                            isCurrent2 = true;
                        } else {
                            isCurrent2 = false;
                        }
                        if (isCurrent2) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean updateItem = false;
                        boolean isCurrent3;
                        // Resetting the current track also resets the service's position. For any
                        // row, the cached progress for its uri goes back to 0 when the cache
                        // service is bound, and the list redraws.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                            isCurrent3 = true;
                        } else {
                            isCurrent3 = false;
                        }
                        if (isCurrent3) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.resetPosition();
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(id), 0);
                            }
                            updateItem = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(id), 0);
                            updateItem = true;
                        }
                        if (updateItem) {
                            RecyclerView.Adapter adapter5 = recyclerView.getAdapter();
                            if (adapter5 != null) {
                                adapter5.notifyDataSetChanged();
                                break;
                            }
                        }
                    }
                    break;
                case 19:
                    if (playlist != null) {
                        AudioItem item6 = playlist.getItem(id);
                        if (item6 != null) {
                            // Deletes the cached file directly when the cache service is bound,
                            // otherwise through a DELETE intent to it.
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(item6.uri);
                                break;
                            }
                            it = new Intent("net.mivorio.dev622020.app687577.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            it.putExtra("net.mivorio.dev622020.app687577.extra.FROM_URI", item6.uri);
                            startService(it);
                            break;
                        }
                    }
                    break;
                default:
                    itemHandled = super.onContextItemSelected(item);
            }
        } else {
            itemHandled = super.onContextItemSelected(item);
        }
        return itemHandled;
    }

    /**
     * Both buttons share okListener, which separates them by the which argument, while
     * cancelListener covers the back key and outside taps.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, okListener).setNegativeButton(android.R.string.cancel, okListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Builds the controls and list, restores saved state, then chooses how the playlist appears:
     * built at once, loaded or expanded by the manager, or left to a job already running.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Radio191980_activity_title);
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // Passing -1 (View.NO_ID) keeps whatever id the inflated layout declares for its root
            // instead of forcing one.
            stub.setInflatedId(-1);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appLabelId == -1) {
            appLabelId = ThemeColors.getThemeId(this);
        }
        boolean savedStateMayBeInvalid = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // True when a track-info lookup was running or its dialog was open at save time; it
            // shortens the cache age used below.
            savedStateMayBeInvalid = trackInfoItem != null ? true : showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setStatusText(statusText);
            }
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        pendingAutoPlay = false;
        // With the manager idle, a non-expandable list is built from the resource arrays and shown
        // at once. An expandable one is loaded from the saved file.
        if (!Radio191980_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio191980_track_types, R.array.Radio191980_track_files);
            if (!playlistExpandable) {
                Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
                pe.path = "Radio191980/radio_playlist_687577_622020_191980";
                pe = pe.withResources(this, R.array.Radio191980_track_files, R.array.Radio191980_track_titles,
                        R.array.Radio191980_track_descriptions, R.array.Radio191980_track_types);
                pe.expandMode = Playlist.ExpandMode.AUTOMATIC;
                pe.shuffleMode = getPlaylistMode();
                pe.repeatMode = Playlist.RepeatMode.OFF;
                pe.ownerClassName = getClass().getName();
                playlist = pe.build();
                refreshList();
            } else {
                needRefresh = true;
                // Max age trace: dialog showing gives 0; otherwise a saved lookup gives 0;
                // otherwise 86400000 ms, that is 24 × 60 × 60 × 1000, one day.
                long maxMillis = !showingTrackInfo ? !savedStateMayBeInvalid ? 86400000L : 0L : 0L;
                startPlaylistLoad(maxMillis);
            }
        } else {
            // The manager is already busy. Only a fresh start recomputes expandability, since a
            // restored Bundle already carries it, and the spinner shows if an expansion is under
            // way.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio191980_track_types, R.array.Radio191980_track_files);
                needRefresh = playlistExpandable;
            }
            if (Radio191980_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);
        // Remembers the display rotation at creation time.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        applyToolbarColors(-1);
    }

    /**
     * Dialog 2 shows the gathered track info, and dialog 3 is the indeterminate wait shown while
     * it is gathered. Closing dialog 2 either way clears showingTrackInfo so it is not restored
     * later.
     */
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2:
                DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                };
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, okListener)
                        .setOnCancelListener(cancelListener)
                        .create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    // Cancelling the wait also cancels the running lookup. removeDialog discards
                    // the managed instance, so the next showDialog(3) builds a new one.
                    public void onCancel(DialogInterface dialog) {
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
     * The share item is promoted to the action bar when room allows. The refresh item stays only
     * when needRefresh is set, and a spinner requested earlier starts as soon as the item exists.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.radio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startRefreshSpinner();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(mi, menu, false);
    }

    /**
     * Stops any running info lookup and drops the service reference; unbinding already happened in
     * onStop.
     */
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        boolean itemHandled = true;
        switch (item.getItemId()) {
            case R.id.share:
                String shareMsg = "";
                // Share text comes from the service's now-playing text, unless it is empty or
                // equal to no_track, plus the current item's shareable uri. Without a service
                // track it falls back to the playlist's current item, and finally to the app
                // display name.
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0) {
                        if (!nowPlayingText.equals(getString(R.string.no_track))) {
                            shareMsg = getString(R.string.listening_to, nowPlayingText);
                        }
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.hasShareableUri()) {
                        if (shareMsg.length() > 0) {
                            shareMsg = shareMsg + " ";
                        }
                        shareMsg = shareMsg + item2.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem item3 = playlist.getCurrentItem();
                    shareMsg = getNowPlayingText(item3);
                }
                if (shareMsg.length() == 0) {
                    shareMsg = getString(R.string.listening_to, ThemeColors.getDisplayName(this, appLabelId));
                }
                Intent share = new Intent("android.intent.action.SEND");
                share.setType("text/plain");
                share.putExtra("android.intent.extra.TEXT", shareMsg);
                startActivity(share);
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    break;
                }
                break;
            case R.id.refresh:
                // Saves the scroll position and track before re-expanding, so refreshList can
                // scroll back to it when the expanded list arrives.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Shuffle and repeat items set itemHandled false, so super also sees them after the
            // mode is stored; repeat items change nothing without a playlist.
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                itemHandled = false;
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                itemHandled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    break;
                }
                itemHandled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    break;
                }
                itemHandled = false;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    break;
                }
                itemHandled = false;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            default:
                itemHandled = false;
                break;
        }
        if (!itemHandled) {
            itemHandled = super.onOptionsItemSelected(item);
        }
        return itemHandled;
    }

    /**
     * Stores the scroll position and playback state each time the screen leaves the foreground.
     */
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * For dialog 2, each optional section shows its heading, divider line and text only when its
     * field is non-empty, and is hidden with GONE otherwise. A missing title shows
     * track_has_no_title instead.
     */
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView;
                TextView textView2 = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (textView2 != null) {
                    if (trackInfoTitle == null || trackInfoTitle.length() <= 0) {
                        textView2.setText(getString(R.string.track_has_no_title));
                    } else {
                        textView2.setText(trackInfoTitle);
                    }
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (!(trackInfoArtist == null || trackInfoArtist.length() <= 0)) {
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
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (!(trackInfoAlbum == null || trackInfoAlbum.length() <= 0)) {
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
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (!(trackInfoYear == null || trackInfoYear.length() <= 0)) {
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
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (!(trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0)) {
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
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                    return;
                }
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoDescription);
                    textView.setVisibility(View.VISIBLE);
                    // scrollTo is posted so it runs after the dialog is laid out and the text
                    // height is known.
                    final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                        return;
                    }
                    return;
                }
                return;
            }
        } else if (id == 3) {
            // Id 3 starts the fetch for trackInfoItem. Live streams use ShoutcastInfoTask, assets use
            // AssetTrackInfoTask, and anything else uses RemoteTrackInfoTask. The task is kept in
            // trackInfoTask so that a cancel can stop it.
            final AudioItem trackItem = trackInfoItem;
            if (trackItem != null) {
                if (trackItem.source.isLiveStream()) {
                    // A stream uri equal to lastBadHtml skips the network lookup and shows the
                    // dialog at once with empty Shoutcast info.
                    if (isNewTrackInfo(trackItem.uri)) {
                        trackInfoItem = trackItem;
                        ShoutcastInfoTask badHtmlTask = new ShoutcastInfoTask(new Radio191980_ShoutcastCallback(this, trackItem));
                        trackInfoTask = badHtmlTask;
                        badHtmlTask.execute(trackItem.uri);
                        return;
                    }
                    showTrackInfo(trackItem, ShoutcastInfo.empty());
                    return;
                }
                trackInfoItem = trackItem;
                final AudioItem trackItem2 = trackItem;
                Radio191980_TrackInfoCallback listener = new Radio191980_TrackInfoCallback(this, trackItem2);
                if (trackItem2.isAsset()) {
                    AssetTrackInfoTask assetInfoTask = new AssetTrackInfoTask(listener);
                    trackInfoTask = assetInfoTask;
                    try {
                        String assetName = trackItem2.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // Asset paths are joined as folder/name; without a folder the name is used
                        // alone. An IOException clears the lookup and still posts the info dialog
                        // through a runnable.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + assetName : assetName;
                        assetInfoTask.execute(getAssets().openFd(path));
                        return;
                    } catch (IOException ioe) {
                        ioe.printStackTrace();
                        trackInfoTask = null;
                        trackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Radio191980_ShowTrackInfoRunnable(this, trackItem2));
                            return;
                        }
                        return;
                    }
                }
                RemoteTrackInfoTask infoFetchTask = new RemoteTrackInfoTask(listener);
                trackInfoTask = infoFetchTask;
                infoFetchTask.execute(trackItem.uri);
                return;
            }
            // With no item saved for the lookup, a failure runnable is posted instead.
            if (handler != null) {
                handler.post(new Radio191980_TrackInfoFailedRunnable(this));
            }
        }
    }

    /**
     * Lookup callbacks call this with the result. The task and item are cleared at once, while
     * dialog work is posted to the UI thread.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(3);
                    String newline = System.getProperty("line.separator");
                    // Without info the title is the item title alone. With a song title, for
                    // example "Station" and "Tune", it becomes "Station", two line separators,
                    // then "Tune".
                    if (info == null || info == ShoutcastInfo.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newline + newline + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Builds five lines: online when status is non-zero, else offline; current
                        // and unique listeners; peak; max listeners; bitrate.
                        trackInfoShoutcast = (info.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + newline + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newline + getString(R.string.metadata_peak_listeners, info.peakListeners) + newline + getString(R.string.metadata_max_listeners, info.maxListeners) + newline + getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    // Artist, album and year are blanked so onPrepareDialog hides those sections
                    // for this path.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewTrackInfo(item.uri);
                }
            });
        }
    }

    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * A first grant result of 0 (PERMISSION_GRANTED) sets the sound for the row stored earlier.
     * The pending request is cleared afterwards for every code, including ones passed to super.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setAsSound(pendingTrackIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setAsSound(pendingTrackIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setAsSound(pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermission = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Only manager-kept lists react on return: EXPANDED re-expands, SAVED reloads the file with a
     * one-day max age, and other statuses do nothing.
     */
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio191980_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
            }
        }
    }

    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    protected void onResume() {
        super.onResume();
    }

    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The dialog's scroll offset is read from the live view, so a rotation reopens the text where
     * it was.
     */
    public void onSaveInstanceState(Bundle saveState) {
        super.onSaveInstanceState(saveState);
        if (trackInfoItem != null) {
            saveState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        saveState.putString("LastBad7Html", lastBadHtml);
        saveState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                saveState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        saveState.putString("TrackInfoTitle", trackInfoTitle);
        saveState.putString("TrackInfoAlbum", trackInfoAlbum);
        saveState.putString("TrackInfoArtist", trackInfoArtist);
        saveState.putString("TrackInfoYear", trackInfoYear);
        saveState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        saveState.putString("TrackInfoDescription", trackInfoDescription);
        saveState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        saveState.putBoolean("NeedRefreshAction", needRefresh);
        saveState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        saveState.putString("StatusText", statusText);
    }

    /**
     * The first start binds with a START intent and player type 3; BIND_AUTO_CREATE creates the
     * service if it is not running. serviceStarted blocks a second bind until onStop resets it.
     */
    protected void onStart() {
        super.onStart();
        playerMode = PodcastPreferences.getDefaultPlayMode(this);
        if (!serviceBound && !serviceStarted) {
            serviceStarted = true;
            Intent i = new Intent("net.mivorio.dev622020.app687577.audio.action.START", null, this, AudioService.class);
            i.putExtra("net.mivorio.dev622020.app687577.extra.PLAYER_TYPE", 3);
            bindService(i, serviceConnection, BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            // Listens for the service's state, text, position, track and error broadcasts;
            // AudioServiceReceiver filters them by playlist.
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
            IntentFilter filter = new IntentFilter("net.mivorio.dev622020.app687577.Radio191980.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev622020.app687577.Radio191980.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev622020.app687577.Radio191980.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev622020.app687577.Radio191980.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev622020.app687577.Radio191980.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }
        updateNowPlaying();
    }

    /**
     * A manager-kept list is saved here unless the manager is already saving or expanding it.
     */
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Radio191980_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // serviceStarted is cleared together with the binding, also one still pending.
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
        if (blinker != null) {
            blinker.stop();
        }
        // Stops the once-a-second updates and leaves the time visible, in case the blinker stopped
        // while it was hidden.
        if (timeView != null) {
            timeView.removeCallbacks(progressUpdater);
            timeView.setVisibility(View.VISIBLE);
        }
        // Cached views are dropped so they are looked up again, and the title rewritten, on the
        // next start.
        titleView = null;
        seekBar = null;
        stopRefreshSpinner();
    }

    /**
     * A toolbar color of -1 leaves the control bar background alone, while the accent still goes
     * to applyToolbarColors.
     */
    protected void onToolbarSwatchReady(int color, int accent) {
        if (color != -1) {
            toolbarColor = color;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(accent);
    }

    protected void onUserLeaveHint() {
    }

    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Below API 23 there is no separate grant, so writing settings counts as allowed.
     */
    private boolean canWriteSettings() {
        return (!(Build.VERSION.SDK_INT >= 23) || Settings.System.canWrite(this));
    }

    // The repeat mode of the current playlist, OFF while there is none
    private Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    /**
     * Creates the adapter the first time and afterwards only swaps the playlist in. It then
     * scrolls to the listIndex saved by savePlaybackState, 0 if none.
     */
    private void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                PlaylistAdapter recyclerAdapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio191980);
                recyclerView.setAdapter(recyclerAdapter);
            } else {
                PlaylistAdapter recyclerAdapter2 = (PlaylistAdapter)recyclerView.getAdapter();
                if (recyclerAdapter2 != null) {
                    recyclerAdapter2.setPlaylist(playlist);
                }
            }
            SharedPreferences plSettings = getPreferences(Context.MODE_PRIVATE);
            if (plSettings != null) {
                int plIndex = plSettings.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(plIndex);
                }
            }
            // Autoplay starts track 0 only when the service is stopped, or paused on another
            // playlist; the request is consumed either way.
            if (pendingAutoPlay && playlist != null && audioService != null) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(0);
                }
                pendingAutoPlay = false;
            }
        }
    }

    /**
     * Publishes a fresh playlist description to the manager and asks it to expand with the
     * resource arrays, saving to the same JSON file afterwards. The spinner runs until
     * PLAYLIST_EXPANDED or an expansion error arrives.
     */
    private void expandPlaylist() {
        Intent it = new Intent("net.mivorio.dev622020.app687577.Radio191980.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio191980_PlaylistManager.class);
        Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
        pe.path = "Radio191980/radio_playlist_687577_622020_191980";
        pe.expandMode = Playlist.ExpandMode.AUTOMATIC;
        pe.shuffleMode = getPlaylistMode();
        pe.repeatMode = Playlist.RepeatMode.OFF;
        pe.ownerClassName = getClass().getName();
        Radio191980_PlaylistManager.setCurrentPlaylist(pe.build());
        it.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.FILES_RES_ID", R.array.Radio191980_track_files);
        it.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio191980_track_titles);
        it.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio191980_track_descriptions);
        it.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio191980_track_types);
        it.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.FILENAME", "Radio191980_playlist.json");
        it.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(it);
        startRefreshSpinner();
    }

    /**
     * Order of precedence: the screen's playlist, then the service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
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
     * Saves the first fully visible row, with -1 (nothing fully visible) stored as 0, plus the
     * playlist's state name and current track.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putInt("listIndex", position);
                    if (playlist != null) {
                        ed.putString("playerState", playlist.playbackState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    /**
     * True whenever the service holds the same playlist, whether it is playing, paused or stopped.
     */
    private boolean isPlayingThisPlaylist() {
        boolean isPlaying = false;
        if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
            isPlaying = true;
        }
        return isPlaying;
    }

    /**
     * False only when a TelephonyManager exists and reports phone type 0 (PHONE_TYPE_NONE); a
     * missing manager counts as telephony.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = true;
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null || tm.getPhoneType() != 0) {
            hasTelephony = true;
        } else {
            hasTelephony = false;
        }
        return hasTelephony;
    }

    /**
     * Expands the action view at once when the menu item exists; otherwise the request waits in
     * refreshSpinning for onCreateOptionsMenu.
     */
    private void startRefreshSpinner() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            refreshSpinning = false;
            return;
        }
        refreshSpinning = true;
    }

    private void stopRefreshSpinner() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshSpinning = false;
    }

    private void startPlaylistLoad(long maxAgeMillis) {
        Intent pe = new Intent("net.mivorio.dev622020.app687577.Radio191980.PlaylistManager.action.LOAD", null, this, Radio191980_PlaylistManager.class);
        pe.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.FILENAME", "Radio191980_playlist.json");
        pe.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(pe);
    }

    /**
     * Acts only while the service holds this playlist. The title is rewritten only when titleView
     * is not cached yet, which playTrack and onStop arrange by clearing it.
     */
    private void updateNowPlaying() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                int pos;
                if (titleView == null) {
                    setStatusText(audioService.getNowPlayingText());
                }
                pos = audioService.getPosition();
                if (pos != -1) {
                    setTimeText(TimeFormatter.format(pos));
                } else {
                    setTimeText("0:00");
                }
                // Removing pending callbacks first keeps a single update loop running however
                // often this is called.
                if (audioService.isPlaying() && timeView != null) {
                    timeView.removeCallbacks(progressUpdater);
                    timeView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setTimeText("0:00");
            }
            updateControlVisibility(audioService.isPlaying());
        }
    }

    /**
     * The playlist is handed to the manager through its static setter before the SAVE intent
     * starts.
     */
    private void savePlaylist() {
        Intent pe = new Intent("net.mivorio.dev622020.app687577.Radio191980.PlaylistManager.action.SAVE", null, this, Radio191980_PlaylistManager.class);
        pe.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.FILENAME", "Radio191980_playlist.json");
        Radio191980_PlaylistManager.setCurrentPlaylist(playlist);
        startService(pe);
    }

    /**
     * Only types 1, 2 and 4 have names; any other value throws IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        String result = "";
        switch (type) {
            case 1:
                result = getString(R.string.ringtone);
                break;
            case 2:
                result = getString(R.string.notification_sound);
                break;
            case 4:
                result = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return result;
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // Every item id is the row position and the group id picks the action, matching
        // onContextItemSelected. Track info appears only for a non-null item, and ringtone only on
        // devices with telephony.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Reconciles cache records with the playlist off the UI thread. The radio field must be
     * assigned before execute, since doInBackground dereferences it.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio191980 radio;

        /**
         * Returns whether any cache record changed; the loops stop early once the task is
         * cancelled.
         */
        protected final Object doInBackground(Object... params) {
            boolean hasChanges = false;
            if (radio.playlist != null && radio.cacheService != null) {
                boolean keepAllLocal = CachePreferences.isCacheEnabled();
                boolean canDownload = CachePreferences.isAutoDownloadEnabled();
                if (radio.audioService != null) {
                    boolean isPlayingThis = radio.playlist.isSamePlaylist(radio.audioService.getPlaylist());
                    AudioItem nowPlaying = isPlayingThis ? radio.audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = radio.playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = radio.playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;
                            boolean isNowPlayingItem = item.isSameAs(nowPlaying);
                            if (radio.cacheService.contains(fromUri)) {
                                CacheItem cacheItem = radio.cacheService.getItem(fromUri);
                                if (cacheItem.completed) {
                                    boolean localFileExists = false;
                                    // The file is checked only when the cache-enabled preference
                                    // is on. With it off, localFileExists stays false and every
                                    // completed record is marked incomplete.
                                    if (keepAllLocal && radio.cacheService != null && fromUri != null && fromUri.length() > 0) {
                                        localFileExists = new File(radio.cacheService.getPath(fromUri)).exists();
                                    }
                                    if (!localFileExists) {
                                        radio.cacheService.setCompleted(fromUri, false);
                                        hasChanges = true;
                                    }
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, queued items that can be downloaded and
                                // are not streams start downloading. Otherwise records left
                                // PLAYING or STREAMING that are not the service's current item of
                                // this playlist become STOPPED.
                                if (!canDownload || state != CacheItem.CacheState.QUEUED) {
                                    if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isPlayingThis || !isNowPlayingItem)) {
                                        radio.cacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
                                        hasChanges = true;
                                    }
                                } else if (item.isDownloadable() && !item.source.isLiveStream()) {
                                    radio.cacheService.download(item.uri, false, false);
                                }
                            }
                            // The current item's record mirrors the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused.
                            if (isPlayingThis && isNowPlayingItem) {
                                if (radio.audioService.isPlaying()) {
                                    if (radio.audioService.isStreaming()) {
                                        radio.cacheService.setStatus(fromUri, CacheItem.CacheState.STREAMING);
                                        hasChanges = true;
                                    } else {
                                        radio.cacheService.setStatus(fromUri, CacheItem.CacheState.PLAYING);
                                        hasChanges = true;
                                    }
                                } else if (radio.audioService.isPaused()) {
                                    radio.cacheService.setStatus(fromUri, CacheItem.CacheState.PAUSED);
                                    hasChanges = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the completed-file check runs.
                    int itemCount2 = radio.playlist.size();
                    for (int j = 0; j < itemCount2 && !isCancelled(); j++) {
                        AudioItem item2 = radio.playlist.getItem(j);
                        if (item2 != null) {
                            String fromUri2 = item2.uri;
                            if (radio.cacheService.contains(fromUri2) && radio.cacheService.getItem(fromUri2).completed) {
                                boolean localFileExists2 = false;
                                if (keepAllLocal && radio.cacheService != null && fromUri2 != null && fromUri2.length() > 0) {
                                    localFileExists2 = new File(radio.cacheService.getPath(fromUri2)).exists();
                                }
                                if (!localFileExists2) {
                                    radio.cacheService.setCompleted(fromUri2, false);
                                    hasChanges = true;
                                }
                            }
                        }
                    }
                }
            }
            return new Boolean(hasChanges);
        }

        protected final void onCancelled() {
        }

        /**
         * Redraws the list only when the task finished uncancelled and reported a change.
         */
        protected final void onPostExecute(Object result) {
            Boolean done = (Boolean)result;
            if (!isCancelled() && done && radio.recyclerView != null) {
                RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Updates the title, time and buttons from service broadcasts, and ignores every broadcast
     * unless the service holds this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingThisPlaylist()) {
                if ("net.mivorio.dev622020.app687577.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("net.mivorio.dev622020.app687577.extra.STATE");
                    intent.getIntExtra("net.mivorio.dev622020.app687577.extra.PLAYER_TYPE", 0);
                    // The STATE extra must name a PlaybackState constant, since valueOf throws
                    // otherwise.
                    switch (AudioService.PlaybackState.valueOf(stateName)) {
                        case Preparing:
                            if (audioService != null) {
                                setStatusText(audioService.getNowPlayingText());
                            }
                            updateControlVisibility(true);
                            if (timeView != null && blinker != null) {
                                blinker.stop();
                                timeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeText("0:00");
                            break;
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar)findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeText("0:00");
                            updateControlVisibility(false);
                            if (timeView != null && blinker != null) {
                                blinker.stop();
                                timeView.setVisibility(View.VISIBLE);
                            }
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setStatusText("");
                            }
                            break;
                        case Playing:
                            updateNowPlaying();
                            updateControlVisibility(true);
                            if (timeView != null && blinker != null) {
                                blinker.stop();
                                timeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        // Paused is the only state that starts the blinker; every other state
                        // stops it and leaves the time visible.
                        case Paused:
                            updateControlVisibility(false);
                            if (blinker != null) {
                                blinker.start();
                            }
                            break;
                    }
                    // Any state change redraws the rows so per-track indicators follow the
                    // service.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("net.mivorio.dev622020.app687577.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int pos = intent.getIntExtra("net.mivorio.dev622020.app687577.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(pos);
                        setTimeText(TimeFormatter.format(pos));
                    } else {
                        int pos2 = intent.getIntExtra("net.mivorio.dev622020.app687577.extra.SEEK_POSITION", 0);
                        setTimeText(TimeFormatter.format(pos2));
                    }
                } else {
                    String nowPlayingText;
                    if ("net.mivorio.dev622020.app687577.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                        nowPlayingText = intent.getStringExtra("net.mivorio.dev622020.app687577.extra.NOW_PLAYING_TEXT");
                        // An empty text becomes no_track. While stopped, a title that is already
                        // something other than no_track is blanked instead of replaced.
                        if (nowPlayingText == null || nowPlayingText.length() == 0) {
                            nowPlayingText = getString(R.string.no_track);
                        } else if (audioService != null) {
                            AudioService.PlaybackState state = audioService.getState();
                            if (state == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                nowPlayingText = "";
                            }
                        }
                        setStatusText(nowPlayingText);
                    } else if (!"net.mivorio.dev622020.app687577.broadcast.TRACK_CHANGED".equals(action) && "net.mivorio.dev622020.app687577.broadcast.ERROR".equals(action)) {
                        // Error broadcasts show their message as the title when one is supplied.
                        nowPlayingText = intent.getStringExtra("net.mivorio.dev622020.app687577.extra.ERROR_MESSAGE");
                        if (nowPlayingText != null) {
                            setStatusText(nowPlayingText);
                        }
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"net.mivorio.dev622020.app687577.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "net.mivorio.dev622020.app687577.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies playlist manager results to the screen and, when the service was on the old list, to
     * the service as well.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            boolean wasPlayingThis = true;
            String action = intent.getAction();
            if ("net.mivorio.dev622020.app687577.Radio191980.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The service counts as playing this list unless it is missing or holds a
                // different non-null playlist; this also guards the later audioService uses.
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    wasPlayingThis = false;
                }
                // Repeat and shuffle modes are read before the swap and copied onto the loaded
                // list, so loading does not reset them.
                Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                Playlist.ShuffleMode oldShuffleMode = getPlaylistMode();
                Playlist serviceCopy = Radio191980_PlaylistManager.getCurrentPlaylist();
                if (serviceCopy != null) {
                    playlist = serviceCopy;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    // A freshly loaded list is saved again at once; the expanded branch skips this
                    // because expansion already asks the manager to save.
                    savePlaylist();
                    if (wasPlayingThis) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlaying();
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused && blinker != null) {
                        blinker.start();
                    }
                }
            } else if ("net.mivorio.dev622020.app687577.Radio191980.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no saved list to load, the list is rebuilt by expanding.
                expandPlaylist();
            } else if ("net.mivorio.dev622020.app687577.Radio191980.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean wasPlayingThis2 = true;
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    wasPlayingThis2 = false;
                }
                Playlist.RepeatMode oldRepeatMode2 = getRepeatMode();
                Playlist.ShuffleMode oldShuffleMode2 = getPlaylistMode();
                Playlist serviceCopy2 = Radio191980_PlaylistManager.getCurrentPlaylist();
                if (serviceCopy2 != null) {
                    playlist = serviceCopy2;
                    playlist.repeatMode = oldRepeatMode2;
                    playlist.shuffleMode = oldShuffleMode2;
                    syncServicePlaylist(playlist);
                    refreshList();
                    if (wasPlayingThis2) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshSpinner();
            } else if (!"net.mivorio.dev622020.app687577.Radio191980.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "net.mivorio.dev622020.app687577.Radio191980.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only the ERROR_EXPANDING status has an effect here: it stops the refresh
                // spinner.
                String statusName2 = intent.getStringExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.STATUS");
                if (statusName2 != null) {
                    switch (PlaylistStatus.valueOf(statusName2)) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            return;
                        default:
                    }
                }
            }
        }
    }
}
