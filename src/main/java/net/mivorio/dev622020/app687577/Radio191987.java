/*
 * Runs a radio playlist screen that plays tracks through a bound AudioService and offers per-track
 * actions such as sharing, downloading, showing track info and setting a ringtone, notification or
 * alarm sound. onStart binds the player service and registers three broadcast receivers, and
 * onStop undoes both, so playback UI updates arrive only while the screen is started. The playlist
 * comes from string-array resources in one of two ways: it is built directly, or, when
 * Playlist.isExpandable says so, Radio191987_PlaylistManager loads or expands it and reports back
 * through PlaylistManagerReceiver. Track info is fetched asynchronously behind progress dialog 3
 * and then shown in dialog 2. Shared fields such as playlist, audioService and the pending
 * permission request tie these paths together.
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
import android.content.res.Resources;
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
 * The activity is its own click listener for the player buttons and its own track-click and
 * context-menu listener for the playlist rows, which is why refreshPlaylistView passes this to the
 * adapter more than once.
 */
public class Radio191987 extends MivorioActivity implements View.OnClickListener,
		PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {
	
	/**
	 * Static, so one helper is shared by every instance of the screen; isParentReachable asks it
	 * about the "material" parent.
	 */
	private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();
	
	/**
	 * Root of the inflated track info layout; onPrepareDialog fills it and onSaveInstanceState
	 * reads its scroll offset.
	 */
	private View trackInfoView;
	
	/**
	 * Vertical scroll of the track info text. It is saved only while the dialog is showing and
	 * restored in onCreate, applied through a posted scrollTo, and set back to 0 whenever new info
	 * is shown.
	 */
	int trackInfoScrollY;
	
	/**
	 * Texts for dialog 2, set together by setTrackInfoText and kept across recreation. A null or
	 * empty value hides that section's heading, line and text.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	
	// Info being fetched asynchronously
	AudioItem pendingTrackInfoItem;
	
	/**
	 * Lookup that fills the track info. The progress dialog's cancel listener and onDestroy cancel
	 * it, and showTrackInfo and startCoverArtScroll drop it.
	 */
	Cancellable trackInfoTask;
	
	/**
	 * Uri compared in isNewStatus: a live stream whose uri equals this value skips the Shoutcast
	 * lookup and shows empty info instead. It is carried across recreation under the
	 * "LastBad7Html" key.
	 */
	volatile String lastBadHtml;
	
	/**
	 * True from when showTrackInfo opens dialog 2 until OK or cancel closes it; onCreate uses it
	 * to choose a playlist max age of 0.
	 */
	boolean showingTrackInfo;
	
	/**
	 * Playlist shown in the list. It is replaced by the service's copy when both are the same
	 * playlist, and by the manager's copy when a load or expand finishes.
	 */
	private Playlist playlist;
	/**
	 * Chooses between the manager path and the direct resource path, and decides whether onStop
	 * saves the playlist file and onRestart reloads it.
	 */
	private boolean playlistExpandable;
	
	/**
	 * When true, the first track starts once both the service and the playlist are ready, in
	 * onServiceConnected or refreshPlaylistView; both reset it after acting.
	 */
	private boolean pendingPlayFirst;
	
	/**
	 * True between onRetainCustomNonConfigurationInstance and the next onPause.
	 */
	private boolean configChanging;

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio191987_activity_title);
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
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public String[] getParentClassNamesArray() {
		final Resources resources = getResources();
		final String[] classnames = resources.getStringArray(R.array.activity_000_classes);
		return classnames;
	}
	
	/**
	 * -1 means not yet resolved. onCreate fills it from ThemeColors, and the share fallbacks pass
	 * it to ThemeColors.getDisplayName.
	 */
	int accentColor = -1;
	
	/**
	 * Filled from the binder in onServiceConnected and cleared in onDestroy. It stays null until
	 * the first bind completes, so every caller checks it first.
	 */
	private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    
    /**
     * When this is null, downloads and deletes are sent as intents to AudioCacheService instead of
     * direct calls.
     */
    private AudioCacheService audioCacheService;
	/**
	 * Cancelled and dropped in onStop.
	 */
	private CacheSyncTask cacheTask;
    
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

	protected RecyclerView recyclerView;
	
	protected LinearLayoutManager layoutManager;
	
	/**
	 * -1 means no pending action. Otherwise it holds the context-menu group (1 ringtone, 2
	 * notification, 3 alarm) while the user passes through the write-settings screen or the
	 * storage permission prompt.
	 */
	private int pendingRequestCode = -1;
	
	/**
	 * Track index that belongs to pendingRequestCode; it is reset to -1 whenever that code is
	 * reset.
	 */
	private int pendingTrackIndex = -1;
	
	/**
	 * Refreshed from PodcastPreferences in every onStart.
	 */
	private PlayerType streamMode = PlayerType.STREAM;

	/**
	 * A single Toast is reused, so a new message replaces the text of the one on screen instead of
	 * queueing another.
	 */
	private Toast toast = null;
	
	/**
	 * Starting tint for the play, pause and stop icons and the title and time text, until
	 * applyColors takes a colour from the toolbar theme.
	 */
	private int playColor = 0xDFFFFFFF;
	private int controlTint = 0xDFFFFFFF;
	private TextView trackTitleView;
	private SeekBar seekBar;
	private TextView timeCurrentView;
	/**
	 * serviceBound is true only between onServiceConnected and a disconnect or onStop.
	 * bindRequested is set as soon as bindService is called, so onStart does not bind twice while
	 * the connection is still pending.
	 */
	private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Context-menu switches: onCreateTrackContextMenu adds an entry only when its flag is set, and
     * onContextItemSelected checks the flag again before acting.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    private boolean shareMenuVisible = true;
	/**
	 * Dropped when the cache service disconnects.
	 */
	private CacheLoader dialogHelper;
	/**
	 * Phase of the blinking time text, flipped on every blinker run.
	 */
	private boolean blinkOn = false;
	/**
	 * Main-thread handler used to post track info results, so they run after the current dialog
	 * callback returns.
	 */
	private final Handler handler = new Handler();
	private int lastRotation = -1;
	/**
	 * Last text given to setTrackTitle. It is saved across recreation and compared with the
	 * no_track string when playback stops.
	 */
	private String statusText;

	private int toolbarColor;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	/**
	 * Connection to the player service. On connect it adopts or hands over the playlist so the
	 * screen and the service agree on one playlist object.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {

		@Override
	    public final void onServiceConnected(final ComponentName name, final IBinder service) {
	            
	        // The binder carries a reference to the service; the reference's get result is cast to
	        // AudioService.
	        final ServiceBinder binder = (ServiceBinder) service;
	        audioService = (AudioService) binder.serviceRef.get();
	        serviceBound = true;
	        
	    	// Refreshes title, time and buttons as soon as the service is known.
	    	updatePlaybackUi();
	    	
	        // A service paused on this playlist restarts the blinking time text, since onStop
	        // stopped it.
	        if ((audioService != null) && (isPlayingPlaylist())) {
	        	if (audioService.getState() == AudioService.PlaybackState.Paused) {
	     	        if (blinker != null) {
	         	        blinker.start();
	     	        }	        		
	        	}
	        }
	        
	        // A non-empty service playlist that is the same playlist wins and replaces the local
	        // object, keeping its current index and state; a null or empty service playlist is
	        // given the local one. A non-empty but different service playlist is left alone.
	        if ((playlist != null) && (audioService != null)) {
	        	Playlist servicePlaylist = audioService.getPlaylist();
	        	if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
	        		if (playlist.isSamePlaylist(servicePlaylist)) {
	        			playlist = servicePlaylist;
	        			
	        			// Player type 3 and no autoplay are set here, just as on every other path
	        			// that hands the service this playlist.
	        			audioService.playerType = 3;
	        			audioService.setAutoPlay(false);
	        			
	        			PlaylistAdapter pa = (PlaylistAdapter) recyclerView.getAdapter();
	        			if (pa != null) {
	        				pa.setPlaylist(servicePlaylist);
	        			}
	        		}
	        	}
	        	else {
	        		audioService.setPlaylist(playlist);
	           		audioService.playerType = 3;
	        		audioService.setAutoPlay(false);
	        	}
	        	
		        // The first track plays only after the service has the playlist, so playTrack
		        // finds a bound service.
		        if (pendingPlayFirst) {
		        	playTrack(0);
		        	pendingPlayFirst = false;
		        }
	        }
	    }

		// Only the flag is cleared; audioService keeps its reference until onDestroy.
		@Override
	    public final void onServiceDisconnected(final ComponentName name) {
	        serviceBound = false;
	    }
	};
	
	private boolean cacheBound;
	
	/**
	 * Connection to the cache service; once bound it is asked to queue the fixed cache file name.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
	    public final void onServiceConnected(final ComponentName name, final IBinder service) {
	            
	        final ServiceBinder binder = (ServiceBinder) service;
	        audioCacheService = (AudioCacheService) binder.serviceRef.get();
	        cacheBound = true;
			
			audioCacheService.queueFile("Radio191987_cache.dat");
	    }

		@Override
	    public final void onServiceDisconnected(final ComponentName name) {
	        cacheBound = false;
	    	// Dropped together with the cache binding.
	    	dialogHelper = null;
	    }
	};

	/**
	 * Flips the time text between visible and invisible on each run. It starts while paused and
	 * stops on play, stop, prepare and onStop, and each of those stops leaves the text visible.
	 */
	private RepeatingTask blinker = new RepeatingTask(new Runnable() {
	    	
	    @Override
		public final void run() {

	        if (timeCurrentView != null) {
		        if (blinkOn) {		        	
		            timeCurrentView.setVisibility(View.VISIBLE);
		        }
		        else {
		        	timeCurrentView.setVisibility(View.INVISIBLE);
		        }
		        blinkOn = !blinkOn;		        
	        }
		}		
	});
	
	/**
	 * Keeps the seek bar and time text in step with the service. It reposts itself every 1000 ms
	 * only while the service reports playing, so the loop ends on its own once playback stops. A
	 * position of -1 shows "0:00".
	 */
	private Runnable progressUpdater = new Runnable() {
		
		@Override
		public final void run() {
			
			if (audioService != null) {
				if (seekBar != null) {
					final int pos = audioService.getPosition();
					if (pos != -1) {
						seekBar.setProgress(pos);
						setTimeText(TimeFormatter.format(pos));
					}
					else {
						seekBar.setProgress(pos);
						setTimeText("0:00");
					}
					
					if (audioService.isPlaying()) {
						seekBar.postDelayed(this, 1000);
					}
				}
				else {
					// Without a seek bar only the time text is updated, and the repost goes
					// through the time view instead.
					final int pos = audioService.getPosition();
					if (pos != -1) {
						setTimeText(TimeFormatter.format(pos));
					}
					else {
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
	 * Set when the refresh spinner is asked for before the menu item exists; onCreateOptionsMenu
	 * starts the spinner once the item is found. It is saved across recreation.
	 */
	private boolean refreshAnimationPending;
	private MenuItem refreshMenuItem;
	/**
	 * Decides whether the refresh menu item stays in the options menu; it is true only for
	 * manager-driven playlists.
	 */
	private boolean needRefresh;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		// The superclass sets up the content view and toolbar, and the rest of onCreate looks
		// views up in it.
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Radio191987_activity_title);
	
		// Puts the radio controls layout into the stub. The inflated id of -1 lets the inflated
		// root keep its own id rather than taking the stub's.
		ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (musicControlsStub != null) {
			musicControlsStub.setLayoutResource(R.layout.radio_controls);
			musicControlsStub.setInflatedId(-1);
			View inflated = musicControlsStub.inflate();
			if (inflated == null) {
				musicControlsStub.setVisibility(View.GONE);
			}
		}
		
		// Buttons are looked up once and cached; updatePlayControls uses the same lazy lookup in
		// case it runs first.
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
		
		if (accentColor == -1) {
			accentColor = ThemeColors.getThemeId(this);
		}
		
		// True when the saved state had a track info lookup in progress or the info dialog
		// showing; it keeps the cached playlist from expiring below.
		boolean gettingTrackInfo = false;
	    if (savedInstanceState != null) {
	    	
	    	showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
	    	
	    	lastBadHtml = savedInstanceState.getString("LastBad7Html");
	    	
	    	pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
	    	gettingTrackInfo = pendingTrackInfoItem != null ? true : showingTrackInfo;
	    	
	    	trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
	    	trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
	    	trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
	    	trackInfoYear = savedInstanceState.getString("TrackInfoYear");
	    	
	    	trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
	    	trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
	    	trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
	    	
	    	// Restores the title shown before recreation, before any service broadcast arrives.
	    	statusText = savedInstanceState.getString("StatusText");
	    	if (statusText != null) {
	    		setTrackTitle(statusText);
	    	}
	    	
	    	refreshAnimationPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
	    	needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
	    	playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
	    	
	    }
	    
	    pendingPlayFirst = false;
	    
	    // A manager already loading or expanding will broadcast its result, so a new request is
	    // made only when it is idle.
	    if (!Radio191987_PlaylistManager.isLoadingOrExpanding(this)) {
	    	playlistExpandable = Playlist.isExpandable(this, R.array.Radio191987_track_types, R.array.Radio191987_track_files);
	    	if (playlistExpandable) {
	    		needRefresh = true;
	    		
	    		// Don't expire while track info is shown or being fetched
	    		long maxAge;
	    		if (showingTrackInfo || gettingTrackInfo) {
	    			maxAge = 0;
	    		}
	    		else {
	    			// 86400000 ms is 24 × 60 × 60 × 1000, so a saved playlist up to one day old is
	    			// accepted.
	    			maxAge = 86400000L; 
	    		}
	    		requestPlaylistLoad(maxAge);
	    	}
	    	else {
	    		// A playlist that needs no expansion is built straight from the four resource
	    		// arrays, with the saved shuffle mode and repeat off, and shown at once.
	    		Playlist.PlaylistExpander exp = new Playlist.PlaylistExpander(this);
				exp.path = "Radio191987/radio_playlist_687577_622020_191987";
				exp = exp.withResources(
						this, R.array.Radio191987_track_files,
						R.array.Radio191987_track_titles,
						R.array.Radio191987_track_descriptions, R.array.Radio191987_track_types);
				exp.expandMode = Playlist.ExpandMode.AUTOMATIC;
				
	    		exp.shuffleMode = getPlaylistMode();					
				exp.repeatMode = Playlist.RepeatMode.OFF;
				exp.ownerClassName = getClass().getName();
				playlist = exp.build();
				
	    		refreshPlaylistView();
	    	}
	    }
	    else {
	    	// On a fresh start the expandable flag is recomputed; after recreation the restored
	    	// value is kept.
	    	if (savedInstanceState == null) {
	    		playlistExpandable = Playlist.isExpandable(this, R.array.Radio191987_track_types, R.array.Radio191987_track_files);
	    		needRefresh = playlistExpandable;
	    	}
	    	
	        if (Radio191987_PlaylistManager.isExpanding(this)) {
	    		// Start the progress animation
	    		startRefreshAnimation();
	        }
	    }
	    
		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		final LinearLayout adMobWrapper = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, adMobWrapper);
		
		final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
	    if (display != null) {
	    	// Rotation at creation time; -1 stays if no display is available.
	    	lastRotation = display.getRotation();
	    }
	    
	    // -1 asks applyColors to take the play colour from the toolbar theme.
	    applyColors(-1);
	}

	/**
	 * Applies a shuffle mode to the local playlist and to the service's playlist, then stores its
	 * name under PLAYLIST_MODE so getPlaylistMode returns it later. A null or empty text shows no
	 * toast, which is how the menu entries change the mode silently.
	 */
	private void setPlaybackMode(final Playlist.ShuffleMode shuffleMode, final String text) {
		
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}
		
		Playlist svcPlaylist = null;
		if (audioService != null) {
			svcPlaylist = audioService.getPlaylist();
		}
		if (svcPlaylist != null) {
			svcPlaylist.shuffleMode = shuffleMode;
		}
		
		final SharedPreferences prefs = getSharedPreferences("net.mivorio.dev622020.app687577.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				// commit writes synchronously, so a getPlaylistMode call right after sees the new
				// value.
				editor.commit();
			}
		}
		
		if (text != null && text.length() > 0) {
			showToast(text);
		}			
	}

	/**
	 * Same pattern as setPlaybackMode for the repeat mode: the service, the local playlist and the
	 * REPEAT_MODE preference are all updated, and a toast shows only for non-empty text.
	 */
	private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String text) {
		
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		
		final SharedPreferences prefs = getSharedPreferences("net.mivorio.dev622020.app687577.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		
		if (text != null && text.length() > 0) {
			showToast(text);
		}			
	}


	/**
	 * Shows pause and hides play only when the caller reports activity and the service is playing
	 * this same playlist; otherwise play shows. The stop button is not touched.
	 */
	private void updatePlayControls(final boolean audioServiceActive) {
		
		final boolean isActive = audioServiceActive && isPlayingPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isActive) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isActive) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Null or empty messages are ignored; the cached toast is created with empty text and then
	 * given the message.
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
	 * Builds the options menu. Share is pinned to the bar with its icon, or removed when hidden.
	 * Refresh stays only for manager playlists, and a spinner requested earlier starts now that
	 * the item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
	    
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		
		if (shareMenuVisible) {

			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}

			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	    		item.setIcon(R.drawable.ic_share_black_24dp);
			}

		}
		else {
			menu.removeItem(R.id.share);
		}
		
		if (needRefresh) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshAnimationPending) {
				startRefreshAnimation();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		// The superclass receives the inflater and false along with the menu.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}
	
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
	    
	    boolean handled = false;
	    
    	switch (item.getItemId()) {
    	
        	// Share text from the service names its now-playing text (unless it is the no_track
        	// string) and appends a shareable uri after a space. For example, "Morning Show" with
        	// a shareable uri U becomes the listening_to text for "Morning Show" followed by " U".
        	// Without a track, the playlist's current item is described; with nothing at all, the
        	// app display name is used.
        	case R.id.share: {
				String shareMsg = "";
				if (audioService != null && (audioService.hasTrack())) {
					final String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && (!title.equals(getString(R.string.no_track)))) { 
						shareMsg = getString(R.string.listening_to, title);
					}
					final AudioItem item1 = audioService.getCurrentItem();
					if (item1 != null && item1.hasShareableUri()) {
						if (shareMsg.length() > 0) {
							shareMsg += " ";
						}
						shareMsg += item1.uri;
					}
				}
				else if (playlist != null) {
					int index = playlist.getCurrentIndex();
					if (index != -1) {
						final AudioItem item1 = playlist.getCurrentItem();
						shareMsg = describeTrack(item1);
					}
				}
				if (shareMsg.length() == 0) {
					shareMsg = getString(R.string.listening_to, ThemeColors.getDisplayName(this, accentColor));
				}
				Intent i = new Intent(Intent.ACTION_SEND);
				i.setType("text/plain");
				i.putExtra(Intent.EXTRA_TEXT, shareMsg);
				startActivity(i);
				handled = true;
                break;
        	}
        		        			
        	// Stop is sent as an intent to the service's own stop action, not as a direct call.
        	case R.id.stop: {
				if (audioService != null) {
		            final Intent serviceIntent =
		                    new Intent(audioService.getStopAction(), null, this, audioService.getClass());
		            startService(serviceIntent);
				}
				handled = true;
                break;
        	}

        	// Saves the list position first, then asks the manager to rebuild the playlist, which
        	// also starts the spinner.
        	case R.id.refresh: {
        		savePlaylistState();
	    		requestPlaylistExpand();
	    		buildEventName();
	    		getActivityTitleForAnalytics();
				handled = true;
                break;
        	}
        		
            // handled stays false for both shuffle entries, so the item also reaches the
            // superclass.
            case R.id.shuffle_mode_on: {
            	// Shuffle items again
				setPlaybackMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
            }
                
            case R.id.shuffle_mode_off: {
            	// Put items in sequential order
				setPlaybackMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
                
            // Repeat entries act only when a playlist exists; otherwise the item goes to the
            // superclass.
            case R.id.repeat_mode_off: {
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

            // No track lookup happens; this entry always shows the no_current_track toast.
            case R.id.goto_current_track: {
            	Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            	handled = true;
            	break;
            }
        }
	    
		return handled || super.onOptionsItemSelected(item);
	}
    
	@Override
	public void onClick(final View viewClicked) {
	
	    if (viewClicked != null) {
	    	
	    	final int viewID = viewClicked.getId();
	    	
	        Intent serviceIntent;
	
	        // Play hands the local playlist to the service and starts the current index, or 0
	        // without a playlist. With no bound service the button does nothing.
	        if (viewID == R.id.play) {
	        	if (audioService != null) {
		        	audioService.setPlaylist(playlist);
	           		audioService.playerType = 3;
	            	serviceIntent = new Intent(audioService.getPlayAction(), null,
	                    this, audioService.getClass());
	            	serviceIntent.putExtra("net.mivorio.dev622020.app687577.extra.TRACK_INDEX",
	                        playlist != null ? playlist.getCurrentIndex() : 0);
	                serviceIntent.putExtra("net.mivorio.dev622020.app687577.extra.PLAYER_TYPE", 3);
	            	startService(serviceIntent);
	    			buildEventName();
		    		getActivityTitleForAnalytics();
	        	}
	        }
	        else if (viewID == R.id.pause) {
	        	if (audioService != null) {
		        	serviceIntent = new Intent(audioService.getPauseAction(), null,
		                    this, audioService.getClass());
		            startService(serviceIntent);
	        	}
	        }
	        else if (viewID == R.id.stop) {
				if (audioService != null) {
		            serviceIntent =
		                    new Intent(audioService.getStopAction(), null, this, audioService.getClass());
		            startService(serviceIntent);
				}
	        }
	        else if (viewID == R.id.prev) {
	            // While the service plays this playlist, previous is left to the service.
	            // Otherwise only the local cursor moves and the rows are redrawn, with no
	            // playback.
	            if (isPlayingPlaylist()) {
	        	    serviceIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
	                startService(serviceIntent);	                
	            }
	            else if (playlist != null) {
	        		playlist.previous();
	        		final RecyclerView.Adapter a = recyclerView.getAdapter();
	        		if (a != null) {
	        			a.notifyDataSetChanged();
	        		}
	            }
	            else {
	            	Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	            }
	        }
	        else if (viewID == R.id.next) {
	            // Same split as previous, with the local move marked as a manual advance.
	            if (isPlayingPlaylist()) {
	        	    serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
	                startService(serviceIntent);	                
	            }
	            else if (playlist != null) {
	            	playlist.advance(Playlist.AdvanceReason.MANUAL);
	        		final RecyclerView.Adapter a = recyclerView.getAdapter();
	        		if (a != null) {
	        			a.notifyDataSetChanged();
	        		}
	            }
	            else {
	            	Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	            }
	        }
			else if (viewID == R.id.indicator_shuffle) {
				// Shuffle button
				
				Playlist.ShuffleMode mode = getPlaylistMode();
				
				// The current mode is read through getPlaylistMode, so the saved preference wins
				// over the playlist's own field. SEQUENTIAL turns shuffle on; any other mode turns
				// it off.
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                	// Shuffle items again
					setPlaybackMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
					// Put items in sequential order
					setPlaybackMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
	            }
			}
			else if (viewID == R.id.indicator_repeat) {
				// Repeat button
				Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, starting from OFF when
				// there is no playlist.
				switch (mode) {
				    case OFF: {
			    		setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
			    		break;
			    	}
			    	case ONE_TRACK: {
			    		setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
			    		break;
			    	}
			    	case ALL_TRACKS: {
			    		setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
			    		break;
			    	}
				}
			}
	    }
	}

	/**
	 * Group ids choose the action, and the item id carries the track index given in
	 * onCreateTrackContextMenu. An id of -1 goes to the superclass, as does an unknown group. The
	 * unknown group returns directly and skips the handled flag.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		
		boolean handled = false;
		
		final int index = item.getItemId();
		if (index != -1) {
			switch (item.getGroupId()) {
				// Sound actions pass through two gates: write-settings access first, then storage
				// permission. Both record the group and index as pending, so the flow can resume
				// after the system screen or prompt. Groups 2 and 3 follow the same path for
				// notification and alarm sounds.
				case 1: {
					// Set ringtone
					if (ringtoneMenuEnabled) {
						if (canWriteSettings()) {
							ensureStoragePermission(1, index);
						}
						else {
							requestSettingsPermission(1, index);
						}
					}
					break;
				}

				case 2: {
					// Set notification
					if (notificationMenuEnabled) {
						if (canWriteSettings()) {
							ensureStoragePermission(2, index);
						}
						else {
							requestSettingsPermission(2, index);
						}
					}
					break;
				}

				case 3: {
					// Set alarm
					if (alarmMenuEnabled) {
						if (canWriteSettings()) {
							ensureStoragePermission(3, index);
						}
						else {
							requestSettingsPermission(3, index);
						}
					}
					break;
				}

				// The text comes from describeTrack for the chosen row. An index without an item
				// or a missing playlist shows an error toast, and no share sheet opens.
				case 4: {
					// Share
					if (shareMenuEnabled) {
						Intent sendIntent = null;
						if (playlist != null) {
							final AudioItem item1 = playlist.getItem(index);
							if (item1 != null) {
								String shareMsg = describeTrack(item1);
								if (shareMsg.length() == 0) {
									shareMsg = getString(R.string.listening_to, ThemeColors.getDisplayName(this, accentColor));
								}
								sendIntent = new Intent(Intent.ACTION_SEND);
								sendIntent.setType("text/plain");
								sendIntent.putExtra(Intent.EXTRA_TEXT, shareMsg);
							}
							else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}			
						}
						else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						
						if (sendIntent != null) {
							startActivity(sendIntent);
						}
					}
					break;
				}

				// Only the item is stored here; showing dialog 3 makes onPrepareDialog start the
				// lookup for it.
				case 6: {
					// Track info
					if (playlist != null) {
						final AudioItem item1 = playlist.getItem(index);
						if (item1 != null) {
							item1.source.isLiveStream();
							pendingTrackInfoItem = item1;
							Radio191987.this.showDialog(3);
						}
					}
					break;
				}

				// Only downloadable, non-live items qualify. A bound cache service is called
				// directly; otherwise a DOWNLOAD intent with AUTOPLAY true starts it.
				case 11: {
					// Download and play
					if (playlist != null) {
						final AudioItem item1 = playlist.getItem(index);
						if (item1 != null) {
							final String uri = item1.uri;
				        	if (item1.isDownloadable() && (!item1.source.isLiveStream())) {
				        		if (audioCacheService != null) {
				        			audioCacheService.download(uri, false, true);
				        		}
				        		else {
						            final Intent cacheIntent =
						                    new Intent("net.mivorio.dev622020.app687577.AudioCache.action.DOWNLOAD", null,
						                            getApplicationContext(), AudioCacheService.class);
						            cacheIntent.putExtra("net.mivorio.dev622020.app687577.extra.FROM_URI", uri);
						            cacheIntent.putExtra("net.mivorio.dev622020.app687577.extra.AUTOPLAY", true);
						            startService(cacheIntent);
					            }
						    	buildEventName();
							    getActivityTitleForAnalytics();
				        	}
						}
					}
					break;
				}

				// Same as download-and-play, with autoplay off in both the direct call and the
				// intent.
				case 12: {
					// Download in background
					if (playlist != null) {
						final AudioItem item1 = playlist.getItem(index);
						if (item1 != null) {
							final String uri = item1.uri;
				        	if (item1.isDownloadable() && (!item1.source.isLiveStream())) {
				        		if (audioCacheService != null) {
				        			audioCacheService.download(uri, false, false);
				        		}
				        		else {						
						            final Intent downloadIntent =
						                    new Intent("net.mivorio.dev622020.app687577.AudioCache.action.DOWNLOAD", null,
						                            getApplicationContext(), AudioCacheService.class);
						            downloadIntent.putExtra("net.mivorio.dev622020.app687577.extra.FROM_URI", uri);
						            downloadIntent.putExtra("net.mivorio.dev622020.app687577.extra.AUTOPLAY", false);
						            startService(downloadIntent);
				        		}
				        	}
						}
					}
					break;
				}

				// Cancelling needs a bound cache service; there is no intent fallback here.
				case 13: {
					// Stop silent download
					if (playlist != null && audioCacheService != null) {
						final AudioItem item1 = playlist.getItem(index);
						if (item1 != null) {
							audioCacheService.cancelDownload(item1.uri);
						}
					}
					break;
				}

				case 14: {
					// Play
					playTrack(index);
			    	buildEventName();
				    getActivityTitleForAnalytics();
					break;
				}

				case 15: {
					playTrack(index);
			    	buildEventName();
				    getActivityTitleForAnalytics();
					break;
				}

				// Pause acts only when the service holds this same playlist and the chosen row is
				// its current track.
				case 16: {
					// Pause
					if (audioService != null) {
						if (playlist != null) {
							final boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist())
								&& playlist.isCurrentIndex(index);
				    		if (isPlaying) {
								audioService.playerType = 3;
								audioService.setAutoPlay(false);
					            final Intent serviceIntent =
					                    new Intent(audioService.getPauseAction(), null,
					                    this, audioService.getClass());
					            startService(serviceIntent);
				    		}
						}
					}
					break;
				}

				// Stop uses the same current-track test as pause.
				case 17: {
					// Stop
		        	if (audioService != null) {
		        		if (playlist != null) {
			        		final boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist())
			        			&& playlist.isCurrentIndex(index);
			        		if (isPlaying) {
								audioService.playerType = 3;
								audioService.setAutoPlay(false);
				        		
					            final Intent serviceIntent = new Intent(audioService.getStopAction(), null,
					            		this, audioService.getClass());
					            startService(serviceIntent);
			        		}
		        		}
		        	}
					break;
				}

				// For the track that is playing, the service position and its cached progress are
				// both reset. For any other row only the cached progress is reset, which needs a
				// bound cache service. The rows are redrawn only if something was reset.
				case 18: {
					// Forget
		        	if (audioService != null) {
		        		if (playlist != null) {
		        			boolean changed;
			        		final boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist())
			        			&& playlist.isCurrentIndex(index);
			        		if (isPlaying) {
				        		
								audioService.playerType = 3;
								audioService.setAutoPlay(false);

								// Clear current position and state
								audioService.resetPosition();
								
								// Also clear its progress in the cache
		    		    		if (audioCacheService != null) {
			    					audioCacheService.setProgress(playlist.getUri(index), 0);
		    		    		}
		    		    		changed = true;
			        		}
			        		else if (audioCacheService != null) {
		    					audioCacheService.setProgress(playlist.getUri(index), 0);
		    					changed = true;
			        		}
			        		else {
			        			changed = false;
			        		}
			        		
			        		if (changed) {
				                final RecyclerView.Adapter a = recyclerView.getAdapter();
				                if (a != null) {
				                	a.notifyDataSetChanged();
				                }
			        		}
		        		}
		        	}
					break;
				}

				// Deletes the cached file directly when bound, else by a DELETE intent.
				case 19: {
					// Delete
					if (playlist != null) {
						final AudioItem item1 = playlist.getItem(index);
						if (item1 != null) {
				    		if (audioCacheService != null) {
				    			audioCacheService.deleteFile(item1.uri);
				    		}
				    		else {
					            final Intent deleteIntent =
					                    new Intent("net.mivorio.dev622020.app687577.AudioCache.action.DELETE", null,
					                            getApplicationContext(), AudioCacheService.class);
					            deleteIntent.putExtra("net.mivorio.dev622020.app687577.extra.FROM_URI", item1.uri);
					            startService(deleteIntent);
				    		}
						}
					}
					break;
				}
				
				default: {
					return super.onContextItemSelected(item);
				}
			}
			// Any recognised group counts as handled, even when its switch flag turned the action
			// into a no-op.
			handled = true;
		}
		else {
			handled = super.onContextItemSelected(item); 
		}

		return handled;
	}
	
	

	/**
	 * Builds the two dialogs used by the track-info flow and leaves every other id to the
	 * superclass.
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected Dialog onCreateDialog(int id) {

		Dialog dialog = null;
		
		switch (id) {
		
		case 2: {			
			// Track info
			LayoutInflater inflater = LayoutInflater.from(this);			
			// The view is kept in a field, so onPrepareDialog can fill it and onSaveInstanceState
			// can read its scroll position.
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

			dialog = new AlertDialog.Builder(this)
				.setCancelable(true)
		    	.setView(trackInfoView)
		    	.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
		    		@Override
		    		public final void onClick(final DialogInterface dialog, final int id) {
		    			// Clearing the flag makes the next save leave out the scroll offset and
		    			// lets the playlist expire normally after recreation.
		    			Radio191987.this.showingTrackInfo = false;
		    		}
		    	})
		    	.setOnCancelListener(new DialogInterface.OnCancelListener() {
		    		@Override
		    		public final void onCancel(final DialogInterface dialog) {
		    			Radio191987.this.showingTrackInfo = false;
		    		}
		    	})
		    	.create();
		    break;
		}
		
		// Indeterminate progress dialog shown while a lookup runs.
		case 3: {
			// Getting track info
			ProgressDialog dlg = new ProgressDialog(this);
			dialog = dlg;
			
	    	dlg.setMessage(getString(R.string.getting_track_info));
	    	dlg.setIndeterminate(true);
	    	
	    	dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancelling stops the lookup and removes the dialog, so the next request
					// creates a fresh one. If no task is stored, nothing happens.
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrackInfoItem = null;
						Radio191987.this.removeDialog(3);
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

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {

		super.onPrepareDialog(id, dialog);
		
		// Dialog 2 is filled only while showingTrackInfo is set. Each of the five sections shows
		// its heading, line and text for a non-empty value and hides all three otherwise. After
		// setTrackInfoText, artist, album and year are empty strings, so those sections are
		// hidden.
		if (id == 2) {
			
			if (showingTrackInfo) {
				
				if (trackInfoView != null) {
	   			
	   				TextView v = (TextView)trackInfoView.findViewById(R.id.title_text);
	   				if (v != null) {
	   					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
	   						v.setText(trackInfoTitle);
	    				}
	   					else {
	   						// An untitled track shows the track_has_no_title string.
	   						v.setText(getString(R.string.track_has_no_title));
	   					}
	   				}
	   				
	   				View separator = trackInfoView.findViewById(R.id.artist_heading);
	    			View dashLine = trackInfoView.findViewById(R.id.artist_line);
	   				TextView text = (TextView)trackInfoView.findViewById(R.id.artist_text);

	   				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {

	   					if (separator != null) {
	   						separator.setVisibility(View.VISIBLE);
	   					}
	   					if (dashLine != null) {
	   						dashLine.setVisibility(View.VISIBLE);
	   					}
	   					if (text != null) {
	   						text.setText(trackInfoArtist);
	   						text.setVisibility(View.VISIBLE);
	   					}
	   				}
	   				else {
	   					if (separator != null) {
	   						separator.setVisibility(View.GONE);
	   					}
	   					if (dashLine != null) {
	   						dashLine.setVisibility(View.GONE);
	   					}
	   					if (text != null) {
							text.setVisibility(View.GONE);
	   					}
	   				}
	   				
	   				separator = trackInfoView.findViewById(R.id.album_heading);
	    			dashLine = trackInfoView.findViewById(R.id.album_line);
	   				text = (TextView)trackInfoView.findViewById(R.id.album_text);
	   				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {

	   					if (separator != null) {
	   						separator.setVisibility(View.VISIBLE);
	   					}
	   					if (dashLine != null) {
	   						dashLine.setVisibility(View.VISIBLE);
	   					}
	   					if (text != null) {
	   						text.setText(trackInfoAlbum);
	   						text.setVisibility(View.VISIBLE);
	   					}
	   				}
	   				else {
	   					if (separator != null) {
	   						separator.setVisibility(View.GONE);
	   					}
	   					if (dashLine != null) {
	   						dashLine.setVisibility(View.GONE);
	   					}
	   					if (text != null) {
							text.setVisibility(View.GONE);
	   					}
	   				}
	   				
	   				separator = trackInfoView.findViewById(R.id.year_heading);
	    			dashLine = trackInfoView.findViewById(R.id.year_line);
	   				text = (TextView)trackInfoView.findViewById(R.id.year_text);
	   				if (trackInfoYear != null && trackInfoYear.length() > 0) {
	   					
	   					if (separator != null) {
	   						separator.setVisibility(View.VISIBLE);
	   					}
	   					if (dashLine != null) {
	   						dashLine.setVisibility(View.VISIBLE);
	   					}
	   					if (text != null) {
	   						text.setText(trackInfoYear);
	   						text.setVisibility(View.VISIBLE);
	   					}
	   				}
	   				else {
	   					if (separator != null) {
	   						separator.setVisibility(View.GONE);
	   					}
	   					if (dashLine != null) {
	   						dashLine.setVisibility(View.GONE);
	   					}
	   					if (text != null) {
							text.setVisibility(View.GONE);
	   					}
	   				}	
			
	   				separator = trackInfoView.findViewById(R.id.shoutcast_heading);
	    			dashLine = trackInfoView.findViewById(R.id.shoutcast_line);
	   				text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
	   				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
	   					
	   					if (separator != null) {
	   						separator.setVisibility(View.VISIBLE);
	   					}
	   					if (dashLine != null) {
	   						dashLine.setVisibility(View.VISIBLE);
	   					}
	   					if (text != null) {
	   						text.setText(trackInfoShoutcast);
	   						text.setVisibility(View.VISIBLE);
	   					}
	   				}
	   				else {
	   					if (separator != null) {
	   						separator.setVisibility(View.GONE);
	   					}
	   					if (dashLine != null) {
	   						dashLine.setVisibility(View.GONE);
	   					}
	   					if (text != null) {
							text.setVisibility(View.GONE);
	   					}
	   				}	
					
	   				separator = trackInfoView.findViewById(R.id.description_heading);
	    			dashLine = trackInfoView.findViewById(R.id.description_line);
	   				text = (TextView)trackInfoView.findViewById(R.id.description_text);
	   				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
	   					if (separator != null) {
	   						separator.setVisibility(View.VISIBLE);
	   					}
	   					if (dashLine != null) {
	   						dashLine.setVisibility(View.VISIBLE);
	   					}
	   					if (text != null) {
	   						text.setText(trackInfoDescription);
	   						text.setVisibility(View.VISIBLE);

	   						// The scroll is posted so it runs after the new text has been laid
	   						// out; scrolling at once would have no content height to move within.
	   						final ScrollView scroller = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
	   						if (scroller != null) {
		   						scroller.post(new Runnable() {
		   					        @Override
		   					        public void run() {
		   					        	scroller.scrollTo(0, trackInfoScrollY);
		   					        }
		   						});
	   						}
	   					}
	   				}
	   				else {
	   					if (separator != null) {
	   						separator.setVisibility(View.GONE);
	   					}
	   					if (dashLine != null) {
	   						dashLine.setVisibility(View.GONE);
	   					}
	   					if (text != null) {
							text.setVisibility(View.GONE);
	   					}
	   				}
	   			}			
			}
		}
		else if (id == 3) {
			final AudioItem item = pendingTrackInfoItem;
			if (item != null) {
				// A live stream gets a Shoutcast lookup unless isNewStatus rejects its uri. In
				// that case empty Shoutcast info is shown straight away.
				if (item.source.isLiveStream()) { // it's a shoutcast stream
					if (isNewStatus(item.uri)) {
						pendingTrackInfoItem = item;
						
						ShoutcastInfoTask task = new ShoutcastInfoTask(new Radio191987_ShoutcastCallback(this, item));
						trackInfoTask = task;
						task.execute(item.uri);
					}
					else {
						showTrackInfo(item, ShoutcastInfo.empty());
					}
				}
				else {
					pendingTrackInfoItem = item;
					
					Radio191987_TrackInfoCallback callback = new Radio191987_TrackInfoCallback(this, item);
					// Assets are read through a file descriptor opened from the app's assets,
					// under the playlist folder when there is one.
					if (item.isAsset()) {
						AssetTrackInfoTask task = new AssetTrackInfoTask(callback);
						trackInfoTask = task;
						try {
							String filename = item.uri;
							String path = playlist != null ? playlist.folder : null;
							String fullpath;
							// Builds the asset path. With folder "dir" and uri "song.mp3" it
							// opens "dir/song.mp3". A null or empty folder opens the uri as given.
							if (path == null || "".equals(path)) {
								fullpath = filename;
							}
							else {
								fullpath = path + "/" + filename;
							}
							task.execute(getAssets().openFd(fullpath));
						} catch (IOException e) {
							// A missing asset clears the lookup state and still shows the info
							// dialog, posted so it runs after this preparation returns.
							e.printStackTrace();
							
							trackInfoTask = null;
							pendingTrackInfoItem = null;

							if (handler != null) {

								handler.post(new Radio191987_ShowTrackInfoRunnable(this, item));
							}
						}
					}
					else {
						// Any other item is looked up by its uri.
						RemoteTrackInfoTask task = new RemoteTrackInfoTask(callback);
						trackInfoTask = task;
						task.execute(item.uri);
					}
				}
			}
			else {
				// Without an item, an error runnable is posted instead of a lookup.
				final Handler handler = this.handler;
				if (handler != null) {

					handler.post(new Radio191987_TrackInfoErrorRunnable(this));
				}
			}
		}
	}
	
	/**
	 * False for a null id or an id equal to lastBadHtml; any other id counts as new.
	 */
	private boolean isNewStatus(final String id) {
		
		return id != null && !id.equals(lastBadHtml);
	}

	/** Called by the track-info helpers: the lookup is over. */
	void startCoverArtScroll() {
		trackInfoTask = null;
		pendingTrackInfoItem = null;
	}

	/** Called by the track-info helpers once the texts are set: the dialog shows them from the top. */
	void saveLastTrackInfo() {
		trackInfoScrollY = 0;
	}

	/** Called by the track-info helpers before the dialog is shown; nothing to prepare here. */
	void startTrackInfoUpdateTimer() {
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Stores the list position and playback state in the activity's preferences each time the
	 * screen pauses.
	 */
	@Override
	protected void onPause() {
        super.onPause();
        
        savePlaylistState();
        
        configChanging = false;
	}
    
	@Override
	public void onBackPressed() {
				
		super.onBackPressed();
	}

	/**
	 * Only manager playlists refresh on return. EXPANDED asks for a new expansion, SAVED reloads
	 * with a one-day max age, and any other status does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		
		if (playlistExpandable) {
			AdManager.refresh();
			
			final PlaylistStatus status = Radio191987_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				requestPlaylistExpand();		
			}
			else if (status == PlaylistStatus.SAVED) {
				requestPlaylistLoad(86400000L);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
    
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// Returning from the write settings screen
		if (requestCode == 50) {

			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					ensureStoragePermission(pendingRequestCode, pendingTrackIndex);
				}
			}
			else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
	      
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// A lookup that is still running is cancelled, so its result is not delivered to a
		// destroyed screen.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		
		// Dropped here and not in onServiceDisconnected, so other paths may still use the
		// reference after a disconnect.
		audioService = null;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
				
		// Marks that a configuration change is under way; onPause clears the flag.
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
	}

	@Override
    public void onSaveInstanceState(final Bundle outState) {

	    super.onSaveInstanceState(outState);
	    
	    // Left out when null, so onCreate reads null and treats no lookup as pending.
	    if (pendingTrackInfoItem != null) {
	    	outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
	    }
	    outState.putString("LastBad7Html", lastBadHtml);
		
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The live scroll offset is saved only while the dialog is showing; otherwise the key is
		// absent and onCreate restores 0.
		if (showingTrackInfo && trackInfoView != null) {

			View v = trackInfoView.findViewById(R.id.scrollview);
   			if (v != null) {
   				trackInfoScrollY = v.getScrollY();
   				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
   			}
		}
		
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		
    	outState.putBoolean("StartProgressWhenActionReady", refreshAnimationPending);
    	outState.putBoolean("NeedRefreshAction", needRefresh);
    	outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
    }

	/**
	 * Binding uses the START action with player type 3, and BIND_AUTO_CREATE creates the service
	 * if it is not running. Each receiver is created and registered only when null, which pairs
	 * with onStop unregistering it and setting it to null.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		
		streamMode = PodcastPreferences.getDefaultPlayMode(this);
        
        if ((!serviceBound) && (!bindRequested)) {
            bindRequested = true;
            final Intent startIntent =
                    new Intent("net.mivorio.dev622020.app687577.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("net.mivorio.dev622020.app687577.extra.PLAYER_TYPE", 3);
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        
        if (audioServiceReceiver == null) {
            final IntentFilter filter = new IntentFilter("net.mivorio.dev622020.app687577.broadcast.STATE_CHANGED");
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
            final IntentFilter filter = new IntentFilter("net.mivorio.dev622020.app687577.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev622020.app687577.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
    		if (ringtoneReceiver != null) {
    			registerReceiver(ringtoneReceiver, filter);
    		}
        }
        
        if (playlistReceiver == null) {
            final IntentFilter filter = new IntentFilter("net.mivorio.dev622020.app687577.Radio191987.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev622020.app687577.Radio191987.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev622020.app687577.Radio191987.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev622020.app687577.Radio191987.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev622020.app687577.Radio191987.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
    		if (playlistReceiver != null) {
    			registerReceiver(playlistReceiver, filter);
    		}
        }
        
        // This does nothing until a service reference exists.
        updatePlaybackUi();
	}


	/**
	 * Saves a manager playlist only when the manager is not already saving or expanding, then
	 * releases everything onStart acquired. The cached title and seek bar views are dropped so
	 * they are looked up again, and the progress loop stops with the time text left visible.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		
		if (playlistExpandable) {
			if (!Radio191987_PlaylistManager.isSavingOrExpanding(this)) {
		    	savePlaylistFile();
			}
		}
		
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// bindRequested is checked as well, so a bind that never connected is still undone.
		if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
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
		
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();

		// The blink restarts from onServiceConnected when the service is bound again.
		if (blinker != null) {
			blinker.stop();
		}
		if (timeCurrentView != null) {
			timeCurrentView.removeCallbacks(progressUpdater);
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}
	
    /**
     * Overridden with an empty body, so leaving the app triggers nothing extra here.
     */
    @Override
    protected void onUserLeaveHint() {

    }
    
	/**
	 * Background pass that brings cache entries in line with the playlist and the player. activity
	 * must be set before execute, since doInBackground reads its fields.
	 */
	final class CacheSyncTask extends AsyncTask {

		Radio191987 activity;

		@Override
		protected final void onCancelled() {
		}

		/**
		 * Returns true when any cache entry was changed, which makes onPostExecute redraw the
		 * rows. With a service, the track being played is its current item if it plays this
		 * playlist; otherwise an empty item that matches no row is used.
		 */
		@Override
		protected final Object doInBackground(Object[] arg0) {
			
			boolean needRefresh = false;
			if (activity.playlist != null) {
				final AudioCacheService cache = activity.audioCacheService;
				if (cache != null) {

					// Check for network availability and download allowed
					boolean networkAvailable = CachePreferences.isCacheEnabled();
					boolean downloadAllowed = CachePreferences.isAutoDownloadEnabled();
					
					AudioItem itemToPlay = null;
					boolean activeService = activity.audioService != null;
					if (activeService) {
						
						boolean audioServiceIsRunning = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
						if (audioServiceIsRunning) {
							itemToPlay = activity.audioService.getCurrentItem();
						}
						else {
							itemToPlay = AudioItem.empty();
						}
						final int count = activity.playlist.size();
						// The loop checks cancellation on each item, so onStop's cancel ends it
						// early.
						for (int index = 0; index < count && !isCancelled(); index++) {
							final AudioItem item = activity.playlist.getItem(index);
							if (item != null) {
								final String uri = item.uri;
								final boolean currentItem = item.isSameAs(itemToPlay);
								
								if (cache.contains(uri)) {
			
									final CacheItem ci = cache.getItem(uri);
									
									// A completed entry is marked not completed when the
									// isCacheEnabled flag is off, the uri is empty or the cached
									// file is missing.
									if (ci.completed) {
										
										// Remove from the cache, if there is no network
										// or the cached file is missing
										boolean canPlay = networkAvailable && activity.audioCacheService != null && uri != null &&
												uri.length() > 0 && new File(activity.audioCacheService.getPath(uri)).exists();
										if (!canPlay) {
											cache.setCompleted(uri, false);
											needRefresh = true;
										}
									}
									
									final CacheItem.CacheState cs = ci.state;
									// Queued entries start a background download only when auto
									// download is on and the item is downloadable and not live.
									if (downloadAllowed && cs == CacheItem.CacheState.QUEUED) {
										if (item.isDownloadable() && (!item.source.isLiveStream())) {
											cache.download(item.uri, false, false);
										}
									}
									else if (cs == CacheItem.CacheState.PLAYING || cs == CacheItem.CacheState.STREAMING) {
										
										// An entry still marked playing or streaming that is no
										// longer the current track is set to STOPPED.
										if (!audioServiceIsRunning || !currentItem) {
											// This was previously playing, but not any more
											cache.setStatus(uri, CacheItem.CacheState.STOPPED);
											needRefresh = true;
										}
									}
								}
								
								// The current track's entry is set from the live player state,
								// whether or not the cache already held it. Playing maps to
								// STREAMING or PLAYING, and paused maps to PAUSED.
								if (audioServiceIsRunning && currentItem) {
			
									// Set audio cache to PLAYING, STREAMING or PAUSED
									if (activity.audioService.isPlaying()) {
			
										if (activity.audioService.isStreaming()) {
											cache.setStatus(uri, CacheItem.CacheState.STREAMING);
											needRefresh = true;
										}
										else {
											cache.setStatus(uri, CacheItem.CacheState.PLAYING);	
											needRefresh = true;
										}
									}
									else if (activity.audioService.isPaused()) {
										cache.setStatus(uri, CacheItem.CacheState.PAUSED);	
										needRefresh = true;
									}
								}
							}
						}
					}
					else {
						// Without a service, only the completed-file check runs.
						final int count = activity.playlist.size();
						for (int index = 0; index < count && !isCancelled(); index++) {
							final AudioItem item = activity.playlist.getItem(index);
							if (item != null) {
								final String uri = item.uri;
								
								if (cache.contains(uri)) {
			
									final CacheItem ci = cache.getItem(uri);
									
									if (ci.completed) {
										
										// Remove from the cache, if there is no network
										// or the cached file is missing
										boolean canPlay = networkAvailable && activity.audioCacheService != null && uri != null &&
												uri.length() > 0 && new File(activity.audioCacheService.getPath(uri)).exists();
										if (!canPlay) {
											cache.setCompleted(uri, false);
											needRefresh = true;
										}
									}
								}
							}
						}
					}
				}
			}
			
			return needRefresh;
		}

		@Override
		protected final void onPostExecute(Object result) {

			// Rows are redrawn only for a true result that was not cancelled.
			if (!isCancelled()) {

				Boolean changed = ((Boolean) result);
				if (changed) {
					if (activity.recyclerView != null) {
				        final RecyclerView.Adapter a = activity.recyclerView.getAdapter();
				        if (a != null) {
				        	a.notifyDataSetChanged();
				        }
					}
				}
			}
		}
	}
	
	/**
	 * Menu entries use the action as group id and the track index as item id, matching
	 * onContextItemSelected. An invalid index or missing playlist leaves the menu empty. Track
	 * info appears only when the row has an item, and the ringtone entry also needs telephony.
	 */
	@Override
	public final void onCreateTrackContextMenu(final ContextMenu menu, final int index) {
		
		if (playlist != null && playlist.isValidIndex(index)) {
			
			final AudioItem item = playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			 
			if (ringtoneMenuEnabled && hasTelephony()) {
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled) {
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				menu.add(4, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public final void onTrackClick(final int index) {

		// Negative indexes are ignored.
		if (index >= 0) {
            playTrack(index);
        	buildEventName();
    	    getActivityTitleForAnalytics();
        }
	}

	/**
	 * True only when the service is bound, a playlist exists and the service holds that same
	 * playlist.
	 */
	private boolean isPlayingPlaylist() {
		return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Receives the player's broadcasts and ignores all of them unless the service is playing this
	 * screen's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {

            final String action = intent.getAction();
        	if (isPlayingPlaylist()) {
            	
    			if ("net.mivorio.dev622020.app687577.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("net.mivorio.dev622020.app687577.extra.STATE");
                    intent.getIntExtra("net.mivorio.dev622020.app687577.extra.PLAYER_TYPE", 0);
                    // The state extra must name a PlaybackState constant; Enum.valueOf throws for
                    // any other name and for null.
                    final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                	switch (state) {
                    
	                    // Playing
	                    case Playing: {
	
	                    	// Playing refreshes the title, time and progress loop, shows pause,
	                    	// and stops the blink with the time visible.
	                    	updatePlaybackUi();
	                        
	                        updatePlayControls(true);
	                        
	                        if (blinker != null) {
	    	                    if (timeCurrentView != null) {
	                                blinker.stop();
	                                timeCurrentView.setVisibility(View.VISIBLE);
	                            }
	                        }
	                        break;
	                    }
	                    
	                    case Stopped: {
	                    	
	    					// Stop resets the bar and time to zero. The title is cleared unless it
	    					// already shows the no_track string.
	    					if (seekBar == null) {
	    						seekBar = (SeekBar) findViewById(R.id.seekbar);
	    					}
	    					
		                    if (seekBar != null) {
		                        seekBar.setProgress(0);
		                    }
	                        setTimeText("0:00");
	
	                        // Set the play/pause buttons
	                        updatePlayControls(false);
	                        
	                        if (blinker != null) {
	    	                    if (timeCurrentView != null) {
	                                blinker.stop();
	                                timeCurrentView.setVisibility(View.VISIBLE);
	                            }
	                        }
	    	                
	                        // Clear the entire track title/status
	                        if (statusText != null && (!statusText.equals(getString(R.string.no_track)))) {
	                        	setTrackTitle("");
	                        }
	                        
	                        break;
	                    }
	                    
	                    // Paused
	                    case Paused: {
	                        
	                        // Set the play/pause buttons
	                        updatePlayControls(false);
	                        
	                        // Paused shows play and starts the blinking time.
	                        if (blinker != null) {
	                            blinker.start();
	                        }
	                        break;
	                    }
	                    
	                    // Preparing:
	                    case Preparing: {
	
	    					// Set the track title in its UI element
	                    	if (audioService != null) {
		        				// Preparing shows the new track's title and resets the bar and
		        				// time before playback starts.
		        				final String nowPlayingText = audioService.getNowPlayingText();
	                    		setTrackTitle(nowPlayingText);
	                    	}
	
	                    	// Set the play/pause buttons
	                        updatePlayControls(true);
	                        
	                        if (blinker != null) {
	    	                    if (timeCurrentView != null) {
	                                blinker.stop();
	                                timeCurrentView.setVisibility(View.VISIBLE);
	                            }
	                        }
	
	                        if (seekBar != null) {
	                            seekBar.setProgress(0);
	                        }
	                        setTimeText("0:00");
	                    	
	                    	break;
	                    }
	                    
	                    default: {
	                        break;
	                    }
	                }
	                
	                // Rows are redrawn after every state change so the playing row's marker
	                // follows the state.
	                final RecyclerView.Adapter a = recyclerView.getAdapter();
	                if (a != null) {
	                	a.notifyDataSetChanged();
	                }
                }
    			else if ("net.mivorio.dev622020.app687577.broadcast.POSITION_CHANGED".equals(action)) {
                    // The seek position extra defaults to 0 and drives both the bar and the time
                    // text.
                    if (seekBar != null) {
	                    // position broadcast, update duration and seek bar
	        			final int seekPosition = intent.getIntExtra(
	        					"net.mivorio.dev622020.app687577.extra.SEEK_POSITION", 0);
	                    seekBar.setProgress(seekPosition);
	                    setTimeText(TimeFormatter.format(seekPosition));
	                }
                    else {
	                    // position broadcast, update the time only
	        			final int seekPosition = intent.getIntExtra(
	        					"net.mivorio.dev622020.app687577.extra.SEEK_POSITION", 0);
	        			setTimeText(TimeFormatter.format(seekPosition));
	                }
                }
    			else if ("net.mivorio.dev622020.app687577.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                	
	                // Empty text shows the no_track string. Non-empty text that arrives after
	                // playback has stopped clears the title, unless it already shows no_track.
	                String currentStatus = intent.getStringExtra("net.mivorio.dev622020.app687577.extra.NOW_PLAYING_TEXT");
	            	if (currentStatus == null || currentStatus.length() == 0) {
	            		currentStatus = getString(R.string.no_track);
	            	}
	            	else {
	            		// Clear the status once playback has stopped
	            		if (audioService != null) {
	                    	final AudioService.PlaybackState state = audioService.getState();
	                    	if (state == AudioService.PlaybackState.Stopped && statusText != null) {
	                    		if (!statusText.equals(getString(R.string.no_track))) {
	                    			currentStatus = "";
	                    		}
	                    	}
	            		}
	            	}
	            	setTrackTitle(currentStatus);
	            }
    			else if ("net.mivorio.dev622020.app687577.broadcast.TRACK_CHANGED".equals(action)) {
	            }
    			else if ("net.mivorio.dev622020.app687577.broadcast.ERROR".equals(action)) {
                	
	                // Errors replace the title text; a broadcast with no message changes nothing.
	                final String error = intent.getStringExtra("net.mivorio.dev622020.app687577.extra.ERROR_MESSAGE");
	                if (error != null) {
	                	setTrackTitle(error);
	                }
	            }
            }
        }
    }
	
	/**
	 * Acts only when the service plays this playlist. A null trackTitleView marks the title as not
	 * yet shown, which is why playTrack and onStop set it to null to force a refresh here. The
	 * progress loop is removed before reposting, so only one loop runs.
	 */
	private void updatePlaybackUi() {
		
		if (audioService != null && isPlayingPlaylist()) {

    		// Get the UI title if it hasn't been assigned yet
        	if (audioService.hasTrack()) {
        		if (trackTitleView == null) {
        			setTrackTitle(audioService.getNowPlayingText());
        		}
				final int pos = audioService.getPosition();
				if (pos != -1) {
					setTimeText(TimeFormatter.format(pos));
				}
				else {
					setTimeText("0:00");
				}
				
				if (audioService.isPlaying()) {
					if (timeCurrentView != null) {
						timeCurrentView.removeCallbacks(progressUpdater);
						timeCurrentView.postDelayed(progressUpdater, 1000);
					}
				}
			}
        	else {
            	setTimeText("0:00");
        	}
			
        	// The play/pause pair follows whether the service is playing at this moment.
        	updatePlayControls(audioService.isPlaying());
		}
		
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
        	// Cache service broadcasts are not handled here
        }
    }
	
	/**
	 * Receives the playlist manager's broadcasts and installs each loaded or expanded playlist in
	 * the list and the service.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {

            final String action = intent.getAction();
            if ("net.mivorio.dev622020.app687577.Radio191987.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            	
            	// Computed before the swap: the service has no playlist, or holds the one about to
            	// be replaced. Only then is the new playlist handed to it.
            	boolean containsCurrent = (audioService != null) && (
            			audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
            	
    	    	// The repeat mode is kept from the old playlist, off when there is none.
    	    	Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    	    	Playlist.ShuffleMode playlistMode = getPlaylistMode();
            	
				// The repeat mode comes from the old playlist and the shuffle mode from the saved
				// preference, so neither is reset by the reload.
				final Playlist loaded = Radio191987_PlaylistManager.getCurrentPlaylist();
				if (loaded != null) {
        	    	playlist = loaded;
	            	playlist.repeatMode = repeatMode;
	            	playlist.shuffleMode = playlistMode;
	            	syncServicePlaylist(playlist);
	            	
	            	// Set adapter to notify of changes
	            	refreshPlaylistView();
	            	
	            	// A loaded playlist is saved back right away.
	            	savePlaylistFile();
	            	
	            	if (containsCurrent) {
	            		audioService.setPlaylist(playlist);
	               		audioService.playerType = 3;
	            	}

	                updatePlaybackUi();
	                
	                // Resume blinking if paused
	                if (audioService != null && (isPlayingPlaylist())) {
	                	if (audioService.getState() == AudioService.PlaybackState.Paused) {
	             	        if (blinker != null) {
	                 	        blinker.start();
	             	        }	        		
	                	}
	                }
				}
            }
            else if ("net.mivorio.dev622020.app687577.Radio191987.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            	// A missing or expired saved playlist is rebuilt from the resources.
            	requestPlaylistExpand();
            }
            else if ("net.mivorio.dev622020.app687577.Radio191987.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

            	// Same install steps as a load, without the save. requestPlaylistExpand already
            	// asks the manager to save after expanding, and the spinner stops here even when
            	// no playlist came back.
            	boolean containsCurrent = (audioService != null) && (
            	audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
            	
    	    	Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    	    	Playlist.ShuffleMode playlistMode = getPlaylistMode();
            	
				Playlist loaded;
				
				loaded = Radio191987_PlaylistManager.getCurrentPlaylist();
				
				if (loaded != null) {
        	    	playlist = loaded;
	            	playlist.repeatMode = repeatMode;
	            	playlist.shuffleMode = playlistMode;
	            	syncServicePlaylist(playlist);
	            	
	            	// Set adapter to notify of changes
	            	refreshPlaylistView();
	            	
	            	if (containsCurrent) {
	            		audioService.setPlaylist(playlist);
	               		audioService.playerType = 3;
	            	}
				}
				
                stopRefreshAnimation();
            }
            else if ("net.mivorio.dev622020.app687577.Radio191987.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("net.mivorio.dev622020.app687577.Radio191987.PlaylistManager.broadcast.ERROR".equals(action)) {
            	
            	// The status extra must name a PlaylistStatus constant. Only ERROR_EXPANDING acts,
            	// by stopping the spinner.
            	final String statusString = intent.getStringExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.STATUS");
            	if (statusString != null) {
	            	final PlaylistStatus status = PlaylistStatus.valueOf(statusString);
	            	
	            	switch (status) {
	            	
	            	case ERROR_EXPANDING: {
	                    stopRefreshAnimation();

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

	/**
	 * Moves the playlist cursor first, so the adapter and service agree on the current row, then
	 * starts that index on the service. Nothing plays if the adapter has no item at the index or
	 * no service is bound.
	 */
	private void playTrack(final int index) {
		
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		final PlaylistAdapter a = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem selectedItem = null;
		if (a != null) {
			selectedItem = (AudioItem)a.getItem(index);
		}
		
    	if (selectedItem != null) {

			if (audioService != null) {
				audioService.setPlaylist(playlist);
	    		audioService.playerType = 3;
				audioService.setAutoPlay(false);
				
	            final Intent playerIntent =
	                    new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
	            playerIntent.putExtra("net.mivorio.dev622020.app687577.extra.TRACK_INDEX", index);
	            
	            startService(playerIntent);
	    		// Cleared so updatePlaybackUi shows the new track's title.
	    		trackTitleView = null;
	            // Binding again covers the case where the connection dropped; otherwise the UI
	            // updates at once.
	            if (!serviceBound) {
	                bindRequested = true;
	                bindService(playerIntent, playerConnection, Context.BIND_AUTO_CREATE);
	            }
	            else {
	            	updatePlaybackUi();
	            }            
			}
    	}
	}


	public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {

            final String action = intent.getAction();
            if ("net.mivorio.dev622020.app687577.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("net.mivorio.dev622020.app687577.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

	/**
	 * Needs mounted external storage, a playlist and a valid index. Live streams are refused, as
	 * is a phone ringtone on a device without telephony. Otherwise SetRingtoneService receives the
	 * item, the playlist folder and the RingtoneManager type.
	 */
	private void setRingtoneFor(final int index, int ringtoneType) {
		
		final String extStorage = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(extStorage)) {
			if (playlist != null) {
	        	AudioItem item = null;
	        	if (playlist.isValidIndex(index)) {
		            item = playlist.getItem(index);
	        	}
				if (item != null) {
		            if (item.source.isLiveStream()) {
		            	final Toast toast = Toast.makeText(this,
		            			getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG);
		            	toast.show();
		            }
					else if ((!hasTelephony()) && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
		            	final Toast toast = Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
		            	toast.show();
		            }
		            else {
			            final Intent serviceIntent = new Intent(this, SetRingtoneService.class);
			            serviceIntent.putExtra("net.mivorio.dev622020.app687577.SetRingtoneService.AUDIO_ITEM", item);
			            serviceIntent.putExtra("net.mivorio.dev622020.app687577.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
			            serviceIntent.putExtra("net.mivorio.dev622020.app687577.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
			            startService(serviceIntent);						    		
		            }
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		}
		else {
        	final Toast toast = Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage,
					getRingtoneTypeName(ringtoneType)),
					Toast.LENGTH_LONG);
        	toast.show();
		}
	}

	/**
	 * statusText is updated even when the view is missing, so a saved state still carries the
	 * latest title.
	 */
	private void setTrackTitle(final String nowPlayingText) {
		
		statusText = nowPlayingText;					
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(nowPlayingText);
		}
	}

	/**
	 * The time view is looked up once and reused; the blink and progress loop use the same cached
	 * view.
	 */
	private void setTimeText(final String timeStr) {
		
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(timeStr);
		}
	}

	/**
	 * A customColor of -1 means the play colour is the text colour of the toolbar theme. Any
	 * other value is used as given.
	 */
	private void applyColors(int customColor) {

		if (customColor == -1) {
			final int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				playColor = ThemeUtils.getColor(ThemeUtils.getThemeStyle(this, themeId));
			}
		}
		else {
			playColor = customColor;
		}
		
		controlTint = playColor;
		
		final int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			controlTint = ThemeUtils.getAccentColor(ThemeUtils.getThemeStyle(this, themeId), playColor);
		}
		
		ImageView iv;
		
		iv = (ImageView) findViewById(R.id.play);
		if (iv != null) {
			iv.setColorFilter(playColor, PorterDuff.Mode.SRC_IN);
		}

		iv = (ImageView) findViewById(R.id.pause);
		if (iv != null) {
			iv.setColorFilter(playColor, PorterDuff.Mode.SRC_IN);
		}
		
		final TextView tv = (TextView) findViewById(R.id.track_title);
		if (tv != null) {
			tv.setTextColor(playColor);
		}
		
		final TextView timeView = (TextView) findViewById(R.id.time_current);
		if (timeView != null) {
			timeView.setTextColor(playColor);
		}

		iv = (ImageView) findViewById(R.id.stop);
		if (iv != null) {
			iv.setColorFilter(playColor, PorterDuff.Mode.SRC_IN);
		}
	}
	
	/**
	 * A colour of -1 leaves the controls background unchanged; the custom colour goes on to
	 * applyColors, where -1 means theme colours.
	 */
	@Override
	protected void onToolbarSwatchReady(int color, int customColor) {
		
		if (color != -1) {
			toolbarColor = color;
		
			LinearLayout musicBar = (LinearLayout) findViewById(R.id.music_controls);
			if (musicBar != null) {
				musicBar.setBackgroundColor(toolbarColor);
			}
		}
		
		applyColors(customColor);
	}

	/**
	 * Only the ringtone, notification and alarm types have names; any other type throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(final int ringtoneType) {
		String typeName;
		
		switch (ringtoneType) {
		
		case RingtoneManager.TYPE_RINGTONE: {
			typeName = getString(R.string.ringtone);
			break;
		}
		case RingtoneManager.TYPE_NOTIFICATION: {
			typeName = getString(R.string.notification_sound);
			break;
		}
		case RingtoneManager.TYPE_ALARM: {
			typeName = getString(R.string.alarm_sound);
			break;
		}
		
		default: {
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}			
		}
		
		return typeName;
	}


	/**
	 * Records the action, then asks the user for write-settings access. OK opens the system
	 * settings page for this package with request code 50, which onActivityResult picks up.
	 * Cancel, the negative button or any other button drops the pending action.
	 */
	private void requestSettingsPermission(final int requestCode, final int index) {

		pendingRequestCode = requestCode;
		pendingTrackIndex = index;
		
		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
				
				case DialogInterface.BUTTON_POSITIVE: {
					final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:net.mivorio.dev622020.app687577"));
					Radio191987.this.startActivityForResult(intent, 50);
					break;
				}
				case DialogInterface.BUTTON_NEGATIVE:
				default: {
					// Dialog is cancelled, or user specified deny
					Radio191987.this.pendingRequestCode = -1;
					Radio191987.this.pendingTrackIndex = -1;
					break;
				}
				}
			}
		},
		new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(final DialogInterface dialogInterface) {
				Radio191987.this.pendingRequestCode = -1;
				Radio191987.this.pendingTrackIndex = -1;
			}
		}
		);
	}


	/**
	 * One click listener serves both buttons and tells them apart by the which argument.
	 */
	private void showPermissionDialog(final String message,
			final DialogInterface.OnClickListener dialogInterface,
			final DialogInterface.OnCancelListener cancelListener) {
		
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, dialogInterface)
			.setNegativeButton(android.R.string.cancel, dialogInterface)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}


	/**
	 * A device without a TelephonyManager is treated as having telephony; otherwise any phone type
	 * but NONE counts.
	 */
	private boolean hasTelephony() {
		final TelephonyManager phonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if (phonyManager != null) {
			int phoneType = phonyManager.getPhoneType();					
			return (phoneType != TelephonyManager.PHONE_TYPE_NONE);
		}
		return true;
	}
	
	/**
	 * Below API 23 there is no runtime write-settings check, so access is assumed.
	 */
	private boolean canWriteSettings() {		
		boolean canWrite = true;
		// Check permissions for SDK 23 and above
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}

	/**
	 * Records the action and index, then makes sure storage can be written. If permission is
	 * missing, a rationale dialog or a direct request follows, and onRequestPermissionsResult
	 * finishes the job using the same request code. If permission is already granted, the sound is
	 * set at once: 1 ringtone, 2 notification, 3 alarm. Then the pending state is cleared.
	 */
	private void ensureStoragePermission(final int requestCode, final int index) {
		
		pendingRequestCode = requestCode;
		pendingTrackIndex = index;
		
		final int hasPermission = ContextCompat
				.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
	
		if (hasPermission != PackageManager.PERMISSION_GRANTED) {
			
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE: {
							ActivityCompat.requestPermissions(Radio191987.this,
									new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
									pendingRequestCode);
							break;
						}
						case DialogInterface.BUTTON_NEGATIVE:
						default: {
							// Dialog is cancelled, or user specified deny
							Radio191987.this.pendingRequestCode = -1;
							Radio191987.this.pendingTrackIndex = -1;
							break;
						}
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(final DialogInterface dialogInterface) {
						Radio191987.this.pendingRequestCode = -1;
						Radio191987.this.pendingTrackIndex = -1;
					}
				}
				);    				
			} else {
		        ActivityCompat.requestPermissions(this,
		        		new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
			}
		}
		else {
			// Permission already granted, so set the sound right away
			switch (requestCode) {
			
			case 1: {
				setRingtoneFor(index, RingtoneManager.TYPE_RINGTONE);
				break;
			}
			case 2: {
				setRingtoneFor(index, RingtoneManager.TYPE_NOTIFICATION);
				break;
			}
			case 3: {
				setRingtoneFor(index, RingtoneManager.TYPE_ALARM);
				break;
			}
			}
			
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * The request code is the context-menu group, and the track index comes from pendingTrackIndex
	 * recorded before the prompt. An empty result array means the prompt was dismissed. Pending
	 * state is cleared after every result, including codes passed to the superclass.
	 */
	@Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
    	
        switch (requestCode) {
        
    	case 1: {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            	setRingtoneFor(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
    		break;
    	}

    	case 2: {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            	setRingtoneFor(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
    		break;
    	}

    	case 3: {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            	setRingtoneFor(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
    		break;
    	}
        
    	default: {
    		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    	}
        }

		pendingRequestCode = -1;
		pendingTrackIndex = -1;
    }

    /**
     * Expanding the refresh item's action view shows the spinner. Without the item yet, the
     * request is remembered for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			refreshAnimationPending = false;
		}
		else {
			refreshAnimationPending = true;
		}
	}
    
    /**
     * The pending flag is cleared even when there is no item, so a later menu build does not start
     * the spinner.
     */
    private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshAnimationPending = false;
	}
    
    /**
     * The playlist is handed to the manager through setCurrentPlaylist before the SAVE intent
     * starts it, with the fixed JSON file name.
     */
    private void savePlaylistFile() {
        final Intent playlistIntent = 
        	new Intent("net.mivorio.dev622020.app687577.Radio191987.PlaylistManager.action.SAVE", null,
                Radio191987.this, Radio191987_PlaylistManager.class);
        playlistIntent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.FILENAME",
        		"Radio191987_playlist.json");
        Radio191987_PlaylistManager.setCurrentPlaylist(playlist);
        startService(playlistIntent);
	}

    /**
     * Seeds the manager with a freshly built playlist using the saved shuffle mode and repeat off,
     * and passes the four resource array ids as extras. SAVE_AFTER_EXPANDING is true, which is why
     * the expanded handler does not save again.
     */
    private void requestPlaylistExpand() {
        final Intent playlistIntent = 
	    	new Intent("net.mivorio.dev622020.app687577.Radio191987.PlaylistManager.action.EXPAND", null,
	                getApplicationContext(), Radio191987_PlaylistManager.class);
	    Playlist.PlaylistExpander exp = new Playlist.PlaylistExpander(this);
		exp.path = "Radio191987/radio_playlist_687577_622020_191987";
		exp.expandMode = Playlist.ExpandMode.AUTOMATIC;
		
    	exp.shuffleMode = getPlaylistMode();					
		exp.repeatMode = Playlist.RepeatMode.OFF;
		exp.ownerClassName = getClass().getName();
		
		Radio191987_PlaylistManager.setCurrentPlaylist(exp.build());
		
		playlistIntent.putExtra(
				"net.mivorio.dev622020.app687577.PlaylistManager.extra.FILES_RES_ID", R.array.Radio191987_track_files);
		playlistIntent.putExtra(
				"net.mivorio.dev622020.app687577.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio191987_track_titles);
		playlistIntent.putExtra(
				"net.mivorio.dev622020.app687577.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio191987_track_descriptions);
		playlistIntent.putExtra(
				"net.mivorio.dev622020.app687577.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio191987_track_types);
		playlistIntent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.FILENAME",
				"Radio191987_playlist.json");
		playlistIntent.putExtra(
				"net.mivorio.dev622020.app687577.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(playlistIntent);
        
        startRefreshAnimation();
	}

    /**
     * The max age travels as an extra; onCreate passes 0 or one day and onRestart one day.
     */
    private void requestPlaylistLoad(long maxAgeMilliseconds) {
        final Intent playlistIntent = 
        	new Intent("net.mivorio.dev622020.app687577.Radio191987.PlaylistManager.action.LOAD", null,
                Radio191987.this, Radio191987_PlaylistManager.class);
        playlistIntent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.FILENAME",
        		"Radio191987_playlist.json");
        playlistIntent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(playlistIntent);
	}

	/**
	 * Creates the adapter on the first call and only swaps its playlist afterwards. It then
	 * scrolls to the row stored by savePlaylistState, 0 by default. A pending first play starts
	 * track 0 when the service is stopped, or paused on another playlist.
	 */
	private void refreshPlaylistView() {
		if (recyclerView != null) {
	        final RecyclerView.Adapter a0 = recyclerView.getAdapter();
	        if (a0 == null) { 
		        recyclerView.setAdapter(new PlaylistAdapter(this,
		        		this, this, playlist, R.layout.audio_list_row_radio191987));
	        }
	        else {
	        	final PlaylistAdapter a = (PlaylistAdapter) a0;
	        	if (a != null) {
	        		a.setPlaylist(playlist);
	        	}
	        }

			// Restore UI state				
			final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				int listIndex = prefs.getInt("listIndex", 0);
				
				if (layoutManager != null) {
					layoutManager.scrollToPosition(listIndex);
				}
			}
			
	        if (pendingPlayFirst && playlist != null && audioService != null) {
        		boolean currentPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
	        	if (audioService.isStopped() ||
	        			// Conditions for autoplay start
	        			(audioService.isPaused() && (!currentPlaying))) {
	        		playTrack(0);
	        	}
	        	pendingPlayFirst = false;
	        }
		}
	}
	
    /**
     * Order of precedence: the saved preference, then the local playlist, then the service, then
     * SEQUENTIAL. The saved string comes from setPlaybackMode's name(), and valueOf throws for any
     * value that is not a constant.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
    	
    	final String savedMode = getSharedPreferences("net.mivorio.dev622020.app687577.AudioActivity", MODE_PRIVATE).getString("PLAYLIST_MODE", null);
    	Playlist.ShuffleMode playlistMode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
    	if (playlistMode == null) {
    		if (playlist != null) {
    			playlistMode = playlist.shuffleMode;
    		}
    		else {
    			if (audioService != null) {
    				playlistMode = audioService.getShuffleMode();
    			}
    			else {
	    	    	playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
    			}
    		}
    	}
		return playlistMode;
	}

	/**
	 * Installs a reloaded playlist in the service while keeping the track it is on. If the service
	 * holds a different playlist, it is left untouched. Otherwise the service's index is kept when
	 * it still points at the current item; if not, the item is looked up in the copy by identity
	 * and then by uri. For example, a stale index with the current item found by uri at 5 sets the
	 * copy's index to 5.
	 */
	private void syncServicePlaylist(final Playlist svcCopy) {
		
		// Synchronize the service copy with the list provided,
		// including the current position and state
		if (audioService != null && svcCopy != null) {
			
			final Playlist servicePlaylist = audioService.getPlaylist();
			
			if (servicePlaylist != null) {
				
				Playlist.prepare();
				if (!servicePlaylist.equals((Object) playlist)) {

					if (!servicePlaylist.isSamePlaylist(svcCopy)) {
						return;
					}
	
					int index = servicePlaylist.getCurrentIndex();
					
					if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index),
							audioService.getCurrentItem())) {
						
						// Get the state of the currently selected item
						final AudioItem audioItem = audioService.getCurrentItem();
						
						if (audioItem != null) {
							index = svcCopy.indexOf(audioItem);
							if (index == -1) {
								index = svcCopy.indexOfUri(audioItem.uri);
							}
						}
						else {
							index = -1;
						}
					}

					// An index that is -1 or out of range in the copy leaves its cursor where it
					// was.
					if (svcCopy.isValidIndex(index)) {
						// Set the current position of the playlist
						svcCopy.setCurrentIndex(index);
					}
				}
				
				// The copy takes the service's playback state, so rows draw the right marker.
				svcCopy.playbackState = audioService.getState();
			}

			audioService.setPlaylist(svcCopy);
			audioService.playerType = 3;
		}
	}

    /**
     * Lower-cases "Radio" and appends "_event", giving "radio_event".
     */
    private static String buildEventName() {
        return "Radio".toLowerCase() + "_event";
	}

    /**
     * Builds share text from the title plus the non-empty artist, album and year in parentheses.
     * For example, title "Song", artist "A", no album and year "1999" gives "Song (A, 1999)";
     * album "B" without artist gives "Song (B, 1999)". A shareable uri follows after a space. An
     * untitled item uses its uri or "", and the result is always wrapped in the listening_to
     * string.
     */
    private String describeTrack(final AudioItem item) {
    	String description = "";
		if (item != null) {
			description = item.title;
			if (description != null && description.length() > 0) {
				
				final String artist = item.artist;
				final String album = item.album;
				final String year = item.year;
				
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
				
                if (hasArtist || hasAlbum || hasYear) {
                	description += " (";
                	if (hasArtist) {
                		description += artist;
		                if (hasAlbum) {
		                	description += ", " + album;
		                }
		                if (hasYear) {
		                	description += ", " + year;
		                }
                	}
                	else if (hasAlbum) {
                		description += album;
		                if (hasYear) {
		                	description += ", " + year;
		                }
                	}
                	else if (hasYear) {
                		description += year;
                	}
                	
                	description += ")";
                }
                
                if (item.hasShareableUri()) {
                	if (description.length() > 0) {
                		description += " ";
                	}
                	description += item.uri;
                }
			}
			else {
				final String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					description = item.uri;
				}
				else {
					description = "";
				}
			}
		}
		return getString(R.string.listening_to, description);
    }


	/**
	 * Clears the lookup state at once, then posts the UI work: close progress dialog 3, store the
	 * texts, reset the scroll, mark the info as showing and open dialog 2. Posting keeps that
	 * order on the main thread when the call comes from a lookup callback or from inside
	 * onPrepareDialog.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
		
    	trackInfoTask = null;
    	pendingTrackInfoItem = null;
		
		final android.os.Handler handler = Radio191987.this.handler;
		if (handler != null) {

			class CodeRunnable implements Runnable {

            	@Override
        		public final void run() {
            		
            		Radio191987.this.removeDialog(3);

        			setTrackInfoText(item, shoutcastInfo);
            		
	                trackInfoScrollY = 0;

	                showingTrackInfo = true;
	                Radio191987.this.showDialog(2);
            		
            		isNewStatus(item.uri);
            	}
    		}
			
			handler.post(new CodeRunnable());
		}
	}

	/**
	 * Initialize fields for track info
	 * @param item
	 * @param shoutcastInfo
	 */
	private void setTrackInfoText(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
		
		String albumText = "";
		String artistText = "";
		String yearText = "";
		String shoutcastText = "";
		String titleText;
		// The shared empty instance is compared by reference, so only real Shoutcast info adds the
		// extra lines.
		if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
        	
			final String lineSeparator = System.getProperty("line.separator");
			
        	// The current song goes below the station title after two line separators. For
        	// example, station "Jazz" playing "Tune" gives "Jazz", a blank line, then "Tune".
        	if (shoutcastInfo.getSongTitle().length() > 0) {
    			titleText = item.title +
    					lineSeparator + lineSeparator +
    					shoutcastInfo.getSongTitle();
			}
    		else {
    			titleText = item.title;
    		}
        	
    		// Any non-zero status reads as online. Listener counts, peak, maximum and bitrate
    		// follow, one per line.
    		shoutcastText = (shoutcastInfo.status != 0) ?
   				getString(R.string.metadata_status_online) :
   					getString(R.string.metadata_status_offline);
			shoutcastText += lineSeparator + getString(R.string.metadata_current_listeners, 
						shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners);
			shoutcastText += lineSeparator + getString(R.string.metadata_peak_listeners,
					shoutcastInfo.peakListeners);
			shoutcastText += lineSeparator + getString(R.string.metadata_max_listeners,
					shoutcastInfo.maxListeners);
			shoutcastText += lineSeparator + getString(R.string.metadata_bitrate,
					shoutcastInfo.bitrate);
		}
		else {
			titleText = item.title;
		}
		this.trackInfoTitle = titleText;
		this.trackInfoArtist = artistText;
		this.trackInfoAlbum = albumText;
		this.trackInfoYear = yearText;
		this.trackInfoShoutcast = shoutcastText;
		// Description always comes from the item, whether or not Shoutcast info is present.
		this.trackInfoDescription = item.description;
	}

    /**
     * Stores the first fully visible row, using 0 when none is fully visible, together with the
     * playlist's playback state name and current index, in the activity's own preferences.
     */
    private void savePlaylistState() {
        // Save UI state
		if (layoutManager != null) {
			
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION) { // -1
				index = 0;
			}
			
            final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
            	final SharedPreferences.Editor editor = prefs.edit();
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

}
