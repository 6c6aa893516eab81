/*
 * Runs an audio playlist screen whose tracks may be live streams. It builds or loads a Playlist,
 * lists it in a RecyclerView and sends player intents to a bound AudioService. Loading and
 * expansion run in Radio192011_PlaylistManager, whose broadcasts PlaylistManagerReceiver applies,
 * while AudioServiceReceiver turns player broadcasts into title, time and button updates. onStart
 * binds the service and registers the receivers, and onStop undoes both. Sound-setting menu items
 * go through write-settings and storage prompts, with the request held in two pending fields.
 * Track info is fetched behind a progress dialog, then shown in a dialog whose text survives
 * recreation.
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

public class Radio192011 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean firstRun = true;

    /**
     * Last toolbar swatch color from onToolbarSwatchReady, also painted as the background of the
     * player-controls layout.
     */
    private int toolbarColor;

    /**
     * Text last given to setTrackTitle, even when the title view was missing. It is saved and
     * restored with the instance state and compared with the no_track string to decide whether a
     * stop should blank the title.
     */
    private String statusText;

    /**
     * Player service taken from the binder in playerConnection. It is null until the connection
     * arrives and is reset in onDestroy, so every use checks it first.
     */
    private AudioService audioService;
    /**
     * The receivers are created and registered in onStart and unregistered and nulled in onStop. A
     * null value therefore means that receiver is not registered, which is what the onStart guards
     * test.
     */
    private AudioServiceReceiver audioReceiver;
    /**
     * Cache service from cacheConnection. When it is null, download and delete requests are sent
     * as intents to AudioCacheService instead of direct calls.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Background cache check, cancelled and cleared in onStop so it never outlives the started
     * state.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Content view of the track-info dialog, inflated when dialog 2 is first created.
     * onPrepareDialog fills it, and onSaveInstanceState reads its ScrollView offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog's ScrollView. It is saved and restored across recreation
     * and applied after the description text is set, and it is reset to 0 whenever a new track's
     * info is shown.
     */
    int trackInfoScrollY;

    /**
     * Text sections of the track-info dialog. A null or empty value hides that section's heading,
     * divider line and text. All six are written to and read from the instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched while the progress dialog is up. It is saved as a
     * Parcelable so that a recreated screen can start the fetch again.
     */
    AudioItem gettingTrackItem;
    /**
     * Running fetch task. It is cancelled when the progress dialog is cancelled or the activity is
     * destroyed, and cleared when a result is shown.
     */
    Cancellable trackInfoTask;

    /**
     * Static helper shared by every instance, used only by isParentReachable.
     */
    private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();
    /**
     * True when the track resources need expansion by the playlist manager. It decides whether
     * onCreate goes through the manager, whether onStop saves the playlist and whether onRestart
     * reloads it.
     */
    private boolean playlistExpandable;
    /**
     * When set, the first of refreshList or onServiceConnected that finds both a playlist and a
     * service starts track 0 and clears the flag. onCreate always starts it as false.
     */
    private boolean startPlayOnConnect;
    /**
     * Set when the framework asks to retain state for a configuration change, and cleared in
     * onPause.
     */
    private boolean configurationChanging;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action item whose expanded action view serves as progress. It is null before the
     * menu is built or when needRefresh removed the item.
     */
    private MenuItem refreshMenuItem;

    /**
     * Remembers that progress was requested while refreshMenuItem was still null, so
     * onCreateOptionsMenu can show it once the item exists.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item. It follows playlistExpandable and is saved
     * across recreation.
     */
    private boolean needRefresh;

    /**
     * True while the track-info dialog is meant to be visible. The dialog's OK and cancel handlers
     * clear it, and it is saved across recreation.
     */
    boolean showingTrackInfo;
    /**
     * Playlist shown by this screen. It can be replaced by the service's copy on connect or by the
     * manager's result on load, so callers should read the field again rather than keep their own
     * reference.
     */
    private Playlist playlist;
    /**
     * -1 until onCreate resolves the theme. It is used for the display name in the fallback share
     * message.
     */
    int themeId = -1;
    /**
     * Dropped when the cache service disconnects.
     */
    private CacheLoader pendingCallback;
    /**
     * URI that isNewBadHtml compares against. It is saved and restored under the LastBad7Html key.
     * Being volatile, a write from one thread is visible to reads on another.
     */
    volatile String lastBadHtml;

    /**
     * Sound request types. The same value is passed as the runtime permission request code, so
     * onRequestPermissionsResult can switch on it directly.
     */
    private static final int FILE_PERMISSION_SET_RINGTONE = 1;
    private static final int FILE_PERMISSION_SET_NOTIFICATION = 2;
    private static final int FILE_PERMISSION_SET_ALARM = 3;
    /**
     * Request type and track index held while a permission prompt is open. -1 means nothing is
     * pending. Every accept, decline, cancel and result path resets both.
     */
    private int pendingPermissionRequest = -1;
    private int pendingTrackIndex = -1;

    /**
     * Player-control views looked up lazily by id. trackTitleView and progressBar are nulled in
     * onStop, so the next use finds them again in the current layout.
     */
    private SeekBar progressBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Default play mode, read again in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One reused Toast, so quick repeated shuffle or repeat changes replace the visible text
     * instead of queueing separate toasts.
     */
    private Toast toast = null;

    /**
     * Starting colors, replaced by applyThemeColor during onCreate.
     */
    private int themeColor = -536870913;
    private int toolbarAccent = -536870913;

    /**
     * serviceBound is set when the connection arrives. serviceBindRequested marks a bind already
     * sent, so onStart does not bind twice and onStop still unbinds before the connection has
     * arrived.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;

    /**
     * Switches for the context-menu items and their handlers. Only sharing is on at start.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    private boolean shareMenuVisible = true;

    /**
     * Phase of the paused-time blink, flipped on each blinkTimer tick.
     */
    private boolean blinkOn = false;
    /**
     * Built with no Looper argument while the activity is created, so it posts to the main thread.
     * Runnables posted from task callbacks therefore run on the UI thread.
     */
    private final Handler uiHandler = new Handler();

    /**
     * Display rotation recorded at the end of onCreate.
     */
    private int lastRotation = -1;

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * A missing TelephonyManager counts as having a phone. Only a device reporting PHONE_TYPE_NONE
     * is treated as phoneless, which hides the ringtone item and blocks setting a ringtone.
     */
    private boolean isPhoneAvailable() {
        final TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /** Ends the pending lookup; the track-info helpers call it when their result is in. */
    void doneObtainingTrackInfo() {
        trackInfoTask = null;
        gettingTrackItem = null;
    }

    /** Called by the helpers once the info is in: a new track's info is shown from the top. */
    void getThemeColors() {
        trackInfoScrollY = 0;
    }

    /** Called by the helpers before the info dialog opens; this screen has no media controller to hold back. */
    void setSuppressMediaControllerInSelectPlaylist() {
    }

    /**
     * True only for a non-null URI that differs from lastBadHtml. onPrepareDialog uses it to
     * choose between a live status lookup and showing the stream at once with empty status.
     */
    private boolean isNewBadHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Asks the playlist manager to load the saved JSON file, passing maxAgeMillis as the age
     * limit. The answer arrives later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
     * PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("net.mivorio.dev622020.app687577.Radio192011.PlaylistManager.action.LOAD", null,
                this, Radio192011_PlaylistManager.class);

        intent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.FILENAME", "Radio192011_playlist.json");
        intent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * The SAVE intent carries only the file name, so the playlist itself is handed over through
     * the static setCurrentPlaylist, which runs before the intent is sent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("net.mivorio.dev622020.app687577.Radio192011.PlaylistManager.action.SAVE", null,
                this, Radio192011_PlaylistManager.class);

        intent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.FILENAME", "Radio192011_playlist.json");

        Radio192011_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Attaches an adapter on the first call and afterwards only swaps its playlist, so the adapter
     * is reused. It then scrolls to the row savePlaybackState stored (0 if none) and, if
     * startPlayOnConnect is set, may start track 0.
     */
    private void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                        playlist, R.layout.audio_list_row_radio192011));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // The same per-activity preferences that savePlaybackState writes listIndex into.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                int i = prefs.getInt("listIndex", 0);

                if (layoutManager != null) {
                    layoutManager.scrollToPosition(i);
                }
            }

            // Example: service paused on this same playlist, so nothing restarts and the flag is
            // cleared. Service stopped, or paused on another playlist, so playTrack(0) runs.
            if (startPlayOnConnect) {
                if (playlist != null && audioService != null) {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                    if (audioService.isStopped()
                            || (audioService.isPaused() && !samePlaylist)) {
                        playTrack(0);
                    }

                    // Cleared only when both playlist and service were present, so a later call,
                    // such as onServiceConnected, can still start playback.
                    startPlayOnConnect = false;
                }
            }
        }
    }

    /**
     * Before runtime checks on the system-settings write permission, the app holds it from
     * install, so the method returns true there.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);   // API Level 23
        } else {
            return true;
        }
    }

    /**
     * A single click listener serves both buttons and tells them apart by its which argument. Back
     * or an outside tap goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Stores the pending request, then asks the user to open the system write-settings screen for
     * this package. The return comes to onActivityResult under request code 50, which moves on to
     * the storage step. Declining or cancelling clears both pending fields.
     */
    private void requestWriteSettings(int requestType, int trackIndex) {
        this.pendingPermissionRequest = requestType;
        this.pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

                                // The package URI opens this app's own entry on the settings
                                // screen.
                                intent.setData(Uri.parse("package:net.mivorio.dev622020.app687577"));
                                startActivityForResult(intent, 50);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                // Cancelled
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelled
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * True when the service holds a playlist that isSamePlaylist matches with this one. It says
     * nothing about whether audio is actually playing.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public final void onTrackClick(int index) {
        // Negative indexes, such as a row without a position, are ignored.
        if (index >= 0) {
            playTrack(index);

            buildEventName();
            getActivityTitleForAnalytics();
        }
    }

    private static String buildEventName() {
        // Example: "Radio" becomes "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Builds the long-press menu for one track. Each item's id is the track index and its group id
     * picks the action in onContextItemSelected: 6 info, 1 ringtone, 2 notification, 3 alarm, 4
     * share. An invalid index leaves the menu empty.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);

            // A null item still gets the sound and share items, under a generic header.
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Ringtone needs a phone, so devices reporting PHONE_TYPE_NONE never see this item.
            if (ringtoneMenuEnabled && isPhoneAvailable()) {
                menu.add(1, index, 0,
                        R.string.audio_context_menu_ringtone);
            }

            if (notificationMenuEnabled) {
                menu.add(2, index, 0,
                        R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenuEnabled) {
                menu.add(3, index, 0,
                        R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled) {
                menu.add(4, index, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches the control buttons by view id, and each branch returns so only one action runs.
     * Play, pause and stop need a connected service. Previous and next fall back to moving the
     * local playlist cursor when the service is on another playlist.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        final int viewId = v.getId();

        if (viewId == R.id.play) {
            if (audioService != null) {
                // The service is switched to this playlist before the play intent, so play starts
                // this screen's list at its current index, or at 0 when there is no playlist.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                Intent intent = new Intent(audioService.getPlayAction(), null, Radio192011.this,
                        audioService.getClass());

                intent.putExtra("net.mivorio.dev622020.app687577.extra.TRACK_INDEX",
                        (playlist != null ? playlist.getCurrentIndex() : 0));

                intent.putExtra("net.mivorio.dev622020.app687577.extra.PLAYER_TYPE", 3);

                startService(intent);

                buildEventName();
                getActivityTitleForAnalytics();
            }
            return;
        }

        if (viewId == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null,
                        Radio192011.this, audioService.getClass());

                startService(intent);
            }
            return;
        }

        if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null,
                        Radio192011.this, audioService.getClass());

                startService(intent);
            }
            return;
        }

        if (viewId == R.id.prev) {
            // When the service plays this playlist it changes the track. Otherwise only the local
            // cursor and list highlight move and nothing starts playing.
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPrevAction(), null,
                        Radio192011.this, audioService.getClass());

                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            return;
        }

        if (viewId == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null,
                        Radio192011.this, audioService.getClass());

                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            return;
        }

        // SEQUENTIAL turns into SHUFFLE. Every other mode turns into SEQUENTIAL, and a toast
        // reports the result.
        if (viewId == R.id.indicator_shuffle) {
            Playlist.ShuffleMode mode = getPlaylistMode();

            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            return;
        }

        // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, starting from OFF when there is
        // no playlist.
        if (viewId == R.id.indicator_repeat) {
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

    /**
     * The item id carries the track index and the group id the action. Unknown groups and an id of
     * -1 go to the superclass. Every handled group returns true, even when its guard skipped the
     * action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;
        final int trackIndex = item.getItemId();

        if (trackIndex != -1) {
            switch (item.getGroupId()) {
                case 1: {
                    // Set as ringtone
                    if (ringtoneMenuEnabled) {
                        // Sound items need two grants in order, system write settings and then
                        // storage. Example: without write settings, requestWriteSettings(1, index)
                        // stores the request and the flow resumes in onActivityResult.
                        if (canWriteSettings()) {
                            requestStorageForSound(FILE_PERMISSION_SET_RINGTONE, trackIndex);
                        } else {
                            requestWriteSettings(FILE_PERMISSION_SET_RINGTONE, trackIndex);
                        }
                    }
                    break;
                }
                case 2: {
                    // Set as notification sound
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStorageForSound(FILE_PERMISSION_SET_NOTIFICATION, trackIndex);
                        } else {
                            requestWriteSettings(FILE_PERMISSION_SET_NOTIFICATION, trackIndex);
                        }
                    }
                    break;
                }
                case 3: {
                    // Set as alarm sound
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStorageForSound(FILE_PERMISSION_SET_ALARM, trackIndex);
                        } else {
                            requestWriteSettings(FILE_PERMISSION_SET_ALARM, trackIndex);
                        }
                    }
                    break;
                }
                case 4: {
                    // Share the selected track
                    if (shareMenuEnabled) {
                        Intent sendIntent = null;

                        if (playlist != null) {
                            AudioItem track = playlist.getItem(trackIndex);

                            if (track != null) {
                                // describeItem builds the text. The fallback names the theme's
                                // display name.
                                String msg = describeItem(track);

                                if (msg.length() == 0) {
                                    msg = getString(R.string.listening_to, ThemeColors.getDisplayName(this, themeId));
                                }

                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, msg);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    break;
                }
                case 6: {
                    // Track info
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(trackIndex);

                        if (track != null) {
                            track.source.isLiveStream();
                            gettingTrackItem = track;
                            // Shows the progress dialog. onPrepareDialog for id 3 then reads
                            // gettingTrackItem and starts the fetch.
                            showDialog(3);
                        }
                    }
                    break;
                }
                case 11: {
                    // Download and play
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(trackIndex);

                        // Only downloadable, non-live tracks can be cached. Other tracks are
                        // skipped without a message.
                        if (track != null
                                && track.isDownloadable()
                                && !track.source.isLiveStream()) {

                            // Uses the bound cache service when present, otherwise sends the same
                            // request as an intent carrying the URI and the autoplay flag.
                            if (cacheService != null) {
                                cacheService.download(track.uri, false, true /* play */);
                            } else {
                                Intent intent = new Intent("net.mivorio.dev622020.app687577.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);

                                intent.putExtra("net.mivorio.dev622020.app687577.extra.FROM_URI", track.uri);
                                intent.putExtra("net.mivorio.dev622020.app687577.extra.AUTOPLAY", true);

                                startService(intent);
                            }

                            buildEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                }
                case 12: {
                    // Queue download
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(trackIndex);

                        if (track != null
                                && track.isDownloadable()
                                && !track.source.isLiveStream()) {

                            if (cacheService != null) {
                                cacheService.download(track.uri, false, false /* play */);
                            } else {
                                Intent intent = new Intent("net.mivorio.dev622020.app687577.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);

                                intent.putExtra("net.mivorio.dev622020.app687577.extra.FROM_URI", track.uri);
                                intent.putExtra("net.mivorio.dev622020.app687577.extra.AUTOPLAY", false);

                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                case 13: {
                    // Cancel download
                    if (playlist != null && cacheService != null) {
                        AudioItem track = playlist.getItem(trackIndex);
                        if (track != null) {
                            cacheService.cancelDownload(track.uri);
                        }
                    }
                    break;
                }
                case 14:
                case 15: {
                    playTrack(trackIndex);

                    buildEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                // Acts only when this playlist is the service's and the index is its current
                // track, so pausing another row does nothing.
                case 16: {
                    // Pause the current track
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                }
                case 17: {
                    // Stop the current track
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                }
                // Resets stored progress to 0. On the service's current track the player position
                // is reset as well. On other tracks only the cache record changes, and without a
                // cache service nothing changes and the list is not redrawn.
                case 18: {
                    // Clear the playback progress
                    if (audioService != null && playlist != null) {
                        boolean refresh;

                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.resetPosition();

                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(trackIndex), 0);
                            }
                            refresh = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(trackIndex), 0);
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
                }
                // Deletion goes through the bound cache service when present, otherwise through a
                // DELETE intent with the track URI.
                case 19: {
                    // Delete the cached file
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(trackIndex);

                        if (track != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(track.uri);
                            } else {
                                Intent intent = new Intent("net.mivorio.dev622020.app687577.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);

                                intent.putExtra("net.mivorio.dev622020.app687577.extra.FROM_URI", track.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                default: {
                    return super.onContextItemSelected(item);
                }
            }
        } else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Menu actions. Only handled stays false for unmatched ids, which then go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.share: {
                String msg = "";

                // With a service track, the text is the now-playing title plus a shareable URI.
                // Otherwise the playlist's current item is described. An empty result falls back
                // to the screen's display name. Example: title "Song", shareable URI "u" gives
                // listening_to("Song") + " u".
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();

                    // The no_track placeholder is never shared as a title.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        msg = getString(R.string.listening_to, title);
                    }

                    AudioItem item2 = audioService.getCurrentItem();

                    if (item2 != null && item2.hasShareableUri()) {
                        if (msg.length() > 0) {
                            msg += ' ';
                        }

                        msg += item2.uri;
                    }

                } else if (playlist != null) {
                    int pos = playlist.getCurrentIndex();

                    if (pos != -1) {
                        AudioItem track = playlist.getCurrentItem();

                        msg = describeItem(track);
                    }
                }

                if (msg.length() == 0) {
                    msg = getString(R.string.listening_to, ThemeColors.getDisplayName(this, themeId));
                }

                final Intent sendIntent = new Intent(Intent.ACTION_SEND);

                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, msg);
                startActivity(sendIntent);
                handled = true;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            Radio192011.this, audioService.getClass());

                    startService(intent);
                }

                handled = true;
                break;
            }
            case R.id.refresh: {
                // Save the playback state
                savePlaybackState();

                loadPlaylistFromResources();

                buildEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            }
            case R.id.shuffle_mode_on: {
                // Menu changes pass no message, so no toast is shown.
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.repeat_mode_off: {
                // Repeat items count as handled only when a playlist exists.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            default: {
                break;
            }
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * Creates the two managed dialogs: id 2 shows track info and id 3 is the indeterminate
     * progress shown while fetching. Managed dialogs are built once and reused, so per-show
     * content is filled in onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case 2: {
                // Track info
                trackInfoView = LayoutInflater.from(Radio192011.this).inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(Radio192011.this).setCancelable(true).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // Both closing paths clear showingTrackInfo, so the saved state no
                                // longer marks the dialog as open.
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
            }
            case 3: {
                // Getting track info
                ProgressDialog d = new ProgressDialog(Radio192011.this);

                dialog = d;

                d.setMessage(getString(R.string.getting_track_info));
                d.setIndeterminate(true);
                // Cancelling stops the fetch and removes the dialog, so the next showDialog(3)
                // builds a fresh one. With no task running, nothing is cleared or removed.
                d.setOnCancelListener(new DialogInterface.OnCancelListener() {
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
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    /**
     * Runs before each showing of a managed dialog. For id 2 it copies the track-info strings into
     * the view. For id 3 it starts a fetch for gettingTrackItem: a status lookup for live streams,
     * an asset reader for bundled files, or a remote reader otherwise.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            // The view is filled only while showingTrackInfo is set, otherwise it keeps the text
            // of its last showing.
            if (showingTrackInfo && trackInfoView != null) {
                final TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);

                if (titleText != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

                // Each section shows heading, divider and text together or hides all three, so no
                // empty heading is left behind.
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

                final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = trackInfoView.findViewById(R.id.album_line);
                final TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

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

                final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = trackInfoView.findViewById(R.id.year_line);
                final TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);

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

                final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);

                final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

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
                final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);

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

                        // The scroll is posted so it runs after layout has measured the new text.
                        // An immediate scrollTo would be clamped to the old content height.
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
            final AudioItem item = gettingTrackItem;

            if (item != null) {
                // Live streams get a status lookup only when the URI differs from lastBadHtml.
                // Otherwise the info is shown at once with the empty status.
                if (item.source.isLiveStream()) {
                    if (isNewBadHtml(item.uri)) {
                        gettingTrackItem = item;

                        // The callback receives the lookup result and hands it on for display.
                        Radio192011_ShoutcastCallback listener = new Radio192011_ShoutcastCallback(this, item);

                        ShoutcastInfoTask task = new ShoutcastInfoTask(listener);

                        trackInfoTask = task;
                        task.execute(item.uri);
                    } else {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                } else {
                    gettingTrackItem = item;

                    Radio192011_TrackInfoCallback listener = new Radio192011_TrackInfoCallback(this, item);

                    if (item.isAsset()) {
                        AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
                        trackInfoTask = task;

                        try {
                            // Get asset path
                            String targetPath = item.uri;
                            // Asset tracks sit under the playlist folder. A null or empty folder
                            // means the URI already is the asset path. Example: folder "a" and URI
                            // "b.mp3" give "a/b.mp3".
                            String assetFolder = playlist != null ? playlist.folder : null;

                            String path = assetFolder != null && !"".equals(assetFolder)
                                    ? assetFolder + "/" + targetPath : targetPath;

                            // openFd throws IOException for a missing or compressed asset. The
                            // catch then clears the fetch and posts
                            // Radio192011_ShowTrackInfoRunnable for the item, so the user still
                            // gets a result.
                            task.execute(getAssets().openFd(path));
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackItem = null;

                            if (uiHandler != null) {
                                uiHandler.post(new Radio192011_ShowTrackInfoRunnable(this, item));
                            }
                        }
                    } else {
                        RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(item.uri);
                    }
                }
            } else {
                // With no item to fetch, an error runnable is posted instead.
                if (uiHandler != null) {
                    uiHandler.post(new Radio192011_TrackInfoErrorRunnable(this));
                }
            }
        }
    }

    /**
     * Finishes a fetch. It clears the task fields at once, then on the UI thread swaps the
     * progress dialog for the info dialog with the new text scrolled to the top. removeDialog
     * discards dialog 3, so the next fetch gets a fresh one.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        trackInfoTask = null;
        gettingTrackItem = null;

        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Fills the dialog strings from the item and the status. Artist, album and year are always
     * emptied, so those sections are hidden. The description comes straight from the item.
     */
    private void setTrackInfo(AudioItem item, ShoutcastInfo info) {
        // The identity test against the shared empty value treats it like null, so only the item
        // title shows and the status section is hidden.
        if (info != null && info != ShoutcastInfo.empty()) {
            String newline = System.getProperty("line.separator");

            // A non-empty current song is placed under the item title after a blank line.
            if (info.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + newline + newline + info.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }

            // Five lines: online or offline, current and unique listeners, peak, maximum and
            // bitrate. Example: status 1, listeners 3 and 2, peak 5, max 10, bitrate 128 gives the
            // online line followed by the four formatted lines, joined by the platform line
            // separator.
            trackInfoShoutcast = new StringBuilder()
                    .append(info.status != 0
                            ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline))
                    .append(newline)
                    .append(getString(R.string.metadata_current_listeners,
                            info.currentListeners, info.uniqueListeners)).append(newline)
                    .append(getString(R.string.metadata_peak_listeners,
                            info.peakListeners)).append(newline)
                    .append(getString(R.string.metadata_max_listeners,
                            info.maxListeners)).append(newline)
                    .append(getString(R.string.metadata_bitrate,
                            info.bitrate)).toString();
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }

        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Wires the controls and list, restores dialog and refresh state, then gets a playlist. If the
     * manager is idle, an expandable playlist is requested from it, otherwise the list is built
     * directly from the resource arrays and shown at once. If the manager is busy, its broadcast
     * will deliver the playlist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Radio192011_activity_title);

        // Inflate the player controls into the stub
        final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // -1 keeps the inflated layout's own id, which later lookups of R.id.music_controls
            // rely on.
            stub.setInflatedId(-1);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Get handlers to the player controls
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

        // Initialize the recycler view
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // The list's size does not depend on its items, so item changes do not relayout the
        // RecyclerView itself.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved only once per instance.
        if (themeId == -1) {
            themeId = ThemeColors.getThemeId(this);
        }

        boolean restoredTrackInfo;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            gettingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch in flight or an open info dialog both count as restored track info, and
            // either one changes the age limit onCreate passes to loadPlaylist.
            restoredTrackInfo = gettingTrackItem != null ? true : showingTrackInfo;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");

            // A saved title is shown again and also rewrites statusText.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoredTrackInfo = false;
        }

        startPlayOnConnect = false;

        // The manager is idle, so this screen decides how the playlist is obtained.
        if (!Radio192011_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio192011_track_types, R.array.Radio192011_track_files);

            if (playlistExpandable) {
                needRefresh = true;

                // While track info is open or was being fetched, the age limit passed is 0 instead
                // of 86,400,000 ms, which is 24 hours.
                loadPlaylist(!showingTrackInfo && !restoredTrackInfo ? 86400000L : 0L);
            } else {
                // Create the playlist from resources
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

                builder.path = "Radio192011/radio_playlist_687577_622020_192011";

                Playlist.PlaylistExpander resourceBuilder = builder.withResources(this, R.array.Radio192011_track_files,
                        R.array.Radio192011_track_titles, R.array.Radio192011_track_descriptions,
                        R.array.Radio192011_track_types);

                // Repeat starts OFF. Shuffle follows getPlaylistMode, which on a fresh instance
                // has neither playlist nor service and so gives SEQUENTIAL.
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaylistMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.ownerClassName = this.getClass().getName();

                playlist = resourceBuilder.build();

                refreshList();
            }
        } else {
            // The manager is already loading or expanding. Its broadcast will bring the playlist,
            // so only the flags are set, and only on a fresh start since a restored state already
            // holds them.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio192011_track_types, R.array.Radio192011_track_files);
                needRefresh = playlistExpandable;
            }

            // Shows the toolbar progress, or defers it until the menu exists.
            if (Radio192011_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);

        AdManager.loadBanner(this, adLayout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 makes applyThemeColor take the color from the toolbar theme.
        applyThemeColor(-1);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Share is shown as an action when shareMenuVisible, otherwise removed. The refresh item is
     * kept only when needRefresh, and a progress request that arrived before the menu existed is
     * replayed here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuVisible) {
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

        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Saves everything onCreate reads back: the pending fetch, dialog text and scroll, refresh
     * flags, the expandable flag and the status text.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (gettingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll is read from the live view only while the dialog shows. Otherwise no scroll
        // is saved and onCreate reads 0.
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);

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
        outState.putBoolean("NeedRefreshAction", needRefresh);

        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * The request code is the sound type chosen earlier. Only a grant of the first permission
     * applies the sound. An empty result array, as when the request is interrupted, does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case FILE_PERMISSION_SET_RINGTONE: {
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    }
                }
                break;
            }
            case FILE_PERMISSION_SET_NOTIFICATION: {
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    }
                }
                break;
            }
            case FILE_PERMISSION_SET_ALARM: {
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    }
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // The pending fields are cleared after every result, granted or not.
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Code 50 is the return from the write-settings screen opened by requestWriteSettings. The
     * permission is checked again and resultCode is not used. If granted with a request pending,
     * the flow moves on to the storage step, otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
                    requestStorageForSound(pendingPermissionRequest, pendingTrackIndex);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onPause() {
        // Saves list position and playback state on every pause, so a later refreshList can
        // restore the scroll.
        super.onPause();

        savePlaybackState();

        configurationChanging = false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Binds the player service once per start, registers the three receivers and syncs the
     * controls from the service. The sync does something only when the service is already
     * connected.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Restore player type preference from last run
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // serviceBindRequested blocks a second bind while the first is still pending.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;

            // BIND_AUTO_CREATE creates the service if needed. playerConnection then fills
            // audioService.
            Intent intent = new Intent("net.mivorio.dev622020.app687577.audio.action.START", null, this, AudioService.class);

            intent.putExtra("net.mivorio.dev622020.app687577.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            // Player broadcasts only. AudioServiceReceiver ignores them unless the service is on
            // this playlist.
            IntentFilter filter = new IntentFilter("net.mivorio.dev622020.app687577.broadcast.STATE_CHANGED");

            filter.addAction("net.mivorio.dev622020.app687577.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev622020.app687577.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev622020.app687577.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev622020.app687577.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null) {
                registerReceiver(audioReceiver, filter);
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
            IntentFilter filter = new IntentFilter("net.mivorio.dev622020.app687577.Radio192011.PlaylistManager.broadcast.PLAYLIST_LOADED");

            filter.addAction("net.mivorio.dev622020.app687577.Radio192011.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev622020.app687577.Radio192011.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev622020.app687577.Radio192011.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev622020.app687577.Radio192011.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        syncPlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, then
     * releases everything onStart acquired. Views are dropped and timers stopped so no callback
     * touches them while stopped, and the time view is left visible.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Radio192011_PlaylistManager.isSavingOrExpanding(this)) {
            // Save the playlist to reduce expansion time when this screen is shown again
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Also unbinds when the bind was only requested, since bindService has already been called
        // and must be paired with unbindService.
        if (serviceBound || serviceBindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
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

        // Drop references to layout views
        trackTitleView = null;
        progressBar = null;

        // Stopping the blink here can leave the time invisible, so it is made visible again below.
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressRunnable);
            currentTimeView.setVisibility(View.VISIBLE);
        }

        // Collapses the toolbar progress and clears any deferred request.
        hideRefreshProgress();
    }

    /**
     * For expandable playlists, reacts to what the manager finished while the screen was stopped.
     * After an expansion the playlist is expanded again from resources, and after a save it is
     * reloaded with the 24-hour age limit.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus playlistStatus = Radio192011_PlaylistManager.getStatus(this);

            if (playlistStatus == PlaylistStatus.EXPANDED) {
                loadPlaylistFromResources();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Cancels any track-info fetch and drops the service reference. Unbinding already happened
        // in onStop.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        gettingTrackItem = null;
        audioService = null;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configurationChanging = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Expands the refresh item's action view as progress, or defers it through
     * startProgressWhenReady while the menu is not built.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Safe to call with no menu, and it always cancels a deferred request.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressWhenReady = false;
    }

    /**
     * Starts a full expansion in the playlist manager. A builder playlist with this screen's
     * folder and modes is handed over statically, the resource array ids travel in the intent, and
     * the manager is asked to save the result to the JSON file. PLAYLIST_EXPANDED or ERROR later
     * hides the progress shown here.
     */
    private void loadPlaylistFromResources() {
        Intent intent = new Intent("net.mivorio.dev622020.app687577.Radio192011.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio192011_PlaylistManager.class);

        // Create an expandable playlist from resources
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

        builder.path = "Radio192011/radio_playlist_687577_622020_192011";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = this.getClass().getName();

        Playlist notAqueeez = builder.build();

        // Set before the intent is sent, as in savePlaylist.
        Radio192011_PlaylistManager.setCurrentPlaylist(notAqueeez);

        intent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio192011_track_files);
        intent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio192011_track_titles);
        intent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio192011_track_descriptions);
        intent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio192011_track_types);
        intent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.FILENAME",
                "Radio192011_playlist.json");

        // Saving right after expansion lets a later loadPlaylist find the file.
        intent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        showRefreshProgress();
    }

    /**
     * Shuffle mode from the local playlist, else from the service, else SEQUENTIAL.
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
     * Applies the mode to the local and the service playlists, which may be one object after
     * connect. It stores the mode's name under PLAYLIST_MODE and toasts a non-empty message. The
     * mode must not be null, since mode.name() is called.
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

        SharedPreferences prefs = getSharedPreferences("net.mivorio.dev622020.app687577.AudioActivity", MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();

            if (ed != null) {
                ed.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously on the calling thread.
                ed.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Same pattern as setPlaylistMode: the service, the local playlist and the REPEAT_MODE
     * preference all get the new mode, and a non-empty message is toasted.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getSharedPreferences("net.mivorio.dev622020.app687577.AudioActivity", MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();

            if (ed != null) {
                ed.putString("REPEAT_MODE", mode.name());
                ed.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Stores the first fully visible row as listIndex, 0 when there is none such as for an empty
     * list, plus the playlist's playback state name and current index. Nothing is saved before the
     * layout manager exists.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int lastTrackIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (lastTrackIndex == RecyclerView.NO_POSITION) {
                lastTrackIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();

                if (ed != null) {
                    ed.putInt("listIndex", lastTrackIndex);

                    if (playlist != null) {
                        ed.putString("playerState", playlist.playbackState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    ed.commit();
                }
            }
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio192011_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Reuses one Toast. The first call creates it, later calls only change its text and show it
     * again. Null or empty messages are ignored.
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

    /**
     * Refreshes title, time and buttons from the service, but only while it is on this playlist.
     * The title is written only when trackTitleView is null, as after playTrack or onStop. While
     * playing, the one-second poll is restarted.
     */
    private void syncPlaybackUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getPosition();

                // -1 means the service has no position yet, and 0:00 is shown.
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        // Removing first ensures only one poll loop runs.
                        currentTimeView.removeCallbacks(progressRunnable);
                        currentTimeView.postDelayed(progressRunnable, 1000);
                    }
                }
            } else {
                setTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Each tick toggles the time view between visible and invisible, so the elapsed time flashes
     * while paused.
     */
    private RepeatingTask blinkTimer = new RepeatingTask(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkOn = !blinkOn;
            }
        }
    });

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Stops the flashing and leaves the time visible.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Looks up the seek bar if it was dropped, then zeroes it and the time text.
     */
    private void resetProgress() {
        if (progressBar == null) {
            progressBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (progressBar != null) {
            progressBar.setProgress(0);
        }

        setTimeText("0:00");
    }

    /**
     * Polls the service position and reschedules itself every 1000 ms while the service is
     * playing, so the loop ends by itself when playback stops. It posts on the seek bar when
     * present, else on the time view. A -1 position shows 0:00.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }

            if (progressBar != null) {
                int position = audioService.getPosition();

                if (position != -1) {
                    progressBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    progressBar.setProgress(position);
                    setTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    progressBar.postDelayed(progressRunnable, 1000);
                }
            } else {
                // Update the time only
                int position = audioService.getPosition();

                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };

    /**
     * Shows pause when this playlist is playing and play otherwise, so the two are never visible
     * together. Example: another playlist playing gives playing true but playingThis false, so
     * play shows.
     */
    private void updatePlayPauseButtons(boolean playing) {
        final boolean playingThis = playing && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (playingThis) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (playingThis) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only when the cache service is bound, the URL is non-empty and a file exists at its
     * cache path.
     */
    private boolean isCachedFile(String url) {
        return cacheService != null && url != null && url.length() > 0
                && new File(cacheService.getPath(url)).exists();
    }

    private void setTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Records the text in statusText even if the view is missing, so it can be saved and shown
     * again later.
     */
    private void setTrackTitle(String text) {
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Picks the controls' color. -1 reads it from the toolbar theme attribute and keeps the old
     * value if the attribute is missing. Any other value is used as given. SRC_IN tints only the
     * buttons' drawn shapes.
     */
    private void applyThemeColor(int color) {
        // -1 means: take the color from the toolbar theme
        if (color == -1) {
            int themeAttr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);

            if (themeAttr != 0) {
                themeColor = ThemeUtils.getColor(ThemeUtils.getThemeStyle(this, themeAttr));
            }
        } else {
            themeColor = color;
        }

        // The accent starts as themeColor and is derived from the toolbar theme when that
        // attribute exists.
        toolbarAccent = themeColor;

        int themeAttr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);

        if (themeAttr != 0) {
            toolbarAccent = ThemeUtils.getAccentColor(ThemeUtils.getThemeStyle(this, themeAttr), themeColor);
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);

        if (playButton != null) {
            playButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView) findViewById(R.id.pause);

        if (pauseButton != null) {
            pauseButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);

        if (trackTitle != null) {
            trackTitle.setTextColor(themeColor);
        }

        TextView time = (TextView) findViewById(R.id.time_current);

        if (time != null) {
            time.setTextColor(themeColor);
        }

        ImageView stopButton = (ImageView) findViewById(R.id.stop);

        if (stopButton != null) {
            stopButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * A swatch of -1 leaves the controls' background alone. The body text color always goes to
     * applyThemeColor, where -1 again falls back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int bodyTextColor) {
        if (color != -1) {
            toolbarColor = color;

            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);

            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColor(bodyTextColor);
    }

    /**
     * Moves the playlist cursor even when nothing can be played, then starts the service on that
     * index only if the adapter has an item there and the service is connected.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

        if ((adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, Radio192011.this, audioService.getClass());

            intent.putExtra("net.mivorio.dev622020.app687577.extra.TRACK_INDEX", trackIndex);

            startService(intent);

            // Clearing the view makes syncPlaybackUi write the new track's title.
            trackTitleView = null;

            // Without a binding, a bind is requested and onServiceConnected syncs the UI.
            // Otherwise the UI is synced now.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                syncPlaybackUi();
            }
        }
    }

    /**
     * Formats a share line: the title, then artist, album and year in brackets joined by commas,
     * then the URI if shareable. With no title it is the URI alone. The result always goes through
     * listening_to. Example: "T", artist "A", year "Y", URI "u" gives listening_to("T (A, Y) u").
     */
    private String describeItem(AudioItem track) {
        String result = "";

        if (track != null) {
            if (track.title != null && track.title.length() > 0) {
                result = track.title;

                String artist = track.artist;
                String album = track.album;
                String year = track.year;

                boolean showArtist = (artist != null && artist.length() > 0);
                boolean showAlbum = (album != null && album.length() > 0);
                boolean showYear = (year != null && year.length() > 0);

                if (showArtist || showAlbum || showYear) {
                    result += " (";
                    if (showArtist) {
                        result += artist;

                        if (showAlbum) {
                            result += ", " + album;
                        }
                        if (showYear) {
                            result += ", " + year;
                        }
                    } else if (showAlbum) {
                        result += album;

                        if (showYear) {
                            result += ", " + year;
                        }
                    } else if (showYear) {
                        result += year;
                    }

                    result += ")";
                }

                if (track.hasShareableUri()) {
                    String uri = track.uri;

                    if (result.length() > 0) {
                        result += ' ';
                    }

                    result += uri;
                }
            } else if (track.uri != null && track.uri.length() > 0) {
                result = track.uri;
            }
        }

        return getString(R.string.listening_to, result);
    }

    // Brings the playlist loaded by the playlist manager in line with the one the service is playing
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Carries the service's current track and state over to a freshly loaded playlist before
        // the service gets it. If the service holds a different list by isSamePlaylist, it returns
        // early and the service keeps its own list.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.prepare();

                // When the service's playlist equals the current one, the index step is skipped
                // and only the playback state is copied.
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    int newIndex = servicePlaylist.getCurrentIndex();

                    // Example: the service index is 4 but its item now sits at 6 in the new list,
                    // so indexOf finds 6. If that fails, the URI match is tried. -1 leaves the new
                    // playlist's index unchanged.
                    if (newIndex == -1
                            || !AudioItem.areSame(servicePlaylist.getItem(newIndex), audioService.getCurrentItem())) {
                        AudioItem serviceTrack = audioService.getCurrentItem();

                        if (serviceTrack != null) {
                            newIndex = newPlaylist.indexOf(serviceTrack);

                            if (newIndex == -1) {
                                newIndex = newPlaylist.indexOfUri(serviceTrack.uri);
                            }
                        } else {
                            newIndex = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(newIndex)) {
                        newPlaylist.setCurrentIndex(newIndex);
                    }
                }

                // The loaded playlist takes the service's live state, so list rows show what is
                // really playing.
                newPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * On connect, takes the service from the binder, syncs the controls and starts the blink if
     * paused on this playlist. It then reconciles playlists: a matching non-empty service playlist
     * replaces the local one so both share one object, and an empty or missing one gets this
     * screen's playlist.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            syncPlaybackUi();

            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;

                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        // The adapter must follow the swap, or rows would show the old object's
                        // state.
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

                // Plays track 0 if refreshList ran before the service arrived and left the flag
                // set.
                if (startPlayOnConnect) {
                    playTrack(0);
                    startPlayOnConnect = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Fills cacheService and queues this screen's cache file once connected. On disconnect the
     * pending callback is dropped.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;

            cacheService.queueFile("Radio192011_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            pendingCallback = null;
        }
    };

    /**
     * Second step of setting a sound. Without storage permission it asks the system, first showing
     * a rationale dialog when the platform says one is due. With permission it calls setAsSound at
     * once and clears the pending fields.
     */
    private void requestStorageForSound(int requestType, int trackIndex) {
        this.pendingPermissionRequest = requestType;
        this.pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // The result of ActivityCompat.requestPermissions() arrives in onRequestPermissionsResult()
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // The stored type is the request code, so the result maps
                                        // back to the sound type.
                                        ActivityCompat.requestPermissions(Radio192011.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
                                        break;
                                    }
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default: {
                                        // Cancelled
                                        pendingPermissionRequest = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Cancelled
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // Direct request with no rationale. The answer also arrives in
                // onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestType);
            }
        } else {
            // Permission has already been granted
            switch (requestType) {
                case FILE_PERMISSION_SET_RINGTONE: {
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case FILE_PERMISSION_SET_NOTIFICATION: {
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case FILE_PERMISSION_SET_ALARM: {
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
                default: {
                    break;
                }
            }

            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Hands the track to SetRingtoneService after checking, in order: external storage mounted, a
     * playlist, a valid index, not a live stream, and a phone for ringtones. Each failure shows a
     * toast instead, naming the sound type where it applies.
     */
    private void setAsSound(final int trackIndex, final int type) {
        // Verify that the external storage dir is mounted
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem track = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;

                if (track != null) {
                    if (track.source.isLiveStream()) {
                        final String onNot = getString(R.string.unable_to_set_live_stream, soundTypeName(type));

                        Toast.makeText(this, onNot, Toast.LENGTH_LONG).show();
                    } else if (!isPhoneAvailable() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);

                        // The service gets the item, the playlist folder for locating asset files,
                        // and the RingtoneManager type.
                        intent.putExtra("net.mivorio.dev622020.app687577.SetRingtoneService.AUDIO_ITEM", track);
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
            final String onNot = getString(R.string.unable_to_set_no_external_storage, soundTypeName(type));
            Toast.makeText(this, onNot, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name. Any other type throws
     * IllegalArgumentException, so callers pass only these three.
     */
    private String soundTypeName(int ringtoneType) {
        String buzz;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: {
                buzz = getString(R.string.ringtone);
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                buzz = getString(R.string.notification_sound);
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                buzz = getString(R.string.alarm_sound);
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }

        return buzz;
    }

    /**
     * Applies the manager's results. LOADED and EXPANDED both replace the playlist, keep the
     * user's repeat and shuffle modes, and sync it with the service. LOADED also saves it again
     * and restores the playback UI, while EXPANDED hides the refresh progress. NOT_LOADED starts
     * expansion from resources.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("net.mivorio.dev622020.app687577.Radio192011.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before playlist is replaced, because afterwards the comparison would be
                // against the new list.
                boolean isServicePlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                // These are reset during expansion
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist newPlaylist = Radio192011_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();
                    // Saving right away refreshes the stored file, so later loads within the age
                    // limit find it.
                    savePlaylist();

                    if (isServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    syncPlaybackUi();

                    // A paused track of this playlist keeps blinking after the reload.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("net.mivorio.dev622020.app687577.Radio192011.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No existing playlist or it's expired
                loadPlaylistFromResources();
            } else if ("net.mivorio.dev622020.app687577.Radio192011.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same capture as for LOADED, taken before the playlist is replaced.
                boolean isServicePlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                // These are reset during expansion
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist newPlaylist = Radio192011_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    if (isServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // Hidden even when the manager had no playlist to give.
                hideRefreshProgress();
            } else if ("net.mivorio.dev622020.app687577.Radio192011.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do here
            } else if ("net.mivorio.dev622020.app687577.Radio192011.PlaylistManager.broadcast.ERROR".equals(action)) {
                // STATUS holds a PlaylistStatus name, and only ERROR_EXPANDING needs action.
                // valueOf throws for a name that is not a PlaylistStatus.
                String statusAsString = intent.getStringExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.STATUS");

                if (statusAsString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusAsString);

                    switch (status) {
                        case ERROR_EXPANDING: {
                            // Get rid of the refresh progress on the toolbar
                            hideRefreshProgress();
                            break;
                        }
                        default: {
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

            if ("net.mivorio.dev622020.app687577.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do
            } else if ("net.mivorio.dev622020.app687577.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to do
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Turns player broadcasts into UI updates, ignoring all of them unless the service is on this
     * playlist. STATE_CHANGED switches controls and blinking per state and redraws the list.
     * POSITION_CHANGED moves progress and time, NOW_PLAYING_TEXT_CHANGED updates the title, and
     * ERROR shows the message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("net.mivorio.dev622020.app687577.broadcast.STATE_CHANGED".equals(action)) {
                String newStateValue = intent.getStringExtra("net.mivorio.dev622020.app687577.extra.STATE");
                intent.getIntExtra("net.mivorio.dev622020.app687577.extra.PLAYER_TYPE", 0);

                // valueOf throws for a missing or unknown state string.
                switch (AudioService.PlaybackState.valueOf(newStateValue)) {
                    // A track being prepared shows pause, a zeroed seek bar and 0:00.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        stopBlinking();

                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }

                        setTimeText("0:00");

                        break;
                    }
                    case Stopped: {
                        resetProgress();

                        updatePlayPauseButtons(false);

                        stopBlinking();

                        // The title is blanked on stop unless it already shows no_track.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;
                    }
                    // syncPlaybackUi restarts the one-second progress poll.
                    case Playing: {
                        syncPlaybackUi();
                        updatePlayPauseButtons(true);

                        stopBlinking();

                        break;
                    }
                    // A paused track shows play and a blinking time.
                    case Paused: {
                        updatePlayPauseButtons(false);

                        startBlinking();

                        break;
                    }
                    default:
                        break;
                }

                // Redrawn after every state change, so row icons follow the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("net.mivorio.dev622020.app687577.broadcast.POSITION_CHANGED".equals(action)) {
                if (progressBar != null) {
                    // Missing position extras read as 0, shown as 0:00.
                    int newPosition = intent.getIntExtra("net.mivorio.dev622020.app687577.extra.SEEK_POSITION", 0);

                    progressBar.setProgress(newPosition);
                    setTimeText(TimeFormatter.format(newPosition));
                } else {
                    int newPosition = intent.getIntExtra("net.mivorio.dev622020.app687577.extra.SEEK_POSITION", 0);

                    setTimeText(TimeFormatter.format(newPosition));
                }
            } else if ("net.mivorio.dev622020.app687577.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String newText = intent.getStringExtra("net.mivorio.dev622020.app687577.extra.NOW_PLAYING_TEXT");

                // Empty or missing text becomes no_track. Example: stopped with "Song" shown and
                // new text "X" gives a blank title.
                if (newText != null && newText.length() != 0) {
                    // Blank the title while stopped
                    if (audioService != null
                            && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        newText = "";
                    }
                } else {
                    newText = getString(R.string.no_track);
                }

                setTrackTitle(newText);
            } else if ("net.mivorio.dev622020.app687577.broadcast.TRACK_CHANGED".equals(action)) {
                // The state broadcast updates the UI
            } else if ("net.mivorio.dev622020.app687577.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("net.mivorio.dev622020.app687577.extra.ERROR_MESSAGE");

                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /*
     * Brings the cache state of the playlist's tracks in line with the player.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Owning activity whose playlist, services and list are read. It must be set before
         * execute, since doInBackground dereferences it.
         */
        Radio192011 activity;

        /**
         * Runs off the UI thread and walks every playlist item, stopping early if cancelled. It
         * clears stale completed flags and, when the player is known, starts queued downloads,
         * stops other tracks' playing marks and marks the current track. It returns whether any
         * cache record changed.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean updated;

            if (activity.playlist != null && activity.cacheService != null) {
                final boolean cleanup = CachePreferences.isCacheEnabled();
                final boolean autoDownload = CachePreferences.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    final boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // On another playlist the current track compared is AudioItem.empty().
                    final AudioItem track = samePlaylist
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();
                    final int n = activity.playlist.size();

                    updated = false;

                    for (int i = 0; i < n && !isCancelled(); i++) {
                        final AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String url = item.uri;

                            final boolean isThisTrack = item.isSameAs(track);

                            if (activity.cacheService.contains(url)) {
                                // Verify or correct completed state
                                CacheItem cacheItem = activity.cacheService.getItem(url);

                                // Example: caching enabled and file present keeps completed.
                                // Caching disabled, or the file gone, clears it and sets updated.
                                if (cacheItem.completed && !(cleanup && activity.isCachedFile(url))) {
                                    activity.cacheService.setCompleted(url, false);

                                    updated = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                // With auto-download on, a queued item starts downloading, but
                                // only if it is downloadable and not live.
                                if (autoDownload
                                        && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.source.isLiveStream()) {
                                        activity.cacheService.download(item.uri, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING)
                                        && (!samePlaylist || !isThisTrack)) {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }

                            // The current track's mark follows the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused, and unchanged when stopped.
                            if (samePlaylist && isThisTrack) {
                                // This is the current track of the current playlist
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                        updated = true;
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                        updated = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player, only the completed flags are checked.
                    final int n = activity.playlist.size();

                    updated = false;

                    for (int i = 0; i < n && !isCancelled(); i++) {
                        final AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String url = item.uri;

                            if (activity.cacheService.contains(url)
                                    && activity.cacheService.getItem(url).completed
                                    && !(cleanup && activity.isCachedFile(url))) {
                                activity.cacheService.setCompleted(url, false);

                                updated = true;
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.cacheService;
                }

                updated = false;
            }

            return new Boolean(updated);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the UI thread and redraws the list only if the task was not cancelled and some
         * record changed.
         */
        @Override
        protected final void onPostExecute(Object object) {
            Boolean result = (Boolean) object;

            if (!isCancelled() && result && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
