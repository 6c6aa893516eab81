/*
 * Shows a list of radio tracks in a RecyclerView and drives playback through a bound AudioService,
 * keeping the on-screen title, time and play/pause controls in step with broadcasts from that
 * service. onCreate either builds the playlist directly from resource arrays or asks
 * Radio192017_PlaylistManager to load or expand it. The manager's results come back as broadcasts
 * that replace the playlist field and hand it to the service. onStart binds the service and
 * registers three receivers, and onStop saves the playlist, unbinds and unregisters them.
 * Per-track context actions share the playlist field, and a permission or settings round trip is
 * carried across callbacks in pendingType and pendingTrack.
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
 * The adapter created in refreshList() is given this activity. Row taps arrive in onTrackClick()
 * and per-row context menus are built in onCreateTrackContextMenu(), while the player buttons all
 * land in onClick().
 */
public class Radio192017 extends MivorioActivity
		implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {

	private static boolean firstLaunch = true;
	/**
	 * Static, so one helper is shared by every instance of the activity; isParentReachable() is
	 * its only reader.
	 */
	private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Set from the binder in onServiceConnected() and cleared in onDestroy(). Callers null-check
	 * it because it stays null until the bind started in onStart() completes.
	 */
	private AudioService audioService;
	/**
	 * serviceBinding marks a bindService() call that has been issued and not yet undone, and
	 * serviceBound marks a completed connection. onStart() binds only when both are false, and
	 * onStop() unbinds when either is true, so a bind still in flight is also released.
	 */
	private boolean serviceBinding = false;
	private boolean serviceBound = false;
	private boolean retainedInstance;
	private Playlist playlist;
	private int toolbarColor;
	/**
	 * Holds the last text given to setTrackTitle(), even when the title view is missing, so
	 * onSaveInstanceState() can store it. The receiver compares it with the no_track string to
	 * decide whether a stopped player's title is cleared.
	 */
	private String statusText;
	private boolean playlistExpandable;
	private boolean refreshPending;
	private CacheLoader cacheListener;
	private AudioCacheService cacheService;
	private boolean cacheBound;
	private View trackInfoView;
	private SeekBar seekBar;
	private TextView timeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	AudioItem trackInfoItem;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	boolean showingTrackInfo;
	/**
	 * -1 means not resolved yet. onCreate() fills it from ThemeColors.getThemeId(), and both share
	 * actions pass it to ThemeColors.getDisplayName() for their fallback text.
	 */
	int themeColor = -1;
	/**
	 * The running track-info lookup. It is cancelled with cancel(true) when the progress dialog is
	 * cancelled or the activity is destroyed, and it is cleared by showTrackInfo() and
	 * clearTrackInfoLookup() once a result is in.
	 */
	Cancellable pendingTask;
	/**
	 * A stream URL for which isNewHtml() returns false, so that URL's info lookup is skipped and
	 * empty info is shown. It is kept across rotation under the "LastBad7Html" key, and it is
	 * volatile so a write from any thread is seen by the UI thread that reads it.
	 */
	volatile String lastBadHtml;

	/**
	 * needRefreshAction keeps the refresh menu item, and refreshItem caches that item once the
	 * menu exists. refreshAnimating records an animation request made before the menu was created,
	 * so onCreateOptionsMenu() can start the animation later.
	 */
	private boolean needRefreshAction;
	private MenuItem refreshItem;
	private boolean refreshAnimating;

	/**
	 * -1 means no request is in progress. pendingType holds one of the permission request codes
	 * below, not a RingtoneManager type, and pendingTrack holds the playlist position. Both
	 * survive the permission dialog and the write-settings screen, and both are reset once the
	 * request ends, whatever the outcome.
	 */
	private int pendingType = -1;
	private int pendingTrack = -1;

	/**
	 * These codes double as pendingType values and as the requestCode for requestPermissions(), so
	 * onRequestPermissionsResult() can tell which sound type was asked for.
	 */
	private static final int RINGTONE_PERMISSION_REQUEST = 1;
	private static final int NOTIFICATION_PERMISSION_REQUEST = 2;
	private static final int ALARM_PERMISSION_REQUEST = 3;
	/**
	 * Request code for startActivityForResult() on the system write-settings screen;
	 * onActivityResult() matches on it.
	 */
	private static final int WRITE_SETTINGS_REQUEST = 50;

	/**
	 * Used as a context-menu group id, so onContextItemSelected() routes the track-info entry by
	 * item.getGroupId().
	 */
	private static final int SHOW_TRACK_INFO = 6;

	/**
	 * Dialog ids for the managed showDialog(), onCreateDialog() and onPrepareDialog() cycle.
	 */
	static final int SHOW_TRACK_INFO_DIALOG = 2;
	static final int SHOW_PROGRESS_DIALOG = 3;

	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Created on first use and then reused, so successive messages update one toast instead of
	 * each making a new one.
	 */
	private Toast toast = null;

	// Theme stuff
	private int primaryColor = 0xdfffffff;
	private int secondaryColor = 0xdfffffff;

	// Optional menu items
	private boolean ringtoneAllowed = false;
	/**
	 * Each flag decides whether its context-menu entry is added, and it is checked again when that
	 * entry is picked.
	 */
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;

	// Optional toolbar items
	private boolean showShareAction = true;

	private boolean blinkState = false;
	/**
	 * Created with the activity, so runnables posted to it run on the activity's main looper.
	 */
	private final Handler handler = new Handler();

	/**
	 * Each receiver is non-null exactly while it is registered: onStart() creates and registers
	 * it, and onStop() unregisters it and sets it to null.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	// Previous orientation
	private int lastRotation = -1;

	// Sync view (and notifications) to current state of cache.
	private CacheSyncTask cacheSyncTask;

	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder is cast to ServiceBinder and the service is taken from its serviceRef;
			// the result is null-checked again below before use.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			// The refresh runs first so the title, time and controls reflect whatever the service
			// is already doing. Paused playback resumes blinking here because onStop() stopped it.
			updatePlaybackUi();
			if (audioService != null && isPlayingThisPlaylist()
					&& audioService.getState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}
			if (playlist != null && audioService != null) {
				Playlist playing = audioService.getPlaylist();
				if (playing != null && playing.size() != 0) {
					// When the service already holds this same playlist, the activity adopts the
					// service's object, so the current index and playback state are shared and the
					// adapter rebinds to that object. A different non-empty playlist in the
					// service is left alone.
					if (playlist.isSamePlaylist(playing)) {
						playlist = playing;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(playing);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				if (refreshPending) {
					playTrack(0);
					refreshPending = false;
				}
			}
		}

		// Only the bound flag is cleared; audioService keeps its reference until onDestroy().
		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;
			// Each successful connection queues the fixed cache file name with the cache service.
			cacheService.queueFile("Radio192017_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheListener = null;
		}
	};

	// Toggles the time display on and off while playback is paused
	private RepeatingTask blinker = new RepeatingTask(new Runnable() {
		@Override
		public void run() {
			// Each tick flips the time view's visibility. blinkState starts false, so the first
			// tick hides the view and the next shows it. stopBlinking() ends the cycle with the
			// view visible.
			if (timeView != null) {
				if (blinkState) {
					timeView.setVisibility(View.VISIBLE);
				} else {
					timeView.setVisibility(View.INVISIBLE);
				}
				blinkState = !blinkState;
			}
		}
	});

	// Refreshes the play position once a second while playing
	private Runnable positionUpdater = new Runnable() {
		@Override
		public void run() {
			// Reschedules itself one second later only while the service reports playing, so
			// pausing or stopping ends the chain. A position of -1 is shown as 0:00.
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
						seekBar.postDelayed(this, 1000L);
					}
				} else {
					int position = audioService.getPosition();
					if (position != -1) {
						setTimeText(TimeFormatter.format(position));
					} else {
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						timeView.postDelayed(this, 1000L);
					}
				}
			}
		}
	};

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Broadcasts are ignored unless the service's playlist is the same as this activity's,
			// so playback of another playlist does not change this screen.
			if (!isPlayingThisPlaylist())
				return;
			if ("net.mivorio.dev622020.app687577.broadcast.STATE_CHANGED".equals(action)) {
				// Changes in player state
				String stateName = intent.getStringExtra("net.mivorio.dev622020.app687577.extra.STATE");
				intent.getIntExtra("net.mivorio.dev622020.app687577.extra.PLAYER_TYPE", 0);
				// Enum.valueOf() throws IllegalArgumentException for a name that is not a
				// PlaybackState, and NullPointerException if the state extra is missing.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				switch (state) {
					case Preparing:
						// Preparing shows the service's title and the pause button, stops the
						// blinking and zeroes the position before the track starts.
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updateControls(true);
						stopBlinking();
						if (seekBar != null)
							seekBar.setProgress(0);
						setTimeText("0:00");
						break;
					case Stopped:
						// Stopped clears the title unless it currently holds the no_track string.
						// For example, a stopped player that showed a track name ends with an
						// empty title, while the no_track text stays on screen.
						resetPosition();
						updateControls(false);
						stopBlinking();
						if (statusText != null) {
							if (!statusText.equals(getString(R.string.no_track)))
								setTrackTitle("");
						}
						break;
					case Playing:
						// Playing calls updatePlaybackUi(), which restarts the one-second position
						// updater, and stops any blinking left from a pause.
						updatePlaybackUi();
						updateControls(true);
						stopBlinking();
						break;
					case Paused:
						// Paused shows the play button again and starts blinking the time.
						updateControls(false);
						startBlinking();
						break;
					default:
						break;
				}
				// Every state change rebinds all rows, so the per-row state drawn by the adapter
				// follows the service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("net.mivorio.dev622020.app687577.broadcast.POSITION_CHANGED".equals(action)) {
				int seekPosition;
				if (seekBar != null) {
					// The seek extra defaults to 0 when absent. The time text is set whether or
					// not a seek bar exists.
					seekPosition = intent.getIntExtra("net.mivorio.dev622020.app687577.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setTimeText(TimeFormatter.format(seekPosition));
				} else {
					seekPosition = intent.getIntExtra("net.mivorio.dev622020.app687577.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(seekPosition));
				}
			} else if ("net.mivorio.dev622020.app687577.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("net.mivorio.dev622020.app687577.extra.NOW_PLAYING_TEXT");
				// A missing or empty text becomes the no_track string. Otherwise, while the
				// service is stopped and the current title is anything other than no_track, the
				// new text is replaced by an empty title, matching the Stopped case above.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
					if (statusText != null) {
						if (!statusText.equals(getString(R.string.no_track)))
							text = "";
					}
				}
				setTrackTitle(text);
			} else if ("net.mivorio.dev622020.app687577.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("net.mivorio.dev622020.app687577.broadcast.ERROR".equals(action)) {
				// A null message leaves the current title in place.
				String message = intent.getStringExtra("net.mivorio.dev622020.app687577.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	/**
	 * Background pass that reconciles the cache service's record for each playlist row with the
	 * file on disk and with what the service is playing. It returns Boolean true when any record
	 * changed. The radio field must be assigned before execute(), because doInBackground() reads
	 * it without a null check. onStop() cancels a running pass.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio192017 radio;

		@Override
		protected Object doInBackground(Object[] params) {
			boolean changed = false;

			// Nothing is checked until both a playlist and the cache service are available; until
			// then the result is false.
			if (radio.playlist != null && radio.cacheService != null) {
				boolean cachingEnabled = CachePreferences.isCacheEnabled();
				boolean autoDownloadEnabled = CachePreferences.isAutoDownloadEnabled();
				if (radio.audioService != null) {
					// When the service plays a different playlist, rows are compared with
					// AudioItem.empty() instead of the service's current item.
					boolean samePlaylist = radio.playlist.isSamePlaylist(radio.audioService.getPlaylist());
					AudioItem currentItem;
					if (samePlaylist) {
						currentItem = radio.audioService.getCurrentItem();
					} else {
						currentItem = AudioItem.empty();
					}

					//	For each item, check a few things
					int count = radio.playlist.size();
					// The loop checks isCancelled() on each row, so a cancel stops the pass at the
					// next item.
					for (int i = 0; i < count && !isCancelled(); ++i) {
						AudioItem item = radio.playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							boolean currentTrack = item.isSameAs(currentItem);
							if (radio.cacheService.contains(url)) {
								CacheItem cacheItem = radio.cacheService.getItem(url);
								// A record marked completed is reset when caching is disabled or
								// no file exists at the service's path. For example, with caching
								// turned off, every completed row is reset and changed becomes
								// true.
								if (cacheItem.completed) {
									//	Check if it actually exists
									boolean valid = cachingEnabled && radio.isCachedFileAvailable(url);
									if (!valid) {
										//	Not actually completed, so fix its state
										radio.cacheService.setCompleted(url, false);
										changed = true;
									}
								}

								CacheItem.CacheState newStatus;
								CacheItem.CacheState status = cacheItem.state;
								// With auto-download on, queued rows start downloading unless the
								// item cannot be downloaded or is a live stream. This does not
								// count as a change.
								if (autoDownloadEnabled && status == CacheItem.CacheState.QUEUED) {
									//	Does it need QUEUED?
									if (item.isDownloadable() && !item.source.isLiveStream()) {
										radio.cacheService.download(item.uri, false, false);
									}
								} else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
									//	Does it need STOPPED?
									if (!samePlaylist || !currentTrack) {
										// Rows still marked PLAYING or STREAMING become STOPPED
										// unless they are the service's current track in this same
										// playlist.
										newStatus = CacheItem.CacheState.STOPPED;
										radio.cacheService.setStatus(url, newStatus);
										changed = true;
									}
								}
							}
							//	Is it now PLAYING or STREAMING?
							if (samePlaylist && currentTrack) {
								// The current track is marked STREAMING or PLAYING while the
								// service plays, or PAUSED while it is paused, whether or not the
								// cache had a record for it. A stopped service leaves its status
								// as it was.
								if (radio.audioService.isPlaying()) {
									if (radio.audioService.isStreaming()) {
										radio.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
										changed = true;
									} else {
										radio.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
										changed = true;
									}
								} else if (radio.audioService.isPaused()) {
									radio.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					//	We're not using the audio service
					int count = radio.playlist.size();
					// Without an audio service only the completed-file check runs, because there
					// is no current track to compare with.
					for (int i = 0; i < count && !isCancelled(); ++i) {
						AudioItem item = radio.playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							if (radio.cacheService.contains(url)) {
								CacheItem cacheItem = radio.cacheService.getItem(url);
								if (cacheItem.completed) {
									//	Check if it actually exists
									boolean valid = cachingEnabled && radio.isCachedFileAvailable(url);
									if (!valid) {
										//	Not actually completed, so fix its state
										radio.cacheService.setCompleted(url, false);
										changed = true;
									}
								}
							}
						}
					}
				}
			}

			return new Boolean(changed);
		}

		@Override
		protected void onPostExecute(Object result) {
			boolean changed = (Boolean) result;
			// The list is rebound only when something changed and the task was not cancelled in
			// the meantime.
			if (!isCancelled() && changed) {
				if (radio.recyclerView != null) {
					RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected void onCancelled() {
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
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

	/**
	 * Receives results from Radio192017_PlaylistManager. The new playlist is fetched from the
	 * manager's static getCurrentPlaylist(), not from the intent.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			boolean needUpdate;
			String action = intent.getAction();
			if ("net.mivorio.dev622020.app687577.Radio192017.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// needUpdate must be worked out before the playlist field is replaced, because it
				// compares the service's playlist with the old one. The service is re-pointed only
				// if it had no playlist or was holding this activity's previous list.
				needUpdate = audioService != null && (audioService.getPlaylist() == null ||
					audioService.getPlaylist().isSamePlaylist(playlist));

				// Repeat is carried over from the old list. Shuffle comes from getShuffleMode().
				Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// A null playlist from the manager leaves everything as it was.
				Playlist newPlaylist = Radio192017_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// syncWithService() runs before refreshList(), so the new list already carries
					// the service's current index when the adapter rebinds. savePlaylist() then
					// writes the list back through the manager.
					syncWithService(playlist);
					refreshList();
					savePlaylist();
					// needUpdate can only be true when audioService was non-null at the time it
					// was computed.
					if (needUpdate) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updatePlaybackUi();
					if (audioService != null && isPlayingThisPlaylist() &&
							audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
			} else if ("net.mivorio.dev622020.app687577.Radio192017.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved playlist could be loaded, so the list is rebuilt from the resource
				// arrays instead.
				expandPlaylist();
			} else if ("net.mivorio.dev622020.app687577.Radio192017.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Handled the same way as a load, except that no save is started here, since
				// expandPlaylist() already asks the manager to save after expanding. The refresh
				// animation stops even when no playlist came back.
				needUpdate = audioService != null && (audioService.getPlaylist() == null ||
					audioService.getPlaylist().isSamePlaylist(playlist));

				Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Radio192017_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncWithService(playlist);
					refreshList();
					if (needUpdate) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				stopRefreshAnimation();
			} else if ("net.mivorio.dev622020.app687577.Radio192017.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("net.mivorio.dev622020.app687577.Radio192017.PlaylistManager.broadcast.ERROR".equals(action)) {
				// PlaylistStatus.valueOf() throws for an unknown name. Only ERROR_EXPANDING has an
				// effect, which is to stop the refresh animation.
				String statusName = intent.getStringExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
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

	/**
	 * Asks the manager to load the saved JSON playlist file, with maxAge in milliseconds. The
	 * receiver handles the PLAYLIST_LOADED and PLAYLIST_NOT_LOADED outcomes.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent(
				"net.mivorio.dev622020.app687577.Radio192017.PlaylistManager.action.LOAD", null,
				this, Radio192017_PlaylistManager.class);
		intent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.FILENAME", "Radio192017_playlist.json");
		intent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);

	    setToolbarTitle(R.string.Radio192017_activity_title);

	    ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
	    if (viewStub != null) {
		    // The stub is replaced by the radio controls layout. NO_ID means the inflated root
		    // keeps its own id rather than being given one by the stub.
		    viewStub.setLayoutResource(R.layout.radio_controls);
		    viewStub.setInflatedId(View.NO_ID);
		    if (viewStub.inflate() == null) {
		    	viewStub.setVisibility(View.GONE);
		    }
	    }

	    // All three player buttons report to onClick(), which tells them apart by view id.
	    if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
	    if (playButton != null)
	    	playButton.setOnClickListener(this);
	    if (pauseButton == null)
	    	pauseButton = (ImageButton) findViewById(R.id.pause);
	    if (pauseButton != null)
	    	pauseButton.setOnClickListener(this);
	    if (stopButton == null)
	    	stopButton = (ImageButton) findViewById(R.id.stop);
	    if (stopButton != null)
	    	stopButton.setOnClickListener(this);

	    // Specify a linear layout manager.
	    recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Improve performance
		recyclerView.setHasFixedSize(true);
	    // The layout manager is kept in a field because savePosition() and refreshList() save and
	    // restore the first visible row through it.
	    layoutManager = new LinearLayoutManager(this);
	    recyclerView.setLayoutManager(layoutManager);

	    if (themeColor == -1) {
	    	themeColor = ThemeColors.getThemeId(this);
	    }

	    boolean restoredTrackInfo;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// True when a lookup was in progress or the info dialog was open when the state was
			// saved. In either case an expandable playlist is then loaded with a max age of 0.
			restoredTrackInfo = trackInfoItem != null ? true : showingTrackInfo;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			// The saved title is shown again at once, before the service has reconnected.
			if (statusText != null)
				setTrackTitle(statusText);

			// Restores a refresh animation that was requested but not yet shown, for
			// onCreateOptionsMenu() to apply.
			refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			restoredTrackInfo = false;
		}
		refreshPending = false;

		if (!Radio192017_PlaylistManager.isLoadingOrExpanding(this)) {
			// The playlist needs to be loaded or built.
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio192017_track_types,
					R.array.Radio192017_track_files);
			// An expandable playlist is loaded from its saved file with a max age of 86,400,000 ms
			// (24 × 60 × 60 × 1000), or with 0 when track info is being restored.
			if (playlistExpandable) {
				needRefreshAction = true;
				// Saved playlist may be up to one day old
				loadPlaylist(!showingTrackInfo && !restoredTrackInfo ? 86400000L : 0L);
			} else {
				// A non-expandable playlist is built synchronously from the resource arrays with
				// repeat off. In a new instance neither playlist nor audioService is set yet, so
				// getShuffleMode() yields SEQUENTIAL.
				Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
				pe.path = "Radio192017/radio_playlist_687577_622020_192017";
				Playlist.PlaylistExpander expander = pe.withResources(this, R.array.Radio192017_track_files,
						R.array.Radio192017_track_titles,
						R.array.Radio192017_track_descriptions,
						R.array.Radio192017_track_types);
				expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.ownerClassName = getClass().getName();
				playlist = expander.build();
				refreshList();
			}
		} else {
			// Playlist exists and is being managed.
			if (savedInstanceState == null) {
				// With no saved state the flags are recomputed; with saved state they were
				// restored above.
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
						R.array.Radio192017_track_types,
						R.array.Radio192017_track_files);
			}

			// startRefreshAnimation() only records the request here, because the options menu is
			// created later; onCreateOptionsMenu() applies it.
			if (Radio192017_PlaylistManager.isExpanding(this)) {
				// PlaylistManager is still expanding the playlist
				startRefreshAnimation();
			}
		}

		//	Allow volume control
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadBanner(this,
				((LinearLayout) findViewById(R.id.contentAdLayout)));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// -1 tells applyToolbarColor() to take the colour from the toolbar theme;
		// onToolbarSwatchReady() can replace it later.
		applyToolbarColor(-1);
	}

	/**
	 * Builds the listening_to text for one item. With title "Song", album "Best" and year "1999"
	 * the name is "Song (Best, 1999)", and with only an artist it is "Song (Artist)". A shareable
	 * URI is appended after a space. An item without a title falls back to its URI, and a null
	 * item or one with neither gives an empty name.
	 */
	private String getNowPlayingText(AudioItem item) {
		String name;
		if (item != null) {
			name = item.title;
			if (name != null && name.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasAlbum || hasArtist || hasYear) {
					String title = name + " (";
					if (hasAlbum) {
						title += album;
						if (hasArtist) {
							title += ", " + artist;
						}
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasArtist) {
						title += artist;
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasYear) {
						title += year;
					}
					name = title + ")";
				}
				if (item.hasShareableUri()) {
					if (name.length() > 0)
						name += " ";
					name += item.uri;
				}
			} else {
				String streamUrl = item.uri;
				if (streamUrl != null && streamUrl.length() > 0) {
					name = item.uri;
				} else {
					name = "";
				}
			}
		} else {
			name = "";
		}

		return getString(R.string.listening_to, name);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
		// The request code is the pendingType value that was passed to requestPermissions(), and
		// each branch maps it to its RingtoneManager type.
		switch (requestCode) {
		case RINGTONE_PERMISSION_REQUEST: {
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingTrack, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		}
		case NOTIFICATION_PERMISSION_REQUEST: {
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		}
		case ALARM_PERMISSION_REQUEST: {
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingTrack, RingtoneManager.TYPE_ALARM);
			}
			break;
		}
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}

		// The pending values are cleared after every result, granted or not, including codes
		// passed on to the superclass.
		pendingType = -1;
		pendingTrack = -1;
	}

	/**
	 * type is a request code (1, 2 or 3), stored in pendingType before any dialog so the dialog
	 * and the permission result can read it later. If storage write permission is missing, a
	 * rationale dialog comes first when the platform asks for one, and its OK button issues the
	 * request. The negative button, any other button and cancel all drop the pending values.
	 */
	private void setRingtoneWithPermission(int type, int track) {
		pendingType = type;
		pendingTrack = track;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
					!= PackageManager.PERMISSION_GRANTED) {
		    // Should we show an explanation?
  			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener dialogClickListener =
						new DialogInterface.OnClickListener() {
				    	@Override
				        public void onClick(DialogInterface dialog, int which) {
				    		switch (which){
				    		case DialogInterface.BUTTON_NEGATIVE:
				    			pendingType = -1;
				    			pendingTrack = -1;
				    			break;

				    		case DialogInterface.BUTTON_POSITIVE:
					    		ActivityCompat.requestPermissions(Radio192017.this,
										new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingType);
					    		break;

				    		default:
				    			pendingType = -1;
				    			pendingTrack = -1;
				    			break;
				    		}
				    	}
				    };
				showPermissionDialog(getString(R.string.file_save_permission_request),
						dialogClickListener,
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface arg0) {
				    			pendingType = -1;
				    			pendingTrack = -1;
							}
						});
			} else {
			    // No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						type);
			}
		} else {
			// We actually already have permission!
			switch (type) {
			// The request codes differ from the RingtoneManager types (alarm is 3 here, while
			// TYPE_ALARM is 4), so this switch maps them. Any other code does nothing.
			case ALARM_PERMISSION_REQUEST:
				setRingtone(track, RingtoneManager.TYPE_ALARM);
				break;
			case RINGTONE_PERMISSION_REQUEST:
				setRingtone(track, RingtoneManager.TYPE_RINGTONE);
				break;
			case NOTIFICATION_PERMISSION_REQUEST:
				setRingtone(track, RingtoneManager.TYPE_NOTIFICATION);
				break;
			default:
				break;
			}
			pendingType = -1;
			pendingTrack = -1;
		}
	}

	/**
	 * Stores the pending request and offers to open the system write-settings screen for this
	 * package. The answer comes back through onActivityResult() with WRITE_SETTINGS_REQUEST, which
	 * resumes at setRingtoneWithPermission().
	 */
	private void requestWriteSettings(int type, int track) {
		pendingType = type;
		pendingTrack = track;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_NEGATIVE:
							pendingType = -1;
							pendingTrack = -1;
							break;

						case DialogInterface.BUTTON_POSITIVE: {
							Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
							intent.setData(Uri.parse("package:net.mivorio.dev622020.app687577"));
							startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
							break;
						}

						default:
							pendingType = -1;
							pendingTrack = -1;
							break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface arg0) {
						pendingType = -1;
						pendingTrack = -1;
					}
				});
	}

	private void setRingtone(int position, int type) {
		// Does the external storage exist?
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			// The checks run in this order: storage mounted, playlist present, valid position, not
			// a live stream, and, for the ringtone type only, a telephony-capable device. Each
			// failure shows a long toast and nothing is started.
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(position) ?
						playlist.getItem(position) : null;
				if (item != null) {
					if (item.source.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(type)),
								Toast.LENGTH_LONG).show();
					} else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					} else {
						// The work is handed to SetRingtoneService together with the item, the
						// playlist folder and the RingtoneManager type.
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("net.mivorio.dev622020.app687577.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("net.mivorio.dev622020.app687577.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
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
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(type)),
					Toast.LENGTH_LONG).show();
		}
	}

	private void showPermissionDialog(String message,
			DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		// One click listener serves both buttons and tells them apart by its which argument. The
		// cancel listener covers the back key and taps outside the dialog.
		new AlertDialog.Builder(this)
		.setMessage(message)
		.setPositiveButton(android.R.string.ok, listener)
		.setNegativeButton(android.R.string.cancel, listener)
		.setOnCancelListener(cancelListener)
		.create()
		.show();
	}

	private void showToast(String message) {
		// Null or empty messages are dropped without showing anything.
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
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // Each entry carries the track position as its item id and the action as its group id, so
        // onContextItemSelected() can recover both. An invalid position adds no entries. A null
        // item gets a generic header and no track-info entry, but the other allowed entries are
        // still added.
        if (playlist != null && playlist.isValidIndex(position)) {
        	AudioItem item = playlist.getItem(position);
        	if (item != null) {
        		menu.setHeaderTitle(item.title);
        		menu.add(SHOW_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
        	} else {
        		menu.setHeaderTitle(R.string.audio_context_menu_title);
        	}

        	//	Only enable context entries relevant to certain conditions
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

	@Override
	public void onTrackClick(int i) {
		// Negative positions are ignored.
		if (i >= 0) {
			playTrack(i);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the playlist position set in onCreateTrackContextMenu(). An id of -1
		// means no position, and the item goes straight to the superclass.
		int position = item.getItemId();
		boolean handled;
		if (position != -1) {
			switch (item.getGroupId()) {
				case 1:
					// Sound types need system-settings write access first. When access is already
					// granted, the flow goes straight to the storage permission step; otherwise
					// requestWriteSettings() runs first. The inner break leaves the switch.
					if (ringtoneAllowed) {
						if (canWriteSettings()) {
							setRingtoneWithPermission(RINGTONE_PERMISSION_REQUEST, position);
							break;
						}
						requestWriteSettings(RINGTONE_PERMISSION_REQUEST, position);
					}
					break;
				case 2:
					if (notificationAllowed) {
						if (canWriteSettings()) {
							setRingtoneWithPermission(NOTIFICATION_PERMISSION_REQUEST, position);
							break;
						}
						requestWriteSettings(NOTIFICATION_PERMISSION_REQUEST, position);
					}
					break;
				case 3:
					if (alarmAllowed) {
						if (canWriteSettings()) {
							setRingtoneWithPermission(ALARM_PERMISSION_REQUEST, position);
							break;
						}
						requestWriteSettings(ALARM_PERMISSION_REQUEST, position);
					}
					break;
				case 4:
					if (shareAllowed) {
						Intent intent;
						if (playlist != null) {
							AudioItem selected = playlist.getItem(position);
							if (selected != null) {
								String nowPlaying = getNowPlayingText(selected);
								// When the built text is empty, the share text falls back to the
								// listening_to string with the theme's display name.
								String text = nowPlaying.length() == 0
										? getString(R.string.listening_to, ThemeColors.getDisplayName(this, themeColor))
										: nowPlaying;
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, text);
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
				case SHOW_TRACK_INFO:
					if (playlist != null) {
						AudioItem selected = playlist.getItem(position);
						if (selected != null) {
							selected.source.isLiveStream();
							// Only the item is recorded here; onPrepareDialog() for the progress
							// dialog starts the actual lookup.
							trackInfoItem = selected;
							showDialog(SHOW_PROGRESS_DIALOG);
						}
					}
					break;
				// Cache actions
				case 11:
					// Groups 11 and 12 both start a download of a downloadable, non-live item.
					// They use the bound cache service if there is one, or else start
					// AudioCacheService. The two groups differ only in the last download()
					// argument and in the AUTOPLAY extra.
					if (playlist != null) {
						AudioItem selected = playlist.getItem(position);
						if (selected != null && selected.isDownloadable() && !selected.source.isLiveStream()) {
							if (cacheService != null) {
								cacheService.download(selected.uri, false, true);
							} else {
								Intent intent = new Intent("net.mivorio.dev622020.app687577.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("net.mivorio.dev622020.app687577.extra.FROM_URI", selected.uri);
								intent.putExtra("net.mivorio.dev622020.app687577.extra.AUTOPLAY", true);
								startService(intent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						}
					}
					break;
				case 12:
					if (playlist != null) {
						AudioItem selected = playlist.getItem(position);
						if (selected != null && selected.isDownloadable() && !selected.source.isLiveStream()) {
							if (cacheService != null) {
								cacheService.download(selected.uri, false, false);
							} else {
								Intent intent = new Intent("net.mivorio.dev622020.app687577.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("net.mivorio.dev622020.app687577.extra.FROM_URI", selected.uri);
								intent.putExtra("net.mivorio.dev622020.app687577.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;
				case 13:
					// Cancelling needs the bound cache service; without it nothing happens.
					if (playlist != null && cacheService != null) {
						AudioItem selected = playlist.getItem(position);
						if (selected != null) {
							cacheService.cancelDownload(selected.uri);
						}
					}
					break;
				case 14:
					// Groups 14 and 15 both play the track at this position.
					playTrack(position);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				case 15:
					playTrack(position);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				case 16:
					// Pause and stop act only when the position is the service's current track in
					// this same playlist. They are sent as start-service intents to the service's
					// own class.
					if (audioService != null && playlist != null
							&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
					break;
				case 17:
					if (audioService != null && playlist != null
							&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
					break;
				case 18:
					// For the service's current track, the play position is reset and any cached
					// progress is zeroed. For any other row only the cached progress is zeroed,
					// which needs the cache service. The list is rebound only if something was
					// reset.
					if (audioService != null && playlist != null) {
						boolean changed;
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							audioService.resetPosition();
							if (cacheService != null) {
								cacheService.setProgress(playlist.getUri(position), 0);
							}
							changed = true;
						} else if (cacheService != null) {
							cacheService.setProgress(playlist.getUri(position), 0);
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
				case 19:
					if (playlist != null) {
						AudioItem selected = playlist.getItem(position);
						if (selected != null) {
							// Deletion goes through the bound cache service, or through an
							// AudioCacheService DELETE intent when the service is not bound.
							if (cacheService != null) {
								cacheService.deleteCachedFile(selected.uri);
							} else {
								Intent intent = new Intent("net.mivorio.dev622020.app687577.AudioCache.action.DELETE",
										null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("net.mivorio.dev622020.app687577.extra.FROM_URI", selected.uri);
								startService(intent);
							}
						}
					}
					break;
				default:
					// Unknown groups return the superclass result directly; every known group
					// reports handled.
					return super.onContextItemSelected(item);
			}
			handled = true;
		} else {
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog result;
		// Managed dialogs are created once per id and reused until removeDialog(). Their contents
		// are filled in onPrepareDialog(), which runs before each showing.
		switch (id) {
			case SHOW_TRACK_INFO_DIALOG:
				LayoutInflater factory = LayoutInflater.from(this);
	            // The inflated view is kept in trackInfoView so onPrepareDialog() and
	            // onSaveInstanceState() can reach its fields and scroll position.
	            trackInfoView = factory.inflate(R.layout.audio_track_info, null);
	            result = new AlertDialog.Builder(this)
						.setCancelable(true)
	            		.setView(trackInfoView)
	            		.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
	            			@Override
	            			public void onClick(DialogInterface arg0, int arg1) {
	            				// Closing the info dialog by OK or by cancel clears
	            				// showingTrackInfo, so onSaveInstanceState() stops recording it as
	            				// open.
	            				showingTrackInfo = false;
	            			}
	            		})
	            		.setOnCancelListener(new DialogInterface.OnCancelListener() {
	            			@Override
	            			public void onCancel(DialogInterface arg0) {
	            				showingTrackInfo = false;
	            			}
	            		})
	            		.create();
				break;
			case SHOW_PROGRESS_DIALOG:
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling stops the running lookup, forgets its item and removes the
						// dialog, so the next request builds a fresh one. With no lookup running,
						// cancelling only dismisses the dialog.
						if (pendingTask != null) {
							pendingTask.cancel(true);
							pendingTask = null;
							trackInfoItem = null;
							removeDialog(SHOW_PROGRESS_DIALOG);
						}
					}
				});
				result = dialog;
				break;
			default:
				result = super.onCreateDialog(id);
				break;
		}
		return result;
    }

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == SHOW_TRACK_INFO_DIALOG) {
			// Fields are filled only while showingTrackInfo is set. The values come from the
			// trackInfo strings set by showTrackInfo() or restored in onCreate().
			if (showingTrackInfo) {
				if (trackInfoView != null) {
					TextView tv;
					tv = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (tv != null) {
						// A missing or empty title shows the track_has_no_title string.
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							tv.setText(trackInfoTitle);
						} else {
							tv.setText(getString(R.string.track_has_no_title));
						}
					}

					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
					// Each optional section (artist, album, year, stream info and description)
					// shows its heading view, line view and text together when its string is
					// non-empty, and hides all three otherwise.
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeading != null)
							artistHeading.setVisibility(View.VISIBLE);
						if (artistLine != null)
							artistLine.setVisibility(View.VISIBLE);
						if (tv != null) {
							tv.setText(trackInfoArtist);
							tv.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeading != null)
							artistHeading.setVisibility(View.GONE);
						if (artistLine != null)
							artistLine.setVisibility(View.GONE);
						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					}

					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					tv = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeading != null)
							albumHeading.setVisibility(View.VISIBLE);
						if (albumLine != null)
							albumLine.setVisibility(View.VISIBLE);
						if (tv != null) {
							tv.setText(trackInfoAlbum);
							tv.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeading != null)
							albumHeading.setVisibility(View.GONE);
						if (albumLine != null)
							albumLine.setVisibility(View.GONE);
						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					}

					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					tv = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeading != null)
							yearHeading.setVisibility(View.VISIBLE);
						if (yearLine != null)
							yearLine.setVisibility(View.VISIBLE);
						if (tv != null) {
							tv.setText(trackInfoYear);
							tv.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeading != null)
							yearHeading.setVisibility(View.GONE);
						if (yearLine != null)
							yearLine.setVisibility(View.GONE);
						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					}

					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastHeading != null)
							shoutcastHeading.setVisibility(View.VISIBLE);
						if (shoutcastLine != null)
							shoutcastLine.setVisibility(View.VISIBLE);
						if (tv != null) {
							tv.setText(trackInfoShoutcast);
							tv.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeading != null)
							shoutcastHeading.setVisibility(View.GONE);
						if (shoutcastLine != null)
							shoutcastLine.setVisibility(View.GONE);
						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					}

					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					tv = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionHeading != null)
							descriptionHeading.setVisibility(View.VISIBLE);
						if (descriptionLine != null)
							descriptionLine.setVisibility(View.VISIBLE);
						if (tv != null) {
							tv.setText(trackInfoDescription);
							tv.setVisibility(View.VISIBLE);

							// The scroll is posted so it runs after the dialog has laid out the
							// description. It restores the offset saved in onSaveInstanceState(),
							// or 0 when showTrackInfo() has reset it.
							final ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (sv != null) {
								sv.post(new Runnable() {
									@Override
									public void run() {
										sv.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (descriptionHeading != null)
							descriptionHeading.setVisibility(View.GONE);
						if (descriptionLine != null)
							descriptionLine.setVisibility(View.GONE);
						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					}
				}
			}
		} else if (id == SHOW_PROGRESS_DIALOG) {
			// The item recorded by the context menu decides the lookup: live streams ask for
			// stream info, assets open a file descriptor, and other files go to
			// RemoteTrackInfoTask. Each started task is kept in pendingTask so a cancel can reach
			// it.
			final AudioItem item = trackInfoItem;
			if (item != null) {
				if (item.source.isLiveStream()) {
					//	Internet stream
					if (isNewHtml(item.uri)) {
						// A stream URL equal to lastBadHtml skips the lookup, and empty info is
						// shown directly.
						trackInfoItem = item;
						ShoutcastInfoTask task = new ShoutcastInfoTask(new Radio192017_ShoutcastCallback(this, item));
						pendingTask = task;
						task.execute(item.uri);
					} else {
						showTrackInfo(item, ShoutcastInfo.empty());
					}
				} else {
					//	Regular file
					trackInfoItem = item;
					Radio192017_TrackInfoCallback callback = new Radio192017_TrackInfoCallback(this, item);

					if (item.isAsset()) {
						AssetTrackInfoTask task = new AssetTrackInfoTask(callback);
						pendingTask = task;
						try {
							// The asset path is prefixed with the playlist folder when one is set;
							// for example, folder "radio" and uri "a.mp3" open "radio/a.mp3".
							String path = item.uri;
							String folder = playlist != null ? playlist.folder : null;
							if (folder != null && !"".equals(folder)) {
								path = folder + "/" + path;
							}
							task.execute(getAssets().openFd(path));
						} catch (IOException e) {
							e.printStackTrace();
							pendingTask = null;
							trackInfoItem = null;
							if (handler != null) {
								handler.post(new Radio192017_ShowTrackInfoRunnable(this, item));
							}
						}
					} else {
						RemoteTrackInfoTask task = new RemoteTrackInfoTask(callback);
						pendingTask = task;
						task.execute(item.uri);
					}
				}
			} else {
				if (handler != null) {
					// Posted, not done inline, so the dialog is not removed while showDialog() is
					// still preparing it.
					handler.post(new Radio192017_TrackInfoFailedRunnable(this));
				}
			}
		}
	}

	private boolean isNewHtml(String url) {
		// A null URL is never new. Any other URL is new unless it equals lastBadHtml, so while
		// lastBadHtml is null every non-null URL counts as new.
		return url != null && !url.equals(lastBadHtml);
	}

	private boolean isCachedFileAvailable(String url) {
		// Needs the bound cache service and a non-empty URL, and then checks that a file exists at
		// the path the service gives for that URL.
		return cacheService != null && url != null && url.length() > 0
				&& new File(cacheService.getPath(url)).exists();
	}

	/** Ends the pending lookup (the track-info helpers call it once its result is in). */
	void clearTrackInfoLookup() {
		pendingTask = null;
		trackInfoItem = null;
	}

	/** The dialog about to be shown starts at its top. */
	void resetTrackInfoScroll() {
		trackInfoScrollY = 0;
	}

	/** Nothing more to prepare before the dialog is shown. */
	void prepareTrackInfoDialog() {
	}

	void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
		// The lookup is cleared before posting, so a cancel that arrives in the meantime finds no
		// task. The dialog work then runs on the handler's looper.
		pendingTask = null;
		trackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(SHOW_PROGRESS_DIALOG);

					// The comparison with ShoutcastInfo.empty() is by reference, so only that
					// exact object or null means there is no stream info.
					if (info != null && info != ShoutcastInfo.empty()) {
						String newline = System.getProperty("line.separator");
						// With a song title, the title becomes the item title, a blank line, and
						// then the song title; for example "Station", newline, newline, "Song".
						// The status reads online for any non-zero status value.
						if (info.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + newline + newline + info.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}

						String onlineStatus;
						if (info.status != 0) {
							onlineStatus = getString(R.string.metadata_status_online);
						} else {
							onlineStatus = getString(R.string.metadata_status_offline);
						}
						// Builds five lines: status, current and unique listeners, peak listeners,
						// maximum listeners and bitrate, each from a formatted string resource.
						trackInfoShoutcast = onlineStatus + newline +
								getString(R.string.metadata_current_listeners,
										Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)) + newline +
								getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)) + newline +
								getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)) + newline +
								getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					// Artist, album and year are blank here, so those sections stay hidden. Only
					// the title, the stream info and the item's description can appear.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;

					// showDialog() triggers onPrepareDialog(), which copies these strings into the
					// views.
					showDialog(SHOW_TRACK_INFO_DIALOG);
					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Hands newPlaylist to the service while keeping the service's current track selected. If the
	 * service's playlist is neither equal to the activity's current playlist nor the same playlist
	 * as newPlaylist, the method returns with nothing changed. Otherwise the index comes from the
	 * service's list when it still points at the service's current item, and if not, from a search
	 * of newPlaylist by item and then by URI. For example, a current item at index 4 that is found
	 * at index 2 in the new list selects 2.
	 */
	private void syncWithService(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist playing = audioService.getPlaylist();
			if (playing != null) {
				Playlist.prepare();
				if (!playing.equals((Object) playlist)) {
					if (!playing.isSamePlaylist(newPlaylist)) {
						return;
					}
					// Keep the service's current track selected in the new playlist
					int index = playing.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(playing.getItem(index), audioService.getCurrentItem())) {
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
					// An index of -1, or one outside the new list, leaves that list's selection as
					// it was.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The playback state is copied so rows drawn from the new list show the service's
				// state.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Sets the mode on both the activity's playlist and the service's playlist, which may be the
	 * same object. The mode's name is stored under PLAYLIST_MODE with a synchronous commit(). Menu
	 * choices pass null, so only the indicator button shows a toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastMsg) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}
		Playlist playing = audioService != null ? audioService.getPlaylist() : null;
		if (playing != null) {
			playing.shuffleMode = mode;
		}

		SharedPreferences preferences = getSharedPreferences("net.mivorio.dev622020.app687577.AudioActivity", 0);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (toastMsg != null && toastMsg.length() > 0) {
			showToast(toastMsg);
		}
	}

	/**
	 * Unlike shuffle, the service is told through setRepeatMode() rather than by changing its
	 * playlist directly. The mode's name is stored under REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastMsg) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		SharedPreferences preferences = getSharedPreferences("net.mivorio.dev622020.app687577.AudioActivity", 0);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (toastMsg != null && toastMsg.length() > 0) {
			showToast(toastMsg);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle savedState) {
		super.onSaveInstanceState(savedState);
		// The item of a lookup in progress is saved so onCreate() can treat track info as
		// restored.
		if (trackInfoItem != null)
			savedState.putParcelable("GettingTrackInfo", trackInfoItem);
		savedState.putString("LastBad7Html", lastBadHtml);

		savedState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog only while it is shown; otherwise no key
		// is written and onCreate() reads 0.
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					trackInfoScrollY = scrollView.getScrollY();
					savedState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		savedState.putString("TrackInfoTitle", trackInfoTitle);
		savedState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedState.putString("TrackInfoArtist", trackInfoArtist);
		savedState.putString("TrackInfoYear", trackInfoYear);
		savedState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedState.putString("TrackInfoDescription", trackInfoDescription);

		savedState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
		savedState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		savedState.putString("StatusText", statusText);
	}

	private void updateControls(boolean enabled) {
    	// The pause button replaces the play button only when enabled and the service holds this
    	// playlist. For example, enabled true while the service plays another playlist still shows
    	// the play button.
    	boolean active = enabled && isPlayingThisPlaylist();

    	if (playButton == null)
    		playButton = ((ImageButton) findViewById(R.id.play));
   	    if (playButton != null) {
   	    	playButton.setVisibility(active ? View.GONE : View.VISIBLE);
   	    }
   	    if (pauseButton == null)
	    	pauseButton = ((ImageButton) findViewById(R.id.pause));
        if (pauseButton != null) {
        	pauseButton.setVisibility(active ? View.VISIBLE : View.GONE);
	    }
	}

	private void applyToolbarColor(int swatchColor) {
		// -1 means the colour is taken from the toolbar theme attribute; if the theme has none,
		// primaryColor keeps its previous value.
		if (swatchColor == -1) {
			int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				primaryColor = ThemeUtils.getColor(ThemeUtils.getThemeStyle(this, toolbarTheme));
			}
		} else {
			primaryColor = swatchColor;
		}
		secondaryColor = primaryColor;

		int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			secondaryColor = ThemeUtils.getAccentColor(ThemeUtils.getThemeStyle(this, toolbarTheme), primaryColor);
		}
		ImageView iv;
		// The play, pause and stop icons are tinted with SRC_IN, and the title and time text take
		// the same colour.
		iv = (ImageView) findViewById(R.id.play);
		if (iv != null)
			iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		iv = (ImageView) findViewById(R.id.pause);
		if (iv != null)
			iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		TextView tv = (TextView) findViewById(R.id.track_title);
		if (tv != null)
			tv.setTextColor(primaryColor);
		tv = (TextView) findViewById(R.id.time_current);
		if (tv != null)
			tv.setTextColor(primaryColor);

		iv = (ImageView) findViewById(R.id.stop);
		if (iv != null)
			iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
	}

	private void setTrackTitle(String title) {
		// statusText is updated even when the view cannot be found, so the text is still saved
		// across rotation.
		statusText = title;
		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(title);
	}

    private void setTimeText(String text) {
		if (timeView == null)
    		timeView = (TextView) findViewById(R.id.time_current);
		if (timeView != null)
			timeView.setText(text);
    }

	private void startBlinking() {
		if (blinker != null) {
			blinker.start();
		}
	}

	private void stopBlinking() {
		// Forces the time view visible, so stopping mid-cycle never leaves it hidden. Nothing
		// happens until the time view has been looked up.
		if (blinker != null && timeView != null) {
			blinker.stop();
			timeView.setVisibility(View.VISIBLE);
		}
	}

	private void resetPosition() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setTimeText("0:00");
	}

	private void updatePlaybackUi() {
		// Runs only when the service holds this playlist. The title is re-read only when
		// trackTitleView is null, which is the case after onStop() or playTrack() has cleared it,
		// so a title set by a broadcast is otherwise left alone.
		if (audioService != null && isPlayingThisPlaylist()) {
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
				// The pending copy is removed before posting, so only one one-second chain runs.
				// The chain starts only when timeView is known.
				if (audioService.isPlaying() && timeView != null) {
					timeView.removeCallbacks(positionUpdater);
					timeView.postDelayed(positionUpdater, 1000L);
				}
			} else {
				setTimeText("0:00");
			}
			// The controls follow isPlaying(), so a paused or stopped service shows the play
			// button.
			updateControls(audioService.isPlaying());
		}
	}

    @Override
    protected void onStart() {
        super.onStart();

		playerType = PodcastPreferences.getDefaultPlayMode(this);

	    // Bind to service if required
        if (!serviceBound && !serviceBinding) {
        	// serviceBinding is set before bindService(), so a second onStart() before the
        	// connection arrives does not bind again.
        	serviceBinding = true;
	        Intent bindIntent = new Intent(
	        		"net.mivorio.dev622020.app687577.audio.action.START", null, this, AudioService.class);
	        bindIntent.putExtra("net.mivorio.dev622020.app687577.extra.PLAYER_TYPE", 3);
	        bindService(bindIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

	    // Each receiver is created and registered only if absent, so a repeated onStart() without
	    // an onStop() in between does not register it twice.
	    if (audioServiceReceiver == null) {
	    	IntentFilter filter = new IntentFilter(
	    			"net.mivorio.dev622020.app687577.broadcast.STATE_CHANGED");
	    	filter.addAction("net.mivorio.dev622020.app687577.broadcast.NOW_PLAYING_TEXT_CHANGED");
	        filter.addAction("net.mivorio.dev622020.app687577.broadcast.POSITION_CHANGED");
	        filter.addAction("net.mivorio.dev622020.app687577.broadcast.TRACK_CHANGED");
	        filter.addAction("net.mivorio.dev622020.app687577.broadcast.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
    		audioServiceReceiver = new AudioServiceReceiver();
	    	if (audioServiceReceiver != null)
	    		registerReceiver(audioServiceReceiver, filter);
	    }

	    if (ringtoneReceiver == null) {
	    	IntentFilter filter = new IntentFilter(
	    			"net.mivorio.dev622020.app687577.SetRingtoneService.RINGTONE_SET");
	    	filter.addAction("net.mivorio.dev622020.app687577.SetRingtoneService.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
	        ringtoneReceiver = new SetRingtoneReceiver();
	    	if (ringtoneReceiver != null)
	    		registerReceiver(ringtoneReceiver, filter);
	    }

	    if (playlistReceiver == null) {
	    	IntentFilter filter = new IntentFilter(
	    			"net.mivorio.dev622020.app687577.Radio192017.PlaylistManager.broadcast.PLAYLIST_LOADED");
	    	filter.addAction("net.mivorio.dev622020.app687577.Radio192017.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	    	filter.addAction("net.mivorio.dev622020.app687577.Radio192017.PlaylistManager.broadcast.PLAYLIST_SAVED");
	    	filter.addAction("net.mivorio.dev622020.app687577.Radio192017.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	    	filter.addAction("net.mivorio.dev622020.app687577.Radio192017.PlaylistManager.broadcast.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
	        playlistReceiver = new PlaylistManagerReceiver();
	        if (playlistReceiver != null)
	        	registerReceiver(playlistReceiver, filter);
	    }

	    // The UI is refreshed at once with any existing service reference, before the new
	    // connection is reported.
	    updatePlaybackUi();
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		// Shuffle items leave handled false, so the superclass also sees them. Repeat items report
		// handled only when a playlist exists.
		switch (item.getItemId()) {
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		case R.id.shuffle_mode_off:
			handled = false;
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.shuffle_mode_on:
			handled = false;
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		case R.id.repeat_mode_off:
			handled = false;
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_all:
			handled = false;
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			handled = false;
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		case R.id.share:
			// The share text comes from the service's now-playing text and shareable URI when the
			// service has a track. Otherwise it comes from the playlist's current item, or else
			// the listening_to string with the theme's display name. The no_track text is never
			// shared.
			handled = true;
			String nowPlaying = "";
			if (audioService != null && audioService.hasTrack()) {
				String trackTitle = audioService.getNowPlayingText();
				if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
					nowPlaying = getString(R.string.listening_to, trackTitle);

				AudioItem item1 = audioService.getCurrentItem();
				if (item1 != null && item1.hasShareableUri()) {
					if (nowPlaying.length() > 0)
						nowPlaying += " ";
					nowPlaying += item1.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				nowPlaying = getNowPlayingText(playlist.getCurrentItem());
			}
			if (nowPlaying.length() == 0)
				nowPlaying = getString(R.string.listening_to, ThemeColors.getDisplayName(this, themeColor));
			Intent sendIntent = new Intent();
			sendIntent.setAction(Intent.ACTION_SEND);
			sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
			sendIntent.setType("text/plain");
			startActivity(sendIntent);
			break;
		case R.id.refresh:
			// The visible row is saved before expanding so refreshList() can scroll back to it.
			savePosition();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;
		case R.id.stop:
			if (audioService != null) {
				Intent stopIntent = new Intent(
						audioService.getStopAction(), null,
						this, audioService.getClass());
				startService(stopIntent);
			}
			handled = true;
			break;
		default:
			break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// The share item is shown as an action with its icon, or removed when showShareAction is
		// off.
		if (showShareAction) {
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

		// The refresh item is kept only when needRefreshAction is set, which onCreate() derives
		// from the playlist being expandable. A refresh requested before the menu existed starts
		// animating now.
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshAnimating)
				startRefreshAnimation();
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A running lookup is cancelled here, and the item is cleared.
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		trackInfoItem = null;
		audioService = null;
	}

	@Override
	protected void onStop() {
		super.onStop();
		// The playlist is saved only when it is expandable and the manager is not already saving
		// or expanding.
		if (playlistExpandable && !Radio192017_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// Unbinds when connected or still binding, and clears both flags so onStart() binds again.
		if (serviceBound || serviceBinding) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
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
		// Dropping the cached views makes updatePlaybackUi() re-read the title, and setTimeText()
		// look its view up again after a restart.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
		// onServiceConnected() starts the blinking again after onStart() rebinds, if still paused.
		if (blinker != null) {
			blinker.stop();
		}
		if (timeView != null) {
			timeView.removeCallbacks(positionUpdater);
			timeView.setVisibility(View.VISIBLE);
		}
	}

    @Override
    protected void onResume() {
        super.onResume();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio192017_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainedInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// On return, an expandable playlist whose manager status is EXPANDED is expanded again,
		// and one whose status is SAVED is reloaded with a one-day max age. Other statuses leave
		// the playlist alone.
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Radio192017_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				// Saved playlist may be up to one day old
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Back from the system write-settings screen: with access granted, the saved request
		// continues at the storage permission step; otherwise the pending values are dropped.
		if (requestCode == WRITE_SETTINGS_REQUEST) {
			if (canWriteSettings()) {
				// The user has given us access to write system settings
				if (pendingType != -1 && pendingTrack != -1) {
					setRingtoneWithPermission(pendingType, pendingTrack);
				}
			} else {
				pendingType = -1;
				pendingTrack = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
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
	protected boolean isParentReachable() {
		return activityHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected void onToolbarSwatchReady(int mutedSwatchRgb, int swatchRgba) {
		// -1 means no muted swatch, and the controls background stays as it was. swatchRgba is
		// passed on, and a -1 there falls back to the theme colour.
		if (mutedSwatchRgb != -1) {
			toolbarColor = mutedSwatchRgb;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null)
				layout.setBackgroundColor(toolbarColor);
		}
		applyToolbarColor(swatchRgba);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onClick(View v) {
    	if (v == null)
			return;
        int id = v.getId();
        if (id == R.id.play) {
        	// Play gives the service this playlist and starts it at the current index, or at 0
        	// without a playlist. Nothing happens while audioService is null.
        	if (audioService != null) {
        		audioService.setPlaylist(playlist);
    			audioService.playerType = 3;

				Intent startIntent = new Intent(
						audioService.getPlayAction(), null,
						this, audioService.getClass());
    			int position = playlist != null ? playlist.getCurrentIndex() : 0;
				startIntent.putExtra("net.mivorio.dev622020.app687577.extra.TRACK_INDEX", position);
				startIntent.putExtra("net.mivorio.dev622020.app687577.extra.PLAYER_TYPE", 3);
				startService(startIntent);

				getEventName();
				getActivityTitleForAnalytics();
        	}
    	} else if (id == R.id.pause) {
    		if (audioService != null) {
				Intent pauseIntent = new Intent(
						audioService.getPauseAction(), null,
						this, audioService.getClass());
	    		startService(pauseIntent);
        	}
    	} else if (id == R.id.stop) {
    		if (audioService != null) {
				Intent stopIntent = new Intent(
						audioService.getStopAction(), null,
						this, audioService.getClass());
	    		startService(stopIntent);
        	}
    	} else if (id == R.id.prev) {
    		// When the service plays this playlist, prev and next go to the service. Otherwise
    		// only the local selection moves and the list is rebound, without starting playback.
    		if (isPlayingThisPlaylist()) {
				Intent prevIntent = new Intent(
						audioService.getPrevAction(), null,
						this, audioService.getClass());
	    		startService(prevIntent);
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
		} else if (id == R.id.next) {
	    	if (isPlayingThisPlaylist()) {
				Intent nextIntent = new Intent(
						audioService.getNextAction(), null,
						this, audioService.getClass());
	    		startService(nextIntent);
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
		} else if (id == R.id.indicator_shuffle) {
        	// Shuffle toggles between SEQUENTIAL and SHUFFLE, based on the mode getShuffleMode()
        	// reports.
        	if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        	} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        	}
		} else if (id == R.id.indicator_repeat) {
	    	// Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF. A missing
	    	// playlist or mode counts as OFF.
	    	Playlist.RepeatMode savedRepeat = playlist != null && playlist.repeatMode != null
	    			? playlist.repeatMode : Playlist.RepeatMode.OFF;

        	switch (savedRepeat) {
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
	protected void onPause() {
		super.onPause();
		// The first fully visible row and the playback state are saved every time the activity
		// pauses.
		savePosition();
		retainedInstance = false;
	}

    private void startRefreshAnimation() {
    	// Without a menu item yet, only the request is recorded; onCreateOptionsMenu() calls back
    	// here once the item exists.
    	if (refreshItem != null) {
    		MenuItemCompat.expandActionView(refreshItem);
    		refreshAnimating = false;
    	} else
			refreshAnimating = true;
    }

    private void stopRefreshAnimation() {
    	if (refreshItem != null) {
    		MenuItemCompat.collapseActionView(refreshItem);
    	}
		refreshAnimating = false;
    }

	private void playTrack(int pos) {
		if (playlist != null) {
			// The index is set before the check, so the selection moves even when playback cannot
			// start. Playback starts only when the adapter has an item at that position and
			// audioService is set.
			playlist.setCurrentIndex(pos);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if ((adapter != null ? (AudioItem) adapter.getItem(pos) : null) != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			Intent startIntent = new Intent(
					audioService.getPlayAction(), null,
					this, audioService.getClass());
			startIntent.putExtra("net.mivorio.dev622020.app687577.extra.TRACK_INDEX", pos);
			startService(startIntent);
			// Clearing the cached title view makes updatePlaybackUi() pull the new now-playing
			// text. When the connection is not marked bound, the same start intent is used to
			// bind.
			trackTitleView = null;
			if (!serviceBound) {
				serviceBinding = true;
				bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
			} else {
				updatePlaybackUi();
			}
		}
	}

	private void refreshList() {
		if (recyclerView != null) {
			// The adapter is created once; later calls only pass it the new playlist.
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio192017));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				// Scrolls to the listIndex saved by savePosition(), or to row 0 when none was
				// saved.
				int index = preferences.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(index);
				}
			}
			if (refreshPending && playlist != null && audioService != null) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrack(0);
				}
				refreshPending = false;
			}
		}
	}

	private Playlist.ShuffleMode getShuffleMode() {
		// The activity's playlist takes priority, then the service, then SEQUENTIAL.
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

	private void savePosition() {
		if (layoutManager != null) {
			// A result of -1 (no row fully visible) is stored as 0. The playback state's name and
			// the current index are stored next to it in the activity's private preferences.
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == -1)
				position = 0;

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

	private boolean isPlayingThisPlaylist() {
		// True only when audioService is set, a playlist exists and the service's playlist is the
		// same playlist.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private boolean canWriteSettings() {
		// Below API 23 (M) there is no separate write-settings permission, so access is assumed.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	private String getTypeName(int type) {
		String result;
		// Maps a RingtoneManager type to its display name, and any other value throws
		// IllegalArgumentException. setRingtone() passes only these three types.
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				result = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				result = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				result = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return result;
	}

	private boolean hasTelephony() {
		// A missing TelephonyManager is treated as a phone; otherwise any phone type other than
		// NONE counts.
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

    private static String getEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	private void expandPlaylist() {
		// Registers a playlist built from the expander settings as the manager's current one, then
		// asks the manager to expand the resource arrays and save the result to the JSON file. The
		// receiver stops the animation started here on PLAYLIST_EXPANDED or on an ERROR with
		// ERROR_EXPANDING.
		Intent intent = new Intent(
			"net.mivorio.dev622020.app687577.Radio192017.PlaylistManager.action.EXPAND", null,
			getApplicationContext(), Radio192017_PlaylistManager.class);
		Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
		pe.path = "Radio192017/radio_playlist_687577_622020_192017";
		pe.expandMode = Playlist.ExpandMode.AUTOMATIC;
		pe.shuffleMode = getShuffleMode();
		pe.repeatMode = Playlist.RepeatMode.OFF;
		pe.ownerClassName = getClass().getName();
		Radio192017_PlaylistManager.setCurrentPlaylist(pe.build());
		intent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.FILES_RES_ID", R.array.Radio192017_track_files);
		intent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio192017_track_titles);
		intent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio192017_track_descriptions);
		intent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio192017_track_types);
		intent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.FILENAME", "Radio192017_playlist.json");
		intent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);
		startRefreshAnimation();
	}

	private void savePlaylist() {
		Intent intent = new Intent(
				"net.mivorio.dev622020.app687577.Radio192017.PlaylistManager.action.SAVE", null,
				this, Radio192017_PlaylistManager.class);
		intent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.FILENAME", "Radio192017_playlist.json");
    	// The playlist is handed to the manager through its static setter before the SAVE intent
    	// is started.
    	Radio192017_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
}
