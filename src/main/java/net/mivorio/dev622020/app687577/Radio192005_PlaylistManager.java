/*
 * Runs playlist load, expand and save requests as queued background intents and reports each
 * outcome by broadcast. onHandleIntent dispatches by action: loading reads a file through a
 * PlaylistLoader and rejects it when it is older than a maximum age, expanding builds a new
 * playlist from the current one plus string-array resources, and saving writes the current
 * playlist to a file. The loaded or expanded playlist is kept in a static field that other
 * components read through getCurrentPlaylist. Every status change is stored in shared preferences,
 * so the static status queries can follow progress from outside the service. Cancel requests act
 * in onStartCommand, on the main thread, while a job may still be running on the worker thread.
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

public class Radio192005_PlaylistManager extends IntentService {

	private static final String ACTION_CANCEL = "net.mivorio.dev622020.app687577.Radio192005.PlaylistManager.action.CANCEL";
	private static final String ACTION_LOAD = "net.mivorio.dev622020.app687577.Radio192005.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "net.mivorio.dev622020.app687577.Radio192005.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "net.mivorio.dev622020.app687577.Radio192005.PlaylistManager.action.SAVE";

	private static final String LOG_TAG = "PlaylistManager";
	private static final String PREF_SHARED = "net.mivorio.dev622020.app687577.Radio192005." + LOG_TAG;
	private static final String PREF_STATUS = "STATUS";
	
	public static final String EXTRA_FILENAME = "net.mivorio.dev622020.app687577." + LOG_TAG + ".extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = "net.mivorio.dev622020.app687577." + LOG_TAG + ".extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev622020.app687577." + LOG_TAG + ".extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev622020.app687577." + LOG_TAG + ".extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev622020.app687577." + LOG_TAG + ".extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev622020.app687577." + LOG_TAG + ".extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev622020.app687577." + LOG_TAG + ".extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = "net.mivorio.dev622020.app687577." + LOG_TAG + ".extra.STATUS";
	public static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev622020.app687577." + LOG_TAG + ".extra.MAX_AGE_MILLISECS";
	
	public static final String BROADCAST_PLAYLIST_LOADED = "net.mivorio.dev622020.app687577.Radio192005." + LOG_TAG + ".broadcast.PLAYLIST_LOADED"; 
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "net.mivorio.dev622020.app687577.Radio192005." + LOG_TAG + ".broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "net.mivorio.dev622020.app687577.Radio192005." + LOG_TAG + ".broadcast.PLAYLIST_EXPANDED"; 
	public static final String BROADCAST_PLAYLIST_SAVED = "net.mivorio.dev622020.app687577.Radio192005." + LOG_TAG + ".broadcast.PLAYLIST_SAVED"; 
	public static final String BROADCAST_ERROR = "net.mivorio.dev622020.app687577.Radio192005." + LOG_TAG + ".broadcast.ERROR";
	
	/**
	 * Shared by all instances and by callers of the static accessors; it is replaced after a
	 * successful load or expand and is the source for expand and save.
	 */
	private static Playlist currentPlaylist = null;
	
	/**
	 * Set only by a cancel request; these fields are volatile because onStartCommand writes them
	 * on the main thread while onHandleIntent reads them on the worker thread.
	 */
	private volatile boolean cancelled = false;
	private volatile Playlist.PlaylistLoader playlistLoader = null;
	private volatile Playlist.PlaylistExpander playlistExpander = null;
	/**
	 * In-memory copy of the last status; setStatus also persists it, and error and not-loaded
	 * broadcasts send its name as the reason.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	
	public Radio192005_PlaylistManager() {
		super("Radio192005_" + LOG_TAG);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns the playlist with status FRESH, or null with status NOT_FOUND, ERROR_LOADING or
	 * STALE; after a cancel it returns null and leaves the status for onHandleIntent to set.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
		Playlist loadedPlaylist = null;
		playlistLoader = new Playlist.PlaylistLoader(); 
		if (playlistLoader != null) {
			try {
				// Age is measured from before the load, so the time spent reading the file does
				// not count toward it.
				long now = System.currentTimeMillis(); 
				playlistLoader.load(this, fileName);
				// On cancel, null is returned and the status is left as it was. On failure, null
				// is returned with ERROR_LOADING.
				if (playlistLoader.isCancelled())
					return null;
				if (playlistLoader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					return null;
				}
				long lastModified = playlistLoader.timestamp;
				long ageMillis = now - lastModified;
				// Only a positive limit enables the check, and a timestamp in the future also
				// counts as stale. Example: with the 86,400,000 ms default, a file written 25
				// hours ago has an age of 90,000,000 ms and is rejected as STALE.
				if (maxAgeMillis > 0L && (ageMillis < 0L || ageMillis > maxAgeMillis)) { 
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				loadedPlaylist = playlistLoader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
					
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);

			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return loadedPlaylist;
	}
	
	/**
	 * Reads the persisted status, so it works without a running service and keeps reporting the
	 * last value written after the service ends; with nothing stored it returns UNKNOWN. The
	 * stored text is parsed with valueOf, so it must be a PlaylistStatus constant name.
	 */
	static PlaylistStatus getStatus(ContextWrapper ctx) {
		SharedPreferences sharedPreferences = null;
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		if ((sharedPreferences = ctx.getSharedPreferences(PREF_SHARED, Context.MODE_PRIVATE)) != null) {
			if (sharedPreferences.contains(PREF_STATUS))
				status = PlaylistStatus.valueOf(sharedPreferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));				
		}
		return status;
	}
	
	/**
	 * Sends BROADCAST_ERROR with the current status name as the reason; the file name and playlist
	 * id are added only when non-null.
	 */
	private void broadcastError(String fileName, String playlistId) {
		// Broadcast that an error occurred and why
		Intent imageLoaderErrorBroadcast = new Intent();
		imageLoaderErrorBroadcast.setAction(BROADCAST_ERROR);
		imageLoaderErrorBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		imageLoaderErrorBroadcast.putExtra(Radio192005_PlaylistManager.EXTRA_STATUS, status.name());
		if (fileName != null)
			imageLoaderErrorBroadcast.putExtra(Radio192005_PlaylistManager.EXTRA_FILENAME, fileName);
		if (playlistId != null)
			imageLoaderErrorBroadcast.putExtra(Radio192005_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		this.sendBroadcast(imageLoaderErrorBroadcast);
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;		
	}
	
	/**
	 * A missing playlist or a null or empty file name fails at once with ERROR_SAVING; otherwise
	 * the status goes SAVING, then SAVED or ERROR_SAVING, and the broadcast carries the file name.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if (playlist == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Kept in the field so onDestroy can see it; onDestroy does not cancel the loader
			// while the status is SAVING.
			playlistLoader = new Playlist.PlaylistLoader(playlist); 
			if (playlistLoader == null)
				return;
			
			try {
				playlistLoader.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				// Broadcast that the playlist has been saved
				Intent playlistLoadedBroadcast = new Intent();
				playlistLoadedBroadcast.setAction(BROADCAST_PLAYLIST_SAVED);
				playlistLoadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
				playlistLoadedBroadcast.putExtra(EXTRA_FILENAME, fileName);
				this.sendBroadcast(playlistLoadedBroadcast);

			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(fileName, null);
			}				
		}
	}
	
	/**
	 * commit writes synchronously, so a status query made right after this call sees the new
	 * value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences sharedPreferences = null;
		if ((sharedPreferences = getSharedPreferences(PREF_SHARED, Context.MODE_PRIVATE)) != null) {
			SharedPreferences.Editor editor = null;
			if ((editor = sharedPreferences.edit()) != null) {
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}
	
	static boolean isExpanding(ContextWrapper ctx) {
		return (getStatus(ctx) == PlaylistStatus.EXPANDING);
	}
	/**
	 * EXPANDING counts as loading here and as saving in isSavingOrExpanding.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// A save in progress is left to finish; only a pending or running load and an expansion
		// are cancelled when the service is destroyed.
		if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning()))
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
			playlistExpander.cancel();
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// The default maximum age is 24 × 60 × 60 × 1000 = 86,400,000 ms; a value of 0 or
				// less accepts a file of any age.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000L);
				// LOADING is stored first, so isLoadingOrExpanding reports true for the whole
				// load.
				setStatus(PlaylistStatus.LOADING);
				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				} else {
					Playlist loadedPlaylist = loadPlaylist(fileName, maxAgeMillis);
					// Cancellation is checked before the result, so a cancelled load reports
					// CANCELLED_LOADING even if a playlist came back.
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) 
							|| (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else if (loadedPlaylist != null) {					
						// Broadcast that a playlist has been loaded
						if (loadedPlaylist != null) {
							Intent imageLoadedBroadcast = new Intent();
							imageLoadedBroadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							imageLoadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The current playlist is replaced before the broadcast, so receivers
							// that call getCurrentPlaylist get the new one.
							currentPlaylist = loadedPlaylist;
							imageLoadedBroadcast.putExtra(EXTRA_FILENAME, fileName);
							this.sendBroadcast(imageLoadedBroadcast);
						}
					} else { 
						// Broadcast that the playlist has not been loaded
						Intent imageNotLoadedBroadcast = new Intent();
						imageNotLoadedBroadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						imageNotLoadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The status name tells receivers why nothing loaded, for example
						// NOT_FOUND, STALE or ERROR_LOADING.
						imageNotLoadedBroadcast.putExtra(EXTRA_STATUS, status.name());
						imageNotLoadedBroadcast.putExtra(EXTRA_FILENAME, fileName);
						this.sendBroadcast(imageNotLoadedBroadcast);
					}
				}
					
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist loadedPlaylist = null;
				// The current playlist is read once, so a concurrent setCurrentPlaylist cannot
				// change the source during expansion.
				final Playlist localPlaylist = currentPlaylist;
				if (localPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					String playlistId = localPlaylist.id;
					int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String fileName = intent.getStringExtra(EXTRA_FILENAME);
					// Auto-save is off for an empty file name; with a null file name the extra
					// still applies, and savePlaylist then reports ERROR_SAVING.
					boolean autoSave = "".equals(fileName) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, localPlaylist.id);	
						return;
					} else {
						if (localPlaylist != null) {
							Resources resources = null;
							if ((resources = getResources()) != null) {
								playlistExpander = new Playlist.PlaylistExpander(localPlaylist.id, localPlaylist.title);
								if (playlistExpander != null) {
									String[] files = resources.getStringArray(filesResourceId);
									String[] titles = resources.getStringArray(titlesResourceId);
									String[] descriptions = resources.getStringArray(descriptionsResourceId);
									String[] trackTypes = resources.getStringArray(trackTypesResourceId);
									Playlist.PlaylistExpander expander = playlistExpander;
									// The expander keeps the source playlist's id and title and
									// copies its annotation, creator, image and info, so only the
									// tracks come from the four resource arrays.
									expander.annotation = localPlaylist.annotation;
									expander.creator = localPlaylist.creator;
									expander.image = localPlaylist.image;
									expander.info = localPlaylist.info;
									loadedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					// Cancellation takes priority over a built result and reports
					// CANCELLED_EXPANDING with the source playlist id.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (loadedPlaylist != null) { 
						setStatus(PlaylistStatus.EXPANDED);
						// Broadcast that the playlist has been expanded
						if (loadedPlaylist != null) {
							Intent imageLoadedBroadcast = new Intent();
							imageLoadedBroadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							imageLoadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = loadedPlaylist;
							imageLoadedBroadcast.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
							this.sendBroadcast(imageLoadedBroadcast);
						}
						// Saving runs after the EXPANDED broadcast, so receivers hear about the
						// expansion before the save outcome.
						if (autoSave)
							savePlaylist(loadedPlaylist, fileName);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				
			} else if (ACTION_SAVE.equals(action)) {
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// Saves the static current playlist; if there is none, savePlaylist reports
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, fileName);
				
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistLoader != null)
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (playlistExpander != null)
					playlistExpander.cancel();
				// Stopping runs onDestroy, which again cancels any loader or expander that is
				// still pending or running.
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
