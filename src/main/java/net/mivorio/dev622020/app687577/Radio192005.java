/*
 * Drives a playlist screen for streamed and local audio. It builds or loads a playlist, shows it
 * in a RecyclerView, and turns button taps, toolbar items and context-menu choices into Intents
 * for AudioService, AudioCacheService, SetRingtoneService and Radio192005_PlaylistManager. Binding
 * to AudioService in onStart fills audioService. onServiceConnected then either hands the
 * activity's playlist to the service or adopts the service's own copy when both describe the same
 * playlist. Three receivers, registered in onStart and removed in onStop, carry playback state,
 * now-playing text and playlist load results back into the views, while progressUpdater and
 * blinker repaint the time label. Shuffle and repeat choices go to one shared preferences file;
 * list scroll position and current track go to the activity's own preferences.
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

/**
 * Acts as the click listener for the control buttons and as both PlaylistAdapter callbacks.
 * updateAdapter therefore passes this activity to the adapter for track clicks and for
 * context-menu creation.
 */
public class Radio192005 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean enabled = true;
    /**
     * Static, so one helper is shared by every instance; isParentReachable asks it about the
     * "material" flavor.
     */
    private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();
    /**
     * -1 means no scheme has been chosen yet. onCreate replaces it with ThemeColors.getThemeId,
     * and the share actions use it to name the app when there is no track text.
     */
    int colorScheme;
    /**
     * Together with pendingItemIndex, holds the context-menu choice across the write-settings and
     * storage-permission round trips. 1, 2 and 3 pick ringtone, notification and alarm, and -1 in
     * either field means nothing is pending.
     */
    private int pendingRequestCode;
    private int pendingItemIndex;
    private PlayerType playerMode;
    /**
     * The last text given to setTrackTitle. It is kept in the instance state so the title survives
     * recreation, and it is compared with the no_track string when playback stops.
     */
    private String statusText;
    private int barColor;
    /**
     * One Toast is reused by showToast, so a new message replaces the one still on screen instead
     * of queueing behind it.
     */
    private Toast toast;
    /**
     * Tint for the control icons and labels; applyColors sets it together with activeColor.
     */
    private int controlColor;
    private int activeColor;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * These five flags gate the context-menu entries and the share action. The constructor sets
     * them, and nothing else in this class changes them.
     */
    private boolean ringtoneMenuEnabled;
    private boolean notificationMenuEnabled;
    private boolean alarmMenuEnabled;
    private boolean shareMenuEnabled;
    private boolean shareInToolbar;
    /**
     * serviceBound becomes true in onServiceConnected. serviceStarting is set as soon as
     * bindService is called, so onStart and playTrack do not bind twice, and onStop unbinds when
     * either flag is set.
     */
    private boolean serviceBound;
    private boolean serviceStarting;
    /**
     * Taken from the binder on connection and dropped in onDestroy; every use is guarded by a null
     * check because a tap can arrive before the connection completes.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheService cacheService;
    private boolean cacheServiceBound;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private Playlist playlist;
    /**
     * When set, the first moment both a playlist and the service exist (onServiceConnected or
     * updateAdapter) starts track 0 and clears the flag.
     */
    private boolean autoPlayPending;
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    /**
     * True between onRetainCustomNonConfigurationInstance and the following onPause.
     */
    private boolean configChanging;
    private boolean blinkOn;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private SeekBar seekBar;
    /**
     * Created in the constructor, so runnables posted to it run on the thread that built the
     * activity. showTrackInfo and onPrepareDialog use it to touch dialogs from there.
     */
    private final Handler handler;
    private CacheLoader cacheSession;
    private CacheSyncTask cacheSyncTask;
    private int lastRotation;
    private ServiceConnection audioServiceConnection;
    private ServiceConnection cacheServiceConnection;
    /**
     * refreshNeeded keeps the refresh action in the menu, and refreshMenuItem is the live item
     * once the menu exists. progressWhenReady records a spinner request made before the menu was
     * built, so onCreateOptionsMenu can start it late.
     */
    private boolean refreshNeeded;
    private MenuItem refreshMenuItem;
    private boolean progressWhenReady;
    private View trackInfoView;
    /**
     * The track-info dialog's contents and scroll offset live in these fields so
     * onSaveInstanceState can write them out and onCreate can read them back.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. It is set before dialog 3 is shown and cleared when
     * the lookup ends or is cancelled.
     */
    AudioItem pendingItem;
    Cancellable trackInfoTask;
    /**
     * Compared with a live item's uri by isDifferentFromLast; when equal, the lookup is skipped
     * and the dialog shows with no metadata. It is restored from the saved state.
     */
    volatile String lastBadHtml;
    /**
     * True when the track resource arrays describe a playlist that Radio192005_PlaylistManager
     * must load or expand. Otherwise onCreate builds the list directly.
     */
    private boolean playlistExpandable;
    private Runnable progressUpdater;
    private RepeatingTask blinker;

    /**
     * Sets starting values and builds both service connections and the two repeating runnables. No
     * view exists yet, so the views are looked up later, in onCreate or lazily by the setters.
     */
    public Radio192005() {
        this.colorScheme = -1;
        this.pendingRequestCode = -1;
        this.pendingItemIndex = -1;
        this.playerMode = PlayerType.STREAM;
        this.toast = null;
        // Both colors start from the same fixed value until applyColors or onToolbarSwatchReady
        // supplies real ones.
        this.controlColor = -536870913;
        this.activeColor = -536870913;
        this.ringtoneMenuEnabled = false;
        this.notificationMenuEnabled = false;
        this.alarmMenuEnabled = false;
        this.shareMenuEnabled = true;
        this.shareInToolbar = true;
        this.serviceBound = false;
        this.serviceStarting = false;
        this.blinkOn = false;
        this.handler = new Handler();
        // -1 means the rotation has not been read; onCreate stores the display rotation here.
        this.lastRotation = -1;
        this.audioServiceConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder service) {
                // The binder holds a reference to the service, and get() may yield null, which is
                // why audioService is tested again below before each use.
                audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
                serviceBound = true;
                // The service is now known, so the time label, title and play/pause buttons can
                // reflect what it is doing.
                updateProgress();
                // A service paused on this screen's playlist makes the time label blink, as the
                // Paused broadcast would.
                if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
                // Playlist handoff: an empty service gets this screen's playlist, and an equal
                // playlist makes the activity adopt the service's instance so both share one
                // current index and state. A different non-empty playlist in the service is left
                // alone.
                if (playlist != null && audioService != null) {
                    Playlist playlist2 = audioService.getPlaylist();
                    if (playlist2 == null || playlist2.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                    } else if (playlist.isSamePlaylist(playlist2)) {
                        playlist = playlist2;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        // The adapter still holds the old object, so it is pointed at the adopted
                        // instance to show the service's current track.
                        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlist2);
                        }
                    }
                    // Deferred auto-play starts only here, after the service exists, because
                    // playTrack sends nothing without it.
                    if (autoPlayPending) {
                        playTrack(0);
                        autoPlayPending = false;
                    }
                }
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                // Only the flag is cleared; audioService keeps the old reference until onDestroy.
                serviceBound = false;
            }
        };
        this.cacheServiceConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder service) {
                // Once the cache service connects, it is asked to queue the fixed cache data file
                // named here.
                cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
                cacheServiceBound = true;
                cacheService.queueFile("Radio192005_cache.dat");
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                cacheServiceBound = false;
                // The cache session belongs to the connection, so it is dropped when the service
                // goes away.
                cacheSession = null;
            }
        };
        // Each tick flips the time label between shown and hidden. For example, from blinkOn false
        // the first tick hides the label and sets blinkOn true, and the next tick shows it again
        // and sets it false.
        this.blinker = new RepeatingTask(new Runnable() {
            @Override
            public final void run() {
                boolean z = false;
                if (currentTimeView != null) {
                    if (blinkOn) {
                        currentTimeView.setVisibility(View.VISIBLE);
                    } else {
                        currentTimeView.setVisibility(View.INVISIBLE);
                    }
                    // Equivalent to blinkOn = !blinkOn, since z is always false here.
                    blinkOn = !blinkOn ? true : z;
                }
            }
        });
        // Reads the service position, paints the seek bar when it exists and the time label, and
        // reposts itself 1000 ms later only while the service is playing. A pause or stop
        // therefore ends the loop, and updateProgress must start it again. A position of -1 shows
        // "0:00".
        this.progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if (audioService != null) {
                    if (seekBar != null) {
                        int pos = audioService.getPosition();
                        if (pos != -1) {
                            seekBar.setProgress(pos);
                            // For example, 75000 ms would be passed to TimeFormatter.format for
                            // display.
                            setTimeText(TimeFormatter.format(pos));
                        } else {
                            seekBar.setProgress(pos);
                            setTimeText("0:00");
                        }
                        // The repost goes through the seek bar's own message queue, so it runs
                        // only while that view is attached.
                        SeekBar b = seekBar;
                        if (audioService.isPlaying()) {
                            b.postDelayed(progressUpdater, 1000);
                        }
                    } else {
                        // Without a seek bar only the time label is updated, and the loop is
                        // posted on that label.
                        int pos = audioService.getPosition();
                        if (pos != -1) {
                            setTimeText(TimeFormatter.format(pos));
                        } else {
                            setTimeText("0:00");
                        }
                        TextView t = currentTimeView;
                        if (audioService.isPlaying()) {
                            t.postDelayed(progressUpdater, 1000);
                        }
                    }
                }
            }
        };
    }

    @Override
    public final void onTrackClick(int position) {
        if (position >= 0) {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int index = 0;
                    if (playlist != null) {
                        index = playlist.getCurrentIndex();
                    }
                    i.putExtra("net.mivorio.dev622020.app687577.extra.TRACK_INDEX", index);
                    i.putExtra("net.mivorio.dev622020.app687577.extra.PLAYER_TYPE", 3);
                    startService(i);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When the service is playing this playlist the service steps back itself.
                // Otherwise only the local cursor moves and the list is redrawn, with no playback
                // started.
                if (isPlayingCurrentPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                } else if (playlist != null) {
                    // Stepping forward mirrors prev: the service advances when it owns this
                    // playlist; otherwise the local cursor moves with the MANUAL reason.
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between two states: SEQUENTIAL becomes SHUFFLE, and any other
                // mode becomes SEQUENTIAL. Each change shows a toast.
                Playlist.ShuffleMode mode = getPlaylistMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. A missing playlist or
                // mode counts as OFF, so the first tap then selects ONE_TRACK; that reaches the
                // service and preferences but no playlist.
                Playlist.RepeatMode currentMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (currentMode) {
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
     * Builds the share text for one item. With title "Song", artist "A", no album and year "1999"
     * the text is "Song (A, 1999)", followed by a space and the uri when the item has a shareable
     * uri, all placed into the listening_to string. A titleless item uses its uri, or an empty
     * string, and skips the details.
     */
    private String formatNowPlaying(AudioItem item) {
        String title = "";
        if (item != null) {
            title = item.title;
            if (title == null || title.length() <= 0) {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    title = item.uri;
                } else {
                    title = "";
                }
            } else {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String ti = title + " (";
                    if (hasArtist) {
                        ti = ti + artist;
                        if (hasAlbum) {
                            ti = ti + ", " + album;
                        }
                        if (hasYear) {
                            ti = ti + ", " + year;
                        }
                    } else if (hasAlbum) {
                        ti = ti + album;
                        if (hasYear) {
                            ti = ti + ", " + year;
                        }
                    } else if (hasYear) {
                        ti = ti + year;
                    }
                    title = ti + ")";
                }
                if (item.hasShareableUri()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }
                    title = title + item.uri;
                }
            }
        }
        // The result always passes through the listening_to format string, even when title is
        // empty.
        return this.getString(R.string.listening_to, title);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareInToolbar) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(2);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(2);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // A spinner requested before the menu was built, via progressWhenReady, starts now
            // that the item exists.
            if (progressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean itemHandled = false;
        switch (item.getItemId()) {
            case R.id.share:
                String nowPlayingText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText = nowPlayingText + " ";
                        }
                        nowPlayingText = nowPlayingText + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlayingText = formatNowPlaying(playlist.getCurrentItem());
                }
                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to, ThemeColors.getDisplayName(this, colorScheme));
                }
                Intent sendIntent = new Intent("android.intent.action.SEND");
                sendIntent.setType("text/plain");
                sendIntent.putExtra("android.intent.extra.TEXT", nowPlayingText);
                startActivity(sendIntent);
                itemHandled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                itemHandled = true;
                break;
            // Refresh saves the scroll position first, then asks the playlist manager for a fresh
            // expansion and starts the spinner.
            case R.id.refresh:
                savePreferences();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                itemHandled = true;
                break;
            // Both shuffle cases leave itemHandled false, so super.onOptionsItemSelected still
            // receives them.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            // The three repeat choices apply only when a playlist exists; otherwise the item falls
            // through to super.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    itemHandled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    itemHandled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    itemHandled = true;
                }
                break;
            // This item only shows a toast and reports the selection as handled.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                itemHandled = true;
                break;
            default:
                break;
        }
        return itemHandled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        AudioItem currentItem;
        if (playlist != null && playlist.isValidIndex(position)) {
            currentItem = playlist.getItem(position);
            if (currentItem != null) {
                menu.setHeaderTitle(currentItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean uiChanged = false;
        boolean handled;
        final int selected = item.getItemId();
        if (selected != -1) {
            switch (item.getGroupId()) {
                case 1:
                    if (!ringtoneMenuEnabled) {
                        break;
                    }
                    // Groups 1 to 3 pass their own number as the request code, which
                    // setSoundWithPermission maps to ringtone, notification and alarm. Without the
                    // right to write system settings, the settings screen is requested first.
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, selected);
                        break;
                    } else {
                        requestWriteSettingsAndSet(1, selected);
                        break;
                    }
                case 2:
                    if (!notificationMenuEnabled) {
                        break;
                    }
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, selected);
                        break;
                    } else {
                        requestWriteSettingsAndSet(2, selected);
                        break;
                    }
                case 3:
                    if (!alarmMenuEnabled) {
                        break;
                    }
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, selected);
                        break;
                    } else {
                        requestWriteSettingsAndSet(3, selected);
                        break;
                    }
                case 4:
                    if (!shareMenuEnabled) {
                        break;
                    }
                    // Sharing one row builds the same text as formatNowPlaying and sends it with a
                    // plain-text SEND intent; a missing item or playlist gives a toast instead.
                    Intent sendIntent = null;
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(selected);
                        if (item1 != null) {
                            String text = formatNowPlaying(item1);
                            if (text.length() == 0) {
                                text = this.getString(R.string.listening_to, ThemeColors.getDisplayName(this, this.colorScheme));
                            }
                            sendIntent = new Intent("android.intent.action.SEND");
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra("android.intent.extra.TEXT", text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) {
                        this.startActivity(sendIntent);
                    }
                    break;
                case 6:
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(selected);
                        if (item1 != null) {
                            item1.source.isLiveStream();
                            // Dialog 3 is the progress dialog. Its onPrepareDialog reads
                            // pendingItem and starts the matching lookup, so pendingItem must be
                            // set before showDialog.
                            pendingItem = item1;
                            showDialog(3);
                        }
                    }
                    break;
                // Downloads skip live streams and items that are not downloadable. A bound cache
                // service is called directly; otherwise a DOWNLOAD intent starts it. Group 11 asks
                // for autoplay after download, and group 12 does not.
                case 11:
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(selected);
                        if (item1 != null && item1.isDownloadable() && !item1.source.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(item1.uri, false, true);
                            } else {
                                Intent downloadIntent = new Intent("net.mivorio.dev622020.app687577.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("net.mivorio.dev622020.app687577.extra.FROM_URI", item1.uri);
                                downloadIntent.putExtra("net.mivorio.dev622020.app687577.extra.AUTOPLAY", true);
                                this.startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(selected);
                        if (item1 != null && item1.isDownloadable() && !item1.source.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(item1.uri, false, false);
                            } else {
                                Intent downloadIntent = new Intent("net.mivorio.dev622020.app687577.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("net.mivorio.dev622020.app687577.extra.FROM_URI", item1.uri);
                                downloadIntent.putExtra("net.mivorio.dev622020.app687577.extra.AUTOPLAY", false);
                                this.startService(downloadIntent);
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancelling needs the bound cache service; without it nothing happens.
                    if (playlist != null && cacheService != null) {
                        AudioItem item1 = playlist.getItem(selected);
                        if (item1 != null) {
                            cacheService.cancelDownload(item1.uri);
                        }
                    }
                    break;
                // Groups 14 and 15 both play the chosen row.
                case 14:
                    this.playTrack(selected);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 15:
                    this.playTrack(selected);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    // Pause and stop act only when the service plays this playlist and the chosen
                    // row is its current track, so they cannot halt a different track.
                    if (audioService == null || playlist == null || !playlist.isSamePlaylist(audioService.getPlaylist()) || !playlist.isCurrentIndex(selected)) {
                        break;
                    }
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    break;
                case 17:
                    if (audioService == null || playlist == null || !playlist.isSamePlaylist(audioService.getPlaylist()) || !playlist.isCurrentIndex(selected)) {
                        break;
                    }
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    break;
                case 18:
                    // Resets saved progress to zero. For the playing track the service position is
                    // reset too. For other rows only the cache entry changes, which needs the
                    // cache service, and the list is redrawn only when something changed.
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(selected)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.resetPosition();
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(selected), 0);
                            }
                            uiChanged = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(selected), 0);
                            uiChanged = true;
                        } else {
                            uiChanged = false;
                        }
                        if (uiChanged) {
                            RecyclerView.Adapter adapter = playlistView.getAdapter();
                            if (adapter != null) adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                case 19:
                    // Deleting the cached file goes to the bound cache service, or through a
                    // DELETE intent when it is not bound.
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(selected);
                        if (item1 != null) {
                            if (cacheService != null) {
                                cacheService.deleteFile(item1.uri);
                            } else {
                                Intent deleteCacheIntent = new Intent("net.mivorio.dev622020.app687577.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                deleteCacheIntent.putExtra("net.mivorio.dev622020.app687577.extra.FROM_URI", item1.uri);
                                this.startService(deleteCacheIntent);
                            }
                        }
                    }
                    break;
                default:
                    // Unknown groups go to super, which decides whether the item was handled.
                    return super.onContextItemSelected(item);
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The dialog's scroll offset is read from the live view only while the dialog shows;
        // otherwise the last stored value is not written. Each key here must match the one
        // onCreate reads back, including "LastBad7Html".
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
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
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemIndex != -1) setSoundWithPermission(pendingRequestCode, pendingItemIndex);
            } else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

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

    @Override
    protected void onPause() {
        super.onPause();
        savePreferences();
        configChanging = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio192005_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);   //  24 hours
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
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
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Returns "radio_event", since "Radio".toLowerCase() is "radio".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio192005_activity_title);
    }

    /**
     * An areaColor of -1 takes the control color from the toolbar theme and leaves it unchanged
     * when the theme has no style. activeColor comes from the same theme's accent, with
     * controlColor also passed in. Only controlColor is applied here, to the play, pause and stop
     * icons and to both labels.
     */
    private void applyColors(int areaColor) {
        if (areaColor == -1) {
            int toolbarStyle = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarStyle != 0) {
                controlColor = ThemeUtils.getColor(ThemeUtils.getThemeStyle(this, toolbarStyle));
            }
        } else {
            controlColor = areaColor;
        }
        activeColor = controlColor;
        int activeControlsStyle = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (activeControlsStyle != 0) {
            activeColor = ThemeUtils.getAccentColor(ThemeUtils.getThemeStyle(this, activeControlsStyle), controlColor);
        }
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tt = (TextView) findViewById(R.id.track_title);
        if (tt != null) {
            tt.setTextColor(controlColor);
        }
        TextView ct = (TextView) findViewById(R.id.time_current);
        if (ct != null) {
            ct.setTextColor(controlColor);
        }
        final ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected boolean isParentReachable() {
        String installedFlavor = "material";
        return parentChecker.isReachable(this, installedFlavor);
    }

    /**
     * True only when the service is bound and holds the same playlist as this screen. Most
     * playback UI updates check this, so playback of another playlist leaves this screen's
     * controls alone.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Pause is shown, and play hidden, only when playing and the service holds this playlist;
     * otherwise play shows. Both buttons are looked up lazily in case onCreate ran before the
     * controls existed.
     */
    private void updatePlayButtons(boolean playing) {
        boolean displayPause = false;
        if (playing && isPlayingCurrentPlaylist()) {
            displayPause = true;
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (displayPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (displayPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Null or empty messages are ignored; otherwise the shared Toast gets the new text and is
     * shown again.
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

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Radio192005_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            int layoutResource = R.layout.radio_controls;
            stub.setLayoutResource(layoutResource);
            stub.setInflatedId(-1);
            View v = stub.inflate();
            if (v == null)
                stub.setVisibility(View.GONE);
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
        // The layout must contain the recycler, since it is used without a null check.
        playlistView = (RecyclerView) findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);
        if (colorScheme == -1) {
            colorScheme = ThemeColors.getThemeId(this);
        }
        boolean isShowingDialog = false;
        // A dialog is treated as showing when a lookup was in progress (pendingItem restored) or
        // the info dialog was open. That choice changes the playlist load age below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                isShowingDialog = true;
            } else {
                isShowingDialog = showingTrackInfo;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Putting the saved title back on screen also restores statusText through
            // setTrackTitle.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        autoPlayPending = false;
        // When the manager is idle, an expandable playlist is loaded asynchronously with a maximum
        // age of 24 × 3600 × 1000 = 86,400,000 ms, or 0 while a dialog is showing. A
        // non-expandable playlist is built right away from the four resource arrays with the
        // stored shuffle mode and repeat OFF.
        if (!(Radio192005_PlaylistManager.isLoadingOrExpanding(this))) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio192005_track_types, R.array.Radio192005_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                long maxAge = showingTrackInfo || isShowingDialog ? 0 : 24 * 3600 * 1000;
                loadPlaylist(maxAge);   //  expire after 24 hours
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio192005/radio_playlist_687577_622020_192005";
                expander = expander.withResources(this, R.array.Radio192005_track_files, R.array.Radio192005_track_titles, R.array.Radio192005_track_descriptions, R.array.Radio192005_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                updateAdapter();
            }
        } else {
            // The manager is already busy, so its result will arrive as a broadcast. On a fresh
            // start the flags are computed here, and an expansion in progress shows the spinner.
            if (savedInstanceState == null) {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Radio192005_track_types, R.array.Radio192005_track_files);
            }
            if (Radio192005_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Volume keys adjust the music stream while this screen has focus.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // Starts with theme colors; onToolbarSwatchReady may recolor the controls later.
        applyColors(-1);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE rules it out.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Before API 23 the right to change system settings needs no runtime check, so this returns
     * true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Stores the choice, then asks for confirmation. OK (-1, the positive button) opens the system
     * write-settings screen for this package with request code 50. Cancel, back or any other
     * button clears the pending pair.
     */
    private void requestWriteSettingsAndSet(int requestCode, int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;
        showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case -1: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:net.mivorio.dev622020.app687577"));
                        startActivityForResult(intent, 50);
                        break;
                    }
                    case -2:
                    default: {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        });
    }

    /**
     * Needs external-storage write permission. Without it, a rationale dialog may come first, then
     * the request, whose result arrives in onRequestPermissionsResult under the same code 1 to 3.
     * With it, the sound is set right away and the pending pair is cleared.
     */
    private void setSoundWithPermission(int requestCode, int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case -1: {
                                String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
                                // Uses the stored pendingRequestCode, which this method set on
                                // entry, so the result is routed by sound type.
                                ActivityCompat.requestPermissions(Radio192005.this, permissions, pendingRequestCode);
                                break;
                            }
                            case -2:
                            default: {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            switch (requestCode) {
                case 1:
                    setSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setSound(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * Only the three RingtoneManager types used by setSound are valid; any other value throws.
     */
    private String getSoundTypeName(int soundType) {
        String typeName;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return typeName;
    }

    /**
     * Requires mounted external storage, a valid row and a non-live item. A ringtone also needs
     * telephony. The item, the playlist folder and the type then go to SetRingtoneService; each
     * failed check shows its own toast.
     */
    private void setSound(int itemIndex, int soundType) {
        String storageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(storageState)) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(itemIndex)) {
                    item = playlist.getItem(itemIndex);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.source.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    } else if (hasTelephony() || soundType != RingtoneManager.TYPE_RINGTONE) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("net.mivorio.dev622020.app687577.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("net.mivorio.dev622020.app687577.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("net.mivorio.dev622020.app687577.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Moves the local cursor first. The item comes from the adapter, so the index must be one the
     * list shows. Nothing is sent while the service is unbound. Clearing trackTitleView makes
     * updateProgress fetch the title again.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent service = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            service.putExtra("net.mivorio.dev622020.app687577.extra.TRACK_INDEX", index);
            startService(service);
            trackTitleView = null;
            // When not yet bound, binding is started and the title and time catch up in
            // onServiceConnected.
            if (!serviceBound) {
                serviceStarting = true;
                bindService(service, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateProgress();
            }
        }
    }

    /**
     * Applies only to this screen's playlist. The title is rewritten only when trackTitleView is
     * null, as after playTrack or onStop. Any pending progressUpdater is removed before reposting,
     * so a single update loop runs.
     */
    private void updateProgress() {
        if (audioService != null && isPlayingCurrentPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int msec = audioService.getPosition();
                if (msec != -1) {
                    setTimeText(TimeFormatter.format(msec));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        currentTimeView.removeCallbacks(progressUpdater);
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayButtons(audioService.isPlaying());
        }
    }

    /**
     * Looks up the label lazily, because onStop can leave it unset and the controls are inflated
     * from a stub.
     */
    private void setTimeText(String timeString) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    /**
     * statusText is recorded even when the view is missing, so the text can still be saved and
     * restored.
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

    @Override
    protected void onStart() {
        super.onStart();
        playerMode = PodcastPreferences.getDefaultPlayMode(this);
        // bind audio service
        if (!(serviceBound || serviceStarting)) {
            serviceStarting = true;
            Intent intent = new Intent("net.mivorio.dev622020.app687577.audio.action.START", null, this, AudioService.class);
            intent.putExtra("net.mivorio.dev622020.app687577.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev622020.app687577.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev622020.app687577.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev622020.app687577.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev622020.app687577.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev622020.app687577.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev622020.app687577.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev622020.app687577.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev622020.app687577.Radio192005.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev622020.app687577.Radio192005.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev622020.app687577.Radio192005.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev622020.app687577.Radio192005.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev622020.app687577.Radio192005.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }
        updateProgress();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Radio192005_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound || serviceStarting) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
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
        if (blinker != null) {
            blinker.stop();
        }
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
            currentTimeView.setVisibility(View.VISIBLE);
        }
        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Applies the mode to the service and the playlist and stores its enum name under
     * "REPEAT_MODE". commit writes synchronously, so the value is on disk before the toast
     * appears.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences preferences = getSharedPreferences("net.mivorio.dev622020.app687577.AudioActivity", 0);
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
     * The mode goes to both this playlist and the service's own playlist object. "PLAYLIST_MODE"
     * stores the enum name that getPlaylistMode reads back.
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
        SharedPreferences preferences = getSharedPreferences("net.mivorio.dev622020.app687577.AudioActivity", 0);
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
     * Gives pl to the service. When the service holds a different list object, it must describe
     * the same playlist or nothing is handed over. The service's current track is carried into pl,
     * and the playback state is copied from the service.
     */
    private void syncServicePlaylist(Playlist pl) {
        if (audioService != null && pl != null) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.prepare();
                if (!oldPlaylist.equals(playlist)) {
                    if (!oldPlaylist.isSamePlaylist(pl)) {
                        return;
                    }
                    // keep the service's current track selected in the new playlist
                    int index = oldPlaylist.getCurrentIndex();
                    // For example, the old list's index 2 no longer matches the service's current
                    // item, so pl is searched for that item, then by its uri. A match at 5 makes 5
                    // current, and no match leaves pl's index alone.
                    if (index == -1 || !AudioItem.areSame(oldPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = pl.indexOf(item);
                            if (index == -1) {
                                index = pl.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (pl.isValidIndex(index)) {
                        pl.setCurrentIndex(index);
                    }
                }
                pl.playbackState = audioService.getState();
            }
            audioService.setPlaylist(pl);
            audioService.playerType = 3;
        }
    }

    /**
     * The first call creates the adapter and later calls only swap its playlist. Scroll position
     * comes from "listIndex", which savePreferences wrote. Deferred auto-play starts track 0 only
     * when the service is stopped, or paused on another playlist.
     */
    private void updateAdapter() {
        if (playlistView != null) {
            if (playlistView.getAdapter() == null) {
                RecyclerView.Adapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio192005);
                playlistView.setAdapter(adapter);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences settings = getPreferences(0);
            if (settings != null) {
                int first = settings.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(first);
                }
            }
            if (autoPlayPending && playlist != null && audioService != null) {
                boolean isPlayingCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlayingCurrent)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Seeds the manager's current playlist with a fresh build, then sends EXPAND with the four
     * resource ids, the JSON file name and a save-after-expanding flag. The result comes back as
     * PLAYLIST_EXPANDED or ERROR, which stop the spinner.
     */
    private void expandPlaylist() {
        Intent loadIntent = new Intent("net.mivorio.dev622020.app687577.Radio192005.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio192005_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio192005/radio_playlist_687577_622020_192005";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio192005_PlaylistManager.setCurrentPlaylist(expander.build());
        loadIntent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.FILES_RES_ID", R.array.Radio192005_track_files);
        loadIntent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio192005_track_titles);
        loadIntent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio192005_track_descriptions);
        loadIntent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio192005_track_types);
        loadIntent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.FILENAME", "Radio192005_playlist.json");
        loadIntent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(loadIntent);
        startRefreshAnimation();
    }

    /**
     * Precedence: stored preference, then the playlist's mode, then the service's, then
     * SEQUENTIAL. A stored name that is not a ShuffleMode constant makes valueOf throw.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        SharedPreferences preferences = getSharedPreferences("net.mivorio.dev622020.app687577.AudioActivity", 0);
        String storedMode = preferences != null ? preferences.getString("PLAYLIST_MODE", null) : null;
        Playlist.ShuffleMode mode = storedMode != null ? Playlist.ShuffleMode.valueOf(storedMode) : null;
        if (mode != null) {
            return mode;
        }
        if (playlist != null) {
            return playlist.shuffleMode;
        }
        if (audioService != null) {
            return audioService.getShuffleMode();
        }
        return Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes the
     * receiver expand the playlist instead.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent loadIntent = new Intent("net.mivorio.dev622020.app687577.Radio192005.PlaylistManager.action.LOAD", null, this, Radio192005_PlaylistManager.class);
        loadIntent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.FILENAME", "Radio192005_playlist.json");
        loadIntent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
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
     * Registered in onStart for five actions. Every broadcast is ignored unless the service holds
     * this playlist, so another playlist's playback does not repaint these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingCurrentPlaylist()) {
                if ("net.mivorio.dev622020.app687577.broadcast.STATE_CHANGED".equals(action)) {
                    String data = intent.getStringExtra("net.mivorio.dev622020.app687577.extra.STATE");
                    intent.getIntExtra("net.mivorio.dev622020.app687577.extra.PLAYER_TYPE", 0);
                    AudioService.PlaybackState playbackState;
                    try {
                        // A missing or unknown state name makes valueOf throw, and the broadcast
                        // is then dropped without touching the views.
                        playbackState = AudioService.PlaybackState.valueOf(data);
                    } catch (IllegalArgumentException | NullPointerException e) {
                        return;
                    }
                    switch (playbackState) {
                        // Preparing shows the new title and the pause button, stops blinking and
                        // rewinds the time display to 0:00.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayButtons(true);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeText("0:00");
                            break;
                        case Playing:
                            updateProgress();
                            updatePlayButtons(true);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        // Paused shows play and starts the blink, which a Playing or Stopped state
                        // stops again with the label visible.
                        case Paused:
                            updatePlayButtons(false);
                            if (blinker != null) {
                                blinker.start();
                            }
                            break;
                        case Stopped:
                            // reset time text and progress bar
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeText("0:00");
                            updatePlayButtons(false);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            // Stopping clears the title unless it already reads no_track.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        default:
                            break;
                    }
                    // Any valid state redraws the rows so the list can show the new state.
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else if ("net.mivorio.dev622020.app687577.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // A missing seek-position extra counts as 0, which shows "0:00".
                        int playProgress = intent.getIntExtra("net.mivorio.dev622020.app687577.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(playProgress);
                        setTimeText(TimeFormatter.format(playProgress));
                    } else {
                        int playProgress = intent.getIntExtra("net.mivorio.dev622020.app687577.extra.SEEK_POSITION", 0);
                        setTimeText(TimeFormatter.format(playProgress));
                    }
                } else if ("net.mivorio.dev622020.app687577.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("net.mivorio.dev622020.app687577.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes the no_track string. While stopped, new text is blanked
                    // when the title shows something other than no_track, so the label stays clear
                    // after a stop.
                    if (text == null || text.length() == 0) {
                        text = Radio192005.this.getString(R.string.no_track);
                    } else {
                        if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                text = "";
                            }
                        }
                    }
                    setTrackTitle(text);
                } else if ("net.mivorio.dev622020.app687577.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("net.mivorio.dev622020.app687577.broadcast.ERROR".equals(action)) {
                    String error = intent.getStringExtra("net.mivorio.dev622020.app687577.extra.ERROR_MESSAGE");
                    // Errors replace the title text; a broadcast without a message changes
                    // nothing.
                    if (error != null) {
                        setTrackTitle(error);
                    }
                }
            }
        }
    }

    /**
     * Handles the manager's results. isPlayingCurrent is worked out before the playlist field
     * changes, and is also true when the service has no playlist. That decides whether the service
     * gets the new list.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev622020.app687577.Radio192005.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean isPlayingCurrent = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // A loaded playlist keeps the current repeat mode and takes the shuffle mode from
                // getPlaylistMode, whatever was stored with it.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loaded = Radio192005_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    // The manager's playlist replaces this one, then is synced to the service,
                    // shown, and saved again. When paused on it, the time label blinks.
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updateAdapter();
                    savePlaylist();
                    if (isPlayingCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateProgress();
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("net.mivorio.dev622020.app687577.Radio192005.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist, so a fresh expansion starts.
                expandPlaylist();
            } else if ("net.mivorio.dev622020.app687577.Radio192005.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption as for a loaded playlist but without savePlaylist here, since
                // expandPlaylist asked the manager with SAVE_AFTER_EXPANDING. The spinner stops
                // even when no playlist came back.
                boolean isPlayingCurrent = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loaded = Radio192005_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updateAdapter();
                    if (isPlayingCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshAnimation();
            } else if ("net.mivorio.dev622020.app687577.Radio192005.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("net.mivorio.dev622020.app687577.Radio192005.PlaylistManager.broadcast.ERROR".equals(action)) {
                String stateData = intent.getStringExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.STATUS");
                if (stateData != null) {
                    // Only ERROR_EXPANDING stops the spinner. A status name that is not a
                    // PlaylistStatus constant makes valueOf throw.
                    PlaylistStatus status = PlaylistStatus.valueOf(stateData);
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

    @Override
    protected void onToolbarSwatchReady(int colorPrimary, int colorSecondary) {
        if (colorPrimary != -1) {
            barColor = colorPrimary;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(barColor);
            }
        }
        applyColors(colorSecondary);
    }

    /**
     * Stores the first fully visible row, with -1 (none visible) turned into 0, plus the
     * playlist's playback state name and current index. Nothing is stored before layoutManager
     * exists.
     */
    private void savePreferences() {
        int index = 0;
        if (layoutManager != null) {
            index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences settings = getPreferences(0);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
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
     * The playlist is handed over through the manager's static current-playlist slot before the
     * SAVE intent, so the manager saves this object.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("net.mivorio.dev622020.app687577.Radio192005.PlaylistManager.action.SAVE", null, this, Radio192005_PlaylistManager.class);
        saveIntent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.FILENAME", "Radio192005_playlist.json");
        Radio192005_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Runs off the main thread to bring cache entries in line with the playlist and the service.
     * It returns whether any entry changed, and onPostExecute redraws the list only then. The
     * radio field must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio192005 radio;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            if (radio.playlist != null && radio.cacheService != null) {
                boolean onWifi = CachePreferences.isCacheEnabled();
                boolean downloadEnabled = CachePreferences.isAutoDownloadEnabled();
                if (radio.audioService != null) {
                    boolean isPlaylist = radio.playlist.isSamePlaylist(radio.audioService.getPlaylist());
                    // When the service holds another playlist, items are compared with
                    // AudioItem.empty() instead of its current track.
                    AudioItem playingItem = isPlaylist ? radio.audioService.getCurrentItem() : AudioItem.empty();
                    int len = radio.playlist.size();
                    AudioItem item;
                    int i = 0;
                    while (i < len && !isCancelled()) {
                        item = radio.playlist.getItem(i);
                        if (item != null) {
                            String from = item.uri;
                            boolean isCurrent = item.isSameAs(playingItem);
                            if (radio.cacheService.contains(from)) {
                                CacheItem ci = radio.cacheService.getItem(from);
                                if (ci.completed) {
                                    // A completed entry keeps its mark only when caching is
                                    // enabled and the file exists. When caching is disabled
                                    // fileExists is false, so every completed entry is marked
                                    // incomplete.
                                    boolean fileExists = onWifi && radio.cacheService != null && from != null && from.length() > 0 && new File(radio.cacheService.getPath(from)).exists();
                                    if (!fileExists) {
                                        radio.cacheService.setCompleted(from, false);
                                        changed = true;
                                    }
                                }
                                CacheItem.CacheState state = ci.state;
                                // With auto-download on, queued entries start downloading, except
                                // live streams and items that are not downloadable.
                                if (downloadEnabled && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.source.isLiveStream()) {
                                        radio.cacheService.download(item.uri, false, false);
                                    }
                                } else {
                                    // Entries marked PLAYING or STREAMING that are not this
                                    // playlist's current track are set to STOPPED.
                                    if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                        if (!isPlaylist || !isCurrent) {
                                            radio.cacheService.setStatus(from, CacheItem.CacheState.STOPPED);
                                            changed = true;
                                        }
                                    }
                                }
                            }
                            // The current track's entry takes its state from the service:
                            // STREAMING or PLAYING while playing, PAUSED when paused. Stopped
                            // leaves it as is.
                            if (isPlaylist && isCurrent) {
                                if (radio.audioService.isPlaying()) {
                                    if (radio.audioService.isStreaming()) {
                                        radio.cacheService.setStatus(from, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        radio.cacheService.setStatus(from, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else {
                                    if (radio.audioService.isPaused()) {
                                        radio.cacheService.setStatus(from, CacheItem.CacheState.PAUSED);
                                        changed = true;
                                    }
                                }
                            }
                        }
                        i++;
                    }
                } else {
                    // Without a bound audio service only the completed-file check runs.
                    int len = radio.playlist.size();
                    int i = 0;
                    while (i < len && !isCancelled()) {
                        AudioItem item = radio.playlist.getItem(i);
                        if (item != null) {
                            String str = item.uri;
                            if (radio.cacheService.contains(str) && radio.cacheService.getItem(str).completed) {
                                boolean fileExists = onWifi && radio.cacheService != null && str != null && str.length() > 0 && new File(radio.cacheService.getPath(str)).exists();
                                if (!fileExists) {
                                    radio.cacheService.setCompleted(str, false);
                                    changed = true;
                                }
                            }
                        }
                        i++;
                    }
                }
            } else {
                if (radio.playlist != null) {
                    AudioCacheService audioCacheService = radio.cacheService;
                }
            }
            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // A cancelled task never redraws, even if entries changed before cancellation.
            Boolean changed = (Boolean) result;
            if (!isCancelled()) {
                if (changed.booleanValue() && radio.playlistView != null) {
                    RecyclerView.Adapter adapter = radio.playlistView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * With the menu item present the action view expands at once; otherwise progressWhenReady
     * defers it to onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * progressWhenReady is cleared even without a menu item, so a deferred spinner is also called
     * off.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * OK and Cancel share one listener, which tells them apart by the which argument.
     */
    private void showConfirmDialog(String messageText, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(messageText).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Clears the lookup state at once, then posts to handler so the dialog work runs on its
     * thread. There the progress dialog 3 is removed, the fields are filled, the scroll is reset
     * and dialog 2 is shown.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo result) {
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    fillTrackInfo(item, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isDifferentFromLast(item.uri);
                }
            });
        }
    }

    /** A track-info helper's lookup has ended: forget it. */
    void clearTrackInfoLookup() {
        trackInfoTask = null;
        pendingItem = null;
    }

    /** A new track-info dialog opens scrolled to the top. */
    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /** Nothing more to prepare before the track-info dialog shows. */
    void prepareTrackInfoDialog() {
    }

    /**
     * result is compared by reference with ShoutcastInfo.empty(), and that marks "no metadata". In
     * that case only the item title and description are shown.
     */
    private void fillTrackInfo(AudioItem item, ShoutcastInfo result) {
        if (result != null && result != ShoutcastInfo.empty()) {
            String newline = System.getProperty("line.separator");
            if (result.getSongTitle().length() > 0) {
                // For example, item title "Station" and song title "Tune" give "Station", two line
                // separators, then "Tune".
                trackInfoTitle = item.title + newline + newline + result.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            // A nonzero status reads as online. The listener counts and bitrate fill their format
            // strings, one per line.
            trackInfoShoutcast = (result.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + newline + getString(R.string.metadata_current_listeners, Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners)) + newline + getString(R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners)) + newline + getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners)) + newline + getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate));
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        // Artist, album and year are always blank here, so onPrepareDialog hides those sections.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * A null uri is never different; otherwise true unless it equals lastBadHtml.
     */
    private boolean isDifferentFromLast(final String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            case 3:
                ProgressDialog dlg = new ProgressDialog(this);
                dlg.setMessage(getString(R.string.getting_track_info));
                dlg.setIndeterminate(true);
                dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dlg;
            default:
                break;
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (title != null) {
                    if (trackInfoTitle == null || trackInfoTitle.length() <= 0) {
                        title.setText(getString(R.string.track_has_no_title));
                    } else {
                        title.setText(trackInfoTitle);
                    }
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                        return;
                    }
                    return;
                }
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (tv != null) {
                    tv.setText(trackInfoDescription);
                    tv.setVisibility(View.VISIBLE);
                    // Scrolling is posted so it runs after the dialog lays out; scrolling earlier
                    // would have no content height to move within.
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
        } else if (id == 3) {
            // Preparing dialog 3 starts the fetch. With no pendingItem, the progress dialog is
            // removed with a toast, through a post so it is not removed during its own preparation.
            final AudioItem item = pendingItem;
            if (item != null) {
                // A live stream whose uri differs from lastBadHtml starts a metadata lookup;
                // otherwise the dialog shows at once with no metadata.
                if (item.source.isLiveStream()) {
                    if (isDifferentFromLast(item.uri)) {
                        pendingItem = item;
                        ShoutcastInfoTask task = new ShoutcastInfoTask(new ShoutcastCallbackHandler(this, item));
                        trackInfoTask = task;
                        task.execute(item.uri);
                    } else {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                } else {
                    pendingItem = item;
                    TrackInfoHandler callback = new TrackInfoHandler(this, item);
                    // Asset items are read through a file descriptor opened from the assets, with
                    // the lookup reporting to TrackInfoHandler.
                    if (item.isAsset()) {
                        AssetTrackInfoTask task = new AssetTrackInfoTask(callback);
                        trackInfoTask = task;
                        try {
                            String name = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null) {
                                if (!"".equals(folder)) {
                                    // For example, folder "audio" and uri "a.mp3" open
                                    // "audio/a.mp3"; a null or empty folder uses the uri alone.
                                    name = folder + "/" + name;
                                }
                            }
                            task.execute(getAssets().openFd(name));
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Radio192005_ShowTrackInfoRunnable(this, item));
                            }
                        }
                    } else {
                        // Items that are neither live nor assets have their info fetched from the
                        // url by RemoteTrackInfoTask.
                        RemoteTrackInfoTask task = new RemoteTrackInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(item.uri);
                    }
                }
            } else if (handler != null) {
                handler.post(new Radio192005_TrackInfoFailedRunnable(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

}
