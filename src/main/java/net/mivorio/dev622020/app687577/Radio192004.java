/*
 * Shows a radio playlist in a RecyclerView with play, pause and stop controls, and drives playback
 * through a bound AudioService. The playlist is built at once from resource arrays, or it is
 * loaded or expanded by the Radio192004_PlaylistManager service. That service hands the result
 * over through its static current playlist and a broadcast that PlaylistManagerReceiver turns into
 * a new mPlaylist. AudioServiceReceiver copies playback broadcasts into the title, time, seek bar
 * and buttons, but only while the service is playing this activity's playlist. Context-menu sound
 * actions pass through a write-settings and storage-permission flow held in pendingRequest and
 * pendingRequestType before SetRingtoneService starts. The track-info feature shows
 * DIALOG_PROGRESS, whose preparation starts a lookup whose result reaches showTrackInfo and
 * DIALOG_TRACK_INFO; that dialog's fields are saved and restored when the activity is recreated.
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

public class Radio192004 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * Broadcast receiver whose onReceive ignores every intent it is given.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			
		}
	}

	/**
	 * Background pass over the playlist that matches each item's cache record to the files on disk
	 * and to the live playback state. It returns true when any record was changed, so
	 * onPostExecute knows to redraw the list. The activity field must be set before execute,
	 * because doInBackground reads it without a null check.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Owning activity whose playlist, services and recycler the task reads and updates.
		 */
		Radio192004 activity;
		
		@Override
		protected final void onCancelled() { }

		@Override
		protected final void onPostExecute(Object result)
		{
			// The Boolean boxed at the end of doInBackground; true means at least one setCompleted
			// or setStatus call was made.
			final Boolean status = (Boolean) result;
			
			// Nothing is redrawn after cancellation (onStop cancels the task) or when no record
			// changed.
			if (!isCancelled() && status && activity.mRecycler != null)
			{
				final RecyclerView.Adapter adapter = activity.mRecycler.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
		}

		@Override
		protected final Object doInBackground(Object... params)
		{
			// Set to true by every branch that calls setCompleted or setStatus. Starting downloads
			// does not set it.
			boolean rc = false;
			
			if (activity.mPlaylist != null && activity.cacheService != null)
			{
				// A completed record stays completed only when this flag is on and the cached file
				// exists. Example: if the flag is off, every completed record is reset to not
				// completed, even when its file is on disk.
				final boolean cleanupEnabled = CachePreferences.isCacheEnabled();
				final boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
				
				if (activity.audioService != null)
				{
					// When the service is playing another playlist, current falls back to
					// AudioItem.empty(). The later current-item branch also needs active, so in
					// that case no item is given a playback status.
					final boolean active = activity.mPlaylist.isSamePlaylist(activity.audioService.getPlaylist());
					final AudioItem current = (active ? activity.audioService.getCurrentItem() : AudioItem.empty());
					
					final int n = activity.mPlaylist.size();
					
					for (int i = 0; i < n; i++)
					{
						// Checked for every item, so cancel(true) from onStop ends the pass
						// between items.
						if (isCancelled()) break;
						
						final AudioItem item = activity.mPlaylist.getItem(i);
						if (item != null)
						{
							final String path = item.uri;
							// Decides whether this item is the one the service is playing now;
							// used both to retire stale statuses and to set the live one.
							final boolean isCurrent = item.isSameAs(current);
							
							if (activity.cacheService.contains(path))
							{
								final CacheItem cacheItem = activity.cacheService.getItem(path);
								
								// Worked case: completed=true, cleanupEnabled=true and the file is
								// present, so the record is kept. If the file is missing,
								// setCompleted(path, false) runs and rc becomes true.
								if (cacheItem.completed && !(cleanupEnabled && activity.isCachedFilePresent(path)))
								{
									activity
											.cacheService
											.setCompleted(path, false);
									rc = true;
								}
								
								final CacheItem.CacheState state = cacheItem.state;
								
								// Auto-download only starts for QUEUED items that are downloadable
								// and are not live streams.
								if (autoDownload && state == CacheItem.CacheState.QUEUED)
								{
									if (item.isDownloadable() && !item.source.isLiveStream())
										activity
												.cacheService
												.download(item.uri, false, false);
								}
								else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
								{
									if (!active || !isCurrent)
									{
										activity
												.cacheService
												.setStatus(path, CacheItem.CacheState.STOPPED);
										rc = true;
									}
								}
							}
	
							// The current item's status is written to match the service, whether
							// or not contains(path) was true above. Streaming gives STREAMING,
							// other playback gives PLAYING, and pause gives PAUSED.
							if (active && isCurrent)
							{
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										activity.cacheService.setStatus(path, CacheItem.CacheState.STREAMING);
										rc = true;
									}
									else
									{
										activity.cacheService.setStatus(path, CacheItem.CacheState.PLAYING);
										rc = true;
									}
								}
								else if (activity.audioService.isPaused())
								{
									activity.cacheService.setStatus(path, CacheItem.CacheState.PAUSED);
									rc = true;
								}
							}
						}
					}
				}
				else
				{
					// With no bound audio service, only the completed-file check runs; playback
					// statuses are left unchanged.
					final int n = activity.mPlaylist.size();
					
					for (int i = 0; i < n; i++)
					{
						if (isCancelled()) break;
						
						final AudioItem item = activity.mPlaylist.getItem(i);
						if (item != null)
						{
							final String path = item.uri;
							
							if (activity.cacheService.contains(path)
									&& activity.cacheService.getItem(path).completed
									&& !(cleanupEnabled && activity.isCachedFilePresent(path)))
							{
								activity
										.cacheService
										.setCompleted(path, false);
								rc = true;
							}
						}
					}
				}
			}
			
			// Boxed so onPostExecute can cast the Object result back to Boolean.
			return new Boolean(rc);
		}
	}

	/**
	 * Dialog ids passed to showDialog and dispatched in onCreateDialog and onPrepareDialog.
	 */
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_PROGRESS = 3;

	/**
	 * Static helper shared by all instances; isParentReachable delegates to it.
	 */
	private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();

	private static boolean ready = true;

	/**
	 * Set from the binder in playerConnection and cleared in onDestroy. Every use checks it for
	 * null.
	 */
	private AudioService audioService;
	/**
	 * serviceBinding is set before bindService, and serviceBound is set once the connection
	 * arrives. onStop unbinds when either flag is set, so a bind still in progress is released as
	 * well.
	 */
	private boolean          serviceBound = false;
	private boolean          serviceBinding = false;
	/**
	 * Non-null only after cacheConnection connects. Cache actions fall back to startService
	 * intents while it is null.
	 */
	private AudioCacheService cacheService;
	private boolean              cacheBound;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Switches for the context-menu sound entries. Ringtone, notification and alarm start off, so
	 * onCreateTrackContextMenu adds those entries only if the flags are changed.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareButtonEnabled = true;
	/**
	 * Visibility the blinker applies on its next tick; it flips after each tick.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created while the activity is being constructed, so posted runnables run on that thread's
	 * looper. showTrackInfo uses it to move dialog work off a callback.
	 */
	private final Handler handler = new Handler();
	private View trackInfoView;
	/**
	 * Track-info dialog contents. They are written by showTrackInfo, read by onPrepareDialog, and
	 * saved and restored with the instance state.
	 */
	int            infoScrollY;
	String         infoTitle, infoAlbum, infoArtist, infoYear;
	String         infoShoutcast, infoDescription;
	/**
	 * Item whose info lookup is running or waiting. It is saved as a parcelable, so a recreated
	 * activity can resume the lookup.
	 */
	AudioItem      pendingItem;
	/**
	 * Running lookup. It is cancelled when the progress dialog is cancelled and in onDestroy.
	 */
	Cancellable    infoTask;
	/**
	 * Compared against stream uris by isNewHtml and saved with the instance state.
	 */
	volatile String lastHtml;
	private CacheLoader artTask;
	/**
	 * Cancelled and cleared in onStop.
	 */
	private CacheSyncTask cacheCheckTask;
	/**
	 * Decides whether onCreate builds the playlist directly or asks the manager, and whether
	 * onRestart and onStop involve the manager.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the first chance with both a playlist and a bound service starts track 0 and then
	 * clears the flag. onCreate sets it to false.
	 */
	private boolean autoPlayPending;
	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean retainingInstance;
	private MenuItem                 refreshItem;
	/**
	 * Remembers a refresh that began before the options menu existed, so onCreateOptionsMenu can
	 * show the indicator later.
	 */
	private boolean                  startProgressWhenReady;
	/**
	 * Keeps the refresh menu item; it is set when the playlist comes from the manager.
	 */
	private boolean                  needRefreshAction;
	boolean                  showingInfo;
	protected RecyclerView mRecycler;
	protected LinearLayoutManager  mLayoutManager;
	private TextView timeView;
	private Playlist        mPlaylist;
	private SeekBar          seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * Replaced by applyThemeColors. The initial value stays only if no swatch color arrives and
	 * the toolbar theme attribute resolves to 0.
	 */
	private int   accentColor = -536870913;
	/**
	 * -1 means not yet read; onCreate fills it from ThemeColors.
	 */
	int themeIndex = -1;
	private int   toolbarTint = -536870913;
	private int                 toolbarBackground;
	private TextView            titleView;
	/**
	 * Last text passed to setTrackTitle. Kept even when no title view exists, so it can be saved
	 * and restored.
	 */
	private String              statusText;
	/**
	 * Request code and playlist position waiting on a permission or settings result; -1 means
	 * nothing is pending. Every outcome path resets both to -1.
	 */
	private int                 pendingRequest = -1;
	private int                 pendingRequestType = -1;
	/**
	 * Refreshed from PodcastPreferences on each onStart.
	 */
	private PlayerType  streamMode = PlayerType.STREAM;
	/**
	 * One toast reused by showToast, so a new message replaces the one on screen instead of
	 * queuing behind it.
	 */
	private Toast toast = null;

	// Blinks the elapsed time while playback is paused
	private RepeatingTask blinker = new RepeatingTask(new Runnable()
	{
		// Each tick applies blinkVisible and then flips it, so the elapsed time alternates between
		// shown and hidden.
		public final void run()
		{
			if (timeView != null)
			{
				if (blinkVisible)
					timeView.setVisibility(View.VISIBLE);
				else
					timeView.setVisibility(View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Receives the manager's results and swaps them into mPlaylist, the adapter and, when
	 * appropriate, the audio service.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

			if ("net.mivorio.dev622020.app687577.Radio192004.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Worked out before mPlaylist is replaced. It is true when the service has no
				// playlist or is playing the old one, and in that case the service is moved to the
				// new list below.
				final boolean isActivePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(mPlaylist));
				// Captured from the outgoing playlist before the swap; OFF when there was none.
				final Playlist.RepeatMode repeatMode = mPlaylist != null ? mPlaylist.repeatMode : Playlist.RepeatMode.OFF;
				final Playlist.ShuffleMode shuffleMode = Radio192004.this.getShuffleMode();
				
				// The loaded playlist arrives through the manager's static current playlist, not
				// through the intent.
				final Playlist p = Radio192004_PlaylistManager.getCurrentPlaylist();
				
				if (p != null)
				{
					mPlaylist = p;
					// Repeat is kept from the previous playlist and shuffle comes from
					// getShuffleMode. Modes stored inside the loaded file are overridden.
					mPlaylist.repeatMode = repeatMode;
					mPlaylist.shuffleMode = shuffleMode;
					// Copies the service's current track and playback state into the new list
					// before the adapter shows it.
					syncPlaylistToService(mPlaylist);
					updateAdapter();
					// Writes the list back with the carried-over modes.
					savePlaylist();
					
					if (isActivePlaylist)
					{
						audioService.setPlaylist(mPlaylist);
						audioService.playerType = 3;
					}

					updatePlaybackUi();

					// Resumes blinking when the swap lands while this playlist is paused.
					if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
					{
						if (blinker != null)
							blinker.start();
					}
				}
			}
			else if ("net.mivorio.dev622020.app687577.Radio192004.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// A failed load falls back to expanding from resources, which also starts the
				// refresh indicator.
				refreshPlaylist();
			}
			else if ("net.mivorio.dev622020.app687577.Radio192004.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// The same swap as PLAYLIST_LOADED, without the save or the UI refresh.
				// refreshPlaylist already asked the manager to save after expanding. The indicator
				// stops even when no playlist came back.
				final boolean isActivePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(mPlaylist));
				final Playlist.RepeatMode repeatMode = mPlaylist != null ? mPlaylist.repeatMode : Playlist.RepeatMode.OFF;
				final Playlist.ShuffleMode shuffleMode = Radio192004.this.getShuffleMode();
				
				final Playlist p = Radio192004_PlaylistManager.getCurrentPlaylist();
				
				if (p != null)
				{
					mPlaylist = p;
					mPlaylist.repeatMode = repeatMode;
					mPlaylist.shuffleMode = shuffleMode;
					syncPlaylistToService(mPlaylist);
					updateAdapter();
					
					if (isActivePlaylist)
					{
						audioService.setPlaylist(mPlaylist);
						audioService.playerType = 3;
					}
				}
				
				stopRefreshIndicator();
			}
			else if ("net.mivorio.dev622020.app687577.Radio192004.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("net.mivorio.dev622020.app687577.Radio192004.PlaylistManager.broadcast.ERROR".equals(action))
			{
				final String statusText = intent.getStringExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.STATUS");
				if (statusText != null)
				{
					// The STATUS extra must name a PlaylistStatus constant, or valueOf throws.
					// Only ERROR_EXPANDING has an effect here.
					final PlaylistStatus status = PlaylistStatus.valueOf(statusText);
					
					switch (status)
					{
						case ERROR_EXPANDING:
						{
							stopRefreshIndicator();
						}
						break;

						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Rotation read in onCreate; -1 until then or if no display is available.
	 */
	private int displayRotation = -1;

	@Override
	public final void onTrackClick(int index)
	{
		// Negative positions are ignored, so a row without a position starts nothing.
		if (index >= 0)
		{
			playTrackAt(index);
			buildAnalyticsEvent();
			getActivityTitleForAnalytics();
		}
	}
	
	/**
	 * Applies the mode to the activity's playlist and to the service's playlist, which may be the
	 * same object. It stores the mode name under PLAYLIST_MODE with a synchronous commit, then
	 * shows the message if one is given.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage)
	{
		if (mPlaylist != null) mPlaylist.shuffleMode = mode;
		Playlist p = audioService != null ? audioService.getPlaylist() : null;
		if (p != null) p.shuffleMode = mode;
		
		final SharedPreferences prefs = getSharedPreferences("net.mivorio.dev622020.app687577.AudioActivity", MODE_PRIVATE);
		
		if (prefs != null)
		{
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		
		if (toastMessage != null && toastMessage.length() > 0)
			showToast(toastMessage);
	}

	/**
	 * The service is told through setRepeatMode rather than a field write. The mode name is stored
	 * under REPEAT_MODE in the same preferences file as the shuffle mode.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage)
	{
		if (audioService != null)
			audioService.setRepeatMode(mode);

		if (mPlaylist != null)
			mPlaylist.repeatMode = mode;
		
		final SharedPreferences prefs = getSharedPreferences("net.mivorio.dev622020.app687577.AudioActivity", MODE_PRIVATE);
		
		if (prefs != null)
		{
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0)
			showToast(toastMessage);
	}

	/**
	 * Stores the first fully visible row, or 0 when there is none (for example an empty list),
	 * together with the playlist's playback state and current index. updateAdapter scrolls back to
	 * the stored row.
	 */
	private void savePlaylistState()
	{
		if (mLayoutManager != null)
		{
			int index = mLayoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION) index = 0;

			final SharedPreferences prefs = getPreferences(MODE_PRIVATE);

			if (prefs != null)
			{
				final SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", index);

					if (mPlaylist != null)
					{
						editor.putString("playerState", mPlaylist.playbackState.name());
						editor.putInt("currentTrack", mPlaylist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * The manager takes the playlist from its static current playlist, so that is set before the
	 * SAVE intent is started.
	 */
	private void savePlaylist()
	{
		final Intent intent = new Intent("net.mivorio.dev622020.app687577.Radio192004.PlaylistManager.action.SAVE", null, Radio192004.this, Radio192004_PlaylistManager.class);
		intent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.FILENAME", "Radio192004_playlist.json");
		Radio192004_PlaylistManager.setCurrentPlaylist(mPlaylist);
		
		startService(intent);
	}

	/**
	 * maxAgeMillis is passed on to the manager. onCreate passes 0 when a track-info dialog is
	 * showing or pending, and otherwise 86400000 (24 hours).
	 */
	private void loadPlaylist(long maxAgeMillis)
	{
		// Start loading the playlist

		final Intent intent = new Intent("net.mivorio.dev622020.app687577.Radio192004.PlaylistManager.action.LOAD", null, Radio192004.this, Radio192004_PlaylistManager.class);
		intent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.FILENAME", "Radio192004_playlist.json");
		intent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		
		startService(intent);
	}

	/**
	 * Builds a playlist shell with path, modes and owner class, and publishes it as the manager's
	 * current playlist. It then sends the ids of the four track resource arrays, asks for a save
	 * after expanding, and starts the refresh indicator.
	 */
	private void refreshPlaylist()
	{
		// Start the playlist expander service

		final Intent intent = new Intent("net.mivorio.dev622020.app687577.Radio192004.PlaylistManager.action.EXPAND", null, Radio192004.this.getApplicationContext(), Radio192004_PlaylistManager.class);
		
		final Playlist.PlaylistExpander shareHelper = new Playlist.PlaylistExpander(this);
		
		shareHelper.path = "Radio192004/radio_playlist_687577_622020_192004";
	
		shareHelper.expandMode = Playlist.ExpandMode.AUTOMATIC;
		shareHelper.shuffleMode = getShuffleMode();
		// Repeat starts OFF here, but the PLAYLIST_EXPANDED handler replaces it with the previous
		// playlist's repeat mode.
		shareHelper.repeatMode = Playlist.RepeatMode.OFF;
		shareHelper.ownerClassName = this.getClass().getName();
		
		final Playlist playlist = shareHelper.build();
		Radio192004_PlaylistManager.setCurrentPlaylist(playlist);
		
		intent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.FILES_RES_ID", R.array.Radio192004_track_files);
		intent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio192004_track_titles);
		intent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio192004_track_descriptions);
		intent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio192004_track_types);
		intent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.FILENAME", "Radio192004_playlist.json");
		intent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshIndicator();
	}

	/**
	 * Clears the lookup state at once, then posts the dialog work to the handler, so the UI is
	 * built on the handler's thread whatever thread calls this.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
	{
		infoTask = null;
		pendingItem = null;
		
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				public final void run()
				{
					// The progress dialog is removed first so the info dialog takes its place.
					removeDialog(DIALOG_PROGRESS);

					final String newline = System.getProperty("line.separator");

					// ShoutcastInfo.empty() is compared by identity and, like null, means there is
					// no stream data.
					if (info == null || info == ShoutcastInfo.empty())
					{
						 infoTitle = item.title;
						 infoShoutcast = "";
					}
					else
					{
						// Example: station title "Station A" with song "Song B" gives "Station A",
						// two line separators, then "Song B". With no song title, only the station
						// title is used.
						if (info.getSongTitle().length() > 0)
							infoTitle = item.title + newline + newline + info.getSongTitle();
						else
							infoTitle = item.title;
						// A non-zero status selects the online string. Listener counts, peak, max
						// and bitrate follow, one per line.
						infoShoutcast = (info.status != 0
										 ? getString(R.string.metadata_status_online)
										 : getString(R.string.metadata_status_offline))
										+ newline +
										getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
										+ newline +
										getString(R.string.metadata_peak_listeners, info.peakListeners) +
										newline +
										getString(R.string.metadata_max_listeners, info.maxListeners) +
										newline +
										getString(R.string.metadata_bitrate, info.bitrate)
								;
					}

					// Cleared so onPrepareDialog hides the artist, album and year rows for this
					// dialog.
					infoArtist = "";
					infoAlbum = "";
					infoYear = "";
					infoDescription = item.description;
					// A new dialog starts scrolled to the top.
					infoScrollY = 0;
					showingInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewHtml(item.uri);
				}
			});
		}
	}

	/** A track-info helper's lookup has ended: forget it. */
	void resetInfoState() {
		infoTask = null;
		pendingItem = null;
	}

	/** A new track-info dialog opens scrolled to the top. */
	void refreshInfoViews() {
		infoScrollY = 0;
	}

	/** Nothing more to prepare before the track-info dialog shows. */
	void updateInfoButtons() {
	}

	/**
	 * OK clears showingInfo, so a later save does not bring the dialog back after recreation.
	 */
	private DialogInterface.OnClickListener newOkayAction = new DialogInterface.OnClickListener()
	{
		public final void onClick(DialogInterface dialog, final int which)
		{
			showingInfo = false;
		}
	};

	/**
	 * Dismissing by back or an outside touch clears showingInfo the same way OK does.
	 */
	private DialogInterface.OnCancelListener newDialogCancelledAction = new DialogInterface.OnCancelListener()
	{
		public final void onCancel(DialogInterface dialog)
		{
			showingInfo = false;
		}
	};

	@Override
	protected boolean isParentReachable()
	{
		// Delegates to the shared helper with the "material" key.
		return activityHelper.isReachable(this, "material");
	}

	/** Defines callbacks for audioService binding, passed to bindService() */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			// The binder carries a reference to the service instance, so its methods are called
			// directly.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;

			updatePlaybackUi();

			// A bind that finds this playlist paused restarts the blinker.
			if (isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
			{
				if (blinker != null)
					blinker.start();
			}

			if (mPlaylist != null && audioService != null)
			{
				// Manage any differences between the two playlists

				final Playlist p = audioService.getPlaylist();

				// A service with no playlist or an empty one receives the activity's list. If the
				// service already has the same playlist, the activity adopts the service's
				// instance, so both share one current index and state.
				if (p == null || p.size() == 0)
				{
					// Update the service's playlist from the activity's playlist
					
					audioService.setPlaylist(mPlaylist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				else
				{
					if (mPlaylist.isSamePlaylist(p))
					{
						mPlaylist = p;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						// mRecycler is set in onCreate, before onStart starts the bind.
						final PlaylistAdapter adapter = (PlaylistAdapter)(mRecycler.getAdapter());
						if (adapter != null)
							adapter.setPlaylist(p);
					}
				}

				// A pending auto-play runs once the service is available, then is cleared.
				if (autoPlayPending)
				{
					playTrackAt(0);
					autoPlayPending = false;
				}
			}
		}

		public final void onServiceDisconnected(ComponentName className)
		{
			// Only the flag is cleared; audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			// Like playerConnection, the instance is taken from the ServiceBinder. Queuing the
			// cache data file follows at once on connect.
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;

			cacheService.queueFile("Radio192004_cache.dat");
		}

		public final void onServiceDisconnected(ComponentName className)
		{
			// Clears the bound flag and drops artTask.
			cacheBound = false;
			artTask = null;
		}
	};

	/**
	 * Returns "radio_event", the lower-cased activity type followed by "_event".
	 */
	private static String buildAnalyticsEvent()
	{
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Order of precedence: the activity's playlist, then the service, then SEQUENTIAL. Called
	 * before mPlaylist exists, as onCreate and refreshPlaylist do, it falls through to the service
	 * or the default.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode mode = null;
		
		if (mode == null)
		{
			if (mPlaylist != null)
				mode = mPlaylist.shuffleMode;
			else if (audioService != null)
				mode = audioService.getShuffleMode();
			else
				mode = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return mode;
	}

	private boolean isPlayingPlaylist()
	{
		// True only when both exist and the service is playing this playlist. It guards every
		// broadcast-driven UI update.
		return audioService != null && mPlaylist != null && mPlaylist.isSamePlaylist(audioService.getPlaylist());
	}

	private boolean isCachedFilePresent(String path)
	{
		// Maps the uri to its cache path through the cache service and checks that the file
		// exists. It returns false for a null or empty path, or when no cache service is bound.
		return cacheService != null && path != null && path.length() > 0 && new File(cacheService.getPath(path)).exists();
	}

	/**
	 * Shows the position each second. It reschedules itself only while the service reports
	 * isPlaying, so it stops by itself after pause or stop. A position of -1 is shown as 0:00.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		public final void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					final int position = audioService.getPosition();
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}
	
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000L);
				}
				else
				{
					final int position = audioService.getPosition();
					if (position != -1)
						setCurrentTime(TimeFormatter.format(position));
					else
						setCurrentTime("0:00");
	
					if (audioService.isPlaying())
						timeView.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};

	/**
	 * Every broadcast is ignored unless the service is playing this activity's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

			if (isPlayingPlaylist())
			{
				if ("net.mivorio.dev622020.app687577.broadcast.STATE_CHANGED".equals(action))
				{
					final String stateText = intent.getStringExtra("net.mivorio.dev622020.app687577.extra.STATE");
					intent.getIntExtra("net.mivorio.dev622020.app687577.extra.PLAYER_TYPE", 0);
					// The STATE extra must name a PlaybackState constant; valueOf throws for any
					// other value.
					final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);

					switch (state)
					{
						// Preparing shows the now-playing text and the pause button, stops the
						// blink and resets the time to 0:00.
						case Preparing:
						{
							if (audioService != null)
								setTrackTitle(audioService.getNowPlayingText());
							updatePlayButtons(true);
							if (blinker != null && timeView != null)
							{
								blinker.stop();
								timeView.setVisibility(View.VISIBLE);
							}
	
							if (seekBar != null)
								seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
						break;

						case Playing:
						{
							updatePlaybackUi();
							updatePlayButtons(true);
							if (blinker != null && timeView != null)
							{
								blinker.stop();
								timeView.setVisibility(View.VISIBLE);
							}
						}
						break;

						// Paused shows the play button and blinks the elapsed time.
						case Paused:
						{
							updatePlayButtons(false);
							if (blinker != null)
								blinker.start();
						}
						break;

						case Stopped:
						{
							// The seek bar is looked up lazily; onStop clears it.
							if (seekBar == null)
								seekBar = (SeekBar)findViewById(R.id.seekbar);
							if (seekBar != null)
								seekBar.setProgress(0);
							setCurrentTime("0:00");
							updatePlayButtons(false);
							if (blinker != null && timeView != null)
							{
								blinker.stop();
								timeView.setVisibility(View.VISIBLE);
							}

							// The title is blanked unless it already shows the no-track text.
							if (statusText != null && !statusText.equals(getString(R.string.no_track)))
								setTrackTitle("");
						}
						break;

						default:
							break;
					}

					// The list is redrawn after every state change so row indicators follow
					// playback.
					final RecyclerView.Adapter adapter = mRecycler.getAdapter();

					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else if ("net.mivorio.dev622020.app687577.broadcast.POSITION_CHANGED".equals(action))
				{
					if (seekBar != null)
					{
						// The position comes from the SEEK_POSITION extra and defaults to 0 when
						// missing.
						final int seekPosition = intent.getIntExtra("net.mivorio.dev622020.app687577.extra.SEEK_POSITION", 0);
						seekBar.setProgress(seekPosition);
						final String positionText = TimeFormatter.format(seekPosition);
						setCurrentTime(positionText);
					}
					else
					{
						final int seekPosition = intent.getIntExtra("net.mivorio.dev622020.app687577.extra.SEEK_POSITION", 0);
						final String positionText = TimeFormatter.format(seekPosition);
						setCurrentTime(positionText);
					}
				}
				else if ("net.mivorio.dev622020.app687577.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
				{
					String nowPlaying = intent.getStringExtra("net.mivorio.dev622020.app687577.extra.NOW_PLAYING_TEXT");
					// Empty text becomes the no-track string. Non-empty text that arrives while
					// the service is stopped, and while the title shows something other than
					// no-track, blanks the title instead. Example: stopped with "Song A" shown,
					// "Song B" arrives, and the title becomes "".
					if (nowPlaying == null || nowPlaying.length() == 0)
						nowPlaying = getString(R.string.no_track);
					else if (audioService != null &&
							 (audioService.getState() == AudioService.PlaybackState.Stopped) &&
							 (statusText != null && !statusText.equals(getString(R.string.no_track))))
						nowPlaying = "";
					setTrackTitle(nowPlaying);
				}
				else if ("net.mivorio.dev622020.app687577.broadcast.TRACK_CHANGED".equals(action))
				{
				}
				else if ("net.mivorio.dev622020.app687577.broadcast.ERROR".equals(action))
				{
					// Update the title to let the user know that there was a
					// problem.
	
					final String msg = intent.getStringExtra("net.mivorio.dev622020.app687577.extra.ERROR_MESSAGE");
	
					// An error message replaces the track title.
					if (msg != null)
						setTrackTitle(msg);
				}
			}
		}
	}

	/**
	 * Registered in onStart and unregistered in onStop. Both of its actions are accepted with no
	 * effect.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

			if ("net.mivorio.dev622020.app687577.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				// DO NOTHING
			}
			else if ("net.mivorio.dev622020.app687577.SetRingtoneService.ERROR".equals(action))
			{
				// DO NOTHING
			}
		}
	}		

	private boolean canWriteSettings()
	{
		boolean rc = true;

		// Before API 23 (M) writing settings counts as allowed; from M on,
		// Settings.System.canWrite decides.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			rc = Settings.System.canWrite(this);
		
		return rc;
	}

	/**
	 * Maps sound type 1, 2 or 4 to the ringtone, notification or alarm label. Any other value
	 * throws IllegalArgumentException, so callers of the toasts must pass one of these three.
	 */
	private String getTypeLabel(int type)
	{
		String rc;

		switch (type)
		{
			case 1:
				rc = "" + getString(R.string.ringtone);
				break;

			case 2:
				rc = "" + getString(R.string.notification_sound);
				break;

			case 4:
				rc = "" + getString(R.string.alarm_sound);
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		return rc;
	}

	/**
	 * Checks in order: external storage mounted, a playlist, a valid position, not a live stream,
	 * and a cellular radio for type 1. Only then does it start SetRingtoneService with the item,
	 * the playlist folder and the type. Each failure shows its own long toast.
	 */
	private void startRingtoneService(int pos, int ringtoneType)
	{
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (mPlaylist == null)
			{
				Toast toast = Toast.makeText(Radio192004.this, R.string.error_no_playlist, Toast.LENGTH_LONG);
				toast.show();
				return;
			}

			AudioItem item = null;

			if (mPlaylist.isValidIndex(pos))
				item = mPlaylist.getItem(pos);
			
			if (item != null)
			{
				if (item.source.isLiveStream())
				{
					// Can't set live streams as ringtones

					final Toast toast = Toast.makeText(Radio192004.this, getString(R.string.unable_to_set_live_stream, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG);
					toast.show();
				}
				else if (!hasCellularRadio() && ringtoneType == 1)
				{
					// Can't set ringtones on Wifi-only device
	
					final Toast toast = Toast.makeText(Radio192004.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
					toast.show();
				}
				else
				{
					final Intent intent = new Intent(Radio192004.this, SetRingtoneService.class);
	
					intent.putExtra("net.mivorio.dev622020.app687577.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("net.mivorio.dev622020.app687577.SetRingtoneService.AUDIO_FOLDER", mPlaylist.folder);
					intent.putExtra("net.mivorio.dev622020.app687577.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
				}
			}
			else
			{
				Toast toast = Toast.makeText(Radio192004.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
				toast.show();
			}
		}
		else
		{
			final Toast toast = Toast.makeText(Radio192004.this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG);
			toast.show();
		}
	}

	private void setCurrentTime(final String timeText)
	{
		// The view is looked up lazily and cached. With no time view in the layout the call does
		// nothing.
		if (timeView == null)
			timeView = (TextView)findViewById(R.id.time_current);
		if (timeView != null)
			timeView.setText(timeText);
	}

	private void setTrackTitle(final String title)
	{
		// statusText is updated even when no title view exists, so the text survives a save and
		// restore.
		statusText = title;
		if (titleView == null)
			titleView = (TextView)findViewById(R.id.track_title);
		if (titleView != null)
			titleView.setText(title);
	}

	private void updatePlayButtons(boolean isPlaying)
	{
		// Playback of another playlist counts as not playing, so this list then shows its play
		// button. Play and pause are never visible together.
		isPlaying = isPlaying && isPlayingPlaylist();

		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
		{
			if (isPlaying)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (isPlaying)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	private void showToast(String message)
	{
		// Null or empty messages are ignored. The shared toast is created on first use.
		if (message != null && message.length() > 0)
		{
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Before handing source to the service, it copies over the service's current track and
	 * playback state. If the service's playlist is a different object for a different list, it
	 * returns and the service keeps its own list.
	 */
	private void syncPlaylistToService(Playlist source)
	{
		if (audioService != null && source != null)
		{
			final Playlist p = audioService.getPlaylist();
			if (p != null)
			{
				Playlist.prepare();
				
				if (!p.equals((Object)mPlaylist))
				{
					if (p.isSamePlaylist(source))
					{
						int position = p.getCurrentIndex();
						// The service playlist's index is trusted only if its item matches the
						// service's current item. Otherwise source is searched by item and then by
						// uri. Example: index -1 and the current item found at 5 gives
						// source.setCurrentIndex(5). Only valid indices are applied.
						if (position == -1 || !AudioItem.areSame(p.getItem(position), audioService.getCurrentItem()))
						{
							position = -1;

							final AudioItem item = audioService.getCurrentItem();
							if (item != null)
							{
								position = source.indexOf(item);
								if (position == -1) position = source.indexOfUri(item.uri);
							}
						}

						if (source.isValidIndex(position))
							source.setCurrentIndex(position);
					}
					else
						return;
				}

				// When the service has no playlist this block is skipped, and source is handed
				// over without state.
				source.playbackState = audioService.getState();
			}
			
			audioService.setPlaylist(source);
			audioService.playerType = 3;
		}
	}

	
	private void startRefreshIndicator()
	{
		// The refresh item's action view is expanded as the progress indicator. Without a menu
		// yet, the request is deferred to onCreateOptionsMenu.
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenReady = false;
		}
		else
			startProgressWhenReady = true;
	}

	private void stopRefreshIndicator()
	{
		if (refreshItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		// Clearing the deferred flag stops a later menu creation from restarting the indicator.
		startProgressWhenReady = false;
	}

	
	/**
	 * Codes 1, 2 and 3 double as pendingRequest values and select ringtone, notification or alarm
	 * (types 1, 2, 4). Code 50 marks the return from the system write-settings screen.
	 */
	private static final int REQUEST_CODE_PERMISSION_WRITE_EXTERNAL_STORAGE = 1;
	private static final int REQUEST_CODE_PERMISSION_WRITE_NOTIFICATIONS = 2;
	private static final int REQUEST_CODE_PERMISSION_ALARM_NOTIFICATIONS = 3;
	private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

	/**
	 * Records the request and asks for confirmation. OK opens the system write-settings screen for
	 * this package, and onActivityResult continues with requestSavePermission. Any other button or
	 * a cancel clears the pending request.
	 */
	private void requestWriteSettings(int requestCode, int itemIndex)
	{
		pendingRequest = requestCode;
		pendingRequestType = itemIndex;

		String rationale = getString(R.string.write_settings_permission_request);
		showConfirmDialog(rationale,
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialogInterface, int button)
					{
						switch(button)
						{
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:" + "net.mivorio.dev622020.app687577"));
								startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
								pendingRequest = -1;
								pendingRequestType = -1;
								break;

							default:
								pendingRequest = -1;
								pendingRequestType = -1;
								break;
						}
					}
				},

				new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingRequest = -1;
						pendingRequestType = -1;
					}
				}
			);
	}

	/**
	 * Runs the sound action at once when storage permission is already granted, then clears the
	 * pending request. Otherwise it asks for the permission, after a rationale dialog if the
	 * system suggests one. The pending values stay set for onRequestPermissionsResult.
	 */
	private void requestSavePermission(int requestCode, int itemIndex)
	{
		pendingRequest = requestCode;
		pendingRequestType = itemIndex;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
			!= PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				String rationale = getString(R.string.file_save_permission_request);
				showConfirmDialog(rationale,
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialogInterface, int button)
							{
								switch(button)
								{
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Radio192004.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequest);
										break;

									case DialogInterface.BUTTON_NEGATIVE:
										pendingRequest = -1;
										pendingRequestType = -1;
										break;

									default:
										pendingRequest = -1;
										pendingRequestType = -1;
										break;
								}
							}
						},

						new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								pendingRequest = -1;
								pendingRequestType = -1;
							}
						}
					);
			}
			else
			{
				ActivityCompat.requestPermissions(this,
						new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
			}
		}
		else
		{
			switch (requestCode)
			{
				case REQUEST_CODE_PERMISSION_WRITE_EXTERNAL_STORAGE:
					// Already granted so go ahead with original request
					startRingtoneService(itemIndex, 1);
					break;

				case REQUEST_CODE_PERMISSION_WRITE_NOTIFICATIONS:
					// Already granted so go ahead with original request
					startRingtoneService(itemIndex, 2);
					break;

				case REQUEST_CODE_PERMISSION_ALARM_NOTIFICATIONS:
					// Already granted so go ahead with original request
					startRingtoneService(itemIndex, 4);
					break;

				default:
					break;
			}

			pendingRequest = -1;
			pendingRequestType = -1;
		}
	}

	/**
	 * The same listener serves both buttons; the listeners passed in tell them apart by the button
	 * id.
	 */
	private void showConfirmDialog(String reason,
								   DialogInterface.OnClickListener okListener,
								   DialogInterface.OnCancelListener cancelListener)
	{
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
		builder.setMessage(reason)
				.setPositiveButton(android.R.string.ok, okListener)
				.setNegativeButton(android.R.string.cancel, okListener)
				.setOnCancelListener(cancelListener)
				.create().show();
	}

	/**
	 * Each entry uses its group id as the action and its item id as the playlist position, which
	 * onContextItemSelected decodes. The ringtone entry also needs a cellular radio.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int pos)
	{
		if (mPlaylist != null && mPlaylist.isValidIndex(pos))
		{
			AudioItem item = mPlaylist.getItem(pos);
	
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(6, pos, 0, R.string.audio_context_menu_track_info);
			}
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title);
	
			if (ringtoneEnabled && hasCellularRadio())
				menu.add(1, pos, 0, R.string.audio_context_menu_ringtone);
			if (notificationEnabled)
				menu.add(2, pos, 0, R.string.audio_context_menu_notification_sound);
			if (alarmEnabled)
				menu.add(3, pos, 0, R.string.audio_context_menu_alarm_sound);
			if (shareEnabled)
				menu.add(4, pos, 0, R.string.audio_context_menu_share);
		}
	}

	private boolean hasCellularRadio()
	{
		// A missing TelephonyManager counts as having a radio; only PHONE_TYPE_NONE counts as
		// having none.
		TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}
		
	/**
	 * The item id is the playlist position and the group id is the action. An id of -1, or an
	 * unknown group, goes to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		boolean rc = true;
		final int pos = item.getItemId();

		if (pos != -1)
		{
			AudioItem audioItem = null;

			switch (item.getGroupId())
			{
				case 1:
					if (ringtoneEnabled)
					{
						// Writable settings go straight to the storage-permission step. Otherwise
						// the write-settings screen comes first.
						if (canWriteSettings())
							requestSavePermission(REQUEST_CODE_PERMISSION_WRITE_EXTERNAL_STORAGE, pos);
						else
							requestWriteSettings(REQUEST_CODE_PERMISSION_WRITE_EXTERNAL_STORAGE, pos);
					}
					break;

				case 2:
					if (notificationEnabled)
					{
						if (canWriteSettings())
							requestSavePermission(REQUEST_CODE_PERMISSION_WRITE_NOTIFICATIONS, pos);
						else
							requestWriteSettings(REQUEST_CODE_PERMISSION_WRITE_NOTIFICATIONS, pos);
					}
					break;

				case 3:
					if (alarmEnabled)
					{
						if (canWriteSettings())
							requestSavePermission(REQUEST_CODE_PERMISSION_ALARM_NOTIFICATIONS, pos);
						else
							requestWriteSettings(REQUEST_CODE_PERMISSION_ALARM_NOTIFICATIONS, pos);
					}
					break;

				case 4:
					if (shareEnabled)
					{
						Intent intent = null;
	
						if (mPlaylist != null)
						{
							AudioItem track = mPlaylist.getItem(pos);

							if (track != null)
							{
								String shareText = buildNowPlayingText(track);
								if (shareText.length() == 0)
									shareText = getString(R.string.listening_to, ThemeColors.getDisplayName(this, themeIndex));
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, shareText);
							}
							else
							{
								Toast toast = Toast.makeText(Radio192004.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
								toast.show();
							}
						}
						else
						{
							Toast toast = Toast.makeText(Radio192004.this, R.string.error_no_playlist, Toast.LENGTH_LONG);
							toast.show();
						}
	
						if (intent != null)
							startActivity(intent);
					}
					break;

				case 6:
					if (mPlaylist != null)
						audioItem = mPlaylist.getItem(pos);
					if (audioItem != null)
					{
						audioItem.source.isLiveStream();
						// pendingItem is read when the progress dialog is prepared, and that is
						// where the lookup starts.
						pendingItem = audioItem;
						showDialog(DIALOG_PROGRESS);
					}
					break;

				case 11:
					if (mPlaylist != null)
						audioItem = mPlaylist.getItem(pos);
					if (audioItem != null)
					{
						final String from_uri = audioItem.uri;

						// Only downloadable, non-live items are downloaded. Without a bound cache
						// service, a DOWNLOAD intent sends AUTOPLAY true, the same value this
						// group's direct call passes as its last argument.
						if (audioItem.isDownloadable() && !audioItem.source.isLiveStream())
						{
							if (cacheService != null)
								cacheService.download(from_uri, false, true);
							else
							{
								final Intent serviceIntent = new Intent("net.mivorio.dev622020.app687577.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								serviceIntent.putExtra("net.mivorio.dev622020.app687577.extra.FROM_URI", from_uri);
								serviceIntent.putExtra("net.mivorio.dev622020.app687577.extra.AUTOPLAY", true);
								startService(serviceIntent);
							}

							buildAnalyticsEvent();
							getActivityTitleForAnalytics();
						}
					}
					break;

				case 12:
					if (mPlaylist != null)
						audioItem = mPlaylist.getItem(pos);
					if (audioItem != null)
					{
						final String from_uri = audioItem.uri;

						// Same as the group above, with false for the last argument and for
						// AUTOPLAY.
						if (audioItem.isDownloadable() && !audioItem.source.isLiveStream())
						{
							if (cacheService != null)
								cacheService.download(from_uri, false, false);
							else
							{
								final Intent serviceIntent = new Intent("net.mivorio.dev622020.app687577.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								serviceIntent.putExtra("net.mivorio.dev622020.app687577.extra.FROM_URI", from_uri);
								serviceIntent.putExtra("net.mivorio.dev622020.app687577.extra.AUTOPLAY", false);
								startService(serviceIntent);
							}
						}
					}
					break;

				case 13:
					// Cancelling needs a bound cache service; there is no intent fallback.
					if (mPlaylist != null && cacheService != null)
					{
						audioItem = mPlaylist.getItem(pos);
						if (audioItem != null)
						{
							final String from_uri = audioItem.uri;

							cacheService.cancelDownload(from_uri);
						}
					}
					break;

				case 14:
				{
					playTrackAt(pos);
					buildAnalyticsEvent();
					getActivityTitleForAnalytics();
				}
				break;

				case 15:
				{
					playTrackAt(pos);
					buildAnalyticsEvent();
					getActivityTitleForAnalytics();
				}
				break;

				case 16:
				{
					if (audioService != null)
					{
						// Pause is sent only when this position is the current track of the
						// playlist the service is playing.
						if (mPlaylist != null && mPlaylist.isSamePlaylist(audioService.getPlaylist()) && mPlaylist.isCurrentIndex(pos))
						{
							audioService.playerType = 3;
							audioService.setAutoPlay(false);

							final Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

							startService(pauseIntent);
						}
					}
				}
				break;

				case 17:
				{
					if (audioService != null)
					{
						// Stop uses the same current-track check as pause.
						if (mPlaylist != null && mPlaylist.isSamePlaylist(audioService.getPlaylist()) && mPlaylist.isCurrentIndex(pos))
						{
							audioService.playerType = 3;
							audioService.setAutoPlay(false);

							final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(stopIntent);
						}
					}
				}
				break;

				case 18:
				{
					boolean changed = false;

					if (audioService != null && mPlaylist != null)
					{
						// For the current track of the active playlist, the service position is
						// reset as well as the cached progress. For any other track only the
						// cached progress goes to 0. The list is redrawn only if something
						// changed.
						if (mPlaylist.isSamePlaylist(audioService.getPlaylist()) && mPlaylist.isCurrentIndex(pos))
						{
							audioService.playerType = 3;
							audioService.setAutoPlay(false);

							audioService.resetPosition();
							if (cacheService != null)
								cacheService.setProgress(mPlaylist.getUri(pos), 0);
							changed = true;
						}
						else if (cacheService != null)
						{
							cacheService.setProgress(mPlaylist.getUri(pos), 0);
							changed = true;
						}
					}

					if (changed)
					{
						final RecyclerView.Adapter adapter = mRecycler.getAdapter();

						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				break;

				case 19:
				{
					if (mPlaylist != null)
						audioItem = mPlaylist.getItem(pos);
					if (audioItem != null)
					{
						final String from_uri = audioItem.uri;
	
						// A bound cache service deletes directly; otherwise a DELETE intent
						// carries the uri.
						if (cacheService != null)
						{
							cacheService.deleteFile(from_uri);
						}
						else
						{
							final Intent serviceIntent = new Intent("net.mivorio.dev622020.app687577.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
	
							serviceIntent.putExtra("net.mivorio.dev622020.app687577.extra.FROM_URI", from_uri);
							startService(serviceIntent);
						}
					}
				}
				break;

				default:
					rc = super.onContextItemSelected(item);
					break;
			}
		}
		else
			rc = super.onContextItemSelected(item);

		return rc;
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio192004_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	/**
	 * Example: title "Song" with empty album, artist "Band" and no year gives "Song (Band)". A
	 * shareable uri is then appended after a space. Without a title the uri alone is used, and the
	 * result is always wrapped in the listening_to string.
	 */
	private String buildNowPlayingText(AudioItem item)
	{
		String nowPlaying = "";

		if (item != null)
		{
			if (item.title != null && item.title.length() > 0)
			{
				boolean haveAlbum = item.album != null && item.album.length() > 0;
				boolean haveArtist = item.artist != null && item.artist.length() > 0;
				boolean haveYear = item.year != null && item.year.length() > 0;
				nowPlaying = item.title;
				if (haveAlbum || haveArtist || haveYear)
				{
					nowPlaying += " (";
					if (haveAlbum)
					{
						nowPlaying += item.album;
						if (haveArtist) nowPlaying += ", " + item.artist;
						if (haveYear) nowPlaying += ", " + item.year;
					}
					else if (haveArtist)
					{
						nowPlaying += item.artist;
						if (haveYear) nowPlaying += ", " + item.year;
					}
					else if (haveYear)
					{
						nowPlaying += item.year;
					}
	
					nowPlaying += ")";
				}
	
				if (item.hasShareableUri())
				{
					if (nowPlaying.length() > 0) nowPlaying += " ";
					nowPlaying += item.uri;
				}
			}
			else if (item.uri != null && item.uri.length() > 0)
			{
				nowPlaying = item.uri;
			}
		}

		return getString(R.string.listening_to, nowPlaying);
	}

	private void updatePlaybackUi()
	{
		// Works only for this playlist. The title is refreshed only while titleView is uncached,
		// which is the case after onStop or playTrackAt.
		if (audioService != null && isPlayingPlaylist())
		{
			final int position;

			if (audioService.hasTrack())
			{
				if (titleView == null)
					setTrackTitle(audioService.getNowPlayingText());
				position = audioService.getPosition();
				if (position != -1)
					setCurrentTime(TimeFormatter.format(position));
				else
					setCurrentTime("0:00");

				if (audioService.isPlaying() && timeView != null)
				{
					// Removed before posting, so at most one progress run is waiting.
					timeView.removeCallbacks(progressUpdater);
					timeView.postDelayed(progressUpdater, 1000L);
				}
			}
			else
			{
				setCurrentTime("0:00");
			}

			updatePlayButtons(audioService.isPlaying());
		}
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	/**
	 * Inflates the controls, wires the buttons and list, and restores dialog and title state. If
	 * the manager is busy, results come through PlaylistManagerReceiver. Otherwise the playlist is
	 * built from resources when it cannot be expanded, or requested from the manager when it can.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Radio192004_activity_title);

		final ViewStub stub = (ViewStub)findViewById(R.id.music_controls);

		if (stub != null)
		{
			// With NO_ID the inflated root keeps the id it declares in radio_controls.
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			final View inflatedView = stub.inflate();

			if (inflatedView == null)
				stub.setVisibility(View.GONE);
		}
		
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		if (stopButton == null)
			stopButton = (ImageButton)findViewById(R.id.stop);
		if (stopButton != null)
			stopButton.setOnClickListener(this);

		mRecycler = (RecyclerView)findViewById(R.id.recycler);
		mRecycler.setHasFixedSize(true);

		// Use a linear layout manager
		mLayoutManager = new LinearLayoutManager(this);
		mRecycler.setLayoutManager(mLayoutManager);

		// Get the current theme palette
		if (themeIndex == -1)
			themeIndex = ThemeColors.getThemeId(this);

		boolean needTrackInfo = false;

		if (savedInstanceState != null)
		{
				showingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
				lastHtml = savedInstanceState.getString("LastBad7Html");
				pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
				// A pending lookup or an open dialog forces a load with no age limit.
				needTrackInfo = pendingItem != null ? true : showingInfo;
				infoTitle = savedInstanceState.getString("TrackInfoTitle");
				infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
				infoArtist = savedInstanceState.getString("TrackInfoArtist");
				infoYear = savedInstanceState.getString("TrackInfoYear");
				infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
				infoDescription = savedInstanceState.getString("TrackInfoDescription");
				infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
				statusText = savedInstanceState.getString("StatusText");
				if (statusText != null)
					setTrackTitle(statusText);
				startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
				needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
				playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		autoPlayPending = false;

		if (!Radio192004_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this,
												  R.array.Radio192004_track_types,
												  R.array.Radio192004_track_files);
			
			// Not expandable: the list is built at once from the four resource arrays, so
			// mPlaylist is ready before onStart.
			if (!playlistExpandable)
			{
				Playlist.PlaylistExpander shareHelper = new Playlist.PlaylistExpander(this);
		
				shareHelper.path = "Radio192004/radio_playlist_687577_622020_192004";
		
				final Playlist.PlaylistExpander trackHelper = shareHelper.withResources(this,
						R.array.Radio192004_track_files,
						R.array.Radio192004_track_titles,
						R.array.Radio192004_track_descriptions,
						R.array.Radio192004_track_types
						);
		
				trackHelper.expandMode = Playlist.ExpandMode.AUTOMATIC;
				trackHelper.shuffleMode = getShuffleMode();
				trackHelper.repeatMode = Playlist.RepeatMode.OFF;
				trackHelper.ownerClassName = this.getClass().getName();
				
				mPlaylist = trackHelper.build();
	
				updateAdapter();
			}
			else
			{
				needRefreshAction = true;
				
				loadPlaylist(!showingInfo && !needTrackInfo ? 86400000L : 0L);
			}
		}
		else
		{
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this,
												  R.array.Radio192004_track_types,
													R.array.Radio192004_track_files);

				// On a fresh start while the manager is busy, expandability is read here so the
				// refresh menu item is kept.
				needRefreshAction = playlistExpandable;
			}
			// Shows the indicator again when expansion is still running.
			if (Radio192004_PlaylistManager.isExpanding(this)) startRefreshIndicator();
		}
		
		// Volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		final Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

		if (display != null)
			displayRotation = display.getRotation();

		// -1 means no swatch color yet, so colors come from the toolbar theme.
		applyThemeColors(-1);
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		
		// Only expandable lists react: an EXPANDED status expands again, and SAVED reloads with a
		// 24-hour limit. Other statuses do nothing.
		if (playlistExpandable)
		{
			AdManager.refresh();

			final PlaylistStatus status = Radio192004_PlaylistManager.getStatus(this);
			
			if (status == PlaylistStatus.EXPANDED)
				refreshPlaylist();
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		streamMode = PodcastPreferences.getDefaultPlayMode(this);

		// If audio service was not running, binding will launch it.
		// If it was already running, the system just acquires a
		// reference to it.

		if (!serviceBound && !serviceBinding)
		{
			serviceBinding = true;
			final Intent serviceIntent = new Intent("net.mivorio.dev622020.app687577.audio.action.START", null, Radio192004.this, AudioService.class);
			serviceIntent.putExtra("net.mivorio.dev622020.app687577.extra.PLAYER_TYPE", 3);
			bindService(serviceIntent, playerConnection, BIND_AUTO_CREATE);
		}

		// Each receiver is registered only while its field is null, and onStop unregisters it and
		// nulls the field, so each one is registered at most once.
		if (audioReceiver == null)
		{
			IntentFilter filter = new IntentFilter("net.mivorio.dev622020.app687577.broadcast.STATE_CHANGED");
			filter.addAction("net.mivorio.dev622020.app687577.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("net.mivorio.dev622020.app687577.broadcast.POSITION_CHANGED");
			filter.addAction("net.mivorio.dev622020.app687577.broadcast.TRACK_CHANGED");
			filter.addAction("net.mivorio.dev622020.app687577.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
				registerReceiver(audioReceiver, filter);
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("net.mivorio.dev622020.app687577.SetRingtoneService.RINGTONE_SET");
			filter.addAction("net.mivorio.dev622020.app687577.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				registerReceiver(ringtoneReceiver, filter);
		}

		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("net.mivorio.dev622020.app687577.Radio192004.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("net.mivorio.dev622020.app687577.Radio192004.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("net.mivorio.dev622020.app687577.Radio192004.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("net.mivorio.dev622020.app687577.Radio192004.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("net.mivorio.dev622020.app687577.Radio192004.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				registerReceiver(playlistReceiver, filter);
		}

		updatePlaybackUi();
	}

	/**
	 * Save user location in playlist
	 */
	@Override
	protected void onPause()
	{
		super.onPause();

		// Called on every pause, so the scroll position and playback index are stored before the
		// activity can be killed.
		savePlaylistState();
		
		retainingInstance = false;
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		if (playlistExpandable)
		{
			// Saving is skipped while the manager is saving or expanding.
			if (!Radio192004_PlaylistManager.isSavingOrExpanding(this))
				savePlaylist();
		}
		
		if (cacheCheckTask != null)
		{
			cacheCheckTask.cancel(true);
			cacheCheckTask = null;
		}
		
		// Unbinding while a bind is still in progress also releases that connection.
		if (serviceBound || serviceBinding)
		{
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		
		if (audioReceiver != null)
		{
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		
		if (ringtoneReceiver != null)
		{
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		
		if (playlistReceiver != null)
		{
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		if (blinker != null)
			blinker.stop();
		if (timeView != null)
		{
			timeView.removeCallbacks(progressUpdater);
			timeView.setVisibility(View.VISIBLE);
		}

		// Dropping the cached views makes the next use look them up again and refresh the title.
		titleView = null;
		seekBar = null;

		stopRefreshIndicator();
	}

	@Override
	protected void onToolbarSwatchReady(int swatchBlendedColor, int swatchPrimaryColor)
	{
		// -1 means no blended color; only then is the controls background left as it is.
		if (swatchBlendedColor != -1)
		{
			toolbarBackground = swatchBlendedColor;
	
			final LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if (layout != null)
				layout.setBackgroundColor(toolbarBackground);
		}
		
		applyThemeColors(swatchPrimaryColor);
	}

	private void applyThemeColors(int swatchPrimaryColor)
	{
		// Set background and text color of various widgets to match current theme

		if (swatchPrimaryColor == -1)
		{
			// With no swatch, the accent comes from the toolbar theme style when the attribute
			// resolves. A swatch color replaces it directly.
			final int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
	
			if (toolbarTheme != 0)
				accentColor = ThemeUtils.getColor(ThemeUtils.getThemeStyle(this, toolbarTheme));
		}
		else
		{
			accentColor = swatchPrimaryColor;
		}
		
		toolbarTint = accentColor;
		
		final int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0)
			toolbarTint = ThemeUtils.getAccentColor(ThemeUtils.getThemeStyle(this, toolbarTheme), accentColor);

		// The play, pause and stop icons are tinted with SRC_IN, and the title and time text take
		// the accent color.
		final ImageView imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null) imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		final ImageView imageView2 = (ImageView)findViewById(R.id.pause);
		if (imageView2 != null) imageView2.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

		final TextView titleView = (TextView)findViewById(R.id.track_title);
		if (titleView != null) titleView.setTextColor(accentColor);

		final TextView timeView = (TextView)findViewById(R.id.time_current);
		if (timeView != null) timeView.setTextColor(accentColor);

		final ImageView imageView3 = (ImageView)findViewById(R.id.stop);
		if (imageView3 != null) imageView3.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
	}
	
	/**
	 * Release references to allocated resources
	 */
	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		// Any running info lookup is cancelled. The service reference is dropped here, since
		// unbinding already happened in onStop.
		if (infoTask != null)
		{
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;

		// Clean up resources

		audioService = null;
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks a configuration-change retain; onPause clears it again.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Save currently playing track information
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (pendingItem != null)
			outState.putParcelable("GettingTrackInfo", pendingItem);
		outState.putString("LastBad7Html", lastHtml);
		outState.putBoolean("ShowingTrackInfo", showingInfo);
		// The scroll offset is read from the live dialog view only while the dialog is showing.
		// Otherwise the stored offset is not written.
		if (showingInfo && trackInfoView != null)
		{
			final View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				infoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", infoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", infoTitle);
		outState.putString("TrackInfoAlbum", infoAlbum);
		outState.putString("TrackInfoArtist", infoArtist);
		outState.putString("TrackInfoYear", infoYear);
		outState.putString("TrackInfoShoutcast", infoShoutcast);
		outState.putString("TrackInfoDescription", infoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog rc;

		switch (id)
		{
			// Cancelling the progress dialog cancels the lookup and removes the dialog, so the
			// next showDialog builds and prepares a fresh one.
			case DIALOG_PROGRESS:
			{
				ProgressDialog progress = new ProgressDialog(this);
				rc = progress;
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					public void onCancel(DialogInterface arg0)
					{
						if (infoTask != null)
						{
							infoTask.cancel(true);
							infoTask = null;
							pendingItem = null;
							removeDialog(DIALOG_PROGRESS);
						}
					}
				});
				break;
			}

			case DIALOG_TRACK_INFO:
			{
				final LayoutInflater factory = LayoutInflater.from(this);
				// Kept in trackInfoView so onPrepareDialog can fill it and onSaveInstanceState can
				// read its scroll offset.
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);
				rc = new android.support.v7.app.AlertDialog.Builder(this)
						.setCancelable(true)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, newOkayAction)
						.setOnCancelListener(newDialogCancelledAction)
						.create();
				break;
			}

			default:
			{
				rc = super.onCreateDialog(id);
				break;
			}
		}

		return rc;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog rc)
	{
		super.onPrepareDialog(id, rc);
		// Each optional section (artist, album, year, stream, description) shows its heading, rule
		// and text only when its text is non-empty, and hides all three otherwise. A missing title
		// shows the no-title string.
		if (id == DIALOG_TRACK_INFO)
		{
			if (showingInfo && trackInfoView != null)
			{
				TextView textView;
				View rowView;
				
				textView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (textView != null)
				{
					if (infoTitle != null && infoTitle.length() > 0)
						textView.setText(infoTitle);
					else
						textView.setText(getString(R.string.track_has_no_title));
				}

				rowView = trackInfoView.findViewById(R.id.artist_heading);
				View rule = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (infoArtist != null && infoArtist.length() > 0)
				{
					if (rowView != null) rowView.setVisibility(View.VISIBLE);
					if (rule != null) rule.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(infoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (rowView != null) rowView.setVisibility(View.GONE);
					if (rule != null) rule.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}

				rowView = trackInfoView.findViewById(R.id.album_heading);
				rule = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (infoAlbum != null && infoAlbum.length() > 0)
				{
					if (rowView != null) rowView.setVisibility(View.VISIBLE);
					if (rule != null) rule.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(infoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (rowView != null) rowView.setVisibility(View.GONE);
					if (rule != null) rule.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}

				rowView = trackInfoView.findViewById(R.id.year_heading);
				rule = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (infoYear != null && infoYear.length() > 0)
				{
					if (rowView != null) rowView.setVisibility(View.VISIBLE);
					if (rule != null) rule.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(infoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (rowView != null) rowView.setVisibility(View.GONE);
					if (rule != null) rule.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}

				rowView = trackInfoView.findViewById(R.id.shoutcast_heading);
				rule = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (infoShoutcast != null && infoShoutcast.length() > 0)
				{
					if (rowView != null) rowView.setVisibility(View.VISIBLE);
					if (rule != null) rule.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(infoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (rowView != null) rowView.setVisibility(View.GONE);
					if (rule != null) rule.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}

				rowView = trackInfoView.findViewById(R.id.description_heading);
				rule = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (infoDescription != null && infoDescription.length() > 0)
				{
					if (rowView != null) rowView.setVisibility(View.VISIBLE);
					if (rule != null) rule.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(infoDescription);
						textView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							// Restore the saved scroll position after layout
							scrollView.post(new Runnable()
							{
								public final void run()
								{
									scrollView.scrollTo(0, infoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (rowView != null) rowView.setVisibility(View.GONE);
					if (rule != null) rule.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
			}

		}
		else if (id == DIALOG_PROGRESS)
		{
			// Preparing the progress dialog is what starts the lookup, so every
			// showDialog(DIALOG_PROGRESS) begins a new one.
			final AudioItem item = pendingItem;

			// With no item to look up, the error task is posted instead.
			if (item == null)
			{
				if (handler != null)
					handler.post(new TrackInfoErrorTask(this));
			}
			else
			{
				if (item.source.isLiveStream())
				{
					// Only fetch stream metadata when the stream differs from the last one

					if (isNewHtml(item.uri))
					{
						// Live streams are fetched with ShoutcastInfoTask. A repeated uri goes
						// straight to showTrackInfo with empty info, which hides the stream
						// section.
						pendingItem = item;

						final Radio192004_ShoutcastCallback listener = new Radio192004_ShoutcastCallback(this, item);
						final ShoutcastInfoTask task = new ShoutcastInfoTask(listener);
						infoTask = task;
						task.execute( item.uri );
					}
					else
						showTrackInfo(item, ShoutcastInfo.empty());
				}
				else
				{
					// Non-stream items use an asset lookup or a remote lookup; both report through
					// the same callback.
					pendingItem = item;

					final Radio192004_TrackInfoCallback listener = new Radio192004_TrackInfoCallback(this, item);

					if (item.isAsset())
					{
						final AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
						infoTask = task;
						try {
							String theUri = item.uri;
							// Asset paths get the playlist folder as a prefix. Example: folder
							// "tracks" and uri "a.mp3" open "tracks/a.mp3".
							String folderName = mPlaylist != null ? mPlaylist.folder : null;
							if (folderName != null && !"".equals(folderName))
								theUri = folderName + "/" + theUri;
							task.execute(getAssets().openFd(theUri));
						}
						catch (IOException e)
						{
							e.printStackTrace();
							infoTask = null;
							pendingItem = null;
							if (handler != null)
								handler.post(new ApplyTrackInfoTask(this, item));
						}
					}
					else
					{
						final RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
						infoTask = task;
						task.execute( item.uri );
					}
				}
			}
		}
	}

	private boolean isNewHtml(String html)
	{
		// A null uri never counts as new.
		return html != null && !html.equals(lastHtml);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// On return from the write-settings screen, a granted setting resumes the pending sound
		// action through the permission step; a refusal drops it.
		if (requestCode == REQUEST_CODE_WRITE_SETTINGS)
		{
			if (canWriteSettings())
			{
				if (pendingRequest != -1 && pendingRequestType != -1)
					requestSavePermission(pendingRequest, pendingRequestType);
			}
			else
			{
				pendingRequest = -1;
				pendingRequestType = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[], int[] grantResults)
	{
		switch (requestCode)
		{
			case REQUEST_CODE_PERMISSION_WRITE_EXTERNAL_STORAGE:
			{
				// Only the first grant result is checked. The pending position chosen earlier
				// selects the playlist item.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
					startRingtoneService(pendingRequestType, 1);
				break;
			}

			case REQUEST_CODE_PERMISSION_WRITE_NOTIFICATIONS:
			{
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
					startRingtoneService(pendingRequestType, 2);
				break;
			}

			case REQUEST_CODE_PERMISSION_ALARM_NOTIFICATIONS:
			{
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
					startRingtoneService(pendingRequestType, 4);
				break;
			}

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// Cleared for every request code, including codes passed to the superclass.
		pendingRequest = -1;
		pendingRequestType = -1;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// Share is always shown as an action with its icon, or removed entirely.
		if (shareButtonEnabled)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				
				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction)
		{
			// The refresh item is kept only when needRefreshAction is set. An indicator deferred
			// by startRefreshIndicator starts now that the item exists.
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
				startRefreshIndicator();
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		final boolean rc = super.onCreateOptionsMenu(inflater, menu, false);

		return rc;
	}

	/** Perform action when any button is clicked */
	@Override
	public void onClick(View v)
	{
		if (v != null)
		{
			switch (v.getId())
			{
				case R.id.prev:
				{
					// With the service playing this playlist, prev and next are sent to the
					// service. Otherwise they only move the local cursor and redraw the list.
					if (isPlayingPlaylist())
					{
						final Intent setResultIntent = new Intent(audioService.getPrevAction(), null, Radio192004.this, audioService.getClass());
						startService(setResultIntent);
					}
					else if (mPlaylist != null)
					{
						mPlaylist.previous();
						final RecyclerView.Adapter adapter = mRecycler.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
					else
					{
						Toast toast = Toast.makeText(Radio192004.this, R.string.error_no_playlist, Toast.LENGTH_LONG);
						toast.show();
					}
				}
				break;
				
				case R.id.next:
				{
					if (isPlayingPlaylist())
					{
						final Intent setResultIntent = new Intent(audioService.getNextAction(), null, Radio192004.this, audioService.getClass());
						startService(setResultIntent);
					}
					else if (mPlaylist != null)
					{
						mPlaylist.advance(Playlist.AdvanceReason.MANUAL);
						final RecyclerView.Adapter adapter = mRecycler.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
					else
					{
						Toast toast = Toast.makeText(Radio192004.this, R.string.error_no_playlist, Toast.LENGTH_LONG);
						toast.show();
					}
				}
				break;

				case R.id.indicator_shuffle:
				{
					// Toggles between SEQUENTIAL and SHUFFLE and shows a toast for the new mode.
					if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
						setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
					else
						setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
				break;

				case R.id.indicator_repeat:
				{
					// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a missing playlist
					// or mode counts as OFF.
					final Playlist.RepeatMode mode = (mPlaylist != null && mPlaylist.repeatMode != null) ? mPlaylist.repeatMode : Playlist.RepeatMode.OFF;
					switch (mode)
					{
						case OFF:	setRepeatMode(Playlist.RepeatMode.ONE_TRACK,	getString(R.string.repeating_current_song)); break;
						case ONE_TRACK: setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs)); break;
						case ALL_TRACKS:setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off)); break;
						default: break;
					}
				}
				break;
				
				case R.id.play:
				{
					if (audioService != null)
					{
						// Play hands this playlist to the service and asks for its current index,
						// or 0 when there is no playlist.
						audioService.setPlaylist(mPlaylist);
						audioService.playerType = 3;

						final Intent serviceIntent = new Intent(audioService.getPlayAction(), null, Radio192004.this, audioService.getClass());
						serviceIntent.putExtra("net.mivorio.dev622020.app687577.extra.TRACK_INDEX", mPlaylist != null ? mPlaylist.getCurrentIndex() : 0);
						serviceIntent.putExtra("net.mivorio.dev622020.app687577.extra.PLAYER_TYPE", 3);
						startService(serviceIntent);
						buildAnalyticsEvent();
						getActivityTitleForAnalytics();
					}
				}
				break;
				
				case R.id.pause:
				{
					if (audioService != null)
					{
						final Intent setResultIntent = new Intent(audioService.getPauseAction(), null, Radio192004.this, audioService.getClass());
						startService(setResultIntent);
					}
				}
				break;
				
				case R.id.stop:
				{
					if (audioService != null)
					{
						final Intent setResultIntent = new Intent(audioService.getStopAction(), null, Radio192004.this, audioService.getClass());
						startService(setResultIntent);
					}
				}
				break;
				
			}
		}
	}

	/**
	 * Moves the playlist cursor, then starts the service only if the adapter has a track at that
	 * position and a service is bound. A cleared titleView makes updatePlaybackUi refresh the
	 * title; without a binding it binds again.
	 */
	private void playTrackAt(int index)
	{
		if (mPlaylist != null)
			mPlaylist.setCurrentIndex(index);
		
		final PlaylistAdapter adapter = (PlaylistAdapter)(mRecycler.getAdapter());

		final AudioItem track = adapter != null ? (AudioItem) adapter.getItem(index) : null;

		// If playlist item has been selected

		if (track != null && audioService != null)
		{
			audioService.setPlaylist(mPlaylist);
			audioService.playerType = 3;

			audioService.setAutoPlay(false);

			final Intent serviceIntent = new Intent(audioService.getPlayAction(), null, Radio192004.this, audioService.getClass());
			serviceIntent.putExtra("net.mivorio.dev622020.app687577.extra.TRACK_INDEX", index);
			startService(serviceIntent);

			titleView = null;

			if (!serviceBound)
			{
				serviceBinding = true;
				bindService(serviceIntent, playerConnection, BIND_AUTO_CREATE);
			}
			else
				updatePlaybackUi();
		}
	}

	/**
	 * Creates the adapter once, and on later calls only swaps its playlist. It then scrolls to the
	 * row saved by savePlaylistState. Pending auto-play starts track 0 only when the service is
	 * stopped, or paused on a different playlist, and the flag is cleared whenever both playlist
	 * and service exist.
	 */
	@SuppressWarnings("unchecked")
	private void updateAdapter()
	{
		if (mRecycler != null)
		{
			if (mRecycler.getAdapter() == null)
			{
				mRecycler.setAdapter(new PlaylistAdapter(this, this, this, mPlaylist, R.layout.audio_list_row_radio192004));
			}
			else
			{
				final PlaylistAdapter adapter = (PlaylistAdapter)(mRecycler.getAdapter());
				if (adapter != null) adapter.setPlaylist(mPlaylist);
			}

			final SharedPreferences prefs = getPreferences(MODE_PRIVATE);

			if (prefs != null)
			{
				final int index = prefs.getInt("listIndex", 0);
				if (mLayoutManager != null)
					mLayoutManager.scrollToPosition(index);
			}
			
			if (autoPlayPending && mPlaylist != null && audioService != null)
			{
				final boolean differentPlaylist = !mPlaylist.isSamePlaylist(audioService.getPlaylist());
				
				if (audioService.isStopped() || (audioService.isPaused() && differentPlaylist))
				{
					playTrackAt(0);
				}
				
				autoPlayPending = false;
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean rc = false;
		// Handle item selection
		switch (item.getItemId())
		{
			case R.id.stop:
			{
				if (audioService != null)
				{
					final Intent setResultIntent = new Intent(audioService.getStopAction(), null, Radio192004.this, audioService.getClass());
					startService(setResultIntent);
				}
				rc = true;
			}
			break;
			
			case R.id.share:
			{
				// Share text prefers the service's now-playing text plus a shareable uri, then the
				// playlist's current item, and finally a listening-to line naming the theme.
				String shareText = "";
	
				if (audioService != null && audioService.hasTrack())
				{
					final String title = audioService.getNowPlayingText();

					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
						shareText = getString(R.string.listening_to, title);

					final AudioItem item1 = audioService.getCurrentItem();
					
					if (item1 != null && item1.hasShareableUri())
					{
						if (shareText.length() > 0) shareText += " ";
						shareText += item1.uri;
					}
				}
				else if (mPlaylist != null && mPlaylist.getCurrentIndex() != -1)
					shareText = buildNowPlayingText(mPlaylist.getCurrentItem());
	
				if (shareText.length() == 0)
					shareText = getString(R.string.listening_to, ThemeColors.getDisplayName(this, themeIndex));
	
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(shareIntent);
				rc = true;
			}
			break;

			case R.id.refresh:
			{
				savePlaylistState();
				refreshPlaylist();
				
				buildAnalyticsEvent();
				getActivityTitleForAnalytics();
				rc = true;
			}
			break;

			case R.id.shuffle_mode_on:
			{
				// The shuffle items leave rc false, so the superclass also receives them.
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			}
			break;
			
			case R.id.shuffle_mode_off:
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			}
			break;
			
			case R.id.repeat_mode_off:
			{
				// Repeat items are consumed only when a playlist exists.
				if (mPlaylist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					rc = true;
				}
			}
			break;
			
			case R.id.repeat_mode_single:
			{
				if (mPlaylist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					rc = true;
				}
			}
			break;
			
			case R.id.repeat_mode_all:
			{
				if (mPlaylist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					rc = true;
				}
			}
			break;
			
			case R.id.goto_current_track:
			{
				// This item always reports that there is no current track.
				String msg = getString(R.string.no_current_track);
				Toast toast = Toast.makeText(Radio192004.this, msg, Toast.LENGTH_LONG);
				toast.show();
				rc = true;
			}
			break;

			default:
				break;
		}

		if (!rc)
			rc = super.onOptionsItemSelected(item);
		return rc;
	}

	/**
	 * An empty override, so nothing runs here when the user leaves the activity.
	 */
	@Override
	protected void onUserLeaveHint()
	{
	}
}
