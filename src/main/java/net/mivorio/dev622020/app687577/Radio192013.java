/*
 * Runs a radio playlist screen: it shows the station list in a RecyclerView, drives playback
 * through a bound AudioService, and mirrors that service's state in the play, pause and time
 * controls. The playlist is either built directly from resource arrays or, when expandable, loaded
 * and expanded by the Radio192013_PlaylistManager service, whose results come back as broadcasts
 * to PlaylistManagerReceiver and replace the shared playlist field. onStart binds the audio
 * service and registers the receivers, onServiceConnected reconciles the screen's list with the
 * service's list, and onStop undoes both. Context-menu actions reach track info dialogs, cache
 * downloads and setting a track as ringtone, notification or alarm sound, the last after a
 * write-settings and storage permission chain. Most UI updates are gated by isPlaybackActive, so
 * the controls follow the service only while it holds the same playlist as this screen.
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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
 * Acts as the click listener for the control buttons and as the row-tap and row-context-menu
 * listener that PlaylistAdapter calls back with a track index.
 */
public class Radio192013 extends MivorioActivity implements View.OnClickListener,
		PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * Group ids for context-menu entries; onCreateTrackContextMenu passes one as the group and the
	 * track index as the item id, and onContextItemSelected switches on the group to pick the
	 * action.
	 */
	private final static int CONTEXT_MENU_RINGTONE = 1;
	private final static int CONTEXT_MENU_NOTIFICATION_SOUND = 2;
	private final static int CONTEXT_MENU_ALARM_SOUND = 3;
	private final static int CONTEXT_MENU_SHARE_TRACK = 4;
	private final static int CONTEXT_MENU_TRACK_SUMMARY = 6;
	private final static int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
	private final static int CONTEXT_MENU_DOWNLOAD = 12;
	private final static int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
	private final static int CONTEXT_MENU_PLAY = 14;
	private final static int CONTEXT_MENU_RESUME = 15;
	private final static int CONTEXT_MENU_PAUSE = 16;
	private final static int CONTEXT_MENU_STOP = 17;
	private final static int CONTEXT_MENU_RESET_PROGRESS = 18;
	private final static int CONTEXT_MENU_REMOVE_FROM_CACHE = 19;
	/**
	 * Dialog ids for showDialog: onCreateDialog builds each dialog once, and onPrepareDialog fills
	 * it or starts the lookup each time it is shown.
	 */
	private final static int DIALOG_TRACK_SUMMARY = 2;
	private final static int DIALOG_GETTING_TRACK_INFO = 3;
	/**
	 * These three codes serve both as runtime permission request codes and as the selector that
	 * requestStoragePermission and onRequestPermissionsResult map to a RingtoneManager type.
	 */
	private final static int REQUEST_CODE_RINGTONE = 1;
	private final static int REQUEST_CODE_NOTIFICATION_SOUND = 2;
	private final static int REQUEST_CODE_ALARM_SOUND = 3;
	/**
	 * Request code for the system write-settings screen; onActivityResult matches it to continue
	 * the pending ringtone request.
	 */
	private final static int REQUEST_CODE_WRITE_SETTINGS = 50;
	/**
	 * Written into audioService.playerType whenever this screen hands the service a playlist, and
	 * sent as EXTRA_PLAYER_TYPE with the play and start intents.
	 */
	private final static int AUDIO_PLAYER_TYPE = 3;
	/**
	 * Bundle keys written in onSaveInstanceState and read back in onCreate.
	 */
	private final static String KEY_STATUS_TEXT = "StatusText";
	private final static String KEY_LAST_BAD_HTML = "LastBad7Html";
	private final static String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private final static String KEY_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
	private final static String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private final static String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
	private final static String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
	private final static String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private final static String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private final static String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
	private final static String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private final static String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private final static String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private final static String KEY_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	/**
	 * Actions and extras of the audio service broadcasts that onStart registers
	 * AudioServiceReceiver for.
	 */
	private final static String BROADCAST_STATE_CHANGED = "net.mivorio.dev622020.app687577.broadcast.STATE_CHANGED";
	private final static String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "net.mivorio.dev622020.app687577.broadcast.NOW_PLAYING_TEXT_CHANGED";
	private final static String BROADCAST_POSITION_CHANGED = "net.mivorio.dev622020.app687577.broadcast.POSITION_CHANGED";
	private final static String BROADCAST_TRACK_CHANGED = "net.mivorio.dev622020.app687577.broadcast.TRACK_CHANGED";
	private final static String BROADCAST_ERROR = "net.mivorio.dev622020.app687577.broadcast.ERROR";
	private final static String EXTRA_STATE = "net.mivorio.dev622020.app687577.extra.STATE";
	private final static String EXTRA_PLAYER_TYPE = "net.mivorio.dev622020.app687577.extra.PLAYER_TYPE";
	private final static String EXTRA_SEEK_POSITION = "net.mivorio.dev622020.app687577.extra.SEEK_POSITION";
	private final static String EXTRA_NOW_PLAYING_TEXT = "net.mivorio.dev622020.app687577.extra.NOW_PLAYING_TEXT";
	private final static String EXTRA_ERROR_MESSAGE = "net.mivorio.dev622020.app687577.extra.ERROR_MESSAGE";
	private final static String EXTRA_TRACK_INDEX = "net.mivorio.dev622020.app687577.extra.TRACK_INDEX";
	/**
	 * File name the playlist manager service is given for loading and saving this screen's list.
	 */
	private final static String PLAYLIST_FILENAME = "Radio192013_playlist.json";
	/**
	 * Keys in the shared preferences file used by setShuffleMode, setRepeatMode and
	 * getPlaylistMode; the stored values are enum constant names.
	 */
	private final static String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
	private final static String PREF_REPEAT_MODE = "REPEAT_MODE";
	private static boolean firstRun = true;
	/**
	 * Shared across instances; isParentReachable asks it whether the parent screen can be reached.
	 */
	private static MivorioActivity.ActivityHelper helper = new MivorioActivity.ActivityHelper();
	private int toolbarColor;
	private String statusText;
	/**
	 * Obtained through the binder in onServiceConnected; onStop unbinds but leaves the reference
	 * in place, and only onDestroy clears it.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Cancelled in onStop so a background sync does not keep running after the screen stops.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * Content view of the track summary dialog, kept so onPrepareDialog can fill it and
	 * onSaveInstanceState can read its scroll offset.
	 */
	private View trackInfoView;
	/**
	 * Scroll offset of the description in the track summary dialog, saved across recreation and
	 * restored by a posted scroll in onPrepareDialog.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info lookup is pending; non-null means the progress dialog should start a lookup,
	 * and it is saved as a parcelable so a recreated screen can resume it.
	 */
	AudioItem trackInfoItem;
	/**
	 * Running info lookup; the progress dialog's cancel handler and onDestroy cancel it.
	 */
	Cancellable trackInfoTask;
	/**
	 * Compared with a live stream's URI by isNewHtml to decide whether to run a Shoutcast lookup;
	 * saved across recreation.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the playlist comes from the manager service rather than straight from resources;
	 * it gates reloading on restart and saving on stop.
	 */
	private boolean playlistExpandable;
	/**
	 * Asks for track 0 to start once both a playlist and a bound service exist; onServiceConnected
	 * and refreshList each clear it when they act on it.
	 */
	private boolean autoPlayPending;
	private boolean configChanging;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Records that the refresh progress action should be shown once the options menu exists,
	 * because showRefreshAction can run before onCreateOptionsMenu.
	 */
	private boolean refreshPending;
	/**
	 * Whether the options menu keeps the refresh item; set for expandable playlists.
	 */
	private boolean needRefresh;
	/**
	 * True while the track summary dialog is open; its OK button and cancel clear it, and it is
	 * saved so the dialog state survives recreation.
	 */
	boolean showingTrackInfo;
	/**
	 * The list this screen shows; replaced when the manager broadcasts a loaded or expanded list,
	 * and compared with the service's list to decide whether playback belongs to this screen.
	 */
	private Playlist playlist;
	private CacheLoader pendingCacheTask;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	int accentThemeId = -1;
	/**
	 * Ringtone request waiting on a permission answer: the request code and the track index to
	 * apply. Both are -1 when nothing is pending and are reset after each outcome.
	 */
	private int pendingRequestCode = -1;
	private int pendingPermissionType = -1;
	private PlayerType playerMode = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Both colors are overwritten by applyTheme, which runs at the end of onCreate and again when
	 * the toolbar swatch is ready.
	 */
	private int accentColor = -536870913;
	private int themeColor = -536870913;
	/**
	 * audioBinding is set when bindService is called and audioBound when the connection arrives;
	 * onStop unbinds if either is set, and onStart binds only when neither is.
	 */
	private boolean audioBound = false;
	private boolean audioBinding = false;
	/**
	 * Gate which context-menu entries are added and which selections are acted on.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	/**
	 * Makes onCreateOptionsMenu pin the share item to the toolbar; when false the item is removed.
	 */
	private boolean shareActionAlwaysShown = true;
	/**
	 * Phase of the paused-state blink of the time text, flipped on each blinkController tick.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created on the thread that constructs the activity, so runnables posted to it run on the UI
	 * thread; showTrackInfo posts its view work through it.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation captured at the end of onCreate.
	 */
	private int lastRotation = -1;


	/**
	 * Connection for AudioService, bound from onStart and from playTrack when no connection exists
	 * yet.
	 */
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(final ComponentName className, final IBinder service)
		{
			// The binder carries a reference to the service; the null checks below cover the case
			// where it yields null.
			audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
			audioBound = true;
			updatePlaybackUi();

			if (audioService != null)
			{
				// A paused service playing this screen's list starts the time blink so the paused
				// track stands out, matching what the receiver does on a Paused broadcast.
				if (isPlaybackActive() && (audioService.getState() == AudioService.PlaybackState.Paused) && (blinkController != null)) blinkController.start();
			}

			if ((playlist != null) && (audioService != null))
			{
				final Playlist playingPlaylist = audioService.getPlaylist();
				// An idle service with no list gets this screen's list without auto-play. If the
				// service already plays the same list, this screen adopts the service's instance
				// so both share one current index and state, and the adapter is pointed at it. A
				// service playing some other list keeps it.
				if ((playingPlaylist == null) || (playingPlaylist.size() == 0))
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = AUDIO_PLAYER_TYPE;
					audioService.setAutoPlay(false);
				}
				else if (playlist.isSamePlaylist(playingPlaylist))
				{
					playlist = playingPlaylist;
					audioService.playerType = AUDIO_PLAYER_TYPE;
					audioService.setAutoPlay(false);
					final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					if (adapter != null) adapter.setPlaylist(playingPlaylist);
				}

				// A deferred auto-play request is served here, once the service exists and the
				// lists have been reconciled.
				if (autoPlayPending)
				{
					playTrack(0);
					autoPlayPending = false;
				}
			}
		}


		@Override
		public final void onServiceDisconnected(final ComponentName className)
		{
			// Only the flag changes; audioService keeps the old reference until onDestroy.
			audioBound = false;
		}
	};
	/**
	 * Connection for AudioCacheService; once connected it queues this screen's cache data file
	 * with the service.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(final ComponentName className, final IBinder service)
		{
			audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
			cacheBound = true;
			audioCacheService.queueFile("Radio192013_cache.dat");
		}


		@Override
		public final void onServiceDisconnected(final ComponentName className)
		{
			cacheBound = false;
			// Drops any pending cache task, since it needs the disconnected service.
			pendingCacheTask = null;
		}
	};
	/**
	 * Each tick flips the time text between visible and invisible. blinkVisible starts false, so
	 * the first tick hides the text and the second shows it again. onStop and the Preparing,
	 * Stopped and Playing states stop it and force the text visible.
	 */
	private RepeatingTask blinkController = new RepeatingTask(new Runnable()
	{
		@Override
		public final void run()
		{
			if (currentTimeView != null)
			{
				if (blinkVisible) currentTimeView.setVisibility(View.VISIBLE);
				else currentTimeView.setVisibility(View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Updates the seek bar and time text from the service position, then re-posts itself one
	 * second later while the service is playing, so the chain ends by itself once playback stops.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					final int position = audioService.getPosition();
					// A position of -1 means the service has none, so the text shows 0:00.
					if (position != -1)
					{
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(position);
						setTimeText("0:00");
					}

					// The next update is scheduled only while the service reports playing.
					if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000L);
				}
				else
				{
					// Without a seek bar only the time text is updated, and the next run is posted
					// on currentTimeView instead.
					final int position = audioService.getPosition();
					if (position != -1) setTimeText(TimeFormatter.format(position));
					else setTimeText("0:00");
					if (audioService.isPlaying()) currentTimeView.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};


	/**
	 * Both buttons go to the same click listener, which tells them apart by its which argument;
	 * dismissing with back goes to the cancel listener.
	 */
	private void showPermissionDialog(final String text, final DialogInterface.OnClickListener clickListener,
	                                  final DialogInterface.OnCancelListener cancelListener)
	{
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(text).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener);
		final AlertDialog dialog = builder.create();
		dialog.show();
	}


	/**
	 * Builds share text for an item as title (artist, album, year) followed by a shareable URI,
	 * wrapped in the listening_to string. For example title T with artist A and year Y but no
	 * album gives T (A, Y). A missing title falls back to the bare URI with no details, and a null
	 * item formats an empty description.
	 */
	private String describeItem(final AudioItem item)
	{
		String mediaItemDescription = "";
		if (item != null)
		{
			final String title = item.title;
			if ((title == null) || (title.length() == 0))
			{
				if ((item.uri != null) && (item.uri.length() > 0)) mediaItemDescription = item.uri;
			}
			else
			{
				// Parentheses are added only when at least one of artist, album or year is
				// non-empty.
				boolean haveDetails = false;
				mediaItemDescription = item.title;
				final String artist = item.artist;
				final String album = item.album;
				final String year = item.year;
				if ((artist != null) && (artist.length() > 0)) haveDetails = true;
				else if ((album != null) && (album.length() > 0)) haveDetails = true;
				else if ((year != null) && (year.length() > 0)) haveDetails = true;

				if (haveDetails)
				{
					mediaItemDescription += " (";
					// needComma puts a separator before each part that follows a part already
					// written.
					boolean needComma = false;
					if ((artist != null) && (artist.length() > 0))
					{
						mediaItemDescription += artist;
						needComma = true;
					}

					if ((album != null) && (album.length() > 0))
					{
						if (needComma) mediaItemDescription += ", ";
						mediaItemDescription += album;
						needComma = true;
					}

					if ((year != null) && (year.length() > 0))
					{
						if (needComma) mediaItemDescription += ", ";
						mediaItemDescription += year;
					}

					mediaItemDescription += ")";
				}

				// The URI is appended, after a space, only when the item reports a shareable URI.
				if (item.hasShareableUri())
				{
					if (mediaItemDescription.length() > 0) mediaItemDescription += " ";
					mediaItemDescription += item.uri;
				}
			}
		}

		return getString(R.string.listening_to, mediaItemDescription);
	}


	/**
	 * Storage permission step of setting a sound; the type argument carries the track index from
	 * the context menu. The pair is stored first because the dialog callbacks and
	 * onRequestPermissionsResult read it later. Without the permission it shows a rationale dialog
	 * or asks directly; with it, the sound is applied at once and the pair cleared.
	 */
	private void requestStoragePermission(final int requestCode, final int type)
	{
		pendingRequestCode = requestCode;
		pendingPermissionType = type;

		if (ContextCompat.checkSelfPermission(this,
			Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				final String text = getString(R.string.file_save_permission_request);
				final DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(final DialogInterface dialog, final int which)
					{
						switch (which)
						{
						case DialogInterface.BUTTON_POSITIVE:
							// Uses the stored code, which onRequestPermissionsResult later
							// receives back to choose the sound type.
							ActivityCompat.requestPermissions(Radio192013.this,
								new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
							// Declining or dismissing clears the pending pair so a later result
							// cannot apply a stale request.
							pendingRequestCode = -1;
							pendingPermissionType = -1;
							break;
						default:
							pendingRequestCode = -1;
							pendingPermissionType = -1;
							break;
						}
					}
				};
				final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(final DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingPermissionType = -1;
					}
				};
				showPermissionDialog(text, clickListener, cancelListener);
			}
			else ActivityCompat.requestPermissions(this,
				new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
		}
		else
		{
			// Permission already granted: the request code picks the RingtoneManager type and the
			// track index is applied directly.
			switch (requestCode)
			{
			case REQUEST_CODE_RINGTONE:
				setRingtoneOrSound(type, RingtoneManager.TYPE_RINGTONE);
				break;
			case REQUEST_CODE_NOTIFICATION_SOUND:
				setRingtoneOrSound(type, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case REQUEST_CODE_ALARM_SOUND:
				setRingtoneOrSound(type, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}

			pendingRequestCode = -1;
			pendingPermissionType = -1;
		}
	}


	/**
	 * Asks the manager service to load the saved list from PLAYLIST_FILENAME with the given
	 * maximum age; the answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, the
	 * latter leading to expandPlaylist.
	 */
	private void scheduleLoadPlaylist(final long maxAge)
	{
		final Intent intent = new Intent("net.mivorio.dev622020.app687577.Radio192013.PlaylistManager.action.LOAD", null, this,
			Radio192013_PlaylistManager.class);
		intent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}


	/**
	 * Shows the summary dialog for an item once its lookup is done. The pending task and item are
	 * cleared at once, so the progress dialog's cancel handler and onSaveInstanceState no longer
	 * see a lookup in progress. The view work is posted to the UI-thread handler.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo)
	{
		trackInfoTask = null;
		trackInfoItem = null;
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					// No Shoutcast data, or the empty instance, shows only the item title and
					// leaves the Shoutcast text empty so its section is hidden.
					if ((shoutcastInfo == null) || (shoutcastInfo == ShoutcastInfo.empty()))
					{
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					else
					{
						final String n = System.getProperty("line.separator");
						// With a song title, the title is the item title, a blank line, then the
						// song; for item title Station and song Tune it reads Station, an empty
						// line, then Tune.
						if (shoutcastInfo.getSongTitle().length() > 0) trackInfoTitle = item.title + n
							+ n + shoutcastInfo.getSongTitle();
						else trackInfoTitle = item.title;

						String status;
						// Any non-zero status counts as online.
						if (shoutcastInfo.status != 0) status = getString(R.string.metadata_status_online);
						else status = getString(R.string.metadata_status_offline);
						final StringBuilder builder = new StringBuilder(status).append(n);
						builder.append(getString(R.string.metadata_current_listeners,
							shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners)).append(n);
						builder.append(getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners)).append(
							n);
						builder.append(getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners)).append(
							n);
						builder.append(getString(R.string.metadata_bitrate, shoutcastInfo.bitrate));
						trackInfoShoutcast = builder.toString();
					}

					// Artist, album and year are blanked so onPrepareDialog hides those sections,
					// and the scroll offset is reset for the new description.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					// showDialog runs onPrepareDialog, which copies these fields into the dialog's
					// views, so they must be set first.
					showDialog(DIALOG_TRACK_SUMMARY);
					isNewHtml(item.uri);
				}
			});
		}
	}


	/** Ends the pending lookup; the track-info helpers call it when their result is in. */
	void resetTrackInfoDisplay()
	{
		trackInfoTask = null;
		trackInfoItem = null;
	}

	/** A new track's info is shown from the top. */
	void applyTrackInfoToViews()
	{
		trackInfoScrollY = 0;
	}

	/** Called by the helpers before the info dialog opens; this screen has nothing else to prepare. */
	void prepareTrackInfoDialog()
	{
	}

	/**
	 * True for a non-null URI that differs from lastBadHtml; with lastBadHtml null, any non-null
	 * URI counts as new. onPrepareDialog runs a Shoutcast lookup only for new URIs.
	 */
	private boolean isNewHtml(final String html)
	{
		boolean changed = false;
		if ((html != null) && !html.equals(lastBadHtml)) changed = true;
		return changed;
	}


	/**
	 * Shows exactly one of play and pause. Pause appears only when the caller says playing and the
	 * service holds this screen's list, so playback of another list shows the play button.
	 */
	private void updatePlayPauseButtons(final boolean playing)
	{
		final boolean showPause = playing && isPlaybackActive();
		if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
		{
			if (showPause) playButton.setVisibility(View.GONE);
			else playButton.setVisibility(View.VISIBLE);
		}

		if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (showPause) pauseButton.setVisibility(View.VISIBLE);
			else pauseButton.setVisibility(View.GONE);
		}
	}


	/**
	 * First step when the app may not change system settings: explains the need, then opens the
	 * system write-settings screen for this package. onActivityResult resumes with the stored pair
	 * if the permission was given.
	 */
	private void requestWriteSettingsPermission(final int requestCode, final int type)
	{
		pendingRequestCode = requestCode;
		pendingPermissionType = type;
		final String text = getString(R.string.write_settings_permission_request);
		final DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
		{
			@Override
			public final void onClick(final DialogInterface dialog, final int which)
			{
				switch (which)
				{
				case DialogInterface.BUTTON_POSITIVE:
					final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:net.mivorio.dev622020.app687577"));
					startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
					pendingRequestCode = -1;
					pendingPermissionType = -1;
					break;
				default:
					pendingRequestCode = -1;
					pendingPermissionType = -1;
					break;
				}

			}
		};
		final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
		{
			@Override
			public final void onCancel(final DialogInterface dialog)
			{
				pendingRequestCode = -1;
				pendingPermissionType = -1;
			}
		};

		showPermissionDialog(text, clickListener, cancelListener);
	}


	/**
	 * Reuses one Toast so rapid mode changes replace the shown text instead of queueing several
	 * toasts; null or empty messages are ignored.
	 */
	private void showToast(final String message)
	{
		if ((message != null) && (message.length() > 0))
		{
			if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}


	/**
	 * Hands a newly loaded or expanded list to the service. If the service holds a list that
	 * differs from the new one but is the same playlist, the current track is carried over and the
	 * service's playback state copied, so replacing the list keeps the playing position. A service
	 * holding some other list is left untouched, and one with no list gets the new list directly.
	 */
	private void syncServicePlaylist(final Playlist newPlaylist)
	{
		if ((audioService != null) && (newPlaylist != null))
		{
			final Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.prepare();
				if (!servicePlaylist.equals(playlist))
				{
					// A service playing some other list is left alone.
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) return;

					// Reconcile current index in case the playlist has been rebuilt.
					int updatedIndex = servicePlaylist.getCurrentIndex();
					// The service's own index is trusted only while it still points at the
					// service's current item; otherwise the current item is searched in the new
					// list, first as an equal item and then by URI. If it sits at 5 in the new
					// list, the new list's current index becomes 5; a result that isValidIndex
					// rejects leaves the index as it was.
					if ((updatedIndex == -1) || !AudioItem.areSame(servicePlaylist.getItem(updatedIndex), audioService.getCurrentItem()))
					{
						final AudioItem current = audioService.getCurrentItem();
						if (current != null)
						{
							// First look for a matching item. If we can't find it look for an item with the same URI.
							updatedIndex = newPlaylist.indexOf(current);
							if (updatedIndex == -1) updatedIndex = newPlaylist.indexOfUri(current.uri);
						}
						else updatedIndex = -1;
					}

					if (newPlaylist.isValidIndex(updatedIndex)) newPlaylist.setCurrentIndex(updatedIndex);
				}

				// The playback state is copied whether or not the index needed reconciling.
				newPlaylist.playbackState = audioService.getState();
			}

			// Reached for any service with a non-null new list, including one that had no list.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = AUDIO_PLAYER_TYPE;
		}
	}


	/**
	 * Applies the shuffle mode to this screen's list and the service's list and stores its name in
	 * preferences, which getPlaylistMode reads first, so the choice also holds for lists loaded
	 * later. commit writes synchronously.
	 */
	private void setShuffleMode(final Playlist.ShuffleMode mode, final String toast)
	{
		if (playlist != null) playlist.shuffleMode = mode;

		Playlist servicePlaylist = null;
		if (audioService != null) servicePlaylist = audioService.getPlaylist();
		if (servicePlaylist != null) servicePlaylist.shuffleMode = mode;

		final SharedPreferences prefs = getSharedPreferences("net.mivorio.dev622020.app687577.AudioActivity", 0);
		if (prefs != null)
		{
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(PREF_PLAYLIST_MODE, mode.name());
				editor.commit();
			}
		}

		if ((toast != null) && (toast.length() > 0)) showToast(toast);
	}


	/**
	 * Applies the repeat mode through the service, on this screen's list and in preferences. A
	 * null or empty toast text shows nothing, which the options menu relies on.
	 */
	private void setRepeatMode(final Playlist.RepeatMode mode, final String toast)
	{
		if (audioService != null) audioService.setRepeatMode(mode);
		if (playlist != null) playlist.repeatMode = mode;

		final SharedPreferences prefs = getSharedPreferences("net.mivorio.dev622020.app687577.AudioActivity", 0);
		if (prefs != null)
		{
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(PREF_REPEAT_MODE, mode.name());
				editor.commit();
			}
		}

		if ((toast != null) && (toast.length() > 0)) showToast(toast);
	}


	/**
	 * Looks the time view up on first use and keeps it for later calls.
	 */
	private void setTimeText(final String text)
	{
		if (currentTimeView == null) currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null) currentTimeView.setText(text);
	}


	/**
	 * An argument of -1 takes the color from the toolbar_theme attribute; any other value is used
	 * directly. If the attribute resolves to 0 when -1 is passed, the previous accentColor is
	 * kept. themeColor then takes the theme's accent with accentColor as its fallback, and the
	 * play, pause and stop icons and the title and time text are tinted with accentColor.
	 */
	private void applyTheme(final int accentColor)
	{
		if (accentColor == -1)
		{
			int accentThemeRes = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (accentThemeRes != 0)
			{
				final Context accentTheme = ThemeUtils.getThemeStyle(this, accentThemeRes);
				this.accentColor = ThemeUtils.getColor(accentTheme);
			}
		}
		else this.accentColor = accentColor;

		themeColor = this.accentColor;
		int accentThemeRes = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (accentThemeRes != 0)
		{
			final Context accentTheme = ThemeUtils.getThemeStyle(this, accentThemeRes);
			themeColor = ThemeUtils.getAccentColor(accentTheme, this.accentColor);
		}

		final ImageView playButton = (ImageView)findViewById(R.id.play);
		if (playButton != null) playButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		final ImageView pauseButton = (ImageView)findViewById(R.id.pause);
		if (pauseButton != null) pauseButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		final TextView titleView = (TextView)findViewById(R.id.track_title);
		if (titleView != null) titleView.setTextColor(this.accentColor);
		final TextView currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null) currentTimeView.setTextColor(this.accentColor);
		final ImageView stopButton = (ImageView)findViewById(R.id.stop);
		if (stopButton != null) stopButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
	}


	/**
	 * Checks in order that external storage is mounted, a playlist exists, the index selects an
	 * item, the item is not a live stream and, for ringtones, the device has a phone; each failure
	 * shows a long toast. When all pass, SetRingtoneService gets the item, the playlist folder and
	 * the type, and its result broadcasts reach SetRingtoneReceiver.
	 */
	private void setRingtoneOrSound(final int index, final int type)
	{
		final String extStorageState = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(extStorageState))
		{
			AudioItem mediaItem = null;
			if (playlist != null)
			{
				if (playlist.isValidIndex(index)) mediaItem = playlist.getItem(index);
				if (mediaItem != null)
				{
					if (mediaItem.source.isLiveStream())
					{
						Toast.makeText(this,
							getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)),
							Toast.LENGTH_LONG).show();
					}
					else
					{
						if (!hasPhoneService() && (type == RingtoneManager.TYPE_RINGTONE))
						{
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
						}
						else
						{
							final Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("net.mivorio.dev622020.app687577.SetRingtoneService.AUDIO_ITEM", mediaItem);
							intent.putExtra("net.mivorio.dev622020.app687577.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("net.mivorio.dev622020.app687577.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						}
					}
				}
				else Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
			else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else
		{
			Toast.makeText(this,
				getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)),
				Toast.LENGTH_LONG).show();
		}
	}


	/**
	 * Also stores the text in statusText, which is saved across recreation and compared with
	 * no_track by the audio receiver.
	 */
	private void setTrackTitle(final String text)
	{
		statusText = text;
		if (trackTitleView == null) trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null) trackTitleView.setText(text);
	}


	/**
	 * Marks the index current on this screen's list, then starts the service with the play action
	 * and the index. The item comes from the adapter, so nothing plays without an adapter or for
	 * an index it returns nothing for. Clearing trackTitleView makes updatePlaybackUi reload the
	 * title. Without a live connection it binds with the same intent, and onServiceConnected
	 * refreshes the controls.
	 */
	private void playTrack(final int index)
	{
		if (playlist != null) playlist.setCurrentIndex(index);

		AudioItem mediaItem = null;
		final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		if (adapter != null) mediaItem = (AudioItem)adapter.getItem(index);
		if (mediaItem != null)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = AUDIO_PLAYER_TYPE;
				audioService.setAutoPlay(false);
				final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra(EXTRA_TRACK_INDEX, index);
				startService(intent);
				trackTitleView = null;
				if (!audioBound)
				{
					audioBinding = true;
					bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
				}
				else updatePlaybackUi();
			}
		}
	}


	/**
	 * Readable name of a RingtoneManager type for toasts; any type other than ringtone,
	 * notification or alarm throws.
	 */
	private String ringtoneTypeName(final int type)
	{
		String name;
		switch (type)
		{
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
	 * Yields radio_event, the lowercase activity type with an event suffix.
	 */
	private static String getAnalyticsEventName()
	{
		return "Radio".toLowerCase() + "_event";
	}


	/**
	 * Rebuilds the list from the track resource arrays through the manager service. A skeleton
	 * list with the asset path, the stored shuffle mode and repeat off is handed over through the
	 * manager's static setter, then the EXPAND intent names the resource arrays and asks for a
	 * save afterwards. The refresh spinner runs until the PLAYLIST_EXPANDED or ERROR_EXPANDING
	 * broadcast hides it.
	 */
	private void expandPlaylist()
	{
		final Intent intent = new Intent("net.mivorio.dev622020.app687577.Radio192013.PlaylistManager.action.EXPAND", null,
			getApplicationContext(), Radio192013_PlaylistManager.class);
		final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio192013/radio_playlist_687577_622020_192013";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = getClass().getName();
		Radio192013_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.FILES_RES_ID", R.array.Radio192013_track_files);
		intent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio192013_track_titles);
		intent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio192013_track_descriptions);
		intent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio192013_track_types);
		intent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshAction();
	}


	/**
	 * Binds the current list to the RecyclerView, creating the adapter on first use and swapping
	 * its list later, then scrolls to the first visible row saved by savePlaylistState. A pending
	 * auto-play starts track 0 only if the service is stopped, or paused on a different list; the
	 * request is cleared either way.
	 */
	private void refreshList()
	{
		if (recyclerView != null)
		{
			if (recyclerView.getAdapter() == null)
			{
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio192013));
			}
			else
			{
				final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
				if (adapter != null) adapter.setPlaylist(playlist);
			}

			final SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
			{
				final int listIndex = prefs.getInt("listIndex", 0);
				if (layoutManager != null) layoutManager.scrollToPosition(listIndex);
			}

			if (autoPlayPending && (playlist != null) && (audioService != null))
			{
				final Playlist audioServicePlaylist = audioService.getPlaylist();
				final boolean matches = playlist.isSamePlaylist(audioServicePlaylist);
				if (audioService.isStopped() || (audioService.isPaused() && !matches)) playTrack(0);
				autoPlayPending = false;
			}
		}
	}


	/**
	 * Precedence: the name saved in preferences, then this screen's list, then the service, then
	 * SEQUENTIAL. A saved name that is not a constant of the enum makes valueOf throw
	 * IllegalArgumentException.
	 */
	private Playlist.ShuffleMode getPlaylistMode()
	{
		Playlist.ShuffleMode mode = null;
		final SharedPreferences prefs = getSharedPreferences("net.mivorio.dev622020.app687577.AudioActivity", 0);
		if (prefs != null)
		{
			final String savedMode = prefs.getString(PREF_PLAYLIST_MODE, null);
			if (savedMode != null) mode = Playlist.ShuffleMode.valueOf(savedMode);
		}

		if (mode == null)
		{
			if (playlist != null) mode = playlist.shuffleMode;
			else if (audioService != null) mode = audioService.getShuffleMode();
			else mode = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return mode;
	}


	/**
	 * Stores the first fully visible row, or 0 when no row is fully visible (-1), plus the list's
	 * playback state and current index, in this activity's private preferences; refreshList reads
	 * listIndex back. Nothing is written without a layout manager.
	 */
	private void savePlaylistState()
	{
		if (layoutManager != null)
		{
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) listIndex = 0;
			final SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
			{
				final SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", listIndex);
					if (playlist != null)
					{
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}


	/**
	 * The service's controls belong to this screen only while the service holds the same playlist;
	 * most UI updates and AudioServiceReceiver check this first.
	 */
	private boolean isPlaybackActive()
	{
		boolean active = (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
		return active;
	}


	/**
	 * Below Android 6.0 (API 23) writing system settings needs no runtime grant, so it reports
	 * true.
	 */
	private boolean canWriteSettings()
	{
		boolean canWrite = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) canWrite = Settings.System.canWrite(this);
		return canWrite;
	}


	/**
	 * Reports a phone unless a TelephonyManager exists and says PHONE_TYPE_NONE; a missing manager
	 * counts as a phone.
	 */
	private boolean hasPhoneService()
	{
		boolean hasService = true;
		final TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		if ((tm != null) && (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)) hasService = false;
		return hasService;
	}


	/**
	 * Expands the refresh item's action view to show progress. Before the options menu exists it
	 * only sets refreshPending, and onCreateOptionsMenu calls back here.
	 */
	private void showRefreshAction()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.expandActionView(refreshMenuItem);
			refreshPending = false;
		}
		else refreshPending = true;
	}


	/**
	 * Also clears refreshPending so a menu created later does not show progress.
	 */
	private void hideRefreshAction()
	{
		if (refreshMenuItem != null) MenuItemCompat.collapseActionView(refreshMenuItem);
		refreshPending = false;
	}


	/**
	 * Mirrors the service in the controls when it holds this screen's list; otherwise nothing
	 * changes. The title is set only when trackTitleView is not cached, which playTrack and onStop
	 * arrange by clearing it.
	 */
	private void updatePlaybackUi()
	{
		if ((audioService != null) && isPlaybackActive())
		{
			if (audioService.hasTrack())
			{
				if (trackTitleView == null) setTrackTitle(audioService.getNowPlayingText());
				final int position = audioService.getPosition();
				if (position != -1) setTimeText(TimeFormatter.format(position));
				else setTimeText("0:00");

				if (audioService.isPlaying() && (currentTimeView != null))
				{
					// Removing before posting keeps a single progress chain even when this runs
					// several times.
					currentTimeView.removeCallbacks(progressUpdater);
					currentTimeView.postDelayed(progressUpdater, 1000L);
				}
			}
			else setTimeText("0:00");

			updatePlayPauseButtons(audioService.isPlaying());
		}
	}


	/**
	 * Hands the current list to the manager through its static setter, then asks it to write
	 * PLAYLIST_FILENAME.
	 */
	private void savePlaylist()
	{
		final Intent intent = new Intent("net.mivorio.dev622020.app687577.Radio192013.PlaylistManager.action.SAVE", null, this,
			Radio192013_PlaylistManager.class);
		intent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Radio192013_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}


	/**
	 * Negative indexes, such as RecyclerView's -1 for no position, are ignored.
	 */
	@Override
	public final void onTrackClick(final int index)
	{
		if (index >= 0)
		{
			playTrack(index);
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
		}
	}


	/**
	 * Builds the long-press menu for a row; each entry carries its action as the group id and the
	 * row index as the item id. Track info needs a non-null item, and the ringtone entry also
	 * needs a phone.
	 */
	@Override
	public final void onCreateTrackContextMenu(final ContextMenu menu, final int index)
	{
		if ((playlist != null) && playlist.isValidIndex(index))
		{
			final AudioItem mediaItem = playlist.getItem(index);
			if (mediaItem != null)
			{
				menu.setHeaderTitle(mediaItem.title);
				menu.add(CONTEXT_MENU_TRACK_SUMMARY, index, 0, R.string.audio_context_menu_track_info);
			}
			else menu.setHeaderTitle(R.string.audio_context_menu_title);
			if (ringtoneAllowed && hasPhoneService()) menu.add(CONTEXT_MENU_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
			if (notificationAllowed) menu.add(CONTEXT_MENU_NOTIFICATION_SOUND, index, 0, R.string.audio_context_menu_notification_sound);
			if (alarmAllowed) menu.add(CONTEXT_MENU_ALARM_SOUND, index, 0, R.string.audio_context_menu_alarm_sound);
			if (shareAllowed) menu.add(CONTEXT_MENU_SHARE_TRACK, index, 0, R.string.audio_context_menu_share);
		}
	}


	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio192013_activity_title);
	}


	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}


	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}


	@Override
	public String[] getParentClassNamesArray()
	{
		String[] names = getResources().getStringArray(R.array.activity_000_classes);
		return names;
	}


	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}


	@Override
	protected boolean isParentReachable()
	{
		return helper.isReachable(this, "material");
	}


	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}


	/**
	 * Return from the write-settings screen: if writing is now allowed and a request is pending,
	 * it continues with the storage permission step using the stored code and index; otherwise the
	 * request is dropped.
	 */
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data)
	{
		if (requestCode == REQUEST_CODE_WRITE_SETTINGS)
		{
			if (canWriteSettings())
			{
				if ((pendingRequestCode != -1) && (pendingPermissionType != -1)) requestStoragePermission(
					pendingRequestCode, pendingPermissionType);
			}
			else
			{
				pendingRequestCode = -1;
				pendingPermissionType = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}


	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}


	/**
	 * Dispatches the control buttons. Play, pause and stop go to the service as intents; prev and
	 * next go to the service only while it holds this screen's list, and otherwise just move this
	 * list's current index and redraw the rows.
	 */
	@Override
	public void onClick(final View view)
	{
		if (view != null)
		{
			final int id = view.getId();
			if (id == R.id.play)
			{
				if (audioService != null)
				{
					// Play first hands over this screen's list, so pressing it takes playback over
					// from any other list, starting at the current index, or 0 without a list.
					audioService.setPlaylist(playlist);
					audioService.playerType = AUDIO_PLAYER_TYPE;
					final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					final int index = (playlist != null) ? playlist.getCurrentIndex() : 0;
					intent.putExtra(EXTRA_TRACK_INDEX, index);
					intent.putExtra(EXTRA_PLAYER_TYPE, AUDIO_PLAYER_TYPE);
					startService(intent);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.prev)
			{
				if (isPlaybackActive())
				{
					final Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null)
				{
					playlist.previous();
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}
				else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			else if (id == R.id.next)
			{
				if (isPlaybackActive())
				{
					final Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null)
				{
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}
				else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			else if (id == R.id.indicator_shuffle)
			{
				// Toggles from getPlaylistMode, so the stored preference decides the present
				// state.
				if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				else setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
			else if (id == R.id.indicator_repeat)
			{
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; without a list it
				// starts from OFF.
				final Playlist.RepeatMode mode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (mode)
				{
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
	 * The item id is the row index from onCreateTrackContextMenu and the group id selects the
	 * action. An id of -1 or an unknown group goes to the superclass; each known group reports
	 * handled even when its preconditions fail.
	 */
	@Override
	public boolean onContextItemSelected(final MenuItem item)
	{
		boolean handled;

		final int index = item.getItemId();
		if (index != -1)
		{
			switch (item.getGroupId())
			{
			case CONTEXT_MENU_RINGTONE:
				if (ringtoneAllowed)
				{
					// Permission to write system settings is obtained first, then storage; the row
					// index travels as the type argument through both steps.
					if (canWriteSettings()) requestStoragePermission(REQUEST_CODE_RINGTONE, index);
					else requestWriteSettingsPermission(REQUEST_CODE_RINGTONE, index);
				}
				break;
			case CONTEXT_MENU_NOTIFICATION_SOUND:
				if (notificationAllowed)
				{
					if (canWriteSettings()) requestStoragePermission(REQUEST_CODE_NOTIFICATION_SOUND, index);
					else requestWriteSettingsPermission(REQUEST_CODE_NOTIFICATION_SOUND, index);
				}
				break;
			case CONTEXT_MENU_ALARM_SOUND:
				if (alarmAllowed)
				{
					if (canWriteSettings()) requestStoragePermission(REQUEST_CODE_ALARM_SOUND, index);
					else requestWriteSettingsPermission(REQUEST_CODE_ALARM_SOUND, index);
				}
				break;
			case CONTEXT_MENU_SHARE_TRACK:
				if (shareAllowed)
				{
					Intent shareIntent = null;
					if (playlist != null)
					{
						final AudioItem mediaItem = playlist.getItem(index);
						if (mediaItem != null)
						{
							String text = describeItem(mediaItem);
							// Falls back to the theme's display name when describeItem yields
							// empty text.
							if (text.length() == 0) text = getString(R.string.listening_to,
								ThemeColors.getDisplayName(this, accentThemeId));
							shareIntent = new Intent("android.intent.action.SEND");
							shareIntent.setType("text/plain");
							shareIntent.putExtra("android.intent.extra.TEXT", text);
						}
						else Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
					else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

					if (shareIntent != null) startActivity(shareIntent);
				}
				break;
			case CONTEXT_MENU_TRACK_SUMMARY:
				if (playlist != null)
				{
					final AudioItem mediaItem = playlist.getItem(index);
					if (mediaItem != null)
					{
						mediaItem.source.isLiveStream();
						// trackInfoItem must be set before showDialog, because onPrepareDialog
						// reads it to start the lookup.
						trackInfoItem = mediaItem;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;
			case CONTEXT_MENU_DOWNLOAD_AND_PLAY:
				if (playlist != null)
				{
					final AudioItem mediaItem = playlist.getItem(index);
					// Download applies only to downloadable items that are not live streams. With
					// the cache service bound it is called directly; otherwise the request goes
					// out as a DOWNLOAD intent, with AUTOPLAY true here and false for the plain
					// download entry.
					if ((mediaItem != null) && mediaItem.isDownloadable() && !mediaItem.source.isLiveStream())
					{
						if (audioCacheService != null) audioCacheService.download(mediaItem.uri, false, true);
						else
						{
							final Intent intent = new Intent("net.mivorio.dev622020.app687577.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
							intent.putExtra("net.mivorio.dev622020.app687577.extra.FROM_URI", mediaItem.uri);
							intent.putExtra("net.mivorio.dev622020.app687577.extra.AUTOPLAY", true);
							startService(intent);
						}

						getAnalyticsEventName();
						getActivityTitleForAnalytics();
					}
				}
				break;
			case CONTEXT_MENU_DOWNLOAD:
				if (playlist != null)
				{
					final AudioItem mediaItem = playlist.getItem(index);
					if ((mediaItem != null) && mediaItem.isDownloadable() && !mediaItem.source.isLiveStream())
					{
						if (audioCacheService != null) audioCacheService.download(mediaItem.uri, false, false);
						else
						{
							final Intent intent = new Intent("net.mivorio.dev622020.app687577.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
							intent.putExtra("net.mivorio.dev622020.app687577.extra.FROM_URI", mediaItem.uri);
							intent.putExtra("net.mivorio.dev622020.app687577.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
			case CONTEXT_MENU_CANCEL_DOWNLOAD:
				if ((playlist != null) && (audioCacheService != null))
				{
					final AudioItem mediaItem = playlist.getItem(index);
					if (mediaItem != null) audioCacheService.cancelDownload(mediaItem.uri);
				}
				break;
			case CONTEXT_MENU_PLAY:
				playTrack(index);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			case CONTEXT_MENU_RESUME:
				playTrack(index);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			case CONTEXT_MENU_PAUSE:
				if ((audioService != null) && (playlist != null))
				{
					// Pause and stop act only when the row is the current track of the list the
					// service is playing.
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
					{
						audioService.playerType = AUDIO_PLAYER_TYPE;
						audioService.setAutoPlay(false);
						final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			case CONTEXT_MENU_STOP:
				if ((audioService != null) && (playlist != null))
				{
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
					{
						audioService.playerType = AUDIO_PLAYER_TYPE;
						audioService.setAutoPlay(false);
						final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			case CONTEXT_MENU_RESET_PROGRESS:
				if ((audioService != null) && (playlist != null))
				{
					boolean reset;
					// For the current track of the active list the service position is reset too;
					// for other rows only the cache progress is cleared, which needs the cache
					// service. The rows are redrawn only when something was reset.
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
					{
						audioService.playerType = AUDIO_PLAYER_TYPE;
						audioService.setAutoPlay(false);
						audioService.resetPosition();
						if (audioCacheService != null) audioCacheService.setProgress(playlist.getUri(index), 0);
						reset = true;
					}
					else if (audioCacheService != null)
					{
						audioCacheService.setProgress(playlist.getUri(index), 0);
						reset = true;
					}
					else reset = false;

					if (reset)
					{
						final RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) adapter.notifyDataSetChanged();
					}
				}
				break;
			case CONTEXT_MENU_REMOVE_FROM_CACHE:
				if (playlist != null)
				{
					final AudioItem mediaItem = playlist.getItem(index);
					if (mediaItem != null)
					{
						// Deletion runs on the bound cache service or, without one, through a
						// DELETE intent.
						if (audioCacheService != null) audioCacheService.deleteFile(mediaItem.uri);
						else
						{
							final Intent intent = new Intent("net.mivorio.dev622020.app687577.AudioCache.action.DELETE", null,
								getApplicationContext(), AudioCacheService.class);
							intent.putExtra("net.mivorio.dev622020.app687577.extra.FROM_URI", mediaItem.uri);
							startService(intent);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
			}

			handled = true;
		}
		else handled = super.onContextItemSelected(item);

		return handled;
	}


	/**
	 * Sets up the views, restores dialog and refresh state, then chooses where the list comes
	 * from. With the manager idle, an expandable list is requested from it and a fixed list is
	 * built from the resource arrays at once. With the manager busy, its broadcast will deliver
	 * the list and only the spinner state is restored. Theme colors are applied last, once the
	 * controls exist.
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Radio192013_activity_title);

		final ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
		if (musicControls != null)
		{
			musicControls.setLayoutResource(R.layout.radio_controls);
			musicControls.setInflatedId(View.NO_ID);
			// inflate replaces the stub with the radio controls; the stub is hidden if nothing was
			// inflated.
			if (musicControls.inflate() == null) musicControls.setVisibility(View.GONE);
		}

		if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null) playButton.setOnClickListener(this);
		if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) pauseButton.setOnClickListener(this);
		if (stopButton == null) stopButton = (ImageButton)findViewById(R.id.stop);
		if (stopButton != null) stopButton.setOnClickListener(this);

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Looked up only while the field still holds its -1 default.
		if (accentThemeId == -1) accentThemeId = ThemeColors.getThemeId(this);

		boolean requestRefresh = false;
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
			lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD_HTML);
			trackInfoItem = (AudioItem)savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
			// A lookup in progress or an open dialog at save time gives scheduleLoadPlaylist a
			// maximum age of 0 instead of a day.
			requestRefresh = (trackInfoItem != null) || showingTrackInfo;
			trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);
			statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
			if (statusText != null) setTrackTitle(statusText);
			needRefresh = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_EXPANDABLE);
			refreshPending = savedInstanceState.getBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY);
		}

		autoPlayPending = false;

		if (!Radio192013_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(Radio192013.this,
				R.array.Radio192013_track_types, R.array.Radio192013_track_files);
			if (playlistExpandable)
			{
				needRefresh = true;
				// Since requestRefresh already includes showingTrackInfo, the maximum age is 0
				// exactly when requestRefresh is true, and DateUtils.DAY_IN_MILLIS otherwise.
				scheduleLoadPlaylist(!showingTrackInfo && !requestRefresh ? DateUtils.DAY_IN_MILLIS : 0L);
			}
			else
			{
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Radio192013/radio_playlist_687577_622020_192013";
				expander = expander.withResources(Radio192013.this, R.array.Radio192013_track_files,
					R.array.Radio192013_track_titles, R.array.Radio192013_track_descriptions,
					R.array.Radio192013_track_types);
				expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				expander.shuffleMode = getPlaylistMode();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.ownerClassName = getClass().getName();
				playlist = expander.build();
				refreshList();
			}
		}
		else
		{
			// On a first start while the manager is busy, expandability is recomputed; on
			// recreation the restored flags stay.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(Radio192013.this,
					R.array.Radio192013_track_types, R.array.Radio192013_track_files);
				needRefresh = playlistExpandable;
			}

			// An expansion in progress shows the refresh spinner, deferred through refreshPending
			// until the menu exists.
			if (Radio192013_PlaylistManager.isExpanding(this)) showRefreshAction();
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		final Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) lastRotation = display.getRotation();

		applyTheme(-1);
	}


	/**
	 * Builds the two dialogs once; showDialog reuses them and onPrepareDialog fills them on every
	 * show.
	 */
	@Override
	protected Dialog onCreateDialog(final int id)
	{
		Dialog dialog;
		switch (id)
		{
		case DIALOG_TRACK_SUMMARY:
			// The inflated view is kept for onPrepareDialog and onSaveInstanceState.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			final AlertDialog.Builder builder = new AlertDialog.Builder(this).setCancelable(true).setView(
				trackInfoView);
			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(final DialogInterface dialog, final int which)
				{
					// Closing the summary clears the flag so a recreated screen does not restore
					// it.
					showingTrackInfo = false;
				}
			});
			builder.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(final DialogInterface dialog)
				{
					showingTrackInfo = false;
				}
			});
			dialog = builder.create();
			break;
		case DIALOG_GETTING_TRACK_INFO:
			final ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(final DialogInterface dialog)
				{
					// Cancelling the progress dialog stops the lookup and removes the dialog, so
					// the next showDialog builds and prepares it anew.
					if (trackInfoTask != null)
					{
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						trackInfoItem = null;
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
	 * Pins share to the toolbar when configured and keeps the refresh item only when needRefresh
	 * is set, showing progress deferred from before the menu existed.
	 */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu)
	{
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (shareActionAlwaysShown)
		{
			final MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null)
			{
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenuItem != null)
				{
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else menu.removeItem(R.id.share);

		if (needRefresh)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshPending) showRefreshAction();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		// Passes the inflater and menu to the base class's three-argument overload.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}


	/**
	 * Cancels a running lookup and drops the item and service references as the activity goes
	 * away.
	 */
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		trackInfoItem = null;
		audioService = null;
	}


	@Override
	public boolean onOptionsItemSelected(final MenuItem item)
	{
		boolean handled = false;
		switch (item.getItemId())
		{
		// Share text comes from the service's now-playing text when it has a track, unless that
		// text is empty or the no_track string, plus the current item's shareable URI. Without a
		// service track it describes this list's current item. If both give nothing, it names the
		// theme's display name.
		case R.id.share:
			String title = "";
			if ((audioService != null) && audioService.hasTrack())
			{
				title = audioService.getNowPlayingText();
				if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track)))
					title = getString(R.string.listening_to, title);
				else title = "";
				final AudioItem mediaItem = audioService.getCurrentItem();
				if ((mediaItem != null) && mediaItem.hasShareableUri())
				{
					if (title.length() > 0) title += " ";
					title += mediaItem.uri;
				}
			}
			else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) title = describeItem(playlist.getCurrentItem());

			if (title.length() == 0) title = getString(R.string.listening_to,
				ThemeColors.getDisplayName(this, accentThemeId));
			final Intent shareIntent = new Intent("android.intent.action.SEND");
			shareIntent.setType("text/plain");
			shareIntent.putExtra("android.intent.extra.TEXT", title);
			startActivity(shareIntent);
			handled = true;
			break;
		case R.id.stop:
			if (audioService != null)
			{
				final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}

			handled = true;
			break;
		case R.id.refresh:
			// Saves the scroll position first, since expanding replaces the list and refreshList
			// scrolls back to the saved row.
			savePlaylistState();
			expandPlaylist();
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;
		// The shuffle entries leave handled false, so the superclass also sees them.
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.repeat_mode_off:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		case R.id.goto_current_track:
			// Shows the no-current-track toast whatever is playing.
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		default:
			break;
		}

		return handled || super.onOptionsItemSelected(item);
	}


	@Override
	protected void onPause()
	{
		super.onPause();
		// Saves the list position and track state each time the screen leaves the foreground.
		savePlaylistState();
		configChanging = false;
	}


	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog)
	{
		// Fills the summary dialog from the trackInfo fields, or starts the lookup when the
		// progress dialog appears. Each summary section's heading, line and text are shown only
		// when its text is non-empty.
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_SUMMARY)
		{
			if (showingTrackInfo && (trackInfoView != null))
			{
				TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleText != null)
				{
					// An empty or missing title shows the track_has_no_title string.
					if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) titleText.setText(trackInfoTitle);
					else titleText.setText(getString(R.string.track_has_no_title));
				}

				// Artist heading, line, and text.
				View headingView = trackInfoView.findViewById(R.id.artist_heading);
				View summaryView = trackInfoView.findViewById(R.id.artist_line);
				TextView textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
				{
					if (headingView != null) headingView.setVisibility(View.VISIBLE);
					if (summaryView != null) summaryView.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (headingView != null) headingView.setVisibility(View.GONE);
					if (summaryView != null) summaryView.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}

				// Album heading, line, and text.
				headingView = trackInfoView.findViewById(R.id.album_heading);
				summaryView = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
				{
					if (headingView != null) headingView.setVisibility(View.VISIBLE);
					if (summaryView != null) summaryView.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (headingView != null) headingView.setVisibility(View.GONE);
					if (summaryView != null) summaryView.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}

				// Year heading, line, and text.
				headingView = trackInfoView.findViewById(R.id.year_heading);
				summaryView = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
				{
					if (headingView != null) headingView.setVisibility(View.VISIBLE);
					if (summaryView != null) summaryView.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (headingView != null) headingView.setVisibility(View.GONE);
					if (summaryView != null) summaryView.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}

				// Shoutcast info heading, line, and text.
				headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				summaryView = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
				{
					if (headingView != null) headingView.setVisibility(View.VISIBLE);
					if (summaryView != null) summaryView.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (headingView != null) headingView.setVisibility(View.GONE);
					if (summaryView != null) summaryView.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}

				// Description heading, line, and text.
				headingView = trackInfoView.findViewById(R.id.description_heading);
				summaryView = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView)trackInfoView.findViewById(R.id.description_text);
				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
				{
					if (headingView != null) headingView.setVisibility(View.VISIBLE);
					if (summaryView != null) summaryView.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							// The scroll is posted so it runs after layout, once the description
							// has its height and the saved offset can be reached.
							scrollView.post(new Runnable()
							{
								@Override
								public void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (headingView != null) headingView.setVisibility(View.GONE);
					if (summaryView != null) summaryView.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}
			}
		}
		else if (id == DIALOG_GETTING_TRACK_INFO)
		{
			// Picks the lookup by item kind: live streams get a Shoutcast lookup only for a new
			// URI and otherwise show empty stream info, assets are read through a file descriptor,
			// and other items are fetched by URI. Each task reports to a listener built with this
			// activity and the item.
			final AudioItem mediaItem = trackInfoItem;
			if (mediaItem != null)
			{
				if (mediaItem.source.isLiveStream())
				{
					if (isNewHtml(mediaItem.uri))
					{
						trackInfoItem = mediaItem;
						final Radio192013ShoutcastCallback listener = new Radio192013ShoutcastCallback(this, mediaItem);
						final ShoutcastInfoTask task = new ShoutcastInfoTask(listener);
						trackInfoTask = task;
						task.execute( mediaItem.uri );
					}
					else showTrackInfo(mediaItem, ShoutcastInfo.empty());
				}
				else
				{
					trackInfoItem = mediaItem;
					final Radio192013TrackInfoListener listener = new Radio192013TrackInfoListener(this, mediaItem);
					if (mediaItem.isAsset())
					{
						final AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
						trackInfoTask = task;
						try
						{
							String assetPath = mediaItem.uri;
							final String folder = (playlist != null) ? playlist.folder : null;
							// Asset paths are relative to the playlist folder; folder f and URI
							// a.mp3 give f/a.mp3.
							if (folder != null && !"".equals(folder)) assetPath = folder + "/" + assetPath;
							task.execute( getAssets().openFd(assetPath) );
						}
						catch (final IOException e)
						{
							// If the asset cannot be opened, the lookup state is cleared and a
							// refresh task is posted for the item.
							e.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;
							if (handler != null) handler.post(new Radio192013RefreshTask(this, mediaItem));
						}
					}
					else
					{
						final RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
						trackInfoTask = task;
						task.execute( mediaItem.uri );
					}
				}
			}
			else if (handler != null)
			{
				// With no item to look up, a toast task is posted instead.
				handler.post(new Radio192013ToastTask(this));
			}
		}
	}


	@Override
	public boolean onPrepareOptionsMenu(final Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}


	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions,
	                                       final int[] grantResults)
	{
		boolean isGranted;
		// Handles the system answer for the three sound codes: the first grant result decides, and
		// pendingPermissionType supplies the track index. The pending pair is cleared afterwards
		// for every code.
		switch (requestCode)
		{
		case REQUEST_CODE_RINGTONE:
			isGranted = (grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED);
			if (isGranted) setRingtoneOrSound(pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
			break;
		case REQUEST_CODE_NOTIFICATION_SOUND:
			isGranted = (grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED);
			if (isGranted) setRingtoneOrSound(pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
			break;
		case REQUEST_CODE_ALARM_SOUND:
			isGranted = (grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED);
			if (isGranted) setRingtoneOrSound(pendingPermissionType, RingtoneManager.TYPE_ALARM);
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}

		pendingRequestCode = -1;
		pendingPermissionType = -1;
	}


	@Override
	protected void onRestart()
	{
		super.onRestart();

		// For expandable lists, refreshes the ad and brings the list up to date: with manager
		// status EXPANDED the list is expanded again, and with SAVED it is reloaded with a one-day
		// maximum age.
		if (playlistExpandable)
		{
			AdManager.refresh();

			// Ensure playlist is up to date
			final PlaylistStatus status = Radio192013_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) expandPlaylist();
			else if (status == PlaylistStatus.SAVED) scheduleLoadPlaylist(DateUtils.DAY_IN_MILLIS);
		}
	}


	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}


	@Override
	protected void onResume()
	{
		super.onResume();
	}


	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks a configuration change in progress; onPause resets the flag.
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}


	@Override
	public void onSaveInstanceState(final Bundle outStates)
	{
		// Saves track info state, the refresh flags and the status text so onCreate can restore
		// the dialogs and the title.
		super.onSaveInstanceState(outStates);
		if (trackInfoItem != null) outStates.putParcelable(KEY_GETTING_TRACK_INFO, trackInfoItem);
		outStates.putString(KEY_LAST_BAD_HTML, lastBadHtml);
		outStates.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);

		// Save current scroll position for description in case the size of the
		// dialog changes.
		if (showingTrackInfo && (trackInfoView != null))
		{
			final View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				// The scroll offset is read now because the dialog may be laid out at a different
				// size after recreation.
				trackInfoScrollY = scrollView.getScrollY();
				outStates.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}

		outStates.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
		outStates.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
		outStates.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
		outStates.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
		outStates.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outStates.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
		outStates.putBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY, refreshPending);
		outStates.putBoolean(KEY_NEED_REFRESH_ACTION, needRefresh);
		outStates.putBoolean(KEY_PLAYLIST_EXPANDABLE, playlistExpandable);
		outStates.putString(KEY_STATUS_TEXT, statusText);
	}


	@Override
	protected void onStart()
	{
		super.onStart();

		// Reads the default play mode, binds the audio service if no bind is active or pending,
		// registers each receiver once, and refreshes the controls. Because onStop leaves
		// audioService set, this refresh can use the previous service before the new connection
		// arrives.
		playerMode = PodcastPreferences.getDefaultPlayMode(this);

		if (!audioBound && !audioBinding)
		{
			audioBinding = true;
			final Intent intent = new Intent("net.mivorio.dev622020.app687577.audio.action.START", null, this, AudioService.class);
			intent.putExtra(EXTRA_PLAYER_TYPE, AUDIO_PLAYER_TYPE);
			// BIND_AUTO_CREATE creates the service if needed; onServiceConnected finishes the
			// setup.
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioReceiver == null)
		{
			// Listens for the five audio service actions; this registration and the two below are
			// undone in onStop.
			IntentFilter filter = new IntentFilter(BROADCAST_STATE_CHANGED);
			filter.addAction(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
			filter.addAction(BROADCAST_POSITION_CHANGED);
			filter.addAction(BROADCAST_TRACK_CHANGED);
			filter.addAction(BROADCAST_ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) registerReceiver(audioReceiver, filter);
		}

		if (setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("net.mivorio.dev622020.app687577.SetRingtoneService.RINGTONE_SET");
			filter.addAction("net.mivorio.dev622020.app687577.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) registerReceiver(setRingtoneReceiver, filter);
		}

		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("net.mivorio.dev622020.app687577.Radio192013.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("net.mivorio.dev622020.app687577.Radio192013.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("net.mivorio.dev622020.app687577.Radio192013.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("net.mivorio.dev622020.app687577.Radio192013.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("net.mivorio.dev622020.app687577.Radio192013.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) registerReceiver(playlistReceiver, filter);
		}

		updatePlaybackUi();
	}


	@Override
	protected void onStop()
	{
		super.onStop();

		// Reverses onStart: saves an expandable list unless the manager is already saving or
		// expanding, cancels the cache sync, unbinds, unregisters all three receivers and stops
		// the blink and progress updates. Dropping the cached title and seek bar views makes them
		// be looked up again.
		if (playlistExpandable && !Radio192013_PlaylistManager.isSavingOrExpanding(this)) savePlaylist();

		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (audioBound || audioBinding)
		{
			unbindService(audioConnection);
			audioBound = false;
			audioBinding = false;
		}

		if (audioReceiver != null)
		{
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (setRingtoneReceiver != null)
		{
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistReceiver != null)
		{
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		trackTitleView = null;
		seekBar = null;
		hideRefreshAction();
		// Restarted by onServiceConnected after onStart binds again, if playback is still paused.
		if (blinkController != null) blinkController.stop();
		// The time text is made visible and its pending progress updates removed, so a stopped
		// screen shows a steady time.
		if (currentTimeView != null)
		{
			currentTimeView.removeCallbacks(progressUpdater);
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}


	@Override
	protected void onToolbarSwatchReady(int backgroundColor, final int accentColor)
	{
		// Color the music controls to match the toolbar.
		if (backgroundColor != -1)
		{
			// A background color of -1 leaves the controls' background alone; the accent is
			// applied either way through applyTheme.
			toolbarColor = backgroundColor;
			final LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControls != null) musicControls.setBackgroundColor(toolbarColor);
		}

		applyTheme(accentColor);
	}


	@Override
	protected void onUserLeaveHint()
	{
		// Intentionally empty.
	}


	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * Background pass that reconciles cache records with the files on disk and with the service
	 * state for each playlist item. It reads owner, which must be set before execute, and returns
	 * whether any record changed so onPostExecute redraws the list. Cancellation is checked before
	 * each item.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
	{
		Radio192013 owner;


		@Override
		protected final Boolean doInBackground(final Void... args)
		{
			boolean changed = false;
			if ((owner.playlist != null) && (owner.audioCacheService != null))
			{
				// A completed record is marked incomplete when caching is turned off or its file
				// is gone.
				final boolean keepFiles = CachePreferences.isCacheEnabled();
				final boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
				if (owner.audioService != null)
				{
					final boolean isActive = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
					// When the service is not on this list, currentItem is AudioItem.empty(), and
					// the later status writes still require isActive.
					AudioItem currentItem = (isActive) ? owner.audioService.getCurrentItem() : AudioItem.empty();
					for (int i = 0, limit = owner.playlist.size(); (i < limit) && !isCancelled(); ++i)
					{
						final AudioItem mediaItem = owner.playlist.getItem(i);
						if (mediaItem != null)
						{
							final String cacheKey = mediaItem.uri;
							final boolean isCurrentItem = mediaItem.isSameAs(currentItem);
							if (owner.audioCacheService.contains(cacheKey))
							{
								CacheItem cacheItem = owner.audioCacheService.getItem(cacheKey);
								if (cacheItem.completed)
								{
									boolean deleteCacheItem = !keepFiles;
									if (!deleteCacheItem)
									{
										boolean fileExists = false;
										if (owner.audioCacheService != null)
										{
											if (cacheKey != null && cacheKey.length() > 0)
											{
												final File mediaFile = new File(owner.audioCacheService.getPath(cacheKey));
												if (mediaFile.exists()) fileExists = true;
											}
										}

										deleteCacheItem = !fileExists;
									}

									if (deleteCacheItem)
									{
										owner.audioCacheService.setCompleted(cacheKey, false);
										changed = true;
									}
								}

								final CacheItem.CacheState status = cacheItem.state;
								// Queued items start downloading when auto-download is on. An item
								// recorded as playing or streaming that is not the active current
								// track is set to STOPPED.
								if (autoDownload && (status == CacheItem.CacheState.QUEUED))
								{
									if (mediaItem.isDownloadable() && !mediaItem.source.isLiveStream())
									{
										owner.audioCacheService.download(mediaItem.uri, false, false);
									}
								}
								else if ((status == CacheItem.CacheState.PLAYING) || (status == CacheItem.CacheState.STREAMING))
								{
									if (!isActive || !isCurrentItem)
									{
										owner.audioCacheService.setStatus(cacheKey, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}

							// The active current track gets STREAMING or PLAYING from the
							// service's mode, or PAUSED; a stopped service leaves its record as it
							// is.
							if (isActive && isCurrentItem)
							{
								if (owner.audioService.isPlaying())
								{
									if (owner.audioService.isStreaming())
									{
										owner.audioCacheService.setStatus(cacheKey, CacheItem.CacheState.STREAMING);
										changed = true;
									}
									else
									{
										owner.audioCacheService.setStatus(cacheKey, CacheItem.CacheState.PLAYING);
										changed = true;
									}
								}
								else if (owner.audioService.isPaused())
								{
									owner.audioCacheService.setStatus(cacheKey, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else
				{
					// Without a service only the file checks run; playback states are left
					// unchanged.
					for (int i = 0, limit = owner.playlist.size(); (i < limit) && !isCancelled(); ++i)
					{
						final AudioItem mediaItem = owner.playlist.getItem(i);
						if (mediaItem != null)
						{
							final String cacheKey = mediaItem.uri;
							if (owner.audioCacheService.contains(cacheKey))
							{
								CacheItem cacheItem = owner.audioCacheService.getItem(cacheKey);
								if (cacheItem.completed)
								{
									boolean deleteCacheItem = !keepFiles;
									if (!deleteCacheItem)
									{
										boolean fileExists = false;
										if (owner.audioCacheService != null)
										{
											if (cacheKey != null && cacheKey.length() > 0)
											{
												File mediaFile = new File(owner.audioCacheService.getPath(cacheKey));
												if (mediaFile.exists()) fileExists = true;
											}
										}

										deleteCacheItem = !fileExists;
									}

									if (deleteCacheItem)
									{
										owner.audioCacheService.setCompleted(cacheKey, false);
										changed = true;
									}
								}
							}
						}
					}
				}
			}

			Boolean result = new Boolean(changed);

			return result;
		}


		@Override
		protected final void onCancelled()
		{
		}


		@Override
		protected final void onPostExecute(final Boolean result)
		{
			// A cancelled task or an unchanged result leaves the rows as they are.
			if (!isCancelled() && result)
			{
				if (owner.recyclerView != null)
				{
					final RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Applies the manager service's results to this screen. Loaded and expanded lists replace the
	 * playlist field, keep the previous repeat mode and the stored shuffle mode, are synced to the
	 * service and shown. A missing saved list triggers expansion, and an expansion error hides the
	 * spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			String action = intent.getAction();
			if ("net.mivorio.dev622020.app687577.Radio192013.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// matches is computed before the list is replaced: the service has no list or
				// holds the same playlist as the old one.
				boolean matches = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist newPlaylist = Radio192013_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					// Repeat is carried over from the previous playlist and shuffle is reapplied on
					// every reload, because the loaded list does not keep them.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// The sync runs before refreshList so a pending auto-play there sees the
					// reconciled service list.
					syncServicePlaylist(playlist);

					// Refresh activity data in case the playlist has changed.
					refreshList();

					// Save new playlist.
					savePlaylist();

					if (matches)
					{
						// When matched, the service gets the new instance with this screen's
						// player type.
						audioService.setPlaylist(playlist);
						audioService.playerType = AUDIO_PLAYER_TYPE;
					}

					// Update our view if a new track has started.
					updatePlaybackUi();

					// If playback is currently paused start the blink animation to indicate the current track.
					if (audioService != null)
					{
						if (isPlaybackActive() && (audioService.getState() == AudioService.PlaybackState.Paused) && (blinkController != null))
							blinkController.start();
					}
				}
			}
			else if ("net.mivorio.dev622020.app687577.Radio192013.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No saved list was usable, so the list is rebuilt from resources.
				expandPlaylist();
			}
			else if ("net.mivorio.dev622020.app687577.Radio192013.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean matches = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist newPlaylist = Radio192013_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);

					// Refresh activity data in case the playlist has changed.
					refreshList();

					if (matches)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = AUDIO_PLAYER_TYPE;
					}
				}

				// The spinner is hidden even when the manager returned no list.
				hideRefreshAction();
			}
			else if ("net.mivorio.dev622020.app687577.Radio192013.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("net.mivorio.dev622020.app687577.Radio192013.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusString = intent.getStringExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.STATUS");
				if (statusString != null)
				{
					// The status extra is an enum name; only ERROR_EXPANDING is handled, by hiding
					// the spinner.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status)
					{
					case ERROR_EXPANDING:
						hideRefreshAction();
						break;
					default:
						break;
					}
				}
			}
		}
	}


	/**
	 * Registered in onStart for the two SetRingtoneService actions; neither branch changes the
	 * screen.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			String action = intent.getAction();
			if ("net.mivorio.dev622020.app687577.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("net.mivorio.dev622020.app687577.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}


	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			final String action = intent.getAction();
			// Follows the service's broadcasts only while it holds this screen's list, so playback
			// of another list leaves these controls alone.
			if (isPlaybackActive())
			{
				if (BROADCAST_STATE_CHANGED.equals(action))
				{
					String stateString = intent.getStringExtra(EXTRA_STATE);
					intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
					// Preparing shows the new title and the pause button and resets the time;
					// Stopped resets the time and shows play; Playing refreshes from the service;
					// Paused shows play and starts the blink. Preparing, Stopped and Playing stop
					// the blink and make the time visible.
					switch (AudioService.PlaybackState.valueOf(stateString))
					{
					case Preparing:
						if (audioService != null) setTrackTitle(audioService.getNowPlayingText());

						updatePlayPauseButtons(true);
						if ((blinkController != null) && (currentTimeView != null))
						{
							blinkController.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						if (seekBar != null) seekBar.setProgress(0);
						setTimeText("0:00");
						break;
					case Stopped:
						if (seekBar == null) seekBar = (SeekBar)findViewById(R.id.seekbar);
						if (seekBar != null) seekBar.setProgress(0);
						setTimeText("0:00");
						updatePlayPauseButtons(false);
						if ((blinkController != null) && (currentTimeView != null))
						{
							blinkController.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						// The title is cleared on stop unless it already shows the no_track
						// string.
						if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) setTrackTitle("");
						break;
					case Playing:
						updatePlaybackUi();

						updatePlayPauseButtons(true);
						if ((blinkController != null) && (currentTimeView != null))
						{
							blinkController.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						break;
					case Paused:
						updatePlayPauseButtons(false);

						if (blinkController != null) blinkController.start();
						break;
					default:
						break;
					}

					// Rows are redrawn after each state change so each row can show the new state.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}
				else if (BROADCAST_POSITION_CHANGED.equals(action))
				{
					// Without a seek bar the position is shown only as text; a missing extra
					// counts as 0.
					if (seekBar != null)
					{
						final int position = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					}
					else
					{
						final int position = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);
						setTimeText(TimeFormatter.format(position));
					}
				}
				else if (BROADCAST_NOW_PLAYING_TEXT_CHANGED.equals(action))
				{
					String title = intent.getStringExtra(EXTRA_NOW_PLAYING_TEXT);
					// An empty or missing title becomes no_track. While the service is stopped, a
					// non-empty title is cleared unless the current status already is no_track, as
					// in the Stopped case.
					if ((title == null) || (title.length() == 0)) title = getString(R.string.no_track);
					else if (audioService != null)
					{
						if (audioService.getState() == AudioService.PlaybackState.Stopped) if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
							title = "";
					}

					setTrackTitle(title);
				}
				else if (BROADCAST_TRACK_CHANGED.equals(action))
				{
				}
				else if (BROADCAST_ERROR.equals(action))
				{
					final String message = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
					// An error message replaces the title; a broadcast without a message changes
					// nothing.
					if (message != null) setTrackTitle(message);
				}
			}
		}
	}


	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
		}
	}

}
