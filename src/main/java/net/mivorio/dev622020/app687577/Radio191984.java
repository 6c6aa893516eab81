/*
 * Shows a radio playlist in a list with play, pause and stop controls, and drives playback by
 * sending intents to a bound AudioService. Radio191984_PlaylistManager loads, expands and saves
 * the playlist, and answers by broadcast; PlaylistManagerReceiver then swaps in the new list and
 * syncs it with the service. AudioServiceReceiver turns the service's state, position and text
 * broadcasts into seek bar, time, title and button updates, and the blinker flashes the time while
 * paused. A per-track context menu can set a track as a sound, share it, download it or show its
 * info. Setting a sound keeps pendingRequestCode and pendingTrackIndex across the permission
 * screens. Track info goes through a progress dialog that starts a lookup, then an info dialog
 * filled from the trackInfo fields.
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
 * Activity behind the radio screen; it is its own click, track-click and context-menu listener for
 * the controls and the list rows. Binding, receivers and UI refs are set up in onStart and torn
 * down in onStop, so most handlers check for null service and view references.
 */
public class Radio191984 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Dialog id of the filled-in track info dialog; onCreateDialog builds it and onPrepareDialog
     * fills it from the trackInfo fields.
     */
    static final int SHOW_TRACK_INFO_DIALOG = 2;
    /**
     * Dialog id of the spinner shown while track info is looked up; onPrepareDialog starts the
     * lookup when it is shown.
     */
    static final int TRACK_INFO_PROGRESS_DIALOG = 3;

    /**
     * Colour from onToolbarSwatchReady, applied to the controls background; it is only replaced
     * when the swatch colour is not -1.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle; it is saved as "StatusText", put back in onCreate, and
     * compared with the no_track string when playback stops.
     */
    private String statusText;
    /**
     * Taken from the binder in onServiceConnected and cleared in onDestroy; while it is null, the
     * playback buttons and several menu actions do nothing.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private boolean cacheBound;
    /**
     * Set only by cacheConnection; when it is null, the download and delete menu actions start
     * AudioCacheService with an intent instead of calling it.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Background pass that matches cache entries to files and playback; onStop cancels it and
     * drops the reference.
     */
    private CacheStatusTask cacheStatusTask;
    /**
     * Root of the inflated track info layout; onPrepareDialog fills it and onSaveInstanceState
     * reads its scroll offset, so both skip their work while it is null.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog, saved while it is showing and re-applied by a posted
     * scrollTo; a new lookup sets it to 0 so the next dialog starts at the top.
     */
    int trackInfoScrollY;
    /**
     * Texts for the info dialog; each is saved in onSaveInstanceState so the dialog can be filled
     * again after a restart, and onPrepareDialog hides the row of any field that is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; non-null means a lookup is running, and it is saved as
     * "GettingTrackInfo" so onCreate can treat the dialog as still in use.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Running lookup; cancelling the progress dialog or destroying the activity cancels it, and a
     * finished lookup sets it to null.
     */
    Cancellable trackInfoTask;
    /**
     * Declared volatile; hasStatusChanged compares a stream URL with it, and it is saved and
     * restored under its own key.
     */
    volatile String lastStatusHtml;
    /**
     * True when the track types and files from resources call for a playlist that is built by the
     * playlist manager; this decides whether onStop saves and onRestart reloads.
     */
    private boolean playlistExpandable;

    /**
     * When true, the next service connection or playlist refresh starts track 0 and then clears
     * it; onCreate always starts it as false.
     */
    private boolean pendingRefresh;
    /**
     * Set while the activity hands over a non-config instance and set back to false in onPause.
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh entry of the options menu; it is null before the menu exists or when needRefresh
     * removed the entry, and then the spinner request is kept in progressWhenReady.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that the refresh spinner was wanted before the menu item existed;
     * onCreateOptionsMenu starts it, and the value is saved across restarts.
     */
    private boolean progressWhenReady;
    /**
     * Whether the options menu keeps its refresh entry; set when the playlist is expandable, and
     * saved across restarts.
     */
    private boolean needRefresh;

    /**
     * True from showTrackInfo until the info dialog's OK or cancel; onPrepareDialog only fills the
     * dialog while it is set.
     */
    boolean showingTrackInfo;

    /**
     * Context menu group ids: the group picks the action in onContextItemSelected, and the item id
     * of every entry carries the track index.
     */
    private static final int CONTEXT_MENU_RINGTONE = 1;
    private static final int CONTEXT_MENU_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_MENU_ALARM_SOUND = 3;
    private static final int CONTEXT_MENU_SHARE = 4;
    private static final int CONTEXT_MENU_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_DOWNLOAD_AND_LISTEN = 11;
    private static final int CONTEXT_MENU_DOWNLOAD_ONLY = 12;
    private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_PLAY = 14;
    private static final int CONTEXT_MENU_STREAM = 15;
    private static final int CONTEXT_MENU_PAUSE = 16;
    private static final int CONTEXT_MENU_STOP = 17;
    private static final int CONTEXT_MENU_RESET_PROGRESS = 18;
    private static final int CONTEXT_MENU_DELETE = 19;
    private Playlist playlist;
    /**
     * -1 means not yet set; onCreate replaces it with ThemeColors.getThemeId, and share text uses
     * it for the display name.
     */
    int themeColor = -1;
    private static boolean sFirstLaunch = true;
    private CacheLoader ticker;
    private SeekBar seekBar;
    private TextView timeText;
    private TextView titleText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Request codes for the storage permission; each also stands for the kind of sound to set,
     * which setRingtoneWithPermission and onRequestPermissionsResult map to a RingtoneManager
     * type.
     */
    private static final int SET_ALARM_SOUND_PERMISSION = 3;
    private static final int SET_NOTIFICATION_SOUND_PERMISSION = 2;
    private static final int SET_RINGTONE_PERMISSION = 1;
    /**
     * Request code of the system write-settings screen; onActivityResult resumes the pending sound
     * action only for this code.
     */
    private static final int WRITE_SETTINGS_PERMISSIONS_REQUEST = 50;
    /**
     * The sound action and track index saved while permission screens are open; -1 in either means
     * nothing is pending, and every deny, cancel or finished request sets both back to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerMode = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so quick mode toggles replace the text shown instead of
     * queueing a new toast each time.
     */
    private Toast toast = null;
    /**
     * Tint for the control icons and texts, overwritten by applyThemeColors from onCreate and from
     * onToolbarSwatchReady.
     */
    private int textColor = -536870913;
    private int toolbarColorLight = -536870913;
    /**
     * serviceBound is set by onServiceConnected, serviceBinding from the bind call; together they
     * keep onStart and playTrack from binding twice and tell onStop whether to unbind.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Gates on the context menu actions; each flag is checked when the menu is built and again
     * when an entry is chosen, so an entry never acts while its flag is off.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean showShare = true;
    /**
     * Phase of the blinker; each run shows or hides the time text and flips this.
     */
    private boolean blinkVisible = false;
    /**
     * Created when the activity is constructed, so its posts run on the thread that owns the
     * views; the track-info paths use it to move dialog work there.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read in onCreate; -1 until then or when there is no display.
     */
    private int lastRotation = -1;

    /**
     * Builds the long-press menu for one row. Every entry gets the track index as its item id and
     * its action as group id, which onContextItemSelected reads back. A null playlist or an
     * invalid index leaves the menu empty; track info is only offered when the item exists, and
     * otherwise a generic header is used.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_MENU_TRACK_INFO, index, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // A ringtone entry needs both the flag and a phone radio, so devices with
            // PHONE_TYPE_NONE never see it.
            if (ringtoneAllowed && isCellularPhone()) {
                menu.add(CONTEXT_MENU_RINGTONE, index, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(CONTEXT_MENU_NOTIFICATION_SOUND, index, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(CONTEXT_MENU_ALARM_SOUND, index, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(CONTEXT_MENU_SHARE, index, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio191984_activity_title);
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
        return sParentNavigator.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Return from the system write-settings screen: if settings may now be written and an action
     * is pending, it goes on to the storage permission step; if not, the pending action is
     * dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == WRITE_SETTINGS_PERMISSIONS_REQUEST) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control buttons. Play, pause and stop go to the service as start-service intents
     * of its own actions; previous and next go to the service only when it holds this playlist,
     * and otherwise just move the local cursor and redraw the list. The shuffle and repeat
     * indicators step through their modes.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    // Player type 3 is set on the service object and also sent as the PLAYER_TYPE
                    // extra, so both agree for this start.
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Playback starts at the playlist's current index, or 0 when there is no
                    // playlist.
                    int startIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("net.mivorio.dev622020.app687577.extra.TRACK_INDEX", startIndex);
                    intent.putExtra("net.mivorio.dev622020.app687577.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service plays another list or none, the press only changes which row is
                // current here; nothing starts playing.
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPrevAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE from the stored mode, so any mode
                // other than SEQUENTIAL switches to SEQUENTIAL.
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again; with no playlist or a
                // null mode the state counts as OFF, so the first press sets ONE_TRACK.
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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
     * Runs a context menu choice. The item id is the track index from onCreateTrackContextMenu and
     * -1 goes to the superclass; the group id picks the action. Any known group counts as handled
     * even when its checks do nothing; unknown groups return the superclass result.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        boolean handled;
        if (index != -1) {
            switch (item.getGroupId()) {
                case CONTEXT_MENU_RINGTONE:
                    if (ringtoneAllowed) {
                        // Where system settings may already be written, the storage permission
                        // step starts at once; otherwise the user is first sent to the
                        // write-settings screen, and onActivityResult continues from there.
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(SET_RINGTONE_PERMISSION, index);
                            break;
                        }
                        showWriteSettingsPermission(SET_RINGTONE_PERMISSION, index);
                    }
                    break;
                case CONTEXT_MENU_NOTIFICATION_SOUND:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(SET_NOTIFICATION_SOUND_PERMISSION, index);
                            break;
                        }
                        showWriteSettingsPermission(SET_NOTIFICATION_SOUND_PERMISSION, index);
                    }
                    break;
                case CONTEXT_MENU_ALARM_SOUND:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(SET_ALARM_SOUND_PERMISSION, index);
                            break;
                        }
                        showWriteSettingsPermission(SET_ALARM_SOUND_PERMISSION, index);
                    }
                    break;
                case CONTEXT_MENU_SHARE:
                    if (shareAllowed) {
                        Intent intent;
                        if (playlist != null) {
                            AudioItem selected = playlist.getItem(index);
                            if (selected != null) {
                                // Share text comes from describeItem; if it is empty, a
                                // listening-to line with the theme's display name is used instead.
                                String track = describeItem(selected);
                                if (track.length() == 0) {
                                    track = getString(R.string.listening_to,
                                            ThemeColors.getDisplayName(this, themeColor));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, track);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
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
                case CONTEXT_MENU_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(index);
                        if (selected != null) {
                            // The item is stored before the dialog is shown because
                            // onPrepareDialog starts the lookup from pendingTrackInfoItem.
                            pendingTrackInfoItem = selected;
                            showDialog(TRACK_INFO_PROGRESS_DIALOG);
                        }
                    }
                    break;
                case CONTEXT_MENU_DOWNLOAD_AND_LISTEN:
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(index);
                        // Only downloadable items that are not live streams can be downloaded; the
                        // direct call passes true last, where the intent path sets AUTOPLAY true.
                        if (selected != null && selected.isDownloadable() && !selected.source.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(selected.uri, false, true);
                            } else {
                                Intent intent = new Intent("net.mivorio.dev622020.app687577.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("net.mivorio.dev622020.app687577.extra.FROM_URI", selected.uri);
                                intent.putExtra("net.mivorio.dev622020.app687577.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case CONTEXT_MENU_DOWNLOAD_ONLY:
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(index);
                        // Same checks as download-and-listen, with false as the last argument and
                        // AUTOPLAY false in the intent path.
                        if (selected != null && selected.isDownloadable() && !selected.source.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(selected.uri, false, false);
                                break;
                            }
                            Intent intent = new Intent("net.mivorio.dev622020.app687577.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.mivorio.dev622020.app687577.extra.FROM_URI", selected.uri);
                            intent.putExtra("net.mivorio.dev622020.app687577.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                    break;
                case CONTEXT_MENU_CANCEL_DOWNLOAD:
                    // Cancelling needs the bound cache service; with no binding this choice does
                    // nothing.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem selected = playlist.getItem(index);
                        if (selected != null) {
                            audioCacheService.cancelDownload(selected.uri);
                        }
                    }
                    break;
                // Play and stream both go through playTrack, so the service picks how the track is
                // played.
                case CONTEXT_MENU_PLAY:
                    playTrack(index);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                case CONTEXT_MENU_STREAM:
                    playTrack(index);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                case CONTEXT_MENU_PAUSE:
                    // Pause and stop act only when the service holds this same playlist and the
                    // chosen row is its current track; for any other row nothing happens.
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case CONTEXT_MENU_STOP:
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                // For the track the service is on, the player position and the cached progress
                // both go back to 0; for other tracks only the cached progress is reset, and only
                // when the cache service is bound. The list is redrawn only when something was
                // reset.
                case CONTEXT_MENU_RESET_PROGRESS:
                    if (audioService != null && playlist != null) {
                        boolean changed;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.resetPosition();
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(index), 0);
                            }
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(index), 0);
                            changed = true;
                        } else {
                            changed = false;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case CONTEXT_MENU_DELETE:
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(index);
                        if (selected != null) {
                            // A bound cache service deletes the file directly; otherwise the
                            // DELETE action is sent to AudioCacheService with the item's URI.
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(selected.uri);
                                break;
                            }
                            Intent intent = new Intent("net.mivorio.dev622020.app687577.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.mivorio.dev622020.app687577.extra.FROM_URI", selected.uri);
                            startService(intent);
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Sets the pending action first, so the permission dialogs and result callbacks know which
     * track and sound kind to use. Without storage permission it either shows the rationale dialog
     * first or asks right away; with permission it sets the sound at once and clears the pending
     * state.
     */
    private void setRingtoneWithPermission(int requestCode, int index) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is read from pendingRequestCode when OK
                                        // is pressed, so onRequestPermissionsResult gets the same
                                        // code that was stored.
                                        ActivityCompat.requestPermissions(Radio191984.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // The request code picks the sound type, e.g. code 2 sets the track as notification
            // sound via RingtoneManager.TYPE_NOTIFICATION; an unknown code sets nothing but still
            // clears the pending state.
            switch (requestCode) {
                case SET_RINGTONE_PERMISSION:
                    setItemAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case SET_NOTIFICATION_SOUND_PERMISSION:
                    setItemAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case SET_ALARM_SOUND_PERMISSION:
                    setItemAsRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Sets up the controls, list and theme, puts back saved dialog and title state, and then gets
     * a playlist. If the playlist manager is idle, an expandable playlist is asked for by load,
     * and a plain one is built from resources and shown at once. If the manager is busy, its
     * broadcast result is awaited and only the spinner is resumed.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Radio191984_activity_title);
        // The controls layout is swapped into the stub; -1 leaves the inflated root with the id
        // from its own layout, and a failed inflate hides the stub.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(-1);
            View mc = stub.inflate();
            if (mc == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Buttons are looked up only when not yet set, and each click goes to onClick.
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
        // themeColor stays -1 only until this first lookup.
        if (themeColor == -1) {
            themeColor = ThemeColors.getThemeId(this);
        }
        boolean showingOrGettingTrackInfo;
        // These keys match those written in onSaveInstanceState; missing keys read as null, false
        // or 0.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastStatusHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A lookup still running at save time counts as showing track info, which picks the
            // max age of the load below.
            showingOrGettingTrackInfo = pendingTrackInfoItem != null ? true : showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription =
                    savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The saved title is put back into the title view before the playlist loads.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            showingOrGettingTrackInfo = false;
        }
        pendingRefresh = false;
        // The manager being idle means no load or expand is in flight, so one can be started here
        // without racing an earlier one.
        if (!Radio191984_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio191984_track_types,
                    R.array.Radio191984_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // Max age is one day: 1000 × 24 × 60 × 60 = 86,400,000 ms; a saved list older than
                // that is not used.
                long maxAge = 1000L * 24 * 60 * 60;
                if (showingTrackInfo || showingOrGettingTrackInfo) {
                    // Showing track info, use old data
                    maxAge = 0L;
                }
                loadPlaylist(maxAge);
            } else {
                // A playlist that does not need expanding is built here from the four resource
                // arrays, with the stored shuffle mode and repeat off.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio191984/radio_playlist_687577_622020_191984";
                Playlist.PlaylistExpander tracks = expander.withResources(this,
                        R.array.Radio191984_track_files,
                        R.array.Radio191984_track_titles,
                        R.array.Radio191984_track_descriptions,
                        R.array.Radio191984_track_types);
                tracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracks.shuffleMode = getPlaylistMode();
                tracks.repeatMode = Playlist.RepeatMode.OFF;
                tracks.ownerClassName = getClass().getName();
                playlist = tracks.build();
                refreshPlaylistView();
            }
        } else {
            // After a restart the saved flags are kept; on a fresh start they are worked out again
            // while the manager's reply is awaited.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio191984_track_types,
                        R.array.Radio191984_track_files);
                needRefresh = playlistExpandable;
            }
            if (Radio191984_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Volume keys change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
        WindowManager wm =
                (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 makes applyThemeColors resolve the text colour from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Creates each dialog once, until removeDialog drops it; onPrepareDialog fills or starts it
     * before each show. OK and cancel on the info dialog both clear showingTrackInfo, so it is not
     * rebuilt after a restart. Cancelling the progress dialog stops the running lookup and removes
     * the dialog, but only when a task is set.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        ProgressDialog progressDialog;
        switch (id) {
            case SHOW_TRACK_INFO_DIALOG:
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(
                                    DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case TRACK_INFO_PROGRESS_DIALOG:
                progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(TRACK_INFO_PROGRESS_DIALOG);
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
     * Share is forced into the action bar when shown; refresh is kept only when needRefresh. A
     * spinner asked for before the menu existed starts here, now that refreshMenuItem is set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (showShare) {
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
            if (progressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Cancels a running lookup and drops the service reference, so late callbacks find no task and
     * no service.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
    }

    /**
     * Share builds its text from the service's now-playing text and shareable URI when the service
     * has a track, otherwise from the current local item, and falls back to the theme name.
     * Example: now-playing "Tune" with shareable URI "u" gives listening_to("Tune") + " u".
     * Refresh saves the scroll spot and expands the playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch(item.getItemId()) {
            case R.id.share:
                String track = "";
                if (audioService != null &&
                        audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    // The no_track placeholder is not shared as a title.
                    if (trackTitle != null && trackTitle.length() > 0 &&
                            !trackTitle.equals(getString(R.string.no_track))) {
                        track = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null && item1.hasShareableUri()) {
                        if (track.length() > 0) {
                            track += " ";
                        }
                        track += item1.uri;
                    }
                } else if (playlist != null &&
                        playlist.getCurrentIndex() != -1) {
                    track = describeItem(playlist.getCurrentItem());
                }
                if (track.length() == 0) {
                    track = getString(R.string.listening_to,
                            ThemeColors.getDisplayName(this, themeColor));
                }
                Intent i = new Intent(Intent.ACTION_SEND);
                i.setType("text/plain");
                i.putExtra(Intent.EXTRA_TEXT, track);
                startActivity(i);
                handled = true;
                break;
            case R.id.refresh:
                savePlaylistPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            // The shuffle entries leave handled false, so the superclass also sees them.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                // Repeat entries act only with a playlist; otherwise they go to the superclass.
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
            // This entry only shows a toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            default:
                break;
        }
        return handled ? true : super.onOptionsItemSelected(item);
    }

    /**
     * Saves the list position and playback state each time the screen leaves the front.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaylistPosition();
        retainingInstance = false;
    }

    /**
     * For the info dialog, each field's heading, line and text are shown only when the field is
     * non-empty, and the title falls back to track_has_no_title. For the progress dialog, the
     * lookup is picked by item type: live streams use the stream status task, assets a task
     * reading the asset's file descriptor, and anything else a remote task on the URI.
     */
    @Override
    protected void onPrepareDialog(int id,
                                   Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == SHOW_TRACK_INFO_DIALOG) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(
                        R.id.title_text);
                if (titleText != null) {
                    if (trackInfoTitle != null &&
                            trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(
                                R.string.track_has_no_title));
                    }
                }
                View artistHeading = trackInfoView.findViewById(
                        R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(
                        R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(
                        R.id.artist_text);
                if (trackInfoArtist != null &&
                        trackInfoArtist.length() > 0) {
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
                View albumHeading = trackInfoView.findViewById(
                        R.id.album_heading);
                View albumLine = trackInfoView.findViewById(
                        R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(
                        R.id.album_text);
                if (trackInfoAlbum != null &&
                        trackInfoAlbum.length() > 0) {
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
                View yearHeading = trackInfoView.findViewById(
                        R.id.year_heading);
                View yearLine = trackInfoView.findViewById(
                        R.id.year_line);
                TextView trackYear = (TextView)trackInfoView.findViewById(
                        R.id.year_text);
                if (trackInfoYear != null &&
                        trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (trackYear != null) {
                        trackYear.setText(trackInfoYear);
                        trackYear.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (trackYear != null) {
                        trackYear.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(
                        R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(
                        R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(
                        R.id.shoutcast_text);
                if (trackInfoShoutcast != null &&
                        trackInfoShoutcast.length() > 0) {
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
                View descriptionHeading = trackInfoView.findViewById(
                        R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(
                        R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(
                        R.id.description_text);
                if (trackInfoDescription != null &&
                        trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the description text has been laid
                        // out; scrolling sooner could be clamped to a shorter view.
                        final ScrollView scrollView =
                                (ScrollView)trackInfoView.findViewById(R.id.scrollview);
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
        } else if (id == TRACK_INFO_PROGRESS_DIALOG) {
            final AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                if (item.source.isLiveStream()) {
                    // A live stream whose URL does not differ from lastStatusHtml skips the
                    // network lookup and goes straight to the dialog with empty status info.
                    if (hasStatusChanged(item.uri)) {
                        pendingTrackInfoItem = item;
                        Radio191984_ShoutcastCallback callback =
                                new Radio191984_ShoutcastCallback(
                                        this, item);
                        ShoutcastInfoTask task = new ShoutcastInfoTask(callback);
                        trackInfoTask = task;
                        String[] params = {
                                item.uri,
                        };
                        // The task's callback gets the activity and item, and goes back through
                        // showTrackInfo or the helper methods below when done.
                        task.execute(params);
                    } else {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                } else {
                    pendingTrackInfoItem = item;
                    Radio191984_TrackInfoCallback callback
                            = new Radio191984_TrackInfoCallback(this, item);
                    if (item.isAsset()) {
                        AssetTrackInfoTask task = new AssetTrackInfoTask(callback);
                        trackInfoTask = task;
                        try {
                            String assetPath = item.uri;
                            // Asset paths are relative to the playlist folder; e.g. folder "radio"
                            // and URI "a.mp3" open "radio/a.mp3", while a null or empty folder
                            // leaves the URI as is.
                            String audioFolder = playlist != null ? playlist.folder : null;
                            if (audioFolder != null &&
                                    !"".equals(audioFolder)) {
                                assetPath = audioFolder + "/" + assetPath;
                            }
                            AssetFileDescriptor afd =
                                    getAssets().openFd(assetPath);
                            AssetFileDescriptor[] params = {
                                    afd,
                            };
                            task.execute(params);
                        } catch (IOException ex) {
                            // An asset that cannot be opened still ends in the track info dialog,
                            // with the item's own title and description. The swap is posted, so it
                            // runs after this onPrepareDialog call has returned.
                            ex.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Radio191984_ShowTrackInfoRunnable(this, item));
                            }
                        }
                    } else {
                        RemoteTrackInfoTask task = new RemoteTrackInfoTask(callback);
                        trackInfoTask = task;
                        String[] params = {
                                item.uri,
                        };
                        task.execute(params);
                    }
                }
            } else if (handler != null) {
                // No item to look up: the progress dialog goes with a message.
                handler.post(new Radio191984_TrackInfoFailedRunnable(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Maps the request code back to a sound type and sets it only when the first result is
     * granted; an empty result or a denial sets nothing. Unknown codes go to the superclass, and
     * the pending state is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case SET_RINGTONE_PERMISSION:
                if (grantResults.length > 0 &&
                        grantResults[0] ==
                                PackageManager.PERMISSION_GRANTED) {
                    setItemAsRingtone(pendingTrackIndex,
                            RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case SET_NOTIFICATION_SOUND_PERMISSION:
                if (grantResults.length > 0 &&
                        grantResults[0] ==
                                PackageManager.PERMISSION_GRANTED) {
                    setItemAsRingtone(pendingTrackIndex,
                            RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case SET_ALARM_SOUND_PERMISSION:
                if (grantResults.length > 0 &&
                        grantResults[0] ==
                                PackageManager.PERMISSION_GRANTED) {
                    setItemAsRingtone(pendingTrackIndex,
                            RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Only expandable playlists are refreshed here: the ads refresh, and by the manager's stored
     * status an EXPANDED list is expanded again and a SAVED one is reloaded with a one-day max
     * age. Any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio191984_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(1000L * 24 * 60 * 60);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that the activity is handing over state for a configuration change; onPause clears it.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes everything onCreate reads back. The scroll offset is stored only while the info
     * dialog is shown and its view exists; otherwise the key is left out and onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo",
                    pendingTrackInfoItem);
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
        outState.putString("TrackInfoShoutcast",
                trackInfoShoutcast);
        outState.putString("TrackInfoDescription",
                trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady",
                progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable",
                playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Reads the default play mode, binds to the service once, and registers the three receivers.
     * Each receiver is registered only while its field is null and is nulled again in onStop, so
     * each start and stop pair registers exactly once. The UI is then refreshed from whatever
     * service is already bound.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerMode = PodcastPreferences.getDefaultPlayMode(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent bindIntent = new Intent("net.mivorio.dev622020.app687577.audio.action.START", null, this,
                    AudioService.class);
            bindIntent.putExtra("net.mivorio.dev622020.app687577.extra.PLAYER_TYPE", 3);
            // The bind intent carries the START action and player type 3; BIND_AUTO_CREATE creates
            // the service if it is not running.
            bindService(bindIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "net.mivorio.dev622020.app687577.broadcast.STATE_CHANGED");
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
            IntentFilter filter = new IntentFilter(
                    "net.mivorio.dev622020.app687577.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev622020.app687577.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "net.mivorio.dev622020.app687577.Radio191984.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev622020.app687577.Radio191984.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev622020.app687577.Radio191984.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev622020.app687577.Radio191984.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev622020.app687577.Radio191984.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }
        updatePlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, then stops
     * the cache pass, unbinds, and unregisters all receivers. Time updates and blinking stop with
     * the time left visible, and the title and seek bar refs are dropped so they are looked up
     * again on the next start.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable &&
                !Radio191984_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheStatusTask != null) {
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }
        if (serviceBound || serviceBinding) {
            // Unbinding also covers a bind still in flight, so no late connection holds the
            // service after stop.
            unbindService(playbackConnection);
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
        // onServiceConnected starts the blinking again after the next bind if still paused.
        if (blinker != null) {
            blinker.stop();
        }
        if (timeText != null) {
            timeText.removeCallbacks(progressRunnable);
            timeText.setVisibility(View.VISIBLE);
        }

        // Clearing titleText makes updatePlaybackUi set the title again from the service on the
        // next start.
        titleText = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * A swatch colour of -1 leaves the controls background as it is; the text colour goes to
     * applyThemeColors, where -1 means resolve it from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(
            int color, int textColor) {
        if (color != -1) {
            toolbarColor = color;
            LinearLayout controls =
                    (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * The screen layout is set here and found through findViewById by onCreate and later calls.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the share text for one item. Example: title "Song", artist "A" and year "1999" give
     * "Song (A, 1999)". Album and year join with ", " in that order, and the URL follows after a
     * space when item.hasShareableUri().
     */
    private String describeItem(AudioItem item) {
        String trackTitle;
        if (item != null) {
            trackTitle = item.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String trackArtist = item.artist;
                String albumName = item.album;
                String trackYear = item.year;
                boolean hasArtist = trackArtist != null && trackArtist.length() > 0;
                boolean hasAlbum = albumName != null && albumName.length() > 0;
                boolean hasYear = trackYear != null && trackYear.length() > 0;
                // Extras go in brackets after the title, joined with ", " in the order artist,
                // album, year; with none of them no brackets are added.
                if (hasArtist || hasAlbum || hasYear) {
                    trackTitle += " (";
                    if (hasArtist) {
                        trackTitle += trackArtist;
                        if (hasAlbum) {
                            trackTitle += ", " + albumName;
                        }
                        if (hasYear) {
                            trackTitle += ", " + trackYear;
                        }
                    } else if (hasAlbum) {
                        trackTitle += albumName;
                        if (hasYear) {
                            trackTitle += ", " + trackYear;
                        }
                    } else if (hasYear) {
                        trackTitle += trackYear;
                    }
                    trackTitle += ")";
                }
                if (item.hasShareableUri()) {
                    if (trackTitle.length() > 0) {
                        trackTitle += " ";
                    }
                    trackTitle += item.uri;
                }
            } else {
                // Without a title, the URL alone is used, or empty text when the URL is null or
                // empty.
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    trackTitle = item.uri;
                } else {
                    trackTitle = "";
                }
            }
        } else {
            trackTitle = "";
        }
        // Every path, even the empty one, is wrapped in the listening_to string.
        String track = getString(R.string.listening_to, trackTitle);
        return track;
    }

    /**
     * Listens for the sound service's set and error broadcasts; neither currently changes anything
     * on screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev622020.app687577.SetRingtoneService.RINGTONE_SET".equals(
                    action)) {
                // Nothing to do here
            } else if ("net.mivorio.dev622020.app687577.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles the playlist manager's replies. Loaded and expanded playlists are given the current
     * repeat mode and the stored shuffle mode before they replace the current one.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev622020.app687577.Radio191984.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(
                    action)) {
                // Computed before the playlist is replaced, since it compares the service's list
                // with the old one; the service is only given the new list when it held the old
                // one or none.
                boolean syncPlayer = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loaded = Radio191984_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    // The freshly loaded list is saved again through the manager, so the stored
                    // copy carries the carried-over modes.
                    savePlaylist();
                    if (syncPlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    // If the service is paused on this playlist, the time text starts blinking
                    // again after the swap.
                    if (audioService != null &&
                            isPlayingCurrentPlaylist() &&
                            audioService.getState() ==
                                    AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("net.mivorio.dev622020.app687577.Radio191984.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(
                    action)) {
                // A failed load falls back to expanding the playlist from resources.
                expandPlaylist();
            } else if ("net.mivorio.dev622020.app687577.Radio191984.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(
                    action)) {
                // Same swap as for a load, without a save; the spinner stops whether or not a
                // playlist came back.
                boolean syncPlayer = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist expanded = Radio191984_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    if (syncPlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshAnimation();
            } else if (!"net.mivorio.dev622020.app687577.Radio191984.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(
                    action)
                    && "net.mivorio.dev622020.app687577.Radio191984.PlaylistManager.broadcast.ERROR".equals(
                    action)) {
                String status = intent.getStringExtra(
                        "net.mivorio.dev622020.app687577.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus =
                            PlaylistStatus.valueOf(status);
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
     * Turns playback broadcasts into UI updates, but only while the service holds this playlist;
     * broadcasts about other lists are ignored. The state name in the extra is turned into a
     * PlaybackState by valueOf, and after any state change the list is redrawn.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingCurrentPlaylist()) {
                if ("net.mivorio.dev622020.app687577.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("net.mivorio.dev622020.app687577.extra.STATE");
                    AudioService.PlaybackState audioPlaybackState = AudioService.PlaybackState.valueOf(stateName);
                    switch (audioPlaybackState) {
                        // Preparing shows the new title, the pause button, a steady time text and
                        // a seek bar and time at 0:00.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (blinker != null && timeText != null) {
                                blinker.stop();
                                timeText.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;

                        case Playing:
                            updatePlaybackUi();
                            updatePlayPauseButtons(true);
                            if (blinker != null && timeText != null) {
                                blinker.stop();
                                timeText.setVisibility(View.VISIBLE);
                            }
                            break;

                        // Paused shows the play button and starts the time text blinking.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinker != null) {
                                blinker.start();
                            }
                            break;

                        case Stopped:
                            resetProgress();
                            updatePlayPauseButtons(false);
                            if (blinker != null && timeText != null) {
                                blinker.stop();
                                timeText.setVisibility(View.VISIBLE);
                            }
                            // Stopped clears the title unless it already shows the no_track
                            // placeholder.
                            if (statusText != null &&
                                    !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;

                        default:
                            break;
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("net.mivorio.dev622020.app687577.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // Position is in the unit the seek bar and TimeFormatter both take, and 0
                        // when the extra is missing; without a seek bar only the time text
                        // changes.
                        int position = intent.getIntExtra(
                                "net.mivorio.dev622020.app687577.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        int position = intent.getIntExtra(
                                "net.mivorio.dev622020.app687577.extra.SEEK_POSITION", 0);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("net.mivorio.dev622020.app687577.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String trackTitle = intent.getStringExtra(
                            "net.mivorio.dev622020.app687577.extra.NOW_PLAYING_TEXT");
                    // Empty text shows the no_track placeholder; new text while the service is
                    // stopped blanks the title unless it already shows that placeholder.
                    if (trackTitle == null || trackTitle.length() == 0) {
                        trackTitle = getString(R.string.no_track);
                    } else if (audioService != null &&
                            audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        trackTitle = "";
                    }
                    setTrackTitle(trackTitle);
                } else if (!"net.mivorio.dev622020.app687577.broadcast.TRACK_CHANGED".equals(action)
                        && "net.mivorio.dev622020.app687577.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("net.mivorio.dev622020.app687577.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Background pass over the playlist that brings cache entries into line with the files on disk
     * and with what the service is playing. It returns a Boolean telling whether any entry
     * changed, and onPostExecute redraws the list only then. The loops stop early once the task is
     * cancelled.
     */
    final class CacheStatusTask
            extends AsyncTask {
        Radio191984 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed;
            // Needs both the playlist and the cache service; without them nothing changes.
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean deleteEnabled =
                        CachePreferences.isCacheEnabled();
                boolean autoDownloadEnabled =
                        CachePreferences.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isPlayingCurrent =
                            activity.playlist.isSamePlaylist(
                                    activity.audioService.getPlaylist());
                    AudioItem currentItem = isPlayingCurrent ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            if (activity.audioCacheService.contains(url)) {
                                CacheItem download =
                                        activity.audioCacheService.getItem(url);
                                if (download.completed) {
                                    // A completed entry stays completed only when deleteEnabled is
                                    // true and its file exists; in every other case it is marked
                                    // not completed.
                                    boolean feverFile = false;
                                    if (deleteEnabled) {
                                        feverFile = activity.hasCachedFile(url);
                                    }
                                    if (!feverFile) {
                                        activity.audioCacheService.setCompleted(url, false);
                                        changed = true;
                                    }
                                }
                                CacheItem.CacheState status = download.state;
                                // Queued entries are downloaded without autoplay when auto
                                // download is on, for downloadable non-live items.
                                if (autoDownloadEnabled &&
                                        status == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() &&
                                            !item.source.isLiveStream()) {
                                        activity.audioCacheService.download(
                                                item.uri, false, false);
                                    }
                                } else if (status == CacheItem.CacheState.PLAYING ||
                                        status == CacheItem.CacheState.STREAMING) {
                                    if (!isPlayingCurrent || !isCurrent) {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The service's current track gets STREAMING, PLAYING or PAUSED from
                            // the live player state; a stopped player leaves the entry as it is.
                            if (isPlayingCurrent && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // With no service, only the completed-file check runs, with the same rule as
                    // above.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.audioCacheService.contains(url)
                                    && activity.audioCacheService.getItem(url).completed
                                    && !(deleteEnabled && activity.hasCachedFile(url))) {
                                activity.audioCacheService.setCompleted(url, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                changed = false;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {}

        /**
         * Redraws only when not cancelled, something changed and the list view still exists.
         */
        @Override
        protected final void onPostExecute(Object statusChanged) {
            if (!isCancelled() &&
                    ((Boolean) statusChanged).booleanValue() &&
                    activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Receiver whose onReceive does nothing.
     */
    public class AudioCacheServiceReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Shared by every instance; isParentReachable asks it whether the "material" parent can be
     * reached.
     */
    private static MivorioActivity.ActivityHelper sParentNavigator = new MivorioActivity.ActivityHelper();

    /**
     * On connect the service comes from the binder's reference. If the service has no playlist or
     * an empty one, it is given this one with autoplay off. If it holds the same playlist, the
     * activity adopts the service's instance so both share one current index and state, and the
     * adapter is pointed at it. A pending refresh then starts track 0.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            ServiceBinder bind = (ServiceBinder)binder;
            audioService = (AudioService)bind.serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();
            // A paused service on this playlist starts the blinker again, since onStop stopped it.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                AudioService.PlaybackState state = audioService.getState();
                if (state == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                if (pendingRefresh) {
                    playTrack(0);
                    pendingRefresh = false;
                }
            }
        }

        // Only the bound flag is cleared; audioService keeps its last value until onDestroy.
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * On connect the cache service is kept and told to queue the cache file of this screen; on
     * disconnect the flag and ticker are cleared.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            ServiceBinder bind = (ServiceBinder)binder;
            audioCacheService = (AudioCacheService)bind.serviceRef.get();
            cacheBound = true;
            audioCacheService.queueFile("Radio191984_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            ticker = null;
        }
    };

    /**
     * Each run flips the time text between visible and invisible, so it blinks while paused; stop
     * callers set it back to VISIBLE themselves.
     */
    private RepeatingTask blinker = new RepeatingTask(new Runnable() {
        @Override
        public final void run() {
            if (timeText != null) {
                if (blinkVisible) {
                    timeText.setVisibility(View.VISIBLE);
                } else {
                    timeText.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Updates seek bar and time from the service and schedules itself again after 1000 ms while
     * the service plays, so updates stop on their own at pause or stop. A position of -1 shows
     * 0:00; without a seek bar the repost goes through the time text.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeText.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Asks the playlist manager to load the saved JSON playlist if it is no older than
     * maxAgeMillis; 0 is passed when track info is showing. The answer comes back as a LOADED or
     * NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("net.mivorio.dev622020.app687577.Radio191984.PlaylistManager.action.LOAD",
                null, this,
                Radio191984_PlaylistManager.class);
        intent.putExtra(
                "net.mivorio.dev622020.app687577.PlaylistManager.extra.FILENAME",
                "Radio191984_playlist.json");
        intent.putExtra(
                "net.mivorio.dev622020.app687577.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(intent);
    }

    /**
     * The same click listener gets OK and cancel and tells them apart by the button id; a
     * back-press cancel goes to the cancel listener.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder =
                new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener).create()
                .show();
    }

    /**
     * Called when a lookup ends. The lookup state is cleared at once, and the dialog swap is
     * posted to the handler. With stream info the title gets the song on a line after a blank one,
     * e.g. item "Station" and song "Tune" give "Station", blank, "Tune". Status, listeners, peak,
     * max and bitrate fill the status field.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                    String newline =
                            System.getProperty("line.separator");
                    // ShoutcastInfo.empty() is compared by reference, so only that exact object
                    // counts as no info.
                    if (info != null && info != ShoutcastInfo.empty()) {
                        String title = "";
                        if (info.getSongTitle().length() > 0) {
                            title = info.getSongTitle();
                        }
                        if (title.length() > 0) {
                            title = item.title + newline + newline + title;
                        } else {
                            title = item.title;
                        }
                        trackInfoTitle = title;
                        // Assemble shoutcast data from server
                        StringBuilder builder = new StringBuilder();
                        if (info.status != 0) {
                            builder.append(getString(
                                    R.string.metadata_status_online));
                        } else {
                            builder.append(getString(
                                    R.string.metadata_status_offline));
                        }
                        builder.append(newline);
                        builder.append(getString(
                                R.string.metadata_current_listeners,
                                info.currentListeners,
                                info.uniqueListeners));
                        builder.append(newline);
                        builder.append(getString(
                                R.string.metadata_peak_listeners,
                                info.peakListeners));
                        builder.append(newline);
                        builder.append(getString(
                                R.string.metadata_max_listeners,
                                info.maxListeners));
                        builder.append(newline);
                        builder.append(getString(
                                R.string.metadata_bitrate,
                                info.bitrate));
                        trackInfoShoutcast = builder.toString();
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are always blank for this screen's lookup, so their
                    // rows are hidden; the description comes from the item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(SHOW_TRACK_INFO_DIALOG);
                    hasStatusChanged(item.uri);
                }
            });
        }
    }

    // Copies the service's playback position and state into a newly loaded playlist
    private void syncServicePlaylist(Playlist newPlaylist) {
        // If the service's list is neither the old nor the new playlist, the method returns early
        // and the service keeps its own list. Otherwise the new list gets the service's current
        // track and playback state and is handed to the service. The index is found by item first,
        // then by URI, and an index that is not valid is not set.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int serviceTrackIndex = servicePlaylist.getCurrentIndex();
                    if (serviceTrackIndex == -1 ||
                            !AudioItem.areSame(
                                    servicePlaylist.getItem(serviceTrackIndex),
                                    audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            serviceTrackIndex = newPlaylist.indexOf(current);
                            if (serviceTrackIndex == -1) {
                                serviceTrackIndex = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            serviceTrackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(serviceTrackIndex)) {
                        newPlaylist.setCurrentIndex(serviceTrackIndex);
                    }
                }
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * True only when the cache service is bound, the URL is non-empty and a file exists at the
     * cache path for that URL.
     */
    private boolean hasCachedFile(String url) {
        return audioCacheService != null && url != null && url.length() > 0
                && new File(audioCacheService.getPath(url)).exists();
    }

    /**
     * Puts seek bar and time back to 0:00, looking up the seek bar if it is not yet known.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Shows pause instead of play only when the player is playing and the service holds this
     * playlist; in every other case play is shown.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean isPlayingCurrent = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlayingCurrent) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlayingCurrent) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True when the URL is non-null and differs from lastStatusHtml; a null URL always gives
     * false.
     */
    private boolean hasStatusChanged(String url) {
        boolean changed =
                url != null && !url.equals(lastStatusHtml);
        return changed;
    }

    /** Called by the track-info helpers: the lookup is over. */
    void clearTrackInfoState() {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
    }

    /** Called by the track-info helpers once the texts are set: the dialog shows them from the top. */
    void refreshTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    /** Called by the track-info helpers before the dialog is shown; nothing to prepare here. */
    void prepareTrackInfoDisplay() {
    }

    /**
     * Sets the mode on the local and the service playlist and stores its name under PLAYLIST_MODE,
     * which getPlaylistMode reads back. commit writes before returning. A toast is shown only for
     * a non-empty message; the options menu passes null.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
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
        SharedPreferences prefs = getSharedPreferences(
                "net.mivorio.dev622020.app687577.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(
                        "PLAYLIST_MODE",
                        mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Applies the mode to the service and the local playlist and stores its name under
     * REPEAT_MODE; the toast rule is the same as for shuffle.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getSharedPreferences(
                "net.mivorio.dev622020.app687577.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE",
                        mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Keeps the pending action and offers the system write-settings screen for this app's package.
     * OK opens it with request code 50 so onActivityResult can continue; cancel, any other button
     * or back clears the pending action.
     */
    private void showWriteSettingsPermission(int requestCode, int index) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;
        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Send user to Settings window
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                String pkg = "package:net.mivorio.dev622020.app687577";
                                intent.setData(Uri.parse(pkg));
                                startActivityForResult(intent, WRITE_SETTINGS_PERMISSIONS_REQUEST);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Empty messages are ignored; one toast is reused with new text each time.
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
     * The time view is looked up once and kept until onStop clears nothing here, so later calls
     * reuse it.
     */
    private void setCurrentTimeText(String time) {
        if (timeText == null) {
            timeText = (TextView) findViewById(R.id.time_current);
        }
        if (timeText != null) {
            timeText.setText(time);
        }
    }

    /**
     * With -1 the text colour comes from the toolbar theme attribute, and keeps its last value
     * when that attribute is not set. The light colour is the theme's accent, derived from the
     * text colour. Play, pause and stop icons are tinted with SRC_IN, and the title and time texts
     * get the text colour.
     */
    private void applyThemeColors(int textColor) {
        if (textColor == -1) {
            int toolColors = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolColors != 0) {
                Context toolbarContext =
                        ThemeUtils.getThemeStyle(this, toolColors);
                this.textColor = ThemeUtils.getColor(toolbarContext);
            }
        } else {
            this.textColor = textColor;
        }
        toolbarColorLight = this.textColor;
        int toolColors = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolColors != 0) {
            Context toolbarContext = ThemeUtils.getThemeStyle(this, toolColors);
            toolbarColorLight = ThemeUtils.getAccentColor(toolbarContext, this.textColor);
        }
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(this.textColor);
        }
        TextView time = (TextView) findViewById(R.id.time_current);
        if (time != null) {
            time.setTextColor(this.textColor);
        }
        ImageView stop = (ImageView) findViewById(R.id.stop);
        if (stop != null) {
            stop.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream, and a ringtone is only set on a phone; each failure shows its own
     * toast. Otherwise SetRingtoneService gets the item, the playlist folder and the sound type.
     */
    private void setItemAsRingtone(int pendingTrackIndex, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(pendingTrackIndex)) {
                    item = playlist.getItem(pendingTrackIndex);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.source.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else if (!isCellularPhone() &&
                            type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("net.mivorio.dev622020.app687577.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("net.mivorio.dev622020.app687577.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("net.mivorio.dev622020.app687577.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Stores the text even when no title view exists, so it can be saved and shown later.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleText == null) {
            titleText = (TextView)findViewById(R.id.track_title);
        }
        if (titleText != null) {
            titleText.setText(title);
        }
    }

    /**
     * Makes the row current, then starts it on the service with autoplay off. It needs both the
     * adapter's item and a bound service; without them only the current index changes. If the
     * service is not bound, it binds with the same intent, and onServiceConnected refreshes the
     * UI.
     */
    private void playTrack(int index) {
        // Prepare playlist
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        // Prepare item
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        AudioItem item = adapter != null ?
                (AudioItem) ((PlaylistAdapter)adapter).getItem(index) : null;

        if (item != null && audioService != null) {
            // Start playing
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("net.mivorio.dev622020.app687577.extra.TRACK_INDEX", index);
            startService(intent);
            // Cleared so updatePlaybackUi, which only sets the title while titleText is null,
            // writes the new track's title.
            titleText = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Negative indexes, such as a row that is no longer in the list, are ignored.
     */
    @Override
    public void onTrackClick(int index) {
        if (index >= 0) {
            playTrack(index);

            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Returns "radio_event".
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display name; any other type throws
     * IllegalArgumentException.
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

    /**
     * Hands the manager a fresh playlist shell with this screen's path and modes, then asks it to
     * fill it from the four resource arrays and save it as JSON afterwards. The spinner starts
     * here and stops on the EXPANDED or ERROR_EXPANDING broadcast.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("net.mivorio.dev622020.app687577.Radio191984.PlaylistManager.action.EXPAND",
                null, getApplicationContext(),
                Radio191984_PlaylistManager.class);
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
            expander.path = "Radio191984/radio_playlist_687577_622020_191984";
            expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
            expander.shuffleMode = getPlaylistMode();
            expander.repeatMode = Playlist.RepeatMode.OFF;
            expander.ownerClassName = getClass().getName();
            Radio191984_PlaylistManager.setCurrentPlaylist(expander.build());
            intent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.FILES_RES_ID",
                    R.array.Radio191984_track_files);
            intent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.TITLES_RES_ID",
                    R.array.Radio191984_track_titles);
            intent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                    R.array.Radio191984_track_descriptions);
            intent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                    R.array.Radio191984_track_types);
        intent.putExtra(
                "net.mivorio.dev622020.app687577.PlaylistManager.extra.FILENAME",
                "Radio191984_playlist.json");
        intent.putExtra(
                "net.mivorio.dev622020.app687577.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter the first time and swaps the playlist in later, then scrolls to the row
     * saved by savePlaylistPosition, 0 if none was saved.
     */
    private void refreshPlaylistView() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this,
                        this, this, playlist,
                        R.layout.audio_list_row_radio191984));
            } else {
                PlaylistAdapter adapter =
                        (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int itemIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(itemIndex);
                }
            }
            if (pendingRefresh &&
                    playlist != null &&
                    audioService != null) {
                boolean isPlayingCurrent =
                        playlist.isSamePlaylist(audioService.getPlaylist());
                // Reads as stopped, or paused on another list; in either case track 0 starts, and
                // the flag is cleared whether or not it played.
                if (audioService.isStopped() ||
                        audioService.isPaused() && !isPlayingCurrent) {
                    playTrack(0);
                }
                pendingRefresh = false;
            }
        }
    }

    /**
     * The stored name wins and is turned back by valueOf, which would throw on an unknown name;
     * without one, the playlist's mode, then the service's, then SEQUENTIAL is used.
     */
    Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode shuffle = null;
        SharedPreferences prefs = getSharedPreferences(
                "net.mivorio.dev622020.app687577.AudioActivity", Context.MODE_PRIVATE);
        String savedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        if (savedMode != null) {
            shuffle = Playlist.ShuffleMode.valueOf(savedMode);
        }
        if (shuffle == null) {
            if (playlist != null) {
                shuffle = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    shuffle = audioService.getShuffleMode();
                } else {
                    shuffle = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return shuffle;
    }

    /**
     * Stores the first fully visible row, 0 when none is fully visible, plus the playlist's
     * playback state and current track.
     */
    private void savePlaylistPosition() {
        if (layoutManager != null) {
            int itemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (itemIndex == -1) {
                itemIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", itemIndex);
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
     * True only when the service is set, a playlist exists and the service holds the same playlist
     * by isSamePlaylist.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * From API 23 the system decides; below that writing settings is always allowed.
     */
    private boolean canWriteSettings() {
        // Can write settings if sdk version under 23
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing telephony service counts as a phone; only PHONE_TYPE_NONE counts as no phone.
     */
    private boolean isCellularPhone() {
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Without the menu item the request is kept in progressWhenReady, which onCreateOptionsMenu
     * turns into a spinner.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * Also clears a deferred spinner request, so it will not start when the menu is built.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * Does nothing unless the service holds this playlist. It sets the title only when the title
     * view is not yet known, shows the position or 0:00, restarts the one-second update while
     * playing, and sets the buttons.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlayingCurrentPlaylist()) {
            if (audioService.hasTrack()) {
                if (titleText == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int seekPosition = audioService.getPosition();
                if (seekPosition != -1) {
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                } else {
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    if (timeText != null) {
                        // Any queued update is removed first, so repeated calls keep a single
                        // update loop.
                        timeText.removeCallbacks(progressRunnable);
                        timeText.postDelayed(progressRunnable, 1000L);
                    }
                }
            } else {
                setCurrentTimeText("0:00");
            }
            boolean isPlaying = audioService.isPlaying();
            updatePlayPauseButtons(isPlaying);
        }
    }

    /**
     * The playlist goes to the manager through its static current playlist before the SAVE intent
     * is sent; the service reads it from there.
     */
    private void savePlaylist() {
        Intent intent = new Intent("net.mivorio.dev622020.app687577.Radio191984.PlaylistManager.action.SAVE",
                null, this,
                Radio191984_PlaylistManager.class);
        intent.putExtra(
                "net.mivorio.dev622020.app687577.PlaylistManager.extra.FILENAME",
                "Radio191984_playlist.json");
        Radio191984_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }
}
