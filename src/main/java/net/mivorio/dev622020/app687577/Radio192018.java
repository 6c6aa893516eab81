/*
 * An Android activity that shows a radio playlist in a RecyclerView and controls playback through
 * a bound AudioService. Button taps and context-menu picks become Intents sent to that service.
 * Service broadcasts come back into AudioServiceReceiver, which updates the footer title, time,
 * seek bar and play/pause buttons. The playlist is either built directly from resource arrays or
 * loaded and expanded by Radio192018_PlaylistManager, which hands its result over through a static
 * getter when PlaylistManagerReceiver gets a broadcast. onStart binds the service and registers
 * three receivers, and onStop undoes each of those steps, so the handlers only run between the
 * two. Track info uses two managed dialogs: showing dialog 3 starts a lookup, and showTrackInfo
 * fills the fields that dialog 2 displays.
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
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.app.AlertDialog;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.content.ContextCompat;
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
 * Acts as the click listener for the footer buttons and as both callbacks of PlaylistAdapter;
 * refreshPlaylistView passes this activity for all three constructor roles when it builds the
 * adapter.
 */
public class Radio192018 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean sEnabled = true;
    /**
     * Shared by every instance; isParentReachable asks it whether a parent screen can be reached,
     * passing the fixed tag "material".
     */
    private static ActivityHelper parentChecker = new ActivityHelper();
    /**
     * -1 means not resolved yet; onCreate fills it once from ThemeColors.getThemeId, and both
     * share paths use it to get the display name for the fallback message.
     */
    int appIconRes = -1;
    /**
     * Vertical offset of the track-info dialog's scroll view. onSaveInstanceState captures it only
     * while the dialog is showing, and onPrepareDialog restores it by posting a scrollTo after
     * layout.
     */
    int trackInfoScrollY;
    /**
     * Text for the track-info dialog (dialog 2). onPrepareDialog hides the heading, ruler and text
     * of any section whose string here is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Last text passed to setTrackTitle. It is saved and restored across recreation so the footer
     * title survives a rotation, and it is compared with the no_track string before the title is
     * cleared on stop.
     */
    private String statusText;
    /**
     * Track whose info lookup is in progress. It is set before showDialog(3) and cleared when the
     * lookup ends or is cancelled. If it is still non-null in saved state, onCreate treats the
     * playlist as already loaded.
     */
    AudioItem pendingTrackItem;
    /**
     * Running lookup started from onPrepareDialog; cancelling the progress dialog or onDestroy
     * cancels it with interruption allowed.
     */
    Cancellable trackInfoTask;
    /**
     * A URL compared by isNewHtml; a live stream whose URI equals it skips the network lookup.
     * Being volatile makes a write from any thread visible to the main thread.
     */
    volatile String lastBadHtml;
    /**
     * True while dialog 2 should be shown; both the OK button and cancelling clear it, so a
     * recreated activity only repopulates the dialog if it was still open.
     */
    boolean showingTrackInfo;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView playlistView;
    /**
     * Ringtone type (1 ringtone, 2 notification, 3 alarm) and track index waiting on a permission
     * answer; -1 in either means nothing is pending, and onActivityResult retries only when both
     * are set.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;
    private Playlist playlist;
    /**
     * Overwritten in every onStart from PodcastPreferences, so this initial value only holds
     * before the first start.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a new message replaces the visible one instead of queueing
     * behind it.
     */
    private Toast toast = null;
    /**
     * Default footer tint, replaced by applyThemeColors whenever the toolbar theme or swatch
     * supplies a color.
     */
    private int toolbarTextColor = -536870913;
    private int toolbarColor;
    private AudioService audioService;
    /**
     * serviceBound becomes true only in onServiceConnected, while serviceStarted is set as soon as
     * a bind is requested. onStop unbinds if either is set, so a bind still waiting to connect is
     * released too.
     */
    private boolean serviceBound = false;
    private boolean serviceStarted = false;
    /**
     * Each receiver field is non-null exactly while that receiver is registered: onStart creates
     * and registers it if null, and onStop unregisters it and sets it back to null.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Switches for the track context menu entries; ringtone additionally needs telephony, checked
     * in onCreateTrackContextMenu and again in startSetRingtone.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private View trackInfoView;
    /**
     * Whether the resource arrays contain entries that need expanding. When true, the playlist
     * goes through the manager service for loading, expanding and saving; otherwise it is built
     * inline in onCreate.
     */
    private boolean playlistExpandable;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;
    /**
     * Non-null only when onCreateOptionsMenu kept the refresh item; showRefreshProgress and
     * hideRefreshProgress expand and collapse its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * When true, refreshPlaylistView and onServiceConnected start track 0 and then clear it;
     * onCreate resets it to false.
     */
    private boolean pendingAutoPlay;
    /**
     * Records that refresh progress was requested before the menu item existed, so
     * onCreateOptionsMenu can start it later; saved across recreation.
     */
    private boolean progressPending;
    /**
     * Whether the refresh menu item is kept; set whenever the playlist is expandable.
     */
    private boolean refreshPending;
    /**
     * Phase of the paused-time blink, flipped on every blinkController tick.
     */
    private boolean blinkVisible = false;
    /**
     * The no-argument Handler binds to the looper of the thread creating the activity, which is
     * the main thread, so runnables posted here may touch views.
     */
    private final Handler mainHandler = new Handler();

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio192018_activity_title);
    }

    /**
     * Builds the "listening to" text for a track. Example: title "Song", artist "A", no album,
     * year "1999" gives "Song (A, 1999)"; if the item has a shareable URI it is appended after a
     * space. An untitled item falls back to its URI, and a null track gives the format with an
     * empty argument.
     */
    private String describeTrack(AudioItem track) {
        String trackName = "";

        if (track != null) {
            trackName = track.title;

            if (trackName != null && trackName.length() > 0) {
                String artist = track.artist;
                String album = track.album;
                String year = track.year;

                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);

                // Parentheses are added only when at least one of artist, album or year is
                // non-empty, so a bare title stays unadorned.
                if (haveArtist || haveAlbum || haveYear) {
                    StringBuilder s = new StringBuilder();
                    s.append(trackName);
                    s.append(" (");
                    if (haveArtist) {
                        s.append(artist);
                        if (haveAlbum) {
                            s.append(", ");
                            s.append(album);
                        }
                        if (haveYear) {
                            s.append(", ");
                            s.append(year);
                        }
                    } else if (haveAlbum) {
                        s.append(album);
                        if (haveYear) {
                            s.append(", ");
                            s.append(year);
                        }
                    } else if (haveYear) {
                        s.append(year);
                    }
                    s.append(")");
                    trackName = s.toString();
                }

                // If this item has a link, add the URL on the end.
                if (track.hasShareableUri()) {
                    if (trackName.length() > 0) {
                        trackName += " ";
                    }
                    trackName += track.uri;
                }
            } else {
                // See if maybe its a URL we can show anyway...
                trackName = track.uri;
                // A null or empty URI becomes "" so the format argument is never null.
                if (trackName == null || trackName.length() <= 0) {
                    trackName = "";
                } else {
                    trackName = track.uri;
                }
            }
        }

        // Whatever name was built, including an empty one, is wrapped in the listening_to format
        // string.
        return getString(R.string.listening_to, trackName);
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // The service is given this activity's playlist before the play Intent, so
                    // play always targets this list. The track index comes from the playlist's
                    // current index, or 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    // The Intent names the service's own class and its play action, so an already
                    // running service receives it as a start command.
                    Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    i.putExtra("net.mivorio.dev622020.app687577.extra.TRACK_INDEX", trackIndex);
                    i.putExtra("net.mivorio.dev622020.app687577.extra.PLAYER_TYPE", 3);

                    // The service is started as well as bound. A started service keeps running
                    // until it is stopped, so playback does not end when onStop unbinds.
                    startService(i);

                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(i);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(i);
                }
            } else if (id == R.id.next) {
                // If the service is playing this playlist, the service advances. Otherwise only
                // the local playlist cursor moves, with reason MANUAL, and the list is redrawn
                // without starting playback.
                if (isPlayingPlaylist()) {
                    Intent i = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(i);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = playlistView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.prev) {
                // Mirrors next: the service steps back when it plays this list, otherwise only the
                // local cursor and the list highlight change.
                if (isPlayingPlaylist()) {
                    Intent i = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(i);
                } else if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = playlistView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles: SEQUENTIAL becomes SHUFFLE and any other mode becomes
                // SEQUENTIAL, each with its toast.
                Playlist.ShuffleMode playlistMode = getPlaylistMode();
                if (playlistMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF. With no
                // playlist the current mode counts as OFF, so the first tap asks for ONE_TRACK.
                Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public final void onTrackClick(int position) {
        if (position >= 0) {
            playTrack(position);

            getAnalyticsEvent();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Radio192018_activity_title);

        // The footer controls are inflated into the ViewStub. An inflated id of -1 (View.NO_ID)
        // lets the inflated root keep the id from its own layout. If inflation yields nothing, the
        // stub is hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(-1);
            View v = stub.inflate();
            if (v == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The buttons are looked up only after the stub is inflated, because they live in the
        // inflated footer; already cached buttons are reused.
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

        // The recycler is assumed present: several methods below use playlistView without a null
        // check.
        playlistView = (RecyclerView) findViewById(R.id.recycler);

        // use a linear layout manager
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        // Theme id is resolved once per instance; -1 marks it as not yet done.
        if (appIconRes == -1) {
            appIconRes = ThemeColors.getThemeId(this);
        }

        // A pending info lookup in saved state marks the playlist as loaded, which forces maxAge 0
        // below.
        boolean playlistLoaded = false;
        // Restore saved state?
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                playlistLoaded = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Restores the footer title right away, before any service broadcast arrives.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshPending = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        pendingAutoPlay = false;

        // If the manager is not already loading or expanding, this instance decides whether to ask
        // it to load or to build the playlist itself.
        if (!Radio192018_PlaylistManager.isLoadingOrExpanding(this)) {
            // See if any files need expanding to a track list
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio192018_track_types, R.array.Radio192018_track_files);

            if (playlistExpandable) {
                // An expandable playlist keeps the refresh menu item available.
                refreshPending = true;

                // 86400000 ms is 24 hours. The value is sent to the manager as MAX_AGE_MILLISECS;
                // it is 0 when recreating with the info dialog open or a lookup pending.
                long maxAge = (showingTrackInfo || playlistLoaded) ? 0 : 86400000; // 24 hours
                loadPlaylist(maxAge);
            } else {
                // Non-expandable playlists are built synchronously from the resource arrays.
                // withResources returns the builder that is configured and built afterwards.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Radio192018/radio_playlist_687577_622020_192018";
                Playlist.PlaylistExpander trackBuilder = builder.withResources(this, R.array.Radio192018_track_files, R.array.Radio192018_track_titles, R.array.Radio192018_track_descriptions, R.array.Radio192018_track_types);
                trackBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                // On a new instance both playlist and audioService are still null here, because
                // binding happens in onStart, so this resolves to SEQUENTIAL.
                trackBuilder.shuffleMode = getPlaylistMode();
                trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
                trackBuilder.ownerClassName = getClass().getName();
                playlist = trackBuilder.build();

                // Creates the adapter for the freshly built playlist and restores the saved scroll
                // position.
                refreshPlaylistView();
            }
        } else {
            // The manager is busy. A fresh start recomputes the expandable flag, while a
            // recreation keeps the flags restored above.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio192018_track_types, R.array.Radio192018_track_files);
                refreshPending = playlistExpandable;
            }

            // We might need to start the spinner if there is expansion already in progress...
            if (Radio192018_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Make the banner ad visible...
        LinearLayout bannerLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, bannerLayout);

        // Determine and remember the current display rotation
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to take the footer color from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem track = playlist.getItem(position);

            if (track != null) {
                menu.setHeaderTitle(track.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry needs telephony; hasTelephony also answers true when no
            // TelephonyManager is available.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog result = null;

        switch (id) {
            case 2:
                // The inflated view is kept in a field so that onPrepareDialog and
                // onSaveInstanceState can find its child views later.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                result = new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Clearing the flag on OK keeps a later recreation from reopening
                                // the dialog.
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
                // Indeterminate progress shown while a lookup runs; cancelling it is the only way
                // this dialog stops a lookup.
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Only acts while a task is running; removeDialog(3) discards the cached
                        // dialog so the next showDialog(3) builds a new one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                result = dialog;
                break;

            default:
                // Any other id is left to the superclass, which may return null.
                result = super.onCreateDialog(id);
                break;
        }

        return result;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
    }

    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackState();

        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
                // The fields are applied only while the dialog is meant to be shown and its view
                // has been inflated.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        // An empty or null title shows the track_has_no_title placeholder instead
                        // of a blank line.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleView.setText(trackInfoTitle);
                        } else {
                            titleView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View ruler = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Heading, ruler and text of a section are shown or hidden together, depending
                    // on whether its string is non-empty. The album, year, station-info and
                    // description sections below follow the same pattern.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (ruler != null) {
                            ruler.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (ruler != null) {
                            ruler.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    // Album section: hidden entirely when trackInfoAlbum is null or empty.
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    ruler = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (ruler != null) {
                            ruler.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (ruler != null) {
                            ruler.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    // Year section: same visibility rule, driven by trackInfoYear.
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    ruler = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (ruler != null) {
                            ruler.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (ruler != null) {
                            ruler.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    // Station-info section: showTrackInfo sets this to "" when no info arrived,
                    // which hides it.
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    ruler = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView texasrtcaText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (ruler != null) {
                            ruler.setVisibility(View.VISIBLE);
                        }
                        if (texasrtcaText != null) {
                            texasrtcaText.setText(trackInfoShoutcast);
                            texasrtcaText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (ruler != null) {
                            ruler.setVisibility(View.GONE);
                        }
                        if (texasrtcaText != null) {
                            texasrtcaText.setVisibility(View.GONE);
                        }
                    }

                    // Description section: it alone also restores the scroll offset, because only
                    // here can content exceed the dialog height.
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    ruler = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (ruler != null) {
                            ruler.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            // Cannot do the following until the view is ready...
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // trackInfoScrollY is read when the runnable runs, not
                                        // when it is posted. updateTrackInfoText or showTrackInfo
                                        // setting it to 0 beforehand makes the dialog open at its
                                        // top.
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (ruler != null) {
                            ruler.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case 3:
                // Copies the field so that a cancel clearing pendingTrackItem while this runs does
                // not change which item is used.
                AudioItem trackItem = pendingTrackItem;
                if (trackItem != null) {
                    // Live streams query station info with ShoutcastInfoTask unless isNewHtml
                    // rejects the URI. In that case the dialog is shown at once with
                    // ShoutcastInfo.empty(), which gives only title and description.
                    if (trackItem.source.isLiveStream()) {
                        if (isNewHtml(trackItem.uri)) {
                            pendingTrackItem = trackItem;
                            // The callback holds the activity and the item; the task is executed
                            // with the stream URI.
                            Radio192018_ShoutcastInfoCallback listener = new Radio192018_ShoutcastInfoCallback(this, trackItem);
                            ShoutcastInfoTask shoutcastInfoTask = new ShoutcastInfoTask(listener);
                            trackInfoTask = shoutcastInfoTask;
                            shoutcastInfoTask.execute(trackItem.uri);

                        } else {
                            showTrackInfo(trackItem, ShoutcastInfo.empty());
                        }
                    } else {
                        pendingTrackItem = trackItem;
                        Radio192018_TrackInfoCallback listener = new Radio192018_TrackInfoCallback(this, trackItem);

                        // Assets are opened locally. Example: playlist folder "music" and URI
                        // "a.mp3" give path "music/a.mp3"; a null or empty folder leaves the URI
                        // as it is.
                        if (trackItem.isAsset()) {
                            AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
                            trackInfoTask = assetTask;
                            try {
                                String path = trackItem.uri;
                                String folder = playlist != null ? playlist.folder : null;

                                if (folder != null && !"".equals(folder)) {
                                    path = folder + '/' + path;
                                }
                                // openFd throws IOException when the asset cannot be opened. The
                                // catch clears the pending state and posts TrackInfoRunnable for
                                // the item instead of running a task.
                                AssetFileDescriptor afd = getAssets().openFd(path);
                                assetTask.execute(afd);
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (mainHandler != null) {
                                    mainHandler.post(new TrackInfoRunnable(this, trackItem));
                                }
                            }
                        } else {
                            // Any other non-live item is read remotely from its URI.
                            RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(listener);
                            trackInfoTask = remoteTask;
                            remoteTask.execute(trackItem.uri);
                        }
                    }
                } else {
                    // Nothing is pending, for example after a cancel, so the failure runnable is
                    // posted instead of a lookup.
                    if (mainHandler != null) {
                        mainHandler.post(new Radio192018_TrackInfoFailureRunnable(this));
                    }
                }
                break;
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

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The pending item is stored only when present, because onCreate takes its presence to
        // mean a lookup was in progress.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is captured only while the dialog is visible. Otherwise the key is
        // absent, and onCreate's default restores it as 0.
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
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", refreshPending);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Reads the preferred play mode every start, so a change made elsewhere applies on return.
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // serviceStarted is set before bindService, so a second onStart before the connection
        // arrives does not bind twice.
        if (!serviceBound && !serviceStarted) {
            serviceStarted = true;
            Intent i = new Intent("net.mivorio.dev622020.app687577.audio.action.START", null, this, AudioService.class);
            i.putExtra("net.mivorio.dev622020.app687577.extra.PLAYER_TYPE", 3);
            // BIND_AUTO_CREATE creates the service if it is not running. The connection's
            // onServiceConnected then sets audioService and serviceBound.
            bindService(i, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // The receiver is registered only when the field is null, so each start/stop pair
        // registers it exactly once; it follows the service's state, text, position, track and
        // error broadcasts.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev622020.app687577.broadcast.STATE_CHANGED");
            intentFilter.addAction("net.mivorio.dev622020.app687577.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("net.mivorio.dev622020.app687577.broadcast.POSITION_CHANGED");
            intentFilter.addAction("net.mivorio.dev622020.app687577.broadcast.TRACK_CHANGED");
            intentFilter.addAction("net.mivorio.dev622020.app687577.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        // Listens for the results of SetRingtoneService, which startSetRingtone starts.
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev622020.app687577.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("net.mivorio.dev622020.app687577.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        // Receives the manager's loaded, not-loaded, saved, expanded and error broadcasts;
        // PlaylistManagerReceiver acts on loaded, not-loaded, expanded and error.
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev622020.app687577.Radio192018.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("net.mivorio.dev622020.app687577.Radio192018.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("net.mivorio.dev622020.app687577.Radio192018.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("net.mivorio.dev622020.app687577.Radio192018.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("net.mivorio.dev622020.app687577.Radio192018.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Does nothing until the service has connected and is playing this playlist.
        updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Radio192018_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistToDisk();
        }

        // Cancels any cache sync with interruption allowed, so it stops early at the next
        // isCancelled check in its loops.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds whenever a bind was requested, even if it never connected, and resets both flags
        // so the next onStart binds again.
        if (serviceBound || serviceStarted) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarted = false;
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

        // Dropping the cached title view makes updatePlaybackUi set the now-playing text again
        // after the rebind; setTrackTitle looks it up when needed.
        trackTitleView = null;
        seekBar = null;

        // The blink restarts from onServiceConnected after the rebind in onStart.
        if (blinkController != null) {
            blinkController.stop();
        }
        if (currentTimeView != null) {
            // Stops the one-second progress ticks and leaves the time visible, so a blink cannot
            // freeze it in its hidden phase.
            currentTimeView.removeCallbacks(progressUpdater);
            currentTimeView.setVisibility(View.VISIBLE);
        }

        // Collapses the refresh action view and clears progressPending.
        hideRefreshProgress();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuVisible) {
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

        if (refreshPending) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        switch (item.getItemId()) {
            case R.id.share: {
                // Share text is chosen in order: the service's now-playing text plus the current
                // item's URI when the service has a track, then the local playlist's current track
                // via describeTrack, then the app's display name.
                String shareMessage = "";
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    // The no_track placeholder is not shared as if it were a title.
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        shareMessage = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (shareMessage.length() > 0) {
                            shareMessage += " ";
                        }
                        shareMessage += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareMessage = describeTrack(playlist.getCurrentItem());
                }

                if (shareMessage.length() == 0) {
                    shareMessage = getString(R.string.listening_to, ThemeColors.getDisplayName(this, appIconRes));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                startActivity(intent);
                handled = true;
                break;
            }

            case R.id.stop:
                if (audioService != null) {
                    // Stops through the service; nothing happens if it has not connected yet.
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;

            case R.id.refresh:
                // The list position and playback state are saved before asking the manager to
                // expand, and the refresh progress then shows until PLAYLIST_EXPANDED or
                // ERROR_EXPANDING arrives.
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            // Both shuffle items pass a null message, so no toast appears; setPlaylistMode still
            // stores the mode in preferences.
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            // Repeat items count as handled only when a playlist exists; otherwise the superclass
            // gets them.
            case R.id.repeat_mode_off:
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
                // This screen has no current-track jump, so the item always answers with the
                // no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            default:
                handled = false;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result;
        // The item id carries the track position set in onCreateTrackContextMenu, and the group id
        // selects the action. Groups 1–3 (ringtone, notification, alarm) double as permission
        // request codes and pending types.
        int trackIndex = item.getItemId();

        // An item id of -1 carries no track position, so the superclass handles it.
        if (trackIndex != -1) {
            switch (item.getGroupId()) {
                // Info: the item is stored as pending and dialog 3 is shown; its onPrepareDialog
                // starts the lookup for that item.
                case 6:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(trackIndex);
                        if (trackItem != null) {
                            trackItem.source.isLiveStream();

                            pendingTrackItem = trackItem;

                            showDialog(3);

                            // We will show the track info dialog when info has been acquired...
                        }
                    }
                    break;

                // Ringtone: on Android M and later, Settings.System.canWrite must allow changing
                // system settings. Otherwise the user is first sent to the settings screen, and
                // onActivityResult retries.
                case 1:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(1, trackIndex);
                        } else {
                            requestWriteSettingsPermission(1, trackIndex);
                        }
                    }
                    break;

                // Notification sound: same flow as the ringtone, with type 2.
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(2, trackIndex);
                        } else {
                            requestWriteSettingsPermission(2, trackIndex);
                        }
                    }
                    break;

                // Alarm sound: same flow, with type 3.
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(3, trackIndex);
                        } else {
                            requestWriteSettingsPermission(3, trackIndex);
                        }
                    }
                    break;

                // Shares a single track by its describeTrack text; a missing track or playlist
                // shows a toast and no Intent is started.
                case 4:
                    Intent intent = null;
                    if (shareEnabled) {
                        if (playlist != null) {
                            AudioItem track = playlist.getItem(trackIndex);
                            if (track != null) {
                                String shareMessage = describeTrack(track);

                                if (shareMessage.length() == 0) {
                                    shareMessage = getString(R.string.listening_to, ThemeColors.getDisplayName(this, appIconRes));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                    break;

                // Downloads the track with autoplay on. Live and non-downloadable tracks are
                // skipped. Without a connected cache service, the request goes to
                // AudioCacheService as a DOWNLOAD Intent carrying the same URI and flag.
                case 11:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(trackIndex);
                        if (track != null && track.isDownloadable() && !track.source.isLiveStream()) {
                            if (audioCacheService != null) {
                                boolean autoplay = true;
                                audioCacheService.download(track.uri, false, autoplay);
                            } else {
                                Intent i = new Intent("net.mivorio.dev622020.app687577.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                i.putExtra("net.mivorio.dev622020.app687577.extra.FROM_URI", track.uri);
                                i.putExtra("net.mivorio.dev622020.app687577.extra.AUTOPLAY", true);
                                startService(i);
                            }

                            getAnalyticsEvent();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;

                // Same as the previous case, with autoplay off.
                case 12:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(trackIndex);
                        if (track != null && track.isDownloadable() && !track.source.isLiveStream()) {
                            if (audioCacheService != null) {
                                boolean autoplay = false;
                                audioCacheService.download(track.uri, false, autoplay);
                            } else {
                                Intent i = new Intent("net.mivorio.dev622020.app687577.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                i.putExtra("net.mivorio.dev622020.app687577.extra.FROM_URI", track.uri);
                                i.putExtra("net.mivorio.dev622020.app687577.extra.AUTOPLAY", false);
                                startService(i);
                            }
                        }
                    }
                    break;

                // Cancelling needs the connected cache service; there is no Intent fallback.
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem track = playlist.getItem(trackIndex);
                        if (track != null) {
                            audioCacheService.cancelDownload(track.uri);
                        }
                    }
                    break;

                // Deletes the cached file directly, or through a DELETE Intent when the cache
                // service is not connected.
                case 19:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(trackIndex);
                        if (track != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(track.uri);
                            } else {
                                Intent i = new Intent("net.mivorio.dev622020.app687577.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                i.putExtra("net.mivorio.dev622020.app687577.extra.FROM_URI", track.uri);
                                startService(i);
                            }
                        }
                    }
                    break;

                // Both 14 and 15 play the chosen track through playTrack.
                case 14:
                    playTrack(trackIndex);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    break;

                case 15:
                    playTrack(trackIndex);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    break;

                // Pauses only when the service is playing this playlist and this position is its
                // current index, so the wrong track is never paused.
                case 16:
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);

                            Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(i);
                        }
                    }
                    break;

                // Stops under the same condition as pause.
                case 17:
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);

                            Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(i);
                        }
                    }
                    break;

                // Resets the position. For the service's current track, the service position is
                // also reset; in both branches the stored cache progress is set to 0 when the
                // cache service is connected. The list redraws only when something changed.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean needRefresh = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.resetPosition();

                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                            }
                            needRefresh = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                            needRefresh = true;
                        }

                        if (needRefresh) {
                            RecyclerView.Adapter adapter = playlistView.getAdapter();

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }
            result = true;
        } else {
            result = super.onContextItemSelected(item);
        }

        return result;
    }

    @Override
    protected void onToolbarSwatchReady(int rgbValue, int hslValue) {
        if (rgbValue != -1) {
            toolbarColor = rgbValue;

            LinearLayout footer = (LinearLayout) findViewById(R.id.music_controls);
            if (footer != null) {
                footer.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(hslValue);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            // See if we need to kick off an expand operation now...
            PlaylistStatus isLoaded = Radio192018_PlaylistManager.getStatus(this);

            if (isLoaded == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (isLoaded == PlaylistStatus.SAVED) {
                long maxAge = 86400000; // 24 hours
                loadPlaylist(maxAge);
            }
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared ActivityHelper with this activity and the fixed "material" tag.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent candidates come from the activity_000_classes string array.
        return Radio192018.this.getResources().getStringArray(R.array.activity_000_classes);
    }

    private boolean hasTelephony() {
        // Treated as telephony-capable when no TelephonyManager is returned; only PHONE_TYPE_NONE
        // counts as no telephony.
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private boolean canWriteSettings() {
        // Before Android M no separate write-settings permission exists, so the answer is true
        // there.
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            // Retry the operation if writing system settings is now allowed...
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
                    setRingtoneWithPermission(pendingPermissionType, pendingPermissionTrack);
                }
            } else {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Stores the pending type and track, then explains why settings access is needed. OK opens the
     * system write-settings screen with request code 50, while Cancel, any other button or
     * dismissing clears the pending fields.
     */
    private void requestWriteSettingsPermission(final int type, final int trackIndex) {
        pendingPermissionType = type;
        pendingPermissionTrack = trackIndex;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package: URI tells the settings screen which app's permission to
                        // show.
                        intent.setData(Uri.parse("package:net.mivorio.dev622020.app687577"));
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        };

        String message = getString(R.string.write_settings_permission_request);
        showPermissionRationale(message, listener, cancelListener);
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; the cancel
     * listener covers back and outside taps.
     */
    private void showPermissionRationale(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Checks run in order: external storage mounted, a playlist, a valid index, not a live stream,
     * then telephony unless the type is notification or alarm. Each failure shows its own toast.
     * On success SetRingtoneService gets the item, the playlist folder and the RingtoneManager
     * type.
     */
    private void startSetRingtone(int trackIndex, int ringtoneType) {
        boolean hasExternalStorage = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());

        if (hasExternalStorage) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (item != null) {
                    if (!item.source.isLiveStream()) {
                        // Only the ringtone type needs telephony; notification and alarm sounds
                        // can be set on a device without it.
                        if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            Intent i = new Intent(this, SetRingtoneService.class);
                            i.putExtra("net.mivorio.dev622020.app687577.SetRingtoneService.AUDIO_ITEM", item);
                            i.putExtra("net.mivorio.dev622020.app687577.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            i.putExtra("net.mivorio.dev622020.app687577.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(i);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        String mediaTypeLabel = getMediaTypeLabel(ringtoneType);
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, mediaTypeLabel), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String mediaTypeLabel = getMediaTypeLabel(ringtoneType);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, mediaTypeLabel), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Maps a RingtoneManager type to its label; any other type throws IllegalArgumentException,
     * and each caller passes one of the three handled types.
     */
    private String getMediaTypeLabel(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
        }
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }

    /**
     * Always yields "radio_event".
     */
    private static String getAnalyticsEvent() {
        return "Radio".toLowerCase() + "_event";
    }

    /** Ends the pending lookup (the track-info helpers call it once its result is in). */
    void clearTrackInfo() {
        trackInfoTask = null;
        pendingTrackItem = null;
    }

    /** The dialog about to be shown starts at its top. */
    void updateTrackInfoText() {
        trackInfoScrollY = 0;
    }

    /** Drops an open track-info dialog, so that it is built again with the new text. */
    void dismissTrackInfoDialog() {
        removeDialog(2);
    }

    /**
     * Clears the pending state at once, then posts the dialog work to the main handler. Example: a
     * song title "X" makes the title the item title, two line separators, then "X"; an empty song
     * title leaves just the item title.
     */
    void showTrackInfo(AudioItem trackItem1, final ShoutcastInfo info) {
        trackInfoTask = null;
        pendingTrackItem = null;

        final AudioItem trackItem = trackItem1;

        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed before the info dialog appears.
                    removeDialog(3);

                    // Compared by identity, so only the ShoutcastInfo.empty() object itself counts
                    // as no info.
                    if (info != null && info != ShoutcastInfo.empty()) {
                        String newLine = System.getProperty("line.separator");

                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = trackItem.title + newLine + newLine + info.getSongTitle();
                        } else {
                            trackInfoTitle = trackItem.title;
                        }
                        StringBuffer s = new StringBuffer();
                        // A non-zero status reads as online; the following lines add listeners,
                        // peak, maximum and bitrate, one per line.
                        s.append((info.status != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline));
                        s.append(newLine);
                        s.append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners));
                        s.append(newLine);
                        s.append(getString(R.string.metadata_peak_listeners, info.peakListeners));
                        s.append(newLine);
                        s.append(getString(R.string.metadata_max_listeners, info.maxListeners));
                        s.append(newLine);
                        s.append(getString(R.string.metadata_bitrate, info.bitrate));

                        trackInfoShoutcast = s.toString();
                    } else {
                        trackInfoTitle = trackItem.title;
                        trackInfoShoutcast = "";
                    }

                    // This path never has artist, album or year, so those sections are hidden in
                    // the dialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = trackItem.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog(2) runs onPrepareDialog, which reads the fields set just above.
                    showDialog(2);

                    isNewHtml(trackItem.uri);
                }
            });
        }
    }

    // ----------------------------------------------------------------
    // Music: Playlist functions
    // ----------------------------------------------------------------

    private ImageButton playButton;

    /**
     * Builds a playlist description with path and modes, and stores it in the manager's static
     * slot before starting it. The Intent carries the resource array ids and the file name, and
     * asks for a save after expanding. Refresh progress shows until a reply broadcast hides it.
     */
    private void expandPlaylist() {
        Intent i = new Intent("net.mivorio.dev622020.app687577.Radio192018.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio192018_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Radio192018/radio_playlist_687577_622020_192018";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        // A local variable: the playlist field keeps its value until PLAYLIST_EXPANDED hands the
        // result back.
        Playlist playlist = builder.build();

        Radio192018_PlaylistManager.setCurrentPlaylist(playlist);
        i.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.FILES_RES_ID", R.array.Radio192018_track_files);
        i.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio192018_track_titles);
        i.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio192018_track_descriptions);
        i.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio192018_track_types);
        i.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.FILENAME", "Radio192018_playlist.json");
        i.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(i);

        showRefreshProgress();
    }

    /**
     * Asks the manager to read the saved file no older than the given age. The receiver answers
     * PLAYLIST_NOT_LOADED by expanding from resources.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent i = new Intent("net.mivorio.dev622020.app687577.Radio192018.PlaylistManager.action.LOAD", null, this, Radio192018_PlaylistManager.class);

        i.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.FILENAME", "Radio192018_playlist.json");
        i.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);

        startService(i);
    }

    /**
     * Expands the refresh item's action view. Without the item, the request is remembered and
     * onCreateOptionsMenu replays it.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
        } else {
            // Start the progress once the menu item exists
            progressPending = true;
        }
    }

    /**
     * Collapses the refresh action view if present and always drops a remembered request.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }

    /**
     * Priority order: the local playlist's mode, then the service's mode, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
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
     * Sets the mode on the local playlist and on the service's playlist, which may be the same
     * object, then stores the mode name in preferences. commit writes synchronously. A null or
     * empty message shows no toast.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        Playlist currentPlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = mode;
        }

        SharedPreferences extra = getSharedPreferences("net.mivorio.dev622020.app687577.AudioActivity", MODE_PRIVATE);
        if (extra != null) {
            SharedPreferences.Editor editor = extra.edit();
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
     * Same pattern as shuffle. The service is told through setRepeatMode, the local playlist field
     * is set directly, and the mode name is stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences extra = getSharedPreferences("net.mivorio.dev622020.app687577.AudioActivity", MODE_PRIVATE);
        if (extra != null) {
            SharedPreferences.Editor editor = extra.edit();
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
     * Creates the adapter the first time, with this activity as its listeners, and afterwards only
     * swaps its playlist. The list then scrolls to the index that savePlaybackState stored.
     */
    private void refreshPlaylistView() {
        RecyclerView.Adapter adapter;

        if (playlistView != null) {
            if (playlistView.getAdapter() == null) {
                adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio192018);
                playlistView.setAdapter(adapter);
            } else {
                adapter = playlistView.getAdapter();
                if (adapter != null) {
                    PlaylistAdapter radioPlaylistAdapter = (PlaylistAdapter) adapter;
                    radioPlaylistAdapter.setPlaylist(playlist);
                }
            }

            // Set the scroll position...
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            int listIndex = 0;
            if (preferences != null) {
                listIndex = preferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            // Autoplay starts track 0 only when the service is stopped, or paused on a different
            // playlist, so playback already running on this list is left alone.
            if (pendingAutoPlay && playlist != null && audioService != null) {
                Playlist tmp = audioService.getPlaylist();
                boolean samePlaylist = playlist.isSamePlaylist(tmp);

                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    // play first track
                    int trackIndex = 0;
                    playTrack(trackIndex);
                }

                pendingAutoPlay = false;
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible (-1), together with the
     * playlist's playback state name and current index, in this activity's own preferences.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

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
     * Connection for the AudioService binding made in onStart and playTrack.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // The binder holds a reference that get() may return as null, so the following steps
            // check audioService again.
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            updatePlaybackUi();

            // See if we need to change the state of the blinker
            if (audioService != null) {
                // If the service is paused on this playlist when the screen returns, the time
                // display starts blinking again.
                if (isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkController != null) {
                        blinkController.start();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist potentialPlaylist = audioService.getPlaylist();
                // A service with no playlist, or an empty one, gets this activity's playlist
                // without autoplay. If it already plays the same list, the activity adopts the
                // service's instance, so both share one object and the list shows the service's
                // current track.
                if (potentialPlaylist == null || potentialPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(potentialPlaylist)) {
                    playlist = potentialPlaylist;

                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(potentialPlaylist);
                    }
                }

                // A deferred autoplay request is honoured as soon as the service exists.
                if (pendingAutoPlay) {
                    int trackIndex = 0;
                    playTrack(trackIndex);
                    pendingAutoPlay = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    private CacheLoader cacheManager;

    /**
     * Stores the cache service when its binding connects and queues the "Radio192018_cache.dat"
     * key with it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            String requestKey = "Radio192018_cache.dat";
            audioCacheService.queueFile(requestKey);
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Clears the bound flag and cacheManager; audioCacheService keeps its reference.
            cacheBound = false;
            cacheManager = null;
        }
    };

    /**
     * Moves the playlist cursor, then plays the row from the adapter at that index. Nothing is
     * sent unless both the adapter item and the service exist. Clearing trackTitleView makes
     * updatePlaybackUi reset the title to the new now-playing text.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        AudioItem trackItem = (adapter != null) ? (AudioItem) adapter.getItem(trackIndex) : null;

        if (trackItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            i.putExtra("net.mivorio.dev622020.app687577.extra.TRACK_INDEX", trackIndex);
            startService(i);
            trackTitleView = null;

            // If the service is not bound yet, the play Intent also serves for binding;
            // onServiceConnected then refreshes the controls.
            if (!serviceBound) {
                serviceStarted = true;
                bindService(i, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Ignores every broadcast unless the service is playing this activity's playlist, so another
     * list's playback does not change this footer.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (isPlayingPlaylist()) {
                if ("net.mivorio.dev622020.app687577.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("net.mivorio.dev622020.app687577.extra.STATE");
                    intent.getIntExtra("net.mivorio.dev622020.app687577.extra.PLAYER_TYPE", 0);

                    // The STATE extra must hold a PlaybackState name, since Enum.valueOf accepts
                    // nothing else.
                    AudioService.PlaybackState oldState = AudioService.PlaybackState.valueOf(state);
                    switch (oldState) {
                        // Preparing shows the new title and the pause button, stops any blink, and
                        // resets seek bar and time to zero.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayButtons(true);
                            if (blinkController != null && currentTimeView != null) {
                                blinkController.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;

                        case Playing:
                            updatePlaybackUi();
                            updatePlayButtons(true);
                            if (blinkController != null && currentTimeView != null) {
                                blinkController.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;

                        // Paused shows the play button and starts blinking the time.
                        case Paused:
                            updatePlayButtons(false);
                            if (blinkController != null) {
                                blinkController.start();
                            }
                            break;

                        // Stopped resets the progress and the buttons, then clears the title
                        // unless it already shows the no_track text.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayButtons(false);
                            if (blinkController != null && currentTimeView != null) {
                                blinkController.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                    }

                    // The list is redrawn after every state change so row indicators follow the
                    // new state.
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("net.mivorio.dev622020.app687577.broadcast.POSITION_CHANGED".equals(action)) {
                    // The time text is updated even without a seek bar; the position extra
                    // defaults to 0.
                    if (seekBar != null) {
                        int position = intent.getIntExtra("net.mivorio.dev622020.app687577.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        int position = intent.getIntExtra("net.mivorio.dev622020.app687577.extra.SEEK_POSITION", 0);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("net.mivorio.dev622020.app687577.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("net.mivorio.dev622020.app687577.extra.NOW_PLAYING_TEXT");
                    // An empty text becomes the no_track placeholder. A real title arriving while
                    // the service is stopped, with a non-placeholder title on screen, clears the
                    // title instead.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        // We've stopped from real playback, so clear the title...
                        nowPlayingText = "";
                    }
                    setTrackTitle(nowPlayingText);
                } else if (!"net.mivorio.dev622020.app687577.broadcast.TRACK_CHANGED".equals(action)
                        && "net.mivorio.dev622020.app687577.broadcast.ERROR".equals(action)) {
                    String message = intent.getStringExtra("net.mivorio.dev622020.app687577.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setTrackTitle(message);
                    }
                }
            }
        }
    }

    /**
     * Carries the service's playback position over to a newly loaded playlist. If the service
     * plays a different list, the method returns without touching it. Otherwise the new list's
     * cursor is moved to the playing item, its state is copied, and the service is handed the new
     * list.
     */
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // Index alignment is skipped when the service's list equals the activity's list,
                // so only the state copy and hand-over run.
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    // The service's own index is kept when it points at the item being played;
                    // otherwise the item is searched in the new list. Example: the service plays
                    // URI u at index 4, the new list has no equal item but holds u at 2, so the
                    // index becomes 2.
                    if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = newPlaylist.indexOf(currentItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // An index not found (-1) leaves the new list's cursor where it was.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The new list takes the service's current state, which savePlaybackState later
                // writes out.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Takes playlists handed back by the manager through its static getter and installs them in
     * the activity and, when it was playing the old one, in the service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("net.mivorio.dev622020.app687577.Radio192018.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Compared against the old playlist, before the field is replaced. A service
                // without a playlist counts as the same, and no service counts as not the same, so
                // a true value implies audioService is non-null.
                boolean isSamePlaylist = false;
                if (audioService != null) {
                    if (audioService.getPlaylist() != null) {
                        isSamePlaylist = audioService.getPlaylist().isSamePlaylist(playlist);
                    } else {
                        isSamePlaylist = true;
                    }
                }

                Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist tmp = Radio192018_PlaylistManager.getCurrentPlaylist();

                if (tmp != null) {
                    // The manager hands the loaded playlist over through a static getter. Repeat
                    // is kept from the previous playlist and shuffle comes from getPlaylistMode,
                    // so modes stored with the playlist do not carry over.
                    playlist = tmp;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The service's cursor and state are carried over before the list view shows
                    // the new playlist.
                    syncWithServicePlaylist(playlist);

                    refreshPlaylistView();

                    // The loaded list, now carrying the modes and index set above, is written back
                    // through the manager.
                    savePlaylistToDisk();

                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();

                    // Restarts the blink if the service is paused on this playlist.
                    if (audioService != null) {
                        if (isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkController != null) {
                                blinkController.start();
                            }
                        }
                    }
                }
            } else if ("net.mivorio.dev622020.app687577.Radio192018.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist, so it is expanded from resources instead.
                expandPlaylist();
            } else if ("net.mivorio.dev622020.app687577.Radio192018.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Handled like a load, except it is not saved here, because the expand request
                // already asked for a save. Progress is hidden even when the manager returned no
                // playlist.
                boolean isSamePlaylist = false;
                if (audioService != null) {
                    if (audioService.getPlaylist() != null) {
                        isSamePlaylist = audioService.getPlaylist().isSamePlaylist(playlist);
                    } else {
                        isSamePlaylist = true;
                    }
                }

                Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist tmp = Radio192018_PlaylistManager.getCurrentPlaylist();

                if (tmp != null) {
                    playlist = tmp;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);

                    refreshPlaylistView();

                    if (isSamePlaylist) {
                        // We maintained the current play state, so set it up for playing!
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                hideRefreshProgress();
            } else if ("net.mivorio.dev622020.app687577.Radio192018.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must be a PlaylistStatus name. Only ERROR_EXPANDING ends the
                // refresh progress; other errors leave it as it is.
                String statusString = intent.getStringExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"net.mivorio.dev622020.app687577.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "net.mivorio.dev622020.app687577.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Background pass that reconciles cache records with the playlist and with what the service is
     * playing. It reads the activity's fields from the worker thread, and activity must be
     * assigned before execute. The result is TRUE when any record changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio192018 activity;

        @Override
        protected final Object doInBackground(Object[] p1) {
            boolean changes;

            if (activity.playlist != null && activity.audioCacheService != null) {
                // The two cache preferences are read once per run, not per track.
                boolean cachingEnabled = CachePreferences.isCacheEnabled();
                boolean autoDownload = CachePreferences.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // When the service is playing this list, its current item is used; otherwise
                    // AudioItem.empty() is the item compared against.
                    boolean playingPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

                    AudioItem currentTrackItem = playingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int trackCount = activity.playlist.size();
                    changes = false;
                    // The loop also stops as soon as the task is cancelled, so onStop ends a long
                    // pass early.
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            boolean isCurrentTrackItem = item.isSameAs(currentTrackItem);
                            if (activity.audioCacheService.contains(key)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(key);

                                // A completed item whose file is missing (or caching is off) is no longer complete
                                if (cacheItem.completed) {
                                    // Completion stays valid only when caching is on and a file
                                    // exists at the cache path for the key; in every other case
                                    // the record is marked incomplete.
                                    boolean badState = true;
                                    if (cachingEnabled) {
                                        if (activity.audioCacheService != null &&
                                                key != null && key.length() > 0) {
                                            File file = new File(activity.audioCacheService.getPath(key));
                                            if (file.exists()) {
                                                badState = false;
                                            }
                                        }
                                    }
                                    if (badState) {
                                        activity.audioCacheService.setCompleted(key, false);
                                        changes = true;
                                    }
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                // With auto-download on, queued downloadable non-live tracks are
                                // fetched without playing them.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.source.isLiveStream()) {
                                        boolean playImmediately = false;
                                        activity.audioCacheService.download(item.uri, false, playImmediately);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!playingPlaylist || !isCurrentTrackItem) {
                                        activity.audioCacheService.setStatus(key, CacheItem.CacheState.STOPPED);
                                        changes = true;
                                    }
                                }
                            }

                            // The current track's record follows the service: STREAMING or PLAYING
                            // while it plays, PAUSED while paused; a stopped service leaves the
                            // record unchanged.
                            if (playingPlaylist && isCurrentTrackItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(key, CacheItem.CacheState.STREAMING);
                                        changes = true;
                                    } else {
                                        activity.audioCacheService.setStatus(key, CacheItem.CacheState.PLAYING);
                                        changes = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(key, CacheItem.CacheState.PAUSED);
                                    changes = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a connected audio service, only the completed-file check runs.
                    int trackCount = activity.playlist.size();
                    changes = false;

                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            if (activity.audioCacheService.contains(key)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(key);

                                if (cacheItem.completed) {
                                    boolean badState = true;
                                    if (cachingEnabled) {
                                        if (activity.audioCacheService != null &&
                                                key != null && key.length() > 0) {
                                            File file = new File(activity.audioCacheService.getPath(key));
                                            if (file.exists()) {
                                                badState = false;
                                            }
                                        }
                                    }
                                    if (badState) {
                                        activity.audioCacheService.setCompleted(key, false);
                                        changes = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.audioCacheService;
                }
                // Missing playlist or cache service: no record is examined and the pass reports no
                // change.
                changes = false;
            }

            return new Boolean(changes);
        }

        @Override
        protected final void onPostExecute(Object changed) {
            // AsyncTask runs this on the main thread, so it may touch the adapter; the list is
            // redrawn only when something changed and the task was not cancelled.
            Boolean b = (Boolean) changed;

            if (!isCancelled() && (boolean) b) {
                if (activity.playlistView != null) {
                    RecyclerView.Adapter adapter = activity.playlistView.getAdapter();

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

    /**
     * A null URL is never new. A URL is new when it differs from lastBadHtml, so with lastBadHtml
     * null every non-null URL counts as new.
     */
    private boolean isNewHtml(String url) {
        boolean result = false;
        if (url != null) {
            result = (!url.equals(lastBadHtml));
        }
        return result;
    }

    /**
     * One Toast is created lazily with empty text and then reused; setText replaces its text, so
     * rapid mode changes update the same toast.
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

    private CacheSyncTask cacheSyncTask;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * Updates seek bar and time once a second. It reschedules itself only while the service is
     * playing, so it stops on its own after a pause or stop. A position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int playDuration = audioService.getPosition();
                    if (playDuration != -1) {
                        seekBar.setProgress(playDuration);
                        setCurrentTimeText(TimeFormatter.format(playDuration));
                    } else {
                        seekBar.setProgress(playDuration);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int playDuration = audioService.getPosition();
                    if (playDuration != -1) {
                        setCurrentTimeText(TimeFormatter.format(playDuration));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };
    /**
     * Rotation at creation, or -1 when the display was unavailable.
     */
    private int displayRotation = -1;
    private int toolbarAccentColor = -536870913;

    /**
     * With -1 the text color comes from the toolbar theme style, otherwise the given color is
     * used. The accent is derived from that style with the text color as second argument. Play,
     * pause and stop icons are tinted with SRC_IN, which replaces their color but keeps their
     * alpha.
     */
    private void applyThemeColors(int accentColor) {
        if (accentColor == -1) {
            int attr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (attr != 0) {
                toolbarTextColor = ThemeUtils.getColor(ThemeUtils.getThemeStyle(this, attr));
            }
        } else {
            toolbarTextColor = accentColor;
        }
        toolbarAccentColor = toolbarTextColor;

        int attr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (attr != 0) {
            toolbarAccentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemeStyle(this, attr), toolbarTextColor);
        }

        // Local views are looked up fresh here and are separate from the cached fields of the same
        // names.
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(toolbarTextColor);
        }

        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(toolbarTextColor);
        }

        ImageView stopButton = (ImageView) findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Looked up lazily by setCurrentTimeText and reused, including by the blink and the progress
     * updates.
     */
    private TextView currentTimeView;
    /**
     * Each tick shows or hides the time text and flips the phase, so the paused time blinks. Other
     * states call stop and set the text visible, so it never stays hidden.
     */
    private RepeatingTask blinkController = new RepeatingTask(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Looks the view up only the first time, then keeps it; if the footer has no time view, the
     * call is ignored.
     */
    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Acts only when the service is connected and playing this playlist. The title is set only
     * when trackTitleView is null, which happens after onStop or playTrack. removeCallbacks before
     * postDelayed keeps a single one-second progress chain.
     */
    private void updatePlaybackUi() {
        if (audioService != null) {
            if (isPlayingPlaylist()) {
                // Sort the title view out
                if (audioService.hasTrack()) {
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int progress = audioService.getPosition();
                    if (progress != -1) {
                        setCurrentTimeText(TimeFormatter.format(progress));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        if (currentTimeView != null) {
                            currentTimeView.removeCallbacks(progressUpdater);
                            currentTimeView.postDelayed(progressUpdater, 1000);
                        }
                    }
                } else {
                    setCurrentTimeText("0:00");
                }

                updatePlayButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * True only when both service and playlist exist and the service's playlist counts as this
     * one.
     */
    private boolean isPlayingPlaylist() {
        boolean result = false;
        if (audioService != null && playlist != null) {
            result = playlist.isSamePlaylist(audioService.getPlaylist());
        }
        return result;
    }

    /**
     * The flag is combined with isPlayingPlaylist, so another list's playback still shows Play.
     * Play and pause swap visibility, and stop is left as it is.
     */
    private void updatePlayButtons(boolean playing) {
        playing = playing && isPlayingPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private ImageButton pauseButton;

    private ImageButton stopButton;
    private TextView trackTitleView;

    private void setTrackTitle(String title) {
        // statusText is updated even without a view, so saved state still keeps the latest title.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private SeekBar seekBar;

    /**
     * The playlist is placed in the manager's static slot before the SAVE Intent, because the
     * manager takes it from there.
     */
    private void savePlaylistToDisk() {
        Intent i = new Intent("net.mivorio.dev622020.app687577.Radio192018.PlaylistManager.action.SAVE", null, this, Radio192018_PlaylistManager.class);
        i.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.FILENAME", "Radio192018_playlist.json");
        Radio192018_PlaylistManager.setCurrentPlaylist(playlist);
        startService(i);
    }

    /**
     * Records the type and track as pending, then needs external storage write permission. The
     * permission request code equals the type, so onRequestPermissionsResult can map the answer
     * back.
     */
    private void setRingtoneWithPermission(int type, int trackIndex) {
        pendingPermissionType = type;
        pendingPermissionTrack = trackIndex;

        String storagePermission = Manifest.permission.WRITE_EXTERNAL_STORAGE;

        int storagePermissionCheck = ContextCompat.checkSelfPermission(this, storagePermission);

        if (storagePermissionCheck != PackageManager.PERMISSION_GRANTED) {
            // See if we need to show an educational explanation as to why we need
            // the permission or not.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, storagePermission)) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingPermissionType is read when OK is tapped, and it still
                                // holds the type stored at the start of this method.
                                ActivityCompat.requestPermissions(Radio192018.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                };

                String prompt = getString(R.string.file_save_permission_request);
                showPermissionRationale(prompt, listener, cancelListener);
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Permission already granted, so the set starts at once; a type other than 1, 2 or 3
            // starts nothing.
            switch (type) {
                case 1:
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // We didn't wait for the result of a request...
            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
        }
    }
}
