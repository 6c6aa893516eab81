/*
 * Runs playlist load, save and expand requests one at a time on the IntentService worker thread,
 * reports each outcome as a broadcast, and records progress as a PlaylistStatus name in private
 * shared preferences so other components can query it through the static helpers. A playlist that
 * is loaded or expanded becomes the static current playlist, and later expand and save requests
 * act on it, so the order in which intents are sent matters. ACTION_CANCEL is acted on in
 * onStartCommand on the main thread: it flags the loader and expander now in use as cancelled and
 * stops the service.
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

/*
 * Service used to save/restore playlists and expand "partial" playlists on a background thread.
 * 
 * The service stops itself when all intents are processed. The activity may also stop it
 * by sending ACTION_CANCEL, which cancels any playlist operation in progress.
 */
public class Radio192008_PlaylistManager extends IntentService {
	// Actions supported:
	public static final String ACTION_LOAD = "net.mivorio.dev622020.app687577.Radio192008.PlaylistManager.action.LOAD";
	public static final String ACTION_SAVE = "net.mivorio.dev622020.app687577.Radio192008.PlaylistManager.action.SAVE";
	public static final String ACTION_EXPAND = "net.mivorio.dev622020.app687577.Radio192008.PlaylistManager.action.EXPAND";
	
	public static final String ACTION_CANCEL = "net.mivorio.dev622020.app687577.Radio192008.PlaylistManager.action.CANCEL";

	// Extras to be provided in the intent:
	public static final String EXTRA_FILENAME = "net.mivorio.dev622020.app687577.PlaylistManager.extra.FILENAME";
	/**
	 * When this extra is absent, the limit is one day (86,400,000 ms); zero or a negative value
	 * turns off the age check in loadPlaylist.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev622020.app687577.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	/**
	 * These are resource ids of string arrays read by ACTION_EXPAND; an extra that is absent is
	 * read as id 0.
	 */
	public static final String EXTRA_FILES_RES_ID = "net.mivorio.dev622020.app687577.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev622020.app687577.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev622020.app687577.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev622020.app687577.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev622020.app687577.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	// Results that are broadcast by this service:
	public static final String RESULT_PLAYLIST_LOADED = "net.mivorio.dev622020.app687577.Radio192008.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String RESULT_PLAYLIST_EXPANDED = "net.mivorio.dev622020.app687577.Radio192008.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String RESULT_PLAYLIST_SAVED = "net.mivorio.dev622020.app687577.Radio192008.PlaylistManager.broadcast.PLAYLIST_SAVED";
	
	/**
	 * Sent when a load ends without a playlist but was not cancelled; its status extra tells
	 * NOT_FOUND, STALE and ERROR_LOADING apart.
	 */
	public static final String RESULT_PLAYLIST_NOT_LOADED = "net.mivorio.dev622020.app687577.Radio192008.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String RESULT_ERROR = "net.mivorio.dev622020.app687577.Radio192008.PlaylistManager.broadcast.ERROR";
	
	public static final String EXTRA_STATUS = "net.mivorio.dev622020.app687577.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev622020.app687577.PlaylistManager.extra.PLAYLIST_ID";

	private static final String SP_PLAYLIST_MANAGER = "net.mivorio.dev622020.app687577.Radio192008.PlaylistManager";
	private static final String SP_KEY_STATUS = "STATUS";
	
	/**
	 * The field is static, so the playlist outlives each service instance, which ends once its
	 * queue is empty; receivers read it through getCurrentPlaylist after a LOADED or EXPANDED
	 * broadcast.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * These fields are volatile because onStartCommand and onDestroy read or change them on the
	 * main thread while onHandleIntent writes them on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Set only by ACTION_CANCEL and never cleared, so every later load or expand that this
	 * instance handles reports cancellation.
	 */
	private volatile boolean cancelRequested;
	
	/**
	 * Replaced at each load or save and kept afterwards, so cancel and onDestroy act on the most
	 * recent one.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.PlaylistExpander expander;

	public Radio192008_PlaylistManager() {
		super("Radio192008_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/*
	 * Load a saved playlist from device storage. If a playlist does not exist, or has expired,
	 * null will be returned.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) { // in milliseconds
		Playlist result = null;
		
		// The saved playlist has to be read before its age can be checked.
		playlistStore = new Playlist.PlaylistLoader();
		if (playlistStore != null) {
			try {
				// The time is taken before the read, so the age is measured from the moment the
				// request started.
				long now = System.currentTimeMillis();
				
				playlistStore.load(this, filename);
				
				// If the read was cancelled, the status stays as the caller set it; if it failed,
				// the status becomes ERROR_LOADING. Either way null is returned.
				if (playlistStore.isFailed() && !playlistStore.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				else if (!playlistStore.isCancelled() && !playlistStore.isFailed()) {
					// Check the age:
					boolean ok = true;
					long age = now - playlistStore.timestamp;
					if (maxAge > 0) {
						// For example, a save at 1,000 read at 90,000,000 gives an age of
						// 89,999,000, which is over the default 86,400,000 and so STALE. A
						// negative age means a timestamp in the future and is treated as stale as
						// well.
						if (age < 0 || age > maxAge) {
							ok = false;
							setStatus(PlaylistStatus.STALE);
						}
					}
					
					if (ok) {
						result = playlistStore.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			}
			catch (FileNotFoundException e) {
				// A missing file is not logged; the load handler still broadcasts NOT_LOADED with
				// this status.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return result;
	}
	
	/*
	 * Look up the current status in shared preferences, and translate it to a PlaylistStatus object.
	 */
	static PlaylistStatus getStatus(ContextWrapper sourceContext) {
		// Falls back to UNKNOWN when no status has been stored yet.
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		SharedPreferences sp = sourceContext.getSharedPreferences(SP_PLAYLIST_MANAGER, Context.MODE_PRIVATE);
		if (sp != null) {
			if (sp.contains(SP_KEY_STATUS)) {
				// The stored string must match a constant name, since valueOf throws
				// IllegalArgumentException otherwise; setStatus writes name(), so its own values
				// can be read back.
				result = PlaylistStatus.valueOf(sp.getString(SP_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return result;
	}
	
	/*
	 * Broadcast information about an error during a save/load/expand.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(RESULT_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status set just before the call, which tells receivers which operation
		// failed and whether it was cancelled.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(broadcastIntent);
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		boolean ok = false;
		
		// A null playlist, or a null or empty filename, skips straight to ERROR_SAVING.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			
			this.playlistStore = new Playlist.PlaylistLoader(playlist);
			if (this.playlistStore != null) {
				try {
					this.playlistStore.save(this, filename);
					ok = true;
		
					// SAVED is recorded only after save returns without throwing; an IOException
					// leaves ok false and falls through to the error path below.
					setStatus(PlaylistStatus.SAVED);
					
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(RESULT_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(broadcastIntent);
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		if (!ok) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		// commit writes synchronously on the calling thread, so the new status is stored before
		// the operation goes on.
		SharedPreferences sp = this.getSharedPreferences(SP_PLAYLIST_MANAGER, Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString(SP_KEY_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * These queries read the stored status rather than the field, so any component in the app can
	 * call them without a reference to the service instance.
	 */
	static boolean isExpanding(ContextWrapper sourceContext) {
		return (getStatus(sourceContext) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper sourceContext) {
		PlaylistStatus status = getStatus(sourceContext);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper sourceContext) {
		PlaylistStatus status = getStatus(sourceContext);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() {
		// Note: there is no need to call stopSelf() - when all onHandleIntent finish,
		// this service terminates itself.
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// This will only be called if this service instance is terminated (or stopped):
		if (status != PlaylistStatus.SAVING) {
			if (this.playlistStore != null) {
				if (this.playlistStore.isPending() || this.playlistStore.isRunning()) {
					this.playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}

		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}

		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				// LOADING is stored first, so isLoadingOrExpanding reports true while the read
				// runs.
				setStatus(PlaylistStatus.LOADING);
				
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60 * 60 * 1000);
				
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAge);
					
					// Any of the three cancellation signals outweighs the result, so a playlist
					// read just before a cancel is thrown away and does not become current.
					if (cancelRequested || 
						(playlistStore != null && playlistStore.isCancelled()) ||
						(expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else {
						if (playlist != null) {
							if (playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(RESULT_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The playlist becomes current before the broadcast is sent, so
								// receivers that call getCurrentPlaylist see it.
								setCurrentPlaylist(playlist);
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								sendBroadcast(broadcastIntent);
							}
						}
						else {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(RESULT_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// This is the status loadPlaylist left behind: NOT_FOUND, STALE or
							// ERROR_LOADING.
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcastIntent);
						}
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Expansion works on the current playlist, so a load or an earlier expand must
				// have finished first; with none, the request ends in ERROR_EXPANDING with neither
				// filename nor id.
				Playlist playlist = currentPlaylist;
				if (playlist != null) {
					String playlistId = playlist.id;
					Playlist expandedPlaylist = null;
					
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					
					boolean saveAfterExpanding = false;
					
					// A null filename also passes this test, so the flag can be true with no
					// filename; savePlaylist then reports ERROR_SAVING.
					if (!"".equals(filename)) {
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					
					if (cancelRequested) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else if (playlist != null) { 
						Resources res = this.getResources();
						if (res != null) {
							this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							
							if (this.expander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								
								// Metadata is copied so the expanded playlist keeps the original's
								// metadata.
								expander.annotation = playlist.annotation;
								expander.image = playlist.image;
								expander.creator = playlist.creator;
								expander.info = playlist.info;
								
								// build() produces the new playlist, which replaces the current
								// one below if it is not cancelled.
								expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					
					// Cancellation during expand takes precedence over any result, so a playlist
					// that was already built is dropped.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						if (expandedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(RESULT_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(expandedPlaylist);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							sendBroadcast(broadcastIntent);
						}
						// The save runs after the EXPANDED broadcast and moves the status on to
						// SAVING and then SAVED or ERROR_SAVING, so a later status query may not
						// show EXPANDED.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);						
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// SAVING is set here as well as in savePlaylist; with no current playlist, the
				// status then moves straight to ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(getCurrentPlaylist(), filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startID) {
		if (intent != null) {
			final String action = intent.getAction();
			// onStartCommand runs on the main thread before the intent is queued, so a cancel
			// reaches an operation still running in onHandleIntent instead of waiting behind it.
			if (ACTION_CANCEL.equals(action)) {
				// Cancel any playlist operations in progress, and terminate the service.
				cancelRequested = true;
				
				if (playlistStore != null) {
					playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				
				// Stopping the service leads to onDestroy, which again cancels whichever loader
				// and expander are still pending or running.
				stopSelf();
			}
		}
		
		// super queues every intent for onHandleIntent, ACTION_CANCEL included, where that action
		// does nothing.
		return super.onStartCommand(intent, flags, startID);
	}
}
