/*
 * Shows a radio playlist in a RecyclerView and drives a bound AudioService by sending it play,
 * pause, stop, previous and next as start-service intents. Three broadcast receivers feed player
 * state, ringtone results and playlist-manager results back into the views. onStart binds the
 * player and registers those receivers, and onStop saves, unbinds and unregisters them, so the
 * service reference, the views and the playlist object are shared state that handlers check for
 * null. The playlist is either built at once from resource arrays or, when expandable, loaded,
 * expanded and saved by Radio191994_PlaylistManager; this activity then adopts that manager's
 * static current playlist and copies it into the service with the current index carried over.
 * Track details are fetched by background tasks started from a progress dialog and shown in a
 * second dialog. Setting a track as a sound goes through write-settings and storage permission
 * steps, which carry the request in two pending fields.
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

public class Radio191994 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {
	
	/**
	 * Theme id used for the app display name in share texts; -1 means not yet resolved, and
	 * onCreate then fills it from ThemeColors.getThemeId.
	 */
	int themeIndex = -1;
	
	/**
	 * Visibility the blinker applies on its next tick; it flips after every tick, so the time text
	 * alternates between shown and hidden.
	 */
	private boolean blinkVisible = false;
	
	private Playlist playlist;
	/**
	 * Set in onCreate from Playlist.isExpandable over the type and file arrays and kept across
	 * recreation. When true the playlist goes through the manager service and onStop and onRestart
	 * save or reload it.
	 */
	private boolean playlistExpandable;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is saved and restored with
	 * the instance state.
	 */
	private boolean needRefresh;
	/**
	 * Remembers a refresh animation that was asked for before the refresh menu item existed, so
	 * that onCreateOptionsMenu can start it once the item is found.
	 */
	private boolean progressWhenReady;
	
	/**
	 * Replaced in every onStart by the default play mode from PodcastPreferences.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private static boolean sFirstRun = true;
	/**
	 * Shared by all instances; isParentReachable asks it whether the parent screen can be reached.
	 */
	private static MivorioActivity.ActivityHelper sMivorioHelper = new MivorioActivity.ActivityHelper();
	
	/**
	 * The trackInfo strings are what onPrepareDialog writes into the track-info dialog. They are
	 * written by setTrackInfo and survive recreation through onSaveInstanceState and onCreate.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose details are being fetched. It is non-null from the context-menu choice until
	 * showTrackInfo or clearTrackInfo runs, and it is saved as a parcelable so a recreated
	 * activity can restart the lookup.
	 */
	AudioItem pendingTrackItem;
	
	/**
	 * Vertical scroll offset of the description scroll view. It is captured in
	 * onSaveInstanceState, reapplied after layout in onPrepareDialog, and reset to 0 for each
	 * newly shown lookup.
	 */
	int trackInfoScrollY;
	private View trackInfoView;
	
  	/**
  	 * Running track-info lookup. Cancelling the progress dialog and onDestroy both cancel it and
  	 * drop the reference.
  	 */
  	Cancellable trackInfoTask;
  	/**
  	 * Uri compared by hasNewHtml: when a live stream's uri equals it, no Shoutcast lookup is
  	 * started and empty info is shown at once. Being volatile, a write made on any thread is seen
  	 * by the UI thread that reads it.
  	 */
  	volatile String lastBadHtml;
	/**
	 * When true, the next service connection or updateTrackList starts track 0 and then clears the
	 * flag; onCreate always resets it to false.
	 */
	private boolean pendingSyncRefresh;
  	
	/**
	 * Both views are looked up lazily by setCurrentTimeText and setTrackTitle. Nulling
	 * trackTitleView makes the next setTrackTitle look the view up again, and it also lets
	 * updateNowPlayingUi rewrite the title.
	 */
	private TextView currentTimeView;
	private TextView trackTitleView;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
	 */
	private boolean retainingConfig;
	
	/**
	 * Taken from the binder in playerConnection. It stays null until the service connects and is
	 * cleared again in onDestroy.
	 */
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private CacheLoader cacheMonitor;
	
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * One Toast reused by showToast, so repeated shuffle or repeat toggles change the text of a
	 * single toast.
	 */
	private Toast toast = null;
	
	/**
	 * serviceBound becomes true when the connection arrives. serviceBinding is set when
	 * bindService is called and stops onStart from binding a second time; onStop clears both.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private boolean cacheBound;
	
	/**
	 * Refresh item found in onCreateOptionsMenu. It is null when the menu has not been built or
	 * the item was removed, and the refresh animation methods then fall back to progressWhenReady.
	 */
	private MenuItem refreshMenuItem;
	
	private ImageButton playButton;
	private ImageButton pauseButton;
 	private ImageButton stopButton;
 	private SeekBar seekBar;
 	
	boolean showingTrackInfo;

	/**
	 * Switches for the track context menu entries; shareVisible decides whether the options menu
	 * keeps its share item.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationSoundEnabled = false;
	private boolean alarmSoundEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareVisible = true;
	
	/**
	 * Created with the activity on the main thread, so runnables posted to it from showTrackInfo
	 * and onPrepareDialog run on the UI thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * Ids passed to showDialog and handled in onCreateDialog and onPrepareDialog.
	 */
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_GETTING_TRACK_INFO = 3;
	
	/**
	 * Request code for the system write-settings screen, checked in onActivityResult.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;
	
	/**
	 * Context-menu group ids. The item id of each entry is the track position. Groups 1 to 3 are
	 * also passed as the request code to setRingtoneWithPermission and matched again in
	 * onRequestPermissionsResult.
	 */
	private static final int CONTEXT_MENU_GROUP_SET_RINGTONE = 1;
	private static final int CONTEXT_MENU_GROUP_SET_NOTIFICATION_SOUND = 2;
	private static final int CONTEXT_MENU_GROUP_SET_ALARM_SOUND = 3;
	private static final int CONTEXT_MENU_GROUP_SHARE = 4;
	
	private static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;
	
	/**
	 * Further group ids dispatched by onContextItemSelected, each acting on the track whose
	 * position is the item id.
	 */
	private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
	private static final int CONTEXT_MENU_DOWNLOAD_ONLY = 12;
	private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
	private static final int CONTEXT_MENU_DELETE_DOWNLOAD = 19;
	
	private static final int CONTEXT_MENU_LAUNCH_INTENT = 14;
	private static final int CONTEXT_MENU_LINK_TO = 15;
	
	private static final int CONTEXT_MENU_PAUSE = 16;
	private static final int CONTEXT_MENU_STOP = 17;
	private static final int CONTEXT_MENU_BETTER_BUFFER = 18;
	
	/**
	 * Keys in this activity's private preferences written by savePlaylistState; updateTrackList
	 * reads the list index back to restore the scroll position.
	 */
	private static final String SAVED_STATE_LIST_INDEX = "listIndex";
	private static final String SAVED_STATE_PLAYER_STATE = "playerState";
	private static final String SAVED_STATE_CURRENT_TRACK = "currentTrack";

	/**
	 * Last text given to setTrackTitle. It is saved across recreation and compared with the
	 * no_track string before a title is cleared.
	 */
	private String statusText;
	
	/**
	 * Display rotation recorded at creation.
	 */
	private int lastRotation = -1;
	
	/**
	 * Both colors keep this default until applyThemeColors derives them from the toolbar theme or
	 * from a swatch.
	 */
	private int primaryColor = 0xdfffffff;
	private int accentColor = 0xdfffffff;
	private int toolbarColor;
	
	/**
	 * pendingRequestCode holds which sound kind is being set (1, 2 or 3) and pendingRingtoneType
	 * holds the track position. -1 in both means no request is pending, and every permission path
	 * resets them to -1 when it finishes.
	 */
	private int pendingRequestCode = -1;
	private int pendingRingtoneType = -1;

	/**
	 * Each receiver is registered in onStart only while its field is null, and onStop unregisters
	 * it and nulls the field, so the field tells whether it is registered.
	 */
	private PlaylistManagerReceiver playlistManagerReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private AudioServiceReceiver audioServiceReceiver;
  	private CacheSyncTask cacheSyncTask;
	
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder iBinder) {
 	    	// Everything in this method can see a null service, since the reference is read
 	    	// through serviceRef.get(), so each use below is guarded.
 	    	audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
            serviceBound = true;
            
            isTimeDisplayEnabled();
            updateNowPlayingUi();
            
            // After a reconnect, paused playback of this playlist resumes the blinking time
            // display.
            if (audioService != null && isPlayingCurrentPlaylist()
            		&& audioService.getState() == AudioService.PlaybackState.Paused) {
            	startBlinking();
            }
            
            // When the service already holds a non-empty playlist that isSamePlaylist matches, the
            // activity adopts the service's object, so index and state are shared, and rebinds the
            // adapter to it.
            if (playlist != null && audioService != null) {
            	Playlist audioPlaylist = audioService.getPlaylist();
            	if (audioPlaylist != null && audioPlaylist.size() != 0) {
            		if (playlist.isSamePlaylist(audioPlaylist)) {
            			playlist = audioPlaylist;
            			audioService.playerType = 3;
            			audioService.setAutoPlay(isCachingEnabled());
            			isCachingEnabled();
    	        		
                		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                		if (adapter != null) {
                			adapter.setPlaylist(audioPlaylist);
                		}
            		}
            	} else {
            		// The service has no tracks yet, so hand it this playlist
	                audioService.setPlaylist(playlist);
	                // Every path that hands a playlist to the service also sets player type 3.
	                audioService.playerType = 3;
	                audioService.setAutoPlay(isCachingEnabled());
            	}
            	isCachingEnabled();
    			
    			// A sync requested before the service connected is carried out now, by starting
    			// the first track.
    			if (pendingSyncRefresh) {
    				playTrack(0);
    				pendingSyncRefresh = false;
    			}
            }
 	    }

		@Override
 	    public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
 	    }
	};
	
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder iBinder) {
			// On connection the cache service is given the cache data file to queue.
			audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
			cacheBound = true;
			audioCacheService.queueFile("Radio191994_cache.dat");
			isCachingEnabled();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			// The cache monitor is dropped together with the binding.
			cacheMonitor = null;
			isCachingEnabled();
		}
	};
	
	// Toggles the current time text on and off while playback is paused
	private RepeatingTask blinker = new RepeatingTask(new Runnable() {
		@Override
		public void run() {
			// The blinker keeps running while the view is missing but changes nothing until
			// setCurrentTimeText has found the view.
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				// The flag is flipped after it is applied, so the next tick shows the opposite
				// state.
				blinkVisible = !blinkVisible;
			}
		}
	});
	
	/**
	 * Reads the service position once per run and shows it formatted, or "0:00" when the position
	 * is -1. It reposts itself one second later only while the service is playing, so the chain
	 * ends by itself after a pause or stop.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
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
						// With a seek bar the next run is posted through it; otherwise it is
						// posted through the time view.
						seekBar.postDelayed(Radio191994.this.progressUpdater, 1000L);
					}
				} else {
					isTimeDisplayEnabled();
					int position = audioService.getPosition();
					if (position != -1) {
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						currentTimeView.postDelayed(Radio191994.this.progressUpdater, 1000L);
					}
				}
			}
		}
	};
	
	/**
	 * Builds the name "radio_event" by lower-casing and appending a suffix.
	 */
	private static String getAnalyticsEventName() {
		return "Radio".toLowerCase() + "_event";
	}
	
	/**
	 * Fixed switches: the seek bar is off, the time display and status text are on, and caching is
	 * off, so the setAutoPlay(isCachingEnabled()) calls always pass false.
	 */
	private static boolean isSeekBarEnabled() {
		return false;
	}
	
	private static boolean isTimeDisplayEnabled() {
		return true;
	}
	
	private static boolean isStatusTextEnabled() {
		return true;
	}
	
	private static boolean isCachingEnabled() {
		return false;
	}
	
	/**
	 * Repeat mode of the current playlist, or OFF when there is no playlist; the playlist-manager
	 * receiver uses it to keep the mode across reloads.
	 */
	private Playlist.RepeatMode getDefaultRepeatMode() {
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio191994_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}
	
	@Override
	protected boolean isParentReachable() {
		// Passes this activity and the key "material" to the shared helper.
		return sMivorioHelper.isReachable(this, "material");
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
	public String[] getParentClassNamesArray() {
		// Parent class names come from a resource string array.
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
    protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	
	/**
	 * Negative positions, such as RecyclerView.NO_POSITION (-1) from a row that is no longer
	 * bound, are ignored.
	 */
	@Override
	public void onTrackClick(int position) {
		if (position < 0) {
			return;
		}
		
		playTrack(position);

    	getAnalyticsEventName();
    	getActivityTitleForAnalytics();
	}
	
	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int position) {
    	// No entries are added for an invalid position, so the framework gets an empty menu.
    	if (playlist == null || !playlist.isValidIndex(position)) {
    		return;
    	}
    	
		AudioItem item = playlist.getItem(position);
    	
		if (item != null) {
			menu.setHeaderTitle(item.title);
			
			// Each entry stores the track position as its item id, which onContextItemSelected
			// reads back through getItemId.
			menu.add(CONTEXT_MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		
		// The ringtone entry also needs a phone; hasTelephony treats a missing TelephonyManager as
		// having one.
		if (ringtoneEnabled && hasTelephony()) {
			menu.add(CONTEXT_MENU_GROUP_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationSoundEnabled) {
			menu.add(CONTEXT_MENU_GROUP_SET_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmSoundEnabled) {
			menu.add(CONTEXT_MENU_GROUP_SET_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareEnabled) {
			menu.add(CONTEXT_MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * After the system write-settings screen returns, the result code is ignored and
	 * canWriteSettings re-checks the real state. If writing is now allowed, the pending sound
	 * request is retried through the storage-permission step; otherwise the pending request is
	 * dropped.
	 */
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	switch (requestCode) {
    	case REQUEST_WRITE_SETTINGS:
    		if (canWriteSettings()) {
    			if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
    				setRingtoneWithPermission(pendingRequestCode, pendingRingtoneType);
    			}
    		} else {
    			pendingRequestCode = -1;
    			pendingRingtoneType = -1;
    		}
    		break;
    	}
    	
    	// super runs for every request code, including the one handled here.
    	super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	/**
	 * Dispatches the control buttons by view id. Play and the transport buttons act on the
	 * service, while previous and next move only the local playlist when the service is playing
	 * something else.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
	            // Play hands the shown playlist to the service before starting it, so the index in
	            // the intent refers to this list; the index is 0 when there is no playlist.
	            if (audioService != null) {
        			audioService.setPlaylist(playlist);
        			audioService.playerType = 3;
        			Intent intent = new Intent(
        					audioService.getPlayAction(),
        					null,
        					this,
        					audioService.getClass());
        			int currentIndex = playlist != null ? playlist.getCurrentIndex() : 0;
	            	intent.putExtra("net.mivorio.dev622020.app687577.extra.TRACK_INDEX", currentIndex);
	            	intent.putExtra("net.mivorio.dev622020.app687577.extra.PLAYER_TYPE", 3);
	            	startService(intent);

	            	getAnalyticsEventName();
	            	getActivityTitleForAnalytics();
            	}
			} else if (id == R.id.pause) {
	            if (audioService != null) {
	            	startService(new Intent(
	            			audioService.getPauseAction(),
	            			null,
				            this,
				            audioService.getClass()));
	            }
			} else if (id == R.id.stop) {
	            if (audioService != null) {
	            	startService(new Intent(
	            			audioService.getStopAction(),
	            			null,
				            this,
				            audioService.getClass()));
	            }
			} else if (id == R.id.prev) {
				// When the service plays this list, previous is sent to it. Otherwise only the
				// local cursor moves and the list is redrawn to show the new current row.
				if (isPlayingCurrentPlaylist()) {
					startService(new Intent(
		        			audioService.getPrevAction(),
		        			null,
			            	this,
			            	audioService.getClass()));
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
        		if (isPlayingCurrentPlaylist()) {
        			startService(new Intent(
		        			audioService.getNextAction(),
		        			null,
			            	this,
			            	audioService.getClass()));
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
        		// Shuffle toggles between the two modes; anything other than SEQUENTIAL counts as
        		// on and switches to SEQUENTIAL.
        		if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
        			setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        		} else {
        			setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        		}

	        } else if (id == R.id.indicator_repeat) {
        		// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF; with no
        		// playlist it starts from OFF.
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
	}	

	/**
	 * Handles the track context menu. The item id is the track position and the group id picks the
	 * action; ids of -1 and unknown groups go to super, and every handled group returns true even
	 * when nothing could be done.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
	    int position = item.getItemId();
	    
	    if (position == -1) {
	    	return super.onContextItemSelected(item);
	    }
	    
	    int groupId = item.getGroupId();
    	AudioItem playlistItem;
    	switch (groupId) {
		// Each sound kind is allowed only while its switch is on. With write-settings access it
		// goes to the storage-permission step; without it the user is first asked to grant write
		// settings, and onActivityResult resumes the request.
		case CONTEXT_MENU_GROUP_SET_RINGTONE:
			if (ringtoneEnabled) {
				if (canWriteSettings()) {
            		setRingtoneWithPermission(1, position);
				} else {
					requestWriteSettingsPermission(1, position);
				}
			}
    		break;
    	case CONTEXT_MENU_GROUP_SET_NOTIFICATION_SOUND:
    		if (notificationSoundEnabled) {
            	if (canWriteSettings()) {
            		setRingtoneWithPermission(2, position);
				} else {
					requestWriteSettingsPermission(2, position);
				}
    		}
    		break;
    	case CONTEXT_MENU_GROUP_SET_ALARM_SOUND:
    		if (alarmSoundEnabled) {
            	if (canWriteSettings()) {
            		setRingtoneWithPermission(3, position);
				} else {
					requestWriteSettingsPermission(3, position);
				}
    		}
    		break;
    	// Shares the formatted title of the selected track as plain text through a chooser-free
    	// ACTION_SEND; a missing playlist or item shows an error toast and starts nothing.
    	case CONTEXT_MENU_GROUP_SHARE:
			if (shareEnabled) {
				Intent intent = null;
				if (playlist != null) {
					playlistItem = playlist.getItem(position);
					if (playlistItem != null) {
						String trackName = formatNowPlaying(playlistItem);
						// The app display name is the fallback text when the formatted title is
						// empty.
						if (trackName.length() == 0) {
							trackName = getString(R.string.listening_to, ThemeColors.getDisplayName(this, themeIndex));
						}
						intent = new Intent(android.content.Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(android.content.Intent.EXTRA_TEXT, trackName);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				
				if (intent != null) {
					startActivity(intent);
				}
			}
    		break;
		// Only remembers the item and shows the progress dialog; the lookup itself starts in
		// onPrepareDialog for that dialog.
		case CONTEXT_MENU_GROUP_TRACK_INFO:
	    	if (playlist != null) {
				playlistItem = playlist.getItem(position);
				if (playlistItem != null) {
					playlistItem.source.isLiveStream();
        			pendingTrackItem = playlistItem;
        			showDialog(DIALOG_GETTING_TRACK_INFO);
				}
			}
    		break;
		// Downloads only downloadable, non-live items. It uses the bound cache service when
		// present and otherwise starts it with a DOWNLOAD intent, with autoplay set to true here
		// and false for download-only.
		case CONTEXT_MENU_DOWNLOAD_AND_PLAY:
	    	if (playlist != null) {
	    		playlistItem = playlist.getItem(position);
	    		if (playlistItem != null && playlistItem.isDownloadable() && playlistItem.source.isLiveStream() == false) {
    				if (audioCacheService != null) {
    					audioCacheService.download(playlistItem.uri, false, true);
    				} else {
    					Intent intent = new Intent(
    							"net.mivorio.dev622020.app687577.AudioCache.action.DOWNLOAD",
    							null,
    							getApplicationContext(),
    							AudioCacheService.class);
    					intent.putExtra("net.mivorio.dev622020.app687577.extra.FROM_URI", playlistItem.uri);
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
	    		playlistItem = playlist.getItem(position);
	    		if (playlistItem != null && playlistItem.isDownloadable() && playlistItem.source.isLiveStream() == false) {
    				if (audioCacheService != null) {
    					audioCacheService.download(playlistItem.uri, false, false);
    				} else {
    					Intent intent = new Intent(
    							"net.mivorio.dev622020.app687577.AudioCache.action.DOWNLOAD",
    							null,
    							getApplicationContext(),
    							AudioCacheService.class);
    					intent.putExtra("net.mivorio.dev622020.app687577.extra.FROM_URI", playlistItem.uri);
    					intent.putExtra("net.mivorio.dev622020.app687577.extra.AUTOPLAY", false);
    					startService(intent);
    				}
				}
			}
			break;
		// Cancelling needs the bound cache service; there is no intent fallback.
		case CONTEXT_MENU_CANCEL_DOWNLOAD:
			if (playlist != null && audioCacheService != null) {
		    	playlistItem = playlist.getItem(position);
		    	if (playlistItem != null) {
		    		audioCacheService.cancelDownload(playlistItem.uri);
				}
			}
    		break;
		// Deletes the cached file through the bound service or, when unbound, through a DELETE
		// intent carrying the uri.
		case CONTEXT_MENU_DELETE_DOWNLOAD:
	    	if (playlist != null) {
	    		playlistItem = playlist.getItem(position);
	    		if (playlistItem != null) {
    				if (audioCacheService != null) {
    					audioCacheService.deleteFile(playlistItem.uri);
    				} else {
    					Intent intent = new Intent(
    							"net.mivorio.dev622020.app687577.AudioCache.action.DELETE",
    							null,
    							getApplicationContext(),
    							AudioCacheService.class);
    					intent.putExtra("net.mivorio.dev622020.app687577.extra.FROM_URI", playlistItem.uri);
    					startService(intent);
    				}
				}
			}
			break;
		// Both entries simply play the selected track.
		case CONTEXT_MENU_LAUNCH_INTENT:
			playTrack(position);
	    	
	    	getAnalyticsEventName();
	    	getActivityTitleForAnalytics();
			break;
		case CONTEXT_MENU_LINK_TO:
			playTrack(position);
	    	
	    	getAnalyticsEventName();
	    	getActivityTitleForAnalytics();
			break;
		// Pause and stop act only when the selected row is the current item of the playlist the
		// service is playing, and autoplay is switched off first.
		case CONTEXT_MENU_PAUSE:
            if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
            	audioService.playerType = 3;
            	audioService.setAutoPlay(false);
            	
            	startService(new Intent(
            			audioService.getPauseAction(),
            			null,
			            this,
			            audioService.getClass()));
            }
			break;
		case CONTEXT_MENU_STOP:
            if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
            	audioService.playerType = 3;
            	audioService.setAutoPlay(false);
            	
            	startService(new Intent(
            			audioService.getStopAction(),
            			null,
			            this,
			            audioService.getClass()));
            }
			break;
		// Resets the cached progress of the item to 0. If the item is the one playing, the service
		// position is reset as well, and that case refreshes the list even without a cache
		// service.
		case CONTEXT_MENU_BETTER_BUFFER:
            if (audioService != null && playlist != null) {
            	boolean refresh = false;
            	boolean playingAt = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
            	if (playingAt) {
            		audioService.playerType = 3;
            		audioService.setAutoPlay(false);
            		audioService.resetPosition();
            		if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUri(position), 0);
            		}
            		refresh = true;
            	} else {
            		if (audioCacheService != null) {
                		audioCacheService.setProgress(playlist.getUri(position), 0);
                		refresh = true;
            		}
            	}
            	
            	if (refresh) {
	                RecyclerView.Adapter adapter = recyclerView.getAdapter();
	                if (adapter != null) {
	                	adapter.notifyDataSetChanged();
	                }
            	}
            }
			break;
		default:
			return super.onContextItemSelected(item);
		}

	    // Every handled group counts as consumed.
	    return true;
	}
	
	/**
	 * Sets up the screen in a fixed order: the controls are inflated, the buttons wired, the list
	 * prepared and saved state restored, and only then is the playlist source chosen, because
	 * loadPlaylist and updateTrackList depend on the restored flags and the recycler.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setToolbarTitle(R.string.Radio191994_activity_title);
		
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
        	// The stub is replaced by the radio controls layout, and the play, pause and stop
        	// lookups below depend on that.
        	stub.setLayoutResource(R.layout.radio_controls);
        	// An inflated id of -1 lets the inflated layout keep its own ids.
        	stub.setInflatedId(-1);
	        View stubView = stub.inflate();
	        if (stubView == null) {
	        	stub.setVisibility(View.GONE);
	        }
        }
        
        // The buttons are looked up only when still null, and a missing button is skipped instead
        // of wired.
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
        
        if (themeIndex == -1) {
        	themeIndex = ThemeColors.getThemeId(this);
        }
        
        boolean savedPlayerActive = false;
		// savedPlayerActive is true when a track-info lookup was pending or the info dialog was
		// showing before recreation.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			
			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			savedPlayerActive = pendingTrackItem != null || showingTrackInfo;
			
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
	            // The restored title is shown again at once.
	            setTrackTitle(statusText);
			}
			
			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		pendingSyncRefresh = false;
		// When the manager is idle, an expandable playlist is loaded from its saved file and a
		// fixed one is built from the resource arrays and shown at once. When the manager is busy,
		// only the refresh spinner is restored.
		if (Radio191994_PlaylistManager.isLoadingOrExpanding(this) == false) {
        	playlistExpandable = Playlist.isExpandable(
        			this,
        			R.array.Radio191994_track_types,
        			R.array.Radio191994_track_files);
        	
        	if (playlistExpandable) {
        		needRefresh = true;
            	// The maximum age is 0 when a track-info dialog was involved and 86400000 ms
            	// otherwise, which is 24 × 60 × 60 × 1000, one day.
            	loadPlaylist(showingTrackInfo || savedPlayerActive ? 0L : 86400000L);
        	} else {
	        	Playlist.PlaylistExpander expanderBuilder = new Playlist.PlaylistExpander(this);
	    		expanderBuilder.path = "Radio191994/radio_playlist_687577_622020_191994";
				Playlist.PlaylistExpander expander = expanderBuilder.withResources(
						this,
						R.array.Radio191994_track_files,
							R.array.Radio191994_track_titles,
								R.array.Radio191994_track_descriptions,
									R.array.Radio191994_track_types);
				// Built with automatic expansion, the current shuffle mode (SEQUENTIAL when
				// neither a playlist nor a service exists) and repeat off, with this class
				// recorded as the owner.
				expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				expander.shuffleMode = getPlaylistMode();
				expander.repeatMode = Playlist.RepeatMode.OFF;
	    		expander.ownerClassName = this.getClass().getName();
	    		
	    		playlist = expander.build();
	        	updateTrackList();
        	}
        } else {
        	if (savedInstanceState == null) {
            	playlistExpandable = Playlist.isExpandable(
            			this,
            			R.array.Radio191994_track_types,
            			R.array.Radio191994_track_files);
            	
        		// On a fresh start while the manager is busy, the refresh item is shown exactly
        		// when the playlist is expandable.
        		needRefresh = playlistExpandable;
        	}
        	if (Radio191994_PlaylistManager.isExpanding(this)) {
        		startRefreshAnimation();
        	}
        }
		
        // Hardware volume keys on this screen adjust the music stream.
        setVolumeControlStream(android.media.AudioManager.STREAM_MUSIC);
		
		LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, layout);

    	Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
		
		// -1 tells applyThemeColors to take the colors from the toolbar theme.
		applyThemeColors(-1);
	}

	/**
	 * Managed dialogs: the framework calls this once per id and keeps the result, and
	 * onPrepareDialog fills it on each show. Calling removeDialog on the progress dialog makes the
	 * next show build a fresh one.
	 */
	@Override
   	protected Dialog onCreateDialog(int id) {
   		Dialog dialog = null;
   		
   	 	switch(id) {
   	 	case DIALOG_TRACK_INFO:
			LayoutInflater inflater = LayoutInflater.from(Radio191994.this);
    		trackInfoView = inflater.inflate(R.layout.audio_track_info, null);	// The inflator inflates views with a null parent
   	 		dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
    			@Override
    			public void onClick(DialogInterface dialogInterface, int which) {
    				// Both closing paths clear the flag, so a later recreation does not restore
    				// the dialog.
    				showingTrackInfo = false;
    			}
    		}).setOnCancelListener(new DialogInterface.OnCancelListener() {
   				@Override
				public void onCancel(DialogInterface dialogInterface) {
    				showingTrackInfo = false;
    			}
    		}).create();
			break;
		case DIALOG_GETTING_TRACK_INFO:
		    ProgressDialog progress = new ProgressDialog(this);
	    	dialog = progress;
	    	progress.setMessage(getString(R.string.getting_track_info));
	    	progress.setIndeterminate(true);
	    	// Cancelling the progress dialog cancels the lookup, forgets the item and removes the
	    	// dialog, but only while a task exists.
	    	progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialogInterface) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrackItem = null;
						removeDialog(DIALOG_GETTING_TRACK_INFO);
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
	 * Inflates the radio menu, then keeps or removes the share and refresh items by the switches,
	 * and lets the superclass add its own items.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean used = false;
		
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		
		// The share item is pinned to the toolbar with a share icon.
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
		
		// When a refresh was requested before the item existed, the animation starts now.
		if (needRefresh) {
    		refreshMenuItem = menu.findItem(R.id.refresh);
    		if (progressWhenReady) {
    			startRefreshAnimation();
    		}
    	} else {
    		refreshMenuItem = null;
    		
    		menu.removeItem(R.id.refresh);
    	}
		
		// The superclass overload is given the inflater and the current used flag.
		used = super.onCreateOptionsMenu(inflater, menu, used);
		
		return used;
	}

	/**
	 * Stops any running lookup and drops the service reference once the activity is gone.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		
		audioService = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean used = false;
		
		switch (item.getItemId()) {
    	// The shared text is built from the service's now-playing text plus a shareable uri. When
    	// the service has no track, the current playlist item is formatted instead, and the app
    	// name is the last fallback.
    	case R.id.share:
    		used = true;
    		
    		String status = "";
    		
			if (audioService != null && audioService.hasTrack()) {
	    		String title = audioService.getNowPlayingText();
	    		// The no_track placeholder is never shared as a title.
	    		if (title != null && title.length() > 0 && title.equals(getString(R.string.no_track)) == false) {
	    			status = getString(R.string.listening_to, title);
	    		}
	    		
	    		AudioItem audioItem = audioService.getCurrentItem();
	    		if (audioItem != null && audioItem.hasShareableUri()) {
	    			if (status.length() > 0) {
	    				status += " ";
	    			}
	    			status += audioItem.uri;
	    		}
			} else {
				if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem currentItem = playlist.getCurrentItem();
					status = formatNowPlaying(currentItem);
				}
			}
			
			if (status.length() == 0) {
				status = getString(R.string.listening_to, ThemeColors.getDisplayName(this, themeIndex));
			}
			
			Intent intent = new Intent(android.content.Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(android.content.Intent.EXTRA_TEXT, status);
			startActivity(intent);

    		break;
    	case R.id.stop:
            if (audioService != null) {
            	startService(new Intent(
            			audioService.getStopAction(),
            			null,
			            this,
			            audioService.getClass()));
            }
            used = true;
            break;
    	// The scroll state is saved before the playlist is rebuilt from resources.
    	case R.id.refresh:
    		savePlaylistState();
    		refreshPlaylist();
    		
        	getAnalyticsEventName();
        	getActivityTitleForAnalytics();
    		
    		used = true;
    		break;
    	// The shuffle and repeat entries change mode without a toast. The shuffle cases leave used
    	// false, so super also sees those items.
    	case R.id.shuffle_mode_on:
    		setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
    		break;
    	case R.id.shuffle_mode_off:
    		setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
    		break;
    	case R.id.repeat_mode_off:
    		if (playlist != null) {
        		setRepeatMode(Playlist.RepeatMode.OFF, null);
        		used = true;
    		}
            break;
    	case R.id.repeat_mode_single:
    		if (playlist != null) {
        		setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        		used = true;
    		}
    		break;
    	case R.id.repeat_mode_all:
    		if (playlist != null) {
        		setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        		used = true;
    		}
    		break;
    	// This entry always shows the no-current-track message.
    	case R.id.goto_current_track:
    		Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        	used = true;
            break;
    	default:
    		break;
    	}

    	// Any item not handled here falls through to super.
    	return used || super.onOptionsItemSelected(item);
	}

	/**
	 * Saves the scroll position and playlist state on each pause and clears retainingConfig.
	 */
	@Override
	protected void onPause() {
   		super.onPause();
   		
   		savePlaylistState();
		
   		retainingConfig = false;
    }

	/**
	 * Fills the track-info dialog from the trackInfo fields, or starts the lookup for the progress
	 * dialog. Because it runs on every showDialog, each show of the progress dialog starts a new
	 * lookup.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		
		AudioItem item;
   	 	switch(id) {
   	 	case DIALOG_TRACK_INFO:
	   	 	// The dialog is filled only while it is meant to be showing. Each section (artist,
	   	 	// album, year, Shoutcast, description) has a heading, a line and a text, all hidden
	   	 	// with GONE when the value is empty. setTrackInfo sets artist, album and year to
	   	 	// empty, so those three sections stay hidden after its lookups.
	   	 	if (showingTrackInfo && trackInfoView != null) {
	   	 		TextView textView =(TextView) trackInfoView.findViewById(R.id.title_text);
	   	 		if (textView != null) {
	   	 			// An empty or missing title shows the no-title text instead.
	   	 			if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
	   	 				textView.setText(trackInfoTitle);
	   	 			} else {
		   	 			textView.setText(getString(R.string.track_has_no_title));
	   	 			}
	   	 		}
	   	 		
	   	 		View heading = (View)trackInfoView.findViewById(R.id.artist_heading);
	   	 		View line = (View)trackInfoView.findViewById(R.id.artist_line);
	   	 		textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
	   	 		if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
 	   	 			if (heading != null) {
	   	 				heading.setVisibility(View.VISIBLE);
	   	 			}
 	   	 			if (line != null) {
	   	 				line.setVisibility(View.VISIBLE);
	   	 			}
 	   	 			if (textView != null) {
			   	 		textView.setText(trackInfoArtist);
			   	 		textView.setVisibility(View.VISIBLE);
 	   	 			}
	   	 		} else {
 	   	 			if (heading != null) {
	   	 				heading.setVisibility(View.GONE);
	   	 			}
	   	 			if (line != null) {
	   	 				line.setVisibility(View.GONE);
	   	 			}
	   	 			if (textView != null) {
	   	 				textView.setVisibility(View.GONE);
	   	 			}
	   	 		}
	   	 		
	   	 		heading = (View)trackInfoView.findViewById(R.id.album_heading);
	   	 		line = (View)trackInfoView.findViewById(R.id.album_line);
	   	 		textView = (TextView)trackInfoView.findViewById(R.id.album_text);
	   	 		if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
 	   	 			if (heading != null) {
	   	 				heading.setVisibility(View.VISIBLE);
	   	 			}
 	   	 			if (line != null) {
	   	 				line.setVisibility(View.VISIBLE);
	   	 			}
 	   	 			if (textView != null) {
			   	 		textView.setText(trackInfoAlbum);
			   	 		textView.setVisibility(View.VISIBLE);
 	   	 			}
	   	 		} else {
 	   	 			if (heading != null) {
	   	 				heading.setVisibility(View.GONE);
	   	 			}
	   	 			if (line != null) {
	   	 				line.setVisibility(View.GONE);
	   	 			}
	   	 			if (textView != null) {
	   	 				textView.setVisibility(View.GONE);
	   	 			}
	   	 		}
	   	 		
	   	 		heading = (View)trackInfoView.findViewById(R.id.year_heading);
	   	 		line = (View)trackInfoView.findViewById(R.id.year_line);
	   	 		textView = (TextView)trackInfoView.findViewById(R.id.year_text);
	   	 		if (trackInfoYear != null && trackInfoYear.length() > 0) {
 	   	 			if (heading != null) {
	   	 				heading.setVisibility(View.VISIBLE);
	   	 			}
 	   	 			if (line != null) {
	   	 				line.setVisibility(View.VISIBLE);
	   	 			}
 	   	 			if (textView != null) {
			   	 		textView.setText(trackInfoYear);
			   	 		textView.setVisibility(View.VISIBLE);
 	   	 			}
	   	 		} else {
 	   	 			if (heading != null) {
	   	 				heading.setVisibility(View.GONE);
	   	 			}
	   	 			if (line != null) {
	   	 				line.setVisibility(View.GONE);
	   	 			}
	   	 			if (textView != null) {
	   	 				textView.setVisibility(View.GONE);
	   	 			}
	   	 		}
	   	 		
	   	 		heading = (View)trackInfoView.findViewById(R.id.shoutcast_heading);
	   	 		line = (View)trackInfoView.findViewById(R.id.shoutcast_line);
	   	 		textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
	   	 		if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
 	   	 			if (heading != null) {
	   	 				heading.setVisibility(View.VISIBLE);
	   	 			}
 	   	 			if (line != null) {
	   	 				line.setVisibility(View.VISIBLE);
	   	 			}
 	   	 			if (textView != null) {
			   	 		textView.setText(trackInfoShoutcast);
			   	 		textView.setVisibility(View.VISIBLE);
 	   	 			}
	   	 		} else {
 	   	 			if (heading != null) {
	   	 				heading.setVisibility(View.GONE);
	   	 			}
	   	 			if (line != null) {
	   	 				line.setVisibility(View.GONE);
	   	 			}
	   	 			if (textView != null) {
	   	 				textView.setVisibility(View.GONE);
	   	 			}
	   	 		}
	   	 		
	   	 		heading = (View)trackInfoView.findViewById(R.id.description_heading);
	   	 		line = (View)trackInfoView.findViewById(R.id.description_line);
	   	 		textView = (TextView)trackInfoView.findViewById(R.id.description_text);
	   	 		if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
 	   	 			if (heading != null) {
	   	 				heading.setVisibility(View.VISIBLE);
	   	 			}
 	   	 			if (line != null) {
	   	 				line.setVisibility(View.VISIBLE);
	   	 			}
 	   	 			if (textView != null) {
			   	 		textView.setText(trackInfoDescription);
			   	 		textView.setVisibility(View.VISIBLE);
			   	 		
		   	 			ScrollView scroller = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
		   	 			if (scroller != null) {
		   	 				final ScrollView scrollView = scroller;
		   	 				// The scroll is posted so that it runs after the dialog's text has
		   	 				// been laid out, since scrollTo clamps to the child's size at the
		   	 				// moment it is called.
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
	   	 			if (textView != null) {
	   	 				textView.setVisibility(View.GONE);
	   	 			}
	   	 		}
	   	 	}
   	 		break;
	   	// Picks the lookup by source. A live stream gets a Shoutcast query unless its uri matches
	   	// lastBadHtml, in which case empty info is shown at once. An asset is read from an opened
	   	// file descriptor, and anything else is fetched by uri.
	   	case DIALOG_GETTING_TRACK_INFO:
	   		item = pendingTrackItem;
	   		if (item != null) {
		   		if (item.source.isLiveStream() == true) {
		    		if (hasNewHtml(item.uri)) {
		    			pendingTrackItem = item;
			    		Radio191994_ShoutcastInfoCallback callback = new Radio191994_ShoutcastInfoCallback(this, item);
			    		ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(callback);
			    		trackInfoTask = shoutcastTask;
			    		shoutcastTask.execute(item.uri);
		    		} else {
		    			showTrackInfo(item, ShoutcastInfo.empty());
		    		}
		    	} else {
		    		pendingTrackItem = item;
		    		TrackInfoDialogListener callback = new TrackInfoDialogListener(this, item);
		    		if (item.isAsset()) {
		    			AssetTrackInfoTask assetTask = new AssetTrackInfoTask(callback);
		    			trackInfoTask = assetTask;
		    			try {
			    			String url = item.uri;
			    			String folder = playlist != null ? playlist.folder : null;
			    			// A non-empty playlist folder is prefixed, so folder "music" and uri
			    			// "a.mp3" open "music/a.mp3".
			    			if (folder != null && "".equals(folder) == false) {
			    				url = folder + "/" + url;
			    			}
			    			assetTask.execute(getAssets().openFd(url));
						} catch (IOException e) {
							e.printStackTrace();
							
		    				trackInfoTask = null;
		    				pendingTrackItem = null;
		    				if (handler != null) {
			    				handler.post(new Radio191994_ShowTrackInfoRunnable(this, item));
		    				}
						}
		    		} else {
		        		RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(callback);
		        		trackInfoTask = remoteTask;
		        		remoteTask.execute(item.uri);
		    		}
		    	}
	   		} else {
	   			// With no pending item the failure runnable is posted instead.
	   			if (handler != null) {
    				handler.post(new Radio191994_TrackInfoFailedRunnable(this));
	   			}
	   		}
	    	break;
	   	}
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * Handles the storage-permission result. The request code picks the sound kind and
	 * pendingRingtoneType supplies the track position; on refusal nothing is set, and the pending
	 * pair is cleared in every case.
	 */
	@Override
	public void onRequestPermissionsResult(final int requestCode, final String permissions[], final int[] grantResults) {
		switch (requestCode) {
		case CONTEXT_MENU_GROUP_SET_RINGTONE:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            	setRingtoneFromItem(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
            }
            break;
		case CONTEXT_MENU_GROUP_SET_NOTIFICATION_SOUND:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            	setRingtoneFromItem(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
		case CONTEXT_MENU_GROUP_SET_ALARM_SOUND:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            	setRingtoneFromItem(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
        	super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
		}
		pendingRequestCode = -1;
		pendingRingtoneType = -1;
	}
	
	/**
	 * Returning to an expandable playlist refreshes the ad and syncs with the manager: an EXPANDED
	 * status re-expands it and a SAVED status reloads the saved file if it is at most one day old.
	 */
	@Override
	protected void onRestart() {
   		super.onRestart();
		
    	if (playlistExpandable) {
    		AdManager.refresh();
    		
	    	PlaylistStatus status = Radio191994_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				refreshPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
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
		// Records that a configuration change is retaining this instance before deferring to
		// super.
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	/**
	 * Writes the state that onCreate reads back; each key must be spelled identically in both
	 * places.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		if (pendingTrackItem != null) {
	    	outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		
		outState.putString("LastBad7Html", lastBadHtml);
		
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is captured only while the info dialog shows; otherwise the key is
		// absent and onCreate restores 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scroller = trackInfoView.findViewById(R.id.scrollview);
	 		if (scroller != null) {
	 			trackInfoScrollY = scroller.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
	 		}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		
		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		
		outState.putString("StatusText", statusText);
	}

	/**
	 * Reacts to player broadcasts only while the service plays this activity's playlist. State
	 * changes set the title, buttons, blinking and time, position changes update the time, and
	 * text or error broadcasts replace the title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
	    public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
    		
			if (isPlayingCurrentPlaylist() == false) {
				return;
			}
			
	    	if ("net.mivorio.dev622020.app687577.broadcast.STATE_CHANGED".equals(action)) {
            	String state = intent.getStringExtra("net.mivorio.dev622020.app687577.extra.STATE");
            	intent.getIntExtra("net.mivorio.dev622020.app687577.extra.PLAYER_TYPE", 0);
				// The state extra must be the name of an AudioService.PlaybackState constant for
				// valueOf to map it.
				switch(AudioService.PlaybackState.valueOf(state)) {
				// Preparing shows the pause button and resets the time to 0:00 while the title
				// switches to the new track.
				case Preparing:
					if (audioService != null) {
	            		setTrackTitle(audioService.getNowPlayingText());
					}
					
					updateControls(true);
					
	            	stopBlinking();
	                if (seekBar != null) {
	                	seekBar.setProgress(0);
	                }
	                setCurrentTimeText("0:00");
					break;
				// Stopped resets progress and shows the play button, and clears the title unless
				// it already shows the no_track text.
				case Stopped:
					resetProgress();
		        	
	        		updateControls(false);
	            	
	            	stopBlinking();

        			if (statusText != null && statusText.equals(getString(R.string.no_track)) == false) {
		        		setTrackTitle("");
        			}
					break;
				case Playing:
					isSeekBarEnabled();
					isTimeDisplayEnabled();
					updateNowPlayingUi();
					
					updateControls(true);
					
	            	stopBlinking();
					break;
				// Paused shows the play button and starts blinking the time.
				case Paused:
            		updateControls(false);
	            	
	            	startBlinking();
					break;
				default:
					break;
				}
				
				// items enable/disable state
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                	adapter.notifyDataSetChanged();
                }
	    	} else if ("net.mivorio.dev622020.app687577.broadcast.POSITION_CHANGED".equals(action)) {
        		if (seekBar != null) {
            		int seekPosition = intent.getIntExtra("net.mivorio.dev622020.app687577.extra.SEEK_POSITION", 0);
	                seekBar.setProgress(seekPosition);
	                setCurrentTimeText(TimeFormatter.format(seekPosition));
        		} else {
        			isTimeDisplayEnabled();
        			int seekPosition = intent.getIntExtra("net.mivorio.dev622020.app687577.extra.SEEK_POSITION", 0);
            		setCurrentTimeText(TimeFormatter.format(seekPosition));
        		}
	    	} else if ("net.mivorio.dev622020.app687577.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
	    		isStatusTextEnabled();
        		String status = intent.getStringExtra("net.mivorio.dev622020.app687577.extra.NOW_PLAYING_TEXT");
        		if (status == null || status.length() == 0) {
        			status = getString(R.string.no_track);
        		} else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
    				statusText != null && statusText.equals(getString(R.string.no_track)) == false) {
        			status = "";
        		}
        		setTrackTitle(status);
	    	} else if ("net.mivorio.dev622020.app687577.broadcast.ERROR".equals(action)) {
        		// Errors replace the title only when a message is present.
        		String errorMessage = intent.getStringExtra("net.mivorio.dev622020.app687577.extra.ERROR_MESSAGE");
        		if (errorMessage != null) {
            		setTrackTitle(errorMessage);
        		}
			}
		}
	}

	/**
	 * Broadcasts from the cache service only query the caching switch.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
	    public void onReceive(Context context, Intent intent) {
			isCachingEnabled();
		}
	}
	
	/**
	 * Binds the player with a START intent and player type 3 unless a binding exists or is
	 * underway, registers the player, ringtone and playlist-manager receivers if not yet
	 * registered, and refreshes the now-playing views.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		
        playerType = PodcastPreferences.getDefaultPlayMode(this);
        
		if (serviceBound == false && serviceBinding == false) {
			serviceBinding = true;
			Intent playerIntent = new Intent(
					"net.mivorio.dev622020.app687577.audio.action.START",
					null,
					this,
					AudioService.class);
			playerIntent.putExtra("net.mivorio.dev622020.app687577.extra.PLAYER_TYPE", 3);
			bindService(playerIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		
		if (audioServiceReceiver == null) {
	    	// The player filter lists five actions in the default category; the receiver acts on
	    	// STATE_CHANGED, POSITION_CHANGED, NOW_PLAYING_TEXT_CHANGED and ERROR.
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
		
		if (setRingtoneReceiver == null) {
	    	IntentFilter filter = new IntentFilter("net.mivorio.dev622020.app687577.SetRingtoneService.RINGTONE_SET");
	    	filter.addAction("net.mivorio.dev622020.app687577.SetRingtoneService.ERROR");
	    	filter.addCategory(Intent.CATEGORY_DEFAULT);
		    setRingtoneReceiver = new SetRingtoneReceiver();
		    if (setRingtoneReceiver != null) {
			    registerReceiver(setRingtoneReceiver, filter);
		    }
		}
		
		if (playlistManagerReceiver == null) {
	    	IntentFilter filter = new IntentFilter("net.mivorio.dev622020.app687577.Radio191994.PlaylistManager.broadcast.PLAYLIST_LOADED");
	    	filter.addAction("net.mivorio.dev622020.app687577.Radio191994.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	    	filter.addAction("net.mivorio.dev622020.app687577.Radio191994.PlaylistManager.broadcast.PLAYLIST_SAVED");
	    	filter.addAction("net.mivorio.dev622020.app687577.Radio191994.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	    	filter.addAction("net.mivorio.dev622020.app687577.Radio191994.PlaylistManager.broadcast.ERROR");
	    	filter.addCategory(Intent.CATEGORY_DEFAULT);
		    playlistManagerReceiver = new PlaylistManagerReceiver();
		    if (playlistManagerReceiver != null) {
			    registerReceiver(playlistManagerReceiver, filter);
		    }
		}
		
		updateNowPlayingUi();
	}
		
	/**
	 * Applies playlist-manager results. A loaded or expanded playlist replaces the shown one with
	 * the current repeat and shuffle modes kept, is synced into the service and shown. A failed
	 * load triggers an expansion, and an expansion error stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
	    public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if ("net.mivorio.dev622020.app687577.Radio191994.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
	        	boolean syncPlayer = true;
	        	// && binds tighter than ||, so syncing is skipped when there is no service or when
	        	// the service holds a different playlist; a service without a playlist is still
	        	// synced.
	        	if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
	        		syncPlayer = false;
	        	}
	        	// A loaded playlist keeps the current repeat mode and shuffle mode, not what was
	        	// stored with it.
	        	Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
	        	// The modes are read before the field is replaced, so they come from the previous
	        	// playlist.
	        	Playlist.ShuffleMode shuffleMode = getPlaylistMode();
	        	Playlist updatedPlaylist = Radio191994_PlaylistManager.getCurrentPlaylist();
	        	if (updatedPlaylist != null) {
	        		playlist = updatedPlaylist;
	        		playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					
            		updateTrackList();
            		// A freshly loaded playlist is written back through the manager.
            		savePlaylist();
	        	
	        		if (syncPlayer) {
	        			audioService.setPlaylist(playlist);
	        			audioService.playerType = 3;
	        		}
	        		
	        		isSeekBarEnabled();
	        		isTimeDisplayEnabled();
					updateNowPlayingUi();
					
					if (audioService != null && isPlayingCurrentPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
					isCachingEnabled();
				}
			} else if ("net.mivorio.dev622020.app687577.Radio191994.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				refreshPlaylist();
			} else if ("net.mivorio.dev622020.app687577.Radio191994.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
	        	boolean syncPlayer = true;
	        	if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
	        		syncPlayer = false;
	        	}
	        	Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
	        	Playlist.ShuffleMode shuffleMode = getPlaylistMode();
	        	Playlist updatedPlaylist = Radio191994_PlaylistManager.getCurrentPlaylist();
	        	if (updatedPlaylist != null) {
	        		playlist = updatedPlaylist;
	        		playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					
            		updateTrackList();
	        	
	        		if (syncPlayer) {
	        			audioService.setPlaylist(playlist);
	        			audioService.playerType = 3;
	        		}
	        		isCachingEnabled();
				}
				
	           	// The spinner stops after every EXPANDED broadcast, even when the manager has no
	           	// playlist.
	           	stopRefreshAnimation();
			} else if ("net.mivorio.dev622020.app687577.Radio191994.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.STATUS");
				if (status != null) {
					// The status extra must name a PlaylistStatus constant; only ERROR_EXPANDING
					// has an effect.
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
	}
	
	/**
	 * Registered for the ringtone-set and error broadcasts, but neither branch does anything.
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
  	 * Reconciles the cache service's item states with the player on a background thread, then
  	 * redraws the list on the UI thread if anything changed. The loops check isCancelled on each
  	 * item, so onStop's cancel ends a pass early.
  	 */
  	final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
  		private Radio191994 activity;
  		
		@Override
		protected void onCancelled() {
		}
		
		/**
		 * With a service: completed entries whose file is not ready are reset, queued items are
		 * downloaded when auto-download is on, PLAYING or STREAMING marks are stopped on items not
		 * currently playing, and the item being played is marked STREAMING, PLAYING or PAUSED.
		 * Without a service, only the completed check runs.
		 */
		@Override
		protected Object doInBackground(Object... params) {
			// synchronize cache status with player status
			boolean updated = false;
			
			if (activity.playlist != null && activity.audioCacheService != null) {
				boolean ensureCompletedFile = CachePreferences.isCacheEnabled();
				boolean cacheNewItems = CachePreferences.isAutoDownloadEnabled();
		        
		        if (activity.audioService != null) {
	              	boolean playlistActive = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
	              	// The active-item marks below also require playlistActive, so they change
	              	// nothing while the service plays another list.
	              	AudioItem currentItem = playlistActive ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int count = activity.playlist.size();
					for (int i = 0; i < count && isCancelled() == false; i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String url = audioItem.uri;
							
							boolean itemActive = audioItem.isSameAs(currentItem);
							
							if (activity.audioCacheService.contains(url)) {
							    CacheItem item = activity.audioCacheService.getItem(url);
	
							    // Example: with the cache enabled, a completed item keeps its flag
							    // when its file exists and loses it when the file is missing. With
							    // the cache disabled, the negated term is true for every completed
							    // item, so all of them are marked incomplete.
							    if (item.completed && !(ensureCompletedFile && activity.isCachedFileReady(url))) {
									activity.audioCacheService.setCompleted(url, false);
									updated = true;
							    }
							    
								CacheItem.CacheState status = item.state;
								if (cacheNewItems == true && status == CacheItem.CacheState.QUEUED) {
									if (audioItem.isDownloadable() && audioItem.source.isLiveStream() == false) {
										activity.audioCacheService.download(audioItem.uri, false, false);
									}
								} else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
										&& (playlistActive == false || itemActive == false)) {
									activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
									updated = true;
								}
							}
							
							if (playlistActive == true && itemActive == true) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
										updated = true;
									} else {
										activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
										updated = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
									updated = true;
								}
							}
						}
					}
		        } else {
					int count = activity.playlist.size();
					for (int i = 0; i < count && isCancelled() == false; i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String url = audioItem.uri;
							if (activity.audioCacheService.contains(url)
									&& activity.audioCacheService.getItem(url).completed
									&& !(ensureCompletedFile && activity.isCachedFileReady(url))) {
								activity.audioCacheService.setCompleted(url, false);
								updated = true;
							}
						}
					}
		        }
			}
			
			// The result is boxed so it can pass through the Object-typed task.
			return new Boolean(updated);
		}

		@Override
		protected void onPostExecute(Object result) {
			Boolean updated = (Boolean)result;
			// A cancelled pass never touches the views.
			if (isCancelled() == false && updated && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                	adapter.notifyDataSetChanged();
                }
			}
		}
	}
	
	/**
	 * With -1 the primary color comes from the toolbar theme, left unchanged when the attribute
	 * does not resolve; any other value is used as it is. The accent defaults to the primary
	 * color, and the primary color tints the play, pause and stop icons and the title and time
	 * texts.
	 */
	private void applyThemeColors(int colorOverride) {
	    if (colorOverride == -1) {
			int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				primaryColor = ThemeUtils.getColor(ThemeUtils.getThemeStyle(this, toolbarTheme));
			}
		} else {
		    primaryColor = colorOverride;
		}
		
		accentColor = primaryColor;
		int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemeStyle(this, toolbarTheme), primaryColor);
		}
		
	    ImageView imageView = (ImageView)findViewById(R.id.play);
	    if (imageView != null) {
	    	imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
	    }
	    
	    imageView = (ImageView)findViewById(R.id.pause);
	    if (imageView != null) {
	    	imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
	    }

	    TextView titleView = (TextView)findViewById(R.id.track_title);
	    if (titleView != null) {
	    	titleView.setTextColor(primaryColor);
	    }
	    TextView timeView = (TextView)findViewById(R.id.time_current);
	    if (timeView != null) {
	    	timeView.setTextColor(primaryColor);
	    }
	    
	    imageView = (ImageView)findViewById(R.id.stop);
	    if (imageView != null) {
	    	imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
	    }
	}
	
	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, then cancels
	 * the cache sync, unbinds, unregisters the receivers and stops all timed UI work.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		
		if (playlistExpandable == true && Radio191994_PlaylistManager.isSavingOrExpanding(this) == false) {
			savePlaylist();
		}
		
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		
		// A binding still in progress is unbound as well, so a late connection does not arrive
		// after stop.
		if (serviceBound == true || serviceBinding == true) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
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
		
		// Dropping the view references makes the next start look them up again.
		trackTitleView = null;
		seekBar = null;
		if (blinker != null) {
			blinker.stop();
		}
		// Pending progress updates are removed and the time text is left visible, in case a blink
		// tick had hidden it.
		if (currentTimeView != null) {
			currentTimeView.removeCallbacks(progressUpdater);
			currentTimeView.setVisibility(View.VISIBLE);
		}
		
		stopRefreshAnimation();
	}

	/**
	 * A swatch color of -1 means none, so the controls keep their background; the swatch text
	 * color is then passed to applyThemeColors, where -1 again means the theme colors.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int swatchTextColor) {
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
			
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(swatchTextColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * True only when the service is bound, a playlist is shown, and isSamePlaylist matches it
	 * against the service's playlist.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}
	
	/**
	 * Before Android M there is no runtime write-settings grant, so the answer there is always
	 * true.
	 */
	private boolean canWriteSettings() {
    	boolean canWrite = true;
		int osVersion = Build.VERSION.SDK_INT;
		if (osVersion >= Build.VERSION_CODES.M) {
	    	if (Settings.System.canWrite(this) == false) {
	    		canWrite = false;
	    	}
		}
		return canWrite;
	}

	/**
	 * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE, as on a device
	 * without a phone, counts as none.
	 */
	private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	
	/**
	 * False for a null url or for the uri last recorded in lastBadHtml.
	 */
	private boolean hasNewHtml(String url) {
		return url != null && !url.equals(lastBadHtml);
	}
	
	/**
	 * Ready means the cache service is bound, the url is non-empty and the file at the service's
	 * path for it exists.
	 */
	private boolean isCachedFileReady(String url) {
		return audioCacheService != null && url != null && url.length() > 0
				&& new File(audioCacheService.getPath(url)).exists();
	}
	
	private void startBlinking() {
		if (blinker != null) {
			blinker.start();
		}
	}
	
	/**
	 * Stops only when the time view exists, and leaves the view visible so a stop never freezes it
	 * hidden.
	 */
	private void stopBlinking() {
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Looks up the seek bar lazily, sets it to 0 if present, and always resets the time text.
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
	
	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}
	
	/**
	 * statusText is updated even when the view is missing, so saved state keeps the latest title.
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
	 * Hands updatedPlaylist to the service while keeping the service's current track. A service
	 * holding a different playlist is left untouched. When the service holds another object of the
	 * same playlist, its current index is reused if that slot still matches the service's current
	 * item; otherwise the item is searched by item and then by uri. The service's playback state
	 * is copied before the hand-over.
	 */
	private void syncServicePlaylist(Playlist updatedPlaylist) {
		if (audioService != null && updatedPlaylist != null) {
    		Playlist audioPlaylist = audioService.getPlaylist();
    		if (audioPlaylist != null) {
    			Playlist.prepare();
				// Callers assign the field before calling, so this compares the service's object
				// with the new one.
				if (audioPlaylist.equals(playlist) == false) {
					if (audioPlaylist.isSamePlaylist(updatedPlaylist) == false) {
						return;
					}
        			int currentIndex = audioPlaylist.getCurrentIndex();
        			// Example: the service list sits at index 3 on item X and the service plays X,
        			// so index 3 is kept. If the index were -1 and X were found by uri at 5 in the
        			// new list, 5 would be used.
        			if (currentIndex == -1 || AudioItem.areSame(audioPlaylist.getItem(currentIndex), audioService.getCurrentItem()) == false) {
        				AudioItem item = audioService.getCurrentItem();
        				if (item != null) {
	        				currentIndex = updatedPlaylist.indexOf(item);
	        				if (currentIndex == -1) {
	        					currentIndex = updatedPlaylist.indexOfUri(item.uri);
	        				}
        				} else {
        					currentIndex = -1;
        				}
        			}
        			// An index that is not valid in the new list is not applied.
        			if (updatedPlaylist.isValidIndex(currentIndex)) {
        				updatedPlaylist.setCurrentIndex(currentIndex);
        			}
				}
    			
    			updatedPlaylist.playbackState = audioService.getState();
			}

			audioService.setPlaylist(updatedPlaylist);
			audioService.playerType = 3;
		}
	}
	
	/**
	 * Asks the manager to load the saved JSON file if it is no older than the given age. The
	 * answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter
	 * triggers refreshPlaylist.
	 */
	private void loadPlaylist(long maxAgeMilliseconds) {
		Intent intent = new Intent(
				"net.mivorio.dev622020.app687577.Radio191994.PlaylistManager.action.LOAD",
				null,
				this,
				Radio191994_PlaylistManager.class);
		intent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.FILENAME", "Radio191994_playlist.json");
		intent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
		startService(intent);
	}
	
	/**
	 * Seeds the manager with a freshly built, empty expander playlist and asks it to fill that
	 * playlist from the four resource arrays and save it afterwards. The spinner runs until an
	 * EXPANDED or ERROR_EXPANDING broadcast.
	 */
	private void refreshPlaylist() {
		Intent intent = new Intent(
				"net.mivorio.dev622020.app687577.Radio191994.PlaylistManager.action.EXPAND",
				null,
				getApplicationContext(),
				Radio191994_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio191994/radio_playlist_687577_622020_191994";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = getClass().getName();
		
		Radio191994_PlaylistManager.setCurrentPlaylist(expander.build());
		
		intent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.FILES_RES_ID", R.array.Radio191994_track_files);
		intent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio191994_track_titles);
		intent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio191994_track_descriptions);
		intent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio191994_track_types);
		
		intent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.FILENAME", "Radio191994_playlist.json");
		intent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		
		startRefreshAnimation();
	}
	
	/**
	 * The intent carries only the file name, so the playlist itself is handed to the manager
	 * through setCurrentPlaylist before the service starts.
	 */
	private void savePlaylist() {
		Intent intent = new Intent(
				"net.mivorio.dev622020.app687577.Radio191994.PlaylistManager.action.SAVE",
				null,
				this,
				Radio191994_PlaylistManager.class);
		intent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.FILENAME", "Radio191994_playlist.json");

		Radio191994_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
	
	/**
	 * Sets the current index and plays the row the adapter holds at that index, which needs both
	 * an adapter item and a service. The play intent carries the index, autoplay is switched off,
	 * and the same intent binds the service if it is not bound yet.
	 */
	private void playTrack(int currentIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(currentIndex);
		}
	
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem)adapter.getItem(currentIndex) : null;
	    if (item != null && audioService != null) {
        	audioService.setPlaylist(playlist);
        	audioService.playerType = 3;
        	audioService.setAutoPlay(false);
        	
	        Intent intent = new Intent(
	        		audioService.getPlayAction(),
	        		null,
	            	this,
	            	audioService.getClass());
	        intent.putExtra("net.mivorio.dev622020.app687577.extra.TRACK_INDEX", currentIndex);
            startService(intent);
            
            // Clearing the title view lets updateNowPlayingUi write the new track's title.
            trackTitleView = null;
				
			if (serviceBound == false) {
				serviceBinding = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateNowPlayingUi();
			}
		}
	}

	/**
	 * Refreshes title, time and buttons only while the service plays this playlist. The title is
	 * written only when the title view has not been looked up yet, and a position of -1 shows
	 * 0:00.
	 */
	private void updateNowPlayingUi() {
		if (audioService != null && isPlayingCurrentPlaylist()) {
			if (audioService.hasTrack() == true) {
	            if (trackTitleView == null) {
		            setTrackTitle(audioService.getNowPlayingText());
	            }
                int position = audioService.getPosition();
	            if (position != -1) {
            		setCurrentTimeText(TimeFormatter.format(position));
	            } else {
            		setCurrentTimeText("0:00");
	            }
	            
            	if (audioService.isPlaying() == true && currentTimeView != null) {
                	// Removing the pending update first keeps a single one-second chain; otherwise
                	// each call would start another.
                	currentTimeView.removeCallbacks(progressUpdater);
                	currentTimeView.postDelayed(progressUpdater, 1000L);
	            }
			} else {
        		setCurrentTimeText("0:00");
			}
			
    		updateControls(audioService.isPlaying());
		}
	}

	/**
	 * Expands the refresh item's action view when it exists; otherwise it records the request for
	 * onCreateOptionsMenu.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progressWhenReady = false;
		} else {
			progressWhenReady = true;
		}
	}

	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressWhenReady = false;
	}

	/**
	 * Creates the adapter on first use and otherwise swaps in the playlist, then scrolls to the
	 * saved list index (0 if none). A pending sync starts track 0 when the service is stopped, or
	 * paused on another playlist.
	 */
	private void updateTrackList() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio191994));
			} else {
        		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        		if (adapter != null) {
        			adapter.setPlaylist(playlist);
        		}
			}
			
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				int listIndex = prefs.getInt(SAVED_STATE_LIST_INDEX, 0);
				
				if (layoutManager != null) {
			        layoutManager.scrollToPosition(listIndex);
				}
			}

			if (pendingSyncRefresh == true && playlist != null && audioService != null) {
            	Playlist audioPlaylist = audioService.getPlaylist();
            	boolean samePlaylist = playlist.isSamePlaylist(audioPlaylist);
       			if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
       				playTrack(0);
       			}
       			
   				pendingSyncRefresh = false;
       		}
		}
	}
	
	/**
	 * Takes the playlist's shuffle mode, else the service's, else SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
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
	
	/**
	 * Applies the mode to the service and the playlist, stores its name under REPEAT_MODE in the
	 * shared audio preferences with a synchronous commit, and toasts the message when one is
	 * given.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String fallbackMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		
		SharedPreferences prefs = getSharedPreferences("net.mivorio.dev622020.app687577.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (fallbackMessage != null && fallbackMessage.length() > 0) {
			showToast(fallbackMessage);
		}
	}
	
	/**
	 * Sets shuffle on both the shown playlist and the service's playlist, which may be the same
	 * object, and stores the mode name under PLAYLIST_MODE.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode shuffle, String fallbackMessage) {
		if (playlist != null) {
			playlist.shuffleMode = shuffle;
		}
		
		Playlist audioPlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (audioPlaylist != null) {
			audioPlaylist.shuffleMode = shuffle;
		}
		
		SharedPreferences prefs = getSharedPreferences("net.mivorio.dev622020.app687577.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffle.name());
				editor.commit();
			}
		}
		if (fallbackMessage != null && fallbackMessage.length() > 0) {
			showToast(fallbackMessage);
		}
	}
	
	/**
	 * Empty or null messages are ignored; the shared toast is created on first use.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
			    toast = Toast.makeText(Radio191994.this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
			    toast.setText(message);
			    toast.show();
			}
		}
	}

	/**
	 * Stores the first fully visible row, or 0 when no row is fully visible (NO_POSITION is -1),
	 * together with the playlist's playback state name and current index.
	 */
	private void savePlaylistState() {
		if (layoutManager != null) {
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == RecyclerView.NO_POSITION) {
				position = 0;
			}
			
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt(SAVED_STATE_LIST_INDEX, position);
					if (playlist != null) {
						editor.putString(SAVED_STATE_PLAYER_STATE, playlist.playbackState.name());
						editor.putInt(SAVED_STATE_CURRENT_TRACK, playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}
	
	/**
	 * Builds "title (artist, album, year)" from the non-empty parts, appends the uri when it is
	 * shareable, and wraps the result in the listening_to string. Example: title "Song", artist
	 * "A", no album, year "1999" gives "Song (A, 1999)". Without a title the uri alone is used,
	 * and a null item gives an empty track.
	 */
	private String formatNowPlaying(AudioItem item) {
		String track;
		if (item != null) {
			track = item.title;
			if (track != null && track.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean artistGood = artist != null && artist.length() > 0;
				boolean albumGood = album != null && album.length() > 0;
				boolean yearGood = year != null && year.length() > 0;
				if (artistGood == true || albumGood == true || yearGood == true) {
					track += " (";
					if (artistGood == true) {
						track += artist;
						if (albumGood == true) {
							track += ", " + album;
						}
						if (yearGood == true) {
							track += ", " + year;
						}
					} else if (albumGood == true) {
						track += album;
						if (yearGood == true) {
							track += ", " + year;
						}
					} else if (yearGood == true) {
						track += year;
					}
					track += ")";
				}
				
				if (item.hasShareableUri() == true) {
					if (track.length() > 0) {
						track += " ";
					}
					track += item.uri;
				}
			} else {
				String url = item.uri;
				if (url != null && url.length() > 0) {
					track = item.uri;
				} else {
					track = "";
				}
			}
		} else {
			track = "";
		}
		
		return getString(R.string.listening_to, track);
	}

	/**
	 * A true argument counts only while the service plays this playlist. Playing shows pause and
	 * hides play; any other state does the opposite.
	 */
	private void updateControls(boolean visible) {
		if (visible && isPlayingCurrentPlaylist()) {
			visible = true;
		} else {
			visible = false;
		}
		
		if (playButton == null) {
    		playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (visible) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		
		if (pauseButton == null) {
    		pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (visible) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Checks in order that external storage is mounted, a playlist exists, the position is valid,
	 * the item is not a live stream, and a plain ringtone has a phone. Each failure shows its own
	 * toast; otherwise SetRingtoneService gets the item, folder and type.
	 */
	private void setRingtoneFromItem(int position, int type) {
		String storageState = Environment.getExternalStorageState();
	    if (Environment.MEDIA_MOUNTED.equals(storageState)) {
		    if (playlist != null) {
		        AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
		        if (item != null) {
		        	if (item.source.isLiveStream() == false) {
		        		if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
				            Intent intent = new Intent(this, SetRingtoneService.class);
				            intent.putExtra("net.mivorio.dev622020.app687577.SetRingtoneService.AUDIO_ITEM", item);
				            intent.putExtra("net.mivorio.dev622020.app687577.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				            intent.putExtra("net.mivorio.dev622020.app687577.SetRingtoneService.RINGTONE_TYPE", type);
				            startService(intent);
		        		} else {
		        			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
		        		}
		        	} else {
		    			Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
		        	}
		        } else {
		        	Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
		        }
		    } else {
		    	Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		    }
	    } else {
	    	Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
	    }
	}
	
	/**
	 * Only the three RingtoneManager types are accepted; the callers in this class pass only
	 * those.
	 */
	private String getRingtoneTypeName(int type) {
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
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		
		return name;
	}

	/**
	 * Records the pending request first, because the asynchronous paths read it later. Without
	 * storage permission it shows a rationale dialog or asks directly, and
	 * onRequestPermissionsResult finishes the job. With permission, codes 1, 2 and 3 map to
	 * ringtone, notification and alarm, and the pending pair is cleared.
	 */
	private void setRingtoneWithPermission(int requestCode, int position) {
		pendingRequestCode = requestCode;
		pendingRingtoneType = position;
		
		boolean hasPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
		if (hasPermission == false) {
	        if (ActivityCompat.shouldShowRequestPermissionRationale(
	                Radio191994.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
	            // Explain why the permission is needed before asking for it
	        	showPermissionDialog(
	        			getString(R.string.file_save_permission_request),
	        			new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
					        	case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(
											Radio191994.this,
											new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
											pendingRequestCode);
									break;
					        		
					        	case DialogInterface.BUTTON_NEGATIVE:
					            default:
									// Cancel, a dismissal or any other button forgets the pending
									// request.
									pendingRequestCode = -1;
									pendingRingtoneType = -1;
					        		break;
					        	}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingRingtoneType = -1;
							}
						});
	        } else {
	            ActivityCompat.requestPermissions(
	            		this,
	                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
	                    requestCode);
	        }
		} else {
        	switch(requestCode) {
        	case CONTEXT_MENU_GROUP_SET_RINGTONE:
        		setRingtoneFromItem(position, RingtoneManager.TYPE_RINGTONE);
        		break;
        	case CONTEXT_MENU_GROUP_SET_NOTIFICATION_SOUND:
        		setRingtoneFromItem(position, RingtoneManager.TYPE_NOTIFICATION);
        		break;
        	case CONTEXT_MENU_GROUP_SET_ALARM_SOUND:
        		setRingtoneFromItem(position, RingtoneManager.TYPE_ALARM);
        		break;
        	default:
        		break;
        	}
        	
			pendingRequestCode = -1;
			pendingRingtoneType = -1;
		}
	}
	
	/**
	 * Records the request, then offers the system write-settings screen for this package; its
	 * result returns to onActivityResult under REQUEST_WRITE_SETTINGS.
	 */
	private void requestWriteSettingsPermission(int requestCode, int position) {
		pendingRequestCode = requestCode;
		pendingRingtoneType = position;
		showPermissionDialog(
				getString(R.string.write_settings_permission_request),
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
							pendingRingtoneType = -1;
			        		break;
			        	}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingRingtoneType = -1;
					}
				});
	}

	/**
	 * Both buttons share one listener, which tells them apart by the which argument; cancelling
	 * the dialog calls the separate cancel listener.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
    	new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
            	.setPositiveButton(android.R.string.ok, onClickListener)
            	.setNegativeButton(android.R.string.cancel, onClickListener)
            	.setOnCancelListener(onCancelListener)
            	.create().show();
	}

	/**
	 * Ends the lookup and shows its result. The dialog work is posted through the handler so it
	 * runs on the UI thread: the progress dialog is removed, the fields are filled, the scroll is
	 * reset and the info dialog is shown, and onPrepareDialog then reads the fields.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
		trackInfoTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(
				new Runnable() {
					@Override
					public void run() {
						removeDialog(DIALOG_GETTING_TRACK_INFO);
						setTrackInfo(item, info);
					    
					    trackInfoScrollY = 0;
					    
					    showingTrackInfo = true;
						showDialog(DIALOG_TRACK_INFO);
						
					    hasNewHtml(item.uri);
		   	}});
		}
	}

	/** A track-info helper's lookup has ended: forget it. */
	void clearTrackInfo() {
		trackInfoTask = null;
		pendingTrackItem = null;
	}

	/** A new track-info dialog opens scrolled to the top. */
	void updateTrackDescription() {
		trackInfoScrollY = 0;
	}

	/** Nothing more to prepare before the track-info dialog shows. */
	void updateTrackInfo() {
	}
	
	/**
	 * Non-empty Shoutcast info, tested by identity against ShoutcastInfo.empty(), appends the song
	 * title after two line separators and builds a status block. The block holds online or offline
	 * (status non-zero means online), then current, peak and maximum listeners, then the bitrate,
	 * one per line. Otherwise only the item title is used and the Shoutcast text is empty.
	 */
	private void setTrackInfo(AudioItem item, ShoutcastInfo info) {
	    if (info != null && info != ShoutcastInfo.empty()) {
			String separator = System.getProperty("line.separator");
		    if (info.getSongTitle().length() > 0) {
		    	trackInfoTitle = item.title + separator + separator + info.getSongTitle();
		    } else {
		    	trackInfoTitle = item.title;
		    }
			trackInfoShoutcast = (info.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))
    	    			+ separator + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
    	    				+ separator + getString(R.string.metadata_peak_listeners, info.peakListeners)
    	    					+ separator + getString(R.string.metadata_max_listeners, info.maxListeners)
    	    						+ separator + getString(R.string.metadata_bitrate, info.bitrate);
	    } else {
	    	trackInfoTitle = item.title;
	    	trackInfoShoutcast = "";
	    }
	    
	    trackInfoArtist = "";
	    trackInfoAlbum = "";
	    trackInfoYear = "";
	    trackInfoDescription = item.description;
	}

}
