/*
 * Runs the radio screen: it shows a playlist of stations in a RecyclerView, drives playback
 * through a bound AudioService, and offers per-track actions such as track info, sharing, setting
 * a ringtone and cache downloads. The playlist either comes from the Radio192019_PlaylistManager
 * service, which loads or expands it and reports back through broadcasts to
 * PlaylistManagerReceiver, or is built from resource arrays in onCreate. The activity's playlist
 * field and the service's playlist are kept in step so that both can share one object. onStart
 * binds the player and registers the receivers, and onStop undoes all of it. Player broadcasts
 * then update the title, elapsed time and play/pause buttons.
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
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.app.AlertDialog;
import android.support.v4.view.MenuItemCompat;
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

import net.mivorio.dev622020.app687577.AudioService.PlaybackState;
import net.mivorio.dev622020.app687577.CacheItem.CacheState;
import net.mivorio.dev622020.app687577.Playlist.AdvanceReason;
import net.mivorio.dev622020.app687577.Playlist.ExpandMode;
import net.mivorio.dev622020.app687577.Playlist.PlaylistExpander;
import net.mivorio.dev622020.app687577.Playlist.RepeatMode;
import net.mivorio.dev622020.app687577.Playlist.ShuffleMode;

/**
 * Implements the three listener interfaces so the activity itself can be passed as the click
 * handler of the control buttons and as the track-click and context-menu handler of
 * PlaylistAdapter (see refreshList).
 */
public class Radio192019 extends MivorioActivity implements View.OnClickListener,
		PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * Track info dialog text. updateTrackInfo fills these fields, onPrepareDialog reads them, and
	 * onSaveInstanceState and onCreate carry them across recreation under matching keys.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Vertical scroll offset of the dialog's ScrollView. It is saved on recreation so the
	 * description reopens at the same place, and reset to 0 whenever a new lookup result is shown.
	 */
	int trackInfoScrollY;
	/**
	 * Last text passed to setTrackTitle. Stop and now-playing handling compare it with the
	 * no_track string to decide whether to blank the title.
	 */
	private String statusText;

    /**
     * Shared by every instance, and used only by isParentReachable.
     */
    private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();
    private static boolean defaultEnabled = true;

    /**
     * Set true when the framework asks for a retained instance across a configuration change, and
     * cleared again in onPause.
     */
    private boolean retainingInstance;

    /**
     * Builds the share text for one item. A null item, or an item with no title and no uri, gives
     * an empty inner text. Without a title the uri alone is used. With a title, any non-empty
     * artist, album and year are added in brackets, and a shareable uri is appended after a space.
     * Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)". The result
     * is always wrapped in the listening_to format string.
     */
    private String getListeningToText(AudioItem audioItem) {
    	String title;
    	if (audioItem != null) {
	    	title = audioItem.title;
	    	if (title != null && title.length() > 0){
	    		String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

	    		// Brackets are added only when at least one of artist, album or year is non-empty.
	    		// The parts present are joined with ", " in the fixed order artist, album, year,
	    		// so a missing part leaves no empty separator.
	    		if (hasArtist || hasAlbum || hasYear) {
	    			String info = title + " (";
					if (hasArtist) {
						info += artist;
						if (hasAlbum) {
							info += ", " + album;
							if (hasYear) {
								info += ", " + year;
							}
						}
						else if (hasYear) {
							info += ", " + year;
						}
					}
					else if (hasAlbum) {
						info += album;
						if (hasYear) {
							info += ", " + year;
						}
					}
					else if (hasYear) {
						info += year;
					}

		    		info += ")";
		    		title = info;
	    		}

	    		// The uri is added after the optional metadata, so the shared text reads as title,
	    		// details, then link.
	    		if (audioItem.hasShareableUri()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += audioItem.uri;
	    		}
	    	}
	    	else {
	    		// Falls back to the raw uri when the item has no title, so a station entry still
	    		// yields something to share.
	    		String uri = audioItem.uri;
	    		if (uri != null && uri.length() > 0) {
	    			title = audioItem.uri;
	    		}
	    		else {
	    			title = "";
	    		}
	    	}
    	}
    	else {
    		title = "";
    	}

    	return getString(R.string.listening_to, title);
    }

	/**
	 * Default control tint until applyToolbarColor reads the theme or receives a color from
	 * onToolbarSwatchReady.
	 */
	private int themeColor = 0xdfffffff;
	private int themeTextColor = themeColor;
	/**
	 * Last non-sentinel background color from onToolbarSwatchReady. It is painted behind the music
	 * controls.
	 */
	private int toolbarColor;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Remembers a refresh-animation request made before the options menu existed.
	 * onCreateOptionsMenu replays it once refreshItem is found. It is kept in the saved instance
	 * state.
	 */
	private boolean startProgressWhenReady;
	/**
	 * True only for an expandable playlist. While false, onCreateOptionsMenu removes the refresh
	 * item.
	 */
	private boolean needRefreshAction;
    /**
     * Menu item whose action view is expanded and collapsed to show refresh progress. It is null
     * when there is no menu yet or no refresh action.
     */
    private MenuItem refreshItem;
    private Playlist playlist;
    /**
     * When true, the next refreshList or player connection starts track 0 and clears the flag.
     * onCreate resets it to false.
     */
    private boolean autoPlayPending;

    /**
     * Background reconciliation of cache entries with the playlist. onStop cancels it and drops
     * the reference.
     */
    private CacheCheckTask cacheCheckTask;
    private CacheLoader cacheLoader;

    /**
     * Reconciles the cache service's records with the playlist on a worker thread and returns a
     * Boolean telling whether anything changed. The activity field must be set before execute(),
     * because doInBackground reads the playlist and services through it. When the result is true
     * and the task was not cancelled, onPostExecute refreshes every row on the UI thread.
     */
    final class CacheCheckTask extends AsyncTask {
        Radio192019 activity;

        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground always returns a Boolean, so this cast holds. The cancellation check
            // makes a task cancelled by onStop skip the list refresh.
            Boolean b = (Boolean) result;
            if (!isCancelled()) {
                if (b && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            // Set by any step that alters a cache entry, so the UI is redrawn only when something
            // changed.
            boolean dataSetChanged = false;

            // Does nothing without both a playlist and the cache service, and then returns false.
            if (activity.playlist != null && activity.audioCacheService != null) {
                // When the cache is disabled, the file-existence check is skipped and currentPath
                // stays false. Every completed entry is then marked not completed. For example,
                // with the cache turned off, three completed items all lose their completed mark.
                boolean deleteInvalid = CachePreferences.isCacheEnabled();
                boolean autoDownloadQueued = CachePreferences.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // The current track counts only when the service is playing this playlist.
                    // Otherwise AudioItem.empty() is compared, so no row of this list is matched
                    // as another playlist's track.
                    boolean playingCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem playerItem = playingCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int totalCount = activity.playlist.size();
                    for (int i = 0; i < totalCount; i++) {
                        // Checked once per item so that cancel(true) from onStop ends a long scan
                        // early instead of finishing all items.
                        if (isCancelled()) break;

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean itemIsCurrentTrack = item.isSameAs(playerItem);

                            // Check to see if media has been deleted.
                            if (activity.audioCacheService.contains(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A completed entry whose cached file no longer exists is reset,
                                // so the row no longer shows it as downloaded.
                                if (cacheItem.completed) {
                                    boolean currentPath = false;
                                    if (deleteInvalid) {
                                        currentPath = activity.cachedFileExists(uri);
                                    }

                                    if (!currentPath) {
                                        activity.audioCacheService.setCompleted(uri, false);
                                        dataSetChanged = true;
                                    }
                                }

                                // Update status
                                CacheState status = cacheItem.state;
                                // With auto-download on, a queued item is downloaded now, with the
                                // same arguments as the quiet download menu action. Live streams
                                // are never downloaded.
                                if (autoDownloadQueued && status == CacheState.QUEUED) {
                                    if (item.isDownloadable()) {
										if (!item.source.isLiveStream()) {
											activity.audioCacheService.download(item.uri, false, false);
										}
                                    }
                                }
								else if (status == CacheState.PLAYING || status == CacheState.STREAMING) {
									// A row still marked PLAYING or STREAMING, while it is not the
									// service's current track of this playlist, is reset to
									// STOPPED so that only one row shows as active.
									if (!playingCurrentPlaylist || !itemIsCurrentTrack) {
										activity.audioCacheService.setStatus(uri, CacheState.STOPPED);
										dataSetChanged = true;
									}
								}
                            }

							// The current track's status follows the player: STREAMING or PLAYING
							// while playing, depending on isStreaming, and PAUSED while paused.
							// This runs whether or not the cache held an entry for the uri.
							if (playingCurrentPlaylist && itemIsCurrentTrack) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setStatus(uri, CacheState.STREAMING);
										dataSetChanged = true;
									}
									else {
										activity.audioCacheService.setStatus(uri, CacheState.PLAYING);
										dataSetChanged = true;
									}
								}
								else if (activity.audioService.isPaused()) {
									// Paused
									activity.audioCacheService.setStatus(uri, CacheState.PAUSED);
									dataSetChanged = true;
								}
							}
                        }
                    }
                }
                else {
                    // Service not yet started. Just clean up deleted files, if applicable.
                    int totalCount = activity.playlist.size();
                    // Without a bound player there is no current track, so only entries whose
                    // files have vanished are reset.
                    for (int i = 0; i < totalCount; i++) {
                        if (isCancelled()) break;

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;

                            // Check to see if media has been deleted.
                            if (activity.audioCacheService.contains(uri)
                                    && activity.audioCacheService.getItem(uri).completed) {
                                boolean currentPath = false;
                                if (deleteInvalid) {
                                    currentPath = activity.cachedFileExists(uri);
                                }

                                if (!currentPath) {
                                    activity.audioCacheService.setCompleted(uri, false);
                                    dataSetChanged = true;
                                }
                            }
                        }
                    }
                }
            }
            return dataSetChanged;
        }
    }

	/**
	 * False for a null or empty uri or an unbound cache service. Otherwise it checks the file at
	 * the path the cache service reports for the uri.
	 */
	private boolean cachedFileExists(String uri) {
		return audioCacheService != null && uri != null && uri.length() > 0
				&& new File(audioCacheService.getPath(uri)).exists();
	}

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void setContentView() {
 		// Called by the base activity to supply the layout. It must provide the music_controls
 		// stub, the recycler and the contentAdLayout that onCreate looks up.
 		setContentView(R.layout.audio_main);
   }

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
	}

	int themeId = -1;

	boolean showingTrackInfo;

	/**
	 * Passing 0xffffffff means the color is read from the toolbar theme attribute. If that
	 * attribute is missing, the previous themeColor is kept. Any other value is used as given. The
	 * chosen color then tints the play, pause and stop icons with SRC_IN, replacing their own
	 * colors, and colors the title and elapsed-time text. Views not yet inflated are skipped.
	 */
	private void applyToolbarColor(int themeColorArg) {
		if (themeColorArg == 0xffffffff) {
			int toolbarThemeAttributeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (toolbarThemeAttributeId != 0) {
				themeColor = ThemeUtils.getColor(ThemeUtils.getThemeStyle(this, toolbarThemeAttributeId));
			}
		}
		else {
			themeColor = themeColorArg;
		}

		themeTextColor = themeColor;
		// The text color is derived from the toolbar theme's accent, with themeColor passed as the
		// second argument, and stays equal to themeColor when the attribute is absent.
		int toolbarThemeAttributeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (toolbarThemeAttributeId != 0) {
			themeTextColor = ThemeUtils.getAccentColor(ThemeUtils.getThemeStyle(this, toolbarThemeAttributeId), themeColor);
		}

		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(themeColor);
		}

		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(themeColor);
		}

		imageView = (ImageView) findViewById(R.id.stop);
		if (imageView != null) {
			imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Share is pinned to the toolbar with its icon when shareActionEnabled is set, and removed
	 * otherwise. The refresh item is kept only for expandable playlists. A refresh requested
	 * before the menu existed is started here. The base class gets the final say through its own
	 * overload.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.radio_list_options_menu, menu);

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

		// Captures refreshItem now, because start and stop of the refresh animation need it and
		// have no other way to reach the menu.
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		}
		else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	/**
	 * Expands the refresh item's action view as the progress indicator. Before the menu exists, it
	 * only sets startProgressWhenReady so onCreateOptionsMenu can start it later.
	 */
	private void startRefreshAnimation() {
		if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
		}
		else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * Collapses the indicator if the item exists and always clears the deferred flag, so a menu
	 * created later does not start a stale animation.
	 */
	private void stopRefreshAnimation() {
		if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Hands the playlist to the manager through its static setCurrentPlaylist before starting the
	 * SAVE action. That order matters, because the intent carries only the file name and not the
	 * playlist.
	 */
	private void savePlaylistState() {
		// Save state
		Intent intent = new Intent("net.mivorio.dev622020.app687577.Radio192019.PlaylistManager.action.SAVE", null,
				this, Radio192019_PlaylistManager.class);
		intent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Radio192019_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
	}

	/**
	 * Stores the first fully visible row, or 0 when none is fully visible, together with the
	 * playlist's playback state name and current index, in this activity's private preferences.
	 * refreshList reads listIndex back to restore the scroll. commit() writes synchronously, so
	 * the values are on disk before the activity goes further into pause. Nothing is written
	 * without a layout manager.
	 */
	private void saveListState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor preferencesEditor = preferences.edit();
                if (preferencesEditor != null) {
                    preferencesEditor.putInt("listIndex", index);

					if (playlist != null) {
						preferencesEditor.putString("playerState", playlist.playbackState.name());
						preferencesEditor.putInt("currentTrack", playlist.getCurrentIndex());
					}

                    preferencesEditor.commit();
                }
            }
        }
	}

	/**
	 * Stages a playlist built with the current shuffle mode and repeat OFF as the manager's
	 * current playlist, then asks the manager to expand it from the four resource arrays and save
	 * afterwards. The result comes back as PLAYLIST_EXPANDED or an ERROR broadcast, and both stop
	 * the refresh animation started here.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("net.mivorio.dev622020.app687577.Radio192019.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio192019_PlaylistManager.class);
		PlaylistExpander expander = new PlaylistExpander(this);
		expander.path = "Radio192019/radio_playlist_687577_622020_192019";
		expander.expandMode = ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = RepeatMode.OFF;
		expander.ownerClassName = getClass().getName();
		Radio192019_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.FILES_RES_ID", R.array.Radio192019_track_files);
		intent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio192019_track_titles);
		intent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio192019_track_descriptions);
		intent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio192019_track_types);
		intent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		startRefreshAnimation();
	}

	/**
	 * Asks the manager to load the saved playlist file, rejecting a copy older than
	 * maxAgeMillisecs. A PLAYLIST_NOT_LOADED reply makes the receiver fall back to expandPlaylist.
	 * onCreate passes 0 while track info is pending or shown.
	 */
	private void loadPlaylist(long maxAgeMillisecs) {
		Intent intent = new Intent("net.mivorio.dev622020.app687577.Radio192019.PlaylistManager.action.LOAD", null,
				this, Radio192019_PlaylistManager.class);
		intent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		startService(intent);
	}

	/**
	 * Creates the PlaylistAdapter on the first call and afterwards only swaps its playlist, so the
	 * adapter and its listeners stay the same. It then restores the saved scroll position. The
	 * adapter receives the activity three times, as context and as both listener interfaces. Does
	 * nothing until onCreate has set recyclerView.
	 */
	private void refreshList() {
		if (recyclerView != null) {
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter == null) {
				adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio192019);
				recyclerView.setAdapter(adapter);
			}
			else {
				PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
				if (playlistAdapter != null) {
					playlistAdapter.setPlaylist(playlist);
				}
			}

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                int index = preferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }

			// Autoplay starts track 0 only when the player is stopped, or paused on a different
			// playlist. A pause on this same playlist is left alone, so the user's paused track is
			// not restarted.
			if (autoPlayPending && playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				boolean same = playlist.isSamePlaylist(servicePlaylist);

				if (audioService.isStopped() || (audioService.isPaused() && !same)) {
					playTrack(0);
				}

				autoPlayPending = false;
			}
		}
	}

	/**
	 * Falls back in order: the activity's playlist, then the service's mode, then SEQUENTIAL.
	 * Expanded or built playlists get this value, so a refresh keeps the user's shuffle choice.
	 */
	private ShuffleMode getShuffleMode() {
		ShuffleMode shuffleMode = null;
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			}
			else {
				shuffleMode = ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * The current playlist's mode, or OFF while there is none. Loaded and expanded playlists are
	 * given this value.
	 */
	private RepeatMode getRepeatMode() {
		return playlist != null ? playlist.repeatMode : RepeatMode.OFF;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Gives "radio_event", the lowercased activity type joined with "_event".
	 */
	private static String getEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	private boolean playlistExpandable;

	/**
	 * Negative positions are ignored. Any other position is passed to playTrack, which does
	 * nothing without a bound service.
	 */
	@Override
	public void onTrackClick(int position) {
		if (position >= 0) {
			playTrack(position);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Each entry's group id names the action and its item id carries the row position, which
	 * onContextItemSelected decodes. Nothing is added for an invalid index. The header falls back
	 * to a generic title when the row has no item. The ringtone entry also needs a device with a
	 * phone type other than NONE.
	 */
	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int position) {
		if (playlist != null) {
			if (playlist.isValidIndex(position)) {
				AudioItem item = playlist.getItem(position);
				if (item != null) {
					menu.setHeaderTitle(item.title);
					menu.add(AUDIO_TYPE_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
				}
				else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				if (ringtoneEnabled && hasCellularService()) {
					menu.add(AUDIO_TYPE_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
				}
				if (notificationEnabled) {
					menu.add(AUDIO_TYPE_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
				}
				if (alarmEnabled) {
					menu.add(AUDIO_TYPE_ALARM,	position, 0, R.string.audio_context_menu_alarm_sound);
				}
				if (shareEnabled) {
					menu.add(AUDIO_TYPE_SHARE, position, 0, R.string.audio_context_menu_share);
				}
			}
		}
	}

    /**
     * Context-menu group ids. The ringtone, notification and alarm values double as permission
     * request codes in setRingtoneWithPermission, so they must stay distinct from
     * REQUEST_CODE_WRITE_SETTINGS.
     */
    private static final int AUDIO_TYPE_RINGTONE = 1;
    private static final int AUDIO_TYPE_NOTIFICATION = 2;
    private static final int AUDIO_TYPE_ALARM = 3;
	private static final int AUDIO_TYPE_SHARE = 4;
    private static final int AUDIO_TYPE_TRACK_INFO = 6;
	private static final int AUDIO_TYPE_DOWNLOAD = 11;
	private static final int AUDIO_TYPE_DOWNLOAD_QUIET = 12;
	private static final int AUDIO_TYPE_CANCEL_DOWNLOAD = 13;
	private static final int ACTION_PLAY = 14;
	private static final int ACTION_PLAY_AFTER_SELECTED = 15;
	private static final int ACTION_PAUSE_NOW = 16;
	private static final int ACTION_STOP_NOW = 17;
	private static final int AUDIO_TYPE_CANCEL_DOWNLOAD_AND_REMOVE = 18;
	private static final int AUDIO_TYPE_DELETE_DOWNLOADED_FILE = 19;

	/**
	 * Written into audioService.playerType and sent as EXTRA_PLAYER_TYPE whenever this screen
	 * starts or takes over playback.
	 */
	private static final int PLAYER_TYPE_RADIO = 3;
	/**
	 * 86400000 ms is 24 hours, the maximum age of a saved playlist file that loadPlaylist accepts.
	 */
	private static final long MAX_PLAYLIST_AGE_MILLISECONDS = 86400000L;
	private static final String PLAYLIST_FILENAME = "Radio192019_playlist.json";

	/**
	 * The item id is the row position stored by onCreateTrackContextMenu, and the group id selects
	 * the action. An id of -1 or an unknown group is passed to the base class.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem aItem) {
		boolean handled = true;

		int index = aItem.getItemId();
		if (index != -1) {
			switch (aItem.getGroupId()) {
            // Only records the item and opens progress dialog 3. onPrepareDialog then starts the
            // actual lookup from pendingItem, so the lookup also restarts after recreation.
            case AUDIO_TYPE_TRACK_INFO:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null) {
                        item.source.isLiveStream();
						pendingItem = item;
                        showDialog(3);
                    }
                }
                break;
			// Sends plain text through ACTION_SEND. If the built text is empty, the theme's
			// display name is used inside the listening_to format instead.
			case AUDIO_TYPE_SHARE:
				if (shareEnabled) {
					Intent intent = null;

					if (playlist != null) {
						AudioItem item = playlist.getItem(index);
						if (item != null) {
							String text = getListeningToText(item);
							if (text.length() == 0) {
								text = getString(R.string.listening_to, ThemeColors.getDisplayName(this, themeId));
							}

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, text);
						}
						else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			// Ringtone, notification and alarm share one path: WRITE_SETTINGS access first, then
			// the storage permission in setRingtoneWithPermission. A missing WRITE_SETTINGS grant
			// routes through the system settings screen, and onActivityResult resumes.
			case AUDIO_TYPE_RINGTONE:
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(AUDIO_TYPE_RINGTONE, index);
					}
					else {
						requestWriteSettingsPermission(AUDIO_TYPE_RINGTONE, index);
					}
				}
				break;
			case AUDIO_TYPE_NOTIFICATION:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(AUDIO_TYPE_NOTIFICATION, index);
					}
					else {
						requestWriteSettingsPermission(AUDIO_TYPE_NOTIFICATION, index);
					}
				}
				break;
			case AUDIO_TYPE_ALARM:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(AUDIO_TYPE_ALARM, index);
					}
					else {
						requestWriteSettingsPermission(AUDIO_TYPE_ALARM, index);
					}
				}
				break;
			case ACTION_PLAY:
				playTrack(index);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			// Stop and pause act only when the chosen row is the service's current track in this
			// same playlist, so a menu on another row cannot stop unrelated playback.
			case ACTION_STOP_NOW:
				if (audioService != null && playlist != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					if (playlist.isSamePlaylist(servicePlaylist) && playlist.isCurrentIndex(index)) {
						audioService.playerType = PLAYER_TYPE_RADIO;
						audioService.setAutoPlay(false);
						Intent intent = new Intent (audioService.getStopAction(), null,
								this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			case ACTION_PLAY_AFTER_SELECTED:
				playTrack(index);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			case ACTION_PAUSE_NOW:
				if (audioService != null && playlist != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					if (playlist.isSamePlaylist(servicePlaylist) && playlist.isCurrentIndex(index)) {
						audioService.playerType = PLAYER_TYPE_RADIO;
						audioService.setAutoPlay(false);
						Intent intent = new Intent (audioService.getPauseAction(), null,
								this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			// Deletes through the bound cache service when available, and otherwise through a
			// DELETE intent to AudioCacheService carrying the uri.
			case AUDIO_TYPE_DELETE_DOWNLOADED_FILE:
				if (playlist != null) {
					AudioItem ai = playlist.getItem(index);
					if (ai != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCachedFile(ai.uri);
						}
						else {
							Intent intent =
									new Intent("net.mivorio.dev622020.app687577.AudioCache.action.DELETE", null,
											getApplicationContext(), AudioCacheService.class);
							intent.putExtra("net.mivorio.dev622020.app687577.extra.FROM_URI", ai.uri);
							startService(intent);
						}
					}
				}
				break;
			// For the track now playing from this playlist, the player position is reset and the
			// cache progress set to 0. For any other row, only the progress is set to 0, which
			// lets the cache drop queued entries. This branch reads recyclerView's adapter and so
			// requires onCreate to have run.
			case AUDIO_TYPE_CANCEL_DOWNLOAD_AND_REMOVE:
				if (audioService != null && playlist != null) {
					boolean success = false;
					Playlist currentPlaylist = audioService.getPlaylist();
					if (playlist.isSamePlaylist(currentPlaylist) && playlist.isCurrentIndex(index)) {
						audioService.playerType = PLAYER_TYPE_RADIO;
						audioService.setAutoPlay(false);
						audioService.resetPosition();
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(index), 0);
						}
						success = true;
					}
					else if (audioCacheService != null) {
						// If the playlist is not currently playing, notify
						//  the cache it's ok to remove any queued entries
						audioCacheService.setProgress(playlist.getUri(index), 0);
						success = true;
					}
					if (success) {
						RecyclerView.Adapter adapter2 = recyclerView.getAdapter();
						if (adapter2 != null) {
							adapter2.notifyDataSetChanged();
						}
					}
				}
				break;
			case AUDIO_TYPE_CANCEL_DOWNLOAD:
				if (playlist != null && audioCacheService != null) {
					AudioItem ai = playlist.getItem(index);
					if (ai != null) {
						audioCacheService.cancelDownload(ai.uri);
					}
				}
				break;
			// The third download argument matches the AUTOPLAY extra of the intent fallback: true
			// here, false in the quiet variant. Undownloadable items and live streams are skipped
			// in both variants.
			case AUDIO_TYPE_DOWNLOAD:
				if (playlist != null) {
					AudioItem ai = playlist.getItem(index);
					if (ai != null && ai.isDownloadable() && !ai.source.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(ai.uri, false, true);
						}
						else {
							Intent intent =
									new Intent("net.mivorio.dev622020.app687577.AudioCache.action.DOWNLOAD", null,
											getApplicationContext(), AudioCacheService.class);
							intent.putExtra("net.mivorio.dev622020.app687577.extra.FROM_URI", ai.uri);
							intent.putExtra("net.mivorio.dev622020.app687577.extra.AUTOPLAY", true);
							startService(intent);
						}

						getEventName();
						getActivityTitleForAnalytics();
					}
				}
				break;
			case AUDIO_TYPE_DOWNLOAD_QUIET:
				if (playlist != null) {
					AudioItem ai = playlist.getItem(index);
					if (ai != null && ai.isDownloadable() && !ai.source.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(ai.uri, false, false);
						}
						else {
							Intent intent =
									new Intent("net.mivorio.dev622020.app687577.AudioCache.action.DOWNLOAD", null,
											getApplicationContext(), AudioCacheService.class);
							intent.putExtra("net.mivorio.dev622020.app687577.extra.FROM_URI", ai.uri);
							intent.putExtra("net.mivorio.dev622020.app687577.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
			default:
				handled = false;
				break;
			}
		}
		else {
			handled = false;
		}

        // Only unhandled items reach the base class, so the activity's own groups never fall
        // through to it.
        if (handled) {
            return true;
        }
        else {
		    return super.onContextItemSelected(aItem);
        }
	}

	/**
	 * Both buttons share one listener, which tells them apart by the button code. Back or
	 * outside-tap cancellation goes to cancelListener.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener buttonClickListener,
			DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, buttonClickListener).setNegativeButton(android.R.string.cancel, buttonClickListener)
				.setOnCancelListener(cancelListener).create().show();
	}

    /**
     * Records the request type and row so an asynchronous permission or settings result can finish
     * the job. Without storage permission it shows a rationale dialog or requests directly, using
     * ringtoneType as the request code, and onRequestPermissionsResult maps that back. With
     * permission it maps the menu type to the RingtoneManager type and clears the pending values.
     */
    private void setRingtoneWithPermission(int ringtoneType, int index) {
        pendingRequestCode = ringtoneType;
        pendingTrackIndex = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            boolean shouldShow = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (shouldShow) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener buttonClickListener =
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int button) {
                                // -1 is DialogInterface.BUTTON_POSITIVE and -2 is BUTTON_NEGATIVE.
                                // Only the positive button goes on to the permission request.
                                // Every other outcome forgets the pending action.
                                switch (button) {
                                default:
                                    pendingRequestCode = -1;
                                    pendingTrackIndex = -1;
                                    break;

                                case -2:
                                    pendingRequestCode = -1;
                                    pendingTrackIndex = -1;
                                    break;

                                case -1:
                                    ActivityCompat.requestPermissions(Radio192019.this,
                                            new String[]{
                                                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                                            },
                                            pendingRequestCode);
                                    break;
                                }
                            }
                        };
                DialogInterface.OnCancelListener cancelListener =
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        };
                showPermissionDialog(message, buttonClickListener, cancelListener);
            }
            else {
                ActivityCompat.requestPermissions(this,
                        new String[] {
                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                        },
                        ringtoneType);
            }
        }
        else {
            switch(ringtoneType) {
            default:
                break;

            case AUDIO_TYPE_RINGTONE:
                setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                break;

            case AUDIO_TYPE_NOTIFICATION:
                setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case AUDIO_TYPE_ALARM:
                setRingtone(index, RingtoneManager.TYPE_ALARM);
                break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

	/**
	 * Explains the need for WRITE_SETTINGS. On OK it opens the system screen for this package. The
	 * outcome returns to onActivityResult under REQUEST_CODE_WRITE_SETTINGS, which uses the
	 * pending values stored here to continue.
	 */
	private void requestWriteSettingsPermission(int ringtoneType, int index) {
        pendingRequestCode = ringtoneType;
        pendingTrackIndex = index;

        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener buttonClickListener =
                new DialogInterface.OnClickListener() {
			        @Override
			        public final void onClick(DialogInterface dialog, int button) {
				        switch (button) {
				        default:
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;

                        case -2:
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;

				        case -1:
					        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					        intent.setData(Uri.parse("package:net.mivorio.dev622020.app687577"));
					        startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
					        break;
				        }
			        }
		        };
        DialogInterface.OnCancelListener cancelListener =
                new DialogInterface.OnCancelListener() {
			        @Override
			        public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
			        }
		        };
        showPermissionDialog(message, buttonClickListener, cancelListener);
    }

	/**
	 * Below API 23 (M) there is no runtime grant for WRITE_SETTINGS, so it is treated as allowed.
	 */
	private boolean canWriteSettings() {
		boolean result = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		}
		return result;
	}

	/**
	 * After the settings screen it checks the grant itself instead of using resultCode. When
	 * granted, it re-enters setRingtoneWithPermission, which still checks storage permission. When
	 * refused, the pending action is dropped. The base class always receives the result too.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUEST_CODE_WRITE_SETTINGS:
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
				}
			}
			else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * The request code is the AUDIO_TYPE passed when asking. Only the first grant result is
	 * checked. The pending values are cleared after every result, including request codes this
	 * activity did not issue.
	 */
	@Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
        case AUDIO_TYPE_RINGTONE:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;

        case AUDIO_TYPE_NOTIFICATION:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;

        case AUDIO_TYPE_ALARM:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;

        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

	/**
	 * Needs mounted external storage and a valid playlist row. Live streams are refused. A
	 * ringtone is refused on a device without telephony, while notification and alarm sounds are
	 * allowed. Otherwise SetRingtoneService gets the item, the playlist folder and the
	 * RingtoneManager type. Each failure gives a toast naming the sound type.
	 */
	private void setRingtone(int index, int ringtoneType) {
    	if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
    		if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }

                if (item != null) {
					if (item.source.isLiveStream()) {
						String description = getString(R.string.unable_to_set_live_stream, getTypeName(ringtoneType));
						Toast.makeText(this, description, Toast.LENGTH_LONG).show();
					}
					else if (hasCellularService() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("net.mivorio.dev622020.app687577.SetRingtoneService.AUDIO_ITEM",
								item);
						intent.putExtra("net.mivorio.dev622020.app687577.SetRingtoneService.AUDIO_FOLDER",
								playlist.folder);
						intent.putExtra("net.mivorio.dev622020.app687577.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
					else {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
										Toast.LENGTH_LONG).show();
					}
                }
                else {
                	Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
    		}
    		else {
    			Toast.makeText(this, R.string.error_no_playlist,
    							Toast.LENGTH_LONG).show();
    		}
    	}
    	else {
    		String description = getString(R.string.unable_to_set_no_external_storage, getTypeName(ringtoneType));
    		Toast.makeText(this, description, Toast.LENGTH_LONG).show();
    	}
    }

    /**
     * Only the three RingtoneManager types are accepted. Any other value throws, and both callers
     * here pass only those three.
     */
    private String getTypeName(int ringtoneType) {
    	switch (ringtoneType) {
    	case RingtoneManager.TYPE_ALARM:
    		return getString(R.string.alarm_sound);
    	case RingtoneManager.TYPE_NOTIFICATION:
    		return getString(R.string.notification_sound);
    	case RingtoneManager.TYPE_RINGTONE:
    		return getString(R.string.ringtone);
    	default:
    		throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    	}
    }

	/**
	 * Reports true when no TelephonyManager is available, so only a device reporting
	 * PHONE_TYPE_NONE counts as lacking cellular service.
	 */
	private boolean hasCellularService() {
		boolean result = true;
		TelephonyManager telephonyManager =
				(TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null) {
			result = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		}
		return result;
	}

	/**
	 * Views cached on first lookup. onStop clears seekBar and trackTitleView so they are looked up
	 * again after restart.
	 */
	private SeekBar seekBar;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private TextView currentTimeView;

	// Toggles the elapsed time text on and off while playback is paused
	private RepeatingTask blinkTask = new RepeatingTask(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				// Each run applies the current flag and then flips it, so successive runs
				// alternate visible and invisible.
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	private void startBlinking() {
		if (blinkTask != null) {
			blinkTask.start();
		}
	}

	/**
	 * Leaves the elapsed time visible after stopping, so a blink that ended mid-cycle does not
	 * leave it hidden. Does nothing until currentTimeView has been looked up.
	 */
	private void stopBlinking() {
		if (blinkTask != null && currentTimeView != null) {
			blinkTask.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void resetProgress() {
		// Update position text
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * Records statusText even when the view is missing, so the text survives into the saved state.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
        if (trackTitleView == null) {
        	trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
        	trackTitleView.setText(text);
		}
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
	 * Exactly one of play and pause is visible. Pause shows only when playing is true and the
	 * service is on this playlist. Playback of another playlist shows the play button here.
	 */
	private void updateControls(boolean playing) {
		boolean displayPlayButton;
		boolean displayPauseButton;
		if (playing && isPlayingCurrentPlaylist()) {
			displayPlayButton = false;
			displayPauseButton = true;
		}
		else {
			displayPlayButton = true;
			displayPauseButton = false;
		}
        // Update buttons
        if (playButton == null) {
        	playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
        	if (displayPlayButton) {
        		playButton.setVisibility(View.VISIBLE);
        	}
        	else {
        		playButton.setVisibility(View.GONE);
        	}
        }

        if (pauseButton == null) {
        	pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
        	if (displayPauseButton) {
        		pauseButton.setVisibility(View.VISIBLE);
        	}
        	else {
        		pauseButton.setVisibility(View.GONE);
        	}
        }
	}

	/**
	 * Sets the playlist's current index first, then reads the row from the adapter, so
	 * recyclerView must already exist. It needs a bound service: the service is given this
	 * playlist and a play intent with TRACK_INDEX. trackTitleView is nulled so updateNowPlaying
	 * fetches the new title. If not yet bound, it binds with flag 1 (BIND_AUTO_CREATE).
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = PLAYER_TYPE_RADIO;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("net.mivorio.dev622020.app687577.extra.TRACK_INDEX", index);
			startService(intent);
			trackTitleView = null;
			if (!playerBound) {
				bindRequested = true;
				bindService(intent, playerConnection, 1);
			}
			else {
				updateNowPlaying();
			}
		}
	}

    /**
     * Inflates the radio controls into their stub, wires the buttons and list, restores saved
     * state, and then picks the playlist source. When the manager is idle, an expandable playlist
     * is loaded and any other is built synchronously from resources. When a manager operation is
     * already running, its broadcast will supply the playlist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Radio192019_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			// NO_ID keeps whatever id the radio_controls root declares instead of giving it the
			// stub's id.
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
        }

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

		// Resolved once. onContextItemSelected and onOptionsItemSelected use it for the fallback
		// share text.
		if (themeId == -1) {
			themeId = ThemeColors.getThemeId(this);
		}

		boolean trackInfoRequested = false;

        if (savedInstanceState != null) {
 			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A lookup in flight or an open dialog means track info must survive the reload, which
			// changes the maximum age passed to loadPlaylist below.
			trackInfoRequested = pendingItem != null || showingTrackInfo;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		autoPlayPending = false;

		// Skips starting a new load while the manager is still loading or expanding, for example
		// after a rotation. Its pending broadcast will deliver the playlist to
		// PlaylistManagerReceiver.
		if (!Radio192019_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio192019_track_types,
					R.array.Radio192019_track_files);

			if (playlistExpandable) {
				needRefreshAction = true;
                // Example: with no track info involved, a saved file up to 24 hours old is
                // accepted. With a track info dialog being restored, maxAge is 0.
                loadPlaylist(!showingTrackInfo && !trackInfoRequested ? MAX_PLAYLIST_AGE_MILLISECONDS : 0L);
			}
			else {
				// A non-expandable playlist is built directly from the four resource arrays, with
				// the same settings as expandPlaylist, and shown at once without the manager.
				PlaylistExpander expander = new PlaylistExpander(this);
				expander.path = "Radio192019/radio_playlist_687577_622020_192019";
				expander = expander.withResources(this,
						R.array.Radio192019_track_files,
						R.array.Radio192019_track_titles,
						R.array.Radio192019_track_descriptions,
						R.array.Radio192019_track_types);
				expander.expandMode = ExpandMode.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = RepeatMode.OFF;
				expander.ownerClassName = getClass().getName();
				playlist = expander.build();

				refreshList();
			}
		}
		else {
			// On a fresh start the flags are computed here. After recreation they were already
			// restored from the bundle.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio192019_track_types,
						R.array.Radio192019_track_files);
			}

			// Resumes the refresh indicator for an expansion that outlived the previous instance.
			if (Radio192019_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
			}
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, adLayout);

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// The sentinel value makes applyToolbarColor read the tint from the toolbar theme.
		applyToolbarColor(0xffffffff);
    }

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio192019_activity_title);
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
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
			// Prefers the service's now-playing text, except the no_track placeholder, and appends
			// the current item's shareable uri. Without a track in the service it describes the
			// playlist's current item. An empty result falls back to the theme display name.
			case R.id.share:
				String listeningTo = "";
				if (audioService != null && audioService.hasTrack()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						listeningTo = getString(R.string.listening_to, title);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.hasShareableUri()) {
						if (listeningTo.length() > 0) {
							listeningTo += " ";
						}
						listeningTo += audioItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem audioItem = playlist.getCurrentItem();
					listeningTo = getListeningToText(audioItem);
				}

				if (listeningTo.length() == 0) {
					listeningTo = getString(R.string.listening_to, ThemeColors.getDisplayName(this, themeId));
				}
				Intent sendIntent = new Intent();
				sendIntent.setAction(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
				startActivity(sendIntent);
				handled = true;
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			// Saves the scroll position before expanding, because the adapter gets a new playlist
			// and refreshList restores the position from preferences.
			case R.id.refresh:
				saveListState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			// Always answers with a toast.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

	/**
	 * Sets the mode on both the activity's playlist and the service's playlist, which may be the
	 * same object after onServiceConnected. It is stored as PLAYLIST_MODE in the shared
	 * AudioActivity preferences. The toast appears only for a non-empty message, so the menu path
	 * stays silent.
	 */
	private void setShuffleMode(ShuffleMode shuffleMode, String message) {
		if (playlist != null) playlist.shuffleMode = shuffleMode;
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
		}

		// Store preference
		SharedPreferences preferences = getSharedPreferences("net.mivorio.dev622020.app687577.AudioActivity", Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * The service receives the mode through its own setter rather than a field, and the choice is
	 * stored as REPEAT_MODE in the same preferences file.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) playlist.repeatMode = repeatMode;

		// Store preference
		SharedPreferences preferences = getSharedPreferences("net.mivorio.dev622020.app687577.AudioActivity", Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

    /**
     * Translates player broadcasts into UI changes. Every broadcast is ignored unless the service
     * is playing this activity's playlist, so another screen's playback does not touch these
     * controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

			if (isPlayingCurrentPlaylist()) {
				if (BROADCAST_STATE_CHANGED.equals(action)) {
					String playerState = intent.getStringExtra(EXTRA_STATE);
					intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);

					// The state extra must hold a PlaybackState constant name, because
					// Enum.valueOf throws for null or an unknown name.
					switch (PlaybackState.valueOf(playerState)) {
					// Preparing shows the new title and the pause button, and resets the position
					// display to 0:00 while the stream starts.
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
					case Stopped:
						resetProgress();
						updateControls(false);
						stopBlinking();

						// A stop blanks the title unless it already shows the no_track text.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						updateNowPlaying();
						updateControls(true);
						stopBlinking();
						break;
					// Paused shows the play button and blinks the elapsed time.
					case Paused:
						updateControls(false);
						startBlinking();
						break;
					default:
						break;
					}

					// Rows show per-track status, so every state change redraws the whole list.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else if (BROADCAST_POSITION_CHANGED.equals(action)) {
					// The time text follows the position even before the seek bar has been looked
					// up.
					if (seekBar != null) {
						int seekPosition = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);
						seekBar.setProgress(seekPosition);
			        	setCurrentTimeText(TimeFormatter.format(seekPosition));
					}
					else {
						int seekPosition = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);
			        	setCurrentTimeText(TimeFormatter.format(seekPosition));
					}
				}
				else if (BROADCAST_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
					// Empty text becomes the no_track string. While the player is stopped, any
					// other text is blanked unless the title already shows no_track.
					String nowPlayingText = intent.getStringExtra(EXTRA_NOW_PLAYING_TEXT);
					if (nowPlayingText == null || nowPlayingText.length() == 0) {
						nowPlayingText = getString(R.string.no_track);
					}
					else if (audioService != null && audioService.getState() == PlaybackState.Stopped
							&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
						nowPlayingText = "";
					}
					setTrackTitle(nowPlayingText);
				}
				else if (!BROADCAST_TRACK_CHANGED.equals(action) && BROADCAST_ERROR.equals(action)) {
					String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
					if (errorMessage != null) {
						setTrackTitle(errorMessage);
					}
				}
			}
		}
    }

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Hands a freshly loaded or expanded playlist to the service without interrupting it. If the
	 * service holds a playlist that is not the same playlist, it is left untouched. Otherwise the
	 * playing track's index is carried over: the old index is kept if it still points at the
	 * service's current item, else the item is searched in the new list, then its uri. Example:
	 * the current item sits at index 3 in the old list and 5 in the new one, so the new list gets
	 * index 5. A service without a playlist simply receives the new one.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist oldPlaylist = audioService.getPlaylist();
			if (oldPlaylist != null) {
				Playlist.prepare();
				if (!oldPlaylist.equals(playlist)) {
					if (!oldPlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}

					// Smooth transition
					int playingTrackIndex = oldPlaylist.getCurrentIndex();
					if (playingTrackIndex == -1 || !AudioItem.areSame(oldPlaylist.getItem(playingTrackIndex),
							audioService.getCurrentItem())) {
						AudioItem playingTrack = audioService.getCurrentItem();
						if (playingTrack != null) {
							// Try to use the item
							playingTrackIndex = newPlaylist.indexOf(playingTrack);
							if (playingTrackIndex == -1) {
								// Try to use URI
								playingTrackIndex = newPlaylist.indexOfUri(playingTrack.uri);
							}
						}
						else {
							playingTrackIndex = -1;
						}
					}

					// An index that is not found (-1) leaves the new playlist's current index as
					// it was.
					if (newPlaylist.isValidIndex(playingTrackIndex)) {
						newPlaylist.setCurrentIndex(playingTrackIndex);
					}
				}
				// Copies the live player state so the adapter shows the right status for the
				// carried-over track.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = PLAYER_TYPE_RADIO;
		}
	}

	/**
	 * Receives the manager's results. The playlist itself arrives through
	 * Radio192019_PlaylistManager.getCurrentPlaylist() rather than in the intent. Loaded and
	 * expanded lists inherit the previous repeat and shuffle modes and are synced into the service
	 * before the list is redrawn.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (BROADCAST_PLAYLIST_LOADED.equals(action)) {
				// Computed before the playlist field is replaced, because afterwards the
				// comparison would be made against the new list. It is also true when the service
				// has no playlist yet.
				boolean playingCurrentPlaylist = audioService != null && (audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSamePlaylist(playlist));
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();

				Playlist newPlaylist = Radio192019_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// If the service is playing this playlist, keep it playing
					syncServicePlaylist(playlist);

					refreshList();
					// A loaded list is written back so the saved file and current index stay in
					// step. The expanded case skips this because the expand request already asked
					// the manager to save.
					savePlaylistState();

					if (playingCurrentPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = PLAYER_TYPE_RADIO;
					}
					updateNowPlaying();
					if (audioService != null && isPlayingCurrentPlaylist() &&
							audioService.getState() == PlaybackState.Paused) {
						startBlinking();
					}
				}
			}
			else if (BROADCAST_PLAYLIST_NOT_LOADED.equals(action)) {
                // A missing or too old file triggers a fresh expansion, which starts the refresh
                // animation.
                expandPlaylist();
			}
			else if (BROADCAST_PLAYLIST_EXPANDED.equals(action)) {
				boolean playingCurrentPlaylist = audioService != null && (audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSamePlaylist(playlist));
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();

				Playlist newPlaylist = Radio192019_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// If the service is playing this playlist, keep it playing
					syncServicePlaylist(playlist);

					refreshList();

					if (playingCurrentPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = PLAYER_TYPE_RADIO;
					}
				}
                // Stops the indicator even if the manager supplied no playlist, so the animation
                // cannot spin forever.
                stopRefreshAnimation();
			}
			else if (!BROADCAST_PLAYLIST_SAVED.equals(action) && BROADCAST_PLAYLIST_ERROR.equals(action)) {
                // Only ERROR_EXPANDING stops the indicator. Other error statuses and
                // PLAYLIST_SAVED change nothing.
                String statusString = intent.getStringExtra(EXTRA_STATUS);
                if (statusString != null) {
					PlaylistStatus status =
							PlaylistStatus.valueOf(statusString);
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
	 * Created and registered in onStart, unregistered and nulled in onStop. A null value therefore
	 * means not registered.
	 */
	private SetRingtoneReceiver ringtoneReceiver;
	private AudioServiceReceiver audioReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!RINGTONE_SET_ACTION.equals(action)) {
				ERROR_ACTION.equals(action);
			}
		}
	}

	/**
	 * On connect it takes the service from the binder, refreshes the now-playing display, and
	 * resumes blinking if this playlist is paused. A non-empty service playlist that is the same
	 * playlist is adopted, so both sides share one object. An empty or absent one is replaced by
	 * the activity's list. A different non-empty playlist is left alone.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceRef.get();
			playerBound = true;
			updateNowPlaying();
			if (audioService != null && isPlayingCurrentPlaylist()
					&& audioService.getState() == PlaybackState.Paused) {
				startBlinking();
			}

			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.playerType = PLAYER_TYPE_RADIO;
						audioService.setAutoPlay(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else {
					audioService.setPlaylist(playlist);
					audioService.playerType = PLAYER_TYPE_RADIO;
					audioService.setAutoPlay(false);
				}

				if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// Only playerBound is cleared. audioService keeps its reference until onDestroy.
			playerBound = false;
		}
    };

	/**
	 * bindRequested covers the gap between bindService and onServiceConnected, so onStart and
	 * playTrack do not bind twice. onStop unbinds when either flag is set.
	 */
	private boolean playerBound = false;
	private boolean cacheBound;
	private boolean bindRequested = false;

	/**
	 * Updates the seek bar and elapsed time from the service and reposts itself every 1000 ms only
	 * while the service is playing. A position of -1 means none is known, and the display shows
	 * 0:00. updateNowPlaying starts the chain and onStop removes it from currentTimeView.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int seekPosition = audioService.getPosition();
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormatter.format(seekPosition));
					}
					else {
						seekBar.setProgress(seekPosition);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else {
					int seekPosition = audioService.getPosition();
					if (seekPosition != -1) {
						setCurrentTimeText(TimeFormatter.format(seekPosition));
					}
					else {
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						currentTimeView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	private boolean blinkVisible = false;
	/**
	 * Created with the activity, so posted work runs on the thread that created it. showTrackInfo
	 * and the track-info error paths use it to reach that thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * Screen rotation captured in onCreate, or -1 when no display was available.
	 */
	private int displayRotation = -1;

	/**
	 * On connect it keeps the cache service and queues this screen's cache file. A disconnect also
	 * drops cacheLoader.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder)service;
			audioCacheService = (AudioCacheService) binder.serviceRef.get();

			cacheBound = true;
			audioCacheService.queueFile("Radio192019_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			cacheLoader = null;
		}
	};

	/**
	 * Controls the per-track share entry, separate from shareActionEnabled, which controls the
	 * toolbar share button.
	 */
	private boolean shareEnabled = true;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private boolean shareActionEnabled = true;

    /**
     * Item whose info lookup is in progress. It is saved as GettingTrackInfo, so a recreated
     * activity that reopens dialog 3 restarts the lookup for it.
     */
    AudioItem pendingItem;
    /**
     * The running info lookup. It is cancelled when the progress dialog is cancelled and in
     * onDestroy.
     */
    Cancellable trackInfoTask;
    /**
     * Uri of a stream whose lookup is recorded as bad. Such a stream is shown without Shoutcast
     * data. volatile makes writes from other threads visible here.
     */
    volatile String lastBadHtml;
	private Toast toast = null;

	@Override
	protected boolean getHandleCustomWindowColor() { return false; }

	/**
	 * Reuses a single Toast, so rapid toggles replace the previous message instead of queueing
	 * several.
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
	 * Saves the scroll and playback position on every pause, so refreshList can restore them
	 * later.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		saveListState();

		retainingInstance = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

	/**
	 * On return from the background, an expandable playlist is refreshed according to the
	 * manager's status: EXPANDED re-expands, and SAVED reloads with the 24-hour limit.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.refresh();

			PlaylistStatus status = Radio192019_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(MAX_PLAYLIST_AGE_MILLISECONDS);
			}
		}
	}

	/**
	 * The keys written here must match those read in onCreate. The dialog scroll is captured only
	 * while the dialog is open.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onUserLeaveHint() {
	}

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

	@Override
	protected boolean isParentReachable() {
		return activityHelper.isReachable(this, "material");
	}

	/**
	 * Binds to AudioService with the START action and the radio player type unless already bound
	 * or pending. Receivers are registered only when their field is null, so a second onStart
	 * without onStop does not register twice.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		// Read on each start, because the default play mode is a preference that can change while
		// the activity is stopped.
		playerType = PodcastPreferences.getDefaultPlayMode(this);

		if (!playerBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent("net.mivorio.dev622020.app687577.audio.action.START", null,
					this, AudioService.class);
			intent.putExtra(EXTRA_PLAYER_TYPE, PLAYER_TYPE_RADIO);
			bindService(intent, playerConnection, 1);
		}

		if (audioReceiver == null) {
			IntentFilter stateFilter =
					new IntentFilter(BROADCAST_STATE_CHANGED);
			stateFilter.addAction(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
			stateFilter.addAction(BROADCAST_POSITION_CHANGED);
			stateFilter.addAction(BROADCAST_TRACK_CHANGED);
			stateFilter.addAction(BROADCAST_ERROR);
			stateFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				registerReceiver(audioReceiver, stateFilter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter ringtoneFilter =
					new IntentFilter(RINGTONE_SET_ACTION);
			ringtoneFilter.addAction(ERROR_ACTION);
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, ringtoneFilter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter playlistFilter =
					new IntentFilter(BROADCAST_PLAYLIST_LOADED);
			playlistFilter.addAction(BROADCAST_PLAYLIST_NOT_LOADED);
			playlistFilter.addAction(BROADCAST_PLAYLIST_SAVED);
			playlistFilter.addAction(BROADCAST_PLAYLIST_EXPANDED);
			playlistFilter.addAction(BROADCAST_PLAYLIST_ERROR);
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, playlistFilter);
			}
		}

        updateNowPlaying();
	}

	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;

	/**
	 * Writes the playlist unless the manager is already saving or expanding. It then cancels the
	 * cache check, unbinds the player, and unregisters all three receivers. It clears cached views
	 * and stops the blinking and progress updates, leaving the time visible, and collapses the
	 * refresh indicator.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable && !Radio192019_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylistState();
		}

		if (cacheCheckTask != null) {
			cacheCheckTask.cancel(true);
			cacheCheckTask = null;
		}

		if (playerBound || bindRequested) {
			unbindService(playerConnection);
			playerBound = false;
			bindRequested = false;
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

        trackTitleView = null;
        seekBar = null;

		// onServiceConnected starts the blink again after the rebind in onStart.
		if (blinkTask != null) {
			blinkTask.stop();
		}
		if (currentTimeView != null) {
			currentTimeView.removeCallbacks(progressUpdater);
			currentTimeView.setVisibility(View.VISIBLE);
		}

        stopRefreshAnimation();
	}

	/**
	 * Cancels an unfinished info lookup and drops references that could point at this finished
	 * activity.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingItem = null;
        audioService = null;
	}

	/**
	 * With these false, the context menu omits the ringtone, notification and alarm entries, and
	 * their handlers do nothing.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;

	private static final String RINGTONE_SET_ACTION =
		"net.mivorio.dev622020.app687577.SetRingtoneService.RINGTONE_SET";
	/**
	 * Request code for the system WRITE_SETTINGS screen. It must differ from the AUDIO_TYPE values
	 * that serve as permission request codes.
	 */
	private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

	protected static final String ERROR_ACTION =
		"net.mivorio.dev622020.app687577.SetRingtoneService.ERROR";

	private PlayerType playerType = PlayerType.STREAM;

	private View trackInfoView;

	/**
	 * False for a null uri. A stream uri equal to lastBadHtml also gives false, and that stream is
	 * shown without a Shoutcast lookup.
	 */
	private boolean isNotLastBadHtml(String uri) {
		return uri != null && !uri.equals(lastBadHtml);
	}

	/** Ends the pending lookup (the track-info helpers call it once its result is in). */
	void hideRefreshProgress() {
		trackInfoTask = null;
		pendingItem = null;
	}

	/** The dialog about to be shown starts at its top. */
	void describeTrack() {
		// Resets the scroll so a newly described track opens at the top of the dialog.
		trackInfoScrollY = 0;
	}

	/** Nothing more to prepare before the dialog is shown. */
	void updatePlayButtons() {
	}

	/**
	 * With real Shoutcast data, compared by identity against ShoutcastInfo.empty(), a non-empty
	 * song title goes below the item title after a blank line, and the stats block lists online or
	 * offline status, listeners, peak, maximum and bitrate. Example: title "Station", song "Tune"
	 * gives "Station", a blank line, then "Tune". Artist, album and year are always cleared, so
	 * onPrepareDialog hides those sections for radio items.
	 */
	private void updateTrackInfo(AudioItem item, ShoutcastInfo shoutcast) {
		if (shoutcast != null && shoutcast != ShoutcastInfo.empty()) {
			String separator = System.getProperty("line.separator");
			if (shoutcast.getSongTitle().length() > 0) {
				trackInfoTitle = item.title + separator + separator + shoutcast.getSongTitle();
			}
			else {
				trackInfoTitle = item.title;
			}
			trackInfoShoutcast = new StringBuilder()
					.append(shoutcast.status != 0
							? getString(R.string.metadata_status_online)
							: getString(R.string.metadata_status_offline))
					.append(separator)
					.append(getString(R.string.metadata_current_listeners,
							shoutcast.currentListeners, shoutcast.uniqueListeners)).append(separator)
					.append(getString(R.string.metadata_peak_listeners, shoutcast.peakListeners)).append(separator)
					.append(getString(R.string.metadata_max_listeners, shoutcast.maxListeners)).append(separator)
					.append(getString(R.string.metadata_bitrate, shoutcast.bitrate)).toString();
		}
		else {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Clears the lookup fields at once, so cancelling progress dialog 3 no longer cancels a
	 * finished task. The dialog switch is then posted to the handler: dialog 3 is removed, the
	 * text filled in, and info dialog 2 shown from the top.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcast) {
		trackInfoTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);
					updateTrackInfo(item, shoutcast);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNotLastBadHtml(item.uri);
				}
			});
		}
	}

    /**
     * Dialog 2 inflates a new info view on each creation and keeps it in trackInfoView, where
     * onPrepareDialog and onSaveInstanceState read it. OK and cancel both clear showingTrackInfo,
     * so the dialog is not restored after recreation. Dialog 3 is the indeterminate progress shown
     * during a lookup.
     */
    @Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialogObj = null;
		switch (id) {
		case 2: /* Track info dialog */ {
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
	    	Dialog dialog = new AlertDialog.Builder(this)
					.setCancelable(true)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface aDialog, int aButtonId) {
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
					    @Override
					    public final void onCancel(DialogInterface aDialog) {
					    	showingTrackInfo = false;
			            }
					})
					.create();
	    	dialogObj = dialog;
		} /* End Track info dialog */
		break;
		case 3: /* Downloading track info dialog */ {
			ProgressDialog download = new ProgressDialog(this);
			download.setMessage(getString(R.string.getting_track_info));
			download.setIndeterminate(true);
			download.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					// Cancelling the progress dialog stops the running lookup and removes the
					// dialog, so the next showDialog(3) creates it anew and onPrepareDialog starts
					// a new lookup.
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingItem = null;
						removeDialog(3);
					}
				}
			});
	    	dialogObj = download;
		} /* End Downloading track info dialog */
		break;
		default: {
			dialogObj = super.onCreateDialog(id);
		}
		break;
		}
		return dialogObj;
	}

	/**
	 * Dialog 2 shows each section only when its text is non-empty, hiding the heading, divider
	 * line and text together. A missing title shows track_has_no_title. The saved scroll is
	 * restored only when a description is present, posted so it runs after layout.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case 2: /* Track info dialog */
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleView != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleView.setText(trackInfoTitle);
					}
					else {
						titleView.setText(getString(R.string.track_has_no_title));
					}
				}

				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				TextView metadataView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (metadataView != null) {
						metadataView.setText(trackInfoArtist);
						metadataView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (metadataView != null) {
						metadataView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				metadataView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (metadataView != null) {
						metadataView.setText(trackInfoAlbum);
						metadataView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (metadataView != null) {
						metadataView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				metadataView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (metadataView != null) {
						metadataView.setText(trackInfoYear);
						metadataView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (metadataView != null) {
						metadataView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				metadataView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (metadataView != null) {
						metadataView.setText(trackInfoShoutcast);
						metadataView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (metadataView != null) {
						metadataView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				metadataView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (metadataView != null) {
						metadataView.setText(trackInfoDescription);
						metadataView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posting delays the scroll until the description has been laid out,
							// otherwise scrollTo would be clamped to the old content height.
							scrollView.post(
									new Runnable()  {
										@Override
										public void run() {
											scrollView.scrollTo(0, trackInfoScrollY);
										}
									});
						}
					}
				}
				else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (metadataView != null) {
						metadataView.setVisibility(View.GONE);
					}
				}
			}
			break;
		case 3:
			// Runs every time dialog 3 is shown, including after recreation with pendingItem
			// restored, and starts the fetch. Streams use the Shoutcast task unless their URI is
			// lastBadHtml. Files use the asset or remote task. Without a pendingItem a toast says the
			// info cannot be got.
			final AudioItem item = pendingItem;
			if (item != null) {
				if (item.source.isLiveStream()) {
					if (isNotLastBadHtml(item.uri)) {
                        pendingItem = item;
                        ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(new Radio192019_ShoutcastInfoCallback(this, item));
                        trackInfoTask = shoutcastTask;
						shoutcastTask.execute(item.uri);
					}
					else {
                        showTrackInfo(item, ShoutcastInfo.empty());
					}
				}
				else {
                    pendingItem = item;
                    Radio192019_TrackInfoCallback infoCallback = new Radio192019_TrackInfoCallback(this, item);
                    if (item.isAsset()) {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(infoCallback);
                        trackInfoTask = assetTask;
                        try {
                            String fileName = item.uri;
                            // Asset paths are folder-relative. Example: folder "f" and uri "a.mp3"
                            // open "f/a.mp3". An empty or null folder uses the uri alone.
                            String folder = playlist != null ? playlist.folder : null;
                            String fullPath = fileName;
                            if (folder != null && !"".equals(folder)) {
                                fullPath = folder + "/" + fileName;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(fullPath);
                            assetTask.execute(afd);
                        }
                        catch (IOException ioe) {
                            // A missing asset clears the lookup state and posts
                            // TrackInfoRefreshTask for the item instead of starting the task.
                            ioe.printStackTrace();
                            trackInfoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new TrackInfoRefreshTask(this, item));
                            }
                        }
                    }
                    else {
                        RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(infoCallback);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(item.uri);
                    }
                }
			}
			else if (handler != null) {
				handler.post(new Radio192019_TrackInfoErrorTask(this));
			}
			break;
		}
	}

    /**
     * Acts only when the service is playing this playlist. The title is fetched only when
     * trackTitleView is null, which happens after onStop or playTrack. While playing, the progress
     * updater is removed before being reposted, so only one one-second chain runs.
     */
    private void updateNowPlaying() {
        if (audioService != null) {
            boolean currentPlaylist = isPlayingCurrentPlaylist();

            if (currentPlaylist) {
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

                    if (audioService.isPlaying()) {
                        if (currentTimeView != null) {
                            currentTimeView.removeCallbacks(progressUpdater);
                            currentTimeView.postDelayed(progressUpdater, 1000);
                        }
                    }
                }
                else {
                    setCurrentTimeText("0:00");
                }

                updateControls(audioService.isPlaying());
            }
        }
    }

	/**
	 * Player broadcast actions and extras. AudioServiceReceiver and its IntentFilter match on
	 * these exact strings.
	 */
	private static final String BROADCAST_ERROR =
			"net.mivorio.dev622020.app687577.broadcast.ERROR";
	private static final String EXTRA_ERROR_MESSAGE =
			"net.mivorio.dev622020.app687577.extra.ERROR_MESSAGE";
	private static final String BROADCAST_STATE_CHANGED =
			"net.mivorio.dev622020.app687577.broadcast.STATE_CHANGED";
    private static final String EXTRA_STATE =
			"net.mivorio.dev622020.app687577.extra.STATE";
	private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED =
			"net.mivorio.dev622020.app687577.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String EXTRA_NOW_PLAYING_TEXT =
			"net.mivorio.dev622020.app687577.extra.NOW_PLAYING_TEXT";
	private static final String BROADCAST_TRACK_CHANGED =
			"net.mivorio.dev622020.app687577.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED =
			"net.mivorio.dev622020.app687577.broadcast.POSITION_CHANGED";
    private static final String EXTRA_SEEK_POSITION =
			"net.mivorio.dev622020.app687577.extra.SEEK_POSITION";

    private static final String EXTRA_PLAYER_TYPE =
			"net.mivorio.dev622020.app687577.extra.PLAYER_TYPE";

    /**
     * Playlist manager results handled by PlaylistManagerReceiver. EXTRA_STATUS carries a
     * PlaylistStatus name on errors.
     */
    private static final String BROADCAST_PLAYLIST_LOADED =
			"net.mivorio.dev622020.app687577.Radio192019.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
			"net.mivorio.dev622020.app687577.Radio192019.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED =
			"net.mivorio.dev622020.app687577.Radio192019.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
			"net.mivorio.dev622020.app687577.Radio192019.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_ERROR =
			"net.mivorio.dev622020.app687577.Radio192019.PlaylistManager.broadcast.ERROR";
    private static final String EXTRA_STATUS =
			"net.mivorio.dev622020.app687577.PlaylistManager.extra.STATUS";

	/**
	 * Play gives the service this playlist and the playlist's current index, or 0 without a
	 * playlist. Prev and next go through the service when it plays this playlist. Otherwise they
	 * only move the local selection and redraw the rows. Shuffle toggles between SEQUENTIAL and
	 * SHUFFLE. Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF, and each change is confirmed
	 * with a toast.
	 */
	@Override
	public void onClick(View button) {
		if (button != null) {
			switch (button.getId()) {
			case R.id.play:
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = PLAYER_TYPE_RADIO;
					Intent intent = new Intent(audioService.getPlayAction(), null,
							this, audioService.getClass());
					int currentTrack = playlist != null ? playlist.getCurrentIndex() : 0;
					intent.putExtra("net.mivorio.dev622020.app687577.extra.TRACK_INDEX", currentTrack);
					intent.putExtra(EXTRA_PLAYER_TYPE, PLAYER_TYPE_RADIO);
					startService(intent);

					getEventName();
					getActivityTitleForAnalytics();
				}
				break;
			case R.id.pause:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null,
							this, audioService.getClass());
					startService(intent);
				}
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(intent);
				}
				break;
			case R.id.prev:
				if (isPlayingCurrentPlaylist()) {
					Intent intent = new Intent(audioService.getPrevAction(), null,
							this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.next:
				if (isPlayingCurrentPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null,
							this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null) {
					playlist.advance(AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.indicator_shuffle:
				if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
					setShuffleMode(ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				}
				else {
					setShuffleMode(ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
				break;
			case R.id.indicator_repeat:
				RepeatMode repeatMode = playlist != null ? playlist.repeatMode : RepeatMode.OFF;
				switch(repeatMode) {
				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
				break;
			}
		}
	}

	/**
	 * True only when both exist and the service's playlist is the same playlist as this
	 * activity's, as decided by isSamePlaylist. Most UI updates from the player are gated on this.
	 */
	private boolean isPlayingCurrentPlaylist() {
		boolean result = audioService != null && playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist());
		return result;
	}

	/**
	 * A background color other than the 0xffffffff sentinel is kept and painted behind the music
	 * controls. The text color always goes to applyToolbarColor, which treats the same sentinel as
	 * a request to read the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
		if (backgroundColor != 0xffffffff) {
			toolbarColor = backgroundColor;
			LinearLayout controlContainer = (LinearLayout) findViewById(R.id.music_controls);
			if (controlContainer != null) {
				controlContainer.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarColor(textColor);
	}
}
