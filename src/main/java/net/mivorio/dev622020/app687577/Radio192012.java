/*
 * Drives a radio playlist screen: it builds or loads a Playlist, shows it in a RecyclerView
 * through PlaylistAdapter, and hands the same Playlist object to a bound AudioService when the
 * user plays, so both sides read one shared cursor. Playback state, seek position and now-playing
 * text come back as broadcasts handled by AudioServiceReceiver. Radio192012_PlaylistManager loads,
 * expands and saves the playlist and reports through PlaylistManagerReceiver. onStart binds the
 * service and registers the receivers, and onStop undoes all of it, so service calls are
 * null-checked for the time outside that window. Context-menu actions set ringtones through a
 * settings-write then storage permission chain, share track text, drive the audio cache and open a
 * track-info dialog filled by background lookups.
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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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

public class Radio192012 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Static, so all instances share it; in this class only isParentReachable uses it.
     */
    private static MivorioActivity.ActivityHelper helper = new MivorioActivity.ActivityHelper();

    /**
     * -1 means not yet resolved; onCreate fills it from ThemeColors.getThemeId, and the share
     * actions use it to get a display name when no track text is available.
     */
    int themeColorIndex = -1;
    /**
     * Tint for the play, pause and stop icons and the title and time text; applyThemeColors
     * replaces it when a colour can be resolved and otherwise leaves this starting value.
     */
    private int controlColor = -536870913;
    private int toolbarColor;
    private int toolbarControlColor = -536870913;


    /**
     * Set only by the connection callbacks, while serviceBindRequested is set as soon as
     * bindService is called; together they stop onStart from binding twice and tell onStop whether
     * an unbind is owed.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    protected LinearLayoutManager layoutManager;
    /**
     * The list on screen; after a handover in the connection callback or a receiver it is often
     * the very object the AudioService plays from.
     */
    private Playlist playlist;
    private CacheLoader playlistAdapterHolder;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    private TextView timeCurrentView;
    private SeekBar seekBar;
    /**
     * Vertical scroll of the track-info dialog, captured in onSaveInstanceState only while the
     * dialog is showing and reapplied by onPrepareDialog; showTrackInfo and updateTrackInfoViews
     * reset it to 0 so a new track starts at the top.
     */
    int trackInfoScrollY;
    /**
     * True from showTrackInfo until the info dialog's OK button or cancel; saved across
     * recreation, and onCreate uses it to load the saved playlist with a zero max age instead of
     * one day.
     */
    boolean showingTrackInfo;
    /**
     * The item whose info is being fetched; non-null means a lookup is pending, it is saved as a
     * Parcelable and onPrepareDialog for dialog 3 reads it to pick the lookup kind.
     */
    AudioItem gettingTrackItem;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The running info lookup; cancelled by the progress dialog's cancel listener and by
     * onDestroy.
     */
    Cancellable trackInfoTask;
    /**
     * A uri compared by isNewBadHtml; a live stream whose uri equals it gets an empty
     * ShoutcastInfo instead of a new lookup. Saved and restored under the key "LastBad7Html".
     */
    volatile String lastBadHtml;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * True when the resource arrays describe an expandable playlist; then the manager service owns
     * loading and saving, and onStop and onRestart act on it.
     */
    private boolean playlistExpandable;
    private boolean retainingInstance;
    private MenuItem refreshMenuItem;
    /**
     * Set when a refresh animation is requested before the menu item exists; onCreateOptionsMenu
     * starts the animation once the item is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is true whenever the playlist
     * is expandable.
     */
    private boolean needRefreshAction;
    /**
     * Last text passed to setTrackTitle, saved so the title survives recreation; the Stopped and
     * text-changed cases compare it against the no_track string.
     */
    private String statusText;
    private PlayerType playbackType = PlayerType.STREAM;
    /**
     * Created lazily by showToast and then reused.
     */
    private Toast toast = null;
    /**
     * These four flags gate the context-menu entries and their handlers; as set here ringtone,
     * notification and alarm are off and share is on.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareOptionVisible = true;
    private TextView trackTitleView;
    /**
     * Ticker that mirrors the service position into the seek bar, when present, and the time text
     * once a second.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();
                    // A position of -1 means the service has none, so the time shows 0:00.
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setTimeText("0:00");
                    }
                    // Reschedules itself only while the service is playing, so it stops on pause
                    // or stop; updateProgress restarts it.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                } else {
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        setTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(this, 1000);
                    }
                }
            }
        }
    };
    /**
     * Flipped on each blink run, so the time text alternates between visible and invisible.
     */
    private boolean blinkOn = false;
    // Blinks the elapsed time while playback is paused
    private RepeatingTask blinkHandler = new RepeatingTask(new Runnable() {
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
    /**
     * Created during construction on the main thread, so runnables posted through it run on the UI
     * thread.
     */
    private final Handler mainHandler = new Handler();
    /**
     * -1 until onCreate reads the display rotation.
     */
    private int lastRotation = -1;
    private static boolean firstRun = true;
    /**
     * Pending ringtone action: 1 ringtone, 2 notification, 3 alarm, also used as the permission
     * request code; -1 means nothing is pending.
     */
    private int pendingPermissionRequest = -1;
    /**
     * Despite its name this holds the track index the ringtone action applies to; -1 when nothing
     * is pending.
     */
    private int pendingPermissionType = -1;
    /**
     * When true, the first track is played once the service connects or refreshList runs; onCreate
     * clears it.
     */
    private boolean pendingAutoPlay;
    protected RecyclerView recyclerView;
    /**
     * Inflated by onCreateDialog(2) and kept so onPrepareDialog and onSaveInstanceState can reach
     * the dialog's views.
     */
    private View trackInfoView;

    //
    // ServiceConnections
    //

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service; get() can return null, which is why
            // the code below and elsewhere checks audioService before use.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
        updateProgress();
        // If the service is paused on this playlist the time text must blink, as it would had the
        // Paused broadcast arrived while this screen was listening.
        if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
            if (blinkHandler != null) {
                blinkHandler.start();
            }
        }
        AudioService playService =audioService;
        if (playService !=null && playlist !=null) {
            Playlist currentPlaylist = playService.getPlaylist();
            // An empty service gets our playlist without starting playback, since auto-play is
            // turned off.
            if (currentPlaylist == null || currentPlaylist.size() == 0) {
                playService.setPlaylist(playlist);
                playService.playerType = 3;
                playService.setAutoPlay(false);
            } else if (playlist.isSamePlaylist(currentPlaylist)) {
                playlist = currentPlaylist;
                playService.playerType = 3;
                playService.setAutoPlay(false);

                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(currentPlaylist);
                }
            }
            // Only runs when a playlist exists, and clears the flag so the first track is started
            // once.
            if (pendingAutoPlay) {
                playTrackAt(0);
                pendingAutoPlay = false;
            }
        }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // serviceBindRequested is left true, so onStart will not bind again and onStop still
            // unbinds.
            serviceBound =false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // Stores the cache service and queues the named data file with it as soon as the
            // connection is up.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.queueFile("Radio192012_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // Drops the adapter holder together with the cache connection.
            playlistAdapterHolder = null;
        }
    };

    /**
     * Builds share text for one item. With title "Song", artist "A", no album and year "1999" the
     * argument is "Song (A, 1999)", followed by a space and the uri when the item has a shareable
     * uri. With no title the uri alone is used, and with no item the argument is empty.
     */
    private String buildNowPlayingText(AudioItem item) {
        String title = "";
        String fmt = "";
        if (item != null) {
            title = item.title;
            if (title != null && title.length() > 0) {
                fmt = title;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                // Only non-empty parts go inside the parentheses, in the order artist, album,
                // year, joined by ", ", so no stray separators appear.
                if (hasArtist || hasAlbum || hasYear) {
                    fmt = fmt + " (";
                    if (hasArtist) {
                        fmt = fmt + artist;
                        if (hasAlbum) {
                            fmt = fmt + ", " + album;
                        }
                        if (hasYear) {
                            fmt = fmt + ", " + year;
                        }
                    } else if (hasAlbum) {
                        fmt = fmt + album;
                        if (hasYear) {
                            fmt = fmt + ", " + year;
                        }
                    } else if (hasYear) {
                        fmt = fmt + year;
                    }
                    fmt = fmt + ")";
                }
                if (item.hasShareableUri()) {
                    if (fmt.length() > 0) {
                        fmt = fmt + " ";
                    }
                    fmt = fmt + item.uri;
                }
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    fmt = item.uri;
                }
            }
        }
        // The text always goes through the listening_to template, even when the argument is empty.
        return getString(R.string.listening_to, fmt);
    }

    /**
     * Handles the playlist manager's broadcasts: a finished load or expansion replaces the
     * screen's playlist, a failed load falls back to expanding from resources, and an expansion
     * error stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            boolean sameTrack;
            final String action = intent.getAction();
            if ("net.mivorio.dev622020.app687577.Radio192012.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed against the old playlist before it is replaced; true when the service
                // has no playlist or plays the same one, so only then does the new list get handed
                // over.
                sameTrack = audioService !=null && (audioService.getPlaylist()==null || audioService.getPlaylist().isSamePlaylist(playlist));
                // The loaded list keeps the user's repeat mode from the old list and the saved
                // shuffle mode, not whatever the file held.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio192012_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Order matters: syncing first gives the new list the service's current index
                    // and state, then the list is redrawn, then the result is saved.
                    syncPlaylist();
                    refreshList();
                    savePlaylist();
                    if (sameTrack) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateProgress();
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkHandler != null) {
                            blinkHandler.start();
                        }
                    }
                }
            } else if ("net.mivorio.dev622020.app687577.Radio192012.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing saved or usable was loaded, so the playlist is rebuilt from the resource
                // arrays.
                loadExpandedPlaylist();
            } else if ("net.mivorio.dev622020.app687577.Radio192012.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("net.mivorio.dev622020.app687577.Radio192012.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handover as the loaded case, but without savePlaylist, because
                // loadExpandedPlaylist asks the manager to save after expanding.
                sameTrack = audioService != null && (audioService.getPlaylist()==null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio192012_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylist();
                    refreshList();
                    if (sameTrack) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Ends the animation loadExpandedPlaylist started, whether or not a playlist came
                // back.
                stopRefreshAnimation();
            } else if ("net.mivorio.dev622020.app687577.Radio192012.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The extra must name a PlaylistStatus constant; Enum.valueOf throws for any other
                // name.
                final String statusText = intent.getStringExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusText);
                    switch (playlistStatus) {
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

    /**
     * Aligns the screen's playlist with what the service plays, then hands it over. If the
     * service's list is equal, only the playback state is copied; if it is a different playlist
     * altogether the method returns without handing over; if it is the same playlist in another
     * instance, the current index is recomputed first.
     */
    private void syncPlaylist() {
        Playlist newPlaylist = playlist;
        if (audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.prepare();
                if (!currentPlaylist.equals(newPlaylist)) {
                    if (!currentPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Starts from the service list's index; if that is -1 or no longer points at
                    // the item the service plays, the playing item is searched in the new list,
                    // first as an item and then by uri. For example, if the service plays the item
                    // at index 4 but it sits at index 2 in the new list, the cursor becomes 2.
                    int currentIndex = currentPlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(currentPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem nowPlaying = audioService.getCurrentItem();

                        if (nowPlaying != null) {
                            currentIndex = newPlaylist.indexOf(nowPlaying);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(nowPlaying.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // A -1 from a failed search leaves the new list's cursor unchanged.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                AudioService.PlaybackState playbackState = audioService.getState();
                newPlaylist.playbackState = playbackState;
            }
            // Also reached when the service has no playlist yet, in which case the new list is
            // handed over with no syncing.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Sets a ringtone once external storage may be written. mask 1, 2 and 3 map to RingtoneManager
     * types 1 (ringtone), 2 (notification) and 4 (alarm); position is the track index. The pending
     * fields hold both values until a dialog or onRequestPermissionsResult resolves them.
     */
    private void requestStoragePermissionAndSetRingtone(int mask, int position) {
        pendingPermissionRequest = mask;
        pendingPermissionType = position;
        int permissionCheck = ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE");
        // 0 is PackageManager.PERMISSION_GRANTED, so this branch runs when the permission is still
        // missing.
        if (permissionCheck != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // -2 is the negative button and -1 the positive one; the positive button
                        // requests the permission with the pending mask as request code, so
                        // onRequestPermissionsResult can map it back.
                        switch (which) {
                            case -2:
                                pendingPermissionRequest = -1;
                                pendingPermissionType = -1;
                                return;
                            case -1:
                                ActivityCompat.requestPermissions(Radio192012.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingPermissionRequest);
                                return;
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionType = -1;
                                return;
                        }
                    }
                };
                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionType = -1;
                    }
                };
                showPermissionDialog(getString(R.string.file_save_permission_request), onClickListener, onCancelListener);
            } else {
                // No rationale needed: ask straight away; the pending values stay set until the
                // result arrives.
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, mask);
                return;
            }
        } else {
            // Permission already held, so the ringtone is set at once; note mask 3 maps to type 4.
            switch (mask) {
                case 1:
                    setRingtoneOfType(position, 1);
                    break;
                case 2:
                    setRingtoneOfType(position, 2);
                    break;
                case 3:
                    setRingtoneOfType(position, 4);
                    break;
                default:
                    break;
            }
            pendingPermissionRequest = -1;
            pendingPermissionType = -1;
        }
    }

    /**
     * Applies the shuffle mode to the screen's list and to the service's list, then persists it so
     * getPlaylistMode and later playlist builds pick it up.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String shuffleText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist audioPlaylist = null;
        AudioService playService = audioService;
        if (playService != null) {
            audioPlaylist = playService.getPlaylist();
        }
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = shuffleMode;
        }
        // The same preference file getPlaylistMode reads; commit writes synchronously before the
        // toast shows.
        SharedPreferences prefs = getSharedPreferences("net.mivorio.dev622020.app687577.AudioActivity", 0);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
                prefsEditor.commit();
            }
        }
        // The options-menu callers pass null, so those changes are silent while the indicator
        // button shows a toast.
        if (shuffleText != null && shuffleText.length() > 0) {
            showToast(shuffleText);
        }
    }

    /**
     * Repeat mode goes to the service through its setter and to the screen's list directly, and is
     * saved under REPEAT_MODE in the shared preference file.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String shuffleText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getSharedPreferences("net.mivorio.dev622020.app687577.AudioActivity", 0);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", repeatMode.name());
                prefsEditor.commit();
            }
        }
        if (shuffleText != null && shuffleText.length() > 0) {
            showToast(shuffleText);
        }
    }

    /**
     * One Toast is reused so each new message replaces the text of the last instead of queueing a
     * new toast.
     */
    private void showToast(String msg) {
        if (msg != null) {
            if (msg.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(msg);
                    toast.show();
                }
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Pause is shown only when playing and the service plays this screen's playlist; in every
     * other case play is shown. Buttons are looked up lazily because this can run before or after
     * onCreate's lookup.
     */
    private void updateControlButtons(boolean playing) {
        boolean enablePause = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (enablePause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (enablePause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onTrackClick(int trackIndex) {
        // Negative indices from the adapter are ignored.
        if (trackIndex >= 0) {
            playTrackAt(trackIndex);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int trackIndex) {
        // Each entry uses its group id as the action code and the track index as its item id;
        // onContextItemSelected decodes both. Group 6 opens track info.
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also requires isNoCellularPhone, which is true when there is no
            // TelephonyManager or its phone type is not 0 (PHONE_TYPE_NONE).
            if (ringtoneAllowed && isNoCellularPhone()) {
                menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int viewId = v.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    // The playlist is handed over before starting, so the service plays this list
                    // from its current index, or index 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("net.mivorio.dev622020.app687577.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("net.mivorio.dev622020.app687577.extra.PLAYER_TYPE", 3);
                    startService(playIntent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (viewId == R.id.prev) {
                // While the service plays this playlist it moves the track; otherwise only the
                // local cursor moves and the list is redrawn to show it.
                if (isPlayingThisPlaylist()) {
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
                if (isPlayingThisPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(prevIntent);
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
                // The toggle reads the persisted mode, not the list's field, so it matches what
                // getPlaylistMode reports.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing playlist or
                // mode counts as OFF.
                Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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

    /**
     * Runs the action chosen in the track context menu: the group id picks the action and the item
     * id is the track index. Groups 11 to 19 are handled here even though onCreateTrackContextMenu
     * adds only groups 1 to 4 and 6.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        boolean handled=true;
        // An item id of -1 carries no track index, so the superclass handles it.
        if (itemId != -1) {
            switch (menuItem.getGroupId()) {
                // The ringtone, notification and alarm cases first need the settings-write
                // permission; only once it is granted does the chain move on to the storage
                // permission and the actual set.
                case 1 : //ringtone
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSetRingtone(1, itemId);
                        } else {
                            requestWriteSettingsPermission(1, itemId);
                        }
                    }
                    break;

                case 2 : //notification sound
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSetRingtone(2, itemId);
                        } else {
                            requestWriteSettingsPermission(2, itemId);
                        }
                    }
                    break;

                case 3 : //alarm sound
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSetRingtone(3, itemId);
                        } else {
                            requestWriteSettingsPermission(3, itemId);
                        }
                    }
                    break;

                case 4: //Share
                    if (shareAllowed) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(itemId);
                            if (item != null) {
                                String nowPlayingText = buildNowPlayingText(item);
                                if (nowPlayingText.length()==0) {
                                    nowPlayingText = getString(R.string.listening_to, ThemeColors.getDisplayName(this, themeColorIndex));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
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

                // Stores the item and shows the progress dialog 3; onPrepareDialog for id 3 then
                // starts the right lookup for this item.
                case 6:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(itemId);
                        if (item != null) {
                            item.source.isLiveStream();
                            gettingTrackItem = item;
                            showDialog(3);
                        }
                    }
                    break;

                case 11: //Download&Listen
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(itemId);
                        // Only downloadable items that are not live streams are fetched; groups 11
                        // and 12 differ only in the autoplay flag.
                        if (item != null && item.isDownloadable() && !item.source.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(item.uri, false, true);
                            } else {
                                // When the cache service is not bound, the same download is
                                // requested with a start intent carrying the uri and autoplay
                                // flag.
                                Intent downloadIntent = new Intent("net.mivorio.dev622020.app687577.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("net.mivorio.dev622020.app687577.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("net.mivorio.dev622020.app687577.extra.AUTOPLAY", true);
                                startService(downloadIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;

                case 12: //Download
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(itemId);
                        if (item != null && item.isDownloadable() && !item.source.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(item.uri, false, false);
                            } else {
                                Intent downloadIntent = new Intent("net.mivorio.dev622020.app687577.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("net.mivorio.dev622020.app687577.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("net.mivorio.dev622020.app687577.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;

                case 13: //Cancel downloading
                    if (playlist != null && audioCacheService != null) {
                        AudioItem item = playlist.getItem(itemId);
                        if (item != null) {
                            audioCacheService.cancelDownload(item.uri);
                        }
                    }
                    break;

                case 14: //Play
                    playTrackAt(itemId);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 15: //Play
                    playTrackAt(itemId);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 16: //Pause
                    if (audioService != null && playlist != null) {
                        // Pause and stop apply only when the service plays this playlist and the
                        // chosen track is its current item.
                        boolean playing = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
                        if (playing) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    break;

                case 17: //Stop playback
                    if (audioService != null && playlist != null) {
                        boolean playing = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
                        if (playing) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent pauseIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    break;

                case 18: //Stop&Erase
                    // For the playing track it also rewinds the service; for any other track it
                    // only zeroes the cached progress. The list is redrawn only if something
                    // changed.
                    boolean update = false;
                    if (audioService != null && playlist != null) {
                        boolean playing = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
                        if (playing) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.resetPosition();
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(itemId), 0);
                            }
                            update = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(itemId), 0);
                            update = true;
                        }
                    }
                    if (update) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    break;

                case 19: //Delete Download
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(itemId);
                        if (item != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(item.uri);
                            } else {
                                Intent deleteIntent = new Intent("net.mivorio.dev622020.app687577.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("net.mivorio.dev622020.app687577.extra.FROM_URI", item.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;

                default:
                    // Unknown groups go to the superclass, which decides the return value.
                    handled = super.onContextItemSelected(menuItem);
                    break;
            }
        } else {
            handled = super.onContextItemSelected(menuItem);
        }
        return handled;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Items left with handled false fall through to the superclass; the shuffle items do so
        // even after applying their mode.
        boolean handled = true;
        String title;
        switch (menuItem.getItemId()) {

            case R.id.share: {
                title = "";
                // Prefers the service's now-playing text, skipping the no_track placeholder, then
                // appends the uri when shareable; without a track it uses the playlist's current
                // item, and with nothing at all a display name from ThemeColors.
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        title = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasShareableUri()) {
                        if (title.length() > 0) {
                            title = title + " ";
                        }
                        title = title + audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    title = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (title.length()==0) {
                    title = getString(R.string.listening_to, ThemeColors.getDisplayName(this, themeColorIndex));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, title);
                startActivity(intent);
                break;
            }

            //Stop
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;

            //Refresh
            case R.id.refresh:
                savePreferences();
                loadExpandedPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            // Playlist Shuffle Mode
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            // Playlist Repeat Mode
            case R.id.repeat_mode_off:
                // Repeat items only count as handled when a playlist exists.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;

            // Goto current audio item
            case R.id.goto_current_track:
                // This item always shows the no-current-track message.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            default:
                handled = false;
        }
        if (handled) {
            return true;
        } else {
            return super.onOptionsItemSelected(menuItem);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Nothing is filled when the flag is off or the view was not yet inflated.
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView;

                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each section's heading, divider and text appear together only when its string is
                // non-empty; otherwise all three are hidden so no empty heading remains. Album,
                // year, shoutcast and description follow the same pattern.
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

                final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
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
                        // The scroll is posted so it runs after layout, when the scroll view knows
                        // its content height; scrolling earlier would be clamped.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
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
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Chooses a lookup by source: live streams ask for shoutcast data, assets are read
            // from the APK's assets, and other items are fetched by uri.
            final AudioItem item = gettingTrackItem;
            if (item != null) {
                boolean isLive = item.source.isLiveStream();
                boolean validSource;
                if (isLive) {
                    // A live uri equal to lastBadHtml skips the network lookup and shows the item
                    // with empty shoutcast data.
                    validSource = isNewBadHtml(item.uri);
                    if (validSource) {
                        gettingTrackItem = item;
                        Radio192012TrackCallback shoutcastCallback = new Radio192012TrackCallback(this, item);
                        ShoutcastInfoTask shoutcastInfoTask = new ShoutcastInfoTask(shoutcastCallback);
                        trackInfoTask = shoutcastInfoTask;
                        shoutcastInfoTask.execute(item.uri);
                    } else {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                } else {
                    gettingTrackItem = item;
                    Radio192012TrackInfoListener remoteCallback = new Radio192012TrackInfoListener(this, item);
                    if (item.isAsset()) {
                        AssetTrackInfoTask trackInfoTask = new AssetTrackInfoTask(remoteCallback);
                        this.trackInfoTask = trackInfoTask;
                        try {
                            String assetName = item.uri;
                            String audioFolder = playlist != null ? playlist.folder : null;
                            // The asset path is prefixed with the playlist folder: folder "radio"
                            // and uri "a.mp3" give "radio/a.mp3"; an empty folder leaves the uri
                            // as it is.
                            if (audioFolder != null && !"".equals(audioFolder)) {
                                assetName = audioFolder + "/" + assetName;
                            }
                            AssetFileDescriptor assetFileDescriptor = getAssets().openFd(assetName);
                            trackInfoTask.execute(assetFileDescriptor);
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.trackInfoTask = null;
                            gettingTrackItem = null;
                            if (mainHandler != null) {
                                mainHandler.post(new Radio192012ShowInfoRunnable(this, item));
                            }
                        }
                    } else {
                        RemoteTrackInfoTask trackInfoTask = new RemoteTrackInfoTask(remoteCallback);
                        this.trackInfoTask = trackInfoTask;
                        trackInfoTask.execute(item.uri);
                    }
                }
            } else if (mainHandler != null) {
                mainHandler.post(new Radio192012ErrorRunnable(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setRingtoneOfType(pendingPermissionType, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setRingtoneOfType(pendingPermissionType, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setRingtoneOfType(pendingPermissionType, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Pending state is cleared for every request code, granted or not.
        pendingPermissionRequest = -1;
        pendingPermissionType = -1;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (gettingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // Scroll position is read only while the dialog is showing; otherwise the previous value
        // is not written.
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        playbackType = PodcastPreferences.getDefaultPlayMode(this);
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent startIntent = new Intent("net.mivorio.dev622020.app687577.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("net.mivorio.dev622020.app687577.extra.PLAYER_TYPE", 3);
            // Flag 1 is Context.BIND_AUTO_CREATE, so binding creates the service when it is not
            // running.
            bindService(startIntent, audioServiceConnection, 1);
        }
        // Each receiver is registered only when its field is null; onStop unregisters and nulls
        // it, so register and unregister calls stay paired.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev622020.app687577.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev622020.app687577.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev622020.app687577.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev622020.app687577.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev622020.app687577.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev622020.app687577.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev622020.app687577.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev622020.app687577.Radio192012.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev622020.app687577.Radio192012.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev622020.app687577.Radio192012.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev622020.app687577.Radio192012.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev622020.app687577.Radio192012.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }
        updateProgress();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Saving is skipped while the manager is saving or expanding, so two writes do not
        // overlap.
        if (playlistExpandable && !Radio192012_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound || serviceBindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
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
        // Cached views are dropped so they are looked up again next time; trackTitleView being
        // null also makes updateProgress refresh the title.
        trackTitleView = null;
        seekBar = null;
        if (blinkHandler != null) {
            blinkHandler.stop();
        }
        // Stops the ticker and leaves the time visible, since blinking has also stopped.
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressUpdater);
            timeCurrentView.setVisibility(View.VISIBLE);
        }
        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio192012_activity_title);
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
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return helper.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Radio192012_activity_title);
        ViewStub musicControlStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlStub != null) {
            musicControlStub.setLayoutResource(R.layout.radio_controls);
            // View.NO_ID, so the inflated view keeps the id set in its layout instead of getting a
            // new one.
            musicControlStub.setInflatedId(-1);
            if (musicControlStub.inflate() == null) {
                musicControlStub.setVisibility(View.GONE);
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
        if (themeColorIndex == -1) {
            themeColorIndex = ThemeColors.getThemeId(this);
        }
        boolean showOrGettingTrackInfo = false;
        // Restoring gettingTrackItem marks a lookup as pending, which later selects a zero max age
        // for the playlist load.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackItem != null) {
                showOrGettingTrackInfo = true;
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
        pendingAutoPlay = false;
        // Only when the manager is idle is a load started or the list built here; otherwise a
        // running job will deliver the list through PlaylistManagerReceiver.
        if (!Radio192012_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio192012_track_types, R.array.Radio192012_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 86,400,000 ms is one day; while track info is showing or pending, 0 is passed
                // instead.
                loadPlaylist(!showingTrackInfo && !showOrGettingTrackInfo ? 86400000L : 0L);
            } else {
                // A non-expandable playlist is built synchronously from the resource arrays and
                // shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio192012/radio_playlist_687577_622020_192012";
                Playlist.PlaylistExpander playlistExpander = expander
                        .withResources(this, R.array.Radio192012_track_files, R.array.Radio192012_track_titles, R.array.Radio192012_track_descriptions, R.array.Radio192012_track_types);
                playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                playlistExpander.shuffleMode = getPlaylistMode();
                playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
                playlistExpander.ownerClassName = getClass().getName();
                playlist = playlistExpander.build();
                refreshList();
            }
        } else {
            // On a fresh start during a running job, expandability is computed here so the refresh
            // item appears; after recreation the saved values are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio192012_track_types, R.array.Radio192012_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio192012_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // 3 is AudioManager.STREAM_MUSIC, so the volume keys adjust music volume on this screen.
        setVolumeControlStream(3);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        applyThemeColors(-1);
    }

    /**
     * Before API 23 there is no runtime check for writing system settings, so it counts as
     * allowed.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * Asks the user to open the system page for modifying settings; the mask and track index wait
     * in the pending fields until onActivityResult sees request code 50.
     */
    private void requestWriteSettingsPermission(int mask, int position) {
        pendingPermissionRequest = mask;
        pendingPermissionType = position;
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case -2:
                        pendingPermissionRequest = -1;
                        pendingPermissionType = -1;
                        return;
                    case -1:
                        // Opens the system settings page for this package; its result arrives in
                        // onActivityResult with request code 50.
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:net.mivorio.dev622020.app687577"));
                        startActivityForResult(intent, 50);
                        return;
                    default:
                        pendingPermissionRequest = -1;
                        pendingPermissionType = -1;
                        return;
                }
            }
        };
        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingPermissionType = -1;
            }
        };
        showPermissionDialog(getString(R.string.write_settings_permission_request), onClickListener, onCancelListener);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (!(pendingPermissionRequest == -1 || pendingPermissionType == -1)) {
                    requestStoragePermissionAndSetRingtone(pendingPermissionRequest, pendingPermissionType);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingPermissionType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Radio192012_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                loadExpandedPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Asks the manager to load the saved JSON file if it is newer than maxAge milliseconds;
     * PlaylistManagerReceiver handles the LOADED and NOT_LOADED outcomes, the latter by expanding
     * from resources.
     */
    private void loadPlaylist(long maxAge) {
        Intent startIntent = new Intent("net.mivorio.dev622020.app687577.Radio192012.PlaylistManager.action.LOAD", null, this, Radio192012_PlaylistManager.class);
        startIntent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.FILENAME", "Radio192012_playlist.json");
        startIntent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(startIntent);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {

            case 2:
                // Inflated with no parent because AlertDialog attaches it; kept in trackInfoView
                // for onPrepareDialog.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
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
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the lookup and removes the dialog, so the next showDialog(3)
                // builds a fresh one; with no running task the dialog is only dismissed.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // Inflate this activity's custom menu
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareOptionVisible) {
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
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onPause() {
        super.onPause();
        savePreferences();
        retainingInstance = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackItem = null;
        audioService = null;
    }

    /**
     * Stores the first fully visible row, using 0 when none is fully visible, plus the playlist's
     * playback state and current index, in this activity's private preferences; refreshList reads
     * listIndex back.
     */
    private void savePreferences() {
        if (layoutManager != null) {
            int currentPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (currentPosition == -1) {
                currentPosition = 0;
            }
            SharedPreferences pref = getPreferences(0);
            // Make sure there's a preference editor to work with
            if (pref != null) {
                SharedPreferences.Editor editor = pref.edit();
                if (editor != null) {
                    editor.putInt("listIndex", currentPosition);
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
     * True only when both the service and the playlist exist and the service plays the same
     * playlist; most UI updates from the service are gated on it.
     */
    private boolean isPlayingThisPlaylist() {
        boolean playingThisPlaylist = false;
        if (audioService != null && playlist != null) {
            playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        }
        return playingThisPlaylist;
    }

    /** Ends the pending lookup; the track-info helpers call it when their result is in. */
    void clearTrackInfoFields() {
        trackInfoTask = null;
        gettingTrackItem = null;
    }

    /** A new track's info is shown from the top. */
    void updateTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    /** Called by the helpers before the info dialog opens; this screen has nothing else to refresh. */
    void refreshTrackInfoDialog() {
    }

    /**
     * Returns true when there is no TelephonyManager or its phone type is anything but 0,
     * PHONE_TYPE_NONE.
     */
    private boolean isNoCellularPhone() {
        TelephonyManager telManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telManager == null || telManager.getPhoneType() != 0;
    }

    /**
     * Final step of the ringtone chain: it checks storage is mounted, the playlist and index are
     * valid and the item is not a live stream, then sends the item, folder and type to
     * SetRingtoneService. Each failed check shows its own toast.
     */
    private void setRingtoneOfType(int trackIndex, int ringtoneType) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;

                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (!item.source.isLiveStream()) {
                        // Type 1 (ringtone) also needs isNoCellularPhone to be true; notification
                        // and alarm types skip that check.
                        if (isNoCellularPhone() || ringtoneType != 1) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("net.mivorio.dev622020.app687577.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("net.mivorio.dev622020.app687577.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("net.mivorio.dev622020.app687577.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps RingtoneManager types 1, 2 and 4 to display names; callers here only pass those, and
     * any other value throws.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String ringtoneTypeName = null;
        switch (ringtoneType) {
            case 1:
                ringtoneTypeName = getString(R.string.ringtone);
                break;
            case 2:
                ringtoneTypeName = getString(R.string.notification_sound);
                break;
            case 4:
                ringtoneTypeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return ringtoneTypeName;
    }

    /**
     * Registered in onStart for the ringtone-set and ringtone-error broadcasts; onReceive reads
     * the action and updates nothing on screen.
     */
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
     * Reconciles the cache service's entries with the playlist off the UI thread and reports
     * whether anything changed, so the list is redrawn only when needed.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio192012 activity;
        CacheSyncTask() {
        }

        @Override
        protected final void onPostExecute(Object obj) {
            // A cancelled task or an unchanged cache leaves the list alone.
            Boolean isChanged = (Boolean) obj;
            if (!isCancelled() && isChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] objArr) {
            // Walks every playlist item that has a cache entry, checking isCancelled each step so
            // onStop's cancel ends the loop early.
            boolean changed = false;
            int i;
            boolean match;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // A completed entry stays complete only while caching is enabled and its file
                // still exists on disk; otherwise it is marked incomplete and counted as a change.
                boolean isWifi = CachePreferences.isCacheEnabled();
                boolean isMobileOk = CachePreferences.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    AudioItem currentItem = null;
                    // For another playlist the comparison item is AudioItem.empty(), which the
                    // loop compares each item against.
                    boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    if (samePlaylist) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }
                    int count = activity.playlist.size();
                    for (i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String address = item.uri;
                            match = item.isSameAs(currentItem);
                            if (activity.audioCacheService.contains(address)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(address);
                                if (cacheItem.completed) {
                                    boolean keep = false;
                                    if (isWifi && activity.audioCacheService != null && address != null) {
                                        if (address.length() > 0 && new File(activity.audioCacheService.getPath(address)).exists()) {
                                            keep = true;
                                        }
                                    }
                                    if (!keep) {
                                        activity.audioCacheService.setCompleted(address, false);
                                        changed = true;
                                    }
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, a QUEUED downloadable non-live item
                                // starts downloading; in every other case a PLAYING or STREAMING
                                // entry that is not the service's current item is marked STOPPED.
                                if (!isMobileOk || state != CacheItem.CacheState.QUEUED) {
                                    if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                        if (!samePlaylist || !match) {
                                            activity.audioCacheService.setStatus(address, CacheItem.CacheState.STOPPED);
                                            changed = true;
                                        }
                                    }
                                } else if (!(!item.isDownloadable() || item.source.isLiveStream())) {
                                    activity.audioCacheService.download(item.uri, false, false);
                                }
                            }
                            // The service's current item gets STREAMING or PLAYING while playing,
                            // or PAUSED while paused.
                            if (samePlaylist && match) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(address, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.audioCacheService.setStatus(address, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(address, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the completeness check runs; play states are left as
                    // they are.
                    int count = activity.playlist.size();
                    for (i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String address = item.uri;
                            if (activity.audioCacheService.contains(address)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(address);
                                if (cacheItem.completed) {
                                    boolean keep = false;
                                    if (isWifi && activity.audioCacheService != null && address != null) {
                                        if (address.length() > 0 && new File(activity.audioCacheService.getPath(address)).exists()) {
                                            keep = true;
                                        }
                                    }
                                    if (!keep) {
                                        activity.audioCacheService.setCompleted(address, false);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            return Boolean.valueOf(changed);
        }
    }

    /**
     * Updates the transport UI from service broadcasts, ignoring all of them unless the service
     * plays this playlist, so another screen's playback does not change this one.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingThisPlaylist()) {
                if ("net.mivorio.dev622020.app687577.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("net.mivorio.dev622020.app687577.extra.STATE");
                    intent.getIntExtra("net.mivorio.dev622020.app687577.extra.PLAYER_TYPE", 0);
                    // The state extra must name a PlaybackState constant; Enum.valueOf throws for
                    // a missing or unknown name.
                    switch (AudioService.PlaybackState.valueOf(state)) {
                        case Playing:
                            // Playing restarts the ticker through updateProgress and stops the
                            // blink; Paused starts it.
                            updateProgress();
                            updateControlButtons(true);
                            if (blinkHandler != null && timeCurrentView != null) {
                                blinkHandler.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            break;
                        case Paused:
                            updateControlButtons(false);
                            if (blinkHandler != null) {
                                blinkHandler.start();
                            }
                            break;
                        case Stopped:
                            // The seek bar is looked up lazily here because onStop nulls it.
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeText("0:00");
                            updateControlButtons(false);
                            if (blinkHandler != null && timeCurrentView != null) {
                                blinkHandler.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            // The title is blanked on stop unless it already shows the no_track
                            // text.
                            if (statusText != null) {
                                if (!statusText.equals(getString(R.string.no_track))) {
                                    setTrackTitle("");
                                }
                            }
                            break;
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updateControlButtons(true);
                            if (blinkHandler != null && timeCurrentView != null) {
                                blinkHandler.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeText("0:00");
                            break;
                        default:
                            break;
                    }
                    // After any state change the list is redrawn so row state icons follow
                    // playback.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("net.mivorio.dev622020.app687577.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // A missing position extra counts as 0, shown as 0:00 through
                        // TimeFormatter.
                        int seekPosition = intent.getIntExtra("net.mivorio.dev622020.app687577.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        int seekPosition = intent.getIntExtra("net.mivorio.dev622020.app687577.extra.SEEK_POSITION", 0);
                        setTimeText(TimeFormatter.format(seekPosition));
                    }
                } else if ("net.mivorio.dev622020.app687577.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("net.mivorio.dev622020.app687577.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes the no_track string; while the service is stopped, any
                    // other text is blanked unless the title already shows no_track.
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null) {
                        if (!statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                    setTrackTitle(text);
                } else if ("net.mivorio.dev622020.app687577.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("net.mivorio.dev622020.app687577.broadcast.ERROR".equals(action)) {
                    // Service errors replace the track title; a missing message leaves it
                    // unchanged.
                    String msg = intent.getStringExtra("net.mivorio.dev622020.app687577.extra.ERROR_MESSAGE");
                    if (msg != null) {
                        setTrackTitle(msg);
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
     * Looks up the time view lazily, so calls before or after inflation both work.
     */
    private void setTimeText(String timeText) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(timeText);
        }
    }

    /**
     * Moves the local cursor, then starts the service on that index if the adapter has an item
     * there and the service is bound; with no service or no item only the cursor moves.
     */
    private void playTrackAt(int currentIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(currentIndex);
        }
        // The item is checked through the adapter, so a track index the adapter cannot resolve
        // starts nothing.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(currentIndex) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("net.mivorio.dev622020.app687577.extra.TRACK_INDEX", currentIndex);
            startService(playIntent);

            // Clearing the cached title view makes updateProgress write the new now-playing text.
            trackTitleView = null;
            // If the connection has dropped, the play intent is reused to bind again; once
            // connected, the connection callback refreshes progress.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(playIntent, audioServiceConnection, 1);
            } else {
                updateProgress();
            }
        }
    }

    /**
     * Shows the service's title and position for this playlist and restarts the one-second ticker
     * while playing; does nothing if the service plays another playlist.
     */
    private void updateProgress() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int seekPosition = audioService.getPosition();
                if (seekPosition != -1) {
                    setTimeText(TimeFormatter.format(seekPosition));
                } else {
                    setTimeText("0:00");
                }
                // Removing before posting keeps only one pending tick, so repeated calls do not
                // speed up the updates.
                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.removeCallbacks(progressUpdater);
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setTimeText("0:00");
            }
            updateControlButtons(audioService.isPlaying());
        }
    }

    /**
     * Also records the text in statusText so onSaveInstanceState keeps it.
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
     * Lower-cases the activity type and appends "_event", giving "radio_event".
     */
    private static String getAnalyticsEventName() {
        return new StringBuilder().append("Radio".toLowerCase()).append("_event").toString();
    }

    /**
     * Builds an empty playlist from the bundled path, makes it the manager's current playlist,
     * then asks the manager to expand it from the four resource arrays and save it to the JSON
     * file. The refresh animation runs until EXPANDED, ERROR_EXPANDING or onStop stops it.
     */
    private void loadExpandedPlaylist() {
        Intent startIntent = new Intent("net.mivorio.dev622020.app687577.Radio192012.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio192012_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.path = "Radio192012/radio_playlist_687577_622020_192012";
        playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistExpander.shuffleMode = getPlaylistMode();
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistExpander.ownerClassName = getClass().getName();
        Playlist newPlaylist = playlistExpander.build();
        // Registered before the intent is sent, because the intent carries only resource ids and a
        // filename, not the playlist itself.
        Radio192012_PlaylistManager.setCurrentPlaylist(newPlaylist);
        startIntent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.FILES_RES_ID", R.array.Radio192012_track_files);
        startIntent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio192012_track_titles);
        startIntent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio192012_track_descriptions);
        startIntent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio192012_track_types);
        startIntent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.FILENAME", "Radio192012_playlist.json");
        startIntent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(startIntent);
        startRefreshAnimation();
    }

    /**
     * The save intent carries only the filename, so the playlist is first registered as the
     * manager's current playlist.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("net.mivorio.dev622020.app687577.Radio192012.PlaylistManager.action.SAVE", null, this, Radio192012_PlaylistManager.class);
        saveIntent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.FILENAME", "Radio192012_playlist.json");
        Radio192012_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, then scrolls to the
     * row savePreferences stored.
     */
    private void refreshList() {
        if (recyclerView != null) {
            // Create a new adapter if one's not already been created
            if (recyclerView.getAdapter() == null) {
                PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio192012);

                recyclerView.setAdapter(adapter);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // Move to the previous position
            SharedPreferences pref = getPreferences(0);
            // The stored row defaults to 0 when never saved.
            if (pref != null) {
                int listPosition = pref.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listPosition);
                }
            }
            // Auto-play starts the first track only when the service is stopped, or paused on
            // another playlist; the flag is cleared either way, so one refresh consumes the
            // request.
            if (pendingAutoPlay && playlist != null && audioService != null) {
                boolean sameTrack = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameTrack)) {
                    playTrackAt(0);
                }
                pendingAutoPlay = false;
            }
        }
    }

    /**
     * Chooses the shuffle mode: the saved preference first, then the screen's playlist, then the
     * service, and SEQUENTIAL when there is none. A saved name must be a ShuffleMode constant, as
     * setShuffleMode writes with name().
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        String savedMode = getSharedPreferences("net.mivorio.dev622020.app687577.AudioActivity", 0).getString("PLAYLIST_MODE", null);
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
     * Both buttons share one click listener, which tells them apart by the which value (-1
     * positive, -2 negative); back or outside taps go to the cancel listener.
     */
    private void showPermissionDialog(String dialogMessage, DialogInterface.OnClickListener dialogOnClickListener, DialogInterface.OnCancelListener dialogOnCancelListener) {
        new AlertDialog.Builder(this).setMessage(dialogMessage).setPositiveButton(android.R.string.ok, dialogOnClickListener)
                .setNegativeButton(android.R.string.cancel, dialogOnClickListener).setOnCancelListener(dialogOnCancelListener).create().show();
    }

    /**
     * Clears the pending lookup at once, then on the main thread closes the progress dialog, fills
     * the track-info strings and shows dialog 2, which onPrepareDialog populates.
     */
    void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo shoutcastInfo) {
        trackInfoTask = null;
        gettingTrackItem = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    // With no shoutcast data the title is the item title alone and the shoutcast
                    // section will be hidden.
                    if (shoutcastInfo == null || shoutcastInfo == ShoutcastInfo.empty()) {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    } else {
                        // A non-empty song title is added below the station title after a blank
                        // line: "Station" and "Tune" give "Station", an empty line, then "Tune".
                        String eol = System.getProperty("line.separator");
                        if (shoutcastInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = audioItem.title + eol + eol + shoutcastInfo.getSongTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }
                        // Status reads online when status is non-zero and offline otherwise,
                        // followed by current and unique listeners, peak, maximum and bitrate, one
                        // per line.
                        trackInfoShoutcast = (shoutcastInfo.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) +
                                eol + getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) +
                                eol + getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) +
                                eol + getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) +
                                eol + getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
                    }
                    // Artist, album and year are emptied so onPrepareDialog hides their sections
                    // for this kind of info.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * A null uri never counts as new; any other uri is new unless it equals lastBadHtml.
     */
    private boolean isNewBadHtml(String bad7Url) {
        return bad7Url != null && !bad7Url.equals(lastBadHtml);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Starts the refresh spinner if the menu item exists; otherwise it records the request so
     * onCreateOptionsMenu starts it later.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
            return;
        }
        startProgressWhenReady = true;
    }

    /**
     * Clears any deferred request as well, so a later menu rebuild does not restart the animation.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * A primary colour of -1 means none was found, so the control strip keeps its background; the
     * accent colour then goes to applyThemeColors, where -1 falls back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int accentColor) {
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            LinearLayout controlLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlLayout != null) {
                controlLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(accentColor);
    }

    /**
     * A colour of -1 takes the control colour from the toolbar_theme attribute's style; when that
     * attribute does not resolve, the previous controlColor stays.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int resTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (resTheme != 0) {
                controlColor = ThemeUtils.getColor(ThemeUtils.getThemeStyle(this, resTheme));
            }
        } else {
            controlColor = color;
        }
        toolbarControlColor = controlColor;
        // The toolbar control colour starts as the control colour and becomes the theme's accent
        // colour when the toolbar theme resolves.
        int resTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (resTheme != 0) {
            toolbarControlColor = ThemeUtils.getAccentColor(ThemeUtils.getThemeStyle(this, resTheme), controlColor);
        }
        // set sound controls colors with controlColor
        ImageView imageView = (ImageView) findViewById(R.id.play);
        // SRC_IN tints only the icon's opaque pixels, so the button shapes keep their outline in
        // the new colour.
        if (imageView != null) {
            imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(controlColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(controlColor);
        }
        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
    }
}
