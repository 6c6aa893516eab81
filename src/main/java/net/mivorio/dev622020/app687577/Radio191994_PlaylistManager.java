/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a broadcast. The current status is kept both in a volatile field and
 * in private SharedPreferences, so the static query methods can read it from any context without a
 * service instance. A loaded or expanded playlist goes into a static field, which receivers read
 * through getCurrentPlaylist after a LOADED or EXPANDED broadcast. Cancel intents are handled in
 * onStartCommand on the main thread, so they reach a running loader or expander before queued work
 * does.
 */
package net.mivorio.dev622020.app687577;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio191994_PlaylistManager extends IntentService {
	private static final String ACTION_LOAD_PLAYLIST = "net.mivorio.dev622020.app687577.Radio191994.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND_PLAYLIST = "net.mivorio.dev622020.app687577.Radio191994.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE_PLAYLIST = "net.mivorio.dev622020.app687577.Radio191994.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL_PLAYLIST = "net.mivorio.dev622020.app687577.Radio191994.PlaylistManager.action.CANCEL";

	private static final String BROADCAST_PLAYLIST_LOADED = "net.mivorio.dev622020.app687577.Radio191994.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "net.mivorio.dev622020.app687577.Radio191994.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "net.mivorio.dev622020.app687577.Radio191994.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "net.mivorio.dev622020.app687577.Radio191994.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "net.mivorio.dev622020.app687577.Radio191994.PlaylistManager.broadcast.ERROR";
	
	private static final String EXTRA_FILES_RES_ID = "net.mivorio.dev622020.app687577.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev622020.app687577.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev622020.app687577.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev622020.app687577.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	private static final String EXTRA_FILENAME = "net.mivorio.dev622020.app687577.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev622020.app687577.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev622020.app687577.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev622020.app687577.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "net.mivorio.dev622020.app687577.PlaylistManager.extra.STATUS";
	
	/**
	 * 1000 * 60 * 60 * 24 = 86,400,000 ms, which fits in an int. It is used when a load intent
	 * carries no max-age extra.
	 */
	private static final long DEFAULT_MAX_STALE_AGE_MILLISECS = 1000 * 60 * 60 * 24;	// 1 day
	
	/**
	 * Mirrors the persisted STATUS value and changes only through setStatus. broadcastError and
	 * the NOT_LOADED broadcast read this field.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * These are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread. The load, save and cancel paths all touch the
	 * loader and expander through these fields.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set only by a cancel intent. It is checked after a load finishes and before an expand
	 * starts.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Static so the playlist outlives this service instance, which is destroyed when its queue
	 * empties. Callers read it through getCurrentPlaylist.
	 */
	private static Playlist loadedPlaylist;
	
	public Radio191994_PlaylistManager() {
		super("Radio191994_PlaylistManager");
	}
	
	/**
	 * Each query re-reads SharedPreferences, so it reflects the last committed status even after
	 * the service instance is gone.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Returns UNKNOWN when no status has ever been stored. The stored string always comes from
	 * status.name() in setStatus, so valueOf gets a valid name.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		// This preferences file name must match the one used in setStatus.
		SharedPreferences prefs = contextWrapper.getSharedPreferences("net.mivorio.dev622020.app687577.Radio191994.PlaylistManager", Context.MODE_PRIVATE);
		if(prefs != null) {
			if(prefs.contains("STATUS"))
				result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return result;
	}
	
	/**
	 * Sets the field first because broadcastError reads it. commit writes synchronously, so a
	 * getStatus made right after this call sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		SharedPreferences prefs = getSharedPreferences("net.mivorio.dev622020.app687577.Radio191994.PlaylistManager", Context.MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if(edit != null) {
				edit.putString("STATUS", status.name());
				edit.commit();
			}
		}
	}
	
	/**
	 * Replaces the playlist that the next EXPAND or SAVE intent will work on.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return loadedPlaylist;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// This runs on the main thread before super queues the intent, so a cancel takes effect
    	// while earlier work is still running. The cancel intent is still queued afterward, and
    	// its branch in onHandleIntent does nothing.
    	if(intent != null) {
    		String action = intent.getAction();
    		if(ACTION_CANCEL_PLAYLIST.equals(action)) {
    			cancelled = true;
    			// The loader is cancelled by setting its state field, while the expander has a
    			// cancel method.
    			if(playlistLoader != null)
    				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    			if(playlistExpander != null)
    				playlistExpander.cancel();
    			stopSelf();
    		}
    	}
        return super.onStartCommand(intent, flags, startId);
    }

	@Override
	public void onDestroy() {
		// Cancel loading/saving:
		if(status != PlaylistStatus.SAVING) {
			if(playlistLoader != null) {
				if(playlistLoader.isPending() || playlistLoader.isRunning())
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		
		// Cancel expanding:
		if(playlistExpander != null) {
			if(playlistExpander.isPending() || playlistExpander.isRunning())
				playlistExpander.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent != null) {
			String action = intent.getAction();
			if(ACTION_LOAD_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A max age of zero or less turns off the staleness check in loadPlaylist.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_STALE_AGE_MILLISECS);
				// A null or empty filename skips loading and reports ERROR_LOADING.
				if(filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Any of the three cancellation signals yields CANCELLED_LOADING, even if
					// loadPlaylist returned a playlist.
					if(cancelled || playlistLoader != null && playlistLoader.isCancelled() || playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if(playlist != null) {
						if(playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							// Assigned before the broadcast so receivers calling getCurrentPlaylist
							// get this playlist.
							loadedPlaylist = playlist;
							
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcastIntent);
						}
					} else {
						// Reached when loading returned null without being cancelled.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						
						// Carries STALE, NOT_FOUND or ERROR_LOADING so receivers can tell why
						// nothing was loaded.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(broadcastIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if(ACTION_EXPAND_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Takes a snapshot of the static playlist so that a concurrent setCurrentPlaylist
				// cannot swap it out mid-expansion.
				Playlist playlist = loadedPlaylist;
				if(playlist != null) {
					String playlistId = playlist.id;
					
					// Each id defaults to 0, which is not a valid resource id, so getStringArray
					// would throw Resources.NotFoundException. All four extras must therefore be
					// supplied.
					int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					
					String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename disables saving. A null filename still reads the flag, and
					// if the flag is true, savePlaylist reports ERROR_SAVING.
					boolean saveAfterExpanding = "".equals(saveFilename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					Playlist expandedPlaylist = null;
					// Checked before any expansion work, so a cancel sent earlier ends the intent
					// at once.
					if(cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if(playlist != null) {
						Resources res = getResources();
						if(res != null) {
							// Stored in the field so that onStartCommand and onDestroy can cancel
							// it while expand runs.
							playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							
							if(playlistExpander != null) {
								String[] files = res.getStringArray(files_res_id);
								String[] titles = res.getStringArray(titles_res_id);
								String[] descriptions = res.getStringArray(descriptions_res_id);
								String[] track_types = res.getStringArray(track_types_res_id);
								
								// A local reference keeps the same expander in use even if the
								// field is reassigned. The source playlist's metadata carries over
								// to the expanded one.
								Playlist.PlaylistExpander expander = playlistExpander;
								expander.creator = playlist.creator;
								expander.info = playlist.info;
								expander.annotation = playlist.annotation;
								expander.image = playlist.image;
								expandedPlaylist = expander.expand(files, titles, descriptions, track_types).build();
							}
						}
					}
					
					// A cancellation wins over any result that expand produced.
					if(playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if(expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						
						if(expandedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							// Replaces the loaded playlist before the broadcast, so receivers see
							// the expanded version.
							loadedPlaylist = expandedPlaylist;
							
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							sendBroadcast(broadcastIntent);
						}
						
						// The save runs after the EXPANDED broadcast, so receivers get a separate
						// SAVED or ERROR broadcast for it.
						if(saveAfterExpanding) {
							savePlaylist(expandedPlaylist, saveFilename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// No playlist has been loaded, so there is no id to report.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if(ACTION_SAVE_PLAYLIST.equals(action)) {
				// savePlaylist sets SAVING again itself, or sets ERROR_SAVING if the playlist or
				// filename is missing.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if(ACTION_CANCEL_PLAYLIST.equals(action)) {
				
			}
		}
	}

	/**
	 * Returns null unless the file loads and is fresh, and the status says which case occurred. If
	 * the loader is cancelled without throwing, the status stays LOADING; if it failed, the status
	 * becomes ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist result = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if(playlistLoader != null) {
			try {
				// The current time is captured before loading, so time spent in load does not
				// count toward the file's age.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if(!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
					// Despite its name, maxAge holds the file's age: the current time minus the
					// timestamp the loader read.
					long maxAge = now - playlistLoader.timestamp;
					// With a limit of 86,400,000 and a timestamp 90,000,000 ms old, the age
					// exceeds the limit, so the status becomes STALE and null is returned. A
					// timestamp in the future gives a negative age and is also stale.
					if(maxAgeMilliSecs > 0 && (maxAge < 0 || maxAge > maxAgeMilliSecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						result = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if(!playlistLoader.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch(FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch(IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		if(playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// The loader wraps the playlist for writing. Keeping it in playlistLoader while the
			// status is SAVING stops onDestroy from cancelling it.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if(playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(broadcastIntent);
				} catch(IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		} else {
			// Also reached when the playlist is null. The broadcast then carries the filename,
			// which may itself be null.
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Load and save errors pass the filename, and expand errors pass the playlist id. Each extra
	 * is added only when it is non-null, so receivers identify the request by whichever one is
	 * present.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		
		if(filename != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			
		if(playlistId != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		
		sendBroadcast(broadcastIntent);
	}
}
