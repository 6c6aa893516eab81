/*
 * Shows a list of audio tracks with playback controls and drives a bound AudioService through
 * start-service intents. The service's broadcasts keep the buttons, seek bar, time text and track
 * title in step with playback. The playlist is either built at once from resource arrays or, when
 * expandable, loaded and expanded by Radio192021_PlaylistManager, which hands the result back
 * through its static current playlist and a broadcast. onStart binds the service and registers the
 * receivers, and onStop unbinds and unregisters them, so broadcast updates arrive only between
 * those two calls. Context-menu items can set a track as a ringtone, notification or alarm sound
 * after permission checks, share it, manage its cache entry or open a track-info dialog filled by
 * background lookups.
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
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.app.AlertDialog;
import android.support.v4.view.MenuItemCompat;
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
 * Serves as its own click listener for the control buttons and as the track-click and context-menu
 * listener that setupTrackList passes to PlaylistAdapter.
 */
public class Radio192021 extends MivorioActivity
    implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {

  private static boolean initialized = true;
  /**
   * One helper shared by every instance; isParentReachable asks it whether the parent screen can
   * be reached.
   */
  private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();

  /**
   * -1 means not yet resolved; onCreate fills it from ThemeColors, and the share actions use it
   * for the fallback display name.
   */
  int themeResId = -1;

  @SuppressWarnings("FieldCanBeLocal")
  private int toolbarColor;
  /**
   * True when the list comes from Radio192021_PlaylistManager (load or expand) rather than
   * straight from resources; onRestart reloads and onStop saves only in that case, and it survives
   * recreation through the saved state.
   */
  private boolean playlistExpandable;
  /**
   * When true, the next setupTrackList or service connection that has both a playlist and a
   * service plays track 0 and then clears the flag; onCreate starts it as false.
   */
  private boolean autoPlayPending;

  private boolean retainingInstance;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;

  /**
   * Non-null only while the inflated menu keeps its refresh item; startRefreshAnimation and
   * stopRefreshAnimation work through it.
   */
  private MenuItem refreshMenuItem;
  /**
   * Remembers a request to show refresh progress made before the menu existed, so
   * onCreateOptionsMenu can replay it.
   */
  private boolean startProgressWhenReady;
  /**
   * Decides whether onCreateOptionsMenu keeps the refresh item; set for expandable playlists.
   */
  private boolean needRefreshAction;
  /**
   * The list shown on screen; the service connection and the manager broadcasts may replace it
   * with their own instance of the same playlist.
   */
  private Playlist playlist;
  private CacheLoader cacheRef;

  /**
   * Sound type waiting on a permission step: 1 ringtone, 2 notification, 3 alarm, -1 for none. It
   * is kept across the settings screen and the permission request.
   */
  private int pendingPermissionType = -1;
  /**
   * Row position waiting with pendingPermissionType; -1 when nothing is pending.
   */
  private int pendingTrackIndex = -1;
  /**
   * Overwritten in onStart from the default play mode preference.
   */
  private PlayerType playerType = PlayerType.STREAM;

  /**
   * One toast is reused, so a new message replaces the text of one still on screen instead of
   * queueing another.
   */
  private Toast toast = null;

  /**
   * Replaced by applyThemeColor, which tints the control icons and texts with it.
   */
  private int textColor = -536870913;
  private int accentColor = -536870913;
  /**
   * Set once onServiceConnected runs and cleared by onStop or a disconnect.
   */
  private boolean serviceBound = false;
  /**
   * Set when a bind is requested and cleared only in onStop; with serviceBound it keeps onStart
   * from binding twice and tells onStop an unbind is due.
   */
  private boolean serviceStarting = false;

  private AudioService audioService;
  /**
   * These flags decide which context-menu items onCreateTrackContextMenu adds and whether
   * onContextItemSelected acts on them.
   */
  private boolean ringtoneAllowed = false;
  private boolean notificationAllowed = false;
  private boolean alarmAllowed = false;
  private boolean shareAllowed = true;

  /**
   * Decides in onCreateOptionsMenu whether the share item is pinned to the toolbar or removed.
   */
  private boolean shareMenuEnabled = true;

  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;

  /**
   * Visibility the blink timer applies on its next tick.
   */
  private boolean blinkVisible = false;
  @SuppressWarnings("FieldCanBeLocal")
  private final Handler handler = new Handler();

  /**
   * Cancelled and dropped in onStop.
   */
  private CacheCheckTask cacheCheckTask;
  private AudioCacheService cacheService;
  private boolean cacheBound;
  /**
   * Display rotation captured in onCreate.
   */
  private int lastRotation = -1;
  /**
   * The views below are looked up lazily; onStop clears trackTitleView and seekBar so they are
   * found again after a restart.
   */
  private SeekBar seekBar;
  private TextView trackTitleView;
  private TextView currentTimeView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;

  /**
   * Last title text set through setTrackTitle; kept in the saved state and compared with the
   * no_track string to decide whether a title should be blanked.
   */
  private String statusText;

  /**
   * True while the track-info dialog is shown; the fields below hold its contents so onCreate can
   * restore them after recreation.
   */
  boolean showingTrackInfo;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  int trackInfoScrollY;
  private View trackInfoView;
  /**
   * isNewHtml treats a URI equal to this value as already seen; it is restored from the saved
   * state.
   */
  volatile String lastBadHtml;

  /**
   * Item whose info the progress dialog is loading; non-null only while a lookup is pending or
   * about to start.
   */
  AudioItem gettingTrackInfoItem;
  /**
   * Running lookup; cancelled when the progress dialog is cancelled or the activity is destroyed.
   */
  Cancellable trackInfoTask;

  // Toggles the current time text on and off while playback is paused
  private RepeatingTask blinkTimer = new RepeatingTask(new Runnable() {
    @Override
    public void run() {
      // Each tick flips the view's visibility; the Paused state starts the timer and the other
      // states stop it and force the view visible so it is not left hidden.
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
   * Registered in onStart for the two SetRingtoneService result actions and unregistered in
   * onStop.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if ("net.mivorio.dev622020.app687577.SetRingtoneService.RINGTONE_SET".equals(action)) {

      } else if ("net.mivorio.dev622020.app687577.SetRingtoneService.ERROR".equals(action)) {

      }
    }

  }

  /**
   * Receives AudioService broadcasts for state, position, now-playing text, track change and
   * errors, registered between onStart and onStop.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      // Playback of another screen's playlist would otherwise overwrite this screen's title,
      // buttons and time.
      if (!isPlaylistActive()) return;

      if ("net.mivorio.dev622020.app687577.broadcast.STATE_CHANGED".equals(action)) {
        // valueOf throws on a null or unknown name, so every state broadcast must carry a valid
        // PlaybackState name.
        String stateName = intent.getStringExtra("net.mivorio.dev622020.app687577.extra.STATE");
        intent.getIntExtra("net.mivorio.dev622020.app687577.extra.PLAYER_TYPE", 0);
        AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

        switch (state) {
          // While preparing, the pause button shows, blinking stops and the seek bar and time
          // start again from zero.
          case Preparing:
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }
            updatePlayPauseButtons(true);

            if (blinkTimer != null && currentTimeView != null) {
              blinkTimer.stop();
              currentTimeView.setVisibility(View.VISIBLE);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            break;
          case Stopped:
            // The seek bar is looked up again because onStop clears the reference.
            if (seekBar == null) {
              seekBar = (SeekBar) findViewById(R.id.seekbar);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            updatePlayPauseButtons(false);

            if (blinkTimer != null && currentTimeView != null) {
              blinkTimer.stop();
              currentTimeView.setVisibility(View.VISIBLE);
            }
            // Keeps the no_track text but blanks any other title once playback has stopped.
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;
          case Playing:
            // refreshPlaybackUi restarts the one-second progress updater for the new playback.
            refreshPlaybackUi();
            updatePlayPauseButtons(true);

            if (blinkTimer != null && currentTimeView != null) {
              blinkTimer.stop();
              currentTimeView.setVisibility(View.VISIBLE);
            }
            break;
          case Paused:
            // Paused shows the play button and makes the time text blink until another state
            // arrives.
            updatePlayPauseButtons(false);

            if (blinkTimer != null) {
              blinkTimer.start();
            }
            break;
          default:
            break;
        }
        // The adapter rebinds every row after each state change, whichever state it was.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("net.mivorio.dev622020.app687577.broadcast.POSITION_CHANGED".equals(action)) {
        // Without a seek bar only the time text follows the position.
        if (seekBar != null) {
          int seekPosition = intent.getIntExtra("net.mivorio.dev622020.app687577.extra.SEEK_POSITION", 0);
          seekBar.setProgress(seekPosition);
          setCurrentTimeText(formatTime(seekPosition));
        } else {
          int seekPosition = intent.getIntExtra("net.mivorio.dev622020.app687577.extra.SEEK_POSITION", 0);
          setCurrentTimeText(formatTime(seekPosition));
        }
      } else if ("net.mivorio.dev622020.app687577.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String text = intent.getStringExtra("net.mivorio.dev622020.app687577.extra.NOW_PLAYING_TEXT");
        // An empty text becomes the no_track string; a real text is blanked when the service is
        // stopped and the title doesn't already read no_track.
        if (text == null || text.length() == 0) {
          text = getString(R.string.no_track);
        } else {
          if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
              && statusText != null && !statusText.equals(getString(R.string.no_track))) {
            text = "";
          }
        }
        setTrackTitle(text);
      } else if ("net.mivorio.dev622020.app687577.broadcast.TRACK_CHANGED".equals(action)) {

      } else if ("net.mivorio.dev622020.app687577.broadcast.ERROR".equals(action)) {
        // An error message replaces the title; a broadcast without one leaves the title as it was.
        String message = intent.getStringExtra("net.mivorio.dev622020.app687577.extra.ERROR_MESSAGE");
        if (message != null) {
          setTrackTitle(message);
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
   * Receives Radio192021_PlaylistManager results; the loaded or expanded list itself is read from
   * the manager's static current playlist, not from the intent.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if ("net.mivorio.dev622020.app687577.Radio192021.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // True when the service has no playlist yet or holds the same playlist as this screen,
        // meaning the new list should replace the one in the service.
        boolean wasPlaying = audioService != null && (audioService.getPlaylist() == null
            || audioService.getPlaylist().isSamePlaylist(playlist));

        // Repeat and shuffle modes are read from the old list before it is replaced, so the user's
        // choices carry over to the loaded one.
        Playlist.RepeatMode repeatMode = playlist != null
            ? playlist.repeatMode : Playlist.RepeatMode.OFF;

        Playlist.ShuffleMode shuffleMode = resolveShuffleMode();

        Playlist loadedPlaylist = Radio192021_PlaylistManager.getCurrentPlaylist();

        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          // Called after this.playlist already points at the new list, then the adapter is updated
          // with it.
          expandSelected(playlist);

          setupTrackList();
          // Saving right after loading publishes the list as the manager's current playlist and
          // writes it back.
          savePlaylist();

          if (wasPlaying) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
          refreshPlaybackUi();

          // refreshPlaybackUi doesn't restart blinking, so a paused service on this list needs it
          // here.
          if (audioService != null && isPlaylistActive()) {
            if (audioService.getState() == AudioService.PlaybackState.Paused && blinkTimer != null) {
              blinkTimer.start();
            }
          }
        }
      } else if ("net.mivorio.dev622020.app687577.Radio192021.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
          .equals(action)) {
        // No stored list could be loaded, so the list is rebuilt from the resource arrays.
        expandPlaylist();
      } else if ("net.mivorio.dev622020.app687577.Radio192021.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
          .equals(action)) {
        boolean wasPlaying = audioService != null && (audioService.getPlaylist() == null
            || audioService.getPlaylist().isSamePlaylist(playlist));

        Playlist.RepeatMode repeatMode = playlist != null
            ? playlist.repeatMode : Playlist.RepeatMode.OFF;

        Playlist.ShuffleMode shuffleMode = resolveShuffleMode();

        Playlist loadedPlaylist = Radio192021_PlaylistManager.getCurrentPlaylist();

        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          expandSelected(playlist);

          setupTrackList();
          if (wasPlaying) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
        }

        // Runs whether or not an expanded list was available, so the refresh progress never stays
        // on after an expansion reply.
        stopRefreshAnimation();
      } else if ("net.mivorio.dev622020.app687577.Radio192021.PlaylistManager.broadcast.PLAYLIST_SAVED"
          .equals(action)) {
        // Nothing to do once the playlist is saved
      } else if ("net.mivorio.dev622020.app687577.Radio192021.PlaylistManager.broadcast.ERROR".equals(action)) {
        // valueOf throws on an unknown status name; only ERROR_EXPANDING changes anything here.
        String status = intent.getStringExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.STATUS");
        if (status != null) {
          PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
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

    /**
     * Carries the service's current track over to a newly loaded list so playback position and
     * highlight continue, then hands the list to the service.
     */
    private void expandSelected(Playlist newPlaylist) {
      if (audioService != null && newPlaylist != null) {
        Playlist serviceList = audioService.getPlaylist();
        if (serviceList != null) {
          Playlist.prepare();
          // Callers have already set this.playlist to the new list, so the index search runs only
          // when the service holds some other instance.
          if (!serviceList.equals(playlist)) {
            // A service playing an altogether different playlist keeps it: the method returns
            // before the new list is handed over.
            if (!serviceList.isSamePlaylist(newPlaylist)) {
              return;
            }

            int index = serviceList.getCurrentIndex();

            // Locate the service's current track in the new list
            if (index == -1 || !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem())) {

              AudioItem item = audioService.getCurrentItem();

              index = item != null ? newPlaylist.indexOf(item) : -1;
              // if not found above, find the current track by URL
              if (index == -1 && item != null) {
                index = newPlaylist.indexOfUri(item.uri);
              }
            }

            // A search that found nothing (-1) leaves the new list's own current index in place.
            if (newPlaylist.isValidIndex(index)) {
              newPlaylist.setCurrentIndex(index);
            }
          }

          // Copying the service's state lets the new list and its rows reflect playback that is
          // already running.
          newPlaylist.playbackState = audioService.getState();
        }

        // Reached also when the service had no list yet, so the new list becomes the service's
        // list in that case too.
        audioService.setPlaylist(newPlaylist);
        audioService.playerType = 3;
      }
    }
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Radio192021_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Radio";
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @SuppressWarnings("SameParameterValue")
  private boolean isNewHtml(String html) {
    return (html != null && !html.equals(lastBadHtml));
  }

  /**
   * True only with a bound cache service and a non-empty URL whose file exists at the path the
   * cache service gives for it.
   */
  private boolean isCachedFileAvailable(String url) {
    return cacheService != null && url != null && url.length() > 0
        && new File(cacheService.getPath(url)).exists();
  }

  /**
   * First gate for setting a sound on Android M and later: records the pending request and offers
   * the system write-settings screen, whose result returns to onActivityResult.
   */
  private void requestWriteSettingsPermission(final int type, int track) {
    pendingPermissionType = type;
    pendingTrackIndex = track;

    showPermissionDialog(getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                Intent writeSettingsIntent =
                    new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                // The package URI opens the write-settings page of this app directly rather than
                // the general list.
                writeSettingsIntent.setData(Uri.parse("package:net.mivorio.dev622020.app687577"));
                // Request code 50 is the one onActivityResult checks to resume the pending
                // request.
                startActivityForResult(writeSettingsIntent, 50);
                break;

              // Declining or dismissing clears the pending request, so a later settings result
              // does nothing.
              case DialogInterface.BUTTON_NEGATIVE:
              default:
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
                break;
            }
          }
        }, new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
          }
        });
  }

  /**
   * Second gate: storage permission. The sound type doubles as the permission request code, so
   * onRequestPermissionsResult cases 1 to 3 know which sound to set for the pending row.
   */
  private void setSoundWithPermission(int type, int track) {
    pendingPermissionType = type;
    pendingTrackIndex = track;

    if (ContextCompat.checkSelfPermission(this,
        Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

      // When Android wants a rationale, the request is made only after the user accepts the
      // explanation dialog.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
          Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

        showPermissionDialog(getString(R.string.file_save_permission_request),
            new DialogInterface.OnClickListener() {

              @Override
              public void onClick(DialogInterface dialog, int which) {

                switch (which) {
                  case DialogInterface.BUTTON_POSITIVE:
                    ActivityCompat.requestPermissions(Radio192021.this, new String[]{Manifest
                            .permission.WRITE_EXTERNAL_STORAGE},
                        pendingPermissionType);
                    break;
                  case DialogInterface.BUTTON_NEGATIVE:
                  default:
                    // Cancelled, don't request permission
                    pendingPermissionType = -1;
                    pendingTrackIndex = -1;
                    break;
                }
              }
            }, new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
              }
            });
      } else {
        ActivityCompat.requestPermissions(this, new String[]{Manifest
            .permission.WRITE_EXTERNAL_STORAGE}, type);
      }

    } else {
      // Permission already granted: types 1, 2 and 3 map to ringtone, notification and alarm; any
      // other type sets nothing, and the pending values are cleared either way.
      switch (type) {
        case 1:
          setTrackAsSound(track, RingtoneManager.TYPE_RINGTONE);
          break;
        case 2:
          setTrackAsSound(track, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case 3:
          setTrackAsSound(track, RingtoneManager.TYPE_ALARM);
          break;
      }

      pendingPermissionType = -1;
      pendingTrackIndex = -1;
    }
  }

  /**
   * Both buttons share one listener, which tells them apart by the which argument.
   */
  private void showPermissionDialog(String message,
      DialogInterface.OnClickListener handler,
      DialogInterface.OnCancelListener cancelHandler) {
    new AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, handler)
        .setNegativeButton(android.R.string.cancel, handler)
        .setOnCancelListener(cancelHandler)
        .create().show();
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  /**
   * Group id encodes the action and item id carries the row position, which onContextItemSelected
   * reads back. For example, a long press on row 5 with sharing allowed adds an item in group 4
   * with id 5.
   */
  @Override
  public void onCreateTrackContextMenu(ContextMenu menu, int position) {

    if (playlist != null && playlist.isValidIndex(position)) {

      AudioItem item = playlist.getItem(position);

      if (item != null) {
        menu.setHeaderTitle(item.title);
        // The track-info entry appears only when the row has an item; otherwise a generic title is
        // used.
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      // Ringtone needs both the flag and a device with a phone radio.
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

  /**
   * Asks the manager service to load the stored JSON list; maxAge is passed in milliseconds, and
   * the reply arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
   */
  private void loadPlaylist(long maxAge) {
    Intent intent = new Intent("net.mivorio.dev622020.app687577.Radio192021.PlaylistManager.action.LOAD", null, this,
        Radio192021_PlaylistManager.class);
    intent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.FILENAME", "Radio192021_playlist.json");
    intent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    startService(intent);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {

    // The write-settings result is decided by checking canWriteSettings again, not by resultCode;
    // when granted with a request pending, the storage step follows.
    if (requestCode == 50) {
      if (canWriteSettings()) {
        if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
          setSoundWithPermission(pendingPermissionType, pendingTrackIndex);
        }
      } else {
        pendingPermissionType = -1;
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
   * A true argument shows pause and hides play, but only for the active playlist; otherwise play
   * shows. For example, while another screen's playlist plays, this screen still shows play.
   */
  private void updatePlayPauseButtons(boolean forceOff) {
    final boolean canVisibly = forceOff && isPlaylistActive();

    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      if (canVisibly) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }

    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (canVisibly) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * Polls the service position each second and reposts itself, on the seek bar or else on the time
   * view, only while the service is playing; a position of -1 shows 0:00.
   */
  private final Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      if (audioService == null) {
        return;
      }

      if (seekBar != null) {
        int position = audioService.getPosition();

        if (position != -1) {
          seekBar.setProgress(position);
          setCurrentTimeText(formatTime(position));
        } else {
          seekBar.setProgress(position);
          setCurrentTimeText("0:00");
        }

        if (audioService.isPlaying()) {
          seekBar.postDelayed(progressUpdater, 1000);
        }
      } else {
        int position = audioService.getPosition();
        if (position != -1) {
          setCurrentTimeText(formatTime(position));
        } else {
          setCurrentTimeText("0:00");
        }

        if (audioService.isPlaying()) {
          currentTimeView.postDelayed(progressUpdater, 1000);
        }
      }
    }
  };

  /**
   * Looks the time view up on first use, so it works after onStop cleared other references or
   * before the controls were touched.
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
   * Null or empty messages are ignored.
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

  @Override
  protected boolean isParentReachable() {
    return activityHelper.isReachable(this, "material");
  }

  /**
   * Applies the given text color to the music controls; -1 takes the color from the toolbar theme.
   */
  private void applyThemeColor(final int textColor) {
    // -1 takes the text color from the toolbar theme style; if that attribute doesn't resolve, the
    // current textColor is kept.
    if (textColor == -1) {
      int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
      if (themeResId != 0) {
        this.textColor = ThemeUtils.getColor(ThemeUtils.getThemeStyle(this, themeResId));
      }
    } else {
      this.textColor = textColor;
    }
    // The accent starts as the text color and is replaced only when the toolbar theme attribute
    // resolves.
    accentColor = this.textColor;
    int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
    if (themeResId != 0) {
      accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemeStyle(this, themeResId), this.textColor);
    }

    // The same tint goes to the play, pause and stop icons and to the title and time texts.
    ImageView imageView = (ImageView) findViewById(R.id.play);
    if (imageView != null) {
      imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
    }

    imageView = (ImageView) findViewById(R.id.pause);
    if (imageView != null) {
      imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
    }

    TextView textView = (TextView) findViewById(R.id.track_title);
    if (textView != null) {
      textView.setTextColor(this.textColor);
    }

    textView = (TextView) findViewById(R.id.time_current);
    if (textView != null) {
      textView.setTextColor(this.textColor);
    }

    imageView = (ImageView) findViewById(R.id.stop);
    if (imageView != null) {
      imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
    }
  }

  @Override
  protected void onToolbarSwatchReady(int statusBarColor, int primaryTextColor) {

    if (statusBarColor != -1) {
      toolbarColor = statusBarColor;

      LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
      if (layout != null) {
        layout.setBackgroundColor(toolbarColor);
      }
    }

    applyThemeColor(primaryTextColor);
  }

  /**
   * statusText is stored even when the view is missing, so the saved state and the title checks
   * still see it.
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
   * Builds share text: title, then artist, album and year in parentheses with commas, then the URI
   * when shareable; with no title the URI alone. For example title Song, artist A, year 1999 and
   * no album give Song (A, 1999), which is then placed in the listening_to string.
   */
  private String describeTrack(AudioItem audioItem) {
    String trackName = "";
    if (audioItem != null) {
      if (audioItem.title == null || audioItem.title.length() <= 0) {
        // No title, fall back to the URL
        if (audioItem.uri != null && audioItem.uri.length() > 0) {
          trackName = audioItem.uri;
        }
      } else {
        String artistName = audioItem.artist;
        String albumTitle = audioItem.album;
        String year = audioItem.year;
        boolean hasArtist = artistName != null && artistName.length() > 0;
        boolean hasAlbum = albumTitle != null && albumTitle.length() > 0;
        boolean hasYear = year != null && year.length() > 0;
        trackName = audioItem.title;
        if (hasArtist || hasAlbum || hasYear) {
          trackName += " (";
          if (hasArtist) {
            trackName += artistName;
            if (hasAlbum) {
              trackName += ", " + albumTitle;
            }
            if (hasYear) {
              trackName += ", " + year;
            }
          } else if (hasAlbum) {
            trackName += albumTitle;
            if (hasYear) {
              trackName += ", " + year;
            }
          } else if (hasYear) {
            trackName += year;
          }
          trackName += ")";
        }
        if (audioItem.hasShareableUri()) {
          if (trackName.length() > 0) {
            trackName += ' ';
          }
          trackName += audioItem.uri;
        }
      }
    }
    return getString(R.string.listening_to, trackName);
  }

  private static String formatTime(int millis) {
    return TimeFormatter.format(millis);
  }

  /**
   * Needs mounted external storage, a playlist and a valid item that isn't a live stream; a
   * ringtone also needs telephony. The item, folder and type then go to SetRingtoneService, whose
   * result comes back as a broadcast.
   */
  private void setTrackAsSound(int selectedItemPosition, int type) {
    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

      Playlist playlist = this.playlist;
      if (playlist != null) {
        AudioItem item = null;
        if (playlist.isValidIndex(selectedItemPosition)) {
          item = playlist.getItem(selectedItemPosition);
        }

        if (item != null) {
          if (item.source.isLiveStream()) {
            String typeName = getSoundTypeName(type);
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeName), Toast.LENGTH_LONG).show();
          } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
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
      String typeName = getSoundTypeName(type);
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeName), Toast.LENGTH_LONG).show();
    }
  }

  private boolean canWriteSettings() {
    // Before Android M there is no runtime write-settings grant, so the check passes.
    return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) || Settings.System.canWrite(this);
  }

  private static String getEventName() {
    return "Radio".toLowerCase() + "_event";
  }

  private boolean hasTelephony() {
    TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    // Counts the device as having telephony unless the manager exists and reports no phone type,
    // so a missing TelephonyManager also yields true.
    if (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
      return false;
    }
    return true;
  }

  /**
   * Throws for any value other than the three RingtoneManager types; the callers pass only those.
   */
  private String getSoundTypeName(int type) {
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
   * The mode is set on both this screen's list and the service's list, which may be separate
   * objects, and stored under PLAYLIST_MODE; commit writes synchronously.
   */
  private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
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
    SharedPreferences preferences = getSharedPreferences("net.mivorio.dev622020.app687577.AudioActivity",
        Context.MODE_PRIVATE);
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", mode.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * The service gets the mode through its setter, the local list directly, and the choice is
   * stored under REPEAT_MODE.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String message) {
    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }
    if (playlist != null) {
      playlist.repeatMode = mode;
    }
    SharedPreferences preferences = getSharedPreferences("net.mivorio.dev622020.app687577.AudioActivity",
        Context.MODE_PRIVATE);
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  @Override
  public void onClick(View view) {
    if (view != null) {
      int id = view.getId();
      // Play hands this list to the service first, then starts playback at the list's current
      // index, or 0 with no list.
      if (id == R.id.play) {
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;

          Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

          int currentPosition = playlist != null ? playlist.getCurrentIndex() : 0;
          intent.putExtra("net.mivorio.dev622020.app687577.extra.TRACK_INDEX", currentPosition);
          intent.putExtra("net.mivorio.dev622020.app687577.extra.PLAYER_TYPE", 3);
          startService(intent);
          getEventName();
          getActivityTitleForAnalytics();
        }
      } else if (id == R.id.pause) {
        if (audioService != null) {
          Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(intent);
        }
      } else if (id == R.id.stop) {
        if (audioService != null) {
          Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
      } else if (id == R.id.prev) {
        // With the service on this list it moves the track; otherwise only the local index changes
        // and the rows are redrawn.
        if (isPlaylistActive()) {
          Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
          startService(intent);
        } else if (playlist != null) {
          playlist.previous();
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (id == R.id.next) {
        if (isPlaylistActive()) {
          Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
          startService(intent);
        } else if (playlist != null) {
          playlist.advance(Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (id == R.id.indicator_shuffle) {
        // Toggles between sequential and shuffle; any mode other than SEQUENTIAL turns shuffle
        // off.
        Playlist.ShuffleMode mode = resolveShuffleMode();
        if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        } else {
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      } else if (id == R.id.indicator_repeat) {
        // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing list or mode counts as
        // OFF.
        Playlist.RepeatMode mode = (playlist != null && playlist.repeatMode != null)
            ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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

  /**
   * Only acts for the active playlist. The title is re-read only when the title view hasn't been
   * looked up, as after onStop or playTrack clears it.
   */
  private void refreshPlaybackUi() {
    if (audioService != null && isPlaylistActive()) {
      if (audioService.hasTrack()) {
        if (trackTitleView == null) {
          setTrackTitle(audioService.getNowPlayingText());
        }
        int seekPosition = audioService.getPosition();
        if (seekPosition != -1) {
          setCurrentTimeText(formatTime(seekPosition));
        } else {
          setCurrentTimeText("0:00");
        }

        if (audioService.isPlaying() && currentTimeView != null) {
          // Removing first keeps a single updater chain when this runs while one is already
          // scheduled.
          currentTimeView.removeCallbacks(progressUpdater);
          currentTimeView.postDelayed(progressUpdater, 1000);
        }
      } else {
        setCurrentTimeText("0:00");
      }
      // Play and pause follow whether the service is actually playing.
      updatePlayPauseButtons(audioService.isPlaying());
    }
  }

  private boolean isPlaylistActive() {
    // Same playlist is judged by isSamePlaylist, so the service may hold a different object for
    // the same list.
    return (audioService != null && playlist != null && (playlist.isSamePlaylist(audioService.getPlaylist())));
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    boolean done = true;
    // Item ids are row positions from onCreateTrackContextMenu and group ids select the action; -1
    // goes to the superclass.
    int position = item.getItemId();
    AudioItem audioItem;

    if (position != -1) {
      switch (item.getGroupId()) {
        case 1:
          // Write-settings permission is settled first, then setSoundWithPermission handles
          // storage permission.
          if (ringtoneAllowed) {
            if (canWriteSettings()) {
              setSoundWithPermission(1, position);
            } else {
              requestWriteSettingsPermission(1, position);
            }
          }
          break;
        case 2:
          if (notificationAllowed) {
            if (canWriteSettings()) {
              setSoundWithPermission(2, position);
            } else {
              requestWriteSettingsPermission(2, position);
            }
          }
          break;
        case 3:
          if (alarmAllowed) {
            if (canWriteSettings()) {
              setSoundWithPermission(3, position);
            } else {
              requestWriteSettingsPermission(3, position);
            }
          }
          break;
        case 4:
          // share
          if (shareAllowed) {
            Intent intent = null;

            Playlist playlist = this.playlist;
            AudioItem selectedItem;
            if (playlist != null) {
              selectedItem = playlist.getItem(position);

              // A missing item shows a toast and leaves the intent null, so no share screen opens.
              if (selectedItem == null) {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
              }
            } else {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
              selectedItem = null;
            }

            if (selectedItem != null) {
              String text = describeTrack(selectedItem);

              // Falls back to naming the theme's display name when the description came out empty.
              if (text.length() == 0) {
                text = getString(R.string.listening_to,
                    ThemeColors.getDisplayName(this, themeResId));
              }

              intent = new Intent(android.content.Intent.ACTION_SEND);
              intent.setType("text/plain");
              intent.putExtra(Intent.EXTRA_TEXT, text);
            }
            if (intent != null) {
              startActivity(intent);
            }
          }
          break;
        case 6:
          // Track info
          if (playlist == null) {
            break;
          }
          audioItem = playlist.getItem(position);
          if (audioItem == null) {
            break;
          }
          audioItem.source.isLiveStream();

          // The item is stored before showDialog(3), because onPrepareDialog reads it to start the
          // lookup.
          gettingTrackInfoItem = audioItem;
          showDialog(3);
          break;
        case 11: {
          // Download and play
          Playlist playlist = this.playlist;
          if (playlist != null) {
            audioItem = playlist.getItem(position);
            // Download and play: live streams and items that can't be downloaded are skipped. A
            // bound cache service is called directly; otherwise the request goes as an intent with
            // AUTOPLAY set.
            if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLiveStream()) {
              if (cacheService != null) {
                cacheService.download(audioItem.uri, false, true);
              } else {
                Intent intent = new Intent("net.mivorio.dev622020.app687577.AudioCache.action.DOWNLOAD", null,
                    getApplicationContext(), AudioCacheService.class);
                intent.putExtra("net.mivorio.dev622020.app687577.extra.FROM_URI", audioItem.uri);
                intent.putExtra("net.mivorio.dev622020.app687577.extra.AUTOPLAY", true);
                startService(intent);
              }
              getEventName();
              getActivityTitleForAnalytics();
            }
          }
          break;
        }
        case 12: {
          // Cache item
          Playlist playlist = this.playlist;
          if (playlist != null) {
            audioItem = playlist.getItem(position);
            if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLiveStream()) {
              // Same as download and play but with autoplay off, so the file is only cached.
              if (cacheService != null) {
                cacheService.download(audioItem.uri, false, false);
              } else {
                Intent intent = new Intent("net.mivorio.dev622020.app687577.AudioCache.action.DOWNLOAD", null,
                    getApplicationContext(), AudioCacheService.class);
                intent.putExtra("net.mivorio.dev622020.app687577.extra.FROM_URI", audioItem.uri);
                intent.putExtra("net.mivorio.dev622020.app687577.extra.AUTOPLAY", false);
                startService(intent);
              }
            }
          }
          break;
        }
        case 13: {
          // Cancel download
          Playlist playlist = this.playlist;
          // Cancelling needs a bound cache service; without one nothing happens.
          if (playlist != null && cacheService != null) {
            audioItem = playlist.getItem(position);
            if (audioItem != null) {
              cacheService.cancelDownload(audioItem.uri);
            }
          }
          break;
        }
        case 14:
          playTrack(position);
          getEventName();
          getActivityTitleForAnalytics();
          break;
        case 15:
          playTrack(position);
          getEventName();
          getActivityTitleForAnalytics();
          break;
        case 16: {
          // Pause
          boolean pause = false;
          // Pausing applies only to the row that is the current track of the playlist the service
          // is playing; autoplay is turned off first.
          if (audioService != null) {
            Playlist playlist = this.playlist;
            pause = (playlist != null && (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist
                .isCurrentIndex(position)));
          }
          if (pause) {
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(intent);
          }
          break;
        }
        case 17: {
          // Stop
          boolean stop = false;
          // Stop follows the same rule as pause: only the current row of the active playlist.
          if (audioService != null) {
            Playlist playlist = this.playlist;
            stop = (playlist != null && (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist
                .isCurrentIndex(position)));
          }
          if (stop) {
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
          }
          break;
        }
        case 18: {
          // Rewind
          boolean reset = false;
          Playlist playlist = this.playlist;
          if (audioService != null && playlist != null) {
            // The current row of the active list rewinds in the service and in the cache; any
            // other row resets only its cached progress, which needs a bound cache service.
            if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
              audioService.playerType = 3;
              audioService.setAutoPlay(false);

              audioService.resetPosition();
              if (cacheService != null) {
                cacheService.setProgress(playlist.getUri(position), 0);
              }
              reset = true;
            } else {

              if (cacheService != null) {
                cacheService.setProgress(playlist.getUri(position), 0);
                reset = true;
              }
            }
          }
          // Rows are redrawn only when some position was actually reset.
          if (reset) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
          break;
        }
        case 19: {
          // Delete from cache
          Playlist playlist = this.playlist;
          if (playlist != null) {

            audioItem = playlist.getItem(position);
            if (audioItem != null) {
              // Deleting goes straight to a bound cache service or else through a DELETE intent.
              if (cacheService != null) {
                cacheService.deleteCachedFile(audioItem.uri);
              } else {
                Intent intent = new Intent("net.mivorio.dev622020.app687577.AudioCache.action.DELETE", null,
                    getApplicationContext(), AudioCacheService.class);
                intent.putExtra("net.mivorio.dev622020.app687577.extra.FROM_URI", audioItem.uri);
                startService(intent);
              }
            }
          }
          break;
        }
        default:
          done = super.onContextItemSelected(item);
          break;
      }
    } else {
      done = super.onContextItemSelected(item);
    }
    return done;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);

    setToolbarTitle(R.string.Radio192021_activity_title);

    // The stub is replaced by the radio control layout; NO_ID keeps the inflated root's own id
    // from that layout.
    ViewStub musicControlStub = (ViewStub) findViewById(R.id.music_controls);
    if (musicControlStub != null) {

      musicControlStub.setLayoutResource(R.layout.radio_controls);
      musicControlStub.setInflatedId(View.NO_ID);
      View inflated = musicControlStub.inflate();
      if (inflated == null) {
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

    // The recycler view must be in the layout, since it is used without a null check.
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);

    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if (themeResId == -1) {
      themeResId = ThemeColors.getThemeId(this);
    }

    boolean resumeFlag = false;
    // resumeFlag notes that a track-info dialog was being loaded or shown before recreation.
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      // The keys must match those written in onSaveInstanceState.
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      gettingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
      resumeFlag = gettingTrackInfoItem != null || showingTrackInfo;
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
      startProgressWhenReady = savedInstanceState
          .getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    boolean disablePlaylistAutoExpand = false;
    autoPlayPending = disablePlaylistAutoExpand;

    // When the manager is idle, an expandable list is loaded with a one-day maximum age
    // (86,400,000 ms), or 0 when a track-info dialog is being restored; otherwise the list is
    // built straight from the resource arrays and shown.
    if (!Radio192021_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable = Playlist.isExpandable(this,
          R.array.Radio192021_track_types, R.array.Radio192021_track_files);

      if (playlistExpandable) {
        needRefreshAction = true;

        loadPlaylist(!showingTrackInfo && !resumeFlag ? 86400000L : 0L);
      } else {
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.path = "Radio192021/radio_playlist_687577_622020_192021";
        Playlist.PlaylistExpander resourceExpander = playlistExpander.withResources(this,
            R.array.Radio192021_track_files, R.array.Radio192021_track_titles,
            R.array.Radio192021_track_descriptions, R.array.Radio192021_track_types);
        resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        resourceExpander.shuffleMode = resolveShuffleMode();
        resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
        resourceExpander.ownerClassName = getClass().getName();
        this.playlist = resourceExpander.build();

        setupTrackList();
      }
    } else {
      // The manager is already busy, so its broadcast will deliver the list; only the refresh
      // progress is started while it expands.
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this,
            R.array.Radio192021_track_types, R.array.Radio192021_track_files);
        needRefreshAction = playlistExpandable;
      }

      if (Radio192021_PlaylistManager.isExpanding(this)) {
        startRefreshAnimation();
      }
    }

    // Volume keys adjust the music stream on this screen.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

    Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      lastRotation = display.getRotation();
    }

    // -1 takes the control colors from the toolbar theme until onToolbarSwatchReady supplies one.
    applyThemeColor(-1);
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;
    switch (id) {
      // Dialog 3 is the progress shown while track info loads; cancelling it cancels a pending
      // task and removes the dialog so the next showDialog(3) builds a fresh one.
      case 3:
        ProgressDialog progressDialog = new ProgressDialog(this);
        dialog = progressDialog;
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(final DialogInterface dialog) {
            if (trackInfoTask != null) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              gettingTrackInfoItem = null;
              removeDialog(3);
            }
          }
        });
        break;
      case 2:
        LayoutInflater inflater = LayoutInflater.from(this);
        // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
        // onSaveInstanceState can read its scroll position.
        trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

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
      default:
        dialog = super.onCreateDialog(id);
        break;
    }

    return dialog;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);

    switch (id) {
      case 2:
        // Each section hides its heading, divider and text when its value is empty, and shows and
        // fills them otherwise.
        if (showingTrackInfo && trackInfoView != null) {
          TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
          if (titleText != null) {
            if (trackInfoTitle == null || trackInfoTitle.length() <= 0) {
              titleText.setText(getString(R.string.track_has_no_title));
            } else {
              titleText.setText(trackInfoTitle);
            }
          }

          View heading = trackInfoView.findViewById(R.id.artist_heading);
          View line = trackInfoView.findViewById(R.id.artist_line);
          TextView t = (TextView) trackInfoView.findViewById(R.id.artist_text);
          if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
            if (heading != null) {
              heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
              line.setVisibility(View.VISIBLE);
            }
            if (t != null) {
              t.setText(trackInfoArtist);
              t.setVisibility(View.VISIBLE);
            }
          } else {
            if (heading != null) {
              heading.setVisibility(View.GONE);
            }
            if (line != null) {
              line.setVisibility(View.GONE);
            }
            if (t != null) {
              t.setVisibility(View.GONE);
            }
          }

          heading = trackInfoView.findViewById(R.id.album_heading);
          line = trackInfoView.findViewById(R.id.album_line);
          t = (TextView) trackInfoView.findViewById(R.id.album_text);
          if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
            if (heading != null) {
              heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
              line.setVisibility(View.VISIBLE);
            }
            if (t != null) {
              t.setText(trackInfoAlbum);
              t.setVisibility(View.VISIBLE);
            }
          } else {
            if (heading != null) {
              heading.setVisibility(View.GONE);
            }
            if (line != null) {
              line.setVisibility(View.GONE);
            }
            if (t != null) {
              t.setVisibility(View.GONE);
            }
          }

          heading = trackInfoView.findViewById(R.id.year_heading);
          line = trackInfoView.findViewById(R.id.year_line);
          t = (TextView) trackInfoView.findViewById(R.id.year_text);
          if (trackInfoYear != null && trackInfoYear.length() > 0) {
            if (heading != null) {
              heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
              line.setVisibility(View.VISIBLE);
            }
            if (t != null) {
              t.setText(trackInfoYear);
              t.setVisibility(View.VISIBLE);
            }
          } else {
            if (heading != null) {
              heading.setVisibility(View.GONE);
            }
            if (line != null) {
              line.setVisibility(View.GONE);
            }
            if (t != null) {
              t.setVisibility(View.GONE);
            }
          }

          heading = trackInfoView.findViewById(R.id.shoutcast_heading);
          line = trackInfoView.findViewById(R.id.shoutcast_line);
          t = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
          if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
            if (heading != null) {
              heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
              line.setVisibility(View.VISIBLE);
            }
            if (t != null) {
              t.setText(trackInfoShoutcast);
              t.setVisibility(View.VISIBLE);
            }
          } else {
            if (heading != null) {
              heading.setVisibility(View.GONE);
            }
            if (line != null) {
              line.setVisibility(View.GONE);
            }
            if (t != null) {
              t.setVisibility(View.GONE);
            }
          }

          heading = trackInfoView.findViewById(R.id.description_heading);
          line = trackInfoView.findViewById(R.id.description_line);
          t = (TextView) trackInfoView.findViewById(R.id.description_text);
          if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
            if (heading != null) {
              heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
              line.setVisibility(View.VISIBLE);
            }
            if (t != null) {
              t.setText(trackInfoDescription);
              t.setVisibility(View.VISIBLE);
              final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
              if (scrollView != null) {
                // The scroll is posted so it runs after the new text has been laid out.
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
            if (t != null) {
              t.setVisibility(View.GONE);
            }
          }
        }
        break;

      case 3:
        // Picks a lookup: a live stream runs a Shoutcast query unless isNewHtml rejects its URI,
        // in which case the dialog opens with empty Shoutcast info. An asset reads its file
        // descriptor, any other item is fetched by URI.
        final AudioItem audioItem = gettingTrackInfoItem;
        if (audioItem != null) {
          if (audioItem.source.isLiveStream()) {
            boolean isNewHtml = isNewHtml(audioItem.uri);

            if (isNewHtml) {
              gettingTrackInfoItem = audioItem;

              Radio192021_ShoutcastCallback taskCallback = new Radio192021_ShoutcastCallback(this, audioItem);

              ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(taskCallback);
              trackInfoTask = shoutcastTask;
              shoutcastTask.execute(audioItem.uri);
            } else {
              showTrackInfo(audioItem, ShoutcastInfo.empty());
            }
          } else {
            gettingTrackInfoItem = audioItem;

            Radio192021_TrackInfoCallback taskCallback = new Radio192021_TrackInfoCallback(this, audioItem);

            if (audioItem.isAsset()) {
              AssetTrackInfoTask assetTask = new AssetTrackInfoTask(taskCallback);
              trackInfoTask = assetTask;

              try {
                String path = audioItem.uri;
                String folder = playlist != null ? playlist.folder : null;

                // Asset paths are prefixed with the playlist folder, for example folder music and
                // URI a.mp3 give music/a.mp3.
                if (folder != null && !"".equals(folder)) {
                  path = folder + "/" + path;
                }
                AssetFileDescriptor descriptor = getAssets().openFd(path);

                assetTask.execute(descriptor);
              } catch (IOException e) {
                e.printStackTrace();
                // If the asset cannot be opened, no task is left pending and the dialog shows the
                // item's own title and description.
                trackInfoTask = null;
                gettingTrackInfoItem = null;

                if (handler != null) {
                  handler.post(new Radio192021_ShowTrackInfoRunnable(this, audioItem));
                }
              }
            } else {
              RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(taskCallback);
              trackInfoTask = remoteTask;
              remoteTask.execute(audioItem.uri);
            }
          }
        } else {
          // No item to look up, so the failure runnable is posted instead.
          if (handler != null) {
            handler.post(new Radio192021_TrackInfoFailedRunnable(this));
          }
        }
        break;
    }
  }

  /** Ends the pending lookup (the track-info helpers call it once its result is in). */
  void clearTrackInfoLookup() {
    trackInfoTask = null;
    gettingTrackInfoItem = null;
  }

  /** The dialog about to be shown starts at its top. */
  void resetTrackInfoScroll() {
    trackInfoScrollY = 0;
  }

  /** Nothing more to prepare before the dialog is shown. */
  void prepareTrackInfoDialog() {
  }

  /**
   * Callable from any thread: it clears the pending lookup and posts the dialog work to the UI
   * handler.
   */
  void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo shoutcastInfo) {
    trackInfoTask = null;
    gettingTrackInfoItem = null;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          // The progress dialog is removed before the info dialog is shown.
          removeDialog(3);

          String lineFeed = System.getProperty("line.separator");

          // The shared empty instance is compared by reference and means no Shoutcast data. A
          // non-empty song title is added to the item title after two line breaks.
          if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
            if (shoutcastInfo.getSongTitle().length() > 0) {
              trackInfoTitle = audioItem.title + lineFeed + lineFeed +
                  shoutcastInfo.getSongTitle();
            } else {
              trackInfoTitle = audioItem.title;
            }
            StringBuilder info = new StringBuilder();
            int isOnline = shoutcastInfo.status;
            // A non-zero status counts as online; the remaining lines list current and unique
            // listeners, peak, maximum and bitrate.
            info.append(isOnline != 0 ?
                getString(R.string.metadata_status_online) :
                getString(R.string.metadata_status_offline)
            ).append(lineFeed).append(
                getString(R.string.metadata_current_listeners,
                    shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners)
            ).append(lineFeed).append(
                getString(R.string.metadata_peak_listeners,
                    shoutcastInfo.peakListeners)
            ).append(lineFeed).append(
                getString(R.string.metadata_max_listeners,
                    shoutcastInfo.maxListeners)
            ).append(lineFeed).append(
                getString(R.string.metadata_bitrate,
                    shoutcastInfo.bitrate)
            );

            trackInfoShoutcast = info.toString();
          } else {
            trackInfoTitle = audioItem.title;
            trackInfoShoutcast = "";
          }

          // Artist, album and year are cleared, so those sections are hidden by onPrepareDialog.
          trackInfoArtist = "";
          trackInfoAlbum =  "";
          trackInfoYear = "";
          trackInfoDescription = audioItem.description;
          trackInfoScrollY = 0;

          showingTrackInfo = true;
          showDialog(2);

          isNewHtml(audioItem.uri);
        }
      });
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.radio_list_options_menu, menu);

    // Share is pinned to the toolbar with its icon when enabled and removed otherwise.
    if (shareMenuEnabled) {
      MenuItem menuItem = menu.findItem(R.id.share);
      if (menuItem != null) {
        menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
      }
      if (menuItem != null) {
        menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menuItem.setIcon(R.drawable.ic_share_black_24dp);
      }
    } else {
      menu.removeItem(R.id.share);
    }

    // Refresh stays only when needed, and a progress request made before the menu existed is
    // replayed now.
    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (startProgressWhenReady) {
        startRefreshAnimation();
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

    // A running lookup is cancelled so its callback doesn't act on a destroyed activity.
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    gettingTrackInfoItem = null;

    audioService = null;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {

    boolean handled = true;

    switch (item.getItemId()) {

      case R.id.share: {

        String text = "";

        // With a service track, the share text is the now-playing text (unless it reads no_track)
        // plus the item's shareable URI; otherwise the local current item is described.
        if (audioService != null && audioService.hasTrack()) {

          String title = audioService.getNowPlayingText();

          if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
            text = getString(R.string.listening_to, title);
          }

          AudioItem item1 = audioService.getCurrentItem();

          if (item1 != null && item1.hasShareableUri()) {
            if (text.length() > 0) {
              text += ' ';
            }
            text += item1.uri;
          }
        } else {
          Playlist playlist = this.playlist;
          if (playlist != null && playlist.getCurrentIndex() != -1) {
            text = describeTrack(playlist.getCurrentItem());
          }
        }

        // Falls back to naming the theme's display name when nothing else was found.
        if (text.length() == 0) {
          text = getString(R.string.listening_to, ThemeColors.getDisplayName(this, themeResId));
        }

        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        startActivity(intent);
        break;
      }

      case R.id.stop: {
        Intent intent;
        if (audioService != null) {
          intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
      }
      break;
      case R.id.refresh:
        // Scroll and playback state are saved before the list is rebuilt.
        savePlaybackState();
        expandPlaylist();
        getEventName();
        getActivityTitleForAnalytics();
        break;
      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        // handled stays false so the superclass also receives these items.
        handled = false;
        break;
      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        handled = false;
        break;
      case R.id.repeat_mode_off:
        // Repeat items count as handled only when a list exists; otherwise the superclass gets
        // them.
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
      case R.id.goto_current_track: {
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
      }
      break;
      default:
        handled = false;
        break;
    }

    // The superclass is consulted only for items not handled above.
    handled = handled || super.onOptionsItemSelected(item);

    return handled;
  }

  @Override
  protected void onPause() {
    super.onPause();

    // State is saved on every pause so setupTrackList can restore the scroll position later.
    savePlaybackState();
    retainingInstance = false;
  }

  /**
   * Stores the first fully visible row (0 when none) in this activity's preferences, plus the
   * list's playback state and current index when a list exists.
   */
  private void savePlaybackState() {
    if (layoutManager != null) {

      int index = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (index == RecyclerView.NO_POSITION) {
        index = 0;
      }

      SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
      if (preferences != null) {
        SharedPreferences.Editor editor = preferences.edit();
        if (editor != null) {
          editor.putInt("listIndex", index);

          if (playlist != null) {
            editor.putString("playerState", playlist.playbackState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Request codes are the sound types 1 to 3; a grant sets the sound for the pending row, and the
   * pending values are cleared for every result, denial included.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode,
      String permissions[],
      int[] grantResults) {
    switch (requestCode) {
      case 1: {
        if (grantResults.length > 0 &&
            grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      }
      case 2: {
        if (grantResults.length > 0 &&
            grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      }
      case 3: {
        if (grantResults.length > 0 &&
            grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      }
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    pendingPermissionType = -1;
    pendingTrackIndex = -1;
  }

  @Override
  protected void onRestart() {
    super.onRestart();

    // Only expandable lists are refreshed: an EXPANDED status triggers a new expansion, SAVED
    // reloads with a one-day maximum age, and other statuses do nothing.
    if (playlistExpandable) {
      AdManager.refresh();

      PlaylistStatus playlistStatus = Radio192021_PlaylistManager.getStatus(this);
      if (playlistStatus == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (playlistStatus == PlaylistStatus.SAVED) {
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
    // Marks that the activity is being kept across a configuration change; onPause clears the
    // flag.
    retainingInstance = true;

    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    // The scroll position is captured from the live dialog only while it is shown; otherwise no
    // value is written and onCreate falls back to 0.
    if (gettingTrackInfoItem != null) {
      outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
    }
    outState.putString("LastBad7Html", lastBadHtml);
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
    outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  @Override
  protected void onStart() {
    super.onStart();

    // The preference replaces the field's STREAM default each time the activity starts.
    playerType = PodcastPreferences.getDefaultPlayMode(this);

    // Binding happens once per start; the START action and player type extra travel with the bind
    // intent.
    if (!serviceBound && !serviceStarting) {
      serviceStarting = true;

      Intent intent = new Intent("net.mivorio.dev622020.app687577.audio.action.START", null, this,
          AudioService.class);
      intent.putExtra("net.mivorio.dev622020.app687577.extra.PLAYER_TYPE", 3);

      bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
    }

    // Each receiver is registered only if onStop hasn't left one behind; onStop unregisters and
    // clears them.
    if (audioServiceReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("net.mivorio.dev622020.app687577.broadcast.STATE_CHANGED");
      intentFilter.addAction("net.mivorio.dev622020.app687577.broadcast.NOW_PLAYING_TEXT_CHANGED");
      intentFilter.addAction("net.mivorio.dev622020.app687577.broadcast.POSITION_CHANGED");
      intentFilter.addAction("net.mivorio.dev622020.app687577.broadcast.TRACK_CHANGED");
      intentFilter.addAction("net.mivorio.dev622020.app687577.broadcast.ERROR");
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

    if (playlistReceiver == null) {
      IntentFilter intentFilter = new IntentFilter(
          "net.mivorio.dev622020.app687577.Radio192021.PlaylistManager.broadcast.PLAYLIST_LOADED");
      intentFilter.addAction("net.mivorio.dev622020.app687577.Radio192021.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      intentFilter.addAction("net.mivorio.dev622020.app687577.Radio192021.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intentFilter.addAction("net.mivorio.dev622020.app687577.Radio192021.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      intentFilter.addAction("net.mivorio.dev622020.app687577.Radio192021.PlaylistManager.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        registerReceiver(playlistReceiver, intentFilter);
      }
    }

    // Brings controls up to date in case the service was already bound.
    refreshPlaybackUi();
  }

  @Override
  protected void onStop() {
    super.onStop();

    // Save list even if unbound from service since it might
    // exist but simply not being connected or started yet
    if (playlistExpandable && !Radio192021_PlaylistManager.isSavingOrExpanding(this)) {

      savePlaylist();
    }

    if (cacheCheckTask != null) {
      cacheCheckTask.cancel(true);
      cacheCheckTask = null;
    }

    // Unbinds whenever a bind was requested, even if the connection never completed, and resets
    // both flags so onStart binds again.
    if (serviceBound || serviceStarting) {

      unbindService(audioConnection);

      serviceBound = false;
      serviceStarting = false;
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

    // The service connection made in onStart starts the blinking again while playback is paused.
    if (blinkTimer != null) {
      blinkTimer.stop();
    }
    // The time view is left visible and its updater removed, since blinking and polling stop here.
    if (currentTimeView != null) {
      currentTimeView.removeCallbacks(progressUpdater);
      currentTimeView.setVisibility(View.VISIBLE);
    }

    // Both references are dropped and looked up again after the restart.
    trackTitleView = null;

    seekBar = null;

    stopRefreshAnimation();
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  protected void setContentView() {

    setContentView(R.layout.audio_main);
  }

  private ServiceConnection audioConnection = new ServiceConnection() {

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {

      // The binder carries a reference to the service instance, read here.
      audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();

      serviceBound = true;

      refreshPlaybackUi();

      // Blinking restarts when the service was already paused on this list.
      if (audioService != null && isPlaylistActive()) {
        if (audioService.getState() == AudioService.PlaybackState.Paused && blinkTimer != null) {
          blinkTimer.start();
        }
      }

      // A service holding the same non-empty playlist hands its instance to this screen so both
      // share one object; a service with an empty or missing list gets this list. A service
      // playing a different list keeps it.
      if (playlist != null && audioService != null) {
        Playlist serviceList = audioService.getPlaylist();
        if (serviceList != null && serviceList.size() != 0) {
          if (playlist.isSamePlaylist(serviceList)) {
            playlist = serviceList;
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(serviceList);
            }

          }
        } else {
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          audioService.setAutoPlay(false);
        }
        // A pending auto-play starts track 0 once both list and service exist.
        if (autoPlayPending) {
          playTrack(0);

          autoPlayPending = false;
        }
      }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {

      // Only serviceBound is cleared; serviceStarting stays set from onStart, so onStop still
      // unbinds.
      serviceBound = false;
    }
  };

  private ServiceConnection cacheConnection = new ServiceConnection() {

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {

      // Queues the cache file for this screen as soon as the cache service connects.
      cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();

      cacheBound = true;

      cacheService.queueFile("Radio192021_cache.dat");
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {

      cacheBound = false;

      cacheRef = null;
    }
  };

  /**
   * Creates the adapter on first use with this activity as its listeners; later calls only swap in
   * the current list.
   */
  private void setupTrackList() {

    if (recyclerView != null) {
      if (recyclerView.getAdapter() == null) {
        recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
            R.layout.audio_list_row_radio192021));
      } else {
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
          adapter.setPlaylist(playlist);
        }
      }

      // Scrolls back to the row saved by savePlaybackState, or row 0 when none was saved.
      SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
      if (preferences != null) {
        int firstIndex = preferences.getInt("listIndex", 0);
        if (layoutManager != null) {
          layoutManager.scrollToPosition(firstIndex);
        }
      }

      if (autoPlayPending && playlist != null && audioService != null) {

        boolean wasPlaying = (playlist.isSamePlaylist(audioService.getPlaylist()));

        // && binds tighter than ||: track 0 plays when the service is stopped, or when it is
        // paused on a different playlist.
        if (audioService.isStopped() || audioService.isPaused() && !wasPlaying) {
          playTrack(0);
        }

        autoPlayPending = false;
      }
    }
  }

  @Override
  public void onTrackClick(int position) {
    // Negative positions, such as a click on a row no longer bound, are ignored.
    if (position >= 0) {
      playTrack(position);
      getEventName();
      getActivityTitleForAnalytics();
    }
  }

  /**
   * Sets the list's index, then plays only if the adapter has an item at that row. The title view
   * reference is dropped so refreshPlaybackUi re-reads the title, and the service is bound if this
   * happens before the connection exists.
   */
  private void playTrack(int selectedItemPosition) {
    if (playlist != null) {
      playlist.setCurrentIndex(selectedItemPosition);
    }

    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    AudioItem item = adapter != null ? (AudioItem) adapter.getItem(selectedItemPosition) : null;

    if (item == null)

    {
      return;
    }

    if (audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.playerType = 3;
      audioService.setAutoPlay(false);

      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("net.mivorio.dev622020.app687577.extra.TRACK_INDEX", selectedItemPosition);
      startService(intent);

      trackTitleView = null;
      if (!serviceBound) {
        serviceStarting = true;
        bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
      } else {
        refreshPlaybackUi();
      }
    }
  }

  /**
   * The list is published as the manager's current playlist before the service starts, so the
   * service saves this list.
   */
  private void savePlaylist() {
    Intent intent = new Intent("net.mivorio.dev622020.app687577.Radio192021.PlaylistManager.action.SAVE", null, this,
        Radio192021_PlaylistManager.class);
    intent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.FILENAME", "Radio192021_playlist.json");
    Radio192021_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  /**
   * Builds an automatic expander with the current shuffle mode as the manager's current playlist
   * and passes the resource array ids. The manager expands, saves, and replies with
   * PLAYLIST_EXPANDED or ERROR, either of which stops the refresh progress started here.
   */
  private void expandPlaylist() {
    Intent intent = new Intent("net.mivorio.dev622020.app687577.Radio192021.PlaylistManager.action.EXPAND", null,
        getApplicationContext(), Radio192021_PlaylistManager.class);

    Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
    playlistExpander.path = "Radio192021/radio_playlist_687577_622020_192021";
    playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
    playlistExpander.shuffleMode = resolveShuffleMode();
    playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
    playlistExpander.ownerClassName = getClass().getName();
    Radio192021_PlaylistManager.setCurrentPlaylist(playlistExpander.build());

    intent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.FILES_RES_ID",
        R.array.Radio192021_track_files);
    intent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.TITLES_RES_ID",
        R.array.Radio192021_track_titles);
    intent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Radio192021_track_descriptions);
    intent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Radio192021_track_types);
    intent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.FILENAME", "Radio192021_playlist.json");
    intent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

    startService(intent);

    startRefreshAnimation();
  }

  /**
   * With no refresh item yet, the request is remembered for onCreateOptionsMenu.
   */
  private void startRefreshAnimation() {
    if (refreshMenuItem != null) {
      MenuItemCompat.expandActionView(refreshMenuItem);
      startProgressWhenReady = false;
    } else {
      startProgressWhenReady = true;
    }
  }

  private void stopRefreshAnimation() {
    if (refreshMenuItem != null) {
      MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    startProgressWhenReady = false;
  }

  /**
   * Shuffle mode comes from this screen's list first, then from the service, and is SEQUENTIAL
   * when neither exists.
   */
  private Playlist.ShuffleMode resolveShuffleMode() {
    Playlist.ShuffleMode shuffleMode = null;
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

  // Brings the cache states of the playlist items in line with the files and the player
  final class CacheCheckTask extends AsyncTask {
    /**
     * Must be set before the task runs, since it is used on the background thread without a check.
     */
    Radio192021 activity;

    @Override
    protected final Object doInBackground(Object[] params) {
      boolean changed;
      // Without a list or a bound cache service nothing is checked and the result is false.
      if (activity.playlist != null && activity.cacheService != null) {
        boolean checkFiles = CachePreferences.isCacheEnabled();
        boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
        if (activity.audioService != null) {
          boolean isActive = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
          // When this list isn't the service's, a placeholder item stands in for the current one.
          AudioItem currentItem = isActive ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int count = activity.playlist.size();
          changed = false;
          // The loop ends early once the task is cancelled.
          for (int i = 0; i < count && !isCancelled(); i++) {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String url = item.uri;
              boolean isCurrent = item.isSameAs(currentItem);
              if (activity.cacheService.contains(url)) {
                CacheItem cacheItem = activity.cacheService.getItem(url);
                // A completed entry is marked incomplete unless file checking is on and its file
                // exists; with checking off this holds for every completed entry.
                if (cacheItem.completed && !(checkFiles && activity.isCachedFileAvailable(url))) {
                  activity.cacheService.setCompleted(url, false);
                  changed = true;
                }
                CacheItem.CacheState state = cacheItem.state;
                // Queued entries start downloading when auto-download is on, skipping live streams
                // and items that can't be downloaded.
                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                  if (item.isDownloadable() && !item.source.isLiveStream()) {
                    activity.cacheService.download(item.uri, false, false);
                  }
                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                    && (!isActive || !isCurrent)) {
                  activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }
              // The current track of the active list gets STREAMING, PLAYING or PAUSED to match
              // the service.
              if (isActive && isCurrent) {
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                    changed = true;
                  } else {
                    activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                    changed = true;
                  }
                } else if (activity.audioService.isPaused()) {
                  activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                  changed = true;
                }
              }
            }
          }
        } else {
          // Without a service only the completed-file check runs.
          int count = activity.playlist.size();
          changed = false;
          for (int i = 0; i < count && !isCancelled(); i++) {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String url = item.uri;
              if (activity.cacheService.contains(url) && activity.cacheService.getItem(url).completed
                  && !(checkFiles && activity.isCachedFileAvailable(url))) {
                activity.cacheService.setCompleted(url, false);
                changed = true;
              }
            }
          }
        }
      } else {
        changed = false;
      }
      return changed;
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(Object result) {
      // The rows are redrawn only when something changed and the task wasn't cancelled.
      Boolean changed = (Boolean) result;
      if (!isCancelled() && changed && activity.recyclerView != null) {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

}
