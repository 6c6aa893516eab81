/*
 * Shows a radio playlist in a list, lets the user play, pause and stop its tracks through a bound
 * audio service, and mirrors that service's state in the title, time display and buttons. onCreate
 * either builds the playlist straight from resource arrays or asks a playlist manager service to
 * load or expand it. The manager answers by broadcast, and each answer replaces the shared
 * `playlist` field and is reconciled with the service's list through syncWithService. onStart
 * binds the audio service and registers three broadcast receivers that onStop unregisters, so
 * service events reach the screen only between those calls. Track details come from background
 * lookup tasks started while a progress dialog is prepared, and a context menu on each row offers
 * info, sharing, ringtone and cache actions keyed by the row position.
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
 * Activity that is the click listener for its player buttons and the row-click and
 * row-context-menu listener for the PlaylistAdapter it creates in refreshList.
 */
public class Radio191991 extends MivorioActivity implements View.OnClickListener,
	PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {

	/**
	 * Context-menu group IDs: onCreateTrackContextMenu adds entries with one of these as the group
	 * and the row position as the item ID, and onContextItemSelected switches on the group to pick
	 * the action and reads the position back from the item ID.
	 */
	private static final int MENU_CONTEXT_SET_AS_RINGTONE = 1;
	private static final int MENU_CONTEXT_SET_AS_NOTIFICATION_SOUND = 2;
	private static final int MENU_CONTEXT_SET_AS_ALARM_SOUND = 3;
	private static final int MENU_CONTEXT_SHARE = 4;
	private static final int MENU_CONTEXT_TRACK_INFO = 6;
	private static final int MENU_CONTEXT_CACHE_STREAMING = 11;
	private static final int MENU_CONTEXT_CACHE_DOWNLOAD = 12;
	private static final int MENU_CONTEXT_CACHE_CANCEL = 13;
	private static final int MENU_CONTEXT_PLAY = 14;
	private static final int MENU_CONTEXT_PLAY_NEXT = 15;
	private static final int MENU_CONTEXT_PLAYLIST_PAUSE = 16;
	private static final int MENU_CONTEXT_PLAYLIST_STOP = 17;
	private static final int MENU_CONTEXT_RESET_PLAYBACK_POSITION = 18;
	private static final int MENU_CONTEXT_DELETE_DOWNLOADED_FILE = 19;

	/**
	 * Dialog IDs for showDialog, onCreateDialog and onPrepareDialog: DIALOG_GET_TRACK_INFO is the
	 * progress dialog while a lookup runs, and DIALOG_TRACK_INFO shows the result.
	 */
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_GET_TRACK_INFO = 3;

	/**
	 * Stored in audioService.playerType or sent as EXTRA_PLAYER_TYPE each time this screen binds
	 * the service or hands its playlist to it.
	 */
	private static final int PLAYER_TYPE_RADIO = 3;
	/**
	 * 86,400,000 ms is 24 hours; passed as the maximum age when loading the saved playlist, except
	 * that onCreate passes 0 while it is restoring a track-info dialog or lookup.
	 */
	private static final long MAX_PLAYLIST_AGE_MILLIS = 86400000L;
	/**
	 * Interval in milliseconds between the position polls made by seekRunnable and scheduled by
	 * updatePlaybackUi.
	 */
	private static final long POSITION_CHECK_DELAY = 1000L;

	/**
	 * Keys in the activity's own preferences from getPreferences; savePosition writes all three,
	 * and refreshList reads only the list index to restore the scroll position.
	 */
	private static final String PREF_LIST_INDEX = "listIndex";
	private static final String PREF_PLAYER_STATE = "playerState";
	private static final String PREF_CURRENT_TRACK = "currentTrack";
	/**
	 * Name of a separate shared-preferences file that setPlaylistMode and setRepeatMode write the
	 * chosen modes into.
	 */
	private static final String PREFS_AUDIO_ACTIVITY = "net.mivorio.dev622020.app687577.AudioActivity";

	/**
	 * Playlist manager protocol: the ACTION_ strings are sent to the manager service, and the
	 * broadcast strings are the actions PlaylistManagerReceiver listens for once onStart registers
	 * it.
	 */
	private static final String ACTION_PLAYLIST_MANAGER_LOAD = "net.mivorio.dev622020.app687577.Radio191991.PlaylistManager.action.LOAD";
	private static final String PLAYLIST_MANAGER_PLAYLIST_LOADED = "net.mivorio.dev622020.app687577.Radio191991.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_MANAGER_PLAYLIST_NOT_LOADED = "net.mivorio.dev622020.app687577.Radio191991.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	private static final String ACTION_PLAYLIST_MANAGER_EXPAND = "net.mivorio.dev622020.app687577.Radio191991.PlaylistManager.action.EXPAND";
	private static final String ACTION_PLAYLIST_MANAGER_SAVE = "net.mivorio.dev622020.app687577.Radio191991.PlaylistManager.action.SAVE";

	private static final String PLAYLIST_MANAGER_PLAYLIST_EXPANDED = "net.mivorio.dev622020.app687577.Radio191991.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String PLAYLIST_MANAGER_PLAYLIST_SAVED = "net.mivorio.dev622020.app687577.Radio191991.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String PLAYLIST_MANAGER_ERROR = "net.mivorio.dev622020.app687577.Radio191991.PlaylistManager.broadcast.ERROR";

	/**
	 * Extras on manager intents: file name and maximum age for loading, the four resource array
	 * IDs and a save flag for expanding, and the status name carried by error broadcasts.
	 */
	private static final String PLAYLIST_EXTRA_FILENAME = "net.mivorio.dev622020.app687577.PlaylistManager.extra.FILENAME";
	private static final String PLAYLIST_EXTRA_MAX_AGE = "net.mivorio.dev622020.app687577.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String PLAYLIST_EXTRA_FILES_RES_ID = "net.mivorio.dev622020.app687577.PlaylistManager.extra.FILES_RES_ID";
	private static final String PLAYLIST_EXTRA_TITLES_RES_ID = "net.mivorio.dev622020.app687577.PlaylistManager.extra.TITLES_RES_ID";
	private static final String PLAYLIST_EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev622020.app687577.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String PLAYLIST_EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev622020.app687577.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String PLAYLIST_EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev622020.app687577.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String PLAYLIST_EXTRA_STATUS = "net.mivorio.dev622020.app687577.PlaylistManager.extra.STATUS";

	/**
	 * Audio service protocol: ACTION_AUDIO_START is the bind intent's action, the broadcast
	 * actions feed AudioServiceReceiver, and the extras carry the state name, player type,
	 * position, now-playing text, error text and track index.
	 */
	private static final String ACTION_AUDIO_START = "net.mivorio.dev622020.app687577.audio.action.START";
	private static final String AUDIO_STATE_CHANGED = "net.mivorio.dev622020.app687577.broadcast.STATE_CHANGED";
	private static final String AUDIO_NOW_PLAYING_TEXT_CHANGED = "net.mivorio.dev622020.app687577.broadcast.NOW_PLAYING_TEXT_CHANGED";
	private static final String AUDIO_POSITION_CHANGED = "net.mivorio.dev622020.app687577.broadcast.POSITION_CHANGED";
	private static final String AUDIO_TRACK_CHANGED = "net.mivorio.dev622020.app687577.broadcast.TRACK_CHANGED";
	private static final String AUDIO_ERROR = "net.mivorio.dev622020.app687577.broadcast.ERROR";

	private static final String EXTRA_STATE = "net.mivorio.dev622020.app687577.extra.STATE";
	private static final String EXTRA_PLAYER_TYPE = "net.mivorio.dev622020.app687577.extra.PLAYER_TYPE";
	private static final String EXTRA_SEEK_POSITION = "net.mivorio.dev622020.app687577.extra.SEEK_POSITION";
	private static final String EXTRA_NOW_PLAYING_TEXT = "net.mivorio.dev622020.app687577.extra.NOW_PLAYING_TEXT";
	private static final String EXTRA_ERROR_MESSAGE = "net.mivorio.dev622020.app687577.extra.ERROR_MESSAGE";
	private static final String EXTRA_TRACK_INDEX = "net.mivorio.dev622020.app687577.extra.TRACK_INDEX";
	private static final String EXTRA_FROM_URI = "net.mivorio.dev622020.app687577.extra.FROM_URI";
	private static final String EXTRA_AUTOPLAY = "net.mivorio.dev622020.app687577.extra.AUTOPLAY";

	/**
	 * Cache service actions sent through startService only when the cache service is not bound;
	 * EXTRA_FROM_URI and EXTRA_AUTOPLAY travel with them.
	 */
	private static final String ACTION_CACHE_DOWNLOAD = "net.mivorio.dev622020.app687577.AudioCache.action.DOWNLOAD";
	private static final String ACTION_CACHE_DELETE = "net.mivorio.dev622020.app687577.AudioCache.action.DELETE";

	/**
	 * Result broadcasts and request extras of the ringtone service that setAsMedia starts.
	 */
	private static final String RINGTONE_SET = "net.mivorio.dev622020.app687577.SetRingtoneService.RINGTONE_SET";
	private static final String RINGTONE_ERROR = "net.mivorio.dev622020.app687577.SetRingtoneService.ERROR";
	private static final String RINGTONE_EXTRA_AUDIO_ITEM = "net.mivorio.dev622020.app687577.SetRingtoneService.AUDIO_ITEM";
	private static final String RINGTONE_EXTRA_AUDIO_FOLDER = "net.mivorio.dev622020.app687577.SetRingtoneService.AUDIO_FOLDER";
	private static final String RINGTONE_EXTRA_RINGTONE_TYPE = "net.mivorio.dev622020.app687577.SetRingtoneService.RINGTONE_TYPE";

	/**
	 * Bundle keys written in onSaveInstanceState and read back in onCreate, so a track-info
	 * dialog, a pending lookup, the status line and the refresh state survive recreation.
	 */
	private static final String SAVED_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String SAVED_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String SAVED_LAST_BAD7_HTML = "LastBad7Html";

	private static final String SAVED_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String SAVED_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String SAVED_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String SAVED_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String SAVED_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String SAVED_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String SAVED_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String SAVED_STATUS_TEXT = "StatusText";
	private static final String SAVED_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";

	private static final String SAVED_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String SAVED_IS_EXPANDABLE = "PlaylistIsExpandable";

	/**
	 * Also used as a file-name prefix, giving "Radio191991_playlist.json" for the saved playlist
	 * and "Radio191991_cache.dat" for the cache file.
	 */
	private static final String NOTIFY_ACTIVITY_ON_CHANGES = "Radio191991";
	private static final String PLAYLIST_FILENAME = NOTIFY_ACTIVITY_ON_CHANGES + "_playlist.json";
	private static final String CACHE_FILE = NOTIFY_ACTIVITY_ON_CHANGES + "_cache.dat";

	/**
	 * Path assigned to every PlaylistExpander built here, both for the resource-built playlist and
	 * for the shell handed to the manager.
	 */
	private static final String PLAYLIST_NAME = "Radio191991/radio_playlist_687577_622020_191991";

	/**
	 * Permission request codes; requestWritePermission also switches on them to choose the media
	 * type: 1 for ringtone, 2 for notification sound, 3 for alarm sound.
	 */
	private static final int REQUEST_WRITE_STORAGE_RINGTONE = 1;
	private static final int REQUEST_WRITE_STORAGE_NOTIFICATION_SOUND = 2;
	private static final int REQUEST_WRITE_STORAGE_ALARM_SOUND = 3;

	/**
	 * Request code for the system write-settings screen, kept apart from 1 to 3 so
	 * onActivityResult can tell it from the storage-permission codes.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	private static boolean debugFlag = true;
	/**
	 * Shared by all instances; isParentReachable asks it whether the parent screen can be reached.
	 */
	private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();

	/**
	 * Light muted color from onToolbarSwatchReady, used as the player bar background.
	 */
	private int toolbarColor;
	/**
	 * Last text given to setTrackTitle; saved across recreation and compared with the no_track
	 * string so state changes don't overwrite that message.
	 */
	private String statusText;
	/**
	 * Set in onServiceConnected and set to null in onDestroy; onStop and onServiceDisconnected
	 * leave it, so it can outlive the binding, and every use checks it for null.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheServiceBound;
	/**
	 * Set when cacheServiceConnection connects; the context-menu cache actions call it directly
	 * when present and fall back to startService intents when it is null.
	 */
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Background cache-state pass; onStop cancels it and clears the field.
	 */
	private CacheStatusTask cacheTask;
	/**
	 * View inflated by onCreateDialog for DIALOG_TRACK_INFO, filled by onPrepareDialog and read by
	 * onSaveInstanceState for its scroll offset.
	 */
	private View trackInfoView;

	/**
	 * Contents of the track-info dialog, set by showTrackInfo or restored from the bundle;
	 * trackInfoScrollY is the scroll offset onPrepareDialog restores.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose details are being fetched: set before showDialog(DIALOG_GET_TRACK_INFO), cleared
	 * when the lookup ends, fails or is cancelled, and saved in the bundle so onCreate knows a
	 * lookup was under way.
	 */
	AudioItem pendingItem;
	/**
	 * Running lookup task; cancelled by the progress dialog's cancel listener and by onDestroy.
	 */
	Cancellable currentTask;
	/**
	 * Volatile, so a write from another thread is seen when isNewUrl reads it; also saved and
	 * restored with the instance state.
	 */
	volatile String lastBad7Html;

	/**
	 * True when the track list comes from the playlist manager; gates saving in onStop and
	 * reloading in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the next refreshList or service connection starts track 0 and clears the flag.
	 */
	private boolean refreshPending;
	private boolean retainingInstance;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Refresh item of the options menu; null until onCreateOptionsMenu runs or when the menu drops
	 * it, in which case startRefreshAnimation records the request in startProgressWhenReady
	 * instead.
	 */
	private MenuItem refreshMenuItem;
	private boolean startProgressWhenReady;
	/**
	 * Whether the options menu keeps its refresh item; set in onCreate when the playlist is
	 * expandable.
	 */
	private boolean needRefreshAction;
	/**
	 * True from showTrackInfo until the info dialog's OK or cancel; onPrepareDialog fills the
	 * dialog only while it is set.
	 */
	boolean showingTrackInfo;
	/**
	 * The list shown and handed to the service; replaced by each loaded or expanded playlist, and
	 * compared with the service's list through isSamePlaylist to decide whether service events
	 * belong to this screen.
	 */
	private Playlist playlist;
	private CacheLoader cacheClient;
	/**
	 * Views found lazily with findViewById; onStop nulls trackTitleView and seekBar, so the next
	 * use looks them up again.
	 */
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	/**
	 * -1 until onCreate fills it with the theme ID, which the share actions turn into a fallback
	 * display name.
	 */
	int defaultColorIndex = -1;
	/**
	 * Pending write-permission request: the request code (1 to 3) and the track position, with -1
	 * meaning nothing pending. They carry the request across the confirm dialog, the permission
	 * prompt and the settings screen.
	 */
	private int pendingRequestCode = -1;
	private int pendingPermissionType = -1;
	/**
	 * Read from the podcast preferences on each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One Toast reused by showToast, so a new message replaces the text of the same toast.
	 */
	private Toast toast = null;
	/**
	 * Player tint and toolbar text color; applyThemeColor replaces both.
	 */
	private int themeColor = -536870913;
	private int toolbarTextColor = -536870913;
	/**
	 * audioServiceBinding is set before each bindService call so onStop unbinds even when the
	 * connection has not arrived yet; onStop clears both flags.
	 */
	private boolean audioServiceBound = false;
	private boolean audioServiceBinding = false;
	/**
	 * Feature switches for the context menu: with these values only the track-info and share
	 * entries are added.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareVisible = true;
	/**
	 * Visibility the blink applies on its next tick.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created with the activity on the main thread; used to post track-info dialog work to it.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation recorded in onCreate; -1 until then.
	 */
	private int rotation = -1;

	/**
	 * On connect: take the service, refresh the display, resume the paused blink, then reconcile
	 * lists. If the service already holds a non-empty list that isSamePlaylist matches, its
	 * instance replaces ours, keeping its current track, and goes to the adapter; if it holds none
	 * or an empty one, our list is handed to it; a different non-empty list is left alone.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// The service comes from the binder's serviceRef; the code below still checks
			// audioService for null before using it.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			audioServiceBound = true;
			isTimeEnabled();
			updatePlaybackUi();
			if (audioService != null && isPlayingThisPlaylist()
					&& audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinkHandler != null) {
					blinkHandler.start();
				}
			}
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.playerType = PLAYER_TYPE_RADIO;
						audioService.setAutoPlay(isCacheEnabled());
						isCacheEnabled();
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = PLAYER_TYPE_RADIO;
					audioService.setAutoPlay(isCacheEnabled());
				}
				isCacheEnabled();
				// A refresh asked for before the service connected starts the first track now.
				if (refreshPending) {
					playTrack(0);
					refreshPending = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag changes; audioService keeps its last reference.
			audioServiceBound = false;
		}
	};

	/**
	 * On connect the cache service is stored and CACHE_FILE is queued with it; on disconnect
	 * cacheClient is dropped as well.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheServiceBound = true;
			audioCacheService.queueFile(CACHE_FILE);
			isCacheEnabled();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			cacheClient = null;
			isCacheEnabled();
		}
	};

	// Toggles the current-time view on each tick while playback is paused
	private RepeatingTask blinkHandler = new RepeatingTask(new Runnable() {
		// Runs on each RepeatingTask tick. Example: with blinkVisible false the view goes
		// INVISIBLE and the flag turns true, so the next tick shows it again; the Paused state
		// starts it and other states stop it.
		@Override
		public final void run() {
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

	/**
	 * Polls the service for its position, shows it on the seek bar and time view, and reposts
	 * itself after POSITION_CHECK_DELAY only while the service reports playing, so the chain ends
	 * by itself once playback stops.
	 */
	private Runnable seekRunnable = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int pos = audioService.getPosition();
					// -1 from getPosition means no position, shown as "0:00".
					if (pos != -1) {
						seekBar.setProgress(pos);
						setCurrentTimeText(TimeFormatter.format(pos));
					} else {
						seekBar.setProgress(pos);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(seekRunnable, POSITION_CHECK_DELAY);
					}
				} else {
					// Without a seek bar only the time view is updated, and it also carries the
					// repost.
					isTimeEnabled();
					int pos = audioService.getPosition();
					if (pos != -1) {
						setCurrentTimeText(TimeFormatter.format(pos));
					} else {
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						timeCurrentView.postDelayed(seekRunnable, POSITION_CHECK_DELAY);
					}
				}
			}
		}
	};

	/**
	 * Reacts to audio-service broadcasts while it is registered between onStart and onStop.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Only pay attention to events from the service that belong to this playlist
			if (isPlayingThisPlaylist() == false) {
				return;
			}

			if (AUDIO_STATE_CHANGED.equals(action)) {
				String stateName = intent.getStringExtra(EXTRA_STATE);
				intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);

				// The state name from the broadcast is turned back into the enum; Enum.valueOf
				// throws if the extra is missing or names no constant.
				AudioService.PlaybackState oldState = AudioService.PlaybackState.valueOf(stateName);

				// Preparing and Playing show the pause button and a steady time, while Stopped and
				// Paused show play; Paused starts the blink and the other three stop it.
				switch (oldState) {
					case Preparing:
						// Preparing takes the title from the service and resets the position to
						// zero before the track starts.
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						if (blinkHandler != null && timeCurrentView != null) {
							blinkHandler.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Stopped:
						// The seek bar may have been nulled by onStop, so it is looked up again
						// here.
						if (seekBar == null) {
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						if (blinkHandler != null && timeCurrentView != null) {
							blinkHandler.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						// Don't clobber the "No tracks" message
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						isSeekEnabled();
						isTimeEnabled();
						// updatePlaybackUi restarts the position polling now that the service
						// plays.
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						if (blinkHandler != null && timeCurrentView != null) {
							blinkHandler.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						break;
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkHandler != null) {
							blinkHandler.start();
						}
						break;
					default:
						break;
				}
				// Rows are redrawn because their look depends on the playback state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

			} else if (AUDIO_POSITION_CHANGED.equals(action)) {
				if (seekBar != null) {
					// The position extra defaults to 0 when absent.
					int curPos = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);
					// Update the seek bar and current-time view
					seekBar.setProgress(curPos);
					setCurrentTimeText(TimeFormatter.format(curPos));
				} else {
					isTimeEnabled();
					int curPos = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);
					setCurrentTimeText(TimeFormatter.format(curPos));
				}

			} else if (AUDIO_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
				// A missing or empty text becomes the no_track string; otherwise a stopped service
				// blanks the title, unless the line already shows no_track.
				isNowPlayingEnabled();
				String text = intent.getStringExtra(EXTRA_NOW_PLAYING_TEXT);
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else {
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
						// Don't clobber the "No tracks" message
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							text = "";
						}
					}
				}
				setTrackTitle(text);

			} else if (AUDIO_TRACK_CHANGED.equals(action)) {
			} else if (AUDIO_ERROR.equals(action)) {
				String message = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
				// Error text replaces the title only when the broadcast carries one.
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	/**
	 * Registered in onStart for the ringtone service's RINGTONE_SET and RINGTONE_ERROR broadcasts.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (RINGTONE_SET.equals(action)) {
			} else if (RINGTONE_ERROR.equals(action)) {
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			isCacheEnabled();
		}
	}

	/**
	 * Handles manager replies. LOADED and EXPANDED both replace the playlist, sync it with the
	 * service and redraw; LOADED also saves it again, and EXPANDED stops the spinner. NOT_LOADED
	 * falls back to expanding from resources.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (PLAYLIST_MANAGER_PLAYLIST_LOADED.equals(action)) {
				// Worked out before the field is replaced, so it compares the service's list with
				// the old playlist; a service with no list counts as current.
				boolean playlistIsCurrent = audioService != null &&
						(audioService.getPlaylist() == null ||
								audioService.getPlaylist().isSamePlaylist(playlist));
				// A list from the manager keeps the old list's repeat mode (OFF without one) and
				// gets the shuffle mode from getPlaylistMode, whatever it was saved with.
				Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist loadedPlaylist = Radio191991_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// syncWithService also hands the list to the service; the setPlaylist below
					// repeats that when the old list was current.
					syncWithService(playlist);
					refreshList();
					savePlaylist();
					if (playlistIsCurrent) {
						audioService.setPlaylist(playlist);
						audioService.playerType = PLAYER_TYPE_RADIO;
					}
					isSeekEnabled();
					isTimeEnabled();
					updatePlaybackUi();
					// Resume the blink if the service sits paused on this list.
					if (audioService != null && isPlayingThisPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinkHandler != null) {
							blinkHandler.start();
						}
					}
					isCacheEnabled();
				}

			} else if (PLAYLIST_MANAGER_PLAYLIST_NOT_LOADED.equals(action)) {
				// No saved playlist was usable, so the list is rebuilt from the resource arrays.
				expandPlaylist();

			} else if (PLAYLIST_MANAGER_PLAYLIST_EXPANDED.equals(action)) {
				boolean playlistIsCurrent = audioService != null &&
						(audioService.getPlaylist() == null ||
								audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist loadedPlaylist = Radio191991_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncWithService(playlist);
					refreshList();
					if (playlistIsCurrent) {
						audioService.setPlaylist(playlist);
						audioService.playerType = PLAYER_TYPE_RADIO;
					}
					isCacheEnabled();
				}
				// The spinner stops even when no playlist was produced.
				stopRefreshAnimation();

			} else if (!PLAYLIST_MANAGER_PLAYLIST_SAVED.equals(action) && PLAYLIST_MANAGER_ERROR.equals(action)) {
				String status = intent.getStringExtra(PLAYLIST_EXTRA_STATUS);
				if (status != null) {
					PlaylistStatus theStatus = PlaylistStatus.valueOf(status);
					switch (theStatus) {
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
	 * Background pass that brings this playlist's cache entries in line with the cache files, the
	 * preferences and the audio service, returning Boolean true when any entry changed so
	 * onPostExecute redraws the list. The activity field must be set before execute, because both
	 * doInBackground and onPostExecute dereference it.
	 */
	final class CacheStatusTask extends AsyncTask {

		Radio191991 activity;

		@Override
		protected final Object doInBackground(Object[] params) {

			// Nothing to check without a playlist or a cache service; false means no redraw.
			if (activity.playlist == null || activity.audioCacheService == null) {
				return new Boolean(false);
			}

			boolean needNotify = false;
			String url;
			boolean cached;
			CacheItem.CacheState cacheState;
			CacheItem cacheItem;
			AudioItem item;
			AudioItem currentItem = AudioItem.empty();
			boolean isCurrent = false;
			boolean isCurrentTrack = false;
			// wifi holds CachePreferences.isCacheEnabled() and mobile holds
			// isAutoDownloadEnabled().
			boolean wifi = CachePreferences.isCacheEnabled();
			boolean mobile = CachePreferences.isAutoDownloadEnabled();

			if (activity.audioService != null) {
				// Per-track service state is applied only when the service plays this same
				// playlist.
				isCurrent = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
				if (isCurrent) {
					currentItem = activity.audioService.getCurrentItem();
				}
				int count = activity.playlist.size();
				// isCancelled is checked on each pass, so onStop's cancel ends the loop early.
				for (int i = 0; i < count && !isCancelled(); i++) {
					item = activity.playlist.getItem(i);
					if (item != null) {
						url = item.uri;
						isCurrentTrack = item.isSameAs(currentItem);
						if (activity.audioCacheService.contains(url)) {
							cacheItem = activity.audioCacheService.getItem(url);
							cached = cacheItem.completed;
							if (cached) {
								// A completed entry is marked incomplete when caching is off, its
								// URL is empty, or its file is gone.
								if (!wifi || (activity.audioCacheService == null || url == null || url.length() == 0 || !new File(activity.audioCacheService.getPath(url)).exists())) {
									activity.audioCacheService.setCompleted(url, false);
									needNotify = true;
								}
							}
							cacheState = cacheItem.state;
							// Queued entries start downloading when auto download is on, unless
							// the track cannot be downloaded or is a live stream.
							if (mobile && cacheState == CacheItem.CacheState.QUEUED) {
								if (item.isDownloadable() && !item.source.isLiveStream()) {
									activity.audioCacheService.download(item.uri, false, false);
								}
							} else if (cacheState == CacheItem.CacheState.PLAYING ||
									cacheState == CacheItem.CacheState.STREAMING) {
								// A PLAYING or STREAMING mark left on a track the service is not
								// on is reset to STOPPED.
								if (!isCurrent || !isCurrentTrack) {
									activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
									needNotify = true;
								}
							}
						}
						// The current track gets STREAMING or PLAYING from the service, or PAUSED;
						// each of these sets needNotify, so while the current track plays or
						// pauses every run redraws the list.
						if (isCurrent && isCurrentTrack) {
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
									needNotify = true;
								} else {
									activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
									needNotify = true;
								}
							} else if (activity.audioService.isPaused()) {
								activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
								needNotify = true;
							}
						}
					}
				}
			} else {
				// Without the service only the completed-file check runs.
				int count = activity.playlist.size();
				for (int i = 0; i < count && !isCancelled(); i++) {
					item = activity.playlist.getItem(i);
					if (item != null) {
						url = item.uri;
						if (activity.audioCacheService.contains(url)) {
							cacheItem = activity.audioCacheService.getItem(url);
							cached = cacheItem.completed;
							if (cached) {
								if (!wifi || (activity.audioCacheService == null || url == null || url.length() == 0 || !new File(activity.audioCacheService.getPath(url)).exists())) {
									activity.audioCacheService.setCompleted(url, false);
									needNotify = true;
								}
							}
						}
					}
				}
			}
			return new Boolean(needNotify);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			boolean needNotify = ((Boolean)result).booleanValue();
			// No redraw after cancellation, when nothing changed, or when the list view is gone.
			if (isCancelled() || !needNotify || activity.recyclerView == null) {
				return;
			}

			RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	// Fixed feature switches of this player
	private static boolean isSeekEnabled() {
		return false;
	}

	private static boolean isTimeEnabled() {
		return true;
	}

	private static boolean isNowPlayingEnabled() {
		return true;
	}

	private static boolean isCacheEnabled() {
		// Because this returns false, each setAutoPlay(isCacheEnabled()) call in this class passes
		// false.
		return false;
	}

	/**
	 * Builds the "listening to" share text for one item. Without a title the URI, or "", stands in
	 * and no details are added; with a title, the present artist, album and year are joined in
	 * brackets, then a shareable URI follows after a space. Example: title "Song", artist "A",
	 * year "1999" and no album give "Song (A, 1999)" inside the listening_to string; a null item
	 * gives listening_to with an empty name.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String theTitle = "";
		String trackName = "";
		if (item != null) {
			trackName = item.title;
			if (trackName == null || trackName.length() <= 0) {
				if (item.uri != null && item.uri.length() > 0) {
					trackName = item.uri;
				} else {
					trackName = "";
				}
			} else {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				if (hasArtist || hasAlbum || hasYear) {
					String metaData = " (";
					if (hasArtist) {
						metaData += artist;
						if (hasAlbum) {
							metaData += ", " + album;
						}
						if (hasYear) {
							metaData += ", " + year;
						}
					} else if (hasAlbum) {
						metaData += album;
						if (hasYear) {
							metaData += ", " + year;
						}
					} else if (hasYear) {
						metaData += year;
					}
					metaData += ")";
					trackName += metaData;
				}

				if (item.hasShareableUri()) {
					if (trackName.length() > 0) {
							trackName += " ";
					}
					trackName += item.uri;
				}
			}
		}
		theTitle = getString(R.string.listening_to, trackName);
		return theTitle;
	}

	/**
	 * Carries out a set-as-media request that needs external storage write access. which is a
	 * request code from 1 to 3 and type the track position; both go into the pending fields first
	 * because the answer may arrive later through the confirm dialog or
	 * onRequestPermissionsResult. When access is already granted, the media type is chosen from
	 * which and setAsMedia runs at once.
	 */
	private void requestWritePermission(int which, int type) {
		pendingRequestCode = which;
		pendingPermissionType = type;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			// Should we show an explanation?
			if (ActivityCompat
					.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				// Explain first, then request the permission if the user agrees.
				DialogInterface.OnClickListener confirmListener =
						new DialogInterface.OnClickListener() {
							// This which is the pressed button, so the request code is read back
							// from pendingRequestCode.
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Radio191991.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequestCode);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingRequestCode = -1;
										pendingPermissionType = -1;
										break;
								}
							}
						};
				DialogInterface.OnCancelListener cancelListener =
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingPermissionType = -1;
							}
						};

				String message = getString(R.string.file_save_permission_request);
				showConfirmDialog(message, confirmListener, cancelListener);
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						which);
			}
		} else {
			// Example: which 2 with position 5 calls setAsMedia(5, TYPE_NOTIFICATION); an unknown
			// code does nothing, and the pending state is cleared either way.
			switch (which) {
				case REQUEST_WRITE_STORAGE_RINGTONE:
					setAsMedia(type, RingtoneManager.TYPE_RINGTONE);
					break;
				case REQUEST_WRITE_STORAGE_NOTIFICATION_SOUND:
					setAsMedia(type, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case REQUEST_WRITE_STORAGE_ALARM_SOUND:
					setAsMedia(type, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingRequestCode = -1;
			pendingPermissionType = -1;
		}
	}

	/**
	 * Both buttons share one click listener that tells them apart by the button constant;
	 * dismissing with back reaches the cancel listener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener confirmListener,
			DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, confirmListener).setNegativeButton(android.R.string.cancel, confirmListener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * The track position comes from pendingPermissionType because the system callback carries only
	 * the request code. An empty grantResults means the prompt was cancelled, so nothing is set.
	 * The pending state is cleared for every code, including codes passed on to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case REQUEST_WRITE_STORAGE_RINGTONE:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsMedia(pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case REQUEST_WRITE_STORAGE_NOTIFICATION_SOUND:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsMedia(pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case REQUEST_WRITE_STORAGE_ALARM_SOUND:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsMedia(pendingPermissionType, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingPermissionType = -1;
	}

	/**
	 * Asks the user to allow changing system settings; on OK the settings screen for this package
	 * opens, and its return lands in onActivityResult with REQUEST_WRITE_SETTINGS, where the saved
	 * code and position continue the request.
	 */
	private void requestSettingsPermission(int which, int type) {
		pendingRequestCode = which;
		pendingPermissionType = type;
		DialogInterface.OnClickListener confirmListener =
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:net.mivorio.dev622020.app687577"));
								startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingPermissionType = -1;
								break;
						}
					}
				};
		DialogInterface.OnCancelListener cancelListener =
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingPermissionType = -1;
					}
				};

		String message = getString(R.string.write_settings_permission_request);
		showConfirmDialog(message, confirmListener, cancelListener);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case REQUEST_WRITE_SETTINGS:
				// On return the settings access is checked again; if it is granted and a request
				// is still pending, the storage-permission step follows, otherwise the pending
				// request is dropped.
				if (canWriteSettings()) {
					if (pendingRequestCode != -1 && pendingPermissionType != -1) {
						requestWritePermission(pendingRequestCode, pendingPermissionType);
					}
				} else {
					pendingRequestCode = -1;
					pendingPermissionType = -1;
				}
				break;
			default:
				break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Creates each dialog on its first showDialog. The track-info view is kept in trackInfoView so
	 * onPrepareDialog can fill it each time. The progress dialog's cancel aborts the running
	 * lookup and removes the dialog, so the next showDialog builds and prepares a fresh one.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		ProgressDialog progressDialog;
		Dialog dialog = null;
		switch (id) {

			case DIALOG_TRACK_INFO:
				LayoutInflater factory = LayoutInflater.from(this);
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialogInterface) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			case DIALOG_GET_TRACK_INFO:
				progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface arg0) {
						// Only a running lookup is cancelled; with no task the dialog simply
						// closes.
						if (currentTask != null) {
							currentTask.cancel(true);
							currentTask = null;
							pendingItem = null;
							removeDialog(DIALOG_GET_TRACK_INFO);
						}
					}
				});
				dialog = progressDialog;
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	/**
	 * Called just before the dialog is launched. The dialog is reused, so the
	 * dialog opens with the same content it had when it was dismissed. This
	 * method replaces that old content, if necessary, with the proper content
	 * for the current state of the application.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		TextView textView;
		View headingView;
		View lineView;

		switch (id) {
			case DIALOG_TRACK_INFO:
				// Filled only while showingTrackInfo is set; artist, album, year, live-stream info
				// and description each hide their heading, rule and text when null or empty.
				if (showingTrackInfo) {
					if (trackInfoView != null) {
						// Title
						textView = (TextView) trackInfoView.findViewById(R.id.title_text);
						if (textView != null) {
							if (trackInfoTitle == null || trackInfoTitle.length() <= 0) {
								textView.setText(getString(R.string.track_has_no_title));
							} else {
								textView.setText(trackInfoTitle);
							}
						}

						// Artist
						headingView = trackInfoView.findViewById(R.id.artist_heading);
						lineView = trackInfoView.findViewById(R.id.artist_line);
						textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
						if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
							if (headingView != null) {
								headingView.setVisibility(View.GONE);
							}
							if (lineView != null) {
								lineView.setVisibility(View.GONE);
							}
							if (textView != null) {
								textView.setVisibility(View.GONE);
							}
						} else {
							if (headingView != null) {
								headingView.setVisibility(View.VISIBLE);
							}
							if (lineView != null) {
								lineView.setVisibility(View.VISIBLE);
							}
							if (textView != null) {
								textView.setText(trackInfoArtist);
								textView.setVisibility(View.VISIBLE);
							}
						}

						// Album
						headingView = trackInfoView.findViewById(R.id.album_heading);
						lineView = trackInfoView.findViewById(R.id.album_line);
						textView = (TextView) trackInfoView.findViewById(R.id.album_text);
						if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
							if (headingView != null) {
								headingView.setVisibility(View.GONE);
							}
							if (lineView != null) {
								lineView.setVisibility(View.GONE);
							}
							if (textView != null) {
								textView.setVisibility(View.GONE);
							}
						} else {
							if (headingView != null) {
								headingView.setVisibility(View.VISIBLE);
							}
							if (lineView != null) {
								lineView.setVisibility(View.VISIBLE);
							}
							if (textView != null) {
								textView.setText(trackInfoAlbum);
								textView.setVisibility(View.VISIBLE);
							}
						}

						// Year
						headingView = trackInfoView.findViewById(R.id.year_heading);
						lineView = trackInfoView.findViewById(R.id.year_line);
						textView = (TextView) trackInfoView.findViewById(R.id.year_text);
						if (trackInfoYear == null || trackInfoYear.length() <= 0) {
							if (headingView != null) {
								headingView.setVisibility(View.GONE);
							}
							if (lineView != null) {
								lineView.setVisibility(View.GONE);
							}
							if (textView != null) {
								textView.setVisibility(View.GONE);
							}
						} else {
							if (headingView != null) {
								headingView.setVisibility(View.VISIBLE);
							}
							if (lineView != null) {
								lineView.setVisibility(View.VISIBLE);
							}
							if (textView != null) {
								textView.setText(trackInfoYear);
								textView.setVisibility(View.VISIBLE);
							}
						}

						// Shoutcast Info
						headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
						lineView = trackInfoView.findViewById(R.id.shoutcast_line);
						textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
						if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
							if (headingView != null) {
								headingView.setVisibility(View.GONE);
							}
							if (lineView != null) {
								lineView.setVisibility(View.GONE);
							}
							if (textView != null) {
								textView.setVisibility(View.GONE);
							}
						} else {
							if (headingView != null) {
								headingView.setVisibility(View.VISIBLE);
							}
							if (lineView != null) {
								lineView.setVisibility(View.VISIBLE);
							}
							if (textView != null) {
								textView.setText(trackInfoShoutcast);
								textView.setVisibility(View.VISIBLE);
							}
						}

						// Description
						headingView = trackInfoView.findViewById(R.id.description_heading);
						lineView = trackInfoView.findViewById(R.id.description_line);
						textView = (TextView) trackInfoView.findViewById(R.id.description_text);
						if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
							if (headingView != null) {
								headingView.setVisibility(View.GONE);
							}
							if (lineView != null) {
								lineView.setVisibility(View.GONE);
							}
							if (textView != null) {
								textView.setVisibility(View.GONE);
							}
						} else {
							if (headingView != null) {
								headingView.setVisibility(View.VISIBLE);
							}
							if (lineView != null) {
								lineView.setVisibility(View.VISIBLE);
							}
							if (textView != null) {
								textView.setText(trackInfoDescription);
								textView.setVisibility(View.VISIBLE);
								final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
								if (scrollView != null) {
									// The scroll is posted so it runs after the dialog's views are
									// laid out, returning the text to trackInfoScrollY: 0 for a
									// new dialog, the saved offset after recreation.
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

				}
				break;

			case DIALOG_GET_TRACK_INFO:
				// Each preparation of the progress dialog starts the lookup for pendingItem. Live
				// streams whose URI isNewUrl accepts get a live-stream info task, and other live
				// streams show at once with empty info. Asset tracks are read through an asset
				// file descriptor, and other tracks by a remote task. Without an item the failure
				// runnable is posted.
				final AudioItem postedItem = pendingItem;
				if (postedItem != null) {
					if (postedItem.source.isLiveStream()) {
						if (isNewUrl(postedItem.uri)) {
							pendingItem = postedItem;
							Radio191991_ShoutcastCallback callback = new Radio191991_ShoutcastCallback(this, postedItem);
							ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(callback);
							currentTask = shoutcastTask;
							shoutcastTask.execute(postedItem.uri);
						} else {
							showTrackInfo(postedItem, ShoutcastInfo.empty());
						}
					} else {
						pendingItem = postedItem;
						Radio191991_TrackInfoCallback callback = new Radio191991_TrackInfoCallback(this, postedItem);

						if (postedItem.isAsset()) {
							AssetTrackInfoTask assetTask = new AssetTrackInfoTask(callback);
							currentTask = assetTask;
							try {
								String url = postedItem.uri;
								String folder = playlist != null ? playlist.folder : null;
								// Example: folder "music" and URI "a.mp3" open "music/a.mp3"; a
								// null or empty folder opens "a.mp3".
								String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
								assetTask.execute(getAssets().openFd(path));
							} catch (IOException e) {
								e.printStackTrace();
								currentTask = null;
								pendingItem = null;
								if (handler != null) {
									handler.post(new Radio191991_ShowTrackInfoRunnable(this, postedItem));
								}
							}
						} else {
							RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(callback);
							currentTask = remoteTask;
							remoteTask.execute(postedItem.uri);
						}
					}
				} else {
					if (handler != null) {
						handler.post(new Radio191991_TrackInfoFailedRunnable(this));
					}
				}
				break;
			default:
				break;
		}
	}

	private static String getAnalyticsEvent() {
		// Gives "radio_event".
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Rebuilds the playlist from resource arrays in the manager service. A shell playlist with
	 * this screen's path, shuffle mode and owner goes into the manager's static slot before the
	 * service is started; the intent names the four resource arrays and asks for a save after
	 * expanding. Replies come as broadcasts to PlaylistManagerReceiver, where EXPANDED or an
	 * ERROR_EXPANDING error stops the spinner started here.
	 */
	private void expandPlaylist() {
		// Expand the list
		Intent expandIntent = new Intent(ACTION_PLAYLIST_MANAGER_EXPAND, null, getApplicationContext(), Radio191991_PlaylistManager.class);
		Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
		playlistExpander.path = PLAYLIST_NAME;
		playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		playlistExpander.shuffleMode = getPlaylistMode();
		playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
		playlistExpander.ownerClassName = getClass().getName();
		Radio191991_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
		expandIntent.putExtra(PLAYLIST_EXTRA_FILES_RES_ID, R.array.Radio191991_track_files);
		expandIntent.putExtra(PLAYLIST_EXTRA_TITLES_RES_ID, R.array.Radio191991_track_titles);
		expandIntent.putExtra(PLAYLIST_EXTRA_DESCRIPTIONS_RES_ID, R.array.Radio191991_track_descriptions);
		expandIntent.putExtra(PLAYLIST_EXTRA_TRACK_TYPES_RES_ID, R.array.Radio191991_track_types);
		expandIntent.putExtra(PLAYLIST_EXTRA_FILENAME, PLAYLIST_FILENAME);
		expandIntent.putExtra(PLAYLIST_EXTRA_SAVE_AFTER_EXPANDING, true);
		startService(expandIntent);

		startRefreshAnimation();
	}

	/**
	 * Asks the manager to read the saved playlist file with the given maximum age; the answer
	 * comes back as a LOADED or NOT_LOADED broadcast, and NOT_LOADED leads to expandPlaylist.
	 */
	private void loadPlaylist(long maxAge) {
		// Load the current list
		Intent loadIntent = new Intent(ACTION_PLAYLIST_MANAGER_LOAD, null, this, Radio191991_PlaylistManager.class);
		loadIntent.putExtra(PLAYLIST_EXTRA_FILENAME, PLAYLIST_FILENAME);
		loadIntent.putExtra(PLAYLIST_EXTRA_MAX_AGE, maxAge);
		startService(loadIntent);
	}

	/**
	 * Publishes the current playlist in the manager's static slot, then asks the manager to write
	 * it to PLAYLIST_FILENAME.
	 */
	private void savePlaylist() {
		Intent saveIntent = new Intent(ACTION_PLAYLIST_MANAGER_SAVE, null, this, Radio191991_PlaylistManager.class);
		saveIntent.putExtra(PLAYLIST_EXTRA_FILENAME, PLAYLIST_FILENAME);
		Radio191991_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * Puts the current playlist into the list view: the adapter is created on the first call and
	 * given the new list on later ones. The row saved by savePosition is scrolled to, and a
	 * pending refresh may start track 0.
	 */
	private void refreshList() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
						R.layout.audio_list_row_radio191991));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				int index = prefs.getInt(PREF_LIST_INDEX, 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(index);
				}
			}
			if (refreshPending && playlist != null && audioService != null) {
				boolean isCurrentList = playlist.isSamePlaylist(audioService.getPlaylist());
				// Reads as isStopped() || (isPaused() && !isCurrentList): a stopped service starts
				// track 0, and a paused one only when it is paused on another list.
				if (audioService.isStopped() || audioService.isPaused() && !isCurrentList) {
					playTrack(0);
				}
				refreshPending = false;
			}
		}
	}

	// Carries the service's current track and state over to a freshly loaded playlist
	private void syncWithService(Playlist newPlaylist) {
		// Callers pass the field itself, so newPlaylist and playlist are the same object here.
		// When the service holds a list, an unequal one that is not the same playlist leaves the
		// service untouched. Otherwise the current index carries over: from the service list if
		// its item matches the service's current item, else by finding that item, then its URI, in
		// the new list; an invalid index keeps the new list's own. The service's state is copied
		// and the list handed over.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				if (!servicePlaylist.equals(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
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
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = PLAYER_TYPE_RADIO;
		}
	}

	/**
	 * Shows the info dialog for postedItem from its own fields plus optional live-stream info. The
	 * lookup state is cleared first, and the rest is posted to the main-thread handler, so the
	 * dialog is built on the UI thread whichever thread calls. Artist, album and year are always
	 * blanked.
	 */
	void showTrackInfo(final AudioItem postedItem, final ShoutcastInfo shoutcastInfo) {
		currentTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GET_TRACK_INFO);

					// Compared by reference: only null or the shared empty instance counts as no
					// info.
					if (shoutcastInfo == null || shoutcastInfo == ShoutcastInfo.empty()) {
						trackInfoTitle = postedItem.title;
						trackInfoShoutcast = "";
					} else {
						String br = System.getProperty("line.separator");
						if (shoutcastInfo.getSongTitle().length() > 0) {
							// Example: item "Station" and song "Tune" give "Station", a blank
							// line, then "Tune".
							trackInfoTitle = postedItem.title + br + br + shoutcastInfo.getSongTitle();
						} else {
							trackInfoTitle = postedItem.title;
						}
						// Any nonzero status reads as online; the listener counts, peak, maximum
						// and bitrate follow, one per line.
						trackInfoShoutcast = (shoutcastInfo.status != 0 ?
								getString(R.string.metadata_status_online) :
								getString(R.string.metadata_status_offline));
						trackInfoShoutcast += br + getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners);
						trackInfoShoutcast += br + getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners);
						trackInfoShoutcast += br + getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners);
						trackInfoShoutcast += br + getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = postedItem.description;

					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewUrl(postedItem.uri);
				}
			});
		}

	}

	/** A track-info helper's lookup has ended: forget it. */
	void stopRetryIncrement() {
		currentTask = null;
		pendingItem = null;
	}

	/** A new track-info dialog opens scrolled to the top. */
	void cancelShoutcastInfo() {
		trackInfoScrollY = 0;
	}

	/** Nothing more to prepare before the track-info dialog shows. */
	void enableDialogClickCount() {
	}

	private void showToast(String text) {
		// Null or empty text shows nothing; otherwise the one stored toast gets the new text and
		// is shown again.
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

	private void updatePlayPauseButtons(final boolean isPlaying) {
		// The pause button shows only when the service plays this screen's playlist; in every
		// other case the play button shows. Buttons not yet found are looked up again.
		final boolean showAudioControls = isPlaying && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showAudioControls) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showAudioControls) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Picks the shuffle mode from the playlist, then from the service, then SEQUENTIAL when
	 * neither exists.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		Playlist.ShuffleMode currentMode = null;
		if (currentMode == null) {
			if (playlist != null) {
				currentMode = playlist.shuffleMode;
			} else if (audioService != null) {
				currentMode = audioService.getShuffleMode();
			} else {
				currentMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return currentMode;
	}

	private void setPlaylistMode(Playlist.ShuffleMode mode, String gotoTrackString) {

		// Applies the mode to this playlist and to the service's list, stores its name under
		// PLAYLIST_MODE, and shows gotoTrackString as a toast when it is not empty.
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}
		Playlist serviceList = null;
		if (audioService != null) {
			serviceList = audioService.getPlaylist();
		}
		if (serviceList != null) {
			serviceList.shuffleMode = mode;
		}

		SharedPreferences prefs = getSharedPreferences(PREFS_AUDIO_ACTIVITY, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (gotoTrackString != null && gotoTrackString.length() > 0) {
			showToast(gotoTrackString);
		}
	}

	private void setRepeatMode(Playlist.RepeatMode mode, String gotoTrackString) {
		// Like setPlaylistMode for the repeat mode, but the service is told through setRepeatMode
		// and the name goes under REPEAT_MODE.
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		SharedPreferences prefs = getSharedPreferences(PREFS_AUDIO_ACTIVITY, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (gotoTrackString != null && gotoTrackString.length() > 0) {
			showToast(gotoTrackString);
		}
	}

	private boolean isNewUrl(String url) {
		// True for any non-null URL that differs from lastBad7Html; a null URL is never new.
		return (url != null && !url.equals(lastBad7Html));
	}

	private void setTrackTitle(String title) {
		// statusText is updated even when the title view is missing, so the saved and compared
		// text follows every call.
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	private void setCurrentTimeText(String timeText) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		}

		if (timeCurrentView != null) {
			timeCurrentView.setText(timeText);
		}
	}

	private String getMediaTypeLabel(int mediaType) {
		// Label for the toasts of setAsMedia; any type other than ringtone, notification or alarm
		// throws IllegalArgumentException.
		switch (mediaType) {
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
		}
		throw new IllegalArgumentException("Invalid type: " + mediaType);
	}

	/**
	 * Sends one track to the ringtone service as the given media type after checks in this order:
	 * external storage mounted, a playlist, a valid position, not a live stream, and for ringtones
	 * a device with telephony. Each failed check shows its own long toast instead. postion is the
	 * row position.
	 */
	private void setAsMedia(int postion, int mediaType) {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(postion)) {
					item = playlist.getItem(postion);
				}
				if (item != null) {
					if (item.source.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
								getMediaTypeLabel(mediaType)), Toast.LENGTH_LONG).show();
					} else {
						if (!hasTelephony() && mediaType == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
						} else {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra(RINGTONE_EXTRA_AUDIO_ITEM, item);
							intent.putExtra(RINGTONE_EXTRA_AUDIO_FOLDER, playlist.folder);
							intent.putExtra(RINGTONE_EXTRA_RINGTONE_TYPE, mediaType);
							startService(intent);
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					getMediaTypeLabel(mediaType)), Toast.LENGTH_LONG).show();
		}
	}

	private boolean isPlayingThisPlaylist() {
		// Gate for service events and controls: both objects present and the service's list
		// matching this playlist.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Saves the first fully visible row (0 when none) with the playlist's playback state and
	 * current index; nothing is saved before the layout manager exists.
	 */
	private void savePosition() {
		int firstVisibleItem = 0;
		if (layoutManager != null) {
			firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisibleItem == RecyclerView.NO_POSITION) {
				firstVisibleItem = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor ed = prefs.edit();
				if (ed != null) {
					ed.putInt(PREF_LIST_INDEX, firstVisibleItem);
					if (playlist != null) {
						ed.putString(PREF_PLAYER_STATE, playlist.playbackState.name());
						ed.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
					}
					ed.commit();
				}
			}
		}
	}

	private void startRefreshAnimation() {
		// Expands the refresh item as a spinner; before the menu exists the request is remembered,
		// and onCreateOptionsMenu replays it.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	private void stopRefreshAnimation() {
		// Also clears the remembered request, so a later menu creation does not start a spinner.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	public void onCreate(Bundle icicle) {

		// The recycler view and its layout manager are set up before the playlist code below,
		// since refreshList fills and scrolls them.
		super.onCreate(icicle);

		setToolbarTitle(R.string.Radio191991_activity_title);

		ViewStub view = (ViewStub)findViewById(R.id.music_controls);
		if (view != null) {
			view.setLayoutResource(R.layout.radio_controls);
			// -1 (View.NO_ID) keeps the inflated layout's own ID instead of replacing it.
			view.setInflatedId(-1);
			View topLayout = view.inflate();
			if (topLayout == null) {
				view.setVisibility(View.GONE);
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

		if (defaultColorIndex == -1) {
			defaultColorIndex = ThemeColors.getThemeId(this);
		}

		boolean gettingTrackInfo;

		if (icicle != null) {

			showingTrackInfo = icicle.getBoolean(SAVED_SHOWING_TRACK_INFO);

			lastBad7Html = icicle.getString(SAVED_LAST_BAD7_HTML);

			pendingItem = (AudioItem) icicle.getParcelable(SAVED_GETTING_TRACK_INFO);
			// A restored lookup or an open info dialog both count as getting track info.
			gettingTrackInfo = pendingItem != null ? true : showingTrackInfo;

			trackInfoTitle = icicle.getString(SAVED_TRACK_INFO_TITLE);
			trackInfoAlbum = icicle.getString(SAVED_TRACK_INFO_ALBUM);
			trackInfoArtist = icicle.getString(SAVED_TRACK_INFO_ARTIST);
			trackInfoYear = icicle.getString(SAVED_TRACK_INFO_YEAR);
			trackInfoShoutcast = icicle.getString(SAVED_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = icicle.getString(SAVED_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = icicle.getInt(SAVED_TRACK_INFO_SCROLL_Y, 0);

			statusText = icicle.getString(SAVED_STATUS_TEXT);
			if (statusText != null) {
				// The restored title shows before any service state arrives.
				setTrackTitle(statusText);
			}

			startProgressWhenReady = icicle.getBoolean(SAVED_START_PROGRESS_WHEN_ACTION_READY);
			needRefreshAction = icicle.getBoolean(SAVED_NEED_REFRESH_ACTION);
			playlistExpandable = icicle.getBoolean(SAVED_IS_EXPANDABLE);

		} else {
			gettingTrackInfo = false;
		}

		refreshPending = false;
		// Create a playlist only if we're not getting one from the PlaylistManager
		if (!Radio191991_PlaylistManager.isLoadingOrExpanding(this)) {

			// Expandable lists go through the manager; other lists are built here from the four
			// arrays and shown directly.
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio191991_track_types, R.array.Radio191991_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// Example: a fresh start passes 86,400,000; restoring an info dialog or lookup
				// passes 0.
				long maxAge = (!showingTrackInfo && !gettingTrackInfo) ? MAX_PLAYLIST_AGE_MILLIS : 0L;
				loadPlaylist(maxAge);
			} else {
				Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
				playlistExpander.path = PLAYLIST_NAME;
				playlistExpander = playlistExpander.withResources(this, R.array.Radio191991_track_files,
						R.array.Radio191991_track_titles,
						R.array.Radio191991_track_descriptions,
						R.array.Radio191991_track_types);
				playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				playlistExpander.shuffleMode = getPlaylistMode();
				playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
				playlistExpander.ownerClassName = getClass().getName();
				playlist = playlistExpander.build();
				refreshList();
			}
		} else {
			if (icicle == null) {
				// While the manager is busy, a fresh start only works out whether a refresh item
				// is needed; the playlist arrives with the manager's broadcast.
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio191991_track_types, R.array.Radio191991_track_files);
			}
			if (Radio191991_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}

		// -1 makes applyThemeColor take the color from the toolbar theme.
		applyThemeColor(-1);
	}

	private void applyThemeColor(int color) {
		// Sets themeColor from the toolbar theme when color is -1, otherwise from color, and
		// derives toolbarTextColor as the toolbar theme's accent, or themeColor when the theme
		// attribute is missing. The play, pause and stop icons are tinted and the title and time
		// texts colored with themeColor.
		if (color == -1) {
			int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (theme != 0) {
				this.themeColor = ThemeUtils.getColor(ThemeUtils.getThemeStyle(this, theme));
			}
		} else {
			this.themeColor = color;
		}

		this.toolbarTextColor = this.themeColor;
		int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			this.toolbarTextColor = ThemeUtils.getAccentColor(ThemeUtils.getThemeStyle(this, toolbarTheme), this.themeColor);
		}

		ImageView icon2;
		icon2 = (ImageView) findViewById(R.id.play);
		if (icon2 != null) {
			icon2.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
		}
		icon2 = (ImageView) findViewById(R.id.pause);
		if (icon2 != null) {
			icon2.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);

		}
		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(this.themeColor);
		}
		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(this.themeColor);
		}
		icon2 = (ImageView) findViewById(R.id.stop);
		if (icon2 != null) {
			icon2.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
		}

	}

	@Override
	public void onTrackClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
		if (position >= 0) {
			playTrack(position);
			getAnalyticsEvent();
			getActivityTitleForAnalytics();
		}
	}

	private void playTrack(int position) {
		Intent playIntent;

		// Moves this playlist's cursor to position and, when the adapter has that item and the
		// service is present, hands the list over and starts it at that index. trackTitleView is
		// nulled so updatePlaybackUi reads the title from the service again. When the service is
		// not bound at that moment, the play intent is also used to bind it.
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem audioItem = null;
		if (adapter != null) {
			audioItem = (AudioItem) adapter.getItem(position);
		}
		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = PLAYER_TYPE_RADIO;
			audioService.setAutoPlay(false);

			playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra(EXTRA_TRACK_INDEX, position);
			startService(playIntent);
			trackTitleView = null;
			if (audioServiceBound == false) {
				audioServiceBinding = true;
				bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			} else {
				updatePlaybackUi();
			}
		}
	}

	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as telephony; only PHONE_TYPE_NONE counts as none.
		return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int position) {
		// Builds a row's menu, with the row position as each entry's item ID and the action as its
		// group. Positions outside the playlist get no entries, and a null item keeps a generic
		// title without the info entry.
		AudioItem item;
		if (playlist != null && playlist.isValidIndex(position)) {
			item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(MENU_CONTEXT_TRACK_INFO, position, 0, R.string
						.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasTelephony()) {
				menu.add(MENU_CONTEXT_SET_AS_RINGTONE, position, 0, R.string
						.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(MENU_CONTEXT_SET_AS_NOTIFICATION_SOUND, position, 0, R.string
						.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(MENU_CONTEXT_SET_AS_ALARM_SOUND, position, 0, R.string
						.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(MENU_CONTEXT_SHARE, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Dispatches by group ID with the item ID as the track position. Handled groups consume
		// the click even when their feature is off or the track is missing; unknown groups and
		// item ID -1 go to the superclass.
		int itemId = item.getItemId();
		boolean result = false;
		if (itemId != -1) {
			boolean answer = false;
			int groupId = item.getGroupId();
			switch (groupId) {
				case MENU_CONTEXT_SET_AS_RINGTONE:
					if (ringtoneEnabled) {
						// Settings access is asked for first when missing; once it is present the
						// storage permission follows.
						if (canWriteSettings()) {
							requestWritePermission(REQUEST_WRITE_STORAGE_RINGTONE, itemId);
						} else {
							requestSettingsPermission(REQUEST_WRITE_STORAGE_RINGTONE, itemId);
						}
					}
					answer = true;
					break;
				case MENU_CONTEXT_SET_AS_NOTIFICATION_SOUND:
					if (notificationEnabled) {
						if (canWriteSettings()) {
							requestWritePermission(REQUEST_WRITE_STORAGE_NOTIFICATION_SOUND, itemId);
						} else {
							requestSettingsPermission(REQUEST_WRITE_STORAGE_NOTIFICATION_SOUND, itemId);
						}
					}
					answer = true;
					break;
				case MENU_CONTEXT_SET_AS_ALARM_SOUND:
					if (alarmEnabled) {
						if (canWriteSettings()) {
							requestWritePermission(REQUEST_WRITE_STORAGE_ALARM_SOUND, itemId);
						} else {
							requestSettingsPermission(REQUEST_WRITE_STORAGE_ALARM_SOUND, itemId);
						}
					}
					answer = true;
					break;
				case MENU_CONTEXT_SHARE:
					if (shareEnabled) {
						Intent intent = null;

						AudioItem audioItem;
						String text;
						if (playlist != null) {
							audioItem = playlist.getItem(itemId);
							if (audioItem != null) {
								text = buildNowPlayingText(audioItem);
								// Falls back to the theme's display name when the built text is
								// empty.
								if (text.length() == 0) {
									text = getString(R.string.listening_to, ThemeColors.getDisplayName(this, defaultColorIndex));
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, text);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist,
									Toast.LENGTH_LONG).show();
						}
						if (intent != null) {
							startActivity(intent);
						}
					}
					answer = true;
					break;
				case MENU_CONTEXT_TRACK_INFO:
					if (playlist != null) {
						final AudioItem item2 = playlist.getItem(itemId);
						if (item2 != null) {
							item2.source.isLiveStream();
							// The lookup itself starts in onPrepareDialog, which reads
							// pendingItem.
							pendingItem = item2;
							showDialog(DIALOG_GET_TRACK_INFO);
						}
					}
					answer = true;
					break;
				case MENU_CONTEXT_CACHE_STREAMING:
					if (playlist != null) {
						final AudioItem item2 = playlist.getItem(itemId);
						if (item2 != null) {
							if (item2.isDownloadable() && !item2.source.isLiveStream()) {
								// When bound the cache service is called directly, otherwise an
								// intent does the same; autoplay is true here and false for a
								// plain download.
								if (audioCacheService != null) {
									audioCacheService.download(item2.uri, false, true);
								} else {
									Intent intent = new Intent(ACTION_CACHE_DOWNLOAD, null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra(EXTRA_FROM_URI, item2.uri);
									intent.putExtra(EXTRA_AUTOPLAY, true);
									startService(intent);
								}
								getAnalyticsEvent();
								getActivityTitleForAnalytics();
							}
						}
					}
					answer = true;
					break;
				case MENU_CONTEXT_CACHE_DOWNLOAD:
					if (playlist != null) {
						final AudioItem item2 = playlist.getItem(itemId);
						if (item2 != null) {
							if (item2.isDownloadable() && !item2.source.isLiveStream()) {
								if (audioCacheService != null) {
									audioCacheService.download(item2.uri, false, false);
								} else {
									Intent intent = new Intent(ACTION_CACHE_DOWNLOAD, null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra(EXTRA_FROM_URI, item2.uri);
									intent.putExtra(EXTRA_AUTOPLAY, false);
									startService(intent);
								}
							}
						}
					}
					answer = true;
					break;
				case MENU_CONTEXT_CACHE_CANCEL:
					if (playlist != null) {
						if (audioCacheService != null) {
							final AudioItem item2 = playlist.getItem(itemId);
							if (item2 != null) {
								audioCacheService.cancelDownload(item2.uri);
							}
						}
					}
					answer = true;
					break;
				case MENU_CONTEXT_PLAY:
					playTrack(itemId);
					getAnalyticsEvent();
					getActivityTitleForAnalytics();
					answer = true;
					break;
				case MENU_CONTEXT_PLAY_NEXT:
					playTrack(itemId);
					getAnalyticsEvent();
					getActivityTitleForAnalytics();
					answer = true;
					break;
				case MENU_CONTEXT_PLAYLIST_PAUSE:
					if (audioService != null) {
						if (playlist != null) {
							// Only the row at this playlist's current index can be paused or
							// stopped, and only while the service holds this playlist.
							if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
								audioService.playerType = PLAYER_TYPE_RADIO;
								audioService.setAutoPlay(false);
								Intent intent = new Intent(audioService.getPauseAction(), null, Radio191991.this, audioService.getClass());
								startService(intent);
							}
						}
					}
					answer = true;
					break;
				case MENU_CONTEXT_PLAYLIST_STOP:
					if (audioService != null) {
						if (playlist != null) {
							if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
								audioService.playerType = PLAYER_TYPE_RADIO;
								audioService.setAutoPlay(false);
								Intent intent = new Intent(audioService.getStopAction(), null, Radio191991.this, audioService.getClass());
								startService(intent);
							}
						}
					}
					answer = true;
					break;
				case MENU_CONTEXT_RESET_PLAYBACK_POSITION:
					if (audioService != null && playlist != null) {
						boolean changed;
						boolean isCurrentList = playlist.isSamePlaylist(audioService.getPlaylist());
						// On the current track the service rewinds and any cache progress is
						// zeroed; for other tracks only cache progress is zeroed, so without a
						// cache service nothing changes and nothing redraws.
						if (isCurrentList && playlist.isCurrentIndex(itemId)) {
							audioService.playerType = PLAYER_TYPE_RADIO;
							audioService.setAutoPlay(false);
							audioService.resetPosition();
							if (audioCacheService != null) {
								audioCacheService.setProgress(playlist.getUri(itemId), 0);
							}
							changed = true;
						} else if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(itemId), 0);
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
					answer = true;
					break;
				case MENU_CONTEXT_DELETE_DOWNLOADED_FILE:
					if (playlist != null) {
						final AudioItem item2 = playlist.getItem(itemId);
						if (item2 != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteFile(item2.uri);
							} else {
								Intent intent = new Intent(ACTION_CACHE_DELETE, null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra(EXTRA_FROM_URI, item2.uri);
								startService(intent);
							}
						}
					}
					answer = true;
					break;
				default:
					break;
			}
			if (answer) {
				result = true;
			} else {
				result = super.onContextItemSelected(item);
			}
		} else {
			result = super.onContextItemSelected(item);
		}
		return result;
	}

	private boolean canWriteSettings() {
		// Write-settings access exists from API 23 (M); older versions always allow it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		String activityTitle = getString(R.string.Radio191991_activity_title);
		return activityTitle;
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
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Stores the dialog and lookup state, refresh flags and status text. The scroll offset is
		// read live and written only while the info dialog is open; otherwise onCreate gets the
		// default 0.
		super.onSaveInstanceState(outState);

		if (pendingItem != null) {
			outState.putParcelable(SAVED_GETTING_TRACK_INFO, pendingItem);
		}

		outState.putString(SAVED_LAST_BAD7_HTML, lastBad7Html);

		outState.putBoolean(SAVED_SHOWING_TRACK_INFO, showingTrackInfo);

		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(SAVED_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}

		outState.putString(SAVED_TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(SAVED_TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(SAVED_TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(SAVED_TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(SAVED_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(SAVED_TRACK_INFO_DESCRIPTION, trackInfoDescription);

		outState.putBoolean(SAVED_START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
		outState.putBoolean(SAVED_NEED_REFRESH_ACTION, needRefreshAction);
		outState.putBoolean(SAVED_IS_EXPANDABLE, playlistExpandable);

		outState.putString(SAVED_STATUS_TEXT, statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Binds the audio service once, skipping while bound or binding, and registers the three
		// receivers; the null checks keep a second onStart from registering them again. The
		// matching teardown is in onStop.
		playerType = PodcastPreferences.getDefaultPlayMode(this);

		if (audioServiceBound == false && audioServiceBinding == false) {
			audioServiceBinding = true;
			Intent audioIntent = new Intent(ACTION_AUDIO_START, null, this, AudioService.class);
			audioIntent.putExtra(EXTRA_PLAYER_TYPE, PLAYER_TYPE_RADIO);
			bindService(audioIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter(AUDIO_STATE_CHANGED);
			filter.addAction(AUDIO_NOW_PLAYING_TEXT_CHANGED);
			filter.addAction(AUDIO_POSITION_CHANGED);
			filter.addAction(AUDIO_TRACK_CHANGED);
			filter.addAction(AUDIO_ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(RINGTONE_SET);
			filter.addAction(RINGTONE_ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter(PLAYLIST_MANAGER_PLAYLIST_LOADED);
			filter.addAction(PLAYLIST_MANAGER_PLAYLIST_NOT_LOADED);
			filter.addAction(PLAYLIST_MANAGER_PLAYLIST_SAVED);
			filter.addAction(PLAYLIST_MANAGER_PLAYLIST_EXPANDED);
			filter.addAction(PLAYLIST_MANAGER_ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Shows the current state right away when the service was already bound.
		updatePlaybackUi();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onRestart() {
		// For manager-backed lists on return from the stopped state: an EXPANDED status expands
		// again, a SAVED status reloads with the 24-hour limit, any other status does nothing, and
		// the ad banner is refreshed.
		super.onRestart();

		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Radio191991_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(MAX_PLAYLIST_AGE_MILLIS);
			}
		}
	}

	@Override
	protected void onStop() {
		// Undoes what onStart set up, and also saves the playlist, cancels the cache pass, drops
		// cached views and stops the spinner, blink and polling.
		super.onStop();

		// Save the playlist unless the manager is saving or expanding it
		if (playlistExpandable && !Radio191991_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		// Cancelling lets the background loop end at its next isCancelled check.
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Unbinds also while binding, since bindService was already called.
		if (audioServiceBound || audioServiceBinding) {
			unbindService(audioServiceConnection);
			audioServiceBound = false;
			audioServiceBinding = false;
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

		// Dropped views are found again on next use; a null trackTitleView also makes
		// updatePlaybackUi reload the title.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();

		// The blink restarts from onServiceConnected when the service is bound again.
		if (blinkHandler != null) {
			blinkHandler.stop();
		}
		if (timeCurrentView != null) {
			timeCurrentView.removeCallbacks(seekRunnable);
			// The time view is left visible so a stopped blink cannot leave it hidden.
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// A lookup still running is cancelled, and the service reference is dropped.
		if (currentTask != null) {
			currentTask.cancel(true);
			currentTask = null;
		}
		pendingItem = null;

		audioService = null;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Share is pinned to the action bar or removed; refresh is kept only when
		// needRefreshAction is set, and a spinner asked for before the menu existed starts now.
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (shareVisible) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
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
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Saving here lets refreshList restore the scroll row next time.
		savePosition();

		retainingInstance = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {

		retainingInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onToolbarSwatchReady(int lightMutedColor, int vibrantColor) {
		// -1 for the muted color means none, leaving the player bar background as it is; a
		// vibrantColor of -1 likewise makes applyThemeColor use the theme color.
		if (lightMutedColor != -1) {
			toolbarColor = lightMutedColor;
			LinearLayout playerLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (playerLayout != null) {
				playerLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColor(vibrantColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onClick(View clickView) {
		// Routes player buttons. Play hands this list to the service and plays its current index
		// (0 without a list). Prev and next go to the service only when it plays this list;
		// otherwise they move this list's cursor and redraw. Shuffle toggles, and repeat cycles
		// OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
		if (clickView != null) {
			int id = clickView.getId();

			if (id == R.id.play) {

				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = PLAYER_TYPE_RADIO;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra(EXTRA_TRACK_INDEX, (playlist != null ? playlist.getCurrentIndex() : 0));
					intent.putExtra(EXTRA_PLAYER_TYPE, PLAYER_TYPE_RADIO);
					startService(intent);
					getAnalyticsEvent();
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
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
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

			}  else if (id == R.id.next) {

				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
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

				if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}


			} else if (id == R.id.indicator_repeat) {

				Playlist.RepeatMode currentMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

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

	private void updatePlaybackUi() {
		// Syncs title, time, polling and buttons with the service, but only when it plays this
		// playlist; the title is re-read only when trackTitleView is null.
		if (audioService != null && isPlayingThisPlaylist()) {
			if (audioService.hasTrack()) {
				if (trackTitleView == null) {
					String title = audioService.getNowPlayingText();
					setTrackTitle(title);
				}
				int curPos = audioService.getPosition();
				if (curPos != -1) {
					setCurrentTimeText(TimeFormatter.format(curPos));
				} else {
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying() && timeCurrentView != null) {
					// Removing before posting keeps a single polling chain running.
					timeCurrentView.removeCallbacks(seekRunnable);
					timeCurrentView.postDelayed(seekRunnable, POSITION_CHECK_DELAY);
				}
			} else {
				setCurrentTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Share builds its text from the service's now-playing text and its item's shareable URI,
		// or else from this playlist's current item; an empty result falls back to the theme's
		// display name. Example: now playing "Tune" with a shareable URI gives the listening_to
		// text for "Tune", a space, then the URI.
		boolean result = false;
		int id = item.getItemId();
		switch (id) {
			case R.id.share:
				String statement = "";
				if (audioService != null && audioService.hasTrack()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						statement = getString(R.string.listening_to, title);
					}
					AudioItem item2 = audioService.getCurrentItem();
					if (item2 != null && item2.hasShareableUri()) {
						if (statement.length() > 0) {
							statement += " ";
						}
						statement += item2.uri;
					}
				} else {
					if (playlist != null && playlist.getCurrentIndex() != -1) {
						AudioItem item2 = playlist.getCurrentItem();
						statement = buildNowPlayingText(item2);
					}
				}
				if (statement.length() == 0) {
					statement = getString(R.string.listening_to, ThemeColors.getDisplayName(this, defaultColorIndex));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, statement);
				startActivity(intent);
				result = true;
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent intent2 = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent2);
				}
				result = true;
				break;
			case R.id.refresh:
				savePosition();
				expandPlaylist();
				getAnalyticsEvent();
				getActivityTitleForAnalytics();
				result = true;
				break;
			// Shuffle items leave result false, so the superclass also sees them.
			case R.id.shuffle_mode_on:
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			// Repeat items count as handled only when a playlist exists.
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					result = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					result = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					result = true;
				}
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track,
						Toast.LENGTH_LONG).show();
				result = true;
				break;
			default:
				break;
		}

		return (result || super.onOptionsItemSelected(item));
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

}
