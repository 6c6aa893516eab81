/*
 * Shows a radio playlist in a list with play, pause and stop controls, drives a bound AudioService
 * by sending it intents, and updates the screen from the service's broadcasts. The playlist is
 * either built directly from resource arrays or loaded and expanded by
 * Radio192006_PlaylistManager. The manager hands its result over through a static slot plus a
 * broadcast, and PlaylistManagerReceiver answers by swapping the local list and passing it to the
 * service. Most display updates happen only while the service holds the same logical playlist as
 * this screen, as isPlaylistActive checks. onCreate obtains the list, onStart binds the service
 * and registers receivers, and onStop saves, unbinds and unregisters. Context menu entries open a
 * track info lookup shown through dialogs 3 and 2, share a track, or set it as a sound once the
 * settings and storage permissions are granted.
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
 * Acts as the click listener for its own transport buttons, and as the track-click and
 * context-menu listener that updateAdapter passes to PlaylistAdapter.
 */
public class Radio192006 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {
	private static boolean firstLaunch = true;
	/**
	 * Shared by every instance; isParentReachable asks it with the key "material".
	 */
	private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();
	int themeColor = -1;
	private int toolbarColor;
	private String statusText;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Action waiting on a permission: 1 ringtone, 2 notification sound, 3 alarm sound, matching
	 * the context menu groups; -1 means nothing is pending. Paired with pendingTrackIndex. Both
	 * are set before any permission prompt and reset to -1 once the request is granted, refused or
	 * cancelled.
	 */
	private int pendingRequestType = -1;
	private int pendingTrackIndex = -1;
	private Playlist playlist;
	private CacheLoader cacheListener;
	/**
	 * Overwritten from PodcastPreferences on every onStart.
	 */
	private PlayerType playbackType = PlayerType.STREAM;
	private Toast toast = null;
	private int toolbarColorValue = -536870913;
	private int toolbarAccentColor = -536870913;
	/**
	 * These flags decide which context menu entries onCreateTrackContextMenu adds, and
	 * onContextItemSelected checks them again before acting on groups 1 to 4.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	/**
	 * Decides in onCreateOptionsMenu whether the share action stays in the toolbar or is removed.
	 */
	private boolean shareVisible = true;
	private AudioService audioService;
	/**
	 * serviceBound turns true only in onServiceConnected, while bindingPending marks a bindService
	 * call that has been issued. onStop unbinds when either is set, so a connection still on its
	 * way is also released.
	 */
	private boolean serviceBound = false;
	private boolean bindingPending = false;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Cleared in onCreate; when true, the next updateAdapter or service connection starts track 0
	 * and clears it again.
	 */
	private boolean refreshOnStart;
	/**
	 * True between onRetainCustomNonConfigurationInstance and the next onPause.
	 */
	private boolean retaining;
	/**
	 * These three flags survive recreation through the saved instance state. needRefresh keeps the
	 * refresh menu item. progressWhenReady records a refresh animation asked for before that item
	 * existed, so onCreateOptionsMenu can start it.
	 */
	private boolean playlistExpandable;
	private boolean needRefresh;
	private boolean progressWhenReady;
	private MenuItem refreshItem;
	private View trackInfoView;
	/**
	 * Content of track info dialog 2, saved and restored with the instance state so the dialog can
	 * be filled again after recreation; trackInfoScrollY is the description's scroll offset.
	 */
	boolean showingTrackInfo;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose info is being looked up, or null. A non-null value saved with the instance state
	 * makes onCreate treat the lookup as still in progress.
	 */
	AudioItem pendingItem;
	/**
	 * Lookup started by onPrepareDialog for dialog 3; cancelled when that dialog is cancelled and
	 * in onDestroy.
	 */
	Cancellable infoTask;
	/**
	 * isNewHtml compares a stream URI against this value, and a live stream's lookup only starts
	 * when they differ; it is carried across recreation under the key "LastBad7Html".
	 */
	volatile String lastStatusHtml;
	/**
	 * Created with the activity, so runnables posted to it run on the thread that built the
	 * activity.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * When cacheService is set, the context menu's download, cancel, progress and delete actions
	 * call it directly. Otherwise download and delete are sent to AudioCacheService as intents.
	 */
	private AudioCacheService cacheService;
	private boolean cacheBound;
	/**
	 * Cancelled and dropped in onStop.
	 */
	private CacheSyncTask syncTask;

	/**
	 * Views are looked up lazily where they are used; onStop drops seekBar and titleView so they
	 * are found again later.
	 */
	private SeekBar seekBar;
	private TextView timeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	@Override
	public String[] getParentClassNamesArray() {
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}
	@Override
	protected boolean isParentReachable() {
		return activityHelper.isReachable(this, "material");
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio192006_activity_title);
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

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 50 comes back from the write-settings screen opened in
		// requestWriteSettingsPermission. The result code is not used; canWriteSettings is asked
		// again instead. If it now passes and an action is still pending, the flow moves on to the
		// storage check; otherwise the pending action is dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestType != -1 && pendingTrackIndex != -1) {
					checkStoragePermission(pendingRequestType, pendingTrackIndex);
				}
			}
			else {
				pendingRequestType = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		// A null view is ignored; otherwise the view id picks the control.
		if (v != null) {
			final int id = v.getId();

			if (id == R.id.play) {
				if (audioService != null) {
					// The service is given this screen's playlist and player type 3 before the
					// play intent. It then plays this list from the playlist's current index, or
					// from 0 when there is no playlist.
					audioService.setPlaylist(this.playlist);
					audioService.playerType = 3;

					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int trackIndex = 0;
					if (playlist != null) trackIndex = playlist.getCurrentIndex();
					intent.putExtra("net.mivorio.dev622020.app687577.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("net.mivorio.dev622020.app687577.extra.PLAYER_TYPE", 3);
					startService(intent);

					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause) {
				// Pause and stop only forward an intent carrying the service's own action, and do
				// nothing until the service is bound.
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.prev) {
				// When the service is playing this list, it moves to the previous track itself.
				// Otherwise only the local current index moves and the rows are redrawn to show
				// the new selection, with a toast when there is no playlist. The next button below
				// works the same way.
				if (isPlaylistActive()) {
					Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) adapter.notifyDataSetChanged();
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.next) {
				if (isPlaylistActive()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else {
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) adapter.notifyDataSetChanged();
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.indicator_shuffle) {
				// Sequential turns into shuffle; any other mode, shuffle included, goes back to
				// sequential.
				Playlist.ShuffleMode shuffle = getShuffleMode();
				if (shuffle == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat) {
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again. With no playlist or no
				// mode set it counts as OFF, so the first tap selects ONE_TRACK.
				final Playlist.RepeatMode repeat = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (repeat) {
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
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

	@Override
	public final void onTrackClick(int position) {
		// Negative positions, such as a row no longer bound to an item, are skipped.
		if (position >= 0) {
			playTrack(position);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int itemPosition) {
		// Each entry encodes the action in its group id (6 info, 1 ringtone, 2 notification, 3
		// alarm, 4 share) and the track position in its item id; onContextItemSelected reads both
		// back. Nothing is added for an invalid position.
		if (playlist != null && playlist.isValidIndex(itemPosition)) {
			AudioItem item = playlist.getItem(itemPosition);

			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, itemPosition, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneEnabled == true) {
				// A ringtone entry also needs a phone radio, as hasPhoneService reports.
				if (hasPhoneService()) {
					menu.add(1, itemPosition, 0, R.string.audio_context_menu_ringtone);
				}
			}

			if (notificationEnabled == true) menu.add(2, itemPosition, 0, R.string.audio_context_menu_notification_sound);
			if (alarmEnabled == true) menu.add(3, itemPosition, 0, R.string.audio_context_menu_alarm_sound);
			if (shareEnabled == true) menu.add(4, itemPosition, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Builds "title (artist, album, year)", leaving out empty parts, and the parentheses too when
	 * all three are empty. The URI is added when the item says it can be shared. For title "Song",
	 * no artist, album "Live" and year "1999", the text is "Song (Live, 1999)". Without a title
	 * the URI alone is used; a null item, or one with neither, gives an empty string. The result
	 * is then placed into the listening_to resource.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String nowPlaying;
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean hasArtist = false;
				boolean hasAlbum = false;
				boolean hasYear = false;

				if (artist != null && artist.length() > 0) hasArtist = true;
				if (album != null && album.length() > 0) hasAlbum = true;
				if (year != null && year.length() > 0) hasYear = true;

				if (hasArtist || hasAlbum || hasYear) {
					title = title + " ";
					title = title + "(";
					// With an artist, album and year follow it, separated by commas; without one,
					// the first part present starts the list.
					if (hasArtist) {
						title = title + artist;
						if (hasAlbum) title = title + ", " + album;
						if (hasYear) title = title + ", " + year;
					}
					else if (hasAlbum) {
						title = title + album;
						if (hasYear) title = title + ", " + year;
					}
					else if (hasYear) {
						title = title + year;
					}
					title = title + ")";
				}

				// The shareable URI goes last, after a separating space.
				if (item.hasShareableUri()) {
					if (title.length() > 0) title = title + " ";
					title = title + item.uri;
				}

				nowPlaying = title;
			}
			else {
				String streamUrl = item.uri;
				if (streamUrl != null && streamUrl.length() > 0) {
					nowPlaying = item.uri;
				}
				else {
					nowPlaying = "";
				}
			}
		}
		else {
			nowPlaying = "";
		}

		return getString(R.string.listening_to, nowPlaying);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Radio192006_activity_title);

		// The stub is replaced by the radio_controls layout; NO_ID keeps the id set in that layout
		// instead of giving the inflated view a new one.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(ViewStub.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// The buttons are looked up after inflation so views added by the controls layout can be
		// found; each one is optional.
		if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) playButton.setOnClickListener(this);

		if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) pauseButton.setOnClickListener(this);

		if (stopButton == null) stopButton = (ImageButton) findViewById(R.id.stop);
		if (stopButton != null) stopButton.setOnClickListener(this);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// -1 marks the theme id as not yet read.
		if (themeColor == -1) {
			themeColor = ThemeColors.getThemeId(this);
		}

		// True when the track info dialog or its lookup was in progress before recreation.
		boolean restoringTrackInfo;

		// Keys here must match those written in onSaveInstanceState; missing strings come back as
		// null and the scroll offset defaults to 0.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			restoringTrackInfo = showingTrackInfo;
			lastStatusHtml = savedInstanceState.getString("LastBad7Html");
			// Either an open info dialog or an unfinished lookup counts as restoring track info.
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) restoringTrackInfo = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// The last title shown goes back into the title view.
			if (statusText != null) setTrackTitle(statusText);

			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else {
			restoringTrackInfo = false;
		}

		refreshOnStart = false;

		// When the manager is neither loading nor expanding, this screen starts obtaining the
		// playlist itself. Otherwise it waits for the manager's broadcast, which it can receive
		// once onStart registers the receiver.
		if (!Radio192006_PlaylistManager.isLoadingOrExpanding(this)) {
			// Static instance is not valid, create it.
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio192006_track_types, R.array.Radio192006_track_files);

			// An expandable playlist is loaded from the manager's saved JSON file; the answer
			// arrives later as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
			if (playlistExpandable == true) {
				needRefresh = true;
				long maxAge = 0;

				// Use the normal expiration time unless track info is being restored,
				// in which case the saved playlist is treated as expired.
				if (showingTrackInfo == false && restoringTrackInfo == false) {
					// 24 × 60 × 60 × 1000 = 86,400,000 ms, one day, which fits in an int before
					// being widened to long.
					maxAge = 24 * 60 * 60 * 1000;
				}

				startPlaylistLoad(maxAge);
			}
			else {
				// This playlist is not expandable, so just compose it here.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

				// A fixed playlist is built synchronously from the resource arrays, with the same
				// path, modes and owner class that refreshPlaylist uses.
				String url = "Radio192006/radio_playlist_687577_622020_192006";
				expander.path = url;

				expander = expander.withResources(this, R.array.Radio192006_track_files, R.array.Radio192006_track_titles, R.array.Radio192006_track_descriptions, R.array.Radio192006_track_types);

				expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.ownerClassName = this.getClass().getName();

				playlist = expander.build();

				updateAdapter();
			}
		}
		else {
			// On a fresh launch the flags are worked out again; after recreation the saved ones
			// are kept.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio192006_track_types, R.array.Radio192006_track_files);
				needRefresh = playlistExpandable;
			}

			// The refresh animation starts now or, if the menu does not exist yet, is deferred
			// through progressWhenReady.
			boolean refreshing = Radio192006_PlaylistManager.isExpanding(this);
			if (refreshing) {
				startRefreshAnimation();
			}
		}

		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adViewLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, adViewLayout);

		// Rotation stays -1 when no default display is returned.
		Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (defaultDisplay != null) displayRotation = defaultDisplay.getRotation();

		// -1 takes the control colors from the toolbar theme.
		applyToolbarColors(-1);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Cancels any lookup still running and drops the pending item and the service reference.
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}

		pendingItem = null;
		audioService = null;
	}

	/**
	 * Registered in onStart and unregistered in onStop for the ringtone service's success and
	 * error actions; neither action changes this screen.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("net.mivorio.dev622020.app687577.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("net.mivorio.dev622020.app687577.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Registered in onStart for the service's state, position, now-playing text, track and error
	 * broadcasts.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Broadcasts are ignored unless the service is playing this screen's playlist, so
			// playback started from another list leaves these controls untouched.
			if (isPlaylistActive() == false) {
				return;
			}

			if ("net.mivorio.dev622020.app687577.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("net.mivorio.dev622020.app687577.extra.STATE");
				int playerType = intent.getIntExtra("net.mivorio.dev622020.app687577.extra.PLAYER_TYPE", 0);

				// The STATE extra must be the exact name of a PlaybackState constant; valueOf
				// throws for anything else, including a missing extra.
				switch (AudioService.PlaybackState.valueOf(stateString)) {
					case Preparing:
						// While preparing, the service's text becomes the title, the pause button
						// shows, and blinking stops with the time left visible. Position and time
						// reset to zero.
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}

						updatePlayPauseButtons(true);
						if (blinkTimer != null) {
							if (timeView != null) {
								blinkTimer.stop();
								timeView.setVisibility(View.VISIBLE);
							}
						}

						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						setTimeText("0:00");

						break;
					case Playing:
						updatePlaybackDisplay();
						updatePlayPauseButtons(true);

						if (blinkTimer != null) {
							if (timeView != null) {
								blinkTimer.stop();
								timeView.setVisibility(View.VISIBLE);
							}
						}
						break;
					// Paused shows the play button and starts blinking the time.
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkTimer != null) blinkTimer.start();
						break;
					case Stopped:
						// The seek bar is looked up here after onStop cleared it.
						if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
						if (seekBar != null) seekBar.setProgress(0);
						setTimeText("0:00");
						updatePlayPauseButtons(false);
						if (blinkTimer != null) {
							if (timeView != null) {
								blinkTimer.stop();
								timeView.setVisibility(View.VISIBLE);
							}
						}

						// Set title to empty string in order to force refresh of hidden textview, then set the title to the track name if any.
						if (statusText != null && statusText.equals(getString(R.string.no_track)) == false) {
							setTrackTitle("");
						}
						break;
					default:
						break;
				}

				// Rows are redrawn after any state change so the adapter can show the new state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
			else if ("net.mivorio.dev622020.app687577.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// A missing SEEK_POSITION extra counts as 0; the time text updates whether or
					// not a seek bar is present.
					int position = intent.getIntExtra("net.mivorio.dev622020.app687577.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					String timeString = TimeFormatter.format(position);
					setTimeText(timeString);
				}
				else {
					int position = intent.getIntExtra("net.mivorio.dev622020.app687577.extra.SEEK_POSITION", 0);
					String timeString = TimeFormatter.format(position);
					setTimeText(timeString);
				}
			}
			else if ("net.mivorio.dev622020.app687577.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("net.mivorio.dev622020.app687577.extra.NOW_PLAYING_TEXT");

				// Missing or empty text becomes the no_track string. Non-empty text is replaced by
				// an empty one when the service has stopped and the current title is not no_track.
				if (text != null && text.length() != 0) {
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
						if (statusText != null && statusText.equals(getString(R.string.no_track)) == false) {
							// Set title to empty string in order to force refresh of hidden textview, then set the title to the track name if any.
							text = "";
						}
					}
				}
				else {
					text = getString(R.string.no_track);
				}

				setTrackTitle(text);
			}
			else if ("net.mivorio.dev622020.app687577.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("net.mivorio.dev622020.app687577.broadcast.ERROR".equals(action)) {
				// An error message takes the title's place; a missing message leaves the title as
				// it was.
				String messageText = intent.getStringExtra("net.mivorio.dev622020.app687577.extra.ERROR_MESSAGE");
				if (messageText != null) {
					setTrackTitle(messageText);
				}
			}
		}
	}

	/**
	 * Registered in onStart for the manager's loaded, not-loaded, saved, expanded and error
	 * broadcasts.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("net.mivorio.dev622020.app687577.Radio192006.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				Playlist loadedList;

				// Worked out before the local list is replaced, because afterwards the comparison
				// would be against the new list. True when the service had no list or held the
				// same logical playlist as this screen.
				boolean serviceListWasCurrent = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

				// Repeat and shuffle are read from the outgoing list so the loaded one keeps this
				// screen's choices.
				Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// Get static reference to expanded playlist held in PlaylistManager.
				loadedList = Radio192006_PlaylistManager.getCurrentPlaylist();
				if (loadedList != null) {
					// The manager's static list replaces the local one. Shuffle and repeat are taken
					// over from this screen, and the loaded list is then saved again.
					playlist = loadedList;

					// Need to restore shuffle and repeat mode of the loaded list.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					setPlaylistOnService(playlist);

					updateAdapter();
					// The loaded list is written back through the manager.
					savePlaylist();

					// Hands the list over a second time, with player type 3, when the service was
					// on this screen's playlist before the swap.
					if (serviceListWasCurrent) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					// Title, time and buttons follow the new list, and the time starts blinking
					// again when the service is paused on it.
					updatePlaybackDisplay();
					if (audioService != null && isPlaylistActive()) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							if (blinkTimer != null) {
								blinkTimer.start();
							}
						}
					}
				}
			}
			else if ("net.mivorio.dev622020.app687577.Radio192006.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// With no usable saved list, the playlist is expanded anew from resources.
				refreshPlaylist();
			}
			else if ("net.mivorio.dev622020.app687577.Radio192006.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("net.mivorio.dev622020.app687577.Radio192006.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same swap as for a loaded list, but the list is not saved here, since
				// refreshPlaylist asks the manager to save after expanding.
				boolean serviceListWasCurrent = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

				Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedList;

				loadedList = Radio192006_PlaylistManager.getCurrentPlaylist();

				if (loadedList != null) {
					playlist = loadedList;

					// Need to restore shuffle and repeat mode of the loaded list.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					setPlaylistOnService(playlist);

					updateAdapter();

					if (serviceListWasCurrent) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				// The refresh animation ends even when no list came back.
				stopRefreshAnimation();
			}
			else if ("net.mivorio.dev622020.app687577.Radio192006.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The STATUS extra is parsed as a PlaylistStatus name; only ERROR_EXPANDING ends
				// the refresh animation.
				String state = intent.getStringExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.STATUS");
				if (state != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(state);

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
	 * Passes newList to the service. When the service already holds a different object for the
	 * same logical playlist, its current track is first located in newList so the playback
	 * position carries over. When it holds an unrelated playlist, the method returns and the
	 * service keeps its own. Does nothing without a service or a list.
	 */
	private void setPlaylistOnService(Playlist newList) {
		if (audioService != null) {
			if (newList != null) {
				Playlist originalLoadedList = audioService.getPlaylist();
				if (originalLoadedList != null) {
					Playlist.prepare();

					// The check compares against the playlist field, which callers have just set
					// to newList; an equal list skips the position search.
					boolean isSameList = originalLoadedList.equals((Object) playlist);

					if (!isSameList) {
						if (!originalLoadedList.isSamePlaylist(newList)) {
							return;
						}

						// Restore the playing position on the new list.
						int position = originalLoadedList.getCurrentIndex();

						// The old index is kept only if it still points at the service's current
						// item. Otherwise the service's item is looked up in newList, first as an
						// item and then by URI; for example, if the service now plays the item at
						// index 5 of the new list, indexOf gives 5. Without a current item the
						// position is -1.
						if (position == -1 || !AudioItem.areSame(originalLoadedList.getItem(position), audioService.getCurrentItem())) {
							AudioItem serviceItem = audioService.getCurrentItem();
							if (serviceItem != null) {
								position = newList.indexOf(serviceItem);
								if (position == -1) {
									position = newList.indexOfUri(serviceItem.uri);
								}
							}
							else {
								position = -1;
							}
						}

						// An index that is not valid for newList, -1 included, leaves newList's
						// current index as it was.
						if (newList.isValidIndex(position)) {
							newList.setCurrentIndex(position);
						}
					}

					// The service's state is copied so savePlaybackState can store it by name.
					newList.playbackState = audioService.getState();
				}

				audioService.setPlaylist(newList);
				audioService.playerType = 3;
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Saves the list scroll position and the current track on every pause.
		savePlaybackState();

		retaining = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		// Dialog 2 is filled from the trackInfo fields. Each optional section, with its heading
		// and line, is shown only when its text is non-empty and hidden otherwise; the title falls
		// back to track_has_no_title.
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (text != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						text.setText(trackInfoTitle);
					}
					else {
						text.setText(getString(R.string.track_has_no_title));
					}
				}

				View divider = trackInfoView.findViewById(R.id.artist_heading);
				View verticalLine = trackInfoView.findViewById(R.id.artist_line);
				text = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (divider != null) divider.setVisibility(View.VISIBLE);
					if (verticalLine != null) verticalLine.setVisibility(View.VISIBLE);
					if (text != null) {
						text.setText(trackInfoArtist);
						text.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (divider != null) divider.setVisibility(View.GONE);
					if (verticalLine != null) verticalLine.setVisibility(View.GONE);
					if (text != null) text.setVisibility(View.GONE);
				}

				divider = trackInfoView.findViewById(R.id.album_heading);
				verticalLine = trackInfoView.findViewById(R.id.album_line);
				text = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (divider != null) divider.setVisibility(View.VISIBLE);
					if (verticalLine != null) verticalLine.setVisibility(View.VISIBLE);
					if (text != null) {
						text.setText(trackInfoAlbum);
						text.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (divider != null) divider.setVisibility(View.GONE);
					if (verticalLine != null) verticalLine.setVisibility(View.GONE);
					if (text != null) text.setVisibility(View.GONE);
				}

				divider = trackInfoView.findViewById(R.id.year_heading);
				verticalLine = trackInfoView.findViewById(R.id.year_line);
				text = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (divider != null) divider.setVisibility(View.VISIBLE);
					if (verticalLine != null) verticalLine.setVisibility(View.VISIBLE);
					if (text != null) {
						text.setText(trackInfoYear);
						text.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (divider != null) divider.setVisibility(View.GONE);
					if (verticalLine != null) verticalLine.setVisibility(View.GONE);
					if (text != null) text.setVisibility(View.GONE);
				}

				divider = trackInfoView.findViewById(R.id.shoutcast_heading);
				verticalLine = trackInfoView.findViewById(R.id.shoutcast_line);
				text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (divider != null) divider.setVisibility(View.VISIBLE);
					if (verticalLine != null) verticalLine.setVisibility(View.VISIBLE);
					if (text != null) {
						text.setText(trackInfoShoutcast);
						text.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (divider != null) divider.setVisibility(View.GONE);
					if (verticalLine != null) verticalLine.setVisibility(View.GONE);
					if (text != null) text.setVisibility(View.GONE);
				}

				divider = trackInfoView.findViewById(R.id.description_heading);
				verticalLine = trackInfoView.findViewById(R.id.description_line);
				text = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (divider != null) divider.setVisibility(View.VISIBLE);
					if (verticalLine != null) verticalLine.setVisibility(View.VISIBLE);
					if (text != null) {
						text.setText(trackInfoDescription);
						text.setVisibility(View.VISIBLE);

						ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							final ScrollView scrollV = scrollView;
							// Posted so the saved offset is applied after the current pass, once
							// the description text is set.
							scrollV.post(new Runnable() {
								@Override
								public void run() {
									scrollV.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else {
					if (divider != null) divider.setVisibility(View.GONE);
					if (verticalLine != null) verticalLine.setVisibility(View.GONE);
					if (text != null) text.setVisibility(View.GONE);
				}
			}
		}
		else if (id == 3) {
			// Dialog 3 starts the lookup for pendingItem.
			final AudioItem item = pendingItem;

			// Dialog 3 is the "getting track info" progress dialog. Each branch ends by removing it
			// and, when there is an item, opening dialog 2.
			if (item != null) {
				// For live streams the lookup runs only when the stream URI differs from
				// lastStatusHtml; otherwise the info dialog opens at once with empty stream
				// details.
				if (item.source.isLiveStream()) {
					// Shoutcast streams.
					if (isNewHtml(item.uri)) {
						pendingItem = item;

						ShoutcastInfoTask task = new ShoutcastInfoTask(new TrackInfoLoadCallback(this, item));
						infoTask = task;

						task.execute(item.uri);
					}
					else {
						showTrackInfo(item, ShoutcastInfo.empty());
					}
				}
				else {
					pendingItem = item;

					TrackInfoShowListener thruster = new TrackInfoShowListener(this, item);

					// Asset tracks are opened through the AssetManager, with the playlist folder
					// prefixed when there is one, so folder "music" and URI "a.mp3" open
					// "music/a.mp3". Other tracks are looked up by URI.
					if (item.isAsset()) {
						// Asset.
						AssetTrackInfoTask task = new AssetTrackInfoTask(thruster);
						infoTask = task;

						try {
							String url = item.uri;

							String folder = playlist != null ? playlist.folder : null;
							if (folder != null && !("".equals(folder))) url = folder + "/" + url;
							task.execute(getAssets().openFd(url));
						}
						catch (IOException e) {
							e.printStackTrace();
							infoTask = null;
							pendingItem = null;
							if (handler != null) handler.post(new ClearTrackInfoRunnable(this, item));
						}
					}
					else {
						RemoteTrackInfoTask task = new RemoteTrackInfoTask(thruster);
						infoTask = task;
						task.execute(item.uri);
					}
				}
			}
			else {
				// With no item, a runnable reporting that no track info is available is posted
				// instead.
				if (handler != null) handler.post(new TrackInfoUnavailableRunnable(this));
			}
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only expandable playlists are checked on restart. An EXPANDED status triggers a fresh
		// expand, SAVED reloads the file with the one-day limit, and any other status does
		// nothing.
		if (playlistExpandable == true) {
			AdManager.refresh();

			// Get status of playlist state.
			PlaylistStatus status = Radio192006_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				refreshPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				long maxAge = 24 * 60 * 60 * 1000;
				startPlaylistLoad(maxAge);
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
		// Marks that the activity is being recreated with retained state.
		retaining = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		// Written only when a lookup is pending, so onCreate reads null otherwise.
		if (pendingItem != null) savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
		savedInstanceState.putString("LastBad7Html", lastStatusHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll offset is read from the dialog's scroll view only while the dialog is
		// showing; otherwise no offset is written and onCreate uses 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

		savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// The default play mode is read again on each start.
		playbackType = PodcastPreferences.getDefaultPlayMode(this);

		// bindingPending stops a second bindService call while the first connection has not
		// arrived.
		if (serviceBound == false && bindingPending == false) {
			bindingPending = true;

			// BIND_AUTO_CREATE creates the service if it is not running; onServiceConnected
			// completes the binding.
			Intent intent = new Intent("net.mivorio.dev622020.app687577.audio.action.START", null, this, AudioService.class);
			intent.putExtra("net.mivorio.dev622020.app687577.extra.PLAYER_TYPE", 3);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is created and registered once per start; onStop unregisters it and sets
		// the field to null so the next start registers a new one.
		if (audioReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("net.mivorio.dev622020.app687577.broadcast.STATE_CHANGED");
			intentFilter.addAction("net.mivorio.dev622020.app687577.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("net.mivorio.dev622020.app687577.broadcast.POSITION_CHANGED");
			intentFilter.addAction("net.mivorio.dev622020.app687577.broadcast.TRACK_CHANGED");
			intentFilter.addAction("net.mivorio.dev622020.app687577.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) registerReceiver(audioReceiver, intentFilter);
		}

		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("net.mivorio.dev622020.app687577.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("net.mivorio.dev622020.app687577.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) registerReceiver(ringtoneReceiver, intentFilter);
		}

		if (playlistReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("net.mivorio.dev622020.app687577.Radio192006.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("net.mivorio.dev622020.app687577.Radio192006.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("net.mivorio.dev622020.app687577.Radio192006.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("net.mivorio.dev622020.app687577.Radio192006.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("net.mivorio.dev622020.app687577.Radio192006.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) registerReceiver(playlistReceiver, intentFilter);
		}

		// Has no effect until the service is connected; onServiceConnected calls it again.
		updatePlaybackDisplay();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// The expandable list is saved unless the manager is already saving or expanding it.
		if (playlistExpandable && !Radio192006_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (syncTask != null) {
			syncTask.cancel(true);
			syncTask = null;
		}

		// Unbinding also covers a bind whose connection has not arrived yet.
		if (serviceBound || bindingPending) {
			unbindService(serviceConnection);
			serviceBound = false;
			bindingPending = false;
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

		// The cached title and seek bar views are dropped so they are looked up again;
		// updatePlaybackDisplay also sets the title only while titleView is null.
		titleView = null;

		seekBar = null;

		if (blinkTimer != null) {
			blinkTimer.stop();
		}
		if (timeView != null) {
			// Pending position updates on the time view are removed, and the time is made visible
			// in case the blink left it hidden.
			timeView.removeCallbacks(positionUpdater);
			timeView.setVisibility(View.VISIBLE);
		}

		stopRefreshAnimation();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * The item id is the track position and the group id is the action. Groups 1 to 4 and 6 match
	 * onCreateTrackContextMenu; groups 11 to 19 handle downloading, playback control and cache
	 * state for a track. Other groups, and an item id of -1, go to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = true;

		final int itemPosition = item.getItemId();

		if (itemPosition != -1) {

			int groupId = item.getGroupId();

			switch (groupId) {
				// Ringtone, notification and alarm entries first need the system write-settings
				// permission, then the storage permission, before setAsSound runs.
				case 1: {
					if (ringtoneEnabled == true) {
						if (canWriteSettings()) {
							checkStoragePermission(1, itemPosition);
						}
						else {
							requestWriteSettingsPermission(1, itemPosition);
						}
					}
					break;
				}
				case 2: {
					if (notificationEnabled == true) {
						if (canWriteSettings()) {
							checkStoragePermission(2, itemPosition);
						}
						else {
							requestWriteSettingsPermission(2, itemPosition);
						}
					}
					break;
				}
				case 3: {
					if (alarmEnabled == true) {
						if (canWriteSettings()) {
							checkStoragePermission(3, itemPosition);
						}
						else {
							requestWriteSettingsPermission(3, itemPosition);
						}
					}

					break;
				}
				case 4: {
					if (shareEnabled == true) {
						// Sharing uses buildNowPlayingText for the chosen track, falling back to
						// the listening_to text with the theme's display name when that is empty.
						// A missing item or playlist shows a toast and leaves the case before any
						// intent is started.
						Intent shareIntent = null;

						if (playlist != null) {

							AudioItem itemBundle = playlist.getItem(itemPosition);
							if (itemBundle != null) {
								String shareContent = buildNowPlayingText(itemBundle);
								if (shareContent.length() == 0) {
									shareContent = getString(R.string.listening_to, ThemeColors.getDisplayName(this, themeColor));
								}

								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, shareContent);
							}
							else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
								break;
							}
						}
						else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
							break;
						}

						if (shareIntent != null) {
							startActivity(shareIntent);
						}
					}
					break;
				}
				case 6: {
					if (playlist != null) {
						AudioItem offlineItem = playlist.getItem(itemPosition);
						if (offlineItem != null) {
							// Both kinds of item go through dialog 3, whose onPrepareDialog picks
							// the stream or file lookup.
							final boolean shoutcast = offlineItem.source.isLiveStream();
							if (shoutcast) {
								pendingItem = offlineItem;
								showDialog(3);
							}
							else {
								pendingItem = offlineItem;
								showDialog(3);
							}
						}
					}
					break;
				}
				case 11: {
					if (playlist != null) {
						AudioItem streamingItem = playlist.getItem(itemPosition);
						if (streamingItem != null) {
							// Only downloadable items that are not live streams are downloaded.
							// When the service has to be started by intent, group 11 sets the
							// AUTOPLAY extra to true and group 12 to false. When the service is
							// bound, each passes the same flag as the third argument.
							if (streamingItem.isDownloadable() && !streamingItem.source.isLiveStream()) {
								if (cacheService != null) {
									cacheService.download(streamingItem.uri, false, true);
								}
								else {
									// Start service with an intent.
									Intent intent = new Intent("net.mivorio.dev622020.app687577.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("net.mivorio.dev622020.app687577.extra.FROM_URI", streamingItem.uri);
									intent.putExtra("net.mivorio.dev622020.app687577.extra.AUTOPLAY", true);
									startService(intent);
								}
								getEventName();
								getActivityTitleForAnalytics();
							}
						}
					}
					break;
				}
				case 12: {
					if (playlist != null) {
						AudioItem streamingItem = playlist.getItem(itemPosition);
						if (streamingItem != null) {
							if (streamingItem.isDownloadable() && !streamingItem.source.isLiveStream()) {
								if (cacheService != null) {
									cacheService.download(streamingItem.uri, false, false);
								}
								else {
									// Start service with an intent.
									Intent intent = new Intent("net.mivorio.dev622020.app687577.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("net.mivorio.dev622020.app687577.extra.FROM_URI", streamingItem.uri);
									intent.putExtra("net.mivorio.dev622020.app687577.extra.AUTOPLAY", false);
									startService(intent);
								}
							}
						}
					}
					break;
				}
				case 13: {
					// Cancelling needs a bound cache service; there is no intent fallback.
					if (playlist != null && cacheService != null) {
						AudioItem streamingItem = playlist.getItem(itemPosition);
						if (streamingItem != null) {
							// Notify service of cancellation.
							cacheService.cancelDownload(streamingItem.uri);
						}
					}
					break;
				}
				case 14: {
					playTrack(itemPosition);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				}
				case 15: {
					playTrack(itemPosition);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				}
				// Pause applies only when the chosen track is the current track of the list the
				// service holds, and autoplay is turned off first. Groups 17 and 18 use the same
				// check for stop and reset.
				case 16: {
					boolean pieMode = false;

					AudioService pieService = null;
					if (audioService != null) pieService = audioService;

					if (pieService != null && playlist != null) {
						boolean sameAsService = playlist.isSamePlaylist(pieService.getPlaylist()) && playlist.isCurrentIndex(itemPosition);

						if (sameAsService) {
							pieMode = true;
						}

						if (pieMode) {
							pieService.playerType = 3;

							pieService.setAutoPlay(false);
							Intent intent = new Intent(pieService.getPauseAction(), null, this, pieService.getClass());
							startService(intent);
						}
					}
					break;
				}
				case 17: {
					boolean pieMode = false;

					AudioService pieService = null;
					if (audioService != null) pieService = audioService;

					if (pieService != null && playlist != null) {
						boolean sameAsService = playlist.isSamePlaylist(pieService.getPlaylist()) && playlist.isCurrentIndex(itemPosition);

						if (sameAsService) {
							pieMode = true;
						}

						if (pieMode) {
							pieService.playerType = 3;

							pieService.setAutoPlay(false);
							Intent intent = new Intent(pieService.getStopAction(), null, this, pieService.getClass());
							startService(intent);
						}
					}
					break;
				}
				case 18: {
					boolean pieMode = false;

					boolean needsNotifyDataSetChanged = false;

					AudioService pieService = null;
					if (audioService != null) pieService = audioService;

					if (pieService != null && playlist != null) {
						boolean sameAsService = playlist.isSamePlaylist(pieService.getPlaylist()) && playlist.isCurrentIndex(itemPosition);

						if (sameAsService) {
							pieMode = true;
						}

						// For the current track the playback position is reset as well. For any
						// track, the cached progress is set to 0 when the cache service is bound,
						// and the rows are redrawn after either change.
						if (pieMode) {
							pieService.playerType = 3;

							pieService.setAutoPlay(false);
							pieService.resetPosition();

							if (cacheService != null) {
								cacheService.setProgress(playlist.getUri(itemPosition), 0);
							}

							needsNotifyDataSetChanged = true;
						}
						else {
							if (cacheService != null) {
								cacheService.setProgress(playlist.getUri(itemPosition), 0);

								needsNotifyDataSetChanged = true;
							}
						}

						if (needsNotifyDataSetChanged) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) adapter.notifyDataSetChanged();
						}
					}
					break;
				}
				case 19: {
					if (playlist != null) {
						AudioItem streamingItem = playlist.getItem(itemPosition);
						if (streamingItem != null) {
							// Deletes through the bound service, or asks AudioCacheService to
							// delete by intent.
							if (cacheService != null) cacheService.deleteCachedFile(streamingItem.uri);
							else {
								Intent intent = new Intent("net.mivorio.dev622020.app687577.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("net.mivorio.dev622020.app687577.extra.FROM_URI", streamingItem.uri);
								startService(intent);
							}
						}
					}
					break;
				}
				default: {
					handled = super.onContextItemSelected(item);
					break;
				}
			}
		}
		else {
			handled = super.onContextItemSelected(item);
		}

		return handled;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// With sharing visible, the share item is always shown as a toolbar action with the share
		// icon; otherwise it is removed.
		if (shareVisible) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only when needRefresh is set, and an animation requested before
		// the menu existed starts now.
		if (needRefresh) {
			refreshItem = menu.findItem(R.id.refresh);
			if (progressWhenReady == true) {
				startRefreshAnimation();
			}
		}
		else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		final int itemId = item.getItemId();
		boolean handled = false;

		switch (itemId) {
			case R.id.refresh: {
				// The scroll position and current track are saved before the list is expanded
				// again.
				savePlaybackState();
				refreshPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			}
			case R.id.stop: {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, Radio192006.this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			}
			case R.id.share: {
				String shareContent = "";

				// Shares the service's now-playing text, unless it is no_track, plus the current
				// item's URI when that is shareable. Without a service track, the selected track's
				// text is used; when both give nothing, the theme's display name is shared.
				if (audioService != null && audioService.hasTrack()) {
					// Add currently playing track's title, then the URL, if any.
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						shareContent = getString(R.string.listening_to, title);
					}

					AudioItem streamingItem = audioService.getCurrentItem();
					if (streamingItem != null && streamingItem.hasShareableUri()) {
						if (shareContent.length() > 0) {
							shareContent = shareContent + " ";
						}

						shareContent = shareContent + streamingItem.uri;
					}
				}
				else {
					// No currently-playing track, send currently-selected track's info.
					if (playlist != null && playlist.getCurrentIndex() != -1) {
						AudioItem itemBundle = playlist.getCurrentItem();
						shareContent = buildNowPlayingText(itemBundle);
					}
				}

				if (shareContent.length() == 0) {
					// Nothing currently playing and no selected track.
					shareContent = getString(R.string.listening_to, ThemeColors.getDisplayName(this, themeColor));
				}

				Intent i = new Intent(Intent.ACTION_SEND);
				i.setType("text/plain");
				i.putExtra(Intent.EXTRA_TEXT, shareContent);
				startActivity(i);

				handled = true;
				break;
			}
			case R.id.repeat_mode_all: {
				// Repeat items need a playlist to count as handled. The shuffle items leave
				// handled false, so the superclass also receives them.
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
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
			case R.id.repeat_mode_off: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			}
			case R.id.shuffle_mode_on: {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}
			case R.id.shuffle_mode_off: {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}
			case R.id.goto_current_track: {
				Toast.makeText(Radio192006.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}
		}

		if (handled == true) return true;
		else return super.onOptionsItemSelected(item);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
			case 3: {
				// Dialog 3 is an indeterminate progress dialog. Cancelling it stops the running
				// lookup, clears the pending item and removes the dialog so it is created afresh
				// next time; with no task running, cancelling does nothing more.
				ProgressDialog progress = new ProgressDialog(this);

				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);

				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});

				dialog = progress;
				break;
			}
			case 2: {
				LayoutInflater inflater = LayoutInflater.from(this);
				// The inflated view is kept in trackInfoView for onPrepareDialog and
				// onSaveInstanceState. OK and cancel both clear showingTrackInfo, which
				// onSaveInstanceState stores and onPrepareDialog checks.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				dialog = new AlertDialog.Builder(this)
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
						})
						.create();
				break;
			}
			default: {
				dialog = super.onCreateDialog(id);
				break;
			}
		}

		return dialog;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/////////////// Permission checks ////////////////////////////

	private void checkStoragePermission(int type, int position) {
		// Records the pending action, then checks the storage permission. When it is missing, an
		// explanation dialog or the system request follows, using the action type as request code
		// so onRequestPermissionsResult can match 1, 2 and 3. When it is granted, the action runs
		// now: 1 and 2 pass their own value to setAsSound, and 3 passes 4, the value
		// getSoundTypeLabel labels as an alarm sound.
		pendingRequestType = type;
		pendingTrackIndex = position;

		int writeRequestResult = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

		if (writeRequestResult != PackageManager.PERMISSION_GRANTED) {
			// Show an explanation to the user asynchronously.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_NEGATIVE:
								pendingRequestType = -1;
								pendingTrackIndex = -1;
								break;
							case DialogInterface.BUTTON_POSITIVE:
								// The positive button sends the system request with the stored
								// type as request code.
								ActivityCompat.requestPermissions(Radio192006.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestType);
								break;
							default:
								pendingRequestType = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				};

				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestType = -1;
						pendingTrackIndex = -1;
					}
				};

				String message = getString(R.string.file_save_permission_request);
				showPermissionDialog(message, listener, cancelListener);
			}
			else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			}
		}
		else {
			switch (type) {
				case 1:
					setAsSound(position, 1);
					break;
				case 2:
					setAsSound(position, 2);
					break;
				case 3:
					setAsSound(position, 4);
					break;
				default:
					break;
			}
			pendingRequestType = -1;
			pendingTrackIndex = -1;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String[] permissions, int[] grantResults) {
		// An empty grantResults array means the request was cancelled; the sound type passed for
		// each granted code matches checkStoragePermission.
		switch (requestCode) {
			case 1: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, 1);
				}
				break;
			}
			case 2: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, 2);
				}
				break;
			}
			case 3: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, 4);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}

		// Pending state is cleared after every result, including request codes passed on to the
		// superclass.
		pendingRequestType = -1;
		pendingTrackIndex = -1;
	}

	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Both buttons share one listener, which tells them apart by the which argument.
		builder.setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener);
		Dialog dialog = builder.create();
		dialog.show();
	}

	///////////// ServiceConnection ////////////////

	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder hands over the service through its serviceRef field.
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;

			updatePlaybackDisplay();

			// Blinking resumes when the service is paused on this screen's playlist.
			if (audioService != null && isPlaylistActive()) {
				if (audioService.getState() == AudioService.PlaybackState.Paused) {
					if (blinkTimer != null) blinkTimer.start();
				}
			}

			if (playlist != null && audioService != null) {
				// Adopt the service's instance if it holds the same list; hand ours over if the service has none.
				Playlist pieList = audioService.getPlaylist();
				// A service with no list, or an empty one, takes this screen's list with autoplay
				// off. When it holds the same logical playlist, this screen adopts the service's
				// instance so both share one current index, and the adapter is switched to it. A
				// service on an unrelated list is left alone.
				if (pieList == null || pieList.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				else {
					if (playlist.isSamePlaylist(pieList)) {
						playlist = pieList;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);

						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
						if (playlistAdapter != null) playlistAdapter.setPlaylist(pieList);
					}
				}

				// A track 0 request deferred from updateAdapter runs here now that the service is
				// known.
				if (refreshOnStart) {
					playTrack(0);
					refreshOnStart = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its last reference.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Once connected, the cache service is asked to queue this screen's cache file.
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			cacheService.queueFile("Radio192006_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheListener = null;
		}
	};

	/**
	 * True only when the service is bound and holds the same logical playlist as this screen,
	 * judged by isSamePlaylist rather than object identity.
	 */
	private boolean isPlaylistActive() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private boolean cacheFileExists(String url) {
		// Checks for a file at the path the cache service maps the URL to; false without a service
		// or a URL.
		return cacheService != null && url != null && url.length() > 0 && new File(cacheService.getPath(url)).exists();
	}

	/**
	 * Updates title, time and buttons only while isPlaylistActive holds. The title is set only
	 * when titleView is null, which happens after onStop or playTrack. A position of -1 shows
	 * "0:00". While playing, one positionUpdater run is scheduled a second later, with any earlier
	 * one removed first so only one chain exists.
	 */
	private void updatePlaybackDisplay() {
		if (audioService != null && isPlaylistActive()) {
			if (audioService.hasTrack()) {
				if (titleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}

				int playbackPosition;
				playbackPosition = audioService.getPosition();
				String timeText;

				if (playbackPosition != -1) {
					timeText = TimeFormatter.format(playbackPosition);
				}
				else {
					timeText = "0:00";
				}
				setTimeText(timeText);

				if (audioService.isPlaying()) {
					if (timeView != null) {
						timeView.removeCallbacks(positionUpdater);
						timeView.postDelayed(positionUpdater, 1000);
					}
				}
			}
			else {
				setTimeText("0:00");
			}

			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	private void setTimeText(String timeStr) {
		if (timeView == null) timeView = (TextView) findViewById(R.id.time_current);
		if (timeView != null) timeView.setText(timeStr);
	}

	private void setTrackTitle(String title) {
		// The text is also kept in statusText, which is saved across recreation and compared with
		// no_track when playback stops.
		statusText = title;

		if (titleView == null) titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null) titleView.setText(title);
	}

	private void updatePlayPauseButtons(boolean inProgress) {
		boolean showPauseButton = false;

		// The pause button replaces the play button only when playback is in progress on this
		// screen's playlist.
		if (inProgress && isPlaylistActive()) showPauseButton = true;

		if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			if (showPauseButton == true) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			if (showPauseButton == true) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Picks the controls' color, tints the play, pause and stop icons with SRC_IN so only their
	 * shapes take the color, and colors the title and time text. When -1 is passed and the toolbar
	 * theme attribute does not resolve, the previous value is kept.
	 */
	private void applyToolbarColors(int primaryColor) {
		// A primaryColor of -1 means the color is taken from the toolbar theme.
		if (primaryColor == -1) {
			int toolbarThemeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (toolbarThemeId != 0) {
				toolbarColorValue = ThemeUtils.getColor(ThemeUtils.getThemeStyle(this, toolbarThemeId));
			}
		}
		else {
			toolbarColorValue = primaryColor;
		}

		// The accent defaults to the primary color and is replaced by the theme's accent when the
		// toolbar theme attribute resolves.
		toolbarAccentColor = toolbarColorValue;

		int toolbarThemeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (toolbarThemeId != 0) {
			toolbarAccentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemeStyle(this, toolbarThemeId), toolbarColorValue);
		}

		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(toolbarColorValue, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(toolbarColorValue, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(toolbarColorValue);
		}

		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(toolbarColorValue);
		}

		imageView = (ImageView) findViewById(R.id.stop);
		if (imageView != null) {
			imageView.setColorFilter(toolbarColorValue, PorterDuff.Mode.SRC_IN);
		}
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int inheritedAccentColor) {
		// -1 means no swatch, so the controls' background is left unchanged. The inherited accent
		// is then applied, with -1 falling back to the toolbar theme.
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
			LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (controlsLayout != null) {
				controlsLayout.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarColors(inheritedAccentColor);
	}

	// Blinks the elapsed time while playback is paused.
	private RepeatingTask blinkTimer = new RepeatingTask(new Runnable() {
		@Override
		public void run() {
			// Each run flips the time between visible and invisible; the interval between runs is
			// set by RepeatingTask. Every path that stops the blink also makes the time visible.
			if (timeView != null) {
				if (blinkVisible) {
					timeView.setVisibility(View.VISIBLE);
				}
				else {
					timeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Starts false, so the first run hides the time.
	 */
	private boolean blinkVisible = false;

	private Runnable positionUpdater = new Runnable() {
		@Override
		public void run() {
			// Re-posts itself every 1000 ms while the service reports playing, on the seek bar
			// when there is one and on the time view otherwise. updatePlaybackDisplay starts the
			// chain and onStop removes it from the time view.
			if (audioService != null) {
				int position;

				if (seekBar != null) {
					position = audioService.getPosition();

					String timeText;
					if (position != -1) {
						seekBar.setProgress(position);
						timeText = TimeFormatter.format(position);
					}
					else {
						seekBar.setProgress(position);
						timeText = "0:00";
					}

					setTimeText(timeText);
					if (audioService.isPlaying()) {
						seekBar.postDelayed(positionUpdater, 1000);
					}
				}
				else {
					position = audioService.getPosition();

					String timeText;
					if (position != -1) {
						timeText = TimeFormatter.format(position);
					}
					else {
						timeText = "0:00";
					}
					setTimeText(timeText);
					if (audioService.isPlaying()) {
						timeView.postDelayed(positionUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Builds the unexpanded playlist and places it in the manager's static slot before sending the
	 * EXPAND intent with the resource ids and the file name. SAVE_AFTER_EXPANDING asks the manager
	 * to save the result. The receiver handles the PLAYLIST_EXPANDED or ERROR answer and reads the
	 * list back from the same slot.
	 */
	private void refreshPlaylist() {
		Intent intent = new Intent("net.mivorio.dev622020.app687577.Radio192006.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio192006_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

		String url = "Radio192006/radio_playlist_687577_622020_192006";
		expander.path = url;

		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = this.getClass().getName();

		Playlist unexpandedPlaylist = expander.build();
		Radio192006_PlaylistManager.setCurrentPlaylist(unexpandedPlaylist);

		intent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.FILES_RES_ID", R.array.Radio192006_track_files);
		intent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio192006_track_titles);
		intent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio192006_track_descriptions);
		intent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio192006_track_types);
		intent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.FILENAME", "Radio192006_playlist.json");
		intent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		startRefreshAnimation();
	}

	private void startPlaylistLoad(long maxAge) {
		// Asks the manager to load Radio192006_playlist.json, passing maxAge as the age limit in
		// milliseconds; the receiver handles the PLAYLIST_LOADED and PLAYLIST_NOT_LOADED answers.
		Intent intent = new Intent("net.mivorio.dev622020.app687577.Radio192006.PlaylistManager.action.LOAD", null, this, Radio192006_PlaylistManager.class);
		intent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.FILENAME", "Radio192006_playlist.json");
		intent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	private void startRefreshAnimation() {
		// Without a menu item yet, the request is remembered in progressWhenReady and replayed by
		// onCreateOptionsMenu.
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			progressWhenReady = false;
		}
		else {
			progressWhenReady = true;
		}
	}

	private void stopRefreshAnimation() {
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}
		progressWhenReady = false;
	}

	/**
	 * Creates the adapter once and later only swaps its playlist, then scrolls back to the first
	 * visible row stored by savePlaybackState, or 0 if none was stored.
	 */
	private void updateAdapter() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio192006));
			}
			else {
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null) adapter.setPlaylist(this.playlist);
			}

			// Restore the first visible item index.
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				int listIndex = prefs.getInt("listIndex", 0);
				if (layoutManager != null) layoutManager.scrollToPosition(listIndex);
			}

			// Start from the first track if requested and playback is not already running on this list.
			if (refreshOnStart == true && playlist != null && audioService != null) {
				boolean sameAsService = playlist.isSamePlaylist(audioService.getPlaylist());

				// Reads as isStopped() || (isPaused() && !sameAsService): a stopped service always
				// starts track 0, a paused one only when it is paused on another list. The flag is
				// cleared either way here, so only a request made with no service bound waits for
				// onServiceConnected.
				if (audioService.isStopped() || audioService.isPaused() && !sameAsService) {
					playTrack(0);
				}

				refreshOnStart = false;
			}
		}
	}

	/**
	 * Prefers the local playlist's mode, then the service's, then SEQUENTIAL; shuffle starts null,
	 * so the first branch always runs.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffle = null;

		if (shuffle == null) {
			if (playlist != null) {
				shuffle = playlist.shuffleMode;
			}
			else {
				if (audioService != null) {
					shuffle = audioService.getShuffleMode();
				}
				else {
					shuffle = Playlist.ShuffleMode.SEQUENTIAL;
				}
			}
		}

		return shuffle;
	}

	private void savePlaybackState() {
		if (layoutManager != null) {
			// -1 from the layout manager, meaning no row is fully visible, is stored as 0.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) listIndex = 0;

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);

					if (playlist != null) {
						// The playback state is stored by name together with the current index;
						// commit writes synchronously.
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	private void savePlaylist() {
		// The list to save goes into the manager's static slot before the SAVE intent is sent.
		Intent intent = new Intent("net.mivorio.dev622020.app687577.Radio192006.PlaylistManager.action.SAVE", null, this, Radio192006_PlaylistManager.class);
		intent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.FILENAME", "Radio192006_playlist.json");
		Radio192006_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/** Ends the pending lookup; the track-info helpers call it when their result is in. */
	void resetTrackInfo() {
		infoTask = null;
		pendingItem = null;
	}

	/** A new track's info is shown from the top. */
	void refreshTrackInfoViews() {
		trackInfoScrollY = 0;
	}

	/** Called by the helpers before the info dialog opens; this screen has no other panel to hide. */
	void hideTrackInfoPanel() {
	}

	/**
	 * True only for a non-null value that differs from lastStatusHtml; null always gives false.
	 * With lastStatusHtml "a", "b" gives true and "a" gives false.
	 */
	private boolean isNewHtml(String newHtml) {
		boolean newText = false;

		if (newHtml != null && newHtml.equals(lastStatusHtml) == false) {
			newText = true;
		}

		return newText;
	}

	void showTrackInfo(final AudioItem item, ShoutcastInfo info) {
		// Pending lookup state is cleared at once; the dialog work is posted to the handler so it
		// runs on the activity's thread.
		infoTask = null;
		pendingItem = null;

		final ShoutcastInfo infoToUse = info;

		if (handler != null) handler.post(new Runnable() {
			@Override
			public void run() {
				removeDialog(3);
				String lineSep = System.getProperty("line.separator");

				// ShoutcastInfo.empty() is compared by identity and treated like null. A non-empty
				// song title is added under the track title after two line separators.
				if (infoToUse != null && infoToUse != ShoutcastInfo.empty()) {
					if (infoToUse.getSongTitle().length() > 0) {
						trackInfoTitle = item.title + lineSep + lineSep + infoToUse.getSongTitle();
					}
					else {
						trackInfoTitle = item.title;
					}

					trackInfoShoutcast =
							((infoToUse.status != 0)
									? getString(R.string.metadata_status_online)
									: getString(R.string.metadata_status_offline)) + lineSep +
									getString(R.string.metadata_current_listeners, infoToUse.currentListeners, infoToUse.uniqueListeners) + lineSep +
									getString(R.string.metadata_peak_listeners, infoToUse.peakListeners) + lineSep +
									getString(R.string.metadata_max_listeners, infoToUse.maxListeners) + lineSep +
									getString(R.string.metadata_bitrate, infoToUse.bitrate);
				}
				else {
					trackInfoTitle = item.title;
					trackInfoShoutcast = "";
				}

				// Artist, album and year are blank here, so onPrepareDialog hides those sections;
				// the description comes from the item.
				trackInfoArtist = "";
				trackInfoAlbum = "";
				trackInfoYear = "";
				trackInfoDescription = item.description;

				trackInfoScrollY = 0;

				// showingTrackInfo is set before showDialog so onPrepareDialog fills the views.
				showingTrackInfo = true;
				showDialog(2);
				isNewHtml(item.uri);
			}
		});
	}

	/**
	 * The mode is set on both the local list and the service's list, which may be different
	 * objects, then stored under PLAYLIST_MODE in the shared preferences file. A toast appears
	 * only for non-empty text, so the options menu, which passes null, changes the mode silently.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String shuffleText) {
		if (playlist != null) {
			if (shuffleMode != playlist.shuffleMode) {
				playlist.shuffleMode = shuffleMode;
			}
		}

		if (audioService != null) {
			Playlist list = audioService.getPlaylist();
			if (list != null) {
				list.shuffleMode = shuffleMode;
			}
		}

		SharedPreferences prefs = getSharedPreferences("net.mivorio.dev622020.app687577.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("PLAYLIST_MODE", shuffleMode.name());
				edit.commit();
			}
		}

		if (shuffleText != null && shuffleText.length() > 0) {
			showToast(shuffleText);
		}
	}

	/**
	 * Same pattern as setShuffleMode; the service takes the mode through setRepeatMode, and it is
	 * stored under REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String repeatText) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		SharedPreferences prefs = getSharedPreferences("net.mivorio.dev622020.app687577.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("REPEAT_MODE", repeatMode.name());
				edit.commit();
			}
		}

		if (repeatText != null && repeatText.length() > 0) {
			showToast(repeatText);
		}
	}

	/**
	 * Records the pending action and explains the need. OK opens the system write-settings screen
	 * for this package with request code 50, which onActivityResult handles; cancel or the
	 * negative button drops the pending action.
	 */
	private void requestWriteSettingsPermission(int type, int position) {
		pendingRequestType = type;
		pendingTrackIndex = position;

		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_NEGATIVE:
						pendingRequestType = -1;
						pendingTrackIndex = -1;
						break;
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:net.mivorio.dev622020.app687577"));
						startActivityForResult(intent, 50);
						break;
					default:
						pendingRequestType = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		};

		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestType = -1;
				pendingTrackIndex = -1;
			}
		};

		String message = getString(R.string.write_settings_permission_request);
		showPermissionDialog(message, listener, cancelListener);
	}

	private void showToast(String text) {
		if (text == null || text.length() == 0) return;

		// One Toast is created on first use and reused, with its text replaced for each message.
		if (toast == null) {
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}

		if (toast != null) {
			toast.setText(text);
			toast.show();
		}
	}

	/**
	 * Needs mounted external storage. Live streams cannot be set, and a ringtone (type 1) also
	 * needs phone service while other types do not. Otherwise SetRingtoneService receives the
	 * item, the playlist folder and the type. Every refusal shows a toast.
	 */
	private void setAsSound(int trackIndex, int type) {
		// Check external storage. Will error if not mounted, which is still an issue, even with
		// storage permission granted.
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(trackIndex)) {
					item = playlist.getItem(trackIndex);
				}

				if (item != null) {
					if (item.source.isLiveStream()) {
						String typeString = getSoundTypeLabel(type);
						Toast toast = Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeString), Toast.LENGTH_LONG);
						toast.show();
					}
					else {
						if (hasPhoneService() || type != 1) {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("net.mivorio.dev622020.app687577.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("net.mivorio.dev622020.app687577.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("net.mivorio.dev622020.app687577.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						}
						else {
							Toast toast = Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
							toast.show();
						}
					}
				}
				else {
					Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
					toast.show();
				}
			}
			else {
				Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
				toast.show();
			}
		}
		else {
			String typeString = getSoundTypeLabel(type);
			Toast toast = Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeString), Toast.LENGTH_LONG);
			toast.show();
		}
	}

	private boolean canWriteSettings() {
		boolean canWrite = true;

		// Before Android 6.0 (API 23) there is no runtime check, so true is returned.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		}

		return canWrite;
	}

	private String getSoundTypeLabel(int type) {
		String label;

		// Only 1, 2 and 4 have labels; any other type throws IllegalArgumentException.
		switch (type) {
			case 1:
				label = getString(R.string.ringtone);
				break;
			case 2:
				label = getString(R.string.notification_sound);
				break;
			case 4:
				label = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		return label;
	}

	private boolean hasPhoneService() {
		boolean hasService = false;

		// No TelephonyManager counts as having service; a phone type of PHONE_TYPE_NONE does not.
		TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (telephony != null) {
			int type = telephony.getPhoneType();
			if (type != TelephonyManager.PHONE_TYPE_NONE) {
				hasService = true;
			}
		}
		else {
			hasService = true;
		}

		return hasService;
	}

	/**
	 * Selects the position locally, takes the item from the adapter, and does nothing if that item
	 * is null. Otherwise the service gets this list with autoplay off, plus a play intent with
	 * TRACK_INDEX. titleView is cleared so updatePlaybackDisplay sets the title. When the service
	 * is not bound, the same intent is used to bind again instead.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}

		AudioItem item = null;
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			item = (AudioItem) adapter.getItem(position);
		}

		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("net.mivorio.dev622020.app687577.extra.TRACK_INDEX", position);
				startService(intent);

				titleView = null;

				if (serviceBound == false) {
					bindingPending = true;
					bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
				}
				else {
					updatePlaybackDisplay();
				}
			}
		}
	}

	private static String getEventName() {
		// Gives "radio_event".
		return "Radio".toLowerCase() + "_event";
	}

	// Reconciles the cache service's item states with the playlist and the current playback.
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Must be set before the task runs; doInBackground reads the activity's playlist and
		 * services from the background thread.
		 */
		Radio192006 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed;
			if (activity.playlist != null && activity.cacheService != null) {
				// For each item, a completed flag is cleared when caching is off or the file is
				// missing. With auto-download on, queued items that are downloadable and not live
				// streams start downloading. The loop stops early once the task is cancelled.
				boolean cacheEnabled = CachePreferences.isCacheEnabled();
				boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean listActive = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service plays another list, an empty item is compared instead and
					// listActive is false, so no item takes a playing state.
					AudioItem currentItem = listActive ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem playlistItem = activity.playlist.getItem(i);
						if (playlistItem != null) {
							String url = playlistItem.uri;
							boolean isCurrent = playlistItem.isSameAs(currentItem);
							if (activity.cacheService.contains(url)) {
								CacheItem cacheItem = activity.cacheService.getItem(url);
								// A completed item with caching enabled and its file on disk keeps
								// its flag; the same item with caching disabled is reset.
								if (cacheItem.completed && !(cacheEnabled && activity.cacheFileExists(url))) {
									activity.cacheService.setCompleted(url, false);
									changed = true;
								}
								CacheItem.CacheState status = cacheItem.state;
								if (autoDownload && status == CacheItem.CacheState.QUEUED) {
									if (playlistItem.isDownloadable() && !playlistItem.source.isLiveStream()) {
										activity.cacheService.download(playlistItem.uri, false, false);
									}
								}
								else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!listActive || !isCurrent)) {
									// An item left marked PLAYING or STREAMING is set to STOPPED
									// when the service is on another list or plays a different
									// item.
									activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The service's current track on this list takes the service's state:
							// STREAMING or PLAYING while playing, PAUSED while paused; any other
							// state leaves the cache status as it is.
							if (listActive && isCurrent) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
										changed = true;
									}
									else {
										activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
										changed = true;
									}
								}
								else if (activity.audioService.isPaused()) {
									activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else {
					// Without a service, only the completed flags are checked.
					int count = activity.playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem playlistItem = activity.playlist.getItem(i);
						if (playlistItem != null) {
							String url = playlistItem.uri;
							if (activity.cacheService.contains(url) && activity.cacheService.getItem(url).completed && !(cacheEnabled && activity.cacheFileExists(url))) {
								activity.cacheService.setCompleted(url, false);
								changed = true;
							}
						}
					}
				}
			}
			else {
				if (activity.playlist != null) {
					AudioCacheService service = activity.cacheService;
				}
				changed = false;
			}
			// True when any cache state was changed during the pass.
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			// Rows are redrawn only when something changed and the task was not cancelled.
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
