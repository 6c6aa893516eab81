/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * chosen by the intent action, and reports each outcome as a broadcast carrying the filename,
 * playlist id or status name. The static playlist field is shared state across requests: LOAD
 * replaces it, EXPAND reads it and replaces it with the expanded copy, and SAVE writes it to a
 * file. Every status change is committed to private shared preferences so the static query helpers
 * can read progress from other components. CANCEL is acted on in onStartCommand, on the main
 * thread, so it can reach tasks the worker is still running.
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

public class Radio191993_PlaylistManager extends IntentService
{
	/**
	 * Shared by all instances and the static accessors; replaced only after a successful load or
	 * expansion, or through setCurrentPlaylist.
	 */
	private static Playlist loadedPlaylist = null;
	
	/**
	 * These fields are volatile because the worker thread writes them while onStartCommand and
	 * onDestroy read them on the main thread to cancel work.
	 */
	private volatile Playlist.PlaylistLoader fileTask;
	private volatile Playlist.PlaylistExpander expandTask;
	private volatile boolean cancelled;
	/**
	 * Mirrors the last status written by setStatus; broadcastError and onDestroy read this field
	 * rather than the preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	static Playlist getCurrentPlaylist()
	{
		return loadedPlaylist;
	}
	
	/**
	 * Returns a playlist only when the loader finished without being cancelled or failing and the
	 * file is recent enough; otherwise it returns null. STALE, NOT_FOUND or ERROR_LOADING in the
	 * status says why, but a cancelled or failed loader leaves the status unchanged.
	 */
	private Playlist loadPlaylist(String baseFilename, long maxAge)
	{
		Playlist playlist = null;
		fileTask = new Playlist.PlaylistLoader();
		if (fileTask != null)
		{
			try
			{
				// Taken before the load, so time spent loading does not add to the measured age.
				long now = System.currentTimeMillis();
				fileTask.load(this, baseFilename);
				if (!fileTask.isCancelled() && !fileTask.isFailed())
				{
					long age = now - fileTask.timestamp;
					// A maxAge of zero or less turns the check off, and a negative age (file
					// timestamp after now) counts as stale. With the default 86400000 ms, a file
					// written 25 hours ago has an age of 90000000, which exceeds maxAge, so the
					// result is STALE.
					if (maxAge > 0 && (age < 0 || age > maxAge))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						playlist = fileTask.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			}
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Reads the persisted status, so it reflects the worker's progress even when called from
	 * another component; it returns UNKNOWN if no status has been stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences("net.mivorio.dev622020.app687577.Radio191993.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null)
		{
			if (preferences.contains("STATUS"))
			{
				status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	
	/**
	 * Sends the current status field, so callers must call setStatus before calling this.
	 */
	private void broadcastError(String baseFilename, String playlistId)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("net.mivorio.dev622020.app687577.Radio191993.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.STATUS", status.name());
		if (baseFilename != null)
			broadcastIntent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.FILENAME", baseFilename);
		if (playlistId != null)
			broadcastIntent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		sendBroadcast(broadcastIntent);
	}
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		loadedPlaylist = playlist;
	}
	
	private void savePlaylist(Playlist playlist, String baseFilename)
	{
		// A null playlist or a null or empty filename skips the save and falls through to
		// ERROR_SAVING.
		if (playlist != null && baseFilename != null && !"".equals(baseFilename))
		{
			setStatus(PlaylistStatus.SAVING);
			fileTask = new Playlist.PlaylistLoader(playlist);
			if (fileTask != null)
			{
				try
				{
					fileTask.save(this, baseFilename);
					setStatus(PlaylistStatus.SAVED);
					
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("net.mivorio.dev622020.app687577.Radio191993.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.FILENAME", baseFilename);
					
					sendBroadcast(broadcastIntent);
					// Only a completed save returns here; an IOException drops through to the
					// error status and broadcast below.
					return;
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(baseFilename, null);
	}
	
	/**
	 * commit writes synchronously, so a getStatus call made right after this returns sees the new
	 * value.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		SharedPreferences preferences = getSharedPreferences("net.mivorio.dev622020.app687577.Radio191993.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * These helpers, like getStatus, read the persisted status rather than any running instance.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	public Radio191993_PlaylistManager()
	{
		super("Radio191993_PlaylistManager");
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
	}
	
	@Override
    public void onDestroy()
	{
		// A save in progress is left to finish, while a pending or running load is marked
		// cancelled and a pending or running expansion is cancelled.
		if (status != PlaylistStatus.SAVING)
		{
	        if (fileTask != null)
	        {
	        	if (fileTask.isPending() || fileTask.isRunning())
	        	{
					fileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	        	}
	        }
		}
		
        if (expandTask != null)
        {
        	if (expandTask.isPending() || expandTask.isRunning())
        	{
        		expandTask.cancel();
        	}
        }
        
		super.onDestroy();
    }
    
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if ("net.mivorio.dev622020.app687577.Radio191993.PlaylistManager.action.LOAD".equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
			
				String baseFilename = intent.getStringExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.FILENAME");
				// The default maximum age is one day: 24 × 60 × 60 × 1000 = 86400000 ms.
				long maxAge = intent.getLongExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if (baseFilename != null && !"".equals(baseFilename))
				{
					Playlist playlist = loadPlaylist(baseFilename, maxAge);
					// Cancellation is checked before success, so a playlist that loaded before the
					// cancel arrived is discarded.
					if (cancelled || (fileTask != null && fileTask.isCancelled()) || (expandTask != null && expandTask.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(baseFilename, null);
					}
					else if (playlist != null)
					{
						if (playlist != null)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("net.mivorio.dev622020.app687577.Radio191993.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before the broadcast goes out, so receivers that call
							// getCurrentPlaylist get the new playlist.
							loadedPlaylist = playlist;
							broadcastIntent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.FILENAME", baseFilename);
							sendBroadcast(broadcastIntent);
						}
					}
					else
					{
						// The status is overwritten only if loadPlaylist left it at LOADING, so
						// STALE or NOT_FOUND reach the receiver unchanged.
						if (status == PlaylistStatus.LOADING)
							setStatus(PlaylistStatus.ERROR_LOADING);
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("net.mivorio.dev622020.app687577.Radio191993.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.STATUS", status.name());
						broadcastIntent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.FILENAME", baseFilename);
						
						sendBroadcast(broadcastIntent);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(baseFilename, null);
				}
			}
			else if ("net.mivorio.dev622020.app687577.Radio191993.PlaylistManager.action.EXPAND".equals(action))
			{
				setStatus (PlaylistStatus.EXPANDING);
				
				// Expansion works on the playlist loaded by an earlier LOAD; if none is loaded,
				// the result is ERROR_EXPANDING with no playlist id.
				Playlist playlist = loadedPlaylist;
				if (playlist != null)
				{
					String playlistId = playlist.id;
					int filesResId = intent.getIntExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String baseFilename = intent.getStringExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.FILENAME");
					// An empty filename turns off saving even when it is requested; a null
					// filename passes through, and savePlaylist then reports ERROR_SAVING.
					boolean savePlaylist = ("".equals(baseFilename) ? false :  intent.getBooleanExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
					
					Playlist modifiedPlaylist = null;
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError((String)null, playlist.id);
						return;
					}
					else if (playlist != null)
					{
						Resources resources = getResources();
						if (resources != null)
						{
							expandTask = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (expandTask != null)
							{
								String[] filenames = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								expandTask.creator = playlist.creator;
								expandTask.info = playlist.info;
								expandTask.annotation = playlist.annotation;
								expandTask.image = playlist.image;
	
								// The expander copies the playlist's metadata fields, then builds
								// a new playlist from the four resource arrays.
								Playlist.PlaylistExpander task = expandTask.expand(filenames, titles, descriptions, trackTypes);
								modifiedPlaylist = task.build();
							}
						}
					}
					
					// Cancellation is checked first, so an expansion that finished after a cancel
					// is dropped.
					if (expandTask != null && expandTask.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError((String)null, playlistId);
					}
					else if (modifiedPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						if (modifiedPlaylist != null)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("net.mivorio.dev622020.app687577.Radio191993.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							loadedPlaylist = modifiedPlaylist;
							broadcastIntent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.PLAYLIST_ID", modifiedPlaylist.id);
							sendBroadcast(broadcastIntent);
						}
						
						// Saving runs after the expanded broadcast and sends its own saved or
						// error broadcast.
						if (savePlaylist)
							savePlaylist(modifiedPlaylist, baseFilename);
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError((String)null, playlistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError((String)null, (String)null);
				}
			}
			else if ("net.mivorio.dev622020.app687577.Radio191993.PlaylistManager.action.SAVE".equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(loadedPlaylist, intent.getStringExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.FILENAME"));
			}
			else if ("net.mivorio.dev622020.app687577.Radio191993.PlaylistManager.action.CANCEL".equals(action))
			{
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			// onStartCommand runs on the main thread before the intent is queued, so the cancel
			// reaches tasks the worker is running. The intent is still passed to super, and
			// onHandleIntent ignores it.
			if ("net.mivorio.dev622020.app687577.Radio191993.PlaylistManager.action.CANCEL".equals(action))
			{
				cancelled = true;
				if (fileTask != null)
	        	{
					fileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expandTask != null)
				{
					expandTask.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
