/*
 * An Android screen that lists a fixed set of radio tracks in a RecyclerView and drives a bound
 * AudioService through play, pause, stop, previous and next intents. The playlist is built
 * straight from array resources, or, when those resources mark it expandable, loaded, expanded and
 * saved by Radio191981_PlaylistManager; the manager hands results back through its static current
 * playlist plus a broadcast caught by PlaylistManagerReceiver. Playback changes arrive through the
 * service connection and AudioServiceReceiver, and both refresh the controls through
 * updatePlaybackUi, updatePlayPauseButtons and the blink timer. onStart binds the service and
 * registers the receivers, and onStop saves, unbinds and unregisters them. Track-info dialogs,
 * sharing, and setting a track as a system sound behind permission prompts complete the screen.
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
 * Acts as the click listener for the control buttons and as PlaylistAdapter's track-click and
 * context-menu callback; a row tap goes to playTrackAt and row menu choices go to
 * onContextItemSelected.
 */
public class Radio191981
  extends MivorioActivity 
  implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * Last text passed to setTrackTitle. It is written even when no title view exists, saved in
	 * the instance bundle, and compared against the no-track string to decide whether a stop or an
	 * empty now-playing update blanks the title.
	 */
	private String statusText;
	/**
	 * Set by onToolbarSwatchReady only when the swatch is not -1, then painted behind the music
	 * controls.
	 */
	private int toolbarSwatchColor;
  
	/**
	 * Sent as EXTRA_FILENAME in the load, expand and save intents, so all three manager actions
	 * work on the same file.
	 */
	private static final String PLAYLIST_FILENAME = "Radio191981_playlist.json";
	/**
	 * Joined with the "Radio191981/" prefix as the builder path in both onCreate and
	 * expandPlaylist, so both builders produce playlists with the same path.
	 */
	private static final String PLAYLIST_NAME = "radio_playlist_687577_622020_191981";

	/**
	 * Broadcast actions the playlist manager reports back with; PlaylistManagerReceiver is
	 * registered for these five in onStart, so a changed string here must also match what the
	 * manager sends.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED =
		"net.mivorio.dev622020.app687577.Radio191981.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED =
		"net.mivorio.dev622020.app687577.Radio191981.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED =
		"net.mivorio.dev622020.app687577.Radio191981.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED =
		"net.mivorio.dev622020.app687577.Radio191981.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_ERROR =
		"net.mivorio.dev622020.app687577.Radio191981.PlaylistManager.broadcast.ERROR";
	/**
	 * Actions for intents that start Radio191981_PlaylistManager; loadPlaylist, savePlaylist and
	 * expandPlaylist each send one of them.
	 */
	private static final String ACTION_PLAYLIST_LOAD =
		"net.mivorio.dev622020.app687577.Radio191981.PlaylistManager.action.LOAD";
	private static final String ACTION_PLAYLIST_SAVE =
		"net.mivorio.dev622020.app687577.Radio191981.PlaylistManager.action.SAVE";
	private static final String ACTION_PLAYLIST_EXPAND =
		"net.mivorio.dev622020.app687577.Radio191981.PlaylistManager.action.EXPAND";

	/**
	 * Extras for the expand intent: resource ids of the four parallel track arrays, the file name,
	 * a maximum age for loading, and a flag asking the manager to save after expanding.
	 */
	private static final String EXTRA_FILES_RES_ID = 
		"net.mivorio.dev622020.app687577.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = 
		"net.mivorio.dev622020.app687577.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
		"net.mivorio.dev622020.app687577.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID =
		"net.mivorio.dev622020.app687577.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_FILENAME =
		"net.mivorio.dev622020.app687577.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS =
		"net.mivorio.dev622020.app687577.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
		"net.mivorio.dev622020.app687577.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Queued on the cache service as soon as cacheServiceConnection connects.
	 */
	private static final String CACHE_FILENAME = "Radio191981_cache.dat";
	/**
	 * The first three keys go to getPreferences(0) in saveListState and refreshTrackList; the
	 * shuffle and repeat keys go to the shared file named by PREFS_FOR_ACTIVITY.
	 */
	private static final String PREF_STATE = "playerState";
	private static final String PREF_LIST_INDEX = "listIndex";
	private static final String PREF_TRACK_INDEX = "currentTrack";
	private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
	private static final String PREFS_FOR_ACTIVITY = 
		"net.mivorio.dev622020.app687577.AudioActivity";

	/**
	 * Instance-state keys. The GettingTrackInfo key holds the parcelable trackInfoItem, and its
	 * presence after a restore is what onCreate treats as a lookup that was in progress.
	 */
	private static final String BUNDLE_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String BUNDLE_LAST_BAD7_HTML = "LastBad7Html";
	private static final String BUNDLE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String BUNDLE_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String BUNDLE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String BUNDLE_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String BUNDLE_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String BUNDLE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String BUNDLE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String BUNDLE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String BUNDLE_START_PROGRESS_WHEN_ACTION_READY =
		"StartProgressWhenActionReady";
	private static final String BUNDLE_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String BUNDLE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	private static final String BUNDLE_STATUS_TEXT = "StatusText";

	/**
	 * Ids passed to showDialog; onCreateDialog builds the views and onPrepareDialog fills or
	 * starts work for each one before it is shown.
	 */
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_GETTING_TRACK_INFO = 3;
	/**
	 * Delay in milliseconds before progressRunnable reposts itself, so the time text updates about
	 * once a second while playing.
	 */
	private static final int PROGRESS_UPDATE_INTERVAL = 1000;

  /*** Menu values ***/
  private boolean ringtoneMenuEnabled = false;  
  /**
   * These flags gate both adding the row menu entries in onCreateTrackContextMenu and acting on
   * them in onContextItemSelected; with these values only the share entry of the four is added.
   */
  private boolean notificationMenuEnabled = false;  
  private boolean alarmMenuEnabled = false;  
  private boolean shareMenuEnabled = true;  
  /**
   * Decides in onCreateOptionsMenu whether the toolbar share item is kept and pinned or removed.
   */
  private boolean shareActionEnabled = true;  

  /*** Configuration data ***/
  private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper(); 

  /*** Pending data (restored as needed) ***/
  boolean showingTrackInfo;
  /**
   * Compared by isNewLastBadHtml: a live-stream URI equal to this value skips the network lookup
   * and shows info without stream data. It is saved and restored with the instance state.
   */
  volatile String lastBadHtml;
  /**
   * The trackInfo text fields are filled by setTrackInfo, read by onPrepareDialog, and saved in
   * the bundle so the info dialog can be rebuilt after the activity is recreated.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Item whose info is being looked up; non-null only while a lookup is pending. showTrackInfo,
   * stopTrackInfoLookup, the progress dialog's cancel and onDestroy clear it.
   */
  AudioItem trackInfoItem;
  /**
   * Vertical scroll of the info dialog's description: captured in onSaveInstanceState, reapplied
   * by onPrepareDialog, and reset to 0 whenever new info is shown.
   */
  int trackInfoScrollY;
  /**
   * Running lookup task, kept so the progress dialog's cancel and onDestroy can call cancel(true)
   * on it.
   */
  Cancellable trackInfoTask;
  private boolean startProgressWhenReady; // Start the refresh progress once the menu item exists
  /**
   * Result of Playlist.isExpandable over the track types and files. True selects the manager-based
   * load and expand path; it also gates the save in onStop and the reload in onRestart.
   */
  private boolean playlistExpandable;

  /*** Configuration data ***/
  private static boolean autoPlayEnabled = true;  
  /**
   * -1 means not resolved yet; onCreate fills it from ThemeColors.getThemeId, and the share
   * actions use it to get a display name when no track text is available.
   */
  int themeAccentColor = -1;

  /**
   * Whether the options menu keeps the refresh item; it follows playlistExpandable and is saved in
   * the bundle.
   */
  private boolean needRefreshAction;
  private boolean retainingInstance;
  /**
   * Sound type 1 ringtone, 2 notification or 3 alarm waiting on a permission or settings round
   * trip; -1 means nothing is pending. The same number is also used as the permission request
   * code.
   */
  private int pendingSoundType = -1;  
  /**
   * Playlist index of the track waiting to be set as a sound; -1 when nothing is pending, cleared
   * together with pendingSoundType.
   */
  private int pendingTrackIndex = -1;  
  /**
   * Set from the binder in onServiceConnected and nulled in onDestroy; it is null until the first
   * connection, which is why most callers test it first.
   */
  private AudioService audioService;  
  private PlayerType playerType = PlayerType.STREAM;  
  /**
   * Playlist shown in the list. It is replaced by the loaded or expanded playlist, and by the
   * service's own instance when the service already holds the same playlist.
   */
  private Playlist playlist;
  private CacheLoader playbackTicker;
  
  /*** Onscreen dynamic text ***/  
  private TextView currentTimeView;  
  /**
   * Found lazily by setTrackTitle. onStop and playTrackAt set it to null on purpose, because
   * updatePlaybackUi rewrites the title only while this reference is null.
   */
  private TextView trackTitleView;  
  /**
   * Layout inflated once in onCreateDialog; onPrepareDialog fills its fields before each showing.
   */
  private View trackInfoView;  
  /**
   * A single reused toast, so quick shuffle or repeat toggles replace the shown text instead of
   * queueing several toasts.
   */
  private Toast toast = null;  
 
  /*** Playback controls and SeekBar ***/
  private SeekBar seekBar;  
  /**
   * The control buttons are found in onCreate after the stub is inflated, and found again lazily
   * in updatePlayPauseButtons if still null.
   */
  private ImageButton playButton;  
  private ImageButton pauseButton;  
  private ImageButton stopButton;  
  /**
   * Starting tint for the controls; applyColors(-1) in onCreate replaces it when the toolbar theme
   * attribute resolves.
   */
  private int controlColor = -536870913;  
  /**
   * Accent of the toolbar theme, falling back to controlColor; computed in applyColors.
   */
  private int controlHighlightColor = -536870913;    
 
  /*** Service connection, update, and control ***/
  private boolean cacheServiceBound;  
  private boolean serviceBound = false;  
  /**
   * Set before bindService and cleared only in onStop, so onStop also unbinds a binding whose
   * connection has not arrived yet.
   */
  private boolean serviceBindPending = false; // Prevent simultaneous onStart calls from duplicating bindService

  /**
   * Null until onCreateOptionsMenu runs or when the refresh item is removed; startRefreshSpinner
   * then defers through startProgressWhenReady.
   */
  private MenuItem refreshMenuItem;

  private AudioCacheService cacheService;  
  private AudioServiceReceiver audioServiceReceiver;  
  private SetRingtoneReceiver ringtoneReceiver;  
  private PlaylistManagerReceiver playlistReceiver;  
  /**
   * Cancelled and dropped in onStop so a background pass does not outlive the visible activity.
   */
  private CacheStatusTask cacheStatusTask;

  // Toggled on each blink of the current time text while paused
  private boolean timeTextVisible = false;
  /**
   * Created with the no-argument constructor on the thread that builds the activity, the main
   * thread, so runnables posted here touch views safely.
   */
  private final Handler handler = new Handler();
  private int lastRotation = -1;  
  /**
   * Cleared in onCreate; while true, the service connection or refreshTrackList starts track 0 and
   * clears it again.
   */
  private boolean pendingAutoPlay;
  
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;  

  /**
   * Runs when bindService in onStart or playTrackAt connects: it stores the service, refreshes the
   * controls, and reconciles the service's playlist with the one on screen.
   */
  private ServiceConnection audioServiceConnection = new ServiceConnection() {        
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {          
      audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
      serviceBound = true;
      isTimeDisplayEnabled();
      updatePlaybackUi();        
      // If the service is paused on this playlist, blink the time text
      if ((audioService != null) && isPlaybackActive() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
        startBlinking();        
      }
      
      if ((playlist != null) && (audioService != null)) {
        Playlist oldPlaylist = audioService.getPlaylist();

        // A service holding a non-empty playlist that is the same playlist is adopted: the
        // activity and adapter switch to the service's instance so the current index and state
        // match what is playing. A non-empty different playlist is left untouched.
        if ((oldPlaylist != null) && (oldPlaylist.size() != 0)) {
          if (playlist.isSamePlaylist(oldPlaylist)) {
            playlist = oldPlaylist;
            audioService.playerType = 3;
            audioService.setAutoPlay(isCacheEnabled());
            isCacheEnabled();
            PlaylistAdapter audioAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (audioAdapter != null) {	
              audioAdapter.setPlaylist(oldPlaylist);
            }
          }
        }
        else {
          // The service has no playlist or an empty one, so it is given the playlist shown here.
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          audioService.setAutoPlay(isCacheEnabled());
        }
        isCacheEnabled();
        // Deferred autoplay waits until both the playlist and the service exist.
        if (pendingAutoPlay) {
          playTrackAt(0);
          pendingAutoPlay = false;
        }
      }
    }      
    
    @Override
    public void onServiceDisconnected(ComponentName name) {
      // Only the flag is cleared; audioService keeps its last reference until onDestroy.
      serviceBound = false;
    }    
  };

  private ServiceConnection cacheServiceConnection = new ServiceConnection() {      
    @Override      
    public void onServiceConnected(ComponentName name, IBinder service) {        
      // Stores the cache service from the binder and queues CACHE_FILENAME on it right after
      // connecting.
      cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
      cacheServiceBound = true;
      cacheService.queueFile(CACHE_FILENAME);
      isCacheEnabled();
    }      
      
    @Override      
    public void onServiceDisconnected(ComponentName name) {
      cacheServiceBound = false;
      playbackTicker = null;      
      isCacheEnabled();
    }    
  };

  /**
   * Each tick applies the current value of timeTextVisible and then flips it. Starting from false,
   * the first tick hides the text, the second shows it, and so on until stop.
   */
  private RepeatingTask blinkTimer = new RepeatingTask(new Runnable() {
    @Override
    public void run() {
      if (currentTimeView != null) {
        if (timeTextVisible) {
          currentTimeView.setVisibility(View.VISIBLE);
        }
        else {
          currentTimeView.setVisibility(View.INVISIBLE);
        }
        timeTextVisible = !timeTextVisible;
      }
    }
  });

  /**
   * Runs every PROGRESS_UPDATE_INTERVAL milliseconds while playing
   * to update the time and song position.
   */
  private Runnable progressRunnable = new Runnable() {    
  	@Override
    public void run() {
      // Does nothing without a service. It reposts itself only while the service reports playing,
      // so pausing or stopping ends the loop; updatePlaybackUi starts it again.
      if (audioService != null) {
        if (seekBar != null){
          int seekPosition = audioService.getPosition();
          // A position of -1 means the service has none, so the time text falls back to 0:00.
          if (seekPosition != -1) {
            seekBar.setProgress(seekPosition);
            setCurrentTimeText(TimeFormatter.format(seekPosition));
          }
          else{
            seekBar.setProgress(seekPosition);
            setCurrentTimeText("0:00");
          }
          
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressRunnable,
            					PROGRESS_UPDATE_INTERVAL);
          }
        }
        else {
          isTimeDisplayEnabled();
          int seekPosition = audioService.getPosition();
          if (seekPosition != -1) {
            setCurrentTimeText(TimeFormatter.format(seekPosition));
          }
          else {
            setCurrentTimeText("0:00");
          }
          
          if (audioService.isPlaying()) {
            // currentTimeView was looked up by setCurrentTimeText just above, so the next tick is
            // posted on it.
            currentTimeView.postDelayed(progressRunnable, PROGRESS_UPDATE_INTERVAL);
          }
        }
      }
    }  
  };

  /** Updates the cache state of every playlist item in the background. */  
  final class CacheStatusTask extends AsyncTask {
	  /**
	   * The background pass reads the playlist and both services through this reference.
	   */
	  Radio191981 activity;    
    
	  @Override    
	  protected Object doInBackground(Object... params) {      
		  // Returns whether any cache entry was changed, so onPostExecute knows whether the list
		  // needs redrawing.
		  boolean changed;      
		  
		  // Needs both a playlist and a cache service; otherwise the result is false.
		  if (activity.playlist != null && activity.cacheService != null) {
			  boolean cacheToStorage = CachePreferences.isCacheEnabled();      
			  boolean autoDownload = CachePreferences.isAutoDownloadEnabled();      
			  if (activity.audioService != null) { 
				  // When the service plays another playlist, AudioItem.empty() stands in as the
				  // current item, so no row is treated as the playing one.
				  boolean onPlayingOrPausedTrack = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());      
				  AudioItem currentItem = onPlayingOrPausedTrack ? activity.audioService.getCurrentItem() : AudioItem.empty();  
				  int count = activity.playlist.size();        
				  changed = false;
				  // Checks isCancelled each iteration, so cancel(true) from onStop ends the pass
				  // early.
				  for (int i = 0; i < count && ! isCancelled(); i++) {
					  AudioItem item = activity.playlist.getItem(i);          
					  if (item != null) {            
						  String sourceUri = item.uri;
						  boolean onCurrentItem = item.isSameAs(currentItem);            
						  if (activity.cacheService.contains(sourceUri)) {
							  CacheItem cacheItem = activity.cacheService.getItem(sourceUri);
							  // A completed entry is reset when caching to storage is off or its
							  // file is missing. With caching off, !(false && ...) is true, so
							  // every completed entry is reset.
							  if (cacheItem.completed && ! (cacheToStorage && activity.isCachedLocally(sourceUri))) {
								  // Drop the entry if the file is no longer cached to storage              
								  activity.cacheService.setCompleted(sourceUri, false);              
								  changed = true;            
							  }
							  CacheItem.CacheState state = cacheItem.state;
							  // With auto-download on, queued entries start downloading, except
							  // items that are not downloadable or are live streams.
							  if (autoDownload && state == CacheItem.CacheState.QUEUED) {
								  if (item.isDownloadable() && ! item.source.isLiveStream()) {
									  activity.cacheService.download(item.uri, false, false);
								  }              
							  }
							  else if ((state == CacheItem.CacheState.PLAYING
									  || state == CacheItem.CacheState.STREAMING)
									  && ! (onPlayingOrPausedTrack && onCurrentItem)) {
								  // Entries still marked playing or streaming that are not the
								  // service's current item of this playlist are set to stopped.
								  activity.cacheService.setStatus(sourceUri, CacheItem.CacheState.STOPPED);                  
								  changed = true;                
							  }            
						  }
						  // The current item mirrors the service: streaming, playing or paused.
						  // changed is set even when the status already had that value, so the
						  // list is redrawn on each pass while a track here plays or pauses.
						  if (onPlayingOrPausedTrack && onCurrentItem) {              
							  if (activity.audioService.isPlaying()) {					
								  if (activity.audioService.isStreaming()) {
									  activity.cacheService.setStatus(sourceUri,										  
										  CacheItem.CacheState.STREAMING);
									  changed = true;
								  }
								  else {
									  activity.cacheService.setStatus(sourceUri, CacheItem.CacheState.PLAYING);
									  changed = true;
								  }                
							  }
							  else if (activity.audioService.isPaused()) {
								  activity.cacheService.setStatus(sourceUri, CacheItem.CacheState.PAUSED);
								  changed = true;
							  }
						  }
					  }
				  }
			  }
			  else {
				  /* No audioService, only check the cached files */
				  int count = activity.playlist.size();
				  // Without the audio service only the completed-file check runs; playback states
				  // are left as they are.
				  changed = false;
				  for (int i = 0; i < count && ! isCancelled(); i++) {
					  AudioItem item = activity.playlist.getItem(i);            
					  if (item != null) {              
						  String sourceUri = item.uri;              
						  if (activity.cacheService.contains(sourceUri)
								  && activity.cacheService.getItem(sourceUri).completed
								  && ! (cacheToStorage && activity.isCachedLocally(sourceUri))) {                
							  activity.cacheService.setCompleted(sourceUri, false);
							  changed = true;              
						  }          
					  }        
				  }
			  }
		  }
		  else {
			  if (activity.playlist != null) {        
				  AudioCacheService cacheService = activity.cacheService;
			  }
			  changed = false;
		  }
	  
		  // The flag is boxed because the untyped AsyncTask returns Object.
		  return new Boolean(changed);    
	  }    
    
	  @Override    
	  protected void onPostExecute(Object result) { /* Run on UI thread */
		  Boolean changed = (Boolean) result;      
		  // Runs on the UI thread; a cancelled task or an unchanged result leaves the list alone.
		  if (! isCancelled() && changed && activity.recyclerView != null) {
			  RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
			  if (adapter != null) {
			  	adapter.notifyDataSetChanged();
			  }      
		  }    
	  }    
    
	  @Override    
	  protected void onCancelled() {}  
  }

  
  public class AudioCacheServiceReceiver
  		extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent)  {
      isCacheEnabled();
    }

  }

    /**
     * Registered in onStart for the service's broadcasts. It ignores every broadcast unless the
     * service is on this activity's playlist, so another screen's playback does not move these
     * controls.
     */
    public class AudioServiceReceiver
  		extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (! isPlaybackActive()) {
      	return;
      }
      
      if ("net.mivorio.dev622020.app687577.broadcast.STATE_CHANGED".equals(action)) {
        String actionName = intent.getStringExtra("net.mivorio.dev622020.app687577.extra.STATE");
        intent.getIntExtra("net.mivorio.dev622020.app687577.extra.PLAYER_TYPE", 0);

        // valueOf needs the state extra to be the exact name of a PlaybackState constant; a
        // missing or unknown name throws.
        AudioService.PlaybackState playbackState = 
        	AudioService.PlaybackState.valueOf(actionName);
        
        switch (playbackState) {
          // Preparing shows the new title and the pause layout, stops blinking, and rewinds the
          // display to 0:00.
          case Preparing:
            if (audioService != null) {
              String title = audioService.getNowPlayingText();
              setTrackTitle(title);
            }
            
            updatePlayPauseButtons(true);
            stopBlinking();
            
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            
            setCurrentTimeText("0:00");
            break;
          
          case Stopped:
            resetPlaybackUi();
            updatePlayPauseButtons(false);
            stopBlinking();
            
            // A stop blanks the title unless it already shows the no-track text.
            if (statusText != null && ! statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            
            break;
          
          // Playing refreshes through updatePlaybackUi, which also restarts the one-second
          // progress loop.
          case Playing:
            isSeekEnabled();
            isTimeDisplayEnabled();
            updatePlaybackUi();
            updatePlayPauseButtons(true);
            stopBlinking();
            break;
          
          case Paused:
            updatePlayPauseButtons(false);
            startBlinking();
            break;

          default:
            break;
          }
        
        // Refresh the adapter so the row icons follow the playback state
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
        	adapter.notifyDataSetChanged();
        }
      }
      
      else if ("net.mivorio.dev622020.app687577.broadcast.POSITION_CHANGED".equals(action)) {
        // The position comes in the broadcast's SEEK_POSITION extra, 0 when missing.
        if (seekBar != null) {
          int seekPosition = intent.getIntExtra("net.mivorio.dev622020.app687577.extra.SEEK_POSITION", 0);
          seekBar.setProgress(seekPosition);
          setCurrentTimeText(TimeFormatter.format(seekPosition));
        }
        else {
          isTimeDisplayEnabled();
          int seekPosition = intent.getIntExtra("net.mivorio.dev622020.app687577.extra.SEEK_POSITION", 0);
          setCurrentTimeText(TimeFormatter.format(seekPosition));
        }
      }
      
      else if ("net.mivorio.dev622020.app687577.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        isNowPlayingTextEnabled();
        String newTrackTitle = 
        	intent.getStringExtra("net.mivorio.dev622020.app687577.extra.NOW_PLAYING_TEXT");

        // An empty or missing text shows the no-track string. While the service is stopped, a real
        // title is replaced by an empty title unless the current status already is the no-track
        // text.
        if ((newTrackTitle == null) || (newTrackTitle.length() == 0)) {
          newTrackTitle = getString(R.string.no_track);
        }
        else if (audioService != null 
        		&& (audioService.getState() == AudioService.PlaybackState.Stopped)
            	&& statusText != null
            	&& ! statusText.equals(getString(R.string.no_track))) {
          newTrackTitle = "";
        }

        setTrackTitle(newTrackTitle);
      }
      
      else if ("net.mivorio.dev622020.app687577.broadcast.ERROR".equals(action)) {
        String errorMessage = 
        	intent.getStringExtra("net.mivorio.dev622020.app687577.extra.ERROR_MESSAGE");
        
        // An error broadcast without a message changes nothing.
        if (errorMessage != null) {
          setTrackTitle(errorMessage);
        }
      }
    }

  }

    /**
     * Handles the manager's results: loaded and expanded playlists replace the current one, a
     * failed load falls back to expanding, and an expand error stops the refresh spinner.
     */
    public class PlaylistManagerReceiver
  		extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (BROADCAST_PLAYLIST_LOADED.equals(action)) {
        // The loaded playlist is pushed to the service only if a service exists and it holds no
        // playlist or the same one; && binds tighter than ||, so a service on another playlist
        // keeps it.
        boolean needToApplyPlaylist = true;
        if (audioService == null
            || audioService.getPlaylist() != null && ! audioService.getPlaylist().isSamePlaylist(playlist)) {
          needToApplyPlaylist = false;
        }

        // Repeat and shuffle are read from the old playlist before it is replaced, so the user's
        // modes carry over to the loaded one.
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        // The manager passes the playlist through its static current playlist, not through the
        // broadcast intent.
        Playlist loadedPlaylist = Radio191981_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          // Apply to the service, redraw, then save: savePlaylist makes this instance the
          // manager's current playlist before the save request is sent.
          applyPlaylist(playlist);
          refreshTrackList();
          savePlaylist();
          
          if (needToApplyPlaylist) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
          
          isSeekEnabled();
          isTimeDisplayEnabled();
          updatePlaybackUi();
          if (audioService != null && isPlaybackActive()
           	&& (audioService.getState() == AudioService.PlaybackState.Paused)) {
            startBlinking();
          }
          isCacheEnabled();
        }
      }
      else if (BROADCAST_PLAYLIST_NOT_LOADED.equals(action)) {
        // With no loaded playlist to show, it is rebuilt from the track resources in the
        // background.
        expandPlaylist();
      }
      else if (BROADCAST_PLAYLIST_EXPANDED.equals(action)) {
        // Same handling as a load, but with no save here, since expandPlaylist asked the manager
        // to save after expanding; the refresh spinner stops either way.
        boolean needToApplyPlaylist = true;
        if (audioService == null
            || audioService.getPlaylist() != null && ! audioService.getPlaylist().isSamePlaylist(playlist)) {
          needToApplyPlaylist = false;
        }

        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist loadedPlaylist = Radio191981_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          applyPlaylist(playlist);
          refreshTrackList();
          
          if (needToApplyPlaylist) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
          isCacheEnabled();
        }
        stopRefreshSpinner();
      }
      else if (! BROADCAST_PLAYLIST_SAVED.equals(action) && BROADCAST_PLAYLIST_ERROR.equals(action)) {
        // The error broadcast names a PlaylistStatus; only ERROR_EXPANDING has an effect, stopping
        // the spinner. valueOf throws on a name that is not a constant.
        String actionName = intent.getStringExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.STATUS");
        if (actionName != null) {
          PlaylistStatus playlistStatus = PlaylistStatus.valueOf(actionName);
          switch (playlistStatus) {
            case ERROR_EXPANDING:
            	stopRefreshSpinner();
            	break;
              
            default:
            	break;
          }
        }
      }
    }

  }

    public class SetRingtoneReceiver
  		extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (! "net.mivorio.dev622020.app687577.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "net.mivorio.dev622020.app687577.SetRingtoneService.ERROR".equals(action);
      }
    }

  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }
  
  /**
   * Builds the controls and list, restores track-info and menu state from the bundle, then chooses
   * the playlist path: a synchronous build from resources, or a request to the playlist manager
   * unless one is already running.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setToolbarTitle(R.string.Radio191981_activity_title);
    // Inflates the radio controls into the stub; NO_ID lets the inflated root keep the id from its
    // own layout.
    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    if (stub != null) {
    	stub.setLayoutResource(R.layout.radio_controls);
      stub.setInflatedId(View.NO_ID);
      View inflated = stub.inflate();
      if (inflated == null) {
      	stub.setVisibility(View.GONE);
      }
    }

    // Buttons are looked up only after the stub is inflated, because their ids live in the radio
    // controls layout.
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

    if (themeAccentColor == -1) {
      themeAccentColor = ThemeColors.getThemeId(this);
    }
    
    // A restored trackInfoItem means a lookup was under way; it makes the playlist load below use
    // a maximum age of 0.
    boolean gettingTrackInfo = false;
  	if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean(BUNDLE_SHOWING_TRACK_INFO);
      lastBadHtml = savedInstanceState.getString(BUNDLE_LAST_BAD7_HTML);
      trackInfoItem = (AudioItem) savedInstanceState.getParcelable(BUNDLE_GETTING_TRACK_INFO);
      if (trackInfoItem != null) {
      	gettingTrackInfo = true;
      }
      trackInfoTitle = savedInstanceState.getString(BUNDLE_TRACK_INFO_TITLE);
      trackInfoAlbum = savedInstanceState.getString(BUNDLE_TRACK_INFO_ALBUM);
      trackInfoArtist = savedInstanceState.getString(BUNDLE_TRACK_INFO_ARTIST);
      trackInfoYear = savedInstanceState.getString(BUNDLE_TRACK_INFO_YEAR);
      trackInfoShoutcast = savedInstanceState.getString(BUNDLE_TRACK_INFO_SHOUTCAST);
      trackInfoDescription = savedInstanceState.getString(BUNDLE_TRACK_INFO_DESCRIPTION);
      trackInfoScrollY = savedInstanceState.getInt(BUNDLE_TRACK_INFO_SCROLL_Y, 0);
      
      // The restored status text goes back into the title line.
      statusText = savedInstanceState.getString(BUNDLE_STATUS_TEXT);
      if (statusText != null) {
      	setTrackTitle(statusText);
      }

      startProgressWhenReady = savedInstanceState.getBoolean(BUNDLE_START_PROGRESS_WHEN_ACTION_READY);
      needRefreshAction = savedInstanceState.getBoolean(BUNDLE_NEED_REFRESH_ACTION);
      playlistExpandable = savedInstanceState.getBoolean(BUNDLE_PLAYLIST_IS_EXPANDABLE);
    }
        
    pendingAutoPlay = false;

    // When the manager is not already loading or expanding, start the right path; otherwise only
    // restore the flags and spinner, so no second request is sent.
    if (! Radio191981_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable = 
      	Playlist.isExpandable(this, R.array.Radio191981_track_types, 										
      		R.array.Radio191981_track_files);
      if (playlistExpandable) {
        needRefreshAction = true;
        // With a track-info dialog showing or pending the age is 0, otherwise 86400000 ms (24
        // hours); the value goes to the manager as the max-age extra.
        long loadAfterMillisecs = 
        	(showingTrackInfo || gettingTrackInfo) ? 0L : 86400000L;
        loadPlaylist(loadAfterMillisecs);
      }
      else {
        // Build the playlist from the track resources
        Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
        playlistBuilder.path = "Radio191981"  
        	+ "/" + PLAYLIST_NAME;
        Playlist.PlaylistExpander tracksBuilder = playlistBuilder.withResources(this,        
        	R.array.Radio191981_track_files,                 
        	R.array.Radio191981_track_titles, 
        	R.array.Radio191981_track_descriptions,
        	R.array.Radio191981_track_types);
        tracksBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        // On a fresh creation both playlist and audioService are still null here, so
        // getShuffleMode yields SEQUENTIAL.
        tracksBuilder.shuffleMode = getShuffleMode();
        tracksBuilder.repeatMode = Playlist.RepeatMode.OFF;
        tracksBuilder.ownerClassName = getClass().getName();
        playlist = tracksBuilder.build();        
        refreshTrackList();      	  
      }
    }
    
    else {
      // Only on a fresh creation is expandability recomputed; after a restore the bundle values
      // stay.
      if (savedInstanceState == null) {playlistExpandable = 
      	Playlist.isExpandable(this, R.array.Radio191981_track_types, 										
      		R.array.Radio191981_track_files);
        needRefreshAction = playlistExpandable;
      }
      
      // The spinner runs only while the manager is expanding, not while it merely loads.
      if (Radio191981_PlaylistManager.isExpanding(this)) {
      	startRefreshSpinner();
      }
    }

    // Hardware volume keys adjust the music stream on this screen.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

    Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      lastRotation = display.getRotation();
    }
    // -1 makes applyColors take the text colour from the toolbar theme.
    applyColors(-1);
  }

  @Override
  protected Dialog onCreateDialog(int id) {
  	Dialog dialog;
      
    switch (id) {
    	case DIALOG_TRACK_INFO: {
      // The inflated view is kept so onPrepareDialog can fill it; OK and cancel both clear
      // showingTrackInfo so a later restore does not reopen the dialog.
      trackInfoView = LayoutInflater.from(
          Radio191981.this).inflate(R.layout.audio_track_info, null);
      dialog = new AlertDialog.Builder(this)
      .setCancelable(true)
      .setView(trackInfoView)
      .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {              
      @Override
      public void onClick(DialogInterface dialog, int which) {                
      	Radio191981.this.showingTrackInfo = false;              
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
    
    	case DIALOG_GETTING_TRACK_INFO: {
      // Indeterminate progress shown while the lookup runs; onPrepareDialog starts that lookup.
      ProgressDialog progressDialog = new ProgressDialog(this);
      dialog = progressDialog;
      progressDialog.setMessage(getString(R.string.getting_track_info));      
      progressDialog.setIndeterminate(true);
      progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {        
      @Override
      public void onCancel(DialogInterface dialog) {          
      	// Cancelling aborts the running task, forgets the item, and removes the dialog so the next
      	// showDialog creates it again.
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
    	
      default:
      	dialog = super.onCreateDialog(id);
      	break;
    }
    
    return dialog;
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
  	MenuInflater inflater = getMenuInflater();  
    inflater.inflate(R.menu.radio_list_options_menu, menu); 
    
    // The share item is pinned as an always-visible action with the share icon.
    if (shareActionEnabled) {
      MenuItem item = menu.findItem(R.id.share);
      if (item != null) {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (item != null) {
          item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          item.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else {
      menu.removeItem(R.id.share);
    }
    
    // The refresh item stays only for expandable playlists; a spinner requested before the menu
    // existed starts now.
    if (needRefreshAction) {
    	refreshMenuItem = menu.findItem(R.id.refresh);
    	if (startProgressWhenReady) {    
    		startRefreshSpinner();    
    	}
    }
    else {    
    	refreshMenuItem = null;    
    	menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, false);  
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    
    // Each optional field shows or hides its heading, rule line and text together; a null or empty
    // value hides all three. The title falls back to the no-title string instead.
    if (id == DIALOG_TRACK_INFO) {      
      if ((showingTrackInfo) && (trackInfoView != null)) {    	
      	// display the title
        TextView titleText = (TextView) 
        	trackInfoView.findViewById(R.id.title_text);
        
        if (titleText != null) {
        	if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
          	titleText.setText(trackInfoTitle);        
          }
        	else {
        		titleText.setText(
        				getString(R.string.track_has_no_title));        
          }
        }
        	
        // display the artist
        View artistHeading = 
        	trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = 
        	trackInfoView.findViewById(R.id.artist_line);        
        TextView artistText = 
        	(TextView) trackInfoView.findViewById(R.id.artist_text);
        
        if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {  	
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
        }
        else {        	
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
        	
        // display the album
        View albumHeading = 
        	trackInfoView.findViewById(R.id.album_heading);
        View albumLine = 
        	trackInfoView.findViewById(R.id.album_line);
        TextView albumText = 
        	(TextView) trackInfoView.findViewById(R.id.album_text);
        
        if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {      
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
        }
        else {        	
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
        	
        // display the year
        View yearHeading = 
        	trackInfoView.findViewById(R.id.year_heading);            
        View yearLine = 
        	trackInfoView.findViewById(R.id.year_line);            
        TextView yearText = 
        	(TextView) trackInfoView.findViewById(R.id.year_text);
        
        // setTrackInfo in this class assigns empty strings to artist, album and year, so with
        // those values their sections are hidden.
        if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {        	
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
        }
        else {        	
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
        	
        // display the shoutcast info
        View shoutcastHeading =
        	trackInfoView.findViewById(R.id.shoutcast_heading);        
        View shoutcastLine = 
        	trackInfoView.findViewById(R.id.shoutcast_line);            
        TextView shoutcastText = 
        	(TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        
        if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {        	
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
        }
        else {        	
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

        // display the description
        View descriptionHeading = 
        	trackInfoView.findViewById(R.id.description_heading);            
        View descriptionLine = 
        	trackInfoView.findViewById(R.id.description_line);            
        TextView descriptionText = 
        	(TextView) trackInfoView.findViewById(R.id.description_text);
        
        if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {        	
          if (descriptionHeading != null) {        	
            descriptionHeading.setVisibility(View.VISIBLE);
          }
          if (descriptionLine != null) {        	
            descriptionLine.setVisibility(View.VISIBLE);
          }
          if (descriptionText != null) {        	
            descriptionText.setText(trackInfoDescription);
            descriptionText.setVisibility(View.VISIBLE);
            
            final ScrollView scrollView = (ScrollView)
            	trackInfoView.findViewById(R.id.scrollview);
            
            if (scrollView != null) {          
            // Posted so the scroll runs after the new text is laid out; the offset is the restored
            // value or 0 for fresh info.
            scrollView.post(new Runnable() {            
              @Override
              public void run() {              
                scrollView.scrollTo(0, trackInfoScrollY);            
              }          
              });  
            }
          }
        }
        else {        	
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
    }
    else if (id == DIALOG_GETTING_TRACK_INFO) {      
    	// Showing this dialog is what starts the lookup for trackInfoItem; with no item the
    	// failure runnable is posted instead.
    	final AudioItem currentitem = trackInfoItem;
    	if (currentitem != null) {        
    		if (currentitem.source.isLiveStream()) {          
    			// Live streams get a network Shoutcast query only when the URI differs from
    			// lastBadHtml; otherwise the info is shown at once with empty stream data.
    			if (isNewLastBadHtml(currentitem.uri)) {
    				trackInfoItem = currentitem;
    				Radio191981_ShoutcastCallback listener = new Radio191981_ShoutcastCallback(this, currentitem);

    			ShoutcastInfoTask shoutcastInfoTask = new ShoutcastInfoTask(listener);
    			trackInfoTask = shoutcastInfoTask;            
    			shoutcastInfoTask.execute(currentitem.uri);          
    			}
    			else {            
      			showTrackInfo(currentitem, ShoutcastInfo.empty());          
      		}        
      	}
    	else {          
    			// Other items are read either from a bundled asset or from a remote URI, and both
    			// report back through the same callback.
    			trackInfoItem = currentitem;
    			Radio191981_TrackInfoCallback listener = new Radio191981_TrackInfoCallback(this, currentitem);

          if (currentitem.isAsset()) {            
          	AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
          	trackInfoTask = assetTask;
            try {
            	String rawFilepath = currentitem.uri;             
            	// A non-empty playlist folder prefixes the asset path, for example folder "music"
            	// and uri "a.mp3" give "music/a.mp3".
            	String assetFolder = playlist != null ? playlist.folder : null;
            	if (assetFolder != null && ! "".equals(assetFolder)) {              
            	  rawFilepath = assetFolder              
                + "/" + rawFilepath;
            	}              
            	assetTask.execute(getAssets().openFd(rawFilepath));
            }
            catch (IOException e) {
            	// When openFd throws, the lookup state is cleared and the track's plain info is
            	// shown through a posted runnable instead.
            	e.printStackTrace();
            	trackInfoTask = null;
              trackInfoItem = null;
              if (handler != null) {
                handler.post(new Radio191981_ShowTrackInfoRunnable(this, currentitem));
              }            
            }          
          }
          else {
          	RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(listener);
          	trackInfoTask = remoteTask;
            remoteTask.execute(currentitem.uri);
          }        
          }        
        }
    	else if (handler != null) {
    		// No item to look up, so the failure runnable is posted to the handler.
    		handler.post(new Radio191981_TrackInfoFailedRunnable(this));
    	}
      }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    return super.onPrepareOptionsMenu(menu);
  }
  
  @Override
  protected void onDestroy() {
		super.onDestroy();
		
		// A lookup still running is cancelled so its callback does not reach a destroyed activity.
		if (trackInfoTask != null) {    
			 trackInfoTask.cancel(true);
			 trackInfoTask = null;
	  }
		
	  trackInfoItem = null;
	  audioService = null;
  }
  
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;
    int itemId = item.getItemId();

    switch (itemId) {  
      // Saves the list position and play state first, then rebuilds the playlist in the background
      // with the spinner running.
      case R.id.refresh:
        handled = true;        
        saveListState();
        expandPlaylist();
        getEventName();
        getActivityTitleForAnalytics();
        break;

      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;
        
      // handled stays false for the shuffle items, so super.onOptionsItemSelected also sees them.
      case R.id.shuffle_mode_on:  
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;
        
      case R.id.shuffle_mode_off:  
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;

      // Repeat items count as handled only when a playlist exists.
      case R.id.repeat_mode_off:
        if (playlist != null){
          handled = true;
          setRepeatMode(Playlist.RepeatMode.OFF, null);
        }
        break;
        
      case R.id.repeat_mode_single:
        if (playlist != null) { 
            handled = true;
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        }
        break;
        
      case R.id.repeat_mode_all:
        if (playlist != null) {
        	handled = true;
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        }
        break;

      // Stop is sent as an intent with the service's stop action to the service's own class.
      case R.id.stop:
        if (audioService != null) {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        handled = true;
        break;
        
      case R.id.share:  
      	handled = true;
        // Subject order: the service's now-playing text plus a shareable URI, else the playlist's
        // current item, else the app display name. Example: title "Song" and a shareable URI give
        // the listening-to text, a space, and the URI.
        String shareSubject = "";
        if ((audioService != null) &&  audioService.hasTrack()) {
          String  seekingTitle = audioService.getNowPlayingText();              
          if (seekingTitle != null && seekingTitle.length() > 0 
          		&& ! seekingTitle.equals(getString(R.string.no_track))) {
            shareSubject += getString(R.string.listening_to, seekingTitle);
          }
          AudioItem audioItem = audioService.getCurrentItem();
          if (audioItem != null && audioItem.hasShareableUri()) {
            if (shareSubject.length() > 0) {
              shareSubject += " ";
            }
            shareSubject += audioItem.uri;
          }
        }
        else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
          // Reached only when the service has no track but the playlist has a current index.
          AudioItem audioItem = playlist.getCurrentItem();              
          shareSubject += buildNowPlayingText(audioItem);
        }
        if (shareSubject.length() == 0) {
          shareSubject = getString(R.string.listening_to,
          		ThemeColors.getDisplayName(Radio191981.this, themeAccentColor));
        }
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareSubject);
        startActivity(shareIntent);  
        break;  
    }

    return handled? true : super.onOptionsItemSelected(item);
  }

  @Override
  protected void onPause() {
    super.onPause();
    
    // Pausing saves the list scroll position and play state.
    saveListState();
    retainingInstance = false;
  }

  @Override
  public void onRequestPermissionsResult(int requestCode,
      String permissions[], int[] grantResults) {
    // Request codes 1, 2 and 3 are the sound types passed to requestPermissions, mapped here to
    // the ringtone, notification and alarm types. Pending values are cleared after any result,
    // including denials.
    switch (requestCode) {
      case 1: {
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      }
      case 2: {
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      }
      case 3: {
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      }
      default: {
      	super.onRequestPermissionsResult(requestCode, permissions, grantResults); 
      	break;
      }
    }
    
    pendingSoundType = -1;
    pendingTrackIndex = -1;
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    
    // Only expandable playlists refresh on restart: an EXPANDED status expands again, SAVED
    // reloads with the 24-hour maximum age, and other statuses do nothing.
    if (playlistExpandable) {
      AdManager.refresh();
      PlaylistStatus playlistStatus = Radio191981_PlaylistManager.getStatus(this);
      if (playlistStatus == PlaylistStatus.EXPANDED) {
      	expandPlaylist();
      }
      else if (playlistStatus == PlaylistStatus.SAVED) {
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
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    // Only a pending lookup stores its item; onCreate treats its presence as a lookup in progress.
    if (trackInfoItem != null) {    
    	outState.putParcelable(BUNDLE_GETTING_TRACK_INFO, 
    			trackInfoItem);
    }
    outState.putString(BUNDLE_LAST_BAD7_HTML, lastBadHtml);

    outState.putBoolean(BUNDLE_SHOWING_TRACK_INFO, showingTrackInfo);
    // The scroll offset is read only while the dialog shows; otherwise the key is left out and
    // onCreate reads the default 0.
    if (showingTrackInfo && (trackInfoView != null)) {    
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {      
    	  trackInfoScrollY = scrollView.getScrollY();        
    	  outState.putInt(BUNDLE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
      }
    }
    outState.putString(BUNDLE_TRACK_INFO_TITLE, trackInfoTitle);
    outState.putString(BUNDLE_TRACK_INFO_ALBUM, trackInfoAlbum); 
    outState.putString(BUNDLE_TRACK_INFO_ARTIST, trackInfoArtist);
    outState.putString(BUNDLE_TRACK_INFO_YEAR, trackInfoYear);
    outState.putString(BUNDLE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
    outState.putString(BUNDLE_TRACK_INFO_DESCRIPTION, trackInfoDescription);

    outState.putBoolean(BUNDLE_START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
    outState.putBoolean(BUNDLE_NEED_REFRESH_ACTION, needRefreshAction);
    outState.putBoolean(BUNDLE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);

    outState.putString(BUNDLE_STATUS_TEXT, statusText);
  }

  @Override
  protected void onStart() {
    super.onStart();
    
    playerType = PodcastPreferences.getDefaultPlayMode(this);    
    // serviceBindPending stops a second onStart from binding again before the first connection
    // arrives.
    if (! serviceBound && ! serviceBindPending) {
      serviceBindPending = true;
      // BIND_AUTO_CREATE creates the service if it is not running; the START action and player
      // type 3 travel with the bind intent.
      Intent audioIntent = new Intent("net.mivorio.dev622020.app687577.audio.action.START", null, this, AudioService.class);
      audioIntent.putExtra("net.mivorio.dev622020.app687577.extra.PLAYER_TYPE", 3);
      bindService(audioIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
    }

    // Each receiver is created and registered only while its field is null, and onStop unregisters
    // it and nulls the field, so registrations stay paired.
    if (audioServiceReceiver == null) {  // Register onscreen controls broadcast receiver
      IntentFilter filter = new IntentFilter("net.mivorio.dev622020.app687577.broadcast.STATE_CHANGED");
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
      IntentFilter filter = new IntentFilter("net.mivorio.dev622020.app687577.SetRingtoneService.RINGTONE_SET");
      filter.addAction("net.mivorio.dev622020.app687577.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
      	registerReceiver(ringtoneReceiver, filter);
      }
    }
    
    if (playlistReceiver == null) {
      IntentFilter filter = new IntentFilter(BROADCAST_PLAYLIST_LOADED);
      filter.addAction(BROADCAST_PLAYLIST_NOT_LOADED);
      filter.addAction(BROADCAST_PLAYLIST_SAVED);
      filter.addAction(BROADCAST_PLAYLIST_EXPANDED);
      filter.addAction(BROADCAST_PLAYLIST_ERROR);
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
      	registerReceiver(playlistReceiver, filter);
      }
    }
        
    // Does nothing until audioService is set; on a first start the connection callback refreshes
    // the controls instead.
    updatePlaybackUi();
  }
  
  @Override
  protected void onStop() {
    super.onStop();
    
    // Expandable playlists are saved unless the manager is already saving or expanding.
    if (playlistExpandable && ! Radio191981_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }
    
    if (cacheStatusTask != null) {
    	cacheStatusTask.cancel(true);
      cacheStatusTask = null;
    }
    
    // Unbinds even when only a bind is pending, since bindService was already called for it.
    if (serviceBound || serviceBindPending) {
      unbindService(audioServiceConnection);
      serviceBound = false;
      serviceBindPending = false;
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
    // Stops the progress loop and leaves the time text visible, so it is not left hidden
    // mid-blink.
    if (currentTimeView != null) {
      currentTimeView.removeCallbacks(progressRunnable);
      currentTimeView.setVisibility(View.VISIBLE);
    }

    // Dropping these views makes the next updatePlaybackUi write the title again and
    // resetPlaybackUi look up the seek bar afresh.
    trackTitleView = null;
    seekBar = null;
    
	  stopRefreshSpinner();
  }

  @Override
  protected void onToolbarSwatchReady(int toolbarSwatchRgb, int titleTextRgb) {
    // -1 means no swatch, so the control background is left as it is; the title colour still goes
    // to applyColors, which treats -1 as use the theme.
    if (toolbarSwatchRgb != -1) {
      toolbarSwatchColor = toolbarSwatchRgb;
      LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
      if (musicControls != null) {
        musicControls.setBackgroundColor(toolbarSwatchColor);
      }
    }
    applyColors(titleTextRgb);
  }

  @Override
  protected void onUserLeaveHint() {
  }

	@Override
  protected void setContentView() {
  	setContentView(R.layout.audio_main);
  }
	
	/**
	 * The brackets after the parameter list make the return type String[]; legal but rare Java
	 * syntax.
	 */
	@Override 
	public String getParentClassNamesArray()[] {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTypeForAnalytics(){
	  return "Radio";
	}  
   
	@Override
	protected String getActivityTitleForAnalytics(){
	  return getString(R.string.Radio191981_activity_title);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
	  return false;
	}

	@Override
	protected boolean isDetailActivity() {
	  return false;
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
  protected void onActivityResult(int requestCode, int resultCode,
      Intent data) {
    switch (requestCode) {
      // 50 is the request code used when requestWriteSettingsForSound opens the write-settings
      // screen. Granted, a pending request moves on to the storage permission step; denied, the
      // pending values are cleared.
      case 50: {  // Returning from the write settings screen
        if (canWriteSettings()) {
          if (pendingSoundType != -1 && pendingTrackIndex != -1) {
            setSoundWithStoragePermission(pendingSoundType, pendingTrackIndex);
          }
        }
        else {
          pendingSoundType = -1;
          pendingTrackIndex = -1;
        }
        break;
      }      
    }
  
  	super.onActivityResult(requestCode, resultCode, data);
  }
  
  /**
   * Wraps a description in the listening-to string. Title "Song", artist "A", no album, year
   * "1999" gives "Song (A, 1999)", plus a space and the URI when shareable. Without a title the
   * URI is used, else an empty string.
   */
  private String buildNowPlayingText(AudioItem audioItem) {
  	String nowPlayingText;
    if (audioItem != null) {
      nowPlayingText = audioItem.title;
      if (nowPlayingText != null && nowPlayingText.length() > 0) {
        String ethnicity = audioItem.artist;
        String nationality = audioItem.album;
        String location = audioItem.year;
        // Each part counts only when non-null and non-empty; the first present part opens the
        // parentheses and later ones follow after ", ".
        boolean populationDescribed = (ethnicity != null && ethnicity.length() > 0);
        boolean nationalityDescribed = (nationality != null && nationality.length() > 0);
        boolean locationDescribed = (location != null && location.length() > 0);
        if (populationDescribed || nationalityDescribed || locationDescribed) {
        	String describedText = nowPlayingText + " (";
          if (populationDescribed) {
          	describedText += ethnicity;
            if (nationalityDescribed) {
            	describedText += ", " + nationality;
            }
            if (locationDescribed) {
            	describedText += ", " + location;
            }
          }
          else if (nationalityDescribed) {
          	describedText += nationality;
            if (locationDescribed) {
            	describedText += ", " + location;
            }
          }
          else if (locationDescribed) {
          	describedText += location;
          }
          nowPlayingText = describedText + ")";
        }
        if (audioItem.hasShareableUri()) {
          if (nowPlayingText.length() > 0) {
            nowPlayingText += " ";
          }
          nowPlayingText += audioItem.uri;
        }
      }
      // Use the uri if there is no title
      else if (audioItem.uri != null && audioItem.uri.length() > 0) {
      	nowPlayingText = audioItem.uri;
      } 
      else {
      	nowPlayingText = "";
      }
    }
    else {
    	nowPlayingText = "";
    }
    
    return getString(R.string.listening_to, nowPlayingText);
  }
	
  private void setSoundWithStoragePermission(
  		int type,
  		int index) {
    // Pending values are recorded first, because the permission answer arrives later in
    // onRequestPermissionsResult.
    pendingSoundType = type;
    pendingTrackIndex = index;
    if (ContextCompat.checkSelfPermission(this,
        Manifest.permission.WRITE_EXTERNAL_STORAGE)
        != PackageManager.PERMISSION_GRANTED) {
      // When Android says a rationale should be shown, a confirm dialog explains the request
      // before asking; otherwise the permission is requested directly with the sound type as
      // request code.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
            			Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        String message = getString(
        	R.string.file_save_permission_request);
        
        showConfirmDialog(message, new DialogInterface.OnClickListener() {            

         	@Override
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
              	ActivityCompat.requestPermissions(Radio191981.this,                 
              	  new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},          
              	  pendingSoundType);              
                break;
              
              case DialogInterface.BUTTON_NEGATIVE:
              default:
                pendingSoundType = -1;
                pendingTrackIndex = -1;
                break;
            }            
          }        
        }, new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
              pendingSoundType = -1;
              pendingTrackIndex = -1;
          }
       });
      }
      else {
      	ActivityCompat.requestPermissions(this,                 
          new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},          
          type);          
      }
    }
    else {
      // Permission already granted: types 1, 2 and 3 set the ringtone, notification or alarm sound
      // at once, and other values do nothing.
      switch (type) {
        case 1: 
          setTrackAsSound(index, RingtoneManager.TYPE_RINGTONE);
          break;
        case 2: 
        	setTrackAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case 3: 
          setTrackAsSound(index, RingtoneManager.TYPE_ALARM);
          break;
        default:
          break;
      }
      pendingSoundType = -1;
      pendingTrackIndex = -1;
    }
  }

  private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
      DialogInterface.OnCancelListener cancelListener) {
    // One click listener serves both buttons and tells them apart by the which argument; the
    // cancel listener covers back presses and taps outside.
    new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
  }

  void showTrackInfo(final AudioItem item, final ShoutcastInfo metadata) {
    // Clears the lookup state on the calling thread, then posts the dialog work to the handler, so
    // it runs on the main thread whichever thread calls this.
    trackInfoTask = null;
    trackInfoItem = null;
        
    if (handler != null) {
      handler.post(new Runnable() {        
        @Override
        public void run() {          
          removeDialog(DIALOG_GETTING_TRACK_INFO);
          setTrackInfo(item, metadata);   
          trackInfoScrollY = 0;
          // Set before showDialog, because onPrepareDialog fills the view only while
          // showingTrackInfo is true.
          showingTrackInfo = true;
          showDialog(DIALOG_TRACK_INFO);
          isNewLastBadHtml(item.uri);
        }      
      });
    }
  }

  private void loadPlaylist(long loadAfterMillisecs) {
    // Asks the manager to load the saved playlist file, passing the allowed age; the result
    // arrives as a LOADED or NOT_LOADED broadcast.
    Intent intent = new Intent(ACTION_PLAYLIST_LOAD, null, this, Radio191981_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, PLAYLIST_FILENAME);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, loadAfterMillisecs);
    startService(intent);
  }

  private void expandPlaylist() {
    // Expand in the background, not the UI
    Intent intent = new Intent(ACTION_PLAYLIST_EXPAND, null, getApplicationContext(), Radio191981_PlaylistManager.class);
    // A fresh playlist with the same path and modes becomes the manager's current playlist before
    // the intent is sent; the expanded result is read back through getCurrentPlaylist when the
    // EXPANDED broadcast arrives.
    Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);

    playlistBuilder.path = "Radio191981"  
    	+ "/" + PLAYLIST_NAME;        
    playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
    playlistBuilder.shuffleMode = getShuffleMode();
    playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
    playlistBuilder.ownerClassName = getClass().getName();        
    
    Radio191981_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
    intent.putExtra(EXTRA_FILES_RES_ID, R.array.Radio191981_track_files);  
    intent.putExtra(EXTRA_TITLES_RES_ID, R.array.Radio191981_track_titles);  
    intent.putExtra(EXTRA_DESCRIPTIONS_RES_ID, R.array.Radio191981_track_descriptions);  
    intent.putExtra(EXTRA_TRACK_TYPES_RES_ID, R.array.Radio191981_track_types);	
    intent.putExtra(EXTRA_FILENAME, PLAYLIST_FILENAME);
    // Asks the manager to save the expanded playlist, so no separate save request follows the
    // expand.
    intent.putExtra(EXTRA_SAVE_AFTER_EXPANDING, true);
    startService(intent);
    startRefreshSpinner();
  }

  private void savePlaylist() {
    Intent intent = new Intent(ACTION_PLAYLIST_SAVE, null, this, Radio191981_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, PLAYLIST_FILENAME);
    // The playlist is handed over through the manager's static field before the save intent starts
    // the service.
    Radio191981_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  private void refreshTrackList() {
    if (recyclerView != null) {
      // The adapter is created on the first call and reused after that, receiving only the new
      // playlist.
      if (recyclerView.getAdapter() == null) {
      	recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
            R.layout.audio_list_row_radio191981));
      }
      else {
      	PlaylistAdapter audioAdapter = (PlaylistAdapter) recyclerView.getAdapter();
      	if (audioAdapter != null) {
        	audioAdapter.setPlaylist(playlist);
      	}
      }
        
      // Restores the list scroll position saved by saveListState, 0 when never saved.
      SharedPreferences prefs = getPreferences(0);
      if (prefs != null) {
        int listIndex = prefs.getInt(PREF_LIST_INDEX, 0);
        if (layoutManager != null) {
          layoutManager.scrollToPosition(listIndex);
        }
      }
      
      // Pending autoplay starts track 0 only when the service is stopped, or paused on another
      // playlist; it stays pending until a service exists.
      if (pendingAutoPlay && playlist != null) {
        if (audioService != null) {
          boolean sameActiveList = playlist.isSamePlaylist(audioService.getPlaylist());
          if (audioService.isStopped() || (audioService.isPaused() && ! sameActiveList)) {
            playTrackAt(0);
          }
        	
          pendingAutoPlay = false;
        }
      }
    }
  }

  private void saveListState() {
	  if (layoutManager != null) {
      // -1 means no row is completely visible, for example with an empty list, and is stored as 0.
      int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (listIndex == -1) {
      	listIndex = 0;
      }
      SharedPreferences prefs = getPreferences(0);
      if (prefs != null) {
      	SharedPreferences.Editor prefsEditor = prefs.edit();
        if (prefsEditor != null) {
          // Save the scroll position of the list
          prefsEditor.putInt(PREF_LIST_INDEX, listIndex);
          if (playlist != null) {
            prefsEditor.putString(PREF_STATE, playlist.playbackState.name());
            prefsEditor.putInt(PREF_TRACK_INDEX, playlist.getCurrentIndex());
          }
          // commit writes synchronously, so the values are on disk before onPause returns.
          prefsEditor.commit();
        }
      }
	  }
  }

  private void applyPlaylist(Playlist applyPlaylist) {
    // Points the service at the new playlist object while keeping the playing track selected in
    // it. A service on a different playlist is left alone.
    if ((audioService != null) && (applyPlaylist != null)) {
      Playlist existingPlaylist = audioService.getPlaylist();
      if (existingPlaylist != null) {
      	Playlist.prepare();
      	// When the service already holds this very playlist, no index needs carrying over; only
      	// the playback state is copied.
      	if (! existingPlaylist.equals((Object) playlist)) {
          if (! existingPlaylist.isSamePlaylist(applyPlaylist)) {
          	return; // Don't update the audioService
          }
          
          // Carry the playing position over to the new playlist
          int playingIndex = existingPlaylist.getCurrentIndex();
          // The old index is trusted only if it still points at the service's current item;
          // otherwise that item is searched in the new list, first by item and then by URI.
          // Example: playing item found at index 6 of the new list selects index 6.
          if (playingIndex == -1 || ! AudioItem.areSame(existingPlaylist.getItem(playingIndex), audioService.getCurrentItem())) {
        		AudioItem existingItem = audioService.getCurrentItem();
          	if (existingItem != null) {
          		playingIndex = applyPlaylist.indexOf(existingItem);
          		if (playingIndex == -1) {
              	playingIndex = applyPlaylist.indexOfUri(
              			existingItem.uri);
              }
          	}
          	else {
          	  playingIndex = -1;
          	}
        	}
          
          // An index not found (-1) or out of range leaves the new playlist's current index
          // unchanged.
          if (applyPlaylist.isValidIndex(playingIndex)) {
          	applyPlaylist.setCurrentIndex(playingIndex);
          }
        }
      
      	// The new playlist takes the service's playback state so rows show the right playing or
      	// paused state.
      	applyPlaylist.playbackState = audioService.getState();
      }
      
      audioService.setPlaylist(applyPlaylist);
      audioService.playerType = 3;
    }
  }

  
  private boolean hasCellularPhone() {
    TelephonyManager telephonyService = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    // Returns true when there is no telephony service at all, or when the phone type is anything
    // but PHONE_TYPE_NONE.
    return telephonyService == null
      || telephonyService.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }
  
  private Playlist.ShuffleMode getShuffleMode() {
    Playlist.ShuffleMode whichMode = null;
    // Shuffle mode comes from the shown playlist, else from the service, else SEQUENTIAL.
    if (whichMode == null) {      
    	if (playlist != null) {      
    		whichMode = playlist.shuffleMode;
      }
    	else if (audioService != null) {        
      	whichMode = audioService.getShuffleMode();
      }
    	else {
    		whichMode = Playlist.ShuffleMode.SEQUENTIAL;
    	}
    }
        
    return whichMode;    
  }

  private Playlist.RepeatMode getRepeatMode() {
    return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
  }

  /**
   * Fixed feature switches for this screen: seek bar off, time display and now-playing text on,
   * caching off.
   */
  private static boolean isSeekEnabled() {
    return false;
  }

  private static boolean isTimeDisplayEnabled() {
    return true;
  }

  private static boolean isNowPlayingTextEnabled() {
    return true;
  }

  private static boolean isCacheEnabled() {
    return false;
  }

  private void setShuffleMode(Playlist.ShuffleMode selectedMode, String alternateText) {
    if (playlist != null) {
      // Both the shown playlist and the service's playlist get the mode; they may be the same
      // object.
      playlist.shuffleMode = selectedMode;
    }
    Playlist currentPlaylist = null;
    if (audioService != null) {
      currentPlaylist = audioService.getPlaylist();
    }
    if (currentPlaylist != null) {
      currentPlaylist.shuffleMode = selectedMode;
    }
    
    // Saved to the activity's shared preferences file under PLAYLIST_MODE.
    SharedPreferences prefs = getSharedPreferences(PREFS_FOR_ACTIVITY,
    		Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor prefsEditor = prefs.edit();
      if (prefsEditor != null) {
        prefsEditor.putString(PREF_PLAYLIST_MODE, 	
        	selectedMode.name());
        prefsEditor.commit();
      }
    }
    
    // Show "alternateText" if desired
    if ((alternateText != null) && (alternateText.length() > 0)) {
      showToast(alternateText);
    }
  }

  private void setRepeatMode(Playlist.RepeatMode selectedMode, String alternateText) {
    // The service is updated through its own setter, and the playlist field directly.
    if (audioService != null) {
      audioService.setRepeatMode(selectedMode);
    }    
    if (playlist != null) {
      playlist.repeatMode = selectedMode;
    }
    
    SharedPreferences prefs = getSharedPreferences(PREFS_FOR_ACTIVITY,
    		Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor prefsEditor = prefs.edit();
      if (prefsEditor != null) {
        prefsEditor.putString(PREF_REPEAT_MODE, selectedMode.name());  
        prefsEditor.commit();
      }
    }
    
    // Show "alternateText" if desired
    if ((alternateText != null) && (alternateText.length() > 0)) {
      showToast(alternateText);
    }
  }

  @Override
  public void onCreateTrackContextMenu(ContextMenu menu, int menuIndex) {
    // Each entry's item id is the playlist index and its group selects the action, which is how
    // onContextItemSelected finds the track.
    if (playlist != null && playlist.isValidIndex(menuIndex)) {
      AudioItem selectedItem = playlist.getItem(menuIndex);
      if (selectedItem != null) {
        menu.setHeaderTitle(selectedItem.title);
        // Group FIRST + 5 opens the track-info lookup for this row.
        menu.add(Menu.FIRST + 5, menuIndex, Menu.NONE, R.string.audio_context_menu_track_info);
      }
      else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
    
      if (ringtoneMenuEnabled && hasCellularPhone()) {
        menu.add(Menu.FIRST, menuIndex, Menu.NONE, R.string.audio_context_menu_ringtone);
      }
      if (notificationMenuEnabled) {
        menu.add(Menu.FIRST + 1, menuIndex, Menu.NONE, R.string.audio_context_menu_notification_sound);
      }
      if (alarmMenuEnabled) {
        menu.add(Menu.FIRST + 2, menuIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);
      }
      if (shareMenuEnabled) {
        menu.add(Menu.FIRST + 3, menuIndex, Menu.NONE, R.string.audio_context_menu_share);
      }
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    boolean handled;
    
    // The item id carries the playlist index set in onCreateTrackContextMenu; -1 goes to super.
    int menuIndex = item.getItemId();
    if (menuIndex != -1) {
      switch (item.getGroupId()) {
        // Setting a sound needs the write-settings permission first, then storage; each step
        // records the pending type and index.
        case Menu.FIRST: {
          if (ringtoneMenuEnabled) {
            if (canWriteSettings()) {
              setSoundWithStoragePermission(1, menuIndex);
            }
            else {
              requestWriteSettingsForSound(1, menuIndex);
            }
          }
          break;
        }
        case Menu.FIRST + 1: {
          if (notificationMenuEnabled) {
            if (canWriteSettings()) {
              setSoundWithStoragePermission(2, menuIndex);
            }
            else {
              requestWriteSettingsForSound(2, menuIndex);
            }
          }
          break;
        }
        case Menu.FIRST + 2: {
          if (alarmMenuEnabled) {
            if (canWriteSettings()) {
              setSoundWithStoragePermission(3, menuIndex);
            }
            else {
              requestWriteSettingsForSound(3, menuIndex);
            }
          }
          break;
        }
        // Shares the row's description text; a missing item or playlist shows an error toast
        // instead.
        case Menu.FIRST + 3: {
          if (shareMenuEnabled) {
            Intent shareIntent = null;
            if (playlist != null) {
              AudioItem audioItem = playlist.getItem(menuIndex);
              if (audioItem != null) {
                String sharedText = buildNowPlayingText(audioItem);
                if (sharedText.length() == 0) {
                  sharedText = getString(R.string.listening_to,
                  		ThemeColors.getDisplayName(this, themeAccentColor));
                } 
                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, sharedText);
              }
              else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
              }
            }
            else {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            if (shareIntent != null) {
              startActivity(shareIntent);
            }
          }
          break;
        }
        // Storing the item and showing the progress dialog is enough: onPrepareDialog starts the
        // lookup for trackInfoItem.
        case Menu.FIRST + 5: {
          if (playlist != null) {
            AudioItem item2 = playlist.getItem(menuIndex);
            if (item2 != null) {
              item2.source.isLiveStream();
              trackInfoItem = item2;
              showDialog(DIALOG_GETTING_TRACK_INFO);
            }
          }
          break;
        }
        // Groups FIRST + 10 and + 11 download a downloadable non-live item, with and without
        // autoplay; without a bound cache service the request goes as an intent to the cache
        // service.
        case Menu.FIRST + 10: {
          if (playlist != null) {
            AudioItem item2 = playlist.getItem(menuIndex);
            if ((item2 != null) && item2.isDownloadable() && !item2.source.isLiveStream()) {
              if (cacheService != null) {
                cacheService.download(item2.uri, false, true);
              }
              else {
                Intent intent = new Intent("net.mivorio.dev622020.app687577.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("net.mivorio.dev622020.app687577.extra.FROM_URI", item2.uri);
                intent.putExtra("net.mivorio.dev622020.app687577.extra.AUTOPLAY", true);
                startService(intent);
              }
              getEventName();
              getActivityTitleForAnalytics();
            }
          }
          break;
        }
        case Menu.FIRST + 11: {
          if (playlist != null) {
            AudioItem item2 = playlist.getItem(menuIndex);
            if ((item2 != null) && item2.isDownloadable() && !item2.source.isLiveStream()) {
              if (cacheService != null) {
                cacheService.download(item2.uri, false, false);
              }
              else {
                Intent intent = new Intent("net.mivorio.dev622020.app687577.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("net.mivorio.dev622020.app687577.extra.FROM_URI", item2.uri);
                intent.putExtra("net.mivorio.dev622020.app687577.extra.AUTOPLAY", false);
                startService(intent);
              }
            }
          }
          break;
        }
        // Cancels a running download; needs a bound cache service.
        case Menu.FIRST + 12: {
          if (playlist != null && cacheService  != null) {
            AudioItem item2 = playlist.getItem(menuIndex);
            if (item2 != null) {
              cacheService.cancelDownload(item2.uri);
            }
          }
          break;
        }
        // Two groups share the play action for the chosen row.
        case Menu.FIRST + 13:
        case Menu.FIRST + 14: {
        	playTrackAt(menuIndex);
        	getEventName();
        	getActivityTitleForAnalytics();
        	break;
        }
        // Pause and stop act only when the row is the current track of the playlist the service is
        // on.
        case Menu.FIRST + 15: {
          if (audioService != null && playlist != null) {
            // Pause only if this is the current track of the active playlist
            if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(menuIndex)) {
              audioService.playerType = 3;
              audioService.setAutoPlay(false);
              startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
          }
          break;
        }
        case Menu.FIRST + 16: {
          if (audioService != null && playlist != null) {
            // Stop only if this is the current track of the active playlist
            if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(menuIndex)) {
              audioService.playerType = 3;
              audioService.setAutoPlay(false);
              startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
          }
          break;
        }
        case Menu.FIRST + 17: {
          if (audioService != null && playlist != null) {
            boolean changed;
            // Rewinds the service when the row is playing here; the cached progress is reset to 0
            // whenever a cache service exists, and the list is redrawn when anything changed.
            if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(menuIndex)) {
              audioService.playerType = 3;
              audioService.setAutoPlay(false);
              audioService.resetPosition();
              if (cacheService != null) {
                cacheService.setProgress(
                	playlist.getUri(menuIndex), 0);
              }
              changed = true;
            }
            else if (cacheService != null) {
              cacheService.setProgress(
              	playlist.getUri(menuIndex), 0);
              changed = true;
            }
            else {
              changed = false;
            }
            
            if (changed) {
              RecyclerView.Adapter audioAdapter = recyclerView.getAdapter();
              if (audioAdapter != null) {
                audioAdapter.notifyDataSetChanged();
              }
            }
          }
          break;
        }
        // Deletes the row's cached file, directly or by intent when the cache service is not
        // bound.
        case Menu.FIRST + 18: {
          if (playlist != null) {
            AudioItem item2 = playlist.getItem(menuIndex);
            if (item2 != null) {
              if (cacheService != null) {
                cacheService.deleteFile(item2.uri);
              }
              else {
                Intent intent = new Intent("net.mivorio.dev622020.app687577.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("net.mivorio.dev622020.app687577.extra.FROM_URI", item2.uri);
                startService(intent);
              }
            }
          }
          break;
        }
        // Unknown groups are left to super, so their result is returned unchanged.
        default:
          return super.onContextItemSelected(item);
      }
      
      // Every group handled above reports true, even when its action did nothing.
      handled = true;
    }
    else {
    	handled = super.onContextItemSelected(item);
    }
    
    return handled;
  }

  @Override
  public void onTrackClick(int index) {
    // Negative indices from the adapter are ignored.
    if (index >= 0) { 
    	playTrackAt(index);
    	getEventName();
    	getActivityTitleForAnalytics();
    }
  }

  @Override
  public void onClick(View view) {
    if (view != null) {
      int id = view.getId();
      if (id == R.id.play) {
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          // Play resumes at the playlist's current index, or 0 when there is no playlist, sent as
          // TRACK_INDEX.
          int startIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
          Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          playIntent.putExtra("net.mivorio.dev622020.app687577.extra.TRACK_INDEX", startIndex);
          playIntent.putExtra("net.mivorio.dev622020.app687577.extra.PLAYER_TYPE", 3);
          startService(playIntent);
          getEventName();
          getActivityTitleForAnalytics();
        }
      }
      else if (id == R.id.pause) {
        if (audioService != null) {
          startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
      }
      else if (id == R.id.stop) {
        if (audioService != null) {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
      }
      else if (id == R.id.prev) {
        // With the service on this playlist, previous and next go to the service; otherwise only
        // the local cursor moves and the list redraws. isPlaybackActive already ensures
        // audioService is not null.
        if (isPlaybackActive()) {
          startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
        }
        else if (playlist != null) {
          playlist.previous();
          RecyclerView.Adapter audioAdapter = recyclerView.getAdapter();
          if (audioAdapter != null) {
            audioAdapter.notifyDataSetChanged();
          }
        }
        else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
      
      else if (id == R.id.next) {
        if (isPlaybackActive()) {
          startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
        }
        else if (playlist != null) {
          playlist.advance(Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter audioAdapter = recyclerView.getAdapter();
          if (audioAdapter != null) {
            audioAdapter.notifyDataSetChanged();
          }
        }
        else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
      
      else if (id == R.id.indicator_shuffle) {
        // Toggles between SEQUENTIAL and SHUFFLE and shows the new state in a toast.
        if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        }
        else {
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      }
      
      else if (id == R.id.indicator_repeat) {
      	// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; without a playlist the current
      	// mode counts as OFF.
      	Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
        switch (mode) {
          case ALL_TRACKS:
            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
            break;

          case ONE_TRACK:
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
            break;
          
          case OFF:
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
            break;
          
          default:
          	break;
        }
      }
    }
  }

  /**
   * -1 means no explicit text colour, so the toolbar theme's text colour is used. The highlight
   * colour always comes from the toolbar theme's accent, with the control colour as fallback.
   */
  private void applyColors(int controlTextColor) {
    // If the toolbar theme attribute resolves to 0, controlColor keeps its previous value, the
    // field's starting value on the first call.
    if (controlTextColor == -1) {
      int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0) {
        Context toolbarContext = ThemeUtils.getThemeStyle(this, toolbarTheme);
        int readableTextRgb = ThemeUtils.getColor(toolbarContext);
        controlColor = readableTextRgb;
      }
    }
    else {
      controlColor = controlTextColor;
    }
    
    controlHighlightColor = controlColor;
    int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
    if (toolbarTheme != 0) {
      Context toolbarContext = ThemeUtils.getThemeStyle(this, toolbarTheme);
      controlHighlightColor = ThemeUtils.getAccentColor(toolbarContext, controlColor);
    }
      
    ImageView playImageView = (ImageView) findViewById(R.id.play);
    if (playImageView != null) {
      // SRC_IN keeps each icon's shape and replaces its colour with controlColor.
      playImageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pauseImageView = (ImageView) findViewById(R.id.pause);
    if (pauseImageView != null) {
      pauseImageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
    }
    TextView trackTitleTextView = (TextView) findViewById(R.id.track_title);
    if (trackTitleTextView != null) {
      trackTitleTextView.setTextColor(controlColor);
    }
    TextView currentTimeTextView = (TextView) findViewById(R.id.time_current);
    if (currentTimeTextView != null) {
      currentTimeTextView.setTextColor(controlColor);
    }
    ImageView stopImageView = (ImageView) findViewById(R.id.stop);
    if (stopImageView != null) {
      stopImageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
    }
  }

  private void playTrackAt(int index) {
    // The index is set on the playlist even when the item or service is missing below.
    if (playlist != null) {
    	playlist.setCurrentIndex(index);
    }
    PlaylistAdapter audioAdapter = (PlaylistAdapter) recyclerView.getAdapter();
    // The item is read through the adapter, so no adapter means nothing plays.
    AudioItem item = (audioAdapter != null) ? (AudioItem) 
    	audioAdapter.getItem(index) : null;
    // Plays only with an item and a service: the service gets this playlist, autoplay is turned
    // off, and the play intent carries the index.
    if (item != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.playerType = 3;
      audioService.setAutoPlay(false);

      Intent playIntent = new Intent(audioService.getPlayAction(),
      		null, this, audioService.getClass());
      playIntent.putExtra("net.mivorio.dev622020.app687577.extra.TRACK_INDEX", index);
      startService(playIntent);
      
      // Nulling the title view makes the following updatePlaybackUi write the new title.
      trackTitleView = null;
      // Not yet bound: bind with the play intent and let the connection callback refresh the
      // controls.
      if (! serviceBound) {
        serviceBindPending = true;
        bindService(playIntent, audioServiceConnection,
        	Context.BIND_AUTO_CREATE);
      }
      else {
        updatePlaybackUi();
      }
    }
  }

  private void updatePlaybackUi() {
    // Acts only while the service is on this playlist; otherwise the controls are left as they
    // are.
    if ((audioService != null) && isPlaybackActive()) {
      if (audioService.hasTrack()) {
        if (trackTitleView == null) {
          setTrackTitle(audioService.getNowPlayingText());
        }
        
        int seekPosition = audioService.getPosition();
        if (seekPosition != -1) {
          setCurrentTimeText(TimeFormatter.format(seekPosition));
        }
        else {
          setCurrentTimeText("0:00");
        }
        
        if (audioService.isPlaying() && (currentTimeView != null)) {
          // Removing a pending tick before posting keeps a single progress loop running.
          currentTimeView.removeCallbacks(progressRunnable);
          currentTimeView.postDelayed(progressRunnable, PROGRESS_UPDATE_INTERVAL);
        }
      }
      else {
        setCurrentTimeText("0:00");
      }
      
      updatePlayPauseButtons(audioService.isPlaying());
    }
  }

  private void resetPlaybackUi() {
    // The seek bar is looked up lazily after onStop dropped it.
    if (seekBar == null) {
  		seekBar = (SeekBar) findViewById(R.id.seekbar);
    }
    if (seekBar != null) {
      seekBar.setProgress(0);
    }
    setCurrentTimeText("0:00");
  }

  private void setCurrentTimeText(String currentTime) {
    if (currentTimeView == null) {
  		currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(currentTime);
    }
  }

  private boolean isPlaybackActive() {
    // True only when the service exists and holds the same playlist as this screen; most control
    // updates depend on this.
    return (audioService != null) && (playlist != null)
      && playlist.isSamePlaylist(audioService.getPlaylist());
  }

  private void updatePlayPauseButtons(boolean isPlaying) {
  	// Shows the pause button while playing on this playlist and the play button otherwise; exactly
  	// one of the two is visible.
  	boolean playing = isPlaying && isPlaybackActive();
    if (playButton == null) {
  		playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      if (playing) {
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
      if (playing) {
        pauseButton.setVisibility(View.VISIBLE);
      }
      else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  private void startBlinking() {
    if (blinkTimer != null) {
    	blinkTimer.start();
    }
  }

  private void stopBlinking() {
    // Needs the time view; it is made visible so a stopped blink does not leave it hidden.
    if ((blinkTimer != null) && (currentTimeView != null)) {
    	blinkTimer.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }  

  private static String getEventName() {
    // Yields "radio_event".
    return "Radio".toLowerCase() + "_event";
  }
  
  /**
   * Expands the refresh action view now if the menu item exists, otherwise records the request for
   * onCreateOptionsMenu.
   */
  private void startRefreshSpinner() {
    // Start now if the menu item exists, otherwise once the menu is created
    if (refreshMenuItem != null) {
      MenuItemCompat.expandActionView(refreshMenuItem);
      startProgressWhenReady = false; 
    }
    else {      
    	startProgressWhenReady = true;
    }
  }

  private void stopRefreshSpinner() {
    if (refreshMenuItem != null) {
    	MenuItemCompat.collapseActionView(refreshMenuItem);
    }
      
    startProgressWhenReady = false;
  }  

  private void requestWriteSettingsForSound(int type, int index) {
    // Pending values are recorded so onActivityResult can continue after the user returns from the
    // settings screen.
    pendingSoundType = type;  
    pendingTrackIndex = index;
    String permissionRequestMessage =
    		getString(R.string.write_settings_permission_request);
    showConfirmDialog(permissionRequestMessage, 
    	new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        switch (which) {
          case DialogInterface.BUTTON_POSITIVE:
            Intent permissionIntent =
            	new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);                     
            // Opens the system write-settings page for this app's package; the result comes back
            // to onActivityResult with request code 50.
            permissionIntent.setData(Uri.parse("package:net.mivorio.dev622020.app687577"));
            startActivityForResult(permissionIntent, 50);
            break;
          
          case DialogInterface.BUTTON_NEGATIVE:
          default: 
          	pendingSoundType = -1;              
          	pendingTrackIndex = -1;              
          	break;
        }
      }      
    }, new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialog) {
      	pendingSoundType = -1;
      	pendingTrackIndex = -1;
      }
    });
  }
  
  private boolean canWriteSettings() {
    // Before Android M there is no separate write-settings grant, so the answer is true.
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
      ? Settings.System.canWrite(this)
      : true;
  }

  private boolean isCachedLocally(String fromUri) {
    // True only with a bound cache service, a non-empty URI, and a file at the cache path for it.
    return cacheService != null && (fromUri != null) && (fromUri.length() > 0)
      && new File(cacheService.getPath(fromUri)).exists();
  }
  
  private boolean isNewLastBadHtml(String htmlUrl) {
    // A null URI counts as not new; any other URI is new unless it equals lastBadHtml.
    return (htmlUrl != null) && ! htmlUrl.equals(lastBadHtml);
  }

  /** Called by the track-info helpers: the lookup is over. */
  void stopTrackInfoLookup() {
    trackInfoTask = null;
    trackInfoItem = null;
  }

  /** Called by the track-info helpers once the texts are set: the dialog shows them from the top. */
  void updateTrackInfoText() {
    trackInfoScrollY = 0;
  }

  /** Called by the track-info helpers before the dialog is shown; nothing to prepare here. */
  void prepareTrackInfoDialog() {
  }
  
  private void setTrackTitle(String trackTitle) {
    // The status text is stored even without a view, so the bundle and the stop checks see it.
    statusText = trackTitle;
    if (trackTitleView == null) {
  		trackTitleView = (TextView) findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(trackTitle);
    }
  }

  private void setTrackInfo(AudioItem selectedMetadata, ShoutcastInfo streamingMetadata) {
    // Stream data adds the song title under the station title, separated by a blank line, for
    // example "Station", two line breaks, then "Song". A non-zero status reads as online.
    if ((streamingMetadata != null) && (streamingMetadata != ShoutcastInfo.empty())) {
      String newline = System.getProperty("line.separator");
    	if ((streamingMetadata.getSongTitle()).length() > 0) {
        trackInfoTitle = selectedMetadata.title + newline + newline +
          streamingMetadata.getSongTitle();       
      }     
    	else{
    		trackInfoTitle = selectedMetadata.title;     
    	}
        
      // Builds lines for status, current and unique listeners, peak, maximum and bitrate, joined
      // by the system line separator.
      trackInfoShoutcast = (streamingMetadata.status != 0
      		? getString(R.string.metadata_status_online)
      		: getString(R.string.metadata_status_offline)) + newline + 
          getString(R.string.metadata_current_listeners, 
          	streamingMetadata.currentListeners, streamingMetadata.uniqueListeners) + newline +
          getString(R.string.metadata_peak_listeners,
          	streamingMetadata.peakListeners) + newline +
          getString(R.string.metadata_max_listeners,
          	streamingMetadata.maxListeners) + newline + 
          getString(R.string.metadata_bitrate, 
          	streamingMetadata.bitrate);
    }
    else {
      trackInfoTitle = selectedMetadata.title;          
      trackInfoShoutcast = "";
    }   
    // Artist, album and year are cleared and the description comes from the item, so earlier
    // lookups leave nothing behind.
    trackInfoAlbum = "";
    trackInfoArtist = "";
    trackInfoYear = "";
    trackInfoDescription = selectedMetadata.description;
  }
    
  private void showToast(String text) {
    if ((text != null) && (text.length() > 0)) {
      // The toast is created once with empty text and reused for every later message.
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(text);
        toast.show();
      }
    }
  }

  private void setTrackAsSound(int menuIndex, int type) {
    // Needs mounted external storage, a valid index, a non-live item, and for ringtones a phone;
    // each failing check shows its own toast.
    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
      if (playlist != null) {
        AudioItem selectedItem = (playlist.isValidIndex(menuIndex)) 
        	? playlist.getItem(menuIndex)
        	: null;        
        if (selectedItem != null) {
          if (selectedItem.source.isLiveStream()) {
            Toast.makeText(this,
              getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), 
              Toast.LENGTH_LONG).show();
          }
          else if (! hasCellularPhone() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          }
          else {
            // The service gets the item, the playlist folder and the RingtoneManager type, and
            // answers with the broadcasts that SetRingtoneReceiver listens for.
            Intent setIntent = new Intent(this, SetRingtoneService.class);
            setIntent.putExtra("net.mivorio.dev622020.app687577.SetRingtoneService.AUDIO_ITEM", selectedItem);
            setIntent.putExtra("net.mivorio.dev622020.app687577.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            setIntent.putExtra("net.mivorio.dev622020.app687577.SetRingtoneService.RINGTONE_TYPE", type);
            startService(setIntent);
          }
        }
        else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      }
      else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else {
      Toast.makeText(this, 
      	getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
      	Toast.LENGTH_LONG).show();
    }
  }
  
  private String getSoundTypeName(int type) {
  	String name;
  	switch (type) {
      case RingtoneManager.TYPE_RINGTONE:
        name = getString(R.string.ringtone);
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        name = getString(R.string.notification_sound);
        break;
      case RingtoneManager.TYPE_ALARM:
        name = getString(R.string.alarm_sound);
        break;
      default:
      	// Only the ringtone, notification and alarm types are accepted; callers pass
      	// RingtoneManager constants.
      	throw new IllegalArgumentException("Invalid type: " + type);
    }
    return name;
  }
}
