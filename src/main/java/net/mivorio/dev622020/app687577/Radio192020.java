/*
 * Shows a fixed radio station playlist in a RecyclerView and controls playback by binding to
 * AudioService and sending it play, pause, stop, previous and next intents. The playlist is either
 * built at once from resource arrays or, when it is expandable, requested from
 * Radio192020_PlaylistManager through LOAD, EXPAND and SAVE intents. Those results come back as
 * broadcasts to PlaylistManagerReceiver, which replaces the shared playlist field and hands it to
 * the service. AudioServiceReceiver turns player state, position and now-playing broadcasts into
 * the control bar: the title, the elapsed time, which of play or pause is visible, and a blinking
 * time while paused. onStart binds and registers the receivers and onStop undoes both, so the UI
 * only gets broadcasts while the activity is started. Context menu entries, permission round trips
 * and the legacy showDialog track-info dialogs cover setting sounds, sharing, cache downloads and
 * Shoutcast or metadata lookups.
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
 * An activity that lets the user listen to an online radio station or music stream.
 */
public class Radio192020 extends MivorioActivity
	implements
	View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener
{

	/**
	 * Dialog ids passed to showDialog; onCreateDialog builds and onPrepareDialog fills the dialog
	 * for each. TRACK_INFO shows the fetched details, while GETTING_TRACK_INFO is the
	 * indeterminate progress dialog whose preparation actually starts the lookup.
	 */
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_GETTING_TRACK_INFO = 3;

	// Context menu groups.
	private static final int GROUP_SET_AS_RINGTONE = 1;
	/**
	 * Each group id picks a branch in onContextItemSelected, while the item id of the same entry
	 * carries the playlist position, so one group serves every row.
	 */
	private static final int GROUP_SET_AS_NOTIFICATION = 2;
	private static final int GROUP_SET_AS_ALARM = 3;
	private static final int GROUP_SHARE = 4;
	private static final int GROUP_TRACK_INFO = 6;
	/**
	 * DOWNLOAD asks the cache service to download with autoplay set, and DOWNLOAD_ONLY downloads
	 * without it; both skip live streams and items that are not downloadable.
	 */
	private static final int GROUP_DOWNLOAD = 11;
	private static final int GROUP_DOWNLOAD_ONLY = 12;
	private static final int GROUP_CANCEL_DOWNLOAD = 13;
	private static final int GROUP_PLAY_NOW = 14;
	private static final int GROUP_STREAM_NOW = 15;
	private static final int GROUP_PAUSE_AUDIO = 16;
	private static final int GROUP_STOP_AUDIO = 17;
	private static final int GROUP_RESET_PROGRESS = 18;
	private static final int GROUP_REMOVE_DOWNLOAD = 19;

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) { }

	}

	/**
	 * Turns AudioService broadcasts into control bar updates, but only while isPlaybackActive()
	 * holds, that is, while the service plays this activity's playlist. Broadcasts about any other
	 * playlist are dropped, so they cannot overwrite this screen's title or time.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (isPlaybackActive()) {
				if ("net.mivorio.dev622020.app687577.broadcast.STATE_CHANGED".equals(action)) {
					String playerState = intent.getStringExtra("net.mivorio.dev622020.app687577.extra.STATE");
					intent.getIntExtra("net.mivorio.dev622020.app687577.extra.PLAYER_TYPE", 0);
					// Enum.valueOf throws IllegalArgumentException when the extra is not a
					// constant name and NullPointerException when the extra is missing, so the
					// service must send a PlaybackState name.
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(playerState);
					switch (state) {
						// Preparing shows the pause button straight away, takes the title from the
						// service and resets the seek bar and time to zero for the coming track.
						case Preparing: {
							if (audioService != null) {
								setTrackTitle(audioService.getNowPlayingText());
							}
							updatePlayPauseButtons(true);
							stopBlinking();
							if (seekBar != null) { seekBar.setProgress(0); }
							setTimeText("0:00");
							break;
						}
						// The title is cleared on stop unless it already shows the no_track
						// placeholder, which is left in place; the NOW_PLAYING_TEXT_CHANGED branch
						// follows the same rule.
						case Stopped: {
							resetProgress();
							updatePlayPauseButtons(false);
							stopBlinking();
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
							break;
						}
						// updateNowPlayingUi reads the current position and restarts the
						// once-a-second progressUpdater.
						case Playing: {
							updateNowPlayingUi();
							updatePlayPauseButtons(true);
							stopBlinking();
							break;
						}
						// A paused player leaves the play button visible and makes the elapsed
						// time blink until the next state change calls stopBlinking().
						case Paused: {
							updatePlayPauseButtons(false);
							startBlinking();
							break;
						}
						default:
							break;
					}
					// After every state change all rows are rebound, so rows whose look depends on
					// playback state are rebuilt. recyclerView is set in onCreate before any
					// receiver is registered.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) { adapter.notifyDataSetChanged(); }
				} else
				if ("net.mivorio.dev622020.app687577.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						// The position is passed unchanged to both the seek bar and
						// TimeFormatter.format, so both work in the same units; without a seek bar
						// only the time text changes.
						int position = intent.getIntExtra("net.mivorio.dev622020.app687577.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					} else {
						int position = intent.getIntExtra("net.mivorio.dev622020.app687577.extra.SEEK_POSITION", 0);
						setTimeText(TimeFormatter.format(position));
					}
				} else
				if ("net.mivorio.dev622020.app687577.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String nowPlayingText = intent.getStringExtra("net.mivorio.dev622020.app687577.extra.NOW_PLAYING_TEXT");
					// A missing or empty text shows the no_track placeholder. Otherwise, if the
					// player is stopped and the title is not the placeholder, the text is blanked
					// so a stopped player never shows a stale track name.
					if (nowPlayingText == null || nowPlayingText.length() == 0) {
						nowPlayingText = Radio192020.this.getString(R.string.no_track);
					} else
					if (audioService != null
					&& audioService.getState() == AudioService.PlaybackState.Stopped
					&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
						nowPlayingText = "";
					}
					setTrackTitle(nowPlayingText);
				} else
				if ("net.mivorio.dev622020.app687577.broadcast.TRACK_CHANGED".equals(action)) {
					// Nothing to do when the track changes.
				} else
				if ("net.mivorio.dev622020.app687577.broadcast.ERROR".equals(action)) {
					// An error message replaces the title; a broadcast without a message leaves
					// the title as it was.
					String errorMsg = intent.getStringExtra("net.mivorio.dev622020.app687577.extra.ERROR_MESSAGE");
					if (errorMsg != null) {
						setTrackTitle(errorMsg);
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

	/**
	 * Handles the results of the LOAD, EXPAND and SAVE requests sent to
	 * Radio192020_PlaylistManager. LOADED and EXPANDED both adopt
	 * Radio192020_PlaylistManager.getCurrentPlaylist() as the new playlist, keeping the repeat
	 * mode of the old one and the stored shuffle mode.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("net.mivorio.dev622020.app687577.Radio192020.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Worked out before the playlist field is replaced: true when the service has no
				// playlist or is on this one. Testing after the swap would compare against the
				// newly loaded object instead.
				boolean updatePlayerPlaylist = audioService != null && (audioService.getPlaylist() == null
					|| audioService.getPlaylist().isSamePlaylist(playlist));
				// The repeat mode is carried over from the previous playlist, OFF when there was
				// none; the shuffle mode comes from preferences through getPlaylistMode().
				Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				Playlist loaded = Radio192020_PlaylistManager.getCurrentPlaylist();
				if (loaded != null) {
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// updateServicePlaylist moves the service's current track index onto the new
					// object first, so the player keeps its place; the loaded playlist is then
					// shown and written back to the playlist file.
					updateServicePlaylist(playlist);
					refreshPlaylistView();
					savePlaylistFile();
					// A service that was empty or on this playlist is switched to the new object,
					// so later broadcasts and isPlaybackActive() refer to it.
					if (updatePlayerPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updateNowPlayingUi();
					// updateNowPlayingUi does not start blinking, so a paused player has to
					// restart it after the swap.
					if (audioService != null && isPlaybackActive()
					&& audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}

			} else
			if ("net.mivorio.dev622020.app687577.Radio192020.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// When no saved playlist could be loaded, expandPlaylist builds it from the
				// resource arrays and shows the refresh spinner until EXPANDED or an expansion
				// error arrives.
				expandPlaylist();
			} else
			if ("net.mivorio.dev622020.app687577.Radio192020.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same swap as for LOADED but without savePlaylistFile, since expandPlaylist sends
				// SAVE_AFTER_EXPANDING with the request.
				boolean updatePlayerPlaylist = audioService != null && (audioService.getPlaylist() == null
					|| audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				Playlist loaded = Radio192020_PlaylistManager.getCurrentPlaylist();
				if (loaded != null) {
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					updateServicePlaylist(playlist);
					refreshPlaylistView();
					if (updatePlayerPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// The spinner stops whether or not the manager returned a playlist.
				stopRefreshSpinner();
			} else
			if ("net.mivorio.dev622020.app687577.Radio192020.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else
			if ("net.mivorio.dev622020.app687577.Radio192020.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status extra holds a PlaylistStatus name; valueOf throws for any other
				// string. Only ERROR_EXPANDING has an effect here.
				String error = intent.getStringExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.STATUS");
				if (error != null) {
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(error);
					switch (playlistStatus) {
						case ERROR_EXPANDING:
							// A playlist expansion error stops the refresh indicator.
							stopRefreshSpinner();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	////////////////////////////////////////////////////////////////////////////////////////////
	// Cache management

	final class CacheRefreshTask
		extends AsyncTask
	{
		/**
		 * doInBackground and onPostExecute read the playlist, both services and the list through
		 * this field, so it has to point at the activity before execute() is called.
		 */
		Radio192020 activity;

		@Override
		protected void onCancelled() { }

		/**
		 * Runs on a worker thread and brings the cache service's per-track state in line with the
		 * files on disk and with what the player is doing. It returns true when any row's state
		 * changed, so onPostExecute knows whether to redraw.
		 */
		@Override
		protected Object doInBackground(Object[] params) {
			boolean redraw = false;
			if (activity.playlist != null && activity.audioCacheService != null) {
				// doDelete decides whether a completed download may stay completed (its file must
				// also exist); doDownload lets QUEUED items start downloading.
				boolean doDelete = CachePreferences.isCacheEnabled();
				boolean doDownload = CachePreferences.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					// isActive is true only when the service plays this playlist. Otherwise
					// playingItem is AudioItem.empty(), so isSameAs compares each row against a
					// placeholder instead of null.
					boolean isActive = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem playingItem = isActive ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					// The loop checks isCancelled() on every row, so the cancel(true) in onStop
					// ends it between items.
					for (int i = 0; i < count && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean isPlaying = item.isSameAs(playingItem);
							if (activity.audioCacheService.contains(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								// Example: a track marked completed whose cached file was deleted
								// has cachedFileExists false, so it is marked not completed and
								// redraw becomes true. With caching disabled, doDelete is false
								// and the flag is cleared even if the file still exists.
								if (cacheItem.completed && !(doDelete && activity.cachedFileExists(uri))) {
									activity.audioCacheService.setCompleted(uri, false);
									redraw = true;
								}
								CacheItem.CacheState currentState = cacheItem.state;
								// Queued tracks start downloading only when auto download is on,
								// the item is downloadable and it is not a live stream; the
								// arguments match the DOWNLOAD_ONLY menu entry.
								if (doDownload && currentState == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.source.isLiveStream()) {
										activity.audioCacheService.download(item.uri, false, false);
									}
								} else
								if (currentState == CacheItem.CacheState.PLAYING
								|| currentState == CacheItem.CacheState.STREAMING) {
									// A track the service no longer plays is no longer active.
									if (!isActive || !isPlaying) {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
										redraw = true;
									}
								}
							}

							// The row the player is on gets STREAMING, PLAYING or PAUSED from the
							// live player, overriding what the cache recorded. This runs outside
							// the contains() check, so setStatus is called even for URIs the cache
							// has no entry for.
							if (isActive && isPlaying) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
										redraw = true;
									} else {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
										redraw = true;
									}
								} else
								if (activity.audioService.isPaused()) {
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									redraw = true;
								}
							}
						}
					}
				} else {
					// Without a bound player there is no playing state to reconcile, so only the
					// completed flags are checked against the files.
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (activity.audioCacheService.contains(uri)
								&& activity.audioCacheService.getItem(uri).completed
								&& !(doDelete && activity.cachedFileExists(uri))) {
								activity.audioCacheService.setCompleted(uri, false);
								redraw = true;
							}
						}
					}
				}
			} else {
				if (activity.playlist != null) {
					AudioCacheService audioCacheService = activity.audioCacheService;
				}
			}
			// The boxed result is cast back in onPostExecute, which runs on the UI thread.
			return new Boolean(redraw);
		}

		@Override
		protected void onPostExecute(Object result) {
			Boolean needsRedraw = (Boolean)result;
			// A cancelled task does not redraw, and an unchanged cache needs no redraw either.
			if (!isCancelled() && needsRedraw.booleanValue()) {
				RecyclerView recyclerView = activity.recyclerView;
				if (recyclerView != null) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

	}

	private static boolean firstStart = true;
	/**
	 * Static, so every instance of this activity shares one helper; isParentReachable() asks it
	 * about the parent screen.
	 */
	private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();

	private int toolbarColor;
	/**
	 * The text last put in the title view, kept even when the view is missing so
	 * onSaveInstanceState can store it and onCreate restore it.
	 */
	private String statusText;
	private AudioService audioService;
	/**
	 * Non-null while registered; onStart creates and registers it once and onStop unregisters and
	 * nulls it, so registration stays paired.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheServiceBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private CacheRefreshTask cacheRefreshTask;
	private View trackInfoView;
	int trackInfoScrollY;
	/**
	 * Texts shown in the track-info dialog. setShoutcastTrackInfo fills them, onPrepareDialog
	 * shows each one that is non-empty, and onSaveInstanceState keeps them so a recreated dialog
	 * shows the same details.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose details are being fetched; non-null means a lookup is pending. It is saved as
	 * a parcelable so that after recreation the progress dialog's onPrepareDialog starts the
	 * lookup again.
	 */
	AudioItem trackInfoItem;
	/**
	 * The running lookup, cancelled by the progress dialog's cancel button and by onDestroy, and
	 * cleared once a result is shown.
	 */
	Cancellable trackInfoTask;
	/**
	 * Compared with a live stream's URI by isNewLastBadHtml; a stream whose URI equals it gets
	 * empty Shoutcast info without a new lookup. It is saved under the LastBad7Html key.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the track resources must be expanded by the playlist manager. It decides between
	 * loading and building the playlist directly, and only expandable playlists are saved in
	 * onStop and reloaded in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * A request to start the first track once both the playlist and the service are ready;
	 * onServiceConnected and refreshPlaylistView each honour it and clear it. onCreate resets it
	 * to false.
	 */
	private boolean pendingTrackStart;
	/**
	 * Set when a configuration change retains the instance and cleared in onPause.
	 */
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * The refresh action whose expanded view is the spinner; it is null before the options menu
	 * exists and when the menu has no refresh item.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a spinner start requested before the menu existed; onCreateOptionsMenu replays it,
	 * and it is saved across recreation.
	 */
	private boolean startProgressPending;
	/**
	 * Whether the refresh item stays in the options menu; it is set for expandable playlists.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the track-info dialog is up; the OK button and cancelling clear it, and
	 * onPrepareDialog only fills the views while it is set.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	private CacheLoader cacheLoader;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * -1 means not yet resolved; onCreate fills it from ThemeColors, and sharing uses it for the
	 * fallback display name.
	 */
	int themeColorIndex = -1;
	/**
	 * The pending sound type (1 ringtone, 2 notification, 3 alarm) and, in pendingPermissionGroup,
	 * the playlist position, kept across the permission and write-settings round trips. -1 in
	 * either means nothing is pending.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingPermissionGroup = -1;
	/**
	 * Read from PodcastPreferences each time the activity starts.
	 */
	private PlayerType playbackMode = PlayerType.STREAM;

	private Toast toast = null;
	/**
	 * Starting values, overwritten by applyToolbarColor, which onCreate calls.
	 */
	private int defaultColor = -536870913;
	private int themeColor = -536870913;
	/**
	 * serviceBound is set once connected and serviceBinding once a bind was asked for. onStart
	 * binds only when both are false and onStop unbinds when either is true, so every bindService
	 * is matched by one unbindService.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;

	/**
	 * These flags gate both adding the context menu entries and acting on them; with these values
	 * only sharing and track info are offered.
	 */
	private boolean ringtoneOptionEnabled = false;
	private boolean notificationOptionEnabled = false;
	private boolean alarmOptionEnabled = false;
	private boolean shareOptionEnabled = true;
	private boolean shareActionVisible = true;

	/**
	 * Flipped on every blink tick, so the time alternates between shown and hidden.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created with the activity on the main thread; lookup callbacks post dialog work through it
	 * so that the work runs on the UI thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation recorded in onCreate.
	 */
	private int lastRotation = -1;

	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder is the app's ServiceBinder, which holds a reference to the service
			// instance.
			audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
			serviceBound = true;
			updateNowPlayingUi();
			if (audioService != null && isPlaybackActive()
			&& audioService.getState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}
			// Reconciles the two playlists. If the service has none or an empty one, it gets this
			// playlist without autoplay. If it already plays the same playlist, this activity
			// adopts the service's object, so the current index and state are shared with the
			// player and the adapter is rebound to it. A different playlist in the service is left
			// alone.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				} else {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				// A start deferred until the service was connected.
				if (pendingTrackStart) {
					playTrackAt(0);
					pendingTrackStart = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its reference, which onDestroy drops.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
			cacheServiceBound = true;
			// Once connected, the cache service is given the name of this activity's cache file to
			// queue.
			audioCacheService.queueFile("Radio192020_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			cacheLoader = null;
		}
	};

	/**
	 * Each tick toggles the elapsed time between visible and invisible; stopBlinking stops the
	 * timer and makes the text visible again so it is never left hidden.
	 */
	private RepeatingTask blinkTimer = new RepeatingTask(new Runnable() {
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
	 * Shows the player's position once a second while the service is playing, by posting itself
	 * again with a 1000 ms delay; once playback stops it does not repost, which ends the loop. A
	 * position of -1 shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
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
						seekBar.postDelayed(this, 1000);
					}
				} else {
					int position = audioService.getPosition();
					if (position != -1) {
						setTimeText(TimeFormatter.format(position));
					} else {
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						currentTimeView.postDelayed(this, 1000);
					}
				}
			}
		}
	};

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	private static String getAnalyticsEventName() {
		// Gives "radio_event".
		return "Radio".toLowerCase() + "_event";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio192020_activity_title);
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		// Asks the shared helper with the "material" key.
		return activityHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * A primary color of -1 means no swatch color, so the controls keep their background; the text
	 * colors are applied either way.
	 */
	@Override
	protected void onToolbarSwatchReady(int primaryColor, int textColor) {
		if (primaryColor != -1) {
			toolbarColor = primaryColor;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColor(textColor);
	}

	/**
	 * With -1 the text color comes from the theme's toolbar_theme attribute, otherwise the given
	 * color is used; themeColor takes the theme's accent with that color as fallback. The play,
	 * pause and stop icons, the title and the time are then tinted with defaultColor.
	 */
	private void applyToolbarColor(int textColor) {
		if (textColor == -1) {
			int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (themeResId != 0) {
				defaultColor = ThemeUtils.getColor(ThemeUtils.getThemeStyle(this, themeResId));
			}
		} else {
			defaultColor = textColor;
		}
		themeColor = defaultColor;
		{
			int themeAttr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (themeAttr != 0) {
				themeColor = ThemeUtils.getAccentColor(ThemeUtils.getThemeStyle(this, themeAttr), defaultColor);
			}
		}

		ImageView playView = (ImageView)findViewById(R.id.play);
		if (playView != null) { playView.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN); }
		ImageView pauseView = (ImageView)findViewById(R.id.pause);
		if (pauseView != null) { pauseView.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN); }
		TextView trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null) { trackTitleView.setTextColor(defaultColor); }
		TextView currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null) { currentTimeView.setTextColor(defaultColor); }
		ImageView stopView = (ImageView)findViewById(R.id.stop);
		if (stopView != null) { stopView.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN); }
	}

	@Override
	protected boolean isToolbarEnabled() { return true; }

	@Override
	protected void onUserLeaveHint() { }

	/**
	 * Only expandable playlists are refreshed. An EXPANDED status triggers a fresh expansion,
	 * SAVED reloads the file with a 24-hour age limit, and any other status does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Radio192020_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	/**
	 * Binds AudioService with the START action and player type 3, and registers each receiver
	 * once; the null checks and onStop's matching cleanup keep registration paired with the start
	 * and stop of the activity.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		playbackMode = PodcastPreferences.getDefaultPlayMode(this);
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("net.mivorio.dev622020.app687577.audio.action.START", null, this, AudioService.class);
			intent.putExtra("net.mivorio.dev622020.app687577.extra.PLAYER_TYPE", 3);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			IntentFilter audioServiceFilter = new IntentFilter("net.mivorio.dev622020.app687577.broadcast.STATE_CHANGED");
			audioServiceFilter.addAction("net.mivorio.dev622020.app687577.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioServiceFilter.addAction("net.mivorio.dev622020.app687577.broadcast.POSITION_CHANGED");
			audioServiceFilter.addAction("net.mivorio.dev622020.app687577.broadcast.TRACK_CHANGED");
			audioServiceFilter.addAction("net.mivorio.dev622020.app687577.broadcast.ERROR");
			// With CATEGORY_DEFAULT in the filter, broadcasts that carry that category still
			// match; broadcasts without categories match either way.
			audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, audioServiceFilter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter("net.mivorio.dev622020.app687577.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("net.mivorio.dev622020.app687577.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, ringtoneFilter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter playlistFilter = new IntentFilter("net.mivorio.dev622020.app687577.Radio192020.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("net.mivorio.dev622020.app687577.Radio192020.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("net.mivorio.dev622020.app687577.Radio192020.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("net.mivorio.dev622020.app687577.Radio192020.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("net.mivorio.dev622020.app687577.Radio192020.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, playlistFilter);
			}
		}
		// With a service kept from an earlier bind this refreshes at once; on a first start
		// audioService is still null and onServiceConnected does the refresh.
		updateNowPlayingUi();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saves the scroll position, playback state and current track, which refreshPlaylistView
		// later uses to scroll back.
		savePlaylistPosition();
		retainingInstance = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// The playlist file is written only while the manager is not already saving or expanding,
		// so two writes do not overlap.
		if (playlistExpandable && !Radio192020_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylistFile();
		}
		if (cacheRefreshTask != null) {
			cacheRefreshTask.cancel(true);
			cacheRefreshTask = null;
		}
		if (serviceBound || serviceBinding) {
			unbindService(playerConnection);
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
		// The views are found again lazily by setTrackTitle and resetProgress, and
		// updateNowPlayingUi reloads the title when trackTitleView is null.
		trackTitleView = null;
		seekBar = null;
		// onServiceConnected starts the blink again after the rebind in onStart.
		if (blinkTimer != null) {
			blinkTimer.stop();
		}
		// Stops the progress loop and makes sure the time is not left hidden by a blink.
		if (currentTimeView != null) {
			currentTimeView.removeCallbacks(progressUpdater);
			currentTimeView.setVisibility(View.VISIBLE);
		}
		stopRefreshSpinner();
	}

	/**
	 * The legacy dialog API builds each id once here and calls onPrepareDialog on every
	 * showDialog; removeDialog discards a dialog so the next show builds a fresh one.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case DIALOG_TRACK_INFO: {
				LayoutInflater factory = LayoutInflater.from(this);
				// Kept so that onPrepareDialog and onSaveInstanceState can reach the dialog's
				// child views.
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);
				AlertDialog.Builder builder = new AlertDialog.Builder(this)
					.setCancelable(true)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					});
				dialog = builder.create();
				break;
			}
			case DIALOG_GETTING_TRACK_INFO: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling the progress dialog cancels the task reading the track info.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				break;
			}
			default: {
				dialog = super.onCreateDialog(id);
			}
		}
		return dialog;
	}


	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleText.setText(trackInfoTitle);
					} else {
						titleText.setText(getString(R.string.track_has_no_title));
					}
				}
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) { artistHeading.setVisibility(View.VISIBLE); }
					if (artistLine != null) { artistLine.setVisibility(View.VISIBLE); }
					if (artistText != null) { artistText.setText(trackInfoArtist); artistText.setVisibility(View.VISIBLE); }
				} else {
					if (artistHeading != null) { artistHeading.setVisibility(View.GONE); }
					if (artistLine != null) { artistLine.setVisibility(View.GONE); }
					if (artistText != null) { artistText.setVisibility(View.GONE); }
				}
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) { albumHeading.setVisibility(View.VISIBLE); }
					if (albumLine != null) { albumLine.setVisibility(View.VISIBLE); }
					if (albumText != null) { albumText.setText(trackInfoAlbum); albumText.setVisibility(View.VISIBLE); }
				} else {
					if (albumHeading != null) { albumHeading.setVisibility(View.GONE); }
					if (albumLine != null) { albumLine.setVisibility(View.GONE); }
					if (albumText != null) { albumText.setVisibility(View.GONE); }
				}
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) { yearHeading.setVisibility(View.VISIBLE); }
					if (yearLine != null) { yearLine.setVisibility(View.VISIBLE); }
					if (yearText != null) { yearText.setText(trackInfoYear); yearText.setVisibility(View.VISIBLE); }
				} else {
					if (yearHeading != null) { yearHeading.setVisibility(View.GONE); }
					if (yearLine != null) { yearLine.setVisibility(View.GONE); }
					if (yearText != null) { yearText.setVisibility(View.GONE); }
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) { shoutcastHeading.setVisibility(View.VISIBLE); }
					if (shoutcastLine != null) { shoutcastLine.setVisibility(View.VISIBLE); }
					if (shoutcastText != null) { shoutcastText.setText(trackInfoShoutcast); shoutcastText.setVisibility(View.VISIBLE); }
				} else {
					if (shoutcastHeading != null) { shoutcastHeading.setVisibility(View.GONE); }
					if (shoutcastLine != null) { shoutcastLine.setVisibility(View.GONE); }
					if (shoutcastText != null) { shoutcastText.setVisibility(View.GONE); }
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) { descriptionHeading.setVisibility(View.VISIBLE); }
					if (descriptionLine != null) { descriptionLine.setVisibility(View.VISIBLE); }
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it runs after the next layout, once the
							// description's height is known and the saved offset can be reached.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeading != null) { descriptionHeading.setVisibility(View.GONE); }
					if (descriptionLine != null) { descriptionLine.setVisibility(View.GONE); }
					if (descriptionText != null) { descriptionText.setVisibility(View.GONE); }
				}
			}
		} else
		if (id == DIALOG_GETTING_TRACK_INFO) {
			final AudioItem item = trackInfoItem;
			if (item != null) {
				// Live streams use a Shoutcast lookup unless the URI matches lastBadHtml, in which
				// case empty info is shown at once.
				if (item.source.isLiveStream()) {
					boolean isNewHtml = isNewLastBadHtml(item.uri);
					if (isNewHtml) {
						this.trackInfoItem = item;
						Radio192020_ShoutcastCallback infoCallback = new Radio192020_ShoutcastCallback(this, item);
						ShoutcastInfoTask infoTask = new ShoutcastInfoTask(infoCallback);
						trackInfoTask = infoTask;
						infoTask.execute(item.uri);
					} else {
						showTrackInfoDialog(item, ShoutcastInfo.empty());
					}
				} else {
					this.trackInfoItem = item;
					Radio192020_TrackInfoCallback infoCallback = new Radio192020_TrackInfoCallback(this, item);
					// Asset tracks are opened from the playlist folder: folder "songs" with URI
					// "one.mp3" gives "songs/one.mp3", and a null or empty folder uses the URI
					// alone.
					if (item.isAsset()) {
						AssetTrackInfoTask infoTask = new AssetTrackInfoTask(infoCallback);
						trackInfoTask = infoTask;
						try {
							String uri = item.uri;
							String folder = playlist != null ? playlist.folder : null;
							String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
							infoTask.execute(getAssets().openFd(path));
						} catch (IOException ie) {
							// When the asset cannot be opened, the pending lookup is dropped and
							// RefreshTrackInfoRunnable is posted for the item instead.
							ie.printStackTrace();
							trackInfoTask = null;
							this.trackInfoItem = null;
							if (handler != null) {
								handler.post(new RefreshTrackInfoRunnable(this, item));
							}
						}
					} else {
						// Other tracks are looked up by URI with RemoteTrackInfoTask.
						RemoteTrackInfoTask infoTask = new RemoteTrackInfoTask(infoCallback);
						trackInfoTask = infoTask;
						infoTask.execute(item.uri);
					}
				}
			} else {
				// Without an item there is nothing to fetch, so the progress dialog is removed with
				// a word that no info came.
				if (handler != null) {
					handler.post(new Radio192020_TrackInfoFailedRunnable(this));
				}
			}
		}
	}

	/** Ends the pending lookup (the track-info helpers call it once its result is in). */
	void removeHttpProxyConfigButton() {
		trackInfoTask = null;
		trackInfoItem = null;
	}

	/** The dialog about to be shown starts at its top. */
	void setTrackInfoView() {
		trackInfoScrollY = 0;
	}

	/** Nothing more to prepare before the dialog is shown. */
	void setupTrackInfoListButton() {
	}

	/**
	 * Clears the pending lookup, then posts to the main-thread handler so callers off the UI
	 * thread can use it. The order inside matters: the progress dialog goes, the fields are filled
	 * and showingTrackInfo is set before showDialog, because onPrepareDialog only fills the views
	 * while that flag is set.
	 */
	void showTrackInfoDialog(final AudioItem item, final ShoutcastInfo info) {
		trackInfoTask = null;
		trackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					setShoutcastTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewLastBadHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Non-empty info, tested by identity against ShoutcastInfo.empty(), adds the current song
	 * under the item title after a blank line and builds the Shoutcast block: online when status
	 * is non-zero, then listeners, peak, maximum and bitrate lines. Artist, album and year are
	 * cleared so those sections are hidden.
	 */
	private void setShoutcastTrackInfo(AudioItem item, ShoutcastInfo info) {
		if (info != null && info != ShoutcastInfo.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			if (info.getSongTitle().length() > 0) {
				trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
			} else {
				trackInfoTitle = item.title;
			}
			trackInfoShoutcast = new StringBuilder()
				.append(info.status != 0
					? getString(R.string.metadata_status_online)
					: getString(R.string.metadata_status_offline))
				.append(lineSeparator)
				.append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners))
				.append(lineSeparator)
				.append(getString(R.string.metadata_peak_listeners, info.peakListeners))
				.append(lineSeparator)
				.append(getString(R.string.metadata_max_listeners, info.maxListeners))
				.append(lineSeparator)
				.append(getString(R.string.metadata_bitrate, info.bitrate))
				.toString();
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
	 * True for a non-null URI that differs from lastBadHtml; a null URI gives false, and while
	 * lastBadHtml is null every other URI counts as new.
	 */
	private boolean isNewLastBadHtml(String uri) {
		return uri != null && !uri.equals(lastBadHtml);
	}

	/**
	 * False without a cache service or with a null or empty URI; otherwise it checks whether a
	 * file exists at the cache service's path for the URI.
	 */
	private boolean cachedFileExists(String uri) {
		return audioCacheService != null && uri != null && uri.length() > 0
			&& new File(audioCacheService.getPath(uri)).exists();
	}

	/**
	 * Cancels any running lookup and drops the service reference kept after disconnect.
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

	private static final String TYPE_TEXT_PLAIN = "text/plain";

	/**
	 * Only the three RingtoneManager types are labelled; callers here pass only those three, and
	 * any other value throws.
	 */
	private String getTypeLabel(int type) {
		String extra;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE: extra = getString(R.string.ringtone); break;
			case RingtoneManager.TYPE_NOTIFICATION: extra = getString(R.string.notification_sound); break;
			case RingtoneManager.TYPE_ALARM: extra = getString(R.string.alarm_sound); break;
			default: throw new IllegalArgumentException("Invalid type: " + type);
		}
		return extra;
	}

	private void setTrackTitle(String title) {
		// statusText is updated even when the view cannot be found, so the title survives
		// recreation.
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Checks in order: external storage mounted, a playlist, a valid index, not a live stream, and
	 * a phone for the ringtone type; each failure shows a toast. Otherwise SetRingtoneService
	 * receives the item, its folder and the type, and it reports back by broadcast.
	 */
	private void setAsRingtoneOfType(int position, int type) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
				if (item != null) {
					boolean validSupported = true;
					if (item.source.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)), Toast.LENGTH_LONG).show();
						validSupported = false;
					} else
					if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						validSupported = false;
					}
					if (validSupported) {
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
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The type 1, 2 or 3 doubles as the permission request code, so onRequestPermissionsResult can
	 * map it back, while the position waits in pendingPermissionGroup. With the permission already
	 * granted the sound is set at once and the pending values are cleared.
	 */
	private void requestRingtonePermission(int type, int position) {
		pendingPermissionRequest = type;
		pendingPermissionGroup = position;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// Uses pendingPermissionRequest, which still holds the type set
								// above because only the negative and cancel paths clear it.
								ActivityCompat.requestPermissions(Radio192020.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingPermissionRequest = -1;
								pendingPermissionGroup = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionRequest = -1;
						pendingPermissionGroup = -1;
					}
				});
			} else {
				// The request code comes back in onRequestPermissionsResult().
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			}
		} else {
			switch (type) {
				case 1: {
					setAsRingtoneOfType(position, RingtoneManager.TYPE_RINGTONE); break;
				} case 2: {
					setAsRingtoneOfType(position, RingtoneManager.TYPE_NOTIFICATION); break;
				} case 3: {
					setAsRingtoneOfType(position, RingtoneManager.TYPE_ALARM); break;
				} default: {
					break;
				}
			}
			pendingPermissionRequest = -1;
			pendingPermissionGroup = -1;
		}
	}

	private boolean canWriteSettings() {
		// Below API 23 there is no write-settings grant to check, so it gives true.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	/**
	 * Opens the system write-settings screen for this package with request code 50;
	 * onActivityResult resumes the request with the remembered type and position.
	 */
	private void requestWriteSettings(int type, int position) {
		pendingPermissionRequest = type;
		pendingPermissionGroup = position;
		showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:net.mivorio.dev622020.app687577"));
						startActivityForResult(intent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingPermissionRequest = -1;
						pendingPermissionGroup = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingPermissionRequest = -1;
				pendingPermissionGroup = -1;
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// When the grant was given, the flow continues to the storage permission step with the
		// remembered type and position; otherwise the pending request is dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingPermissionRequest != -1 && pendingPermissionGroup != -1) {
					requestRingtonePermission(pendingPermissionRequest, pendingPermissionGroup);
				}
			} else {
				pendingPermissionRequest = -1;
				pendingPermissionGroup = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private boolean hasPhoneService() {
		// A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE, as on a
		// device without telephony, gives false.
		TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	@Override
	public void onTrackClick(int position) {
		// Negative positions, which stand for no row, are ignored.
		if (position >= 0) {
			playTrackAt(position);
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
		}
	}

	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int position) {
		// An invalid position adds no entries. A valid row gets its title as header plus a
		// track-info entry, and the other entries follow the option flags; ringtone also needs a
		// phone.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneOptionEnabled && hasPhoneService()) { menu.add(GROUP_SET_AS_RINGTONE, position, 0, R.string.audio_context_menu_ringtone); }
			if (notificationOptionEnabled) { menu.add(GROUP_SET_AS_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound); }
			if (alarmOptionEnabled) { menu.add(GROUP_SET_AS_ALARM, position, 0, R.string.audio_context_menu_alarm_sound); }
			if (shareOptionEnabled) { menu.add(GROUP_SHARE, position, 0, R.string.audio_context_menu_share); }
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = false;
		// The item id holds the playlist position; -1 means no row, and super handles the item.
		int position = item.getItemId();
		if (position != -1) {
			switch (item.getGroupId()) {
				case GROUP_SET_AS_RINGTONE: {
					// Write settings are checked first and storage second. Disabled options are
					// still reported as handled, so they go no further.
					if (ringtoneOptionEnabled) {
						if (canWriteSettings()) {
							requestRingtonePermission(1, position);
						}
						else { requestWriteSettings(1, position); }
					}
					handled = true; break;
				}
				case GROUP_SET_AS_NOTIFICATION: {
					if (notificationOptionEnabled) {
						if (canWriteSettings()) {
							requestRingtonePermission(2, position);
						}
						else { requestWriteSettings(2, position); }
					}
					handled = true; break;
				}
				case GROUP_SET_AS_ALARM: {
					if (alarmOptionEnabled) {
						if (canWriteSettings()) {
							requestRingtonePermission(3, position);
						}
						else { requestWriteSettings(3, position); }
					}
					handled = true; break;
				}
				case GROUP_SHARE: {
					if (shareOptionEnabled) {
						Intent shareIntent = null;
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(position);
							if (audioItem != null) {
								// The share text is built from the row's title, artist, album,
								// year and shareable URI, with the app's display name as the
								// fallback when it comes out empty.
								String productName = buildNowPlayingText(audioItem);
								if (productName.length() == 0) {
									productName = getString(R.string.listening_to, ThemeColors.getDisplayName(this, themeColorIndex));
								}
								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType(TYPE_TEXT_PLAIN);
								shareIntent.putExtra(Intent.EXTRA_TEXT, productName);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (shareIntent != null) {
							startActivity(shareIntent);
						}
					}
					handled = true; break;
				}
				case GROUP_TRACK_INFO: {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							audioItem.source.isLiveStream();
							// The item is stashed for onPrepareDialog, which starts the lookup
							// when the progress dialog is shown.
							this.trackInfoItem = audioItem;
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
					handled = true; break;
				}
				case GROUP_DOWNLOAD: {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							if (audioItem.isDownloadable() && !audioItem.source.isLiveStream()) {
								AudioCacheService audioCacheService = this.audioCacheService;
								// With the cache service bound the download starts directly with
								// autoplay; otherwise an intent starts the service with the URI
								// and AUTOPLAY true.
								if (audioCacheService != null) {
									audioCacheService.download(audioItem.uri, false, true);
								} else {
									Intent download = new Intent("net.mivorio.dev622020.app687577.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
									download.putExtra("net.mivorio.dev622020.app687577.extra.FROM_URI", audioItem.uri);
									download.putExtra("net.mivorio.dev622020.app687577.extra.AUTOPLAY", true);
									startService(download);
								}
								getAnalyticsEventName();
								getActivityTitleForAnalytics();
							}
						}
					}
					handled = true; break;
				}
				case GROUP_DOWNLOAD_ONLY: {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							if (audioItem.isDownloadable() && !audioItem.source.isLiveStream()) {
								AudioCacheService audioCacheService = this.audioCacheService;
								if (audioCacheService != null) {
									audioCacheService.download(audioItem.uri, false, false);
								} else {
									Intent download = new Intent("net.mivorio.dev622020.app687577.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
									download.putExtra("net.mivorio.dev622020.app687577.extra.FROM_URI", audioItem.uri);
									download.putExtra("net.mivorio.dev622020.app687577.extra.AUTOPLAY", false);
									startService(download);
								}
							}
						}
					}
					handled = true; break;
				}
				case GROUP_CANCEL_DOWNLOAD: {
					if (playlist != null) {
						AudioCacheService audioCacheService = this.audioCacheService;
						if (audioCacheService != null) {
							AudioItem audioItem = playlist.getItem(position);
							if (audioItem != null) {
								audioCacheService.cancelDownload(audioItem.uri);
							}
						}
					}
					handled = true; break;
				}
				case GROUP_RESET_PROGRESS: {
					if (audioService != null && playlist != null) {
						// The reset only touches the player when the service plays this playlist
						// and the row is its current track; otherwise only the cache progress is
						// reset.
						boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(position);
						boolean cacheChanged = false;
						if (isCurrentTrack) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							// Resets the player's position and the cached progress to 0; the list
							// is then rebound so the row shows the change.
							audioService.resetPosition();
							if (audioCacheService != null) {
								audioCacheService.setProgress(playlist.getUri(position), 0);
							}
							cacheChanged = true;
						} else {
							if (audioCacheService != null) {
								audioCacheService.setProgress(playlist.getUri(position), 0);
								cacheChanged = true;
							}
						}
						if (cacheChanged) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) { adapter.notifyDataSetChanged(); }
						}
					}
					handled = true; break;
				}
				case GROUP_PLAY_NOW: {
					playTrackAt(position);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					handled = true; break;
				}
				case GROUP_STREAM_NOW: {
					playTrackAt(position);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					handled = true; break;
				}
				case GROUP_PAUSE_AUDIO: {
					if (audioService != null && playlist != null) {
						boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(position);
						// Pause and stop only act on the row the service is currently on, and are
						// sent as startService intents with the service's own action strings.
						if (isCurrentTrack) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
						}
					}
					handled = true; break;
				}
				case GROUP_STOP_AUDIO: {
					if (audioService != null && playlist != null) {
						boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(position);
						if (isCurrentTrack) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
						}
					}
					handled = true; break;
				}
				case GROUP_REMOVE_DOWNLOAD: {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteCachedFile(audioItem.uri);
							} else {
								Intent remove = new Intent("net.mivorio.dev622020.app687577.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
								remove.putExtra("net.mivorio.dev622020.app687577.extra.FROM_URI", audioItem.uri);
								startService(remove);
							}
						}
					}
					handled = true; break;
				}
				default: {
					handled = super.onContextItemSelected(item);
					break;
				}
			}
		} else {
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}

	private static final String TEXTONLY_SHARE_TYPE = "text/plain";

	/**
	 * Does nothing unless the service plays this playlist. The title is re-read only when
	 * trackTitleView is null, as after onStop or playTrackAt. A position of -1 shows 0:00. A
	 * playing service restarts progressUpdater, with the callback removed first so two loops never
	 * run together.
	 */
	private void updateNowPlayingUi() {
		if (audioService != null && isPlaybackActive()) {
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
				if (audioService.isPlaying()) {
					if (currentTimeView != null) {
						currentTimeView.removeCallbacks(progressUpdater);
						currentTimeView.postDelayed(progressUpdater, 1000);
					}
				}
			} else {
				setTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	private void stopBlinking() {
		// The text is made visible again so a stopped blink never leaves the time hidden.
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void startBlinking() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null) { seekBar.setProgress(0); }
		setTimeText("0:00");
	}

	/**
	 * Example: title "Song", artist "A", no album and year "1999" give "Song (A, 1999)", followed
	 * by the URI when it is shareable. Without a title the URI alone is used, and the result is
	 * always wrapped in the listening_to string, with an empty name for a null item.
	 */
	private String buildNowPlayingText(AudioItem audioItem) {
		String productName = "";
		if (audioItem != null) {
			productName = audioItem.title;
			if (productName != null && productName.length() > 0) {
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					productName += " (";
					if (hasArtist) {
						productName += artist;
						if (hasAlbum) { productName += ", " + album; }
						if (hasYear) { productName += ", " + year; }
					} else
					if (hasAlbum) {
						productName += album;
						if (hasYear) { productName += ", " + year; }
					} else
					if (hasYear) {
						productName += year;
					}
					productName += ")";
				}
				if (audioItem.hasShareableUri()) {
					if (productName.length() > 0) { productName += " "; }
					productName += audioItem.uri;
				}
			} else
			if (audioItem.uri != null && audioItem.uri.length() > 0) {
				productName = audioItem.uri;
			} else {
				productName = "";
			}
		}
		return getString(R.string.listening_to, productName);
	}

	/**
	 * Asks the manager to load the saved playlist file; maxAge goes through as MAX_AGE_MILLISECS,
	 * and onCreate passes 0 when restoring track info.
	 */
	private void loadPlaylist(long maxAge) {
		Intent loadIntent = new Intent("net.mivorio.dev622020.app687577.Radio192020.PlaylistManager.action.LOAD", null,
			Radio192020.this, Radio192020_PlaylistManager.class);
		loadIntent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.FILENAME", "Radio192020_playlist.json");
		loadIntent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(loadIntent);
	}

	/**
	 * Seeds the manager's current playlist with the path, modes and owner class, then sends the
	 * resource array ids to expand with SAVE_AFTER_EXPANDING. The spinner runs until EXPANDED or
	 * ERROR_EXPANDING arrives.
	 */
	private void expandPlaylist() {
		Intent expandIntent = new Intent("net.mivorio.dev622020.app687577.Radio192020.PlaylistManager.action.EXPAND", null,
			Radio192020.this.getApplicationContext(), Radio192020_PlaylistManager.class);

		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.path = "Radio192020/radio_playlist_687577_622020_192020";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getPlaylistMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.ownerClassName = getClass().getName();
		Radio192020_PlaylistManager.setCurrentPlaylist(builder.build());

		expandIntent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.FILES_RES_ID", R.array.Radio192020_track_files);
		expandIntent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio192020_track_titles);
		expandIntent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio192020_track_descriptions);
		expandIntent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio192020_track_types);

		expandIntent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.FILENAME", "Radio192020_playlist.json");
		expandIntent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		startRefreshSpinner();
	}

	/**
	 * The same listener serves OK and Cancel and tells them apart by the button argument;
	 * dismissing the dialog goes to cancelListener.
	 */
	private void showPermissionDialog(String message,
		DialogInterface.OnClickListener okClickListener,
		DialogInterface.OnCancelListener cancelListener) {

		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, okClickListener)
			.setNegativeButton(android.R.string.cancel, okClickListener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	/**
	 * The playlist is handed over through the static setCurrentPlaylist before the service starts,
	 * since the intent carries only the file name.
	 */
	private void savePlaylistFile() {
		Intent saveIntent = new Intent("net.mivorio.dev622020.app687577.Radio192020.PlaylistManager.action.SAVE", null,
			Radio192020.this, Radio192020_PlaylistManager.class);
		saveIntent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.FILENAME", "Radio192020_playlist.json");
		Radio192020_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * Hands newPlaylist to the service while keeping its place. A service playlist that differs
	 * from the playlist field and is not the same playlist is left alone. Otherwise the current
	 * index is carried across: the service's own index when its item still matches the service's
	 * current item, else a search of newPlaylist by item and then by URI. For example, a track now
	 * at row 2 after a reload gives index 2.
	 */
	private void updateServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				if (!servicePlaylist.equals(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					// Find the service's current track in the new playlist, first by item and then by URI.
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
						audioService.getCurrentItem())) {
						AudioItem audioItem = audioService.getCurrentItem();
						if (audioItem != null) {
							index = newPlaylist.indexOf(audioItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(audioItem.uri);
							}
						} else { index = -1; }
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The player's state is copied onto the new object so both agree.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	static final String PREF_LISTINDEX = "listIndex";
	static final String PREF_PLAYER_STATE = "playerState";
	static final String PREF_CURRENT_TRACK = "currentTrack";

	/**
	 * Stores the first completely visible row, 0 when there is none, in this activity's private
	 * preferences, together with the playlist's playback state and current index;
	 * refreshPlaylistView reads the row back.
	 */
	private void savePlaylistPosition() {
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1) { index = 0; }
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor edit = prefs.edit();
				if (edit != null) {
					edit.putInt(PREF_LISTINDEX, index);
					if (playlist != null) {
						edit.putString(PREF_PLAYER_STATE, playlist.playbackState.name());
						edit.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
					}
					edit.commit();
				}
			}
		}
	}

	private boolean isPlaybackActive() {
		// True only when the service's playlist is this one, as judged by isSamePlaylist.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * The current index is set first. The item is then read from the adapter, and without an item
	 * or a service nothing more happens. trackTitleView is nulled so updateNowPlayingUi reads the
	 * new title; an unbound service is bound with the same play intent, and onServiceConnected
	 * refreshes the UI.
	 */
	private void playTrackAt(final int position) {
		if (playlist != null) { playlist.setCurrentIndex(position); }
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem)adapter.getItem(position) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("net.mivorio.dev622020.app687577.extra.TRACK_INDEX", position);
			startService(intent);

			trackTitleView = null;
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateNowPlayingUi();
			}
		}
	}


	/**
	 * Shows the spinner through the refresh item's action view; before the menu exists the start
	 * is deferred through startProgressPending.
	 */
	private void startRefreshSpinner() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressPending = false;
		} else {
			startProgressPending = true;
		}
	}

	private void stopRefreshSpinner() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		// Clears any deferred start, so a later menu creation does not show the spinner again.
		startProgressPending = false;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Radio192020_activity_title);
		ViewStub stub = findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			// View.NO_ID, so the inflated controls keep the id from their own layout.
			stub.setInflatedId(-1);
			View inflated = stub.inflate();
			if (inflated == null) {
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

		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (this.themeColorIndex == -1) {
			this.themeColorIndex = ThemeColors.getThemeId(this);
		}

		boolean shouldPrepare = false;
		// Restores the dialog state; shouldPrepare is true when the info dialog was showing or a
		// lookup was pending.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo", false);
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			shouldPrepare = showingTrackInfo || trackInfoItem != null;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) { setTrackTitle(statusText); }
			startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		pendingTrackStart = false;

		// While the manager is idle, an expandable playlist is loaded (with a 24-hour age limit,
		// or 0 when restoring track info) and a plain one is built at once from the resource
		// arrays. While the manager is busy, its result arrives through PlaylistManagerReceiver.
		if (!Radio192020_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
				R.array.Radio192020_track_types, R.array.Radio192020_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// Only honour the cache age when not restoring track info.
				if (!showingTrackInfo && !shouldPrepare) {
					loadPlaylist(86400000L);
				} else {
					loadPlaylist(0L);
				}
			} else {
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.path = "Radio192020/radio_playlist_687577_622020_192020";
				Playlist.PlaylistExpander tracksBuilder = builder.withResources(this, R.array.Radio192020_track_files,
					R.array.Radio192020_track_titles, R.array.Radio192020_track_descriptions,
					R.array.Radio192020_track_types);
				tracksBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				tracksBuilder.shuffleMode = getPlaylistMode();
				tracksBuilder.repeatMode = Playlist.RepeatMode.OFF;
				tracksBuilder.ownerClassName = getClass().getName();
				playlist = tracksBuilder.build();
				refreshPlaylistView();
			}
		} else {
			// After a recreation the restored flag is kept; only a fresh start checks the
			// resources.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio192020_track_types, R.array.Radio192020_track_files);
				needRefreshAction = playlistExpandable;
			}
			// A running expansion shows the spinner again.
			if (Radio192020_PlaylistManager.isExpanding(this)) {
				startRefreshSpinner();
			}
		}

		// Makes the volume keys control the music stream on this screen.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
		applyToolbarColor(-1);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// A pending lookup's item is saved so the restored progress dialog can start the lookup
		// again.
		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// Reads the scroll offset from the dialog, which onPrepareDialog restores.
		if (showingTrackInfo && trackInfoView != null) {
			// The scroll position is restored in onPrepareDialog().
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				trackInfoScrollY = view.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", startProgressPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
    }

	@Override
	protected void onRestoreInstanceState(Bundle inState) {
		super.onRestoreInstanceState(inState);
    }

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks a configuration-change retain; onPause clears the flag.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// The request code is the sound type set in requestRingtonePermission. A grant sets the
		// sound for the remembered position, a denial does nothing, and the pending values are
		// cleared in every case.
		switch (requestCode) {
			case 1: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtoneOfType(pendingPermissionGroup, RingtoneManager.TYPE_RINGTONE);
				} break;
			} case 2: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtoneOfType(pendingPermissionGroup, RingtoneManager.TYPE_NOTIFICATION);
				} break;
			} case 3: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtoneOfType(pendingPermissionGroup, RingtoneManager.TYPE_ALARM);
				} break;
			} default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}
		pendingPermissionRequest = -1;
		pendingPermissionGroup = -1;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		// The share action is pinned to the toolbar, or removed when it is not wanted.
		if (shareActionVisible) {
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
		// Keeps the refresh item and replays a spinner start requested before the menu existed, or
		// removes the item.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressPending) { startRefreshSpinner(); }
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
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		switch (item.getItemId()) {
			case R.id.share: {
				Intent shareIntent;
				String productName = "";
				// Prefers the service's now-playing text unless it is the no_track placeholder,
				// then appends the current item's shareable URI. Otherwise it uses the playlist's
				// current item, and as a last resort the app's display name.
				if (audioService != null && audioService.hasTrack()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0
					&& !title.equals(getString(R.string.no_track))) {
						productName = getString(R.string.listening_to, title);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.hasShareableUri()) {
						if (productName.length() > 0) { productName += " "; }
						productName += currentItem.uri;
					}
				} else
				if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem audioItem = playlist.getCurrentItem();
					productName = buildNowPlayingText(audioItem);
				}
				if (productName.length() == 0) {
					productName = getString(R.string.listening_to, ThemeColors.getDisplayName(this, themeColorIndex));
				}
				shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType(TEXTONLY_SHARE_TYPE);
				shareIntent.putExtra(Intent.EXTRA_TEXT, productName);
				startActivity(shareIntent);
				handled = true;
				break;
			}
			case R.id.stop: {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;
			}
			case R.id.refresh: {
				savePlaylistPosition();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			}
			case R.id.shuffle_mode_on: {
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				// Reports not handled, so super also sees the item.
				handled = false;
				break;
			}
			case R.id.shuffle_mode_off: {
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			}
			case R.id.repeat_mode_off: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				} else {
					handled = false;
				}
				break;
			}
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				} else {
					handled = false;
				}
				break;
			}
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				} else {
					handled = false;
				}
				break;
			}
			case R.id.goto_current_track: {
				// This menu item only shows a toast.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true; break;
			}
			default: {
				handled = false;
				break;
			}
		}
		// super runs for anything not handled here.
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			// The service is given this playlist and told to play its current index, or 0 when
			// there is no playlist.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("net.mivorio.dev622020.app687577.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("net.mivorio.dev622020.app687577.extra.PLAYER_TYPE", 3);
					startService(intent);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			} else
			if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			} else
			if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			} else
			if (id == R.id.prev) {
				// When the service plays this playlist it skips; otherwise only this playlist's
				// index moves and the list is redrawn.
				if (isPlaybackActive()) {
					startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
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
			} else
			if (id == R.id.next) {
				if (isPlaybackActive()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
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
			} else
			if (id == R.id.indicator_shuffle) {
				if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else
			if (id == R.id.indicator_repeat) {
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing playlist or
				// mode counts as OFF.
				switch (playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
					case OFF: {
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					} case ONE_TRACK: {
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					} case ALL_TRACKS: {
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					} default: {
						break;
					}
				}
			}
		}
	}

	/**
	 * Sets the mode on this and the service's playlist and stores it under PLAYLIST_MODE, where
	 * getPlaylistMode reads it first; the toast shows only for a non-empty message.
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
		SharedPreferences prefs = getSharedPreferences("net.mivorio.dev622020.app687577.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("PLAYLIST_MODE", mode.name());
				edit.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Sets the mode on the service and this playlist and stores it under REPEAT_MODE.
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
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("REPEAT_MODE", mode.name());
				edit.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * A stored mode wins, and valueOf throws for a stored string that is no ShuffleMode name.
	 * Without one it falls back to the playlist's mode, then the service's, then SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getSharedPreferences("net.mivorio.dev622020.app687577.AudioActivity", Context.MODE_PRIVATE);
		String storedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
		if (storedMode != null) {
			mode = Playlist.ShuffleMode.valueOf(storedMode);
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else
			if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Creates the adapter once and later just rebinds it to the current playlist, then scrolls to
	 * the row saved by savePlaylistPosition. A pending start plays the first track only when the
	 * player is stopped, or paused on another playlist, and is cleared either way.
	 */
	protected void refreshPlaylistView() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
					R.layout.audio_list_row_radio192020));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				int index = prefs.getInt(PREF_LISTINDEX, 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(index);
				}
			}
			if (pendingTrackStart && playlist != null && audioService != null) {
				boolean isMatchingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped()
				|| (audioService.isPaused() && !isMatchingPlaylist)) {
					playTrackAt(0);
				}
				pendingTrackStart = false;
			}
		}
	}

	private void updatePlayPauseButtons(boolean isPlaying) {
		// Pause shows only when playing and the service is on this playlist, so another screen's
		// playback leaves play visible.
		boolean showPause = isPlaying && isPlaybackActive();
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) { playButton.setVisibility(showPause ? View.GONE : View.VISIBLE); }
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) { pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE); }
	}

	private void setTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * One Toast is reused, so a new message replaces the text of the same toast instead of
	 * queueing another.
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

}
