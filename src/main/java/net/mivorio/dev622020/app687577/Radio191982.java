/*
 * Shows a radio playlist in a RecyclerView and drives playback through a bound AudioService, while
 * Radio191982_PlaylistManager loads, expands and saves the list in the background and reports back
 * by broadcast. onCreate either builds the playlist straight from resource arrays or asks the
 * manager to load or expand it, and PlaylistManagerReceiver adopts the manager's result and passes
 * it on to the service. onStart binds the service and registers three receivers; onStop
 * unregisters them and unbinds, so AudioServiceReceiver updates the screen only between those
 * calls and only while the service holds this activity's list. Row context menus carry the action
 * in the group id and the row in the item id. They cover setting a ringtone, notification or alarm
 * sound after a settings-then-storage permission flow, sharing, cache downloads, and a track-info
 * lookup shown through managed dialog 3 (progress) and dialog 2 (details).
 */
package net.mivorio.dev622020.app687577;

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
import android.support.v7.app.AlertDialog;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.app.ActivityCompat;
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

public class Radio191982 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Builds the event name by lowercasing "Radio" and appending "_event", giving "radio_event".
     * Callers invoke it next to getActivityTitleForAnalytics after play, refresh and download
     * actions.
     */
    private static String getAnalyticsEvent() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * One resolver is shared by every instance of this activity; isParentReachable asks it whether
     * the "material" parent can be reached.
     */
    private static ActivityHelper sParentResolver = new ActivityHelper();
    private static boolean sEnabled = true;

    /**
     * Holds the last real swatch color from onToolbarSwatchReady; that color is painted behind the
     * music_controls layout.
     */
    private int toolbarColor;

    /**
     * Mirrors the text last passed to setTrackTitle. It is saved as "StatusText" so onCreate can
     * restore the title after recreation, and the Stopped handling compares it with the no_track
     * string before blanking the title.
     */
    private String statusText;

    /**
     * Assigned in onCreate. Several methods call recyclerView.getAdapter() directly, so they rely
     * on onCreate having run first.
     */
    protected RecyclerView recyclerView;

    /**
     * Created in onCreate. refreshPlaylistView scrolls it to the saved "listIndex", and
     * savePreferences reads the first fully visible row back out of it.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Set from the binder in audioConnection and cleared in onDestroy. It is null until the first
     * connection, so most callers check it before use.
     */
    private AudioService audioService;
    private boolean cacheServiceBound;
    /**
     * Set by cacheConnection when the cache service binds. Context-menu cache actions use it
     * directly when present, and otherwise send an AudioCacheService intent.
     */
    private AudioCacheService cacheService;
    /**
     * Background cache reconciliation; onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheTask;
    /**
     * The activity's own list. It can be replaced by the service's copy when the two match, or by
     * the list published by Radio191982_PlaylistManager after a load or expand.
     */
    private Playlist playlist;
    /**
     * True when the track resources have to be expanded by the manager. It decides whether
     * onCreate loads through the manager, whether onStop saves, and whether onRestart reloads; it
     * is also kept across recreation.
     */
    private boolean playlistExpandable;
    /**
     * True only for a creation without saved state. Whichever of refreshPlaylistView and
     * onServiceConnected first sees both a playlist and a service may start track 0, and that same
     * step clears the flag so it happens at most once.
     */
    private boolean initialLoad;
    /**
     * Records a request to show the refresh spinner made before the options menu existed;
     * onCreateOptionsMenu honours it once refreshMenuItem is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh item in the options menu; it is set whenever the playlist is expandable
     * and is saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean retainingInstance;
    private MenuItem refreshMenuItem;
    /**
     * Reloaded from PodcastPreferences on every onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private ImageButton stopButton;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * One Toast is reused, so a new message replaces the text of the one on screen instead of
     * queueing another.
     */
    private Toast toast = null;
    /**
     * Starting value that applyToolbarColors overwrites from the toolbar theme or from a swatch.
     */
    private int themeColor = -536870913;
    private int accentColor = -536870913;
    /**
     * Resolved lazily in onCreate while still -1; share actions use it to name the theme when
     * there is no track text.
     */
    int themeIndex = -1;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * True between onServiceConnected and the next disconnect or onStop unbind.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called, so onStart and playTrack do not bind twice before the
     * connection arrives; onStop unbinds when either this flag or serviceBound is set and then
     * clears both.
     */
    private boolean bindRequested = false;
    /**
     * These four flags decide which sound and share entries onCreateTrackContextMenu adds, and
     * onContextItemSelected checks them again before acting.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    /**
     * Sound request waiting on a permission: 1 ringtone, 2 notification, 3 alarm. The same value
     * is used as the permission request code, and -1 means nothing is pending.
     */
    private int pendingType = -1;
    /**
     * Playlist row of the pending sound request, or -1 when nothing is pending; it is read back
     * when a permission result arrives.
     */
    private int pendingIndex = -1;
    private boolean showShareAction = true;
    /**
     * Visibility phase of the elapsed-time view; each blinkTimer tick applies it and then flips
     * it.
     */
    private boolean blinkOn = false;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Created while the activity is constructed on the main thread, so the runnables posted by
     * showTrackInfo and onPrepareDialog run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured in onCreate.
     */
    private int lastRotation = -1;

    /**
     * On connect this takes the service object from the ServiceBinder, refreshes the now-playing
     * area and restarts the pause blink. It then reconciles playlists: an empty service gets this
     * activity's list, and a matching service list replaces the activity's own.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder holds the service through serviceRef, and get() can return null, so every
            // later use below checks audioService first.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updateNowPlaying();
            // onStop stops the blink, so it has to be restarted here when the service comes back
            // still paused on this list.
            if (audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // The service has no tracks yet, so hand it this activity's playlist.
                    audioService.setPlaylist(playlist);
                    // Every call in this activity tags the service with player type 3, the same
                    // value it puts in the PLAYER_TYPE extras.
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (servicePlaylist != null && playlist.isSamePlaylist(servicePlaylist)) {
                    // Same playlist: adopt the service's copy.
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    // The adapter is given the adopted list so the rows reflect the service's
                    // current index and state rather than the stale local copy.
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(playlist);
                    }
                }
                // Java binds && tighter than ||, so the test below reads "stopped, or paused while
                // on some other playlist". For example, a service paused on this list keeps its
                // place, while one paused on another activity's list is switched to track 0.
                if (initialLoad) {
                    // As in the load path, a service paused on this same playlist, or playing,
                    // keeps its track and position.
                    if (audioService.isStopped() || audioService.isPaused() && !isPlaylistPlaying()) {
                        playTrack(0);
                    }
                    initialLoad = false;
                }

            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared. audioService keeps its last reference, so null checks
            // elsewhere still pass until onDestroy.
            serviceBound = false;
        }
    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Cleared when the cache service disconnects.
     */
    private CacheLoader cacheListener;

    /**
     * On connect this stores the cache service and queues this activity's cache data file with it
     * by name.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            // Queueing happens on every connection, so a rebind queues the same file name again.
            cacheService.queueFile("Radio191982_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            cacheListener = null;
        }
    };

    /**
     * While playback is paused, each tick flips the elapsed-time view between visible and
     * invisible, so the time blinks. It is started on Paused and stopped on the other states and
     * in onStop, and each stop site forces the view back to VISIBLE so it is not left hidden.
     */
    private RepeatingTask blinkTimer = new RepeatingTask(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                if (blinkOn) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Refreshes the seek bar and time from the service once a second by reposting itself while the
     * service reports playing. When playback stops the chain ends by itself, and updateNowPlaying
     * starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has none, so the time text falls back to
                    // "0:00" instead of being formatted.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // The repost goes to the seek bar in this branch and to the time view in
                        // the other; updateNowPlaying removes pending callbacks from the time view
                        // before starting a new chain.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for a track: the title with whichever of artist, album and year are
     * non-empty in brackets, then the uri when it is shareable, all passed through the
     * listening_to string. For example, title T, artist A, no album, year Y and shareable uri U
     * give "T (A, Y) U". With no title the uri alone is used, and with neither an empty string is
     * formatted.
     */
    private String formatTrackLabel(AudioItem audioItem) {
        String result = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The bracket is only opened when at least one detail exists, so a bare title
                // never gets empty "()".
                if (hasArtist || hasAlbum || hasYear) {
                    // Song title (artist, album, year)
                    result = title + " (";
                    if (hasArtist) {
                        result += artist;
                        if (hasAlbum) {
                            result += ", " + album;
                        }
                        if (hasYear) {
                            result += ", " + year;
                        }
                    } else if (hasAlbum) {
                        result += album;
                        if (hasYear) {
                            result += ", " + year;
                        }
                    } else if (hasYear) {
                        result += year;
                    }
                    result += ")";
                } else {
                    result = title;
                }
                if (audioItem.hasShareableUri()) {
                    if (result.length() > 0) {
                        result += " ";
                    }
                    result += audioItem.uri;
                }
            } else {
                String audioFile = audioItem.uri;
                if (audioFile != null && audioFile.length() > 0) {
                    result = audioItem.uri;
                } else {
                    result = "";
                }
            }
        }
        result = getString(R.string.listening_to, result);
        return result;
    }

    /**
     * Stores the request, then either applies the sound at once when WRITE_EXTERNAL_STORAGE is
     * granted, or asks for it. A rationale dialog is shown first when the system advises one. The
     * sound type doubles as the request code, so onRequestPermissionsResult can map codes 1, 2 and
     * 3 back to ringtone, notification and alarm.
     */
    private void setSoundWithStoragePermission(int type, int index) {
        pendingType = type;
        pendingIndex = index;
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        switch (whichButton) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingType is still the type stored above, so it serves as the
                                // request code in the same way as the direct request below.
                                ActivityCompat.requestPermissions(Radio191982.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
                                break;

                            // Any button other than OK, in practice the dialog's Cancel, drops the
                            // pending request so a later permission result cannot act on a stale
                            // row.
                            default:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // Permission is already granted: map the menu type to the RingtoneManager constant,
            // apply it and clear the pending state straight away.
            switch (type) {
                case 1:
                    setSoundForItem(index, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setSoundForItem(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setSoundForItem(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingType = -1;
            pendingIndex = -1;
        }
    }

    /**
     * Asks the manager service to load the saved JSON playlist, passing the maximum age in
     * milliseconds. The outcome comes back to PlaylistManagerReceiver as PLAYLIST_LOADED, or as
     * PLAYLIST_NOT_LOADED, which leads to an expansion.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent intent = new Intent("net.mivorio.dev622020.app687577.Radio191982.PlaylistManager.action.LOAD", null,
                this, Radio191982_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.FILENAME", "Radio191982_playlist.json");
        intent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * OK and Cancel share one click listener, so callers switch on whichButton. The cancel
     * listener covers dismissing with back or by touching outside, which sends no button.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener handler, DialogInterface.OnCancelListener onCancel) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, handler)
                .setNegativeButton(android.R.string.cancel, handler)
                .setOnCancelListener(onCancel)
                .create()
                .show();
    }

    /**
     * The track currently being looked up; non-null means a lookup is running. It is saved as
     * "GettingTrackInfo" and read back by onPrepareDialog for dialog 3.
     */
    AudioItem trackInfoItem;
    private View trackInfoView;
    /**
     * These texts feed the rows of dialog 2. They are saved and restored across recreation so the
     * dialog can be rebuilt with the same content.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the description area, saved while dialog 2 is showing and applied by a
     * posted scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * True while dialog 2 should display track info; OK and cancel on that dialog reset it.
     */
    boolean showingTrackInfo;
    /**
     * Running lookup task; dialog 3's cancel listener and onDestroy cancel it.
     */
    Cancellable trackInfoTask;
    /**
     * Volatile, so a value written from another thread is seen by isNewHtml on the UI thread; it
     * is saved as "LastBad7Html".
     */
    volatile String lastBadHtml;

    /**
     * Receives a finished lookup, clears the lookup state and posts the UI work to the main-thread
     * handler. There it removes progress dialog 3, fills the text fields and shows dialog 2.
     * Artist, album and year are blanked, so dialog 2 shows only the title, stream and description
     * rows in this path.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcast) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(3);
                    // The comparison with ShoutcastInfo.empty() is by reference, so only that
                    // exact placeholder object counts as having no stream data.
                    if (shoutcast != null && shoutcast != ShoutcastInfo.empty()) {
                        String NEWLINE = System.getProperty("line.separator");
                        // When the stream reports a song title, it follows the item title after
                        // one blank line; otherwise the item title stands alone.
                        if (shoutcast.getSongTitle().length() > 0) {
                            Radio191982.this.trackInfoTitle = item.title + NEWLINE + NEWLINE + shoutcast.getSongTitle();
                        } else {
                            Radio191982.this.trackInfoTitle = item.title;
                        }
                        // The stream text is five lines: online or offline from status (non-zero
                        // means online), current and unique listeners, peak, maximum and bitrate.
                        Radio191982.this.trackInfoShoutcast =
                                (shoutcast.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + NEWLINE +
                                        getString(R.string.metadata_current_listeners, shoutcast.currentListeners, shoutcast.uniqueListeners) + NEWLINE +
                                        getString(R.string.metadata_peak_listeners, shoutcast.peakListeners) + NEWLINE +
                                        getString(R.string.metadata_max_listeners, shoutcast.maxListeners) + NEWLINE +
                                        getString(R.string.metadata_bitrate, shoutcast.bitrate);
                    } else {
                        Radio191982.this.trackInfoTitle = item.title;
                        Radio191982.this.trackInfoShoutcast = "";
                    }
                    Radio191982.this.trackInfoArtist = "";
                    Radio191982.this.trackInfoAlbum = "";
                    Radio191982.this.trackInfoYear = "";
                    Radio191982.this.trackInfoDescription = item.description;
                    // A fresh result always opens scrolled to the top.
                    Radio191982.this.trackInfoScrollY = 0;
                    Radio191982.this.showingTrackInfo = true;
                    Radio191982.this.showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Hands the new playlist to the service, carrying over the service's current track and state
     * when both lists have the same id.
     */
    private void updateServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Playlist.prepare() is called before the comparisons below, each time the service
                // already holds a list.
                Playlist.prepare();
                // When the service list equals the activity's current list, the index carry-over
                // is skipped and only the playback state is copied below.
                if (!servicePlaylist.equals(playlist)) {
                    // The service plays a different playlist, so it keeps that list and nothing is
                    // handed over.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int serviceIndex = servicePlaylist.getCurrentIndex();
                    // The service's stored index is trusted only if it still points at the item
                    // actually playing. Otherwise the playing item is looked for in the new list,
                    // first by identity and then by uri. For example, if the playing item moved
                    // from row 4 to row 2 in the reloaded list, indexOf returns 2.
                    if (serviceIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(serviceIndex), audioService.getCurrentItem())) {
                        AudioItem trackItem = audioService.getCurrentItem();
                        if (trackItem != null) {
                            serviceIndex = newPlaylist.indexOf(trackItem);
                            if (serviceIndex == -1) {
                                serviceIndex = newPlaylist.indexOfUri(trackItem.uri);
                            }
                        } else {
                            serviceIndex = -1;
                        }
                    }
                    // When no match is found the index stays -1, which is invalid, so the new list
                    // keeps its own current index.
                    if (newPlaylist.isValidIndex(serviceIndex)) {
                        newPlaylist.setCurrentIndex(serviceIndex);
                    }
                }
                // The new list takes over the service's current playback state before it replaces
                // the service's list.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Applies the mode to the service and to the activity's list, then persists it as
     * "REPEAT_MODE" in the shared AudioActivity preferences with a synchronous commit. The toast
     * is skipped for null or empty messages, which the options-menu callers pass.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences settings = getSharedPreferences("net.mivorio.dev622020.app687577.AudioActivity", Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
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
     * Writes the shuffle mode into the activity's list and directly into the service's list
     * object, then persists it as "PLAYLIST_MODE". getDefaultPlaybackMode reads that key first, so
     * the saved value wins on the next build or load.
     */
    private void setPlaybackMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist serviceList = null;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }
        if (serviceList != null) {
            serviceList.shuffleMode = mode;
        }
        SharedPreferences settings = getSharedPreferences("net.mivorio.dev622020.app687577.AudioActivity", Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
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
     * Keeps exactly one of play and pause visible. Pause appears only when the service is playing
     * and holds this activity's list; for example, a service playing some other list leaves play
     * visible here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean show = isPlaying && isPlaylistPlaying();
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (show)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (show)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * True for a non-null uri that differs from lastBadHtml. onPrepareDialog uses it to decide
     * whether a live stream is queried again or shown with empty stream data.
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
     * Checks that the cache service is bound, the name is non-empty and the file at the service's
     * path for it exists on disk.
     */
    private boolean cacheFileExists(String file) {
        return cacheService != null && file != null && file.length() > 0 && new File(cacheService.getPath(file)).exists();
    }

    /**
     * Stores the request and, after the user confirms, opens the system screen for managing this
     * package's write-settings permission with request code 50. onActivityResult picks up from
     * there and moves on to the storage permission step.
     */
    private void setSoundWithSettingsPermission(int type, int index) {
        pendingType = type;
        pendingIndex = index;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                switch (whichButton) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package uri has to name this application so the settings screen
                        // opens on its own entry.
                        intent.setData(Uri.parse("package:net.mivorio.dev622020.app687577"));
                        startActivityForResult(intent, 50);
                        break;

                    default:
                        pendingType = -1;
                        pendingIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingType = -1;
                pendingIndex = -1;
            }
        });
    }

    /**
     * Ignores null or empty messages. The Toast is created once with empty text and then only
     * retargeted, so rapid messages replace each other.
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
     * The view is looked up lazily and cached; onStop does not clear this cache, unlike the title
     * and seek bar.
     */
    private void setTimeText(String time) {
        if (timeCurrentView == null)
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null)
            timeCurrentView.setText(time);
    }

    /**
     * A swatch color of -1 means none, and the color is then taken from the toolbar theme
     * attribute when the theme defines one. Otherwise the given color is used as is. The resulting
     * themeColor tints the play, pause and stop buttons and colors the title and time text.
     */
    private void applyToolbarColors(int swatchColor) {
        if (swatchColor == -1) {
            int toolbarStyleResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarStyleResId != 0) {
                Context toolbarContext = ThemeUtils.getThemeStyle(this, toolbarStyleResId);
                themeColor = ThemeUtils.getColor(toolbarContext);
            }
        } else {
            themeColor = swatchColor;
        }
        accentColor = themeColor;
        // accentColor is taken from the toolbar theme whenever the toolbar style exists.
        int toolbarStyleResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarStyleResId != 0) {
            Context toolbarContext = ThemeUtils.getThemeStyle(this, toolbarStyleResId);
            accentColor = ThemeUtils.getAccentColor(toolbarContext, themeColor);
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
        imageView = (ImageView)findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets a playlist item as ringtone, notification or alarm sound by starting SetRingtoneService
     * with the item, the playlist folder and the type. Results arrive as broadcasts for
     * SetRingtoneReceiver. It refuses with a toast when external storage is not mounted, there is
     * no playlist, the row is invalid or the item is a live stream.
     */
    private void setSoundForItem(int index, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(index)) {
                    audioItem = playlist.getItem(index);
                }
                if (audioItem != null) {
                    if (audioItem.source.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else {
                        // Notification and alarm sounds are allowed on any device, but a ringtone
                        // only on a device that isCellularPhone reports as a phone.
                        if (isCellularPhone() || type != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("net.mivorio.dev622020.app687577.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("net.mivorio.dev622020.app687577.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("net.mivorio.dev622020.app687577.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Storing the text in statusText lets onSaveInstanceState keep the title across recreation.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    /**
     * Marks the row current, hands the activity's list to the service and sends the play action
     * with TRACK_INDEX. The service is bound with the same intent if it is not yet bound. The item
     * is read from the adapter, so nothing is sent when the adapter is missing or returns null for
     * the row.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        final AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("net.mivorio.dev622020.app687577.extra.TRACK_INDEX", position);
            startService(intent);
            // Clearing the cached title view makes the next updateNowPlaying reread the
            // now-playing text, because that method only sets the title while this field is null.
            trackTitleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateNowPlaying();
            }
        }
    }

    /**
     * Maps the three RingtoneManager types to display strings. Any other value throws
     * IllegalArgumentException, so callers must pass one of TYPE_RINGTONE, TYPE_NOTIFICATION or
     * TYPE_ALARM.
     */
    private String getSoundTypeName(int type) {
        String typeName;
        switch (type) {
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
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeName;
    }

    /**
     * Publishes a skeleton list built from the asset path to the manager, then asks it to expand
     * the four resource arrays and save the result to the JSON file. The finished list arrives as
     * PLAYLIST_EXPANDED, and the refresh spinner runs until that broadcast or an expand error.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("net.mivorio.dev622020.app687577.Radio191982.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio191982_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio191982/radio_playlist_687577_622020_191982";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        // Shuffle comes from the persisted mode and repeat starts OFF; PlaylistManagerReceiver
        // later restores the repeat mode of the list being replaced.
        expander.shuffleMode = getDefaultPlaybackMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio191982_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio191982_track_files);
        intent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio191982_track_titles);
        intent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio191982_track_descriptions);
        intent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio191982_track_types);
        intent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.FILENAME", "Radio191982_playlist.json");
        intent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Creates the adapter on first use and otherwise swaps its list, then scrolls to the row saved
     * under "listIndex", defaulting to 0. It also handles the one-time auto-start for a fresh
     * creation when the service is already connected, using the same stopped-or-paused-elsewhere
     * rule as onServiceConnected.
     */
    private void refreshPlaylistView() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                        R.layout.audio_list_row_radio191982));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                int listIndex = preferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            if (initialLoad && playlist != null && audioService != null) {
                boolean playlistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !playlistPlaying) {
                    playTrack(0);
                }
                initialLoad = false;
            }
        }
    }

    /**
     * Picks the shuffle mode in this order: the saved "PLAYLIST_MODE", the activity's list, the
     * service, then SEQUENTIAL. valueOf throws for a name that is not an enum constant;
     * setPlaybackMode writes mode.name(), so saved values round-trip.
     */
    private Playlist.ShuffleMode getDefaultPlaybackMode() {
        SharedPreferences settings = getSharedPreferences("net.mivorio.dev622020.app687577.AudioActivity", Context.MODE_PRIVATE);
        String savedMode = settings != null ? settings.getString("PLAYLIST_MODE", null) : null;
        Playlist.ShuffleMode mode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Stores the first fully visible row as "listIndex", using 0 when no row is fully visible
     * (-1). With a playlist it also stores the playback state name and the current track. Nothing
     * is written before layoutManager exists.
     */
    private void savePreferences() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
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
     * True when a service is bound, this activity has a list, and isSamePlaylist matches it
     * against the service's list. It gates AudioServiceReceiver, the prev/next routing and the
     * pause button.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * From API 23 on, writing system settings needs Settings.System.canWrite; on earlier versions
     * it is treated as granted.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing TelephonyManager counts as a phone, and only PHONE_TYPE_NONE reports false. It
     * hides the ringtone menu entry and blocks ringtones on devices without telephony.
     */
    private boolean isCellularPhone() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expands the refresh item's action view when the menu already exists; otherwise it remembers
     * the request for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the spinner when possible and always clears the pending request, so a later menu
     * creation does not show it again.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Acts only while the service holds this activity's list. With a track it sets the title when
     * the title view is not cached, shows the position ("0:00" for -1) and restarts the
     * once-a-second poll while playing; without a track it shows "0:00". The play/pause buttons
     * follow the service's playing flag in both cases.
     */
    private void updateNowPlaying() {
        if (audioService != null && isPlaylistPlaying()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying() && timeCurrentView != null) {
                    // Pending callbacks are removed first so repeated calls do not start several
                    // once-a-second chains on the time view.
                    timeCurrentView.removeCallbacks(progressUpdater);
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Publishes the activity's list through the manager's static holder, then asks the manager
     * service to write it to the JSON file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("net.mivorio.dev622020.app687577.Radio191982.PlaylistManager.action.SAVE", null,
                this, Radio191982_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.FILENAME", "Radio191982_playlist.json");
        Radio191982_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Negative positions such as -1 are ignored; any other row is played.
     */
    @Override
    public void onTrackClick(int position) {
        if (position < 0)
            return;
        playTrack(position);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && isCellularPhone()) {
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
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio191982_activity_title);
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
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared resolver with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return sParentResolver.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the write-settings screen opened by setSoundWithSettingsPermission. If
     * writing is now allowed and a request is still pending, the flow continues with the storage
     * permission step; otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingIndex != -1) {
                    setSoundWithStoragePermission(pendingType, pendingIndex);
                }
            } else {
                pendingType = -1;
                pendingIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control buttons. Play hands the list to the service and starts it at the current
     * index. Prev and next go to the service when it holds this list, and otherwise only move the
     * activity's own index and refresh the rows. The shuffle and repeat indicators step through
     * their modes and show a toast.
     */
    @Override
    public void onClick(View view) {
        if (view == null)
            return;
        int viewId = view.getId();
        if (viewId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // With no playlist the track index falls back to 0.
                intent.putExtra("net.mivorio.dev622020.app687577.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("net.mivorio.dev622020.app687577.extra.PLAYER_TYPE", 3);
                startService(intent);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (viewId == R.id.prev) {
            if (isPlaylistPlaying()) {
                startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (viewId == R.id.next) {
            if (isPlaylistPlaying()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (viewId == R.id.indicator_shuffle) {
            // The toggle reads the persisted mode, so it flips whatever was saved last rather than
            // the list's field.
            if (getDefaultPlaybackMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaybackMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaybackMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            // A missing list or null repeat mode counts as OFF, so the cycle OFF, ONE_TRACK,
            // ALL_TRACKS, OFF starts at ONE_TRACK.
            Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode) {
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

    /**
     * Decodes the row from the item id and the action from the group id. 1 to 3 set sounds, 4
     * shares, 6 looks up track info, 16 and 17 pause and stop, 18 resets progress, 11 and 12
     * download with and without autoplay, 13 cancels a download, 19 deletes the cached file, and
     * 14 and 15 play. An item id of -1 or an unknown group falls through to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = false;
        int position = item.getItemId();
        if (position != -1) {
            int groupId = item.getGroupId();
            switch (groupId) {
                case 1:
                    if (ringtoneMenuEnabled) {
                        // Settings permission comes first: if writing settings is already allowed,
                        // go straight to the storage step, otherwise open the settings flow, which
                        // resumes in onActivityResult.
                        if (canWriteSettings()) {
                            setSoundWithStoragePermission(1, position);
                        } else {
                            setSoundWithSettingsPermission(1, position);
                        }
                    }
                    result = true;
                    break;
                case 2:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithStoragePermission(2, position);
                        } else {
                            setSoundWithSettingsPermission(2, position);
                        }
                    }
                    result = true;
                    break;
                case 3:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithStoragePermission(3, position);
                        } else {
                            setSoundWithSettingsPermission(3, position);
                        }
                    }
                    result = true;
                    break;
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioItem.source.isLiveStream();
                            // trackInfoItem must be set before showDialog(3), because
                            // onPrepareDialog for dialog 3 reads it to start the lookup.
                            this.trackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    result = true;
                    break;
                case 4:
                    if (shareMenuEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String shareText = formatTrackLabel(audioItem);
                                // An empty share text falls back to the theme's display name
                                // inside the listening_to string.
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to, ThemeColors.getDisplayName(this, themeIndex));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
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
                case 16:
                    if (audioService != null && playlist != null) {
                        // Pause, and stop below, only act when the row is the current track of the
                        // list the service is playing; otherwise the item is consumed without
                        // effect.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                    }
                    result = true;
                    break;
                case 17:
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                    }
                    result = true;
                    break;
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        // On the service's current track both the playback position and the cached
                        // progress go back to 0. On any other row only the cached progress is
                        // reset, which needs a bound cache service. The rows are refreshed only
                        // when something changed.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.resetPosition();
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(position), 0);
                            }
                            changed = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(position), 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    result = true;
                    break;
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLiveStream()) {
                            if (cacheService != null) {
                                // The bound service is called directly when available; otherwise a
                                // DOWNLOAD intent starts it. The third argument here matches the
                                // AUTOPLAY extra of the intent path (true here, false in group
                                // 12).
                                cacheService.download(audioItem.uri, false, true);
                            } else {
                                Intent intent = new Intent("net.mivorio.dev622020.app687577.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("net.mivorio.dev622020.app687577.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("net.mivorio.dev622020.app687577.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getAnalyticsEvent();
                            getActivityTitleForAnalytics();
                        }
                    }
                    result = true;
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, false);
                            } else {
                                Intent intent = new Intent("net.mivorio.dev622020.app687577.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("net.mivorio.dev622020.app687577.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("net.mivorio.dev622020.app687577.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    result = true;
                    break;
                case 13:
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // Cancelling needs the bound cache service; with none bound nothing
                            // happens.
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    result = true;
                    break;
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                Intent intent = new Intent("net.mivorio.dev622020.app687577.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("net.mivorio.dev622020.app687577.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    result = true;
                    break;
                case 14:
                    playTrack(position);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    result = true;
                    break;
                case 15:
                    playTrack(position);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    result = true;
                    break;
            }
        }
        if (!result) {
            result = super.onContextItemSelected(item);
        }
        return result;
    }

    /**
     * Inflates the radio controls into the stub, wires the buttons, sets up the list and restores
     * saved dialog and status fields. It then chooses how the playlist arrives: through the
     * manager when the list is expandable, or built directly from resource arrays when it is not.
     * When the manager is already loading or expanding, it only resets the flags on a fresh start
     * and shows the spinner if an expansion is running.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Radio191982_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View view = stub.inflate();
            if (view == null)
                stub.setVisibility(View.GONE);
        }
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null)
            stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (themeIndex == -1) {
            themeIndex = ThemeColors.getThemeId(this);
        }
        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The keys read here must match the ones onSaveInstanceState writes, including
            // "LastBad7Html".
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved lookup item means dialog 3 was showing, which changes the maximum age passed
            // to loadPlaylist below.
            gettingTrackInfo = trackInfoItem != null;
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
        // Auto-start is allowed only on a fresh creation, not after recreation from saved state.
        initialLoad = savedInstanceState == null;
        if (!Radio191982_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio191982_track_types, R.array.Radio191982_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The maximum age is 86400000 ms (24 hours) normally, and 0 when a track-info
                // dialog was showing or being fetched across recreation.
                loadPlaylist(!(showingTrackInfo || gettingTrackInfo) ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio191982/radio_playlist_687577_622020_191982";
                Playlist.PlaylistExpander trackExpander = expander.withResources(this, R.array.Radio191982_track_files,
                        R.array.Radio191982_track_titles,
                        R.array.Radio191982_track_descriptions,
                        R.array.Radio191982_track_types);
                trackExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                trackExpander.shuffleMode = getDefaultPlaybackMode();
                trackExpander.repeatMode = Playlist.RepeatMode.OFF;
                trackExpander.ownerClassName = this.getClass().getName();
                // A non-expandable list is complete as built, so it is shown at once without
                // waiting for the manager.
                playlist = trackExpander.build();
                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio191982_track_types, R.array.Radio191982_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Only an expansion restarts the spinner; a plain load in progress does not.
            if (Radio191982_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // Theme colors are applied first; onToolbarSwatchReady can recolor once a swatch is known.
        applyToolbarColors(-1);
    }

    /**
     * Dialog 2 shows track info in an inflated view kept in trackInfoView, which onPrepareDialog
     * fills and onSaveInstanceState reads for its scroll. Dialog 3 is an indeterminate progress
     * whose cancel stops the running lookup and removes the dialog, so the next showDialog(3)
     * builds a new one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int button) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface arg0) {
                        if (trackInfoTask != null) {
                            // The dialog is removed only when a task was running; removeDialog
                            // discards the managed dialog.
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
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
     * Inflates the options menu. The share item is forced into the toolbar with its icon while
     * showShareAction is set, or removed otherwise. The refresh item is kept, and its spinner
     * restarted if requested earlier, only while needRefreshAction is set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem shareMenu = menu.findItem(R.id.share);
            if (shareMenu != null) {
                shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenu != null) {
                    shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenu.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Returns through the base class's three-argument onCreateOptionsMenu overload.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Cancels any running track-info lookup and drops the lookup item and service reference after
     * the base teardown.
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
     * Share prefers the service's now-playing text, unless it equals the no_track string, plus a
     * shareable uri. Without a service track it formats the activity's current item, and as a last
     * resort the theme name. Refresh saves the scroll position, then starts an expansion.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.share:
                String message = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasShareableUri()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = formatTrackLabel(playlist.getCurrentItem());
                }
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, ThemeColors.getDisplayName(this, themeIndex));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.refresh:
                savePreferences();
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setPlaybackMode(Playlist.ShuffleMode.SHUFFLE, null);
                // The shuffle items report false, so the base class also receives them through
                // super.onOptionsItemSelected.
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setPlaybackMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                // The repeat items count as handled only when a playlist exists; otherwise the
                // base class gets them.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the scroll position and current track on each pause so a later refreshPlaylistView can
     * return to the same row.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePreferences();
        retainingInstance = false;
    }

    /**
     * For dialog 2, fills the title (or a placeholder) and shows each of the artist, album, year,
     * stream and description rows, heading, divider and text, only when its text is non-empty. For
     * dialog 3, starts the lookup that matches the item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        textView.setText(trackInfoTitle);
                    else
                        textView.setText(getString(R.string.track_has_no_title));
                }
                View headingView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView2 = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView2 != null) {
                            // The scroll is posted so it runs after the ScrollView has laid out
                            // the new description text, restoring the saved trackInfoScrollY.
                            scrollView2.post(new Runnable() {
                                public void run() {
                                    scrollView2.scrollTo(0, Radio191982.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            // Dialog 3 is the progress shown while track info loads. A live stream queries
            // ShoutcastInfoTask, an asset file reads its descriptor, and any other file uses
            // RemoteTrackInfoTask. Each result closes dialog 3.
            final AudioItem audioItem = this.trackInfoItem;
            if (audioItem != null) {
                if (audioItem.source.isLiveStream()) {
                    // When isNewHtml is false (the uri is null or equal to lastBadHtml), the
                    // stream is not queried and the dialog opens with empty stream data.
                    if (isNewHtml(audioItem.uri)) {
                        this.trackInfoItem = audioItem;
                        ShoutcastInfoTask task = new ShoutcastInfoTask(new ShoutcastInfoCallback(this, audioItem));
                        trackInfoTask = task;
                        task.execute(audioItem.uri);
                    } else {
                        showTrackInfo(audioItem, ShoutcastInfo.empty());
                    }
                } else {
                    this.trackInfoItem = audioItem;
                    TrackInfoCallback listener = new TrackInfoCallback(this, audioItem);
                    if (audioItem.isAsset()) {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
                        trackInfoTask = assetTask;
                        try {
                            String filename = audioItem.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // The asset path joins a non-empty folder and the file name; for
                            // example, folder "sounds" and file "a.mp3" give "sounds/a.mp3", while
                            // a null or empty folder leaves "a.mp3".
                            String path = folder != null && !"".equals(folder) ? folder + "/" + filename : filename;
                            assetTask.execute(getAssets().openFd(path));
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            this.trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new ShowNewTrackInfoRunnable(this, audioItem));
                            }
                        }
                    } else {
                        RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(audioItem.uri);
                    }
                }
            } else {
                // Without an item to look up, TrackInfoFailedRunnable is posted instead.
                if (handler != null) {
                    handler.post(new TrackInfoFailedRunnable(this));
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the sound type passed by setSoundWithStoragePermission. A grant applies
     * the sound to pendingIndex, and a cancelled request arrives with an empty grantResults. The
     * pending request is cleared afterwards in every case, including codes handled by super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundForItem(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundForItem(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundForItem(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingType = -1;
        pendingIndex = -1;
    }

    /**
     * When coming back from a stop, an expandable list is refreshed according to the manager's
     * status: EXPANDED triggers a new expansion, and SAVED loads the file with a maximum age of
     * 86400000 ms (24 hours).
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio191982_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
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
     * Records that the instance is being kept across a configuration change; onPause resets the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the dialog, status and refresh fields under the keys onCreate reads. The scroll
     * offset is taken from the live view only while dialog 2 is showing; otherwise no
     * "TrackInfoScrollY" is written and onCreate falls back to 0.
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
     * Binds the audio service once (START action, player type 3) unless it is already bound or a
     * bind is pending. It then registers the audio, ringtone and playlist receivers, each only
     * when not already registered, and refreshes the now-playing area. onStop undoes each of these
     * steps.
     */
    @Override
    protected void onStart() {
        super.onStart();
        streamType = PodcastPreferences.getDefaultPlayMode(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("net.mivorio.dev622020.app687577.audio.action.START", null, this, AudioService.class);
            intent.putExtra("net.mivorio.dev622020.app687577.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter audioServiceFilter = new IntentFilter("net.mivorio.dev622020.app687577.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("net.mivorio.dev622020.app687577.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("net.mivorio.dev622020.app687577.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("net.mivorio.dev622020.app687577.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("net.mivorio.dev622020.app687577.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                registerReceiver(audioServiceReceiver, audioServiceFilter);
        }
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneServiceFilter = new IntentFilter("net.mivorio.dev622020.app687577.SetRingtoneService.RINGTONE_SET");
            ringtoneServiceFilter.addAction("net.mivorio.dev622020.app687577.SetRingtoneService.ERROR");
            ringtoneServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                registerReceiver(ringtoneReceiver, ringtoneServiceFilter);
        }
        if (playlistReceiver == null) {
            IntentFilter playListFilter = new IntentFilter("net.mivorio.dev622020.app687577.Radio191982.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playListFilter.addAction("net.mivorio.dev622020.app687577.Radio191982.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playListFilter.addAction("net.mivorio.dev622020.app687577.Radio191982.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playListFilter.addAction("net.mivorio.dev622020.app687577.Radio191982.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playListFilter.addAction("net.mivorio.dev622020.app687577.Radio191982.PlaylistManager.broadcast.ERROR");
            playListFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                registerReceiver(playlistReceiver, playListFilter);
        }
        updateNowPlaying();
    }

    /**
     * Saves an expandable list unless the manager is already saving or expanding, cancels the
     * cache task, unbinds the service and unregisters the three receivers. It also drops the
     * cached title and seek-bar views so they are looked up again, hides the spinner, and stops
     * both the blink and the progress poll.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Radio191982_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound || bindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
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
        // The title view is cleared so the next updateNowPlaying after onStart rewrites the title.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
        // The blink restarts from onServiceConnected when the service is still paused on return.
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressUpdater);
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A swatch of -1 leaves the controls background unchanged. The text color is passed to
     * applyToolbarColors, where -1 again means the theme's default color.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * LOADED adopts the manager's list, keeping the old repeat mode and the persisted shuffle
     * mode, syncs the service, refreshes the rows, saves the list and updates the now-playing
     * area. NOT_LOADED falls back to an expansion. EXPANDED adopts the new list the same way
     * without saving and hides the spinner. An ERROR with status ERROR_EXPANDING also hides the
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev622020.app687577.Radio191982.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it asks whether the service had no list
                // or the list shown until now.
                boolean playlistPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                final Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getDefaultPlaybackMode();
                Playlist persistedPlaylist = Radio191982_PlaylistManager.getCurrentPlaylist();
                if (persistedPlaylist != null) {
                    playlist = persistedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateServicePlaylist(playlist);
                    refreshPlaylistView();
                    savePlaylist();
                    // The service is given the new list when it had none, or held the same
                    // playlist, before the swap.
                    if (playlistPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlaying();
                    // Restarts the pause blink when the service is paused on the adopted list.
                    if (audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("net.mivorio.dev622020.app687577.Radio191982.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("net.mivorio.dev622020.app687577.Radio191982.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playlistPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                final Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getDefaultPlaybackMode();
                Playlist newPlaylist = Radio191982_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateServicePlaylist(playlist);
                    refreshPlaylistView();
                    if (playlistPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshAction();
            } else if ("net.mivorio.dev622020.app687577.Radio191982.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else  if ("net.mivorio.dev622020.app687577.Radio191982.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The status extra must be the name of a PlaylistStatus constant, since
                    // valueOf throws for any other string.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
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

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev622020.app687577.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else  if ("net.mivorio.dev622020.app687577.SetRingtoneService.ERROR".equals(action)) {

            }
        }

    }

    /**
     * Every broadcast is ignored unless the service holds this activity's list. STATE_CHANGED
     * updates the title, buttons, blink and rows by playback state, POSITION_CHANGED moves the
     * seek bar and time, NOW_PLAYING_TEXT_CHANGED sets the title, and ERROR shows the message as
     * the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlaylistPlaying()) {
                return;
            }
            if ("net.mivorio.dev622020.app687577.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("net.mivorio.dev622020.app687577.extra.STATE");
                intent.getIntExtra("net.mivorio.dev622020.app687577.extra.PLAYER_TYPE", 0);
                // The STATE extra must be a PlaybackState constant name, because valueOf throws
                // for anything else.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        // Passing true shows the pause button while the track is still preparing,
                        // so it can be interrupted before playback starts.
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;

                    case Playing:
                        updateNowPlaying();
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;

                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar) Radio191982.this.findViewById(R.id.seekbar);
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        // After a stop the title is blanked unless it already shows the no_track
                        // text.
                        if (Radio191982.this.statusText != null && !Radio191982.this.statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("net.mivorio.dev622020.app687577.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra counts as 0, which resets the seek bar and time.
                    int position = intent.getIntExtra("net.mivorio.dev622020.app687577.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("net.mivorio.dev622020.app687577.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("net.mivorio.dev622020.app687577.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String trackTitle = intent.getStringExtra("net.mivorio.dev622020.app687577.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. A real text that arrives while the service is
                // stopped and a title other than no_track is shown becomes "", keeping the stopped
                // screen blank.
                if (trackTitle == null || trackTitle.length() == 0) {
                    trackTitle = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && Radio191982.this.statusText != null && !Radio191982.this.statusText.equals(getString(R.string.no_track))) {
                    trackTitle = "";
                }
                setTrackTitle(trackTitle);
            } else if ("net.mivorio.dev622020.app687577.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("net.mivorio.dev622020.app687577.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("net.mivorio.dev622020.app687577.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Reconciles the cache service's entries with the playlist off the UI thread. Completed
     * entries whose files are gone are marked incomplete, queued entries may be auto-downloaded,
     * and the current track is marked streaming, playing or paused. The loop checks isCancelled on
     * each row so onStop's cancel ends it early, and onPostExecute refreshes the rows only when
     * something changed.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * The activity whose playlist and services the task reads.
         */
        Radio191982 radio;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            if (radio.playlist != null && radio.cacheService != null) {
                boolean cacheFilterEnabled = CachePreferences.isCacheEnabled();
                boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
                if (radio.audioService != null) {
                    Playlist serviceList = radio.audioService.getPlaylist();
                    boolean playlistPlaying = radio.playlist.isSamePlaylist(serviceList);
                    // When the service plays another list, the current track is compared with
                    // AudioItem.empty(), so no row counts as current.
                    AudioItem playingTrack = playlistPlaying ? radio.audioService.getCurrentItem() : AudioItem.empty();
                    int count = radio.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = radio.playlist.getItem(i);
                        if (item != null) {
                            String file = item.uri;
                            boolean currentTrack = item.isSameAs(playingTrack);
                            if (radio.cacheService.contains(file)) {
                                CacheItem cacheItem = radio.cacheService.getItem(file);
                                // A completed entry stays completed only when caching is enabled
                                // and its file exists. For example, with caching disabled every
                                // completed entry is marked incomplete.
                                if (cacheItem.completed) {
                                    boolean keepPlaying = false;
                                    if (cacheFilterEnabled && radio.cacheService != null && file != null && file.length() > 0) {
                                        File f = new File(radio.cacheService.getPath(file));
                                        if (f.exists()) {
                                            keepPlaying = true;
                                        }
                                    }
                                    if (!keepPlaying) {
                                        radio.cacheService.setCompleted(file, false);
                                        changed = true;
                                    }
                                }
                                CacheItem.CacheState cState = cacheItem.state;
                                // With auto-download on, a queued entry starts downloading without
                                // autoplay, as long as it is downloadable and not a live stream.
                                if (autoDownload && cState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.source.isLiveStream()) {
                                        radio.cacheService.download(item.uri, false, false);
                                    }
                                } else if (cState == CacheItem.CacheState.PLAYING || cState == CacheItem.CacheState.STREAMING) {
                                    // An entry left marked playing or streaming is set STOPPED
                                    // unless it is the service's current track on this list.
                                    if (!playlistPlaying || !currentTrack) {
                                        radio.cacheService.setStatus(file, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current track's cache status follows the service: STREAMING or
                            // PLAYING while playing, depending on isStreaming, and PAUSED while
                            // paused.
                            if (playlistPlaying && currentTrack) {
                                if (radio.audioService.isPlaying()) {
                                    if (radio.audioService.isStreaming()) {
                                        radio.cacheService.setStatus(file, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        radio.cacheService.setStatus(file, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (radio.audioService.isPaused()) {
                                    radio.cacheService.setStatus(file, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, only the completed-file check is applied to each row.
                    int count = radio.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = radio.playlist.getItem(i);
                        if (item != null) {
                            String file = item.uri;
                            if (radio.cacheService.contains(file)) {
                                CacheItem cacheItem = radio.cacheService.getItem(file);
                                if (cacheItem.completed) {
                                    boolean keepPlaying = false;
                                    if (cacheFilterEnabled) {
                                        keepPlaying = radio.cacheFileExists(file);
                                    }
                                    if (!keepPlaying) {
                                        radio.cacheService.setCompleted(file, false);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (radio.playlist != null) {
                AudioCacheService tempCacheService = radio.cacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected void onCancelled() {

        }

        @Override
        protected void onPostExecute(Object obj) {
            boolean changed = (Boolean) obj;
            // A cancelled task leaves the rows untouched even if it found changes.
            if (!isCancelled()) {
                if (changed && radio.recyclerView != null) {
                    RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

}
