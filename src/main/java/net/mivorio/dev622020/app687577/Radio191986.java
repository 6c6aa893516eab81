/*
 * Runs a radio-station list screen: it shows a playlist in a RecyclerView, binds to AudioService,
 * forwards play, pause, stop, previous and next to it as intents, and mirrors the service's state
 * broadcasts in the title, the time text and the play/pause controls. The playlist is either built
 * at once from resource arrays or, when expandable, loaded or expanded by
 * Radio191986_PlaylistManager, which hands the result back through its static current playlist
 * together with a broadcast. The playlist field, the bound service and the pending ringtone
 * request pair are shared by most methods, and when the service's playlist matches the local one
 * the two are reconciled so both hold one object. onStart binds and registers the receivers, and
 * onStop saves, unbinds and unregisters them, so the receivers live only between those two calls.
 * Long-press menus drive track-info dialogs, sharing, cache actions and a permission chain for
 * setting ringtones.
 */
package net.mivorio.dev622020.app687577;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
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
import android.view.View.OnClickListener;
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
import net.mivorio.dev622020.app687577.Playlist.AdvanceReason;
import net.mivorio.dev622020.app687577.Playlist.PlaylistExpander;
import net.mivorio.dev622020.app687577.Playlist.RepeatMode;
import net.mivorio.dev622020.app687577.Playlist.ShuffleMode;

/**
 * The adapter reports taps through onTrackClick and long presses through onCreateTrackContextMenu;
 * both get the row's track index, which the context menu later hands back as the menu item id.
 */
public class Radio191986 extends MivorioActivity implements OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {
	private static boolean sEnabled = true;
	/**
	 * Static, so every instance shares one helper; isParentReachable asks it about reachability
	 * under the "material" key.
	 */
	private static MivorioActivity.ActivityHelper navigationHelper = new MivorioActivity.ActivityHelper();
	protected RecyclerView trackList;
	protected LinearLayoutManager layoutManager;
	
	/**
	 * Managed-dialog ids: showDialog with one of these reaches onCreateDialog once and
	 * onPrepareDialog on each show, until removeDialog drops the cached dialog.
	 */
	static final int DIALOG_TRACK_INFO_ID = 2;
	static final int DIALOG_PROGRESS_ID = 3;
	/**
	 * Request code for the system write-settings screen; onActivityResult matches it to resume a
	 * waiting ringtone request.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;
	/**
	 * -1 is the int 0xffffffff, the value setToolbarColors treats as "no color given", so onCreate
	 * ends up with the toolbar theme's color.
	 */
	private static final int PLAYLIST_ACCENT_COLOR = -1;

	/**
	 * Track-info dialog state: the texts are filled by showTrackInfo, read by onPrepareDialog and
	 * carried across recreation by onSaveInstanceState and onCreate; trackInfoView is the dialog's
	 * inflated body.
	 */
	View trackInfoView;
	boolean showingTrackInfo;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The running info lookup, kept so a cancelled progress dialog or onDestroy can cancel it.
	 */
	Cancellable trackInfoTask;
	/**
	 * Item whose info was asked for from the context menu; onPrepareDialog for the progress dialog
	 * starts the lookup for it, and it is cleared once the lookup ends or is cancelled.
	 */
	AudioItem pendingTrackItem;
	/**
	 * Uri that isNewTrackHtml refuses; while it matches a live stream's uri, that stream gets
	 * empty Shoutcast info with no fetch. Volatile, so a write from one thread is seen by others.
	 * Saved under the key "LastBad7Html".
	 */
	volatile String lastBadHtml;
	/**
	 * -1 means not yet resolved; onCreate fills it from ThemeColors, and the share fallback text
	 * uses its display name.
	 */
	int accentIndex = -1;
	/**
	 * Last text passed to setTrackTitle, saved so the title survives recreation.
	 */
	private String statusText;
	/**
	 * playlistExpandable marks a list that comes through the playlist manager; pendingRefresh
	 * makes the next bind or list update start track 0; needRefreshAction keeps the refresh menu
	 * item; startProgressWhenReady remembers a spinner asked for before the menu existed.
	 */
	private boolean playlistExpandable;
	private boolean pendingRefresh;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
	 */
	private boolean retainingInstance;
	private boolean needRefreshAction;
	private boolean startProgressWhenReady;
	private MenuItem refreshMenuItem;
	private TextView trackTitleText;
	private TextView currentTimeText;
	private SeekBar seekBar;

	private Playlist playlist;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Set and cleared through cacheServiceConnection; several cache actions fall back to intents
	 * while audioCacheService is null.
	 */
	private CacheLoader pendingLoader;
	private AudioCacheService audioCacheService;
	private boolean cacheServiceBound;

	private CacheSyncTask cacheSyncTask;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	/**
	 * -1 in both means no ringtone request is waiting. pendingRequestCode holds the media kind (1
	 * ringtone, 2 notification, 3 alarm) and pendingRequestType the track index; the pair survives
	 * the permission dialogs, the permission result and the write-settings screen.
	 */
	private int pendingRequestCode = -1;
	private int pendingRequestType = -1;

	/**
	 * Replaced from PodcastPreferences in each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;

	/**
	 * Alpha 0xdf over white is the starting icon color; setToolbarColors replaces both values.
	 */
	private int iconColor = 0xdfffffff;
	private int tintedIconColor = 0xdfffffff;
	private int toolbarColor;

	/**
	 * bindingStarted is set as soon as bindService is called, serviceBound only once connected;
	 * onStop unbinds when either is set, so a bind still in flight is undone too.
	 */
	private boolean serviceBound = false;
	private boolean bindingStarted = false;

	/**
	 * Display rotation captured in onCreate.
	 */
	private int lastRotation = -1;

	/**
	 * On connect it records the service, refreshes the now-playing views and reconciles playlists:
	 * a service holding the same playlist replaces the local object, and a service with an empty
	 * or missing playlist is given the local one.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder holds a reference to the service; get() may yield null, which the null
			// checks below allow for.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			updateNowPlaying();
			// A service found paused on this playlist gets the blinking time at once instead of
			// waiting for a state broadcast.
			if (null != audioService && isPlayingCurrentPlaylist()) {
				PlaybackState state = audioService.getState();
				if (state == AudioService.PlaybackState.Paused) {
					if (progressAnimator != null) {
						progressAnimator.start();
					}
				}
			}
			if (null != playlist && null != audioService){
				Playlist servicePlaylist = audioService.getPlaylist();
				if (null != servicePlaylist && servicePlaylist.size() != 0){
					if (playlist.isSamePlaylist(servicePlaylist)) {
						// Adopting the service's object makes the index and playback state shown
						// here the ones the service moves; the adapter is pointed at the same
						// object.
						playlist = servicePlaylist;
						// The value 3 is written to playerType wherever the activity hands a
						// playlist to the service, and autoplay is turned off with it.
						int requestedMode = 3;
						audioService.playerType = requestedMode;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
						if (null != adapter) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					int requestedMode = 3;
					audioService.playerType = requestedMode;
					audioService.setAutoPlay(false);
				}
				// A refresh asked for before the service was bound starts the first track now,
				// once.
				if (pendingRefresh) {
					playTrack(0);
					pendingRefresh = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	/**
	 * On connect it stores the cache service, marks it bound and queues the cache data file;
	 * disconnection also drops the pending loader.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheServiceBound = true;
			audioCacheService.queueFile("Radio191986_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			pendingLoader = null;
		}
	};
	
	// Blinks the current time while playback is paused
	private RepeatingTask progressAnimator = new RepeatingTask(new Runnable() {
		// Each tick flips the time's visibility, so the text alternates between shown and hidden
		// while paused.
		public void run() {
			if (null != currentTimeText) {
				if (blinkOn) {
					currentTimeText.setVisibility(View.VISIBLE);
				} else {
					currentTimeText.setVisibility(View.INVISIBLE);
				}
				blinkOn = !blinkOn;
			}
		}
	});

	/**
	 * Starts false, so the first tick after start hides the time.
	 */
	private boolean blinkOn = false;

	/**
	 * Polls the service once a second for the position while it reports playing; once playing
	 * stops no repost is made, so the loop ends by itself. A position of -1 shows "0:00". Without
	 * a seek bar the time view carries the repost.
	 */
	private Runnable progressUpdater = new Runnable() {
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
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					int position = audioService.getPosition();
					if (position != -1) {
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						currentTimeText.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};
	/**
	 * These decide which long-press items onCreateTrackContextMenu adds and which
	 * onContextItemSelected acts on; ringtone, notification and alarm start off, share on.
	 * showShareAction keeps the toolbar share action.
	 */
	private boolean ringtoneMenuEnabled = false;
	private boolean notificationMenuEnabled = false;
	private boolean alarmMenuEnabled = false;
	private boolean shareMenuEnabled = true;
	private boolean showShareAction = true;
	/**
	 * Builds the share text for an item: the title with artist, album and year in parentheses
	 * where present, then a shareable uri after a space. For title "Song", artist "A", no album
	 * and year "1999" the inner text is "Song (A, 1999)". Without a title the uri alone is used,
	 * and a null item gives an empty inner text. The result is wrapped in the listening_to string.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String title = "";
		if (item != null) {
			title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean displayArtist = artist != null && artist.length() > 0;
				boolean displayAlbum = album != null && album.length() > 0;
				boolean displayYear = year != null && year.length() > 0;
				if (displayArtist || displayAlbum || displayYear) {
					title += " (";
					if (displayArtist) {
						title += artist;
						if (displayAlbum) {
							title += ", " + album;
						}
						if (displayYear) {
							title += ", " + year;
						}
					} else if (displayAlbum) {
						title += album;
						if (displayYear) {
							title += ", " + year;
						}
					} else if (displayYear) {
						title += year;
					}
					title += ")";
				}
				// Only a shareable uri is appended; a title-less item goes to the branch below
				// instead.
				if (item.hasShareableUri()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += item.uri;
				}
			} else {
				if (item.uri != null && item.uri.length() > 0) {
					title = item.uri;
				} else {
					title = "";
				}
			}
		}
		return getString(R.string.listening_to, title);
	}
	
	/**
	 * Yields "radio_event".
	 */
	private static String getEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Both buttons share one click listener that switches on which button was pressed; the cancel
	 * listener covers back or a touch outside.
	 */
	private void showPermissionDialog(String permissionMessage,
			android.content.DialogInterface.OnClickListener onButtonClick,
			OnCancelListener onSettingsDialogCancelListener) {
		Dialog permissionDialog = new AlertDialog.Builder(this)
			.setMessage(permissionMessage)
			.setPositiveButton(android.R.string.ok, onButtonClick)
			.setNegativeButton(android.R.string.cancel, onButtonClick)
			.setOnCancelListener(onSettingsDialogCancelListener)
			.create();
		permissionDialog.show();
	}

	/**
	 * Stores the pending pair first so each later step of the permission chain finds it. Without
	 * storage permission it shows a rationale dialog or asks directly, using the media kind (1, 2
	 * or 3) as request code, and returns with the pair still set for onRequestPermissionsResult.
	 * With permission it maps 1, 2 and 3 to ringtone, notification and alarm and then clears the
	 * pair.
	 */
	private void setMediaWithStoragePermission(int mediaType, int trackIndex) {
		pendingRequestCode = mediaType;
		pendingRequestType = trackIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
						showPermissionDialog(getString(R.string.file_save_permission_request),
								new android.content.DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Radio191986.this,
											new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
											pendingRequestCode);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
								// Negative and any other button drop the waiting request.
								default:
									pendingRequestCode = -1;
									pendingRequestType = -1;
									break;
								}
							}
						},
						new OnCancelListener() {
					public void onCancel(DialogInterface unused) {
						pendingRequestCode = -1;
						pendingRequestType = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						mediaType);
			}
			return;
		}
		// A code outside 1 to 3 sets nothing but still clears the pair below.
		switch (mediaType) {
		case 1:
			setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
			break;
		case 2:
			setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
			break;
		case 3:
			setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
			break;
		default:
			break;
		}
		pendingRequestCode = -1;
		pendingRequestType = -1;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		String baseTitle = getString(R.string.Radio191986_activity_title);
		return baseTitle;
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
	public String[] getParentClassNamesArray() {
		// Parent activities come from a string-array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return navigationHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Asks the playlist manager to load the saved JSON list, passing maxAgeMillis through;
	 * onCreate passes 0 while track info is shown or pending and 86400000 (24 × 60 × 60 × 1000 ms,
	 * one day) otherwise. The outcome returns as a broadcast to PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("net.mivorio.dev622020.app687577.Radio191986.PlaylistManager.action.LOAD", null, this, Radio191986_PlaylistManager.class);
		intent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.FILENAME", "Radio191986_playlist.json");
		intent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Applies the mode to the local playlist and to the service's playlist, which may be the same
	 * object, then stores its name under PLAYLIST_MODE; commit writes synchronously. Menu calls
	 * pass null and so show no toast.
	 */
	private void setShuffleMode(ShuffleMode mode, String message) {
		Playlist currentPlaylist = null;
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}
		if (audioService != null) {
			currentPlaylist = audioService.getPlaylist();
		}
		if (currentPlaylist != null) {
			currentPlaylist.shuffleMode = mode;
		}
		SharedPreferences sharedPreferences = getSharedPreferences("net.mivorio.dev622020.app687577.AudioActivity", 0);
		if (sharedPreferences != null) {
			Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Sets the mode on the service and the local playlist, then stores it under REPEAT_MODE in the
	 * same preferences file as the shuffle mode.
	 */
	private void setRepeatMode(RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		SharedPreferences sharedPreferences = getSharedPreferences("net.mivorio.dev622020.app687577.AudioActivity", 0);
		if (sharedPreferences != null) {
			Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * One Toast is reused, so quick toggles replace the text shown instead of queueing several
	 * toasts.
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
	 * Exactly one of play and pause is visible; pause shows only while playing and only when the
	 * service holds this playlist, so playback of another list leaves play shown here. Views are
	 * looked up on first use.
	 */
	private void updatePlayPauseButtons(boolean playing) { 
		boolean showPauseButton = playing && isPlayingCurrentPlaylist();
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPauseButton) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPauseButton) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Builds a playlist from the expander settings, hands it to the manager through its static
	 * current playlist before the EXPAND request starts, and passes the resource array ids to fill
	 * it. The local variable shadows the field: the field changes only when PLAYLIST_EXPANDED
	 * arrives. The spinner started here is hidden by that broadcast, by an ERROR_EXPANDING error
	 * or by onStop.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("net.mivorio.dev622020.app687577.Radio191986.PlaylistManager.action.EXPAND", null,
				getApplicationContext(),
				Radio191986_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio191986/radio_playlist_687577_622020_191986";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = RepeatMode.OFF;
		expander.ownerClassName = getClass().getName();
		Playlist playlist = expander.build();
		Radio191986_PlaylistManager.setCurrentPlaylist(playlist);
		intent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.FILES_RES_ID", R.array.Radio191986_track_files);
		intent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio191986_track_titles);
		intent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio191986_track_descriptions);
		intent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio191986_track_types);
		intent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.FILENAME", "Radio191986_playlist.json");
		intent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshProgress();
	}

	/**
	 * Records the pending pair and, on OK, opens the system screen for granting write-settings
	 * access to this package; onActivityResult with REQUEST_WRITE_SETTINGS picks the pair up
	 * again. Cancel and back clear it.
	 */
	private void requestSettingsPermission(int ringtoneType, int trackIndex) {
		pendingRequestCode = ringtoneType;
		pendingRequestType = trackIndex;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new android.content.DialogInterface.OnClickListener() {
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
					pendingRequestType = -1;
					break;
				}
			}
		},
		new OnCancelListener() {
			public void onCancel(DialogInterface unused) {
				pendingRequestCode = -1;
				pendingRequestType = -1;
			}
		});
	}

	private void setCurrentTimeText(String timeText) {
		if (currentTimeText == null) {
			currentTimeText = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeText != null  ) {
			currentTimeText.setText(timeText);
		}
	}

	/**
	 * 0xffffffff (the -1 passed by onCreate) means no color was given, so the icon color comes
	 * from the toolbar theme; any other value is used as is. If the theme attribute resolves to 0
	 * the previous icon color stays. The color is then applied to the play, pause and stop images
	 * and the title and time texts; tintedIconColor is derived from the theme's accent. Example:
	 * vibrant 0xff336699 from onToolbarSwatchReady paints those five views that color.
	 */
	private void setToolbarColors(int fallbackColor) {
		if (0xffffffff == fallbackColor) {
			int colorTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (colorTheme != 0) {
				iconColor = ThemeUtils.getColor(ThemeUtils.getThemeStyle(this, colorTheme));
			}
		} else {
			iconColor = fallbackColor;
		}
		tintedIconColor = iconColor;
		int colorTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (colorTheme != 0) {
			tintedIconColor = ThemeUtils.getAccentColor(ThemeUtils.getThemeStyle(this, colorTheme), iconColor);
		}
		ImageView playView = (ImageView)findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = (ImageView)findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitleText = (TextView)findViewById(R.id.track_title);
		if (trackTitleText != null) {
			trackTitleText.setTextColor(iconColor);
		}
		TextView currentTimeText = (TextView)findViewById(R.id.time_current);
		if (currentTimeText != null) {
			currentTimeText.setTextColor(iconColor);
		}
		ImageView stopButton = (ImageView)findViewById(R.id.stop);
		if (stopButton != null) {
			stopButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Checks in order: external storage mounted, a playlist, a valid index, an item that is not a
	 * live stream, and a phone for the ringtone type. When all pass, SetRingtoneService gets the
	 * item, the playlist folder and the type; each failed check shows a long toast instead.
	 */
	private void setRingtone(int trackIndex, int ringtoneType) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			AudioItem item = null;
			if (playlist != null) {
				if (playlist.isValidIndex(trackIndex)) {
					item = playlist.getItem(trackIndex);
				}
				if (item != null) {
					if (!item.source.isLiveStream()) {
						// Notification and alarm sounds need no phone; only the ringtone type is
						// refused on devices without one.
						if (hasPhoneService() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("net.mivorio.dev622020.app687577.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("net.mivorio.dev622020.app687577.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("net.mivorio.dev622020.app687577.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(intent);
						} else {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getMediaTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getMediaTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Negative indexes are ignored.
	 */
	@Override
	public void onTrackClick(int trackIndex) {
		if (trackIndex >= 0) {
			playTrack(trackIndex);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * The group id encodes the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share) and
	 * the item id carries the track index, which onContextItemSelected reads back. An invalid
	 * index adds nothing.
	 */
	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int trackIndex) {
		boolean haveTitle = false;
		if (null != playlist &&
				playlist.isValidIndex(trackIndex)) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				// The item's title becomes the header; a null item leaves the fallback header
				// string below.
				menu.setHeaderTitle(item.title);
				menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
				haveTitle = true;
			}
			if (!haveTitle) {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneMenuEnabled && hasPhoneService()) {
				menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled) {
				menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Below API level M write-settings access needs no runtime grant, so it counts as granted.
	 */
	private boolean canWriteSettings() {
		boolean canWriteSettings = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWriteSettings = Settings.System.canWrite(this);
		}
		return canWriteSettings;
	}

	/**
	 * After the settings screen, granted access resumes the waiting request through the
	 * storage-permission step; a refusal drops it. Every request code still reaches super.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUEST_WRITE_SETTINGS:
			if (canWriteSettings() ) {
				if (pendingRequestCode != -1 && pendingRequestType != -1) {
					setMediaWithStoragePermission(pendingRequestCode, pendingRequestType);
				}
			} else {
				pendingRequestCode = -1;
				pendingRequestType = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Play hands the playlist to the service and starts the current index (0 without a playlist).
	 * Previous and next go to the service only when it holds this playlist; otherwise they just
	 * move the local cursor and redraw the rows. Shuffle flips between sequential and shuffle, and
	 * repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, a missing mode counting as OFF.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int viewId = view.getId();
			if (viewId == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					int requestedMode = 3;
					audioService.playerType = requestedMode;
					Intent intent = new Intent(audioService.getPlayAction(),
							null,
							this, audioService.getClass());
					int currentTrackIndex = 0;
					if (playlist != null) {
						currentTrackIndex = playlist.getCurrentIndex();
					}
					intent.putExtra("net.mivorio.dev622020.app687577.extra.TRACK_INDEX", currentTrackIndex);
					intent.putExtra("net.mivorio.dev622020.app687577.extra.PLAYER_TYPE", requestedMode);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (viewId == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(),
							null,
							this, audioService.getClass()));
				}
			} else if (viewId == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(),
							null,
							this, audioService.getClass()));
				}
			} else if (viewId == R.id.prev) {
				if (isPlayingCurrentPlaylist()) {
					startService(new Intent(audioService.getPrevAction(),
							null,
							this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = trackList.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (viewId == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					startService(new Intent(audioService.getNextAction(),
							null,
							this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.advance(AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = trackList.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (viewId == R.id.indicator_shuffle) {
				if (getPlaylistMode() == ShuffleMode.SEQUENTIAL) {
					setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (viewId == R.id.indicator_repeat) {
				RepeatMode currentRepeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : RepeatMode.OFF;
				switch (currentRepeatMode) {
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
			}
		}
	}

	/**
	 * The item id is the track index, and -1 marks an item not built for a track, which goes to
	 * super. Otherwise the group id picks the action, and each known group returns true whether or
	 * not it could act.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean result = false;
		int trackIndex = item.getItemId();
		if (trackIndex == -1) {
			result = super.onContextItemSelected(item);
		} else {
			switch (item.getGroupId()) {
			// Remembers the item and shows the progress dialog; onPrepareDialog for that dialog
			// starts the actual lookup.
			case 6:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						audioItem.source.isLiveStream();
						pendingTrackItem = audioItem;
						showDialog(DIALOG_PROGRESS_ID);
					}
				}
				result = true;
				break;
			case 1:
				if (ringtoneMenuEnabled) {
					// Write-settings access is sought first; the storage step follows here or
					// after the settings screen returns.
					if (canWriteSettings()) {
						setMediaWithStoragePermission(1, trackIndex);
					} else {
						requestSettingsPermission(1, trackIndex);
					}
				}
				result = true;
				break;
			case 2:
				if (notificationMenuEnabled) {
					if (canWriteSettings()) {
						setMediaWithStoragePermission(2, trackIndex);
					} else {
						requestSettingsPermission(2, trackIndex);
					}
				}
				result = true;
				break;
			case 3:
				if (alarmMenuEnabled) {
					if (canWriteSettings()) {
						setMediaWithStoragePermission(3, trackIndex);
					} else {
						requestSettingsPermission(3, trackIndex);
					}
				}
				result = true;
				break;
			case 4:
				if (shareMenuEnabled) {
					// Shares the item's now-playing text as plain text; a missing playlist or item
					// shows a toast and starts nothing.
					Intent intent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null) {
							String text = buildNowPlayingText(audioItem);
							if (text.length() == 0) {
								text = getString(R.string.listening_to, ThemeColors.getDisplayName(this, accentIndex));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, text);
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
				result = true;
				break;
			// Groups 14 and 15 both play the chosen track.
			case 14:
				playTrack(trackIndex);
				getEventName();
				getActivityTitleForAnalytics();
				result = true;
				break;
			case 15:
				playTrack(trackIndex);
				getEventName();
				getActivityTitleForAnalytics();
				result = true;
				break;
			// Pause is sent only when the track is the current one of the playlist the service
			// holds.
			case 16:
				if (audioService != null && playlist != null &&
						playlist.isSamePlaylist(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(trackIndex)) {
					int requestedMode = 3;
					audioService.playerType = requestedMode;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getPauseAction(),
							null,
							this, audioService.getClass()));
				}
				result = true;
				break;
			case 17:
				if (audioService != null && playlist != null) {
					if (playlist.isSamePlaylist(audioService.getPlaylist())) {
						if (playlist.isCurrentIndex(trackIndex)) {
							int requestedMode = 3;
							audioService.playerType = requestedMode;
							audioService.setAutoPlay(false);
							startService(new Intent(audioService.getStopAction(),
									null,
									this, audioService.getClass()));
						}
					}
				}
				result = true;
				break;
			// Resets the service position when the track is current there, and the cached progress
			// whenever the cache service is bound; rows are redrawn if either happened.
			case 18:
				if (audioService != null && playlist != null) {
					boolean handledPlayer = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist())) {
						if (playlist.isCurrentIndex(trackIndex)) {
							int requestedMode = 3;
							audioService.playerType = requestedMode;
							audioService.setAutoPlay(false);
							audioService.resetPosition();
							handledPlayer = true;
						}
					}
					if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
						handledPlayer = true;
					}
					if (handledPlayer) {
						RecyclerView.Adapter adapter = trackList.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				result = true;
				break;
			// Deletes the cached file, directly when the cache service is bound and through a
			// DELETE intent otherwise.
			case 19:
				if (null != playlist) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteFile(audioItem.uri);
						} else {
							Intent intent = new Intent("net.mivorio.dev622020.app687577.AudioCache.action.DELETE",
									null,
									getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra("net.mivorio.dev622020.app687577.extra.FROM_URI", audioItem.uri);
							startService(intent);
						}
					}
				}
				result = true;
				break;
			// Download then play; only downloadable items that are not live streams qualify. The
			// direct call's last argument matches the AUTOPLAY extra of the intent path.
			case 11:
				if (null != playlist) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null &&
							audioItem.isDownloadable() &&
							!audioItem.source.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(audioItem.uri, false, true);
						} else {
							Intent intent = new Intent("net.mivorio.dev622020.app687577.AudioCache.action.DOWNLOAD",
									null,
									getApplicationContext(),
								AudioCacheService.class);
							intent.putExtra("net.mivorio.dev622020.app687577.extra.FROM_URI", audioItem.uri);
// Specify true to play file after download is complete
							intent.putExtra("net.mivorio.dev622020.app687577.extra.AUTOPLAY", true);
							startService(intent);
						}
						getEventName();
						getActivityTitleForAnalytics();
					}
				}
				result = true;
				break;
			// Download only, under the same item rules as group 11.
			case 12:
				if (null != playlist) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null &&
							audioItem.isDownloadable() &&
							!audioItem.source.isLiveStream()) {
						if (audioCacheService != null) {
// Specify false to only download the file, don't play after download is complete
							audioCacheService.download(audioItem.uri, false, false);
						} else {
							Intent intent = new Intent("net.mivorio.dev622020.app687577.AudioCache.action.DOWNLOAD",
									null,
									getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra("net.mivorio.dev622020.app687577.extra.FROM_URI", audioItem.uri);
// Specify false to only download the file, don't play after download is complete
							intent.putExtra("net.mivorio.dev622020.app687577.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				result = true;
				break;
			// Cancelling needs the bound cache service; without it nothing happens.
			case 13:
				if (null != playlist) {
					if (audioCacheService != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.uri);
						}
					}
				}
				result = true;
				break;
			default:
				result = super.onContextItemSelected(item);
				break;
			}
		}
		return result;
	}

	/**
	 * Sets up the controls and list, restores saved state, then either starts loading the playlist
	 * or builds it at once, and finally applies colors.
	 */
	@Override
	public void onCreate(Bundle instanceState) {
		super.onCreate(instanceState);

		setToolbarTitle(R.string.Radio191986_activity_title);

// Replace the music controls stub with the radio controls
		ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);
		if (musicControlsStub != null) {
			// NO_ID as the inflated id lets the inflated radio controls keep their own root id.
			musicControlsStub.setLayoutResource(R.layout.radio_controls);
			musicControlsStub.setInflatedId(View.NO_ID);
			View musicControlsView = musicControlsStub.inflate();
			if (musicControlsView == null) {
				musicControlsStub.setVisibility(View.GONE);
			}
		}
// buttons and titles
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

		// The list gets a fixed size and a linear layout manager that savePreferences and
		// updateTrackList use for the scroll position.
		trackList = (RecyclerView)findViewById(R.id.recycler);
		trackList.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		trackList.setLayoutManager(layoutManager);
		if (accentIndex == -1) {
			accentIndex = ThemeColors.getThemeId(this);
		}
		// Keys match onSaveInstanceState; a restored status text is shown at once.
		if (instanceState != null) {
			showingTrackInfo = instanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = instanceState.getString("LastBad7Html");
			pendingTrackItem = (AudioItem) instanceState.getParcelable("GettingTrackInfo");
			trackInfoTitle = instanceState.getString("TrackInfoTitle");
			trackInfoAlbum = instanceState.getString("TrackInfoAlbum");
			trackInfoArtist = instanceState.getString("TrackInfoArtist");
			trackInfoYear = instanceState.getString("TrackInfoYear");
			trackInfoShoutcast = instanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = instanceState.getString("TrackInfoDescription");
			trackInfoScrollY = instanceState.getInt("TrackInfoScrollY", 0);
			statusText = instanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = instanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = instanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = instanceState.getBoolean("PlaylistIsExpandable");
		}

		// With the manager idle, an expandable list is loaded with a maximum age of 0 while track
		// info is shown or pending, or one day otherwise, and a fixed list is built from the four
		// resource arrays and shown. With the manager busy, a fresh start only works out the flags
		// and shows the spinner if expanding, leaving the result to the receiver.
		pendingRefresh = false;
		if (!Radio191986_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio191986_track_types, R.array.Radio191986_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				long maxAgeMillis = 0;
				if (!showingTrackInfo && pendingTrackItem == null) {
					maxAgeMillis = 86400000;
				}
				loadPlaylist(maxAgeMillis);
			} else {
				PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.path = "Radio191986/radio_playlist_687577_622020_191986";
				int folderResId = R.array.Radio191986_track_files;
				int titleResId = R.array.Radio191986_track_titles;
				int descriptorsResId = R.array.Radio191986_track_descriptions;
				int typesResId = R.array.Radio191986_track_types;
				builder = builder.withResources(this, folderResId, titleResId, descriptorsResId, typesResId);
				builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				builder.shuffleMode = getPlaylistMode();
				builder.repeatMode = RepeatMode.OFF;
				builder.ownerClassName = getClass().getName();
				playlist = builder.build();
				updateTrackList();
			}
		} else {
			if (null == instanceState) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio191986_track_types, R.array.Radio191986_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Radio191986_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}

		// Volume keys adjust the music stream while this screen is in front.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
// ad layout
		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		WindowManager window = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = window.getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
		// -1 selects theme colors.
		setToolbarColors(PLAYLIST_ACCENT_COLOR);
	}

	/**
	 * The progress dialog's cancel stops the running lookup and removes the dialog, so the next
	 * request builds and prepares it afresh. The track-info dialog keeps its view in trackInfoView
	 * for onPrepareDialog to fill; OK or cancel mark it closed, so it is not restored after
	 * recreation.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch(id) {
		case DIALOG_PROGRESS_ID:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrackItem = null;
						removeDialog(DIALOG_PROGRESS_ID);
					}
				}
			});
			break;
		case DIALOG_TRACK_INFO_ID:
			LayoutInflater inflater = LayoutInflater.from(this);
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			AlertDialog.Builder builder = new AlertDialog.Builder(this)
				.setCancelable(true)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						showingTrackInfo = false;
					}
				})
				.setOnCancelListener(new OnCancelListener() {
					public void onCancel(DialogInterface unused) {
						showingTrackInfo = false;
					}
				});
			dialog = builder.create();
			break;
		default:
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	/**
	 * The share action is forced onto the toolbar with its icon, or removed. The refresh item is
	 * kept only when needRefreshAction is set; a spinner requested before the menu existed starts
	 * now that the item does.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
// Inflate the menu; this adds items to the action bar if it is present.
		MenuInflater menuInflater = getMenuInflater();
		boolean allowPlaylistAccess = false;
		menuInflater.inflate(R.menu.radio_list_options_menu, menu);
		if (showShareAction) {
			MenuItem shareAction = menu.findItem(R.id.share);
			if (shareAction != null) {
				shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareAction != null) {
					shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareAction.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshProgress();
			} 
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		boolean handled = super.onCreateOptionsMenu(menuInflater, menu, allowPlaylistAccess);
		return handled;
	}

	/**
	 * Cancels any running lookup and drops the service reference.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (trackInfoTask != null) {
			trackInfoTask.cancel (true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
	}

	/**
	 * Shuffle items leave itemHandled false, so super also sees them; repeat items need a
	 * playlist. Share prefers the service's now-playing text plus a shareable uri, then the local
	 * current item, then a text built from the theme display name. Refresh saves the list position
	 * before expanding.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean itemHandled = false;
		switch (item.getItemId()) {
		case R.id.stop:
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(),
						null,
						this, audioService.getClass()));
			}
			itemHandled = true;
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
				itemHandled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				itemHandled = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				itemHandled = true;
			}
			break;
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			itemHandled = true;
			break;
		case R.id.share:
			String text = "";
			if (audioService != null && audioService.hasTrack()) {
				String track = audioService.getNowPlayingText();
				// A now-playing text equal to the no_track placeholder is not shared.
				if (track != null && track.length() > 0 && !track.equals(getString(R.string.no_track))) {
					text = getString(R.string.listening_to, track);
				}
				AudioItem audioItem = audioService.getCurrentItem();
				if (audioItem != null && audioItem.hasShareableUri()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += audioItem.uri;
				}
			} else if (playlist != null) {
				int currentTrack = playlist.getCurrentIndex();
				if (currentTrack != -1) {
					text = buildNowPlayingText(playlist.getCurrentItem());
				}
			}
			if (text.length() == 0) {
				text = getString(R.string.listening_to, ThemeColors.getDisplayName(this, accentIndex));
			}
			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_TEXT, text);
			startActivity(sendIntent);
			itemHandled = true;
			break;
		case R.id.refresh:
			savePreferences();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			itemHandled = true;
			break;
		default:
			break;
		}
		return itemHandled || super.onOptionsItemSelected(item);
	}

	/**
	 * Prefers the local playlist's mode, then the service's, and falls back to SEQUENTIAL; the
	 * local mode is returned even when it is null.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		ShuffleMode currentMode = null;
		if (currentMode == null) {
			if (playlist != null) {
				currentMode = playlist.shuffleMode;
			} else if (audioService != null) {
				currentMode = audioService.getShuffleMode();
			} else {
				currentMode = ShuffleMode.SEQUENTIAL;
			}
		}
		return currentMode;
	}

	/**
	 * Saves the first fully visible row as listIndex (-1, meaning none, becomes 0), which
	 * updateTrackList scrolls back to, plus the playlist's state name and current index.
	 */
	private void savePreferences() {
		if (layoutManager != null) {
			int currentTrack = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (currentTrack == -1) {
				currentTrack = 0;
			}
			SharedPreferences preferences = getPreferences(0);
			if (preferences != null) {
				Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", currentTrack);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		savePreferences();
		retainingInstance = false;
	}

	/**
	 * For track info, each section (artist, album, year, Shoutcast, description) shows only when
	 * its text is non-empty, heading and divider following the text. For the progress dialog it
	 * starts the lookup that fits the pending item.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO_ID) {
			if (showingTrackInfo &&
					trackInfoView != null) {
				TextView infoText = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (infoText != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						infoText.setText(trackInfoTitle);
					} else {
						infoText.setText(getString(R.string.track_has_no_title));
					}
				}
				View labelView = trackInfoView.findViewById(R.id.artist_heading);
				View lineView = trackInfoView.findViewById(R.id.artist_line);
				infoText = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (labelView != null) {
						labelView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (infoText != null) {
						infoText.setText(trackInfoArtist);
						infoText.setVisibility(View.VISIBLE);
					}
				} else {
					if (labelView != null) {
						labelView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (infoText != null) {
						infoText.setVisibility(View.GONE);
					}
				}
				labelView = trackInfoView.findViewById(R.id.album_heading);
				lineView = trackInfoView.findViewById(R.id.album_line);
				infoText = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (labelView != null) {
						labelView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (infoText != null) {
						infoText.setText(trackInfoAlbum);
						infoText.setVisibility(View.VISIBLE);
					}
				} else {
					if (labelView != null) {
						labelView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (infoText != null) {
						infoText.setVisibility(View.GONE);
					}
				}
				labelView = trackInfoView.findViewById(R.id.year_heading);
				lineView = trackInfoView.findViewById(R.id.year_line);
				infoText = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (labelView != null) {
						labelView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (infoText != null) {
						infoText.setText(trackInfoYear);
						infoText.setVisibility(View.VISIBLE);
					}
				} else {
					if (labelView != null) {
						labelView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (infoText != null) {
						infoText.setVisibility(View.GONE);
					}
				}
				labelView = trackInfoView.findViewById(R.id.shoutcast_heading);
				lineView = trackInfoView.findViewById(R.id.shoutcast_line);
				infoText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (labelView != null) {
						labelView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (infoText != null) {
						infoText.setText(trackInfoShoutcast);
						infoText.setVisibility(View.VISIBLE);
					}
				} else {
					if (labelView != null) {
						labelView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (infoText != null) {
						infoText.setVisibility(View.GONE);
					}
				}
				labelView = trackInfoView.findViewById(R.id.description_heading);
				lineView = trackInfoView.findViewById(R.id.description_line);
				infoText = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (labelView != null) {
						labelView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (infoText != null) {
						infoText.setText(trackInfoDescription);
						infoText.setVisibility(View.VISIBLE);
						// Posting runs the scroll after the new text is laid out, so the saved
						// offset fits the content.
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable(){
								public void run(){
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (labelView != null) {
						labelView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (infoText != null) {
						infoText.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == DIALOG_PROGRESS_ID) {
			// Live streams get a Shoutcast query unless their uri matches lastBadHtml, which shows
			// empty info at once. Assets are opened relative to the playlist folder: folder
			// "music" and uri "a.mp3" open "music/a.mp3", while an empty folder leaves the uri
			// alone. Other items are fetched from their uri.
			if (pendingTrackItem != null) {
				if (pendingTrackItem.source.isLiveStream()) {
					if (isNewTrackHtml(pendingTrackItem.uri)) {
						final AudioItem currentTrackItem = pendingTrackItem;
						pendingTrackItem = currentTrackItem;
						ShoutcastTaskCallback listener = new ShoutcastTaskCallback(this, currentTrackItem);
						ShoutcastInfoTask task = new ShoutcastInfoTask(listener);
						trackInfoTask = task;
						task.execute(currentTrackItem.uri);
					} else {
						showTrackInfo(pendingTrackItem, ShoutcastInfo.empty());
					}
				} else {
					final AudioItem currentTrackItem = pendingTrackItem;
					pendingTrackItem = currentTrackItem;
					TrackInfoLoadedListener listener = new TrackInfoLoadedListener(this, currentTrackItem);
					if (currentTrackItem.isAsset()) {
						AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
						trackInfoTask = task;
						try {
							String filePath = currentTrackItem.uri;
							String playlistPath = this.playlist != null ? this.playlist.folder : null;
							if (playlistPath != null && !"".equals(playlistPath)) {
								filePath = playlistPath + "/" + filePath;
							}
							AssetFileDescriptor fd = this.getAssets().openFd(filePath);
							task.execute(fd);
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackItem = null;
							if (handler != null) {
								handler.post(new ShowTrackInfoRunnable(this, currentTrackItem));
							}
						}
					} else {
						RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
						trackInfoTask = task;
						task.execute(currentTrackItem.uri);
					}
				}
			} else {
				// No item is pending (for example after the fetch was cancelled), so the progress
				// dialog is removed rather than left spinning, with a message.
				if (handler != null) {
					handler.post(new Radio191986_TrackInfoFailedRunnable(this));
				}
			}
		}
	}

	/**
	 * Created with the activity on the thread constructing it, so posted runnables run on that
	 * thread.
	 */
	private final Handler handler = new Handler();

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean handled = super.onPrepareOptionsMenu(menu);
		return handled;
	}

	/**
	 * The request code is the media kind set by setMediaWithStoragePermission; a grant sets that
	 * kind for the stored track index, a refusal does nothing, and the pair is cleared in every
	 * case.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] results) {
		switch (requestCode) {
		case 1:
			if (results.length > 0
					&& results[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingRequestType, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			if (results.length > 0
					&& results[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingRequestType, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			if (results.length > 0
					&& results[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingRequestType, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, results);
		}
		pendingRequestCode = -1;
		pendingRequestType = -1;
	}

	/**
	 * Returning to an expandable list refreshes ads and redoes what the manager last finished: an
	 * expanded list is expanded again, a saved one reloaded with a one-day age limit.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus playlistActionResult = Radio191986_PlaylistManager.getStatus(this);
			if (playlistActionResult == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistActionResult == PlaylistStatus.SAVED) {
				long maxAgeMillis = 86400000;
				loadPlaylist(maxAgeMillis);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
// Call the superclass so it can restore the view hierarchy
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Marks that an instance is being retained; onPause clears the mark.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Keys match onCreate. The scroll offset is read only while the info dialog shows; otherwise
	 * the key is not written and onCreate falls back to 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo &&
				trackInfoView != null) {
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				trackInfoScrollY = view.getScrollY();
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

	/**
	 * Binds once per start: bindingStarted stops a second bind before the first connects. Each
	 * receiver is registered only when null and unregistered and nulled in onStop, so a restart
	 * registers it once. updateNowPlaying does nothing until the service is known.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getDefaultPlayMode(this);
		if (!serviceBound &&
				!bindingStarted) {
			int requestedMode = 3;
			bindingStarted = true;
			Intent intent = new Intent("net.mivorio.dev622020.app687577.audio.action.START",
					null,
					this, AudioService.class);
			intent.putExtra("net.mivorio.dev622020.app687577.extra.PLAYER_TYPE", requestedMode);
			bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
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
			IntentFilter filter = new IntentFilter("net.mivorio.dev622020.app687577.Radio191986.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("net.mivorio.dev622020.app687577.Radio191986.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("net.mivorio.dev622020.app687577.Radio191986.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("net.mivorio.dev622020.app687577.Radio191986.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("net.mivorio.dev622020.app687577.Radio191986.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, filter);
			}
		}

		updateNowPlaying();
	}

	/**
	 * Saves an expandable list unless the manager is already saving or expanding, cancels the
	 * cache sync, unbinds including a bind in flight, and unregisters the three receivers.
	 * Dropping the title and seek bar views makes updateNowPlaying reload the title after the next
	 * start; the time loop and blinking stop and the time stays visible.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable) {
			if (!Radio191986_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound || bindingStarted) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			bindingStarted = false;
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
		
		trackTitleText = null;
		seekBar = null;
		hideRefreshProgress();
		if (progressAnimator != null) {
			progressAnimator.stop();
		}
		if (currentTimeText != null) {
			currentTimeText.removeCallbacks(progressUpdater);
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * A dark color of -1 means none; the vibrant color always goes to setToolbarColors, where -1
	 * also falls back to the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int vibrantDarkColor, int vibrantColor) {
		if (vibrantDarkColor != -1) {
			toolbarColor = vibrantDarkColor;
			LinearLayout playerControl = (LinearLayout)findViewById(R.id.music_controls);
			if (playerControl != null) {
				playerControl.setBackgroundColor(toolbarColor);
			}
		}
		setToolbarColors(vibrantColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * A missing TelephonyManager counts as a phone; a device reporting PHONE_TYPE_NONE does not.
	 */
	private boolean hasPhoneService() {
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		boolean result = manager == null || manager.getPhoneType()!=TelephonyManager.PHONE_TYPE_NONE;
		return result;
	}

	/**
	 * Before the menu exists the request is only remembered, saved with the instance and applied
	 * in onCreateOptionsMenu.
	 */
	private void showRefreshProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	private void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * The first call creates the adapter with the row layout; later calls swap its playlist. The
	 * scroll is restored from listIndex. A pending refresh starts track 0 when the service is
	 * stopped, or paused on another playlist, and is cleared whether or not it started.
	 */
	private void updateTrackList() {
		if (null != trackList) {
			if (null == trackList.getAdapter()) {
				PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio191986);
				trackList.setAdapter(adapter);
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
				if (null != adapter) {
					adapter.setPlaylist(playlist);
				}
			}
			int currentTrack = 0;
			SharedPreferences preferences = getPreferences(0);
			if (preferences != null) {
				currentTrack = preferences.getInt("listIndex", currentTrack);
				if (null != layoutManager) {
					layoutManager.scrollToPosition(currentTrack);
				}
			}
			if (pendingRefresh && playlist != null && audioService != null) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() ||
						(audioService.isPaused() && !samePlaylist)) {
					playTrack(0);
				}
				pendingRefresh = false;
			}
		}
	}
	
	/**
	 * A null uri is never new.
	 */
	private boolean isNewTrackHtml(String webContent) {
		return webContent != null && !webContent.equals(lastBadHtml);
	}

	/** Called by the track-info helpers: the lookup is over. */
	void stopTrackInfoLookup() {
		trackInfoTask = null;
		pendingTrackItem = null;
	}

	/** Called by the track-info helpers once the texts are set: the dialog shows them from the top. */
	void updateTrackInfoText() {
		trackInfoScrollY = 0;
	}

	/** Called by the track-info helpers before the dialog is shown; nothing to prepare here. */
	void prepareTrackInfoDialog() {
	}
	
	/**
	 * Clears the lookup references at once, then posts the UI work. The title gets the song title
	 * after a blank line, and the Shoutcast text lists status, listeners, peak, maximum and
	 * bitrate on separate lines, a non-zero status reading as online. The value from
	 * ShoutcastInfo.empty() is recognised by reference. Artist, album and year are blanked so
	 * onPrepareDialog hides them, and the scroll starts at the top.
	 */
	void showTrackInfo(final AudioItem currentTrackItem, final ShoutcastInfo parsedInfo) {
		trackInfoTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				public void run() {
					removeDialog(DIALOG_PROGRESS_ID);
					if (parsedInfo != null && parsedInfo != ShoutcastInfo.empty()) {
						String lineSeparator = System.getProperty("line.separator");
						if (parsedInfo.getSongTitle().length() > 0) {
							trackInfoTitle = currentTrackItem.title + lineSeparator +
									lineSeparator + parsedInfo.getSongTitle();
						} else {
							trackInfoTitle = currentTrackItem.title;
						}
						String status = "";
						if (parsedInfo.status != 0) {
							status = getString(R.string.metadata_status_online);
						} else {
							status = getString(R.string.metadata_status_offline);
						}
						trackInfoShoutcast = status + lineSeparator +
								getString(R.string.metadata_current_listeners,
										parsedInfo.currentListeners, parsedInfo.uniqueListeners) +
								lineSeparator +
								getString(R.string.metadata_peak_listeners,
										parsedInfo.peakListeners) +
								lineSeparator +
								getString(R.string.metadata_max_listeners,
										parsedInfo.maxListeners) +
								lineSeparator +
								getString(R.string.metadata_bitrate,
										parsedInfo.bitrate);
					} else {
						trackInfoTitle = currentTrackItem.title;
						trackInfoShoutcast = "";
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = currentTrackItem.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO_ID);
					isNewTrackHtml(currentTrackItem.uri);
				}
			});
		}
	}

	/**
	 * statusText is recorded so onSaveInstanceState can keep the title.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleText == null) {
			trackTitleText = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleText != null) {
			trackTitleText.setText(title);
		}
	}

	/**
	 * Only the three ringtone types map to a name; any other value throws
	 * IllegalArgumentException.
	 */
	private String getMediaTypeName(int mediaType) {
		String mediaTypeName = null;
		switch (mediaType) {
		case RingtoneManager.TYPE_RINGTONE:
			mediaTypeName = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			mediaTypeName = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			mediaTypeName = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + mediaType);
		}
		return mediaTypeName;
	}

	/**
	 * Moves the local cursor first, then plays only if the adapter yields an item and the service
	 * is known. Dropping trackTitleText makes updateNowPlaying fetch the new title. When not bound
	 * it binds with the same intent; otherwise it refreshes at once.
	 */
	private void playTrack(int trackIndex) {
		if (null != playlist) {
			playlist.setCurrentIndex(trackIndex);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
		if (null != adapter) {
			AudioItem item = (AudioItem) adapter.getItem(trackIndex);
			if (item != null) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					int requestedMode = 3;
					audioService.playerType = requestedMode;
					audioService.setAutoPlay(false);
					Intent intent = new Intent(audioService.getPlayAction(),
							null,
							this, audioService.getClass());
					intent.putExtra("net.mivorio.dev622020.app687577.extra.TRACK_INDEX", trackIndex);
					startService(intent);
					trackTitleText = null;
					if (!serviceBound) {
						bindingStarted = true;
						bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
					} else {
						updateNowPlaying();
					}
				}
			}
		}
	}
	
	/**
	 * Uses the same static handoff as expandPlaylist, set before the SAVE request so the manager
	 * finds the list.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("net.mivorio.dev622020.app687577.Radio191986.PlaylistManager.action.SAVE",
				null,
				this,
				Radio191986_PlaylistManager.class);
		intent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.FILENAME", "Radio191986_playlist.json");
		Radio191986_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * True only with both present and the service holding the same playlist by isSamePlaylist.
	 */
	private boolean isPlayingCurrentPlaylist() {
		boolean sameList = audioService != null &&
				playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist());
		return sameList;
	}

	/**
	 * The title is fetched only while trackTitleText is null, which holds after onStop and
	 * playTrack. removeCallbacks before posting keeps a single chain of progressUpdater.
	 */
	private void updateNowPlaying() {
		if (null != audioService &&
				isPlayingCurrentPlaylist()) {
			if (audioService.hasTrack()) {
				if (trackTitleText == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int pos = audioService.getPosition();
				if (pos != -1) {
					setCurrentTimeText(TimeFormatter.format(pos));
				} else {
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying() &&
						currentTimeText != null) {
					currentTimeText.removeCallbacks(progressUpdater);
					currentTimeText.postDelayed(progressUpdater, 1000L);
				}
			} else {
				setCurrentTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * Reconciles cache entries with the playlist on a background thread; radio must be assigned
	 * before execute. It returns TRUE when any entry changed, and onPostExecute then redraws the
	 * rows.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio191986 radio;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean valid = false;
			String uri;
			AudioItem audioItem;
			CacheItem cacheItem;
			CacheItem.CacheState status;

			if (radio.playlist != null && radio.audioCacheService != null) {
				boolean checkFiles = CachePreferences.isCacheEnabled();
				boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
				if (radio.audioService != null) {
					boolean checking = radio.playlist.isSamePlaylist(radio.audioService.getPlaylist());
					// AudioItem.empty() is used when the service plays another list, so the
					// comparison below has a target.
					AudioItem currentTrack = checking ? radio.audioService.getCurrentItem() : AudioItem.empty();
					boolean playing;
					int count = radio.playlist.size();
					for (int currentIndex = 0; currentIndex < count; currentIndex++) {
						if (isCancelled()) {
							break;
						}
						audioItem = radio.playlist.getItem(currentIndex);
						if (audioItem != null) {
							uri = audioItem.uri;
							playing = audioItem.isSameAs(currentTrack);
							if (radio.audioCacheService.contains(uri)) {
								cacheItem = radio.audioCacheService.getItem(uri);
								// Completed entries are checked against the disk.
								if (cacheItem.completed) {
									// A completed entry whose file can't be confirmed is reset
									boolean fileFound = false;
									// With checks off, fileFound stays false, so each completed
									// entry is marked incomplete.
									if (checkFiles && uri != null && uri.length() > 0) {
										File f = new File(radio.audioCacheService.getPath(uri));
										fileFound = f.exists();
									}
									if (!fileFound) {
										radio.audioCacheService.setCompleted(uri, false);
										valid = true;
									}
								}
								status = cacheItem.state;
								// Queued entries download when auto-download is on; entries marked
								// playing or streaming that are not the service's current track
								// become STOPPED.
								if (autoDownload && status == CacheItem.CacheState.QUEUED) {
									if (audioItem.isDownloadable() &&
											!audioItem.source.isLiveStream()) {
										radio.audioCacheService.download(audioItem.uri, false, false);
									}
								} else if (status == CacheItem.CacheState.PLAYING ||
										status == CacheItem.CacheState.STREAMING) {
									if (!checking || !playing) {
										radio.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
										valid = true;
									}
								}
							}
							// The current track's entry follows the service: STREAMING or PLAYING
							// while playing, PAUSED when paused.
							if (checking && playing) {
								if (radio.audioService.isPlaying()) {
									if (radio.audioService.isStreaming()) {
										radio.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
										valid = true;
									} else {
										radio.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
										valid = true;
									}
								} else if (radio.audioService.isPaused()) {
									radio.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									valid = true;
								}
							}
						}
					}
				} else {
					// Without the service only the completed-file check runs.
					int count = radio.playlist.size();
					for (int currentIndex = 0; currentIndex < count; currentIndex++) {
						if (isCancelled()) {
							break;
						}
						audioItem = radio.playlist.getItem(currentIndex);
						if (audioItem != null) {
							uri = audioItem.uri;
							if (radio.audioCacheService.contains(uri) &&
									radio.audioCacheService.getItem(uri).completed) {
								boolean fileFound = false;
								if (checkFiles && uri != null && uri.length() > 0) {
									File f = new File(radio.audioCacheService.getPath(uri));
									fileFound = f.exists();
								}
								if (!fileFound) {
									radio.audioCacheService.setCompleted(uri, false);
									valid = true;
								}
							}
						}
					}
				}
			} else {
				valid = false;
			}
			return new Boolean(valid);
		}

		@Override
		protected final void onCancelled() {
		}

		/**
		 * A cancelled task leaves the list alone.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			Boolean boxedResult = (Boolean) result;
			if (!isCancelled() &&
					boxedResult.booleanValue()) {
				if (radio.trackList != null) {
					RecyclerView.Adapter adapter = radio.trackList.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * Each broadcast is ignored unless the service holds this playlist. State changes update
	 * buttons, blinking, seek bar and title, then redraw the rows; valueOf throws if the state
	 * extra is missing or unknown.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				if (isPlayingCurrentPlaylist()) {
					if ("net.mivorio.dev622020.app687577.broadcast.STATE_CHANGED".equals(action)) {
						String stateName = intent.getStringExtra("net.mivorio.dev622020.app687577.extra.STATE");
						intent.getIntExtra("net.mivorio.dev622020.app687577.extra.PLAYER_TYPE", 0);
						PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
						switch (state) {
						case Playing:
							updateNowPlaying();
							updatePlayPauseButtons(true);
							if (progressAnimator != null &&
									currentTimeText != null) {
								progressAnimator.stop();
								currentTimeText.setVisibility(View.VISIBLE);
							}
							break;
						case Paused:
							updatePlayPauseButtons(false);
							if (progressAnimator != null) {
								progressAnimator.start();
							}
							break;
						case Stopped:
							if (seekBar == null) {
								seekBar = (SeekBar)findViewById(R.id.seekbar);
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
							updatePlayPauseButtons(false);
							if (progressAnimator != null &&
									currentTimeText != null) {
								progressAnimator.stop();
								currentTimeText.setVisibility(View.VISIBLE);
							}
							// On stop the title is cleared unless it already shows no_track.
							if (statusText != null &&
									!statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
							break;
						case Preparing:
							if (audioService != null) {
								setTrackTitle(audioService.getNowPlayingText());
							}
							updatePlayPauseButtons(true);
							if (progressAnimator != null &&
									currentTimeText != null) {
								progressAnimator.stop();
								currentTimeText.setVisibility(View.VISIBLE);
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
							break;
						default:
							break;
						}
						RecyclerView.Adapter adapter = trackList.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else if ("net.mivorio.dev622020.app687577.broadcast.POSITION_CHANGED".equals(action)) {
						// A missing position extra reads as 0.
						if (seekBar != null) {
							int seekPosition = intent.getIntExtra("net.mivorio.dev622020.app687577.extra.SEEK_POSITION", 0);
							seekBar.setProgress(seekPosition);
							setCurrentTimeText(TimeFormatter.format(seekPosition));
						} else {
							int seekPosition = intent.getIntExtra("net.mivorio.dev622020.app687577.extra.SEEK_POSITION", 0);
							setCurrentTimeText(TimeFormatter.format(seekPosition));
						}
					} else if ("net.mivorio.dev622020.app687577.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
						// An empty text shows no_track; a non-empty text arriving while stopped
						// blanks the title unless it already reads no_track.
						String nowPlaying = intent.getStringExtra("net.mivorio.dev622020.app687577.extra.NOW_PLAYING_TEXT");
						if (nowPlaying == null ||
								nowPlaying.length() == 0) {
							nowPlaying = getString(R.string.no_track);
						} else {
							if (audioService != null) {
								PlaybackState state = audioService.getState();
								if (state == AudioService.PlaybackState.Stopped &&
									statusText != null &&
									!statusText.equals(getString(R.string.no_track))) {
									nowPlaying = "";
								}
							}
						}
						setTrackTitle(nowPlaying);
					} else if ("net.mivorio.dev622020.app687577.broadcast.TRACK_CHANGED".equals(action)) {
					} else if ("net.mivorio.dev622020.app687577.broadcast.ERROR".equals(action)) {
						// The service's error message replaces the title.
						String errorText = intent.getStringExtra("net.mivorio.dev622020.app687577.extra.ERROR_MESSAGE");
						if (errorText != null) {
							setTrackTitle(errorText);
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
	 * LOADED and EXPANDED adopt the manager's playlist, keep the current repeat and shuffle modes,
	 * sync it with the service and show it; LOADED also saves it and refreshes now-playing.
	 * NOT_LOADED starts an expansion, and an ERROR with ERROR_EXPANDING hides the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			boolean running = false;
			String action = intent.getAction();
			if ("net.mivorio.dev622020.app687577.Radio191986.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// running is true when the service has no playlist or holds the same one.
				if (audioService != null) {
					boolean playingThisPlaylist = true;
					Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist != null) {
						playingThisPlaylist = servicePlaylist.isSamePlaylist(playlist);
					}
					running = playingThisPlaylist;
				}
				RepeatMode oldRepeatMode = playlist != null ? playlist.repeatMode : RepeatMode.OFF;
				ShuffleMode oldShuffleMode = getPlaylistMode();
				Playlist loadedPlaylist = Radio191986_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = oldRepeatMode;
					playlist.shuffleMode = oldShuffleMode;
					// A service list of a different playlist leaves the block, leaving the service
					// untouched. For the same playlist in a different object, the service's index
					// is kept when its item is the service's current item, otherwise the playing
					// item is looked up by item, then by uri. Example: index 2 holding another
					// item while the playing one sits at 5 in the new list gives 5; not found
					// gives -1 and the index stays.
					syncPlaylist: {
						if (null != audioService && null != playlist) {
							Playlist servicePlaylist = audioService.getPlaylist();
							if (null != servicePlaylist) {
								Playlist.prepare();
								if (!servicePlaylist.equals(playlist)) {
									if (servicePlaylist.isSamePlaylist(playlist)) {
										AudioItem nowPlaying = null;
										int servicePlaylistTrackIndex = servicePlaylist.getCurrentIndex();
										if (servicePlaylistTrackIndex == -1 ||
												!AudioItem.areSame(servicePlaylist.getItem(servicePlaylistTrackIndex), audioService.getCurrentItem())) {
											servicePlaylistTrackIndex = -1;
											nowPlaying = audioService.getCurrentItem();
											if (nowPlaying != null) { 
												servicePlaylistTrackIndex = playlist.indexOf(nowPlaying);
// Fall back to matching by URI
												if (servicePlaylistTrackIndex == -1) {
													servicePlaylistTrackIndex = playlist.indexOfUri(nowPlaying.uri);
												}
											}
										}
										if (playlist.isValidIndex(servicePlaylistTrackIndex)) {
											playlist.setCurrentIndex(servicePlaylistTrackIndex);
										}
									} else {
										break syncPlaylist;
									}
								}
								// The service's state is copied, and the service gets the new
								// list, also when it had none.
								playlist.playbackState = audioService.getState();
							}
							audioService.setPlaylist(playlist);
							int requestedMode = 3;
							audioService.playerType = requestedMode;
						}
					}
					updateTrackList();
					// Writes the adopted list back through the manager.
					savePlaylist();
					if (running) {
						audioService.setPlaylist(playlist);
						int requestedMode = 3;
						audioService.playerType = requestedMode;
					}
					updateNowPlaying();
					// A paused service on this list restarts the blinking time.
					if (null != audioService &&
							isPlayingCurrentPlaylist()) {
						PlaybackState state = audioService.getState();
						if (state == AudioService.PlaybackState.Paused) {
							if (progressAnimator != null) {
								progressAnimator.start();
							}
						}
					}
				}
			} else if ("net.mivorio.dev622020.app687577.Radio191986.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved list exists, so it is expanded from the resources.
				expandPlaylist();
			} else if ("net.mivorio.dev622020.app687577.Radio191986.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("net.mivorio.dev622020.app687577.Radio191986.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same adoption as LOADED, without saving or refreshing now-playing.
				if (audioService != null) {
					boolean playingThisPlaylist = true;
					Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist != null) {
						playingThisPlaylist = servicePlaylist.isSamePlaylist(playlist);
					}
					running = playingThisPlaylist;
				}
				RepeatMode oldRepeatMode = playlist != null ? playlist.repeatMode : RepeatMode.OFF;
				ShuffleMode oldShuffleMode = getPlaylistMode();
				Playlist loadedPlaylist = Radio191986_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = oldRepeatMode;
					playlist.shuffleMode = oldShuffleMode;
					syncPlaylist: {
						if (null != audioService && null != playlist) {
							Playlist servicePlaylist = audioService.getPlaylist();
							if (null != servicePlaylist) {
								Playlist.prepare();
								if (!servicePlaylist.equals(playlist)) {
									if (servicePlaylist.isSamePlaylist(playlist)) {
										AudioItem nowPlaying = null;
										int servicePlaylistTrackIndex = servicePlaylist.getCurrentIndex();
										if (servicePlaylistTrackIndex == -1 ||
												!AudioItem.areSame(servicePlaylist.getItem(servicePlaylistTrackIndex), audioService.getCurrentItem())) {
											servicePlaylistTrackIndex = -1;
											nowPlaying = audioService.getCurrentItem();
											if (nowPlaying != null) { 
												servicePlaylistTrackIndex = playlist.indexOf(nowPlaying);
// Fall back to matching by URI
												if (servicePlaylistTrackIndex == -1) {
													servicePlaylistTrackIndex = playlist.indexOfUri(nowPlaying.uri);
												}
											}
										}
										if (playlist.isValidIndex(servicePlaylistTrackIndex)) {
											playlist.setCurrentIndex(servicePlaylistTrackIndex);
										}
									} else {
										break syncPlaylist;
									}
								}
								playlist.playbackState = audioService.getState();
							}
							audioService.setPlaylist(playlist);
							int requestedMode = 3;
							audioService.playerType = requestedMode;
						}
					}
					updateTrackList();
					if (running) {
						audioService.setPlaylist(playlist);
						int requestedMode = 3;
						audioService.playerType = requestedMode;
					}
				}
				// The spinner is hidden even when no playlist was delivered.
				hideRefreshProgress();
			} else if ("net.mivorio.dev622020.app687577.Radio191986.PlaylistManager.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.STATUS");
				if (null != message) {
					// valueOf throws for a status name it doesn't know.
					switch (PlaylistStatus.valueOf(message)) {
					case ERROR_EXPANDING:
						hideRefreshProgress();
						break;
					default:
						break;
					}
				}
			}
		}
	}
}
