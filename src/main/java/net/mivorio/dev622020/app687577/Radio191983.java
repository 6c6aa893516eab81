/*
 * Runs a radio playlist screen: it shows the playlist in a RecyclerView and drives playback by
 * sending intents to a bound AudioService. In onCreate the screen either builds the playlist
 * straight from resource arrays or asks the Radio191983_PlaylistManager service to load or expand
 * it. The manager replies by broadcast to PlaylistManagerReceiver, which installs the playlist,
 * copies it into the audio service and redraws the list. AudioServiceReceiver mirrors playback
 * state into the title, time, seek bar and play/pause buttons, while progressUpdater and blinker
 * tick the position and blink the paused time. Context-menu items lead to sound setting, which
 * passes through the settings-write and storage permission steps and carries its request in
 * pendingRequestCode and pendingTrackIndex, or to sharing, track info dialogs and cache actions.
 * onStart binds the service and registers the receivers, and onStop must undo each of them.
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
 * Serves as the click listener for the control buttons and as the adapter's track-tap and
 * context-menu callback; refreshPlaylistView passes this activity to PlaylistAdapter in all three
 * roles.
 */
public class Radio191983 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {

      /**
       * Background cache-state scan. onStop cancels it and drops the reference, so a new scan must
       * be created rather than reused.
       */
      private Radio191983.CacheRefreshTask cacheTask;
  
    /**
     * Created when the activity is constructed, so it posts to the main thread's looper; the
     * track-info code uses it to deliver results after onPrepareDialog has returned.
     */
    private final Handler handler = new Handler();

    /**
     * Set up in onCreate. The layout manager's first fully visible row is saved under "listIndex"
     * in onPause and restored when the list is refreshed.
     */
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;

    /**
     * Ids for the managed dialogs: DIALOG_GETTING_TRACK_INFO is an indeterminate progress dialog
     * whose preparation starts the lookup, and DIALOG_TRACK_INFO shows the result.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Stays -1 until onCreate reads the display rotation.
     */
    private int lastRotation = -1;
    /**
     * -1 means not yet resolved; onCreate fills it from ThemeColors.getThemeId, and share texts
     * fall back to its display name.
     */
    int accentColor = -1;
    private int toolbarColor;
    /**
     * Defaults that hold until applyToolbarColors replaces them from the toolbar theme or from a
     * palette swatch.
     */
    private int textColor = 0xdfffffff;
    private int toolbarTextColor = 0xdfffffff;
    /**
     * Carry a sound-setting request across the permission dialog, the runtime permission callback
     * and the settings-screen round trip; -1 means no request is pending. Codes 1, 2 and 3 stand
     * for ringtone, notification and alarm.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Reloaded from PodcastPreferences on every onStart.
     */
    private PlayerType streamMode = PlayerType.STREAM;
    /**
     * audioBound turns true in onServiceConnected, while bindRequested turns true as soon as
     * bindService is called. onStart checks both so it does not bind twice, and onStop unbinds
     * when either one is set.
     */
    private boolean audioBound = false;
    private boolean bindRequested = false;
    /**
     * Gate both the context-menu entries and their handlers. The ringtone entry also needs a
     * phone-capable device.
     */
    private boolean allowRingtone = false;
    private boolean allowNotification = false;
    private boolean allowAlarm = false;
    private boolean allowShare = true;
    private boolean showShareItem = true;
    /**
     * True when the resource arrays describe a playlist that the manager service has to expand. It
     * is kept across recreation and decides whether onStop saves the playlist and whether
     * onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * When set, the next refreshPlaylistView or service connection starts track 0; onCreate clears
     * it.
     */
    private boolean refreshPending;
    /**
     * Records a refresh-animation request made before the refresh menu item existed, so
     * onCreateOptionsMenu can replay it.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh action.
     */
    private boolean refreshActionNeeded;
    /**
     * Flipped on every blinker tick to alternate the time label between visible and invisible.
     */
    private boolean blinkOn = false;
    private boolean cacheBound;

    /**
     * Last text passed to setTrackTitle. It is saved and restored with the instance state, and the
     * receivers compare it with the no_track string before they blank the title.
     */
    private String statusText;

    /**
     * The activity's playlist. onServiceConnected may replace it with the service's own instance
     * when both are the same playlist, and the manager receiver replaces it with a loaded or
     * expanded one.
     */
    private Playlist playlist;

    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy; every playback action
     * checks it first, so controls do nothing until the bind completes.
     */
    private AudioService audioService;
    /**
     * Each receiver is non-null only while it is registered, between onStart and onStop.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Set only by cacheConnection.onServiceConnected; the cache menu actions fall back to sending
     * intents while it is null.
     */
    private AudioCacheService audioCacheService;
    private CacheLoader cacheHelper;

    /**
     * Views looked up lazily through findViewById. onStop clears trackTitleView and seekBar, and
     * playTrackAt clears trackTitleView, so the next use looks them up again.
     */
    private TextView currentTimeView;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Non-null only while the options menu keeps the refresh item; while it is null, animation
     * requests are deferred through startProgressWhenReady.
     */
    private MenuItem refreshMenuItem;

    /**
     * One Toast is reused, so a new message replaces the one on screen instead of queueing behind
     * it.
     */
    private Toast toast = null;

    /**
     * Inflated anew each time onCreateDialog builds the track info dialog; onPrepareDialog fills
     * it and onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Track info texts and scroll offset. They are saved in onSaveInstanceState, restored in
     * onCreate and shown by onPrepareDialog, so an open dialog survives recreation.
     */
    int trackInfoScrollY;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackTitle;
    String trackShoutcast;
    String trackDescription;

    /**
     * trackInfoItem is the track being looked up; while it is non-null a lookup is pending, and it
     * is parcelled into the saved state. trackInfoTask is the running lookup, cancelled from the
     * progress dialog or in onDestroy. A live stream whose uri equals lastBadHtml is shown without
     * a new lookup.
     */
    AudioItem trackInfoItem;
    Cancellable trackInfoTask;
    volatile String lastBadHtml;
    boolean showingTrackInfo;

    // Makes the current time blink while playback is paused.
    private RepeatingTask blinker = new RepeatingTask(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                // blinkOn starts false, so the first tick hides the time and sets the flag to
                // true, the second tick shows it again, and so on until stopBlinking restores
                // visibility.
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Polls the service position once a second. It reschedules itself only while the service
     * reports playing, so the chain ends on its own after a pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPos = audioService.getPosition();
                    // A position of -1 means no position: the seek bar is given -1 and the label
                    // shows "0:00" instead of a formatted time.
                    if (currentPos != -1) {
                        seekBar.setProgress(currentPos);
                        setCurrentTime(TimeFormatter.format(currentPos));
                    } else {
                        seekBar.setProgress(currentPos);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // The next tick is posted on whichever view exists: the seek bar when
                        // there is one, otherwise the time label.
                        seekBar.postDelayed(this, 1000);
                    }
                } else {
                    int currentPos = audioService.getPosition();
                    if (currentPos != -1) {
                        setCurrentTime(TimeFormatter.format(currentPos));
                    } else {
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

	
	/**
	 * A color of -1 means no swatch was found, so the controls keep their current background; the
	 * text color still goes through applyToolbarColors, where -1 selects the theme's color.
	 */
	@Override
	protected void onToolbarSwatchReady(int color, int textColor) {
		if (color != -1) {
			toolbarColor = color;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColors(textColor);
	}

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Resolves the text color, either from the toolbar theme attribute when given -1 or from the
     * argument. If the attribute does not resolve (0), the previous textColor is kept. It then
     * tints the play, pause and stop icons with SRC_IN, which keeps each icon's shape and replaces
     * its color, and recolors the title and time labels.
     */
    private void applyToolbarColors(int color) {
        if (color == -1) {
            int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                this.textColor = ThemeUtils.getColor(
                        ThemeUtils.getThemeStyle(this, themeId));
            }
        } else {
            this.textColor = color;
        }
        toolbarTextColor = this.textColor;

        // toolbarTextColor starts equal to textColor and becomes the theme's accent only when the
        // toolbar theme resolves; the view tints below use textColor.
        int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            toolbarTextColor = ThemeUtils.getAccentColor(
                    ThemeUtils.getThemeStyle(this, themeId), this.textColor);
        }

        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(textColor);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(textColor);
        }
        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio191983_activity_title);
    }
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

    /**
     * "Radio" lower-cased plus "_event" gives "radio_event".
     */
    private static String getAnalyticsEvent() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Names of the parent activity classes, read from a string-array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the helper shared by all instances, passing the "material" key.
        return parentChecker.isReachable(this, "material");
    }
    
    /**
     * Creates the adapter on first use and afterwards only swaps the playlist into it. It then
     * scrolls back to the saved "listIndex" row (0 when none was saved). Finally it handles a
     * pending refresh if the service is already bound; if the service is not bound, the flag stays
     * set for onServiceConnected.
     */
    private void refreshPlaylistView() {
        if (playlistView != null) {
            if (playlistView.getAdapter() == null) {
            	playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio191983));
            } else {
            	PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                int listPosition = preferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                	layoutManager.scrollToPosition(listPosition);
                }
            }
            if (refreshPending && playlist != null && audioService != null) {
                // Track 0 starts when the service is stopped, or when it is paused on a different
                // playlist; when it is paused on this same playlist, the paused track is left
                // alone.
                boolean playlistMatches = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistMatches)) {
                    playTrackAt(0);
                }
                refreshPending = false;
            }
        }
    }
    
    /**
     * Picks the shuffle mode in this order: the activity playlist's mode, then the service's mode,
     * and SEQUENTIAL when neither a playlist nor a service exists yet.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else //noinspection ConstantConditions
                if (audioService != null) {
                    mode = audioService.getShuffleMode();
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                }
        }
        return mode;
    }
    
    /**
     * Saves the first fully visible row, mapping -1 (no row fully visible) to 0, together with the
     * playback state name and current index, in the activity's private preferences. commit writes
     * synchronously before onPause returns.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int listPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listPosition == -1) {
                listPosition = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listPosition);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service is bound and its playlist is the same as this one by
     * isSamePlaylist; most UI updates depend on it, so playback started from another playlist does
     * not change this screen.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Puts the playlist into the manager's static slot before the SAVE intent is sent, because the
     * service reads that slot when it handles the action; it writes the playlist under the JSON
     * filename and answers with PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        Intent i = new Intent("net.mivorio.dev622020.app687577.Radio191983.PlaylistManager.action.SAVE", null, this,
                Radio191983_PlaylistManager.class);
        i.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.FILENAME", "Radio191983_playlist.json");
        Radio191983_PlaylistManager.setCurrentPlaylist(playlist);
        startService(i);
    }

    /**
     * Acts only while this playlist is the one playing. The title is read from the service only
     * when trackTitleView is null, which happens right after playTrackAt or onStop. A position of
     * -1 shows "0:00".
     */
    private void updateNowPlaying() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int currentPos = audioService.getPosition();
                if (currentPos != -1) {
                    setCurrentTime(TimeFormatter.format(currentPos));
                } else {
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        // Removing before posting keeps a single progressUpdater chain running
                        // even when this method is called repeatedly.
                        currentTimeView.removeCallbacks(progressUpdater);
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            } else {
                setCurrentTime("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The pause button shows only when playback is running and belongs to this playlist; in every
     * other case the play button shows. Both buttons are looked up lazily.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Restores visibility explicitly because the blinker may stop during the hidden phase.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Builds the playlist shell with path, modes and owner class, places it in the manager's
     * static slot, and sends the resource-array ids plus the filename so the manager fills and
     * saves it. The manager answers with PLAYLIST_EXPANDED or ERROR, and the receiver then stops
     * the refresh animation started here.
     */
    private void expandPlaylist() {
        Intent i = new Intent("net.mivorio.dev622020.app687577.Radio191983.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio191983_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(
                Radio191983.this);
        playlistExpander.path = "Radio191983/radio_playlist_687577_622020_191983";
        playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistExpander.shuffleMode = getPlaylistMode();
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistExpander.ownerClassName = getClass().getName();
        Radio191983_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        i.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.FILES_RES_ID", R.array.Radio191983_track_files);
        i.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio191983_track_titles);
        i.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio191983_track_descriptions);
        i.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio191983_track_types);
        i.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.FILENAME", "Radio191983_playlist.json");
        i.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(i);
        startRefreshAnimation();
    }

    /**
     * Moves the playlist cursor, then looks the item up through the adapter; nothing is played
     * when no item comes back. The playlist goes to the service with player type 3 and autoplay
     * off, and the track index travels in the play intent. If the service is not yet bound, the
     * same intent is used to bind, and onServiceConnected later updates the UI.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(trackIndex);
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                playIntent.putExtra("net.mivorio.dev622020.app687577.extra.TRACK_INDEX", trackIndex);
                startService(playIntent);
                // Clearing the cached view makes updateNowPlaying read the new track's title from
                // the service.
                trackTitleView = null;
                if (!audioBound) {
                    bindRequested = true;
                    bindService(playIntent, audioConnection,
                            Context.BIND_AUTO_CREATE);
                } else {
                    updateNowPlaying();
                }
            }
        }
    }

    /**
     * Null or empty messages are ignored.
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
     * Builds "title (album, artist, year)" using only the parts that are present, then appends a
     * shareable uri after a space, and wraps the result in the listening_to string. Example: title
     * "Song", album "A", no artist, year "1999" gives "Song (A, 1999)". When the title is empty
     * the uri alone is used, and a null track formats an empty string.
     */
    private String formatNowPlaying(AudioItem track) {
        String result = "";
        boolean haveDescription = false, haveAlbum = false, haveArtist = false;

        if (track != null) {
            result = track.title;
            if (result != null && result.length() > 0) {
                String album = track.album;
                String artist = track.artist;
                String year = track.year;
                if (album != null && album.length() > 0) haveAlbum = true;
                if (artist != null && artist.length() > 0) haveArtist = true;
                if (year != null && year.length() > 0) haveDescription = true;
                if (haveAlbum || haveArtist || haveDescription) {
                    result += " (";
                    if (haveAlbum) {
                        result += album;
                        if (haveArtist) {
                            result += ", " + artist;
                        }
                        if (haveDescription) {
                            result += ", " + year;
                        }
                    } else if (haveArtist) {
                        result += artist;
                        if (haveDescription) {
                            result += ", " + year;
                        }
                    } else if (haveDescription) {
                        result += year;
                    }
                    result +=  ")";
                }
                if (track.hasShareableUri()) {
                    if (result.length() > 0) {
                        result += " ";
                    }
                    result += track.uri;
                }
            } else if (track.uri != null && track.uri.length() > 0) {
                result = track.uri;
            } else {
                result = "";
            }
        }
        return getString(R.string.listening_to, result);
    }

    /**
     * statusText is recorded even when the label cannot be found, so onSaveInstanceState still
     * keeps the latest title.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * The refresh item's action view serves as the progress indicator. When the item does not
     * exist yet, only the flag is set, and onCreateOptionsMenu replays it.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Writes the mode into both the activity's playlist and the service's playlist, because they
     * can be separate objects, and persists it under PLAYLIST_MODE in the shared AudioActivity
     * preferences. The menu paths pass null, so they show no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences preferences = getSharedPreferences("net.mivorio.dev622020.app687577.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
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
     * Same pattern as setShuffleMode, except that the service gets the mode through setRepeatMode
     * and the preference key is REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences preferences = getSharedPreferences("net.mivorio.dev622020.app687577.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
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
     * OK and Cancel share one listener, which tells the buttons apart by its which argument;
     * dismissing the dialog goes to the separate cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create();
        dialog.show();
    }


    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Gives the label used in the storage and live-stream error messages; any type other than
     * ringtone, notification or alarm throws IllegalArgumentException.
     */
    private String getSoundTypeName(int ringtoneType) {
        String result;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                result = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                result = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return result;
    }

    /**
     * Returns true when there is no TelephonyManager or when the phone type is anything but NONE,
     * so only a device that reports no phone radio counts as non-phone.
     */
    private boolean isCellularPhone() {
        TelephonyManager tm = ((TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE));
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Request code 1, 2 or 3 selects ringtone, notification or alarm, and the same code serves as
     * the runtime permission request code, so onRequestPermissionsResult can map it back. The
     * pending fields are set first because the dialog and permission paths finish asynchronously.
     */
    private void setSoundWithPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // If a rationale is needed, the permission is requested only after the user
                // presses OK; Cancel or dismissing the dialog drops the pending request.
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio191983.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Permission already granted: the sound is set at once, and the pending request is
            // cleared; codes other than 1 to 3 only clear it.
            switch (requestCode) {
                case 1:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Below API 23 the right to write system settings is granted at install time, so this returns
     * true; from API 23 on the user must allow it, and Settings.System.canWrite reports whether
     * they have.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Opens the system screen where the user allows writing settings, using request code 50;
     * onActivityResult picks up the pending request afterwards.
     */
    private void requestWriteSettings(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The "package:" uri points the settings screen at this app's own
                                // entry.
                                intent.setData(Uri.parse("package:net.mivorio.dev622020.app687577"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * The checks run in this order: external storage mounted, a playlist exists, the index is
     * valid, the item is not a live stream, and the device is a phone when a ringtone is
     * requested. The first failing check picks the toast. When all pass, the item, playlist folder
     * and type go to SetRingtoneService, which reports back by broadcast.
     */
    private void setAsSound(int trackIndex, int ringtoneType) {
    	if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
            	AudioItem item = null;
            	if (playlist.isValidIndex(trackIndex)) {
            		item = playlist.getItem(trackIndex); 
            	}
                if (item != null) {
                    if (item.source.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else if (!isCellularPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("net.mivorio.dev622020.app687577.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("net.mivorio.dev622020.app687577.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("net.mivorio.dev622020.app687577.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter leads to
     * expandPlaylist. onCreate passes a day, or 0 when restored state shows a track-info dialog or
     * lookup in progress.
     */
    private void loadPlaylistService(long maxAgeMillisecs) {
        Intent i = new Intent("net.mivorio.dev622020.app687577.Radio191983.PlaylistManager.action.LOAD", null, this,
                Radio191983_PlaylistManager.class);
        i.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.FILENAME", "Radio191983_playlist.json");
        i.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(i);
    }

    /**
     * Installs newPlaylist in the service while keeping the service's current track. If the
     * service holds a different playlist that is not the same one as newPlaylist, the method
     * returns and the service keeps its own. Otherwise it keeps the service's index when the item
     * at that index is still the service's current item. If not, it searches newPlaylist for that
     * item, then for its uri. Example: the service index is -1 but its current item sits at
     * position 2 of the new list, so the new cursor becomes 2.
     */
    private void syncPlaylistToService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Runs before the equals and isSamePlaylist comparisons below, which depend on it.
                Playlist.prepare();
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copying the state lets the list rows show the service's playing or paused
                // status.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * True only when the cache service is bound, the uri is non-empty, and the file at the cache
     * path for that uri exists on disk.
     */
    static boolean isCachedSource(Radio191983 activity, String uri) {
        return activity.audioCacheService != null && uri != null && uri.length() > 0
                && new File(activity.audioCacheService.getPath(uri)).exists();
    }

    @Override
    protected void onUserLeaveHint() {
        // Deliberately does not call through to the superclass.
    }

    /**
     * Binds with the START action and player type 3 unless a bind is done or pending, then
     * registers each receiver only if it is null. A second onStart without an onStop therefore
     * registers nothing twice. updateNowPlaying does nothing until the service is known.
     */
    @Override
    protected void onStart() {
        super.onStart();
        streamMode = PodcastPreferences.getDefaultPlayMode(this);
        if (!audioBound && !bindRequested) {
            bindRequested = true;
            Intent playIntent = new Intent("net.mivorio.dev622020.app687577.audio.action.START", null, this,
                    AudioService.class);
            playIntent.putExtra("net.mivorio.dev622020.app687577.extra.PLAYER_TYPE", 3);
            bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter audioServiceFilter = new IntentFilter("net.mivorio.dev622020.app687577.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("net.mivorio.dev622020.app687577.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("net.mivorio.dev622020.app687577.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("net.mivorio.dev622020.app687577.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("net.mivorio.dev622020.app687577.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, audioServiceFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("net.mivorio.dev622020.app687577.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("net.mivorio.dev622020.app687577.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, ringtoneFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("net.mivorio.dev622020.app687577.Radio191983.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("net.mivorio.dev622020.app687577.Radio191983.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("net.mivorio.dev622020.app687577.Radio191983.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("net.mivorio.dev622020.app687577.Radio191983.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("net.mivorio.dev622020.app687577.Radio191983.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, playlistFilter);
            }
        }
        updateNowPlaying();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The save is skipped while the manager is still saving or expanding.
        if (playlistExpandable && !Radio191983_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Restarted by onServiceConnected after the next bind if playback is still paused.
        if (blinker != null) {
            blinker.stop();
        }
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
            currentTimeView.setVisibility(View.VISIBLE);
        }
        // Unbinds when the bind finished or was only requested, because a requested bind still
        // holds the connection; both flags are reset so onStart binds again.
        if (audioBound || bindRequested) {
            unbindService(audioConnection);
            audioBound = false;
            bindRequested = false;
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
        // Dropping the cached views makes later updates look them up again in the current layout.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Inflates the radio controls, wires the three buttons and sets up the list, then restores the
     * track-info and menu state. If the manager is idle, an expandable playlist is loaded through
     * the manager, and a fixed one is built at once from the resource arrays. If the manager is
     * busy, its result arrives later by broadcast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Radio191983_activity_title);

        // Inflate the radio controls into the stub without giving the result an ID
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            //noinspection ResourceType
            stub.setInflatedId(-1);
            if (stub.inflate() == null) {
                // couldn't find the layout so hide the stub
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

        playlistView = (RecyclerView) findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);
        if (accentColor == -1) {
            accentColor = ThemeColors.getThemeId(this);
        }

        // Becomes true when a track-info lookup was in progress at save time; it then stops
        // onCreate from reusing a day-old saved playlist.
        boolean selectionsMade = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo", false);
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                selectionsMade = true;
            }
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshActionNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        refreshPending = false;

        if (!Radio191983_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio191983_track_types,
                    R.array.Radio191983_track_files);
            if (playlistExpandable) {
                refreshActionNeeded = true;
                // Only reload the saved playlist if it is less than a day old
                loadPlaylistService(!showingTrackInfo && !selectionsMade ? DateUtils.DAY_IN_MILLIS : 0);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio191983/radio_playlist_687577_622020_191983";
                Playlist.PlaylistExpander playlistExpander = expander
                        .withResources(this, R.array.Radio191983_track_files,
                                R.array.Radio191983_track_titles, R.array.Radio191983_track_descriptions,
                                R.array.Radio191983_track_types);
                playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                playlistExpander.shuffleMode = getPlaylistMode();
                playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
                playlistExpander.ownerClassName = getClass().getName();
                playlist = playlistExpander.build();
                refreshPlaylistView();
            }
        } else {
            // On first creation while the manager is busy, the expandable flag is recomputed
            // because no saved state provides it.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio191983_track_types,
                        R.array.Radio191983_track_files);
                refreshActionNeeded = playlistExpandable;
            }
            if (Radio191983_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        setVolumeControlStream(android.media.AudioManager.STREAM_MUSIC);

        // Load the ad.
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Records the rotation at creation time.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Uses the theme's colors until onToolbarSwatchReady supplies a swatch.
        applyToolbarColors(-1);
    }

    /**
     * Builds the two managed dialogs; other ids go to the superclass. The track info dialog clears
     * showingTrackInfo on OK or cancel, so onSaveInstanceState stops saving its scroll position.
     * Cancelling the progress dialog cancels a running lookup and forgets the item.
     */
    @Override
    protected Dialog onCreateDialog(int which) {
        Dialog dialog = null;
        switch (which) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        showingTrackInfo = false;
                                    }
                                }
                        )
                        .setOnCancelListener(
                                new DialogInterface.OnCancelListener() {
                                    public void onCancel(DialogInterface dialog) {
                                        showingTrackInfo = false;
                                    }
                                }
                        ).create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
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
        if (dialog == null) {
            dialog = super.onCreateDialog(which);
        }
        return dialog;
    }

    /**
     * Runs on every showDialog. For DIALOG_TRACK_INFO it fills the view; for
     * DIALOG_GETTING_TRACK_INFO it starts the lookup for trackInfoItem, choosing a Shoutcast query
     * for live streams, asset metadata for bundled files and a remote fetch for other uris.
     */
    @Override
    protected void onPrepareDialog(int which, Dialog dialog) {
        super.onPrepareDialog(which, dialog);
        if (which == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView  != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // Each of the artist, album, year, Shoutcast and description sections below
                    // shows its heading, line and text only when the text is non-empty; otherwise
                    // all three are GONE.
                    if (trackTitle != null && trackTitle.length() > 0) {
                        titleText.setText(trackTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackArtist != null && trackArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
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
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackAlbum != null && trackAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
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
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackYear != null && trackYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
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
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackShoutcast != null && trackShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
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
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackDescription != null && trackDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after layout, once the ScrollView knows
                            // its content height; this restores the saved offset.
                            scrollView.post(new Runnable() {
                                public void run(){
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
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
        } else if (which == DIALOG_GETTING_TRACK_INFO) {
            AudioItem item = trackInfoItem;
            if (item != null) {
                if (item.source.isLiveStream()) {
                    // A live stream whose uri equals lastBadHtml gets no new query and is shown
                    // with empty Shoutcast info.
                    if (isNewHtml(item.uri))
                    {
                        trackInfoItem = item;
                        TrackSourceListener listener = new TrackSourceListener(this, item);
                        ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(listener);
                        trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(item.uri);
                    } else {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                } else {
                    trackInfoItem = item;
                    Radio191983_TrackInfoListener listener = new Radio191983_TrackInfoListener(this, item);
                    if (item.isAsset()) {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
                        trackInfoTask = assetTask;
                        try {
                            String res = item.uri;
                            String subFolder = playlist != null ? playlist.folder : null;
                            if (subFolder != null && !"".equals(subFolder)) {
                                // Assets live under the playlist folder: folder "sub" and uri
                                // "a.mp3" open "sub/a.mp3".
                                res = subFolder + '/' + res;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(res);
                            assetTask.execute(afd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            // If the asset cannot be opened, the lookup state is cleared and
                            // TrackInfoLoadedRunnable is posted for the item, running after this
                            // method returns.
                            if (handler != null) {
                                handler.post(new TrackInfoLoadedRunnable(this, item));
                            }
                        }
                    } else {
                        RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(listener);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(item.uri);
                    }
                }
            } else {
                // Without an item there is nothing to look up, so the error runnable is posted
                // instead.
                if (handler != null) {
                    handler.post(new TrackInfoErrorRunnable(this));
                }
            }
        }
    }

    /**
     * False for null or for the uri stored in lastBadHtml.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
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

    /**
     * Clears the lookup state at once and then switches to the main thread, where it swaps the
     * progress dialog for the info dialog. With real Shoutcast info the title becomes item title,
     * blank line, song title, and the status block is built line by line. info is compared by
     * reference with ShoutcastInfo.empty(); a match gives the plain title and an empty block.
     * Artist, album and year are cleared, and the scroll offset resets to 0.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    if (info != null && info != ShoutcastInfo.empty()) {
                        String lineSep = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            trackTitle = item.title + lineSep + lineSep + info.getSongTitle();
                        } else {
                            trackTitle = item.title;
                        }
                        // A non-zero status reads as online. Example: status 1 and bitrate 128
                        // give the online line followed by the listener lines and then a bitrate
                        // line formatted with 128.
                        trackShoutcast = (info.status != 0 ? getString(R.string.metadata_status_online) :
                                getString(R.string.metadata_status_offline)) + lineSep +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSep +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSep +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + lineSep +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackTitle = item.title;
                        trackShoutcast = "";
                    }
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Runs over the playlist in the background and reconciles the cache service's records with
     * current playback. It returns whether any record changed, and onPostExecute redraws the list
     * only in that case. The activity field must be assigned before execute, since doInBackground
     * dereferences it on entry.
     */
    final class CacheRefreshTask extends AsyncTask {
        Radio191983 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean deleteFinishedDownloads = CachePreferences.isCacheEnabled();
                boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, the empty item stands in for the
                    // current track, so no track here matches as playing.
                    AudioItem nowPlayingTrack = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    // The loop also checks isCancelled on each pass, so cancelling from onStop
                    // ends it between tracks.
                    for (int index = 0; index < count && !isCancelled(); ++index) {
                        AudioItem track = activity.playlist.getItem(index);
                        if (track != null) {
                            String fromUri = track.uri;
                            boolean playing = track.isSameAs(nowPlayingTrack);
                            if (activity.audioCacheService.contains(fromUri)) {
                                CacheItem item = activity.audioCacheService.getItem(fromUri);
                                // A completed entry stays completed only when
                                // CachePreferences.isCacheEnabled is true and its cached file
                                // exists; otherwise it is marked not completed.
                                if (item.completed && !(deleteFinishedDownloads && isCachedSource(activity, fromUri))) {
                                    activity.audioCacheService.setCompleted(fromUri, false);
                                    changed = true;
                                }
                                CacheItem.CacheState state = item.state;
                                // With auto-download on, queued entries for downloadable, non-live
                                // tracks start downloading. Entries still marked PLAYING or
                                // STREAMING that are not the current track are reset to STOPPED.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (track.isDownloadable() && !track.source.isLiveStream()) {
                                        activity.audioCacheService.download(track.uri, false, false);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!samePlaylist || !playing) {
                                        activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current track's record follows the service: STREAMING or PLAYING
                            // while playing, depending on isStreaming, PAUSED while paused; any
                            // other state leaves the record as it is.
                            if (samePlaylist && playing) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound audio service, only the completed flags are reconciled.
                    int count = activity.playlist.size();
                    for (int index = 0; index < count && !isCancelled(); ++index) {
                        AudioItem track = activity.playlist.getItem(index);
                        if (track != null) {
                            String fromUri = track.uri;
                            if (activity.audioCacheService.contains(fromUri)) {
                                CacheItem item = activity.audioCacheService.getItem(fromUri);
                                if (item.completed && !(deleteFinishedDownloads && isCachedSource(activity, fromUri))) {
                                    activity.audioCacheService.setCompleted(fromUri, false);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.audioCacheService;
                }
            }

            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // A cancelled task or an unchanged cache leaves the list as it is.
            if (!isCancelled() && changed) {
                if (activity.playlistView != null) {
                    android.support.v7.widget.RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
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

    /**
     * Codes 1 to 3 come from setSoundWithPermission. A grant sets the sound for the pending track;
     * a denial simply drops the request. The pending fields are cleared for every code, including
     * those passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Only expandable playlists are refreshed here: a playlist the manager last expanded is
     * expanded again, and a saved one is reloaded if it is recent enough. Any other status does
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio191983_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Only reload the saved playlist if it is less than a day old
				loadPlaylistService(DateUtils.DAY_IN_MILLIS);
			}
        }
    }

	/**
	 * The keys must match the reads in onCreate exactly. The scroll offset is read from the live
	 * dialog only while it is showing; otherwise the saved state keeps no offset and onCreate
	 * restores 0.
	 */
	@Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scroll = trackInfoView.findViewById(R.id.scrollview);
            if (scroll != null) {
                trackInfoScrollY = scroll.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", refreshActionNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
	}
	
	/**
	 * Set true in onRetainCustomNonConfigurationInstance during a configuration change and reset
	 * to false in onPause.
	 */
	private boolean retainingInstance;
	
	@Override
	protected void onPause() {
	    super.onPause();
	    // Saving here, rather than in onStop, captures the list position before the activity can
	    // be hidden or killed.
	    savePlaylistState();
	    retainingInstance = false;
	}

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

	/**
	 * Play hands the playlist to the service and starts at the current index, or at 0 without a
	 * playlist; pause and stop send their actions. Previous and next go to the service when this
	 * playlist is playing; otherwise they only move the playlist's cursor and redraw the list.
	 * Without a bound service the play, pause and stop buttons do nothing.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int viewId = view.getId();
			if (viewId == R.id.play) {
				if (audioService != null) {
                    audioService.setPlaylist(playlist);
				    audioService.playerType = 3;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    playIntent.putExtra("net.mivorio.dev622020.app687577.extra.TRACK_INDEX", playlist != null ? playlist
                            .getCurrentIndex() : 0);
                    playIntent.putExtra("net.mivorio.dev622020.app687577.extra.PLAYER_TYPE", 3);
                    startService(playIntent);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
				}
			} else if (viewId == R.id.pause) {
				if (audioService != null) {
                    Intent playIntent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(playIntent);
				}
			} else if (viewId == R.id.stop) {
				if (audioService != null) {
                    Intent playIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(playIntent);
				}
			} else if (viewId == R.id.prev) {
				if (isPlayingThisPlaylist()) {
					Intent playIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
					startService(playIntent);
				} else {
					if (playlist != null) {
						playlist.previous();
                        android.support.v7.widget.RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (viewId == R.id.next) {
            	if (isPlayingThisPlaylist()) {
                    Intent playIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(playIntent);
                } else {
                	if (playlist != null) {
                		playlist.advance(Playlist.AdvanceReason.MANUAL);
                        android.support.v7.widget.RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                	} else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
			} else if (viewId == R.id.indicator_shuffle) {
				Playlist.ShuffleMode mode = getPlaylistMode();
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (viewId == R.id.indicator_repeat) {
				// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; with no playlist
				// the cycle starts from OFF.
				Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (mode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, 
							getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, 
							getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, 
							getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}
		}
	}

    @Override
    public final void onTrackClick(int position) {
        // Negative positions, such as -1 for a row that no longer has a position, are ignored.
        if (position >= 0) {
            playTrackAt(position);
            getAnalyticsEvent();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Every entry uses the track position as its item id and the action as its group id, so
     * onContextItemSelected gets both from the MenuItem. The track info entry appears only for a
     * non-null item, and the ringtone entry also needs a phone-capable device.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(AUDIO_TRACK_INFO_MENU_GROUP_ID, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (allowRingtone && isCellularPhone()) {
                menu.add(RINGTONE_MENU_GROUP_ID, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (allowNotification) {
                menu.add(NOTIFICATION_SOUND_MENU_GROUP_ID, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (allowAlarm) {
                menu.add(ALARM_SOUND_MENU_GROUP_ID, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (allowShare) {
                menu.add(SHARE_MENU_GROUP_ID, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The share item is forced onto the toolbar with an icon, or removed when sharing is off. The
     * refresh item is kept only when refreshActionNeeded is set, and a deferred animation is
     * replayed on it. When it is removed, refreshMenuItem stays null, so later animation requests
     * are only recorded.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (showShareItem) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (refreshActionNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Cancels a running track-info lookup so its callbacks do not reach a destroyed activity, and
     * drops the service reference.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
    }
    
	/**
	 * The item id carries the track position and the group id selects the action; an id of -1 and
	 * unknown groups go to the superclass. Handled groups return true even when their checks fail
	 * and nothing happens.
	 */
	@Override
    public boolean onContextItemSelected(MenuItem item) {
		int id = item.getItemId();
        if (id != -1) {
            int groupId = item.getGroupId();
            switch (groupId) {
                case RINGTONE_MENU_GROUP_ID:
                    if (allowRingtone) {
                        if (canWriteSettings()) {
                            // The settings-write check comes first; the storage-permission step
                            // follows either at once or after the settings screen returns through
                            // onActivityResult.
                            setSoundWithPermission(1, id);
                        } else {
                            requestWriteSettings(1, id);
                        }
                    }
                    break;
                case NOTIFICATION_SOUND_MENU_GROUP_ID:
                    if (allowNotification) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(2, id);
                        } else {
                            requestWriteSettings(2, id);
                        }
                    }
                    break;
                case ALARM_SOUND_MENU_GROUP_ID:
                    if (allowAlarm) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(3, id);
                        } else {
                            requestWriteSettings(3, id);
                        }
                    }
                    break;
                case SHARE_MENU_GROUP_ID:
                    if (allowShare) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            // formatNowPlaying always wraps its result in the listening_to string,
                            // so the text sent here is built from the chosen item.
                            AudioItem audioItem = playlist.getItem(id);
                            if (audioItem != null) {
                                String text = formatNowPlaying(audioItem);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, ThemeColors.getDisplayName(this, accentColor));
                                }
                                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                case AUDIO_TRACK_INFO_MENU_GROUP_ID:
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            audioItem.source.isLiveStream();
                            // trackInfoItem has to be set before showDialog, because
                            // onPrepareDialog reads it to start the lookup.
                            trackInfoItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                case PLAY_DOWNLOAD_MENU_GROUP_ID:
                    if (playlist != null) {
                        final AudioItem cacheItem = playlist.getItem(id);
                        if (cacheItem != null) {
                            if (cacheItem.isDownloadable() && !cacheItem.source.isLiveStream()) {
                                if (audioCacheService != null) {
                                    // When the cache service is bound, it downloads directly with
                                    // autoplay; otherwise the same request goes out as a DOWNLOAD
                                    // intent with AUTOPLAY true. The queue group below does the
                                    // same with autoplay false.
                                    audioCacheService.download(cacheItem.uri, false, true);
                                } else {
                                    Intent downloadIntent = new Intent("net.mivorio.dev622020.app687577.AudioCache.action.DOWNLOAD", null,
                                            this.getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("net.mivorio.dev622020.app687577.extra.FROM_URI",
                                            cacheItem.uri);
                                    downloadIntent.putExtra("net.mivorio.dev622020.app687577.extra.AUTOPLAY", true);
                                    startService(downloadIntent);
                                }
                                getAnalyticsEvent();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }
                    break;
                case QUEUE_DOWNLOAD_MENU_GROUP_ID:
                    if (playlist != null) {
                        final AudioItem cacheItem = playlist.getItem(id);
                        if (cacheItem != null) {
                            if (cacheItem.isDownloadable() && !cacheItem.source.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(cacheItem.uri, false, false);
                                } else {
                                    Intent downloadIntent = new Intent("net.mivorio.dev622020.app687577.AudioCache.action.DOWNLOAD", null,
                                            this.getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("net.mivorio.dev622020.app687577.extra.FROM_URI",
                                            cacheItem.uri);
                                    downloadIntent.putExtra("net.mivorio.dev622020.app687577.extra.AUTOPLAY", false);
                                    startService(downloadIntent);
                                }
                            }
                        }
                    }
                    break;
                case CANCEL_DOWNLOAD_MENU_GROUP_ID:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case PLAY_NOW_MENU_GROUP_ID:
                    playTrackAt(id);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    break;
                case PLAY_MENU_GROUP_ID:
                    playTrackAt(id);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    break;
                case PAUSE_MENU_GROUP_ID:
                    // Pause and stop act only when the chosen row is the current track of this
                    // playlist in the service.
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(id)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;
                case STOP_MENU_GROUP_ID:
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(id)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass());
                        startService(stopIntent);
                    }
                    break;
                case REMOVE_CACHED_TRACK_MENU_GROUP_ID:
                    if (audioService != null && playlist != null) {
                        boolean changed;
                        // For the current track the service position is reset as well, and the
                        // cached progress is set to 0. Other tracks only get their cached progress
                        // reset, which needs the cache service.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.resetPosition();
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(id), 0);
                            }
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(id), 0);
                            changed = true;
                        } else {
                            changed = false;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = playlistView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case DELETE_DOWNLOAD_MENU_GROUP_ID:
                    if (playlist != null) {
                        final AudioItem cacheItem = playlist.getItem(id);
                        if (cacheItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(cacheItem.uri);
                            } else {
                                Intent deleteIntent = new Intent("net.mivorio.dev622020.app687577.AudioCache.action.DELETE", null,
                                        this.getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("net.mivorio.dev622020.app687577.extra.FROM_URI",
                                        cacheItem.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Code 50 is the settings screen opened by requestWriteSettings. If writing is now allowed and
     * a request is pending, the request continues into the storage-permission step; if not, it is
     * dropped. The result is always passed on to the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

	/**
	 * Share builds its text from the service's now-playing text, unless that text is empty or the
	 * no_track string, and appends a shareable uri. Without a service track it formats the
	 * playlist's current item, and it falls back to the theme display name. The shuffle items
	 * leave handled false, so the superclass also sees them.
	 */
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
        case R.id.share:
            String text = "";
            if (audioService != null && audioService.hasTrack()) {
                String mediaTitle = audioService.getNowPlayingText();
                if (mediaTitle != null && mediaTitle.length() > 0 && !mediaTitle.equals(getString(R.string.no_track))) {
                    text = getString(R.string.listening_to, mediaTitle);
                }
                AudioItem item2 = audioService.getCurrentItem();
                if (item2 != null && item2.hasShareableUri()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item2.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                text = formatNowPlaying(playlist.getCurrentItem());
            }
            if (text.length() == 0) {
                text = getString(R.string.listening_to, ThemeColors.getDisplayName(this, accentColor));
            }
            Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
			shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
			startActivity(shareIntent);
            handled = true;
			break;
        case R.id.stop:
			if (audioService != null) {
                Intent playIntent = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());
                startService(playIntent);
			}
            handled = true;
			break;
        case R.id.refresh:
            // The list position is saved first so that refreshPlaylistView can scroll back to it
            // once the expanded playlist arrives.
            savePlaylistState();
            expandPlaylist();
            getAnalyticsEvent();
            getActivityTitleForAnalytics();
            handled = true;
            break;
        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
        }
        return handled || super.onOptionsItemSelected(item);
	}

    /**
     * On connect it stores the service taken from the binder, updates the UI, and restarts the
     * blink if this playlist is paused. If the service has no playlist or an empty one, it gets
     * this playlist; if it holds the same playlist, the activity adopts the service's instance.
     * Then a pending refresh starts track 0.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            audioBound = true;
 			
			updateNowPlaying();
			
            if (audioService != null) {
                if (isPlayingThisPlaylist()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Sharing one instance means cursor and state changes made by the service
                        // show up directly in the list rows.
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                if (refreshPending) {
                    playTrackAt(0);
                    refreshPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // bindRequested stays set, so onStop still unbinds the connection.
            audioBound = false;
        }
    };

    /**
     * On connect it keeps the cache service and starts loading this screen's cache file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.startLoad("Radio191983_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheHelper = null;
        }
    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Cache broadcasts need no handling on this screen.
        }
    }

    /**
     * Ignores every broadcast unless this playlist is the one the service plays. After any
     * STATE_CHANGED the list is redrawn so each row's status follows the service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingThisPlaylist()) {
                if ("net.mivorio.dev622020.app687577.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("net.mivorio.dev622020.app687577.extra.STATE");
                    intent.getIntExtra("net.mivorio.dev622020.app687577.extra.PLAYER_TYPE", 0);
                    switch (AudioService.PlaybackState.valueOf(state)) {
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            // Preparing shows the pause button and resets the progress; Stopped
                            // resets everything and blanks the title unless it already reads
                            // no_track; Playing restarts the progress ticks; Paused starts the
                            // blink.
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        case Stopped:
                            resetProgress();
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        case Playing:
                            updateNowPlaying();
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
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("net.mivorio.dev622020.app687577.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int position = intent.getIntExtra("net.mivorio.dev622020.app687577.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        int position = intent.getIntExtra("net.mivorio.dev622020.app687577.extra.SEEK_POSITION", 0);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                } else if ("net.mivorio.dev622020.app687577.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // Empty text becomes the no_track string. Text that arrives while the service
                    // is stopped and the title is something other than no_track becomes empty,
                    // matching what the Stopped case leaves.
                    String nowPlaying = intent.getStringExtra("net.mivorio.dev622020.app687577.extra.NOW_PLAYING_TEXT");
                    if (nowPlaying != null && nowPlaying.length() != 0) {
                        if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                                && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlaying = "";
                        }
                    } else {
                        nowPlaying = getString(R.string.no_track);
                    }
                    setTrackTitle(nowPlaying);
                } else if (!"net.mivorio.dev622020.app687577.broadcast.TRACK_CHANGED".equals(action)
                        && "net.mivorio.dev622020.app687577.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("net.mivorio.dev622020.app687577.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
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
     * LOADED and EXPANDED both install the manager's playlist, keeping the repeat mode of the
     * playlist they replace, copy it into the service, and redraw the list. LOADED also saves the
     * playlist and refreshes now-playing and the blink; EXPANDED stops the refresh animation even
     * when no playlist came back. NOT_LOADED falls back to expanding, and an ERROR_EXPANDING
     * status stops the animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev622020.app687577.Radio191983.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            	// Computed before the playlist field is replaced, so it compares the service with
            	// the old playlist; a service with no playlist also counts as a match.
            	boolean playlistMatches = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
            	// Loaded playlists keep the repeat mode of the playlist they replace, and shuffle
            	// follows getPlaylistMode, whatever the saved file held.
            	Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            	Playlist.ShuffleMode shuffleMode = getPlaylistMode();
            	Playlist newPlaylist = Radio191983_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                	playlist = newPlaylist;
                	playlist.repeatMode = repeatMode;
                	playlist.shuffleMode = shuffleMode;
                	syncPlaylistToService(playlist);
                	refreshPlaylistView();
                	savePlaylist();
                	if (playlistMatches) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                	}
                	updateNowPlaying();
                    if (audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                if (blinker != null) {
                                    blinker.start();
                                }
                            }
                        }
                    }
                }
            } else if ("net.mivorio.dev622020.app687577.Radio191983.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            	expandPlaylist();
            } else if ("net.mivorio.dev622020.app687577.Radio191983.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            	// Same ordering as for LOADED: the match is tested against the playlist about to
            	// be replaced.
            	boolean playlistMatches = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
            	Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            	Playlist.ShuffleMode shuffleMode = getPlaylistMode();
            	Playlist newPlaylist = Radio191983_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                	playlist = newPlaylist;
                	playlist.repeatMode = repeatMode;
                	playlist.shuffleMode = shuffleMode;
                	syncPlaylistToService(playlist);
                	refreshPlaylistView();
                	if (playlistMatches) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                	}
                }
                stopRefreshAnimation();
            } else if ("net.mivorio.dev622020.app687577.Radio191983.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("net.mivorio.dev622020.app687577.Radio191983.PlaylistManager.broadcast.ERROR".equals(action)) {
                String playlistStatus = intent.getStringExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.STATUS");
                if (playlistStatus != null) {
                    // The status string has to be a PlaylistStatus constant name, because valueOf
                    // throws for any other text.
                    PlaylistStatus status = PlaylistStatus.valueOf(playlistStatus);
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
     * One helper shared by every instance; isParentReachable uses it.
     */
    private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();
	private static boolean sDefaultEnabled = true;
    /**
     * Context-menu group ids. onCreateTrackContextMenu adds entries under them, and
     * onContextItemSelected switches on them while the item id carries the track position.
     */
    private static final int RINGTONE_MENU_GROUP_ID = 1;
    private static final int NOTIFICATION_SOUND_MENU_GROUP_ID = 2;
    private static final int ALARM_SOUND_MENU_GROUP_ID = 3;
    private static final int SHARE_MENU_GROUP_ID = 4;
    private static final int AUDIO_TRACK_INFO_MENU_GROUP_ID = 6;
    private static final int PLAY_DOWNLOAD_MENU_GROUP_ID = 11;
    private static final int QUEUE_DOWNLOAD_MENU_GROUP_ID = 12;
    private static final int CANCEL_DOWNLOAD_MENU_GROUP_ID = 13;
    private static final int PLAY_NOW_MENU_GROUP_ID = 14;
    private static final int PLAY_MENU_GROUP_ID = 15;
    private static final int PAUSE_MENU_GROUP_ID = 16;
    private static final int STOP_MENU_GROUP_ID = 17;
    private static final int REMOVE_CACHED_TRACK_MENU_GROUP_ID = 18;
    private static final int DELETE_DOWNLOAD_MENU_GROUP_ID = 19;

}
