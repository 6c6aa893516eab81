/*
 * Runs playlist load, expand and save requests in order on one worker thread and reports each
 * outcome by broadcast. A load reads a file through Playlist.PlaylistLoader, turns it away as
 * STALE when it is older than a maximum age, and otherwise publishes it in the static
 * loadedPlaylist. An expand rebuilds that playlist from four string-array resources with
 * Playlist.PlaylistExpander and may then save it, while a save writes loadedPlaylist back out
 * through a loader. Statuses go through setStatus, which also persists them so the static helpers
 * can read them from other components. A CANCEL intent takes effect at once on the main thread by
 * flagging the loader and expander that the worker thread checks.
 */
package net.mivorio.dev622020.app687577;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that handles LOAD, EXPAND and SAVE requests one at a time on its worker thread.
 * Results go out as broadcasts with CATEGORY_DEFAULT, and the last status is also kept in
 * SharedPreferences so other components can read it through getStatus.
 */
public class Radio192017_PlaylistManager extends IntentService {

	/**************************************************************************************************************************************************************
	 * Broadcast actions
	 *************************************************************************************************************************************************************/
	public static final String BROADCAST_ERROR			= "net.mivorio.dev622020.app687577.Radio192017.PlaylistManager.broadcast.ERROR";
	/**
	 * Carries only EXTRA_FILENAME, so receivers fetch the playlist itself through
	 * getCurrentPlaylist.
	 */
	public static final String BROADCAST_LOADED			= "net.mivorio.dev622020.app687577.Radio192017.PlaylistManager.broadcast.PLAYLIST_LOADED";
	/**
	 * Carries EXTRA_STATUS, which names why nothing was loaded, plus EXTRA_FILENAME.
	 */
	public static final String BROADCAST_NOT_LOADED		= "net.mivorio.dev622020.app687577.Radio192017.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	/**
	 * Carries EXTRA_PLAYLIST_ID of the expanded playlist, which is already in loadedPlaylist.
	 */
	public static final String BROADCAST_EXPANDED		= "net.mivorio.dev622020.app687577.Radio192017.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_SAVED			= "net.mivorio.dev622020.app687577.Radio192017.PlaylistManager.broadcast.PLAYLIST_SAVED";

	/**************************************************************************************************************************************************************
	 * Intent actions
	 *************************************************************************************************************************************************************/
	private static final String ACTION_LOAD	  = "net.mivorio.dev622020.app687577.Radio192017.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE	  = "net.mivorio.dev622020.app687577.Radio192017.PlaylistManager.action.SAVE";
	private static final String ACTION_EXPAND = "net.mivorio.dev622020.app687577.Radio192017.PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL = "net.mivorio.dev622020.app687577.Radio192017.PlaylistManager.action.CANCEL";

	/**************************************************************************************************************************************************************
	 * Result extras names
	 *************************************************************************************************************************************************************/
	public static final String EXTRA_FILENAME  = "net.mivorio.dev622020.app687577.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_STATUS	   = "net.mivorio.dev622020.app687577.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev622020.app687577.PlaylistManager.extra.PLAYLIST_ID";

	/**************************************************************************************************************************************************************
	 * Input extras names
	 *************************************************************************************************************************************************************/
	private static final String EXTRA_FILES_RES_ID  = "net.mivorio.dev622020.app687577.PlaylistManager.extra.FILES_RES_ID";
	/**
	 * Zero or negative turns off the age check in loadPlaylist.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev622020.app687577.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev622020.app687577.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev622020.app687577.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev622020.app687577.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Read only when the filename extra is not the empty string.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev622020.app687577.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**************************************************************************************************************************************************************
	 * Keys for getting/storing in SharedPreferences
	 *************************************************************************************************************************************************************/
	private static final String PREFERENCES_NAME = "net.mivorio.dev622020.app687577.Radio192017.PlaylistManager";
	/**
	 * Holds PlaylistStatus.name(), which getStatus parses back with valueOf.
	 */
	private static final String PREFERENCE_STATUS = "STATUS";

	/** Default maximum age of a loaded playlist: one day */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;
	
	/**
	 * Volatile because onStartCommand and onDestroy touch these on the main thread while
	 * onHandleIntent replaces them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader	  playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	
	/**
	 * Broadcasts read this copy, while other components read the copy persisted by setStatus.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set on the main thread by a CANCEL intent and checked by the worker after loading and before
	 * expanding.
	 */
	private volatile boolean cancelled;

	/**
	 * Static, so it stays after the service is destroyed and is shared with callers of
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist loadedPlaylist;
	
	public Radio192017_PlaylistManager() {
		super("Radio192017_PlaylistManager");
	}
	
	static Playlist getCurrentPlaylist() {
		return loadedPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	/** Cancel any loading or expanding still in progress */
	@Override
	public void onDestroy() {
		// While saving, playlistLoader is the one built by savePlaylist around the playlist being
		// written, so it is not marked cancelled.
		if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending())) {
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}

		super.onDestroy();
	}

	/** A cancel request stops the loader and the expander, then the service */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		// The super call still queues the intent, so a CANCEL also reaches onHandleIntent, which
		// ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Example: with the default of 86400000 ms, a file stamped 90000000 ms ago is STALE
			// and a NOT_LOADED broadcast follows.
			long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
			if (filename != null && !"".equals(filename)) {
				Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
				// Checked after loading, so even a successful load is thrown away if a cancel came
				// in meanwhile.
				if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) ||
								 (playlistExpander != null && playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				if (playlist != null) {
					Intent loadedIntent = new Intent();
					loadedIntent.setAction(BROADCAST_LOADED);
					loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Set before the broadcast so receivers calling getCurrentPlaylist already get
					// the new playlist.
					loadedPlaylist = playlist;
					loadedIntent.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(loadedIntent);
				}
				else {
					Intent notLoadedIntent = new Intent();
					notLoadedIntent.setAction(BROADCAST_NOT_LOADED);
					notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status gives the reason: STALE, NOT_FOUND or ERROR_LOADING from
					// loadPlaylist, including ERROR_LOADING when the loader reports failure.
					notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
					notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(notLoadedIntent);
				}
			}
			else {
				// A null or empty filename gives ERROR_LOADING, and a null filename is left out of
				// the broadcast.
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			}
		}
		else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist unexpanded = loadedPlaylist;
			if (unexpanded == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String playlistId = unexpanded.id;
			Playlist expanded = null;
			boolean saveAfterExpanding = false;
			// Resource ids default to 0, which names no resource, so callers must pass all four
			// arrays or getStringArray throws Resources.NotFoundException.
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A missing filename is null, which passes this test, so saving is requested and
			// savePlaylist then reports ERROR_SAVING.
			if (!"".equals(filename)) {
				saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			}
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, unexpanded.id);
				return;
			}
			else {
				// The do-while(false) lets each break skip the rest, leaving expanded null so the
				// code below reports ERROR_EXPANDING.
				do {
					Resources resources = getResources(); if (resources == null) break;
					playlistExpander = new Playlist.PlaylistExpander(unexpanded.id, unexpanded.title); if (playlistExpander == null) break;
					
					String[] files = resources.getStringArray(filesResId);
					String[] titles = resources.getStringArray(titlesResId);
					String[] descriptions = resources.getStringArray(descriptionsResId);
					String[] trackTypes = resources.getStringArray(trackTypesResId);
					
					// The metadata is copied so the expanded playlist keeps the creator, info,
					// annotation and image of the one it replaces.
					Playlist.PlaylistExpander expander = playlistExpander;
					expander.creator = unexpanded.creator;
					expander.info = unexpanded.info;
					expander.annotation = unexpanded.annotation;
					expander.image = unexpanded.image;
					expanded = expander.expand(files, titles, descriptions, trackTypes).build();
				} while (false);
			}

			// An early cancel has already returned above; this catches a cancel during expand()
			if (playlistExpander != null && playlistExpander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
			}
			else if (expanded != null) {
				setStatus(PlaylistStatus.EXPANDED);
				Intent expandedIntent = new Intent();
				expandedIntent.setAction(BROADCAST_EXPANDED);
				expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// Replaced before the broadcast, as in the load branch.
				loadedPlaylist = expanded;
				expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
				sendBroadcast(expandedIntent);
				// Runs after the EXPANDED broadcast, so receivers get that first and then a SAVED
				// or ERROR broadcast.
				if (saveAfterExpanding) {
					savePlaylist(expanded, filename);
				}
			}
			else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		}
		else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A null loadedPlaylist or filename makes savePlaylist report ERROR_SAVING.
			savePlaylist(loadedPlaylist, filename);
		}
		else if (ACTION_CANCEL.equals(action)) {
			// Cancelling is handled in onStartCommand
		}
	}

	/** Use a PlaylistLoader to load */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader == null) {
			return playlist;
		}

		try {
			// The time is taken before loading, so how long the load takes does not add to the
			// playlist's age.
			long currentDateInMilliSecs = System.currentTimeMillis();
			playlistLoader.load(Radio192017_PlaylistManager.this, filename);
			// On a cancel the status stays LOADING here, and onHandleIntent then sets
			// CANCELLED_LOADING.
			if (playlistLoader.isCancelled() || playlistLoader.isFailed()) {
				if (playlistLoader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return null;
			}
			
			// Negative elapsed time means a timestamp in the future, which the next test also
			// treats as STALE.
			long elapsedMilliSecs = currentDateInMilliSecs - playlistLoader.timestamp;
			if (maxAgeMilliSecs > 0 && (elapsedMilliSecs < 0 || elapsedMilliSecs > maxAgeMilliSecs)) {
				setStatus(PlaylistStatus.STALE);
			}
			else {
				// Only a fresh playlist is fetched from the loader, so a stale one returns null.
				playlist = playlistLoader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
			}
		}
		catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			
			// Replaces the field, which is why onDestroy checks for SAVING before cancelling it.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null) {
				return;
			}
			
			try {
				playlistLoader.save(Radio192017_PlaylistManager.this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent savedIntent = new Intent();
				savedIntent.setAction(BROADCAST_SAVED);
				savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				savedIntent.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(savedIntent);
				return;
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}

		// Reached on a null playlist, a null or empty filename, or an IOException while writing.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Reads the status field, so callers must call setStatus before this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		// Null extras are left out rather than sent as null values.
		if (filename != null) {
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(errorIntent);
	}
	
	/**
	 * Mode 0 is MODE_PRIVATE.
	 */
	private void setStatus(PlaylistStatus playlistStatus) {
		status = playlistStatus;
		// commit writes synchronously, so getStatus in another component sees the new value once
		// this returns; the blocking falls on the worker thread.
		SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, 0); if (prefs == null) return;
		SharedPreferences.Editor prefsEdit = prefs.edit(); if (prefsEdit == null) return;
		prefsEdit.putString(PREFERENCE_STATUS, playlistStatus.name());
		prefsEdit.commit();
	}

	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, 0); if (prefs == null) return playlistStatus;
		// UNKNOWN comes back until a status has been stored, and only setStatus writes this key,
		// so valueOf gets a valid name.
		String playlistStatusprefs = prefs.contains(PREFERENCE_STATUS) ? prefs.getString(PREFERENCE_STATUS, PlaylistStatus.UNKNOWN.name()) : null;
		return playlistStatusprefs != null ? PlaylistStatus.valueOf(playlistStatusprefs) : playlistStatus;
	}

	/**
	 * These read the persisted status, which stays set after the service stops until the next
	 * setStatus.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}
}
