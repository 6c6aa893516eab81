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
 * Acts as its own click listener for the control buttons and as the adapter's track-click and
 * context-menu listener, so button taps, row taps and row context menus all arrive at methods of
 * this class.
 */
public class Radio191993 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean enabled = true;
    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView currentTimeView;
    /**
     * The list this screen shows. It is replaced whole whenever the manager broadcasts a loaded or
     * expanded list, and it is compared with the service's list through isSamePlaylist to tell
     * whether this screen's list is the one being played.
     */
    private Playlist playlist;
    /**
     * Filled when the player binding connects and cleared in onDestroy; nearly every control path
     * tests it for null first, and isPlaybackActive is false while it is null.
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    /**
     * True from a bindService call until onStop; onStart binds only when neither flag is set, so a
     * second onStart during a pending connection does not bind twice, and onStop unbinds a binding
     * that is still in flight.
     */
    private boolean serviceBinding = false;
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private PlayerType playerMode = PlayerType.STREAM;
    /**
     * The running track-info lookup, or null when none runs; it is cancelled when the progress
     * dialog is cancelled or the activity is destroyed, and cleared when a result or fallback
     * arrives.
     */
    Cancellable metadataTask;
    /**
     * The item whose info the progress dialog is fetching. onPrepareDialog reads it to pick the
     * lookup, and onSaveInstanceState stores it so a recreated activity knows a lookup was
     * underway.
     */
    AudioItem pendingTrack;
    /**
     * Stream URL that isNewHtml compares against; a live item whose URL equals it skips the
     * network lookup and shows empty stream info. Being volatile, a write from any thread is seen
     * by the next read.
     */
    volatile String lastBadHtml;
    /**
     * Together with pendingItemId, holds one sound-setting request (SET_RINGTONE,
     * SET_NOTIFICATION_SOUND or SET_ALARM_SOUND with a playlist index) while the user is away
     * granting a permission; -1 means no request is pending, and every exit path resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingItemId = -1;
    private View trackInfoView;
    /**
     * Whether the track-info dialog is open. It gates the filling in onPrepareDialog, is cleared
     * by the dialog's OK and cancel, and is saved so the state survives recreation.
     */
    boolean showingTrackInfo;
    /**
     * The six text fields and the scroll offset below make up the track-info dialog contents:
     * showTrackInfo writes them, onPrepareDialog reads them, and the instance bundle carries them
     * across recreation.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String shoutcastInfo;
    String trackDescription;
    int trackInfoScrollY;
    /**
     * These flags decide both which context-menu entries are added and whether a selected entry
     * acts; ringtone, notification and alarm start off, share starts on.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    private boolean shareOptionVisible = true;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private CacheLoader playlistTask;
    /**
     * When true, the next place a playlist meets the service (refreshList or the player
     * connection) starts track 0 and clears it; onCreate resets it to false on every creation.
     */
    private boolean pendingPlaylistLoad;
    private CacheSyncTask cacheSyncTask;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;
    private MenuItem refreshItem;
    /**
     * Set when showRefreshAction runs before the options menu exists, so onCreateOptionsMenu can
     * expand the refresh item once it has found it; cleared once the spinner is shown or hidden.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh menu item is kept at all; it follows playlistExpandable and is saved in
     * the instance bundle.
     */
    private boolean needRefreshAction;
    /**
     * True when the resource arrays describe a list that must be expanded by the manager; it
     * decides whether onCreate loads through the manager, onRestart reloads, and onStop saves.
     */
    private boolean playlistExpandable;
    private int swatchColor;
    private Toast toast = null;
    private int screenRotation = -1;
    /**
     * Tint applied by applyThemeColor to the play, pause and stop icons and to the title and time
     * text; replaced from the toolbar theme or from the swatch callback.
     */
    private int themeColor = -536870913;
    private int themeColorAlt = -536870913;
    /**
     * -1 means not read yet; onCreate fills it from ThemeColors, and both share paths use it for
     * the fallback display name.
     */
    int toolbarColor = -1;
    /**
     * Last text shown through setTrackTitle. It is saved across recreation and compared with the
     * no-track string when playback stops or the now-playing text changes.
     */
    private String statusText;
    /**
     * Toggled by the blinker on each run to alternate the time view between visible and invisible.
     */
    private boolean blinkOn = false;
    /**
     * Created with the activity on the main thread, so the runnables posted to it (the info
     * dialog, fallback and failure helpers) run on the main thread's queue.
     */
    private final Handler handler = new Handler();

    /**
     * Managed dialog ids passed to showDialog and removeDialog and switched on in onCreateDialog
     * and onPrepareDialog.
     */
    private static final int DIALOG_SHOW_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_METADATA = 3;

    /**
     * Shared by all instances; isParentReachable asks it whether the parent screen can be reached.
     */
    private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();

    /**
     * Callbacks for the AudioService binding; the binder handed back is a ServiceBinder whose
     * serviceRef yields the service object.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The service is taken from the binder's reference; the checks below allow that result
            // to be null, in which case the list reconciliation is skipped.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // Brings title, time and buttons up to date right away instead of waiting for the next
            // broadcast; updateProgress itself returns early unless this screen's list is the one
            // the service holds.
            updateProgress();
            // A connection made while this list is paused restarts the blinking time, which onStop
            // had stopped.
            if (audioService != null && isPlaybackActive()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            // Reconciles the two lists: if the service already holds the same playlist, this
            // screen adopts the service's instance so both share one current index and state; if
            // the service holds none or an empty one, it is handed this screen's list. A different
            // non-empty list in the service is left alone.
            if (playlist != null && audioService != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                if (currentPlaylist != null && currentPlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(currentPlaylist)) {
                        playlist = currentPlaylist;
                        // The player type 3 set here matches the PLAYER_TYPE extra this class puts
                        // on every play and start intent.
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(currentPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // A load that finished before the service connected starts track 0 now, and the
                // flag is cleared so it happens only once.
                if (pendingPlaylistLoad) {
                    playTrack(0);
                    pendingPlaylistLoad = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only serviceBound is cleared here; serviceBinding stays set, so onStop still
            // unbinds.
            serviceBound = false;
        }
    };

    /**
     * Callbacks for an AudioCacheService binding; on connect the service is taken from the binder
     * and given this screen's cache data file name.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            // Passes the file name Radio191993_cache.dat to queueFile as soon as the connection
            // exists, since queueFile needs a connected service.
            cacheService.queueFile("Radio191993_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            // The playlist loader is dropped together with the connection it relied on.
            playlistTask = null;
        }
    };

    // Blinks the current time while playback is paused
    private RepeatingTask blinker = new RepeatingTask(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                // Each run flips the time view's visibility and then the flag, so two runs make
                // one full blink; the timing comes from RepeatingTask.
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
     * Polls the service position once a second while it plays. It reschedules itself only while
     * isPlaying() is true, so a pause or stop ends the loop with no explicit removal; onStop and
     * updateProgress also remove pending copies from the time view.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has none; the time then shows 0:00
                    // instead of a formatted value.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setCurrentTime(formatTime(position));
                    } else {
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    private static String getEventName() {
        // Lower-cases the type name and adds a suffix, giving radio_event.
        return ("Radio").toLowerCase() + "_event";
    }

    // For analytics tracking:
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio191993_activity_title);
    }

    // For analytics tracking:
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected void setContentView() {
        // Supplies the shared audio layout; the radio controls are inflated into its
        // music_controls stub during onCreate.
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Radio191993_activity_title);

        // Fills the control stub with the radio control layout; with the inflated id set to NO_ID
        // the inflated root keeps the id from its own layout, and the buttons below are then found
        // inside it.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);

            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each button is looked up once and kept; a layout without that button leaves the field
        // null and the listener is simply not set.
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

        recycler = (RecyclerView) findViewById(R.id.recycler);
        // Rows do not change the RecyclerView's own size, which setHasFixedSize tells it, so
        // adapter changes need no full relayout of the list.
        recycler.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        // Read only when still -1, so a value set elsewhere is kept.
        if (toolbarColor == -1) {
            toolbarColor = ThemeColors.getThemeId(this);
        }

        // True when the previous instance had a track-info dialog open or a lookup underway; such
        // a restore passes a max age of 0 to loadPlaylist instead of one day.
        boolean haveOrNeedTrackInfo = false;
        if (savedInstanceState != null) {
            // The keys read here must match those written in onSaveInstanceState exactly,
            // including LastBad7Html as it stands.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null) {
                haveOrNeedTrackInfo = true;
            }
            else if (showingTrackInfo) {
                haveOrNeedTrackInfo = true;
            }
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            shoutcastInfo = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // A restored status text goes straight back into the title view, so the title does not
            // blank until the next broadcast.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        pendingPlaylistLoad = false;
        // A new load or build starts only when the manager is not already loading or expanding, so
        // a recreated activity does not issue a second request while the first is still running.
        if (!Radio191993_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio191993_track_types, R.array.Radio191993_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // The max age passed on is 86,400,000 ms, which is 24 × 60 × 60 × 1000, one day;
                // it drops to 0 when the dialog was showing or a track-info restore is in play.
                long exp = 86400000L;
                if (showingTrackInfo) {
                    exp = 0L;
                }
                if (haveOrNeedTrackInfo) {
                    exp = 0L;
                }
                loadPlaylist(exp);
            }
            else {
                // A playlist that does not expand is built from the resource arrays right away and
                // shown at once. Its path and ownerClassName are the same as those used in
                // expandPlaylist, so both paths produce what isSamePlaylist treats as the same
                // list.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Radio191993/radio_playlist_687577_622020_191993";
                Playlist.PlaylistExpander trackBuilder = builder.withResources(this, R.array.Radio191993_track_files, R.array.Radio191993_track_titles,
                    R.array.Radio191993_track_descriptions, R.array.Radio191993_track_types);
                trackBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                trackBuilder.shuffleMode = getPlaylistMode();
                trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
                trackBuilder.ownerClassName = getClass().getName();
                // The list built here is shown at once through refreshList, with no manager round
                // trip and no refresh action.
                playlist = trackBuilder.build();

                refreshList();
            }
        }
        else {
            // On a fresh start with a manager task already running, the flags are recomputed from
            // the arrays; on a restore they came from the bundle and are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio191993_track_types, R.array.Radio191993_track_files);
                needRefreshAction = playlistExpandable;
            }

            // An expansion still running in the manager shows the refresh spinner, or queues it
            // until the menu exists.
            if (Radio191993_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Makes the hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        final LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);

        // Check the Screen rotation at start time
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            screenRotation = display.getRotation();
        }

        // -1 tells applyThemeColor to take the color from the toolbar_theme attribute rather than
        // a given value.
        applyThemeColor(-1);
    }

    /**
     * Builds the two managed dialogs: the track-info dialog, whose content view is kept in
     * trackInfoView for onPrepareDialog to fill, and an indeterminate progress dialog shown while
     * metadata is fetched. Other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_SHOW_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear the flag, so the value saved in
                                // onSaveInstanceState and tested in onPrepareDialog describes a
                                // closed dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                Radio191993.this.showingTrackInfo = false;
                            }
                        }).create();
                break;
            case DIALOG_GETTING_METADATA: {
                dialog = new ProgressDialog(this);
                ProgressDialog pd = (ProgressDialog) dialog;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog cancels the running lookup, forgets the
                        // item and removes the dialog, so a later showDialog builds a fresh one.
                        // With no lookup running, cancel only dismisses it.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrack = null;
                            removeDialog(DIALOG_GETTING_METADATA);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Runs before each showing of a managed dialog. For track info it copies the stored fields
     * into the kept view and hides each section whose text is null or empty; for the progress
     * dialog it starts the lookup for pendingTrack.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_SHOW_TRACK_INFO:
                // The view is filled only while the flag is set and the view exists; otherwise the
                // dialog shows whatever the view already held.
                if (showingTrackInfo && trackInfoView != null) {
                    // Title:
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    String s;
                    if (titleText != null) {
                        s = trackTitle;
                        // A null or empty title shows the no-title string instead.
                        if (s != null && s.length() > 0) {
                            titleText.setText(s);
                        } else {
                            titleText.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    // Artist:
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

                    // Album:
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

                    // Year:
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

                    // Shoutcast:
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (shoutcastInfo != null && shoutcastInfo.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(shoutcastInfo);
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

                    // Description:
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

                            // The scroll is posted to run after the text set above, returning to
                            // trackInfoScrollY, which is restored from the bundle or 0 for freshly
                            // fetched info.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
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
                break;

            case DIALOG_GETTING_METADATA: {
                // Picks a lookup by item kind: live streams get a ShoutcastInfoTask unless their
                // URL equals lastBadHtml, assets get an AssetTrackInfoTask on a file descriptor,
                // and anything else gets a RemoteTrackInfoTask on the URI. Each task reports
                // through a receiver object holding this activity and the item.
                final AudioItem item = pendingTrack;
                if (item != null) {
                    if (item.source.isLiveStream()) {
                        String url = item.uri;
                        // A URL equal to lastBadHtml skips the network and opens the dialog with
                        // ShoutcastInfo.empty(), so only the item's own title and description
                        // appear.
                        if (isNewHtml(url)) {
                            pendingTrack = item;
                            ShoutcastCallback receiver = new ShoutcastCallback(this, item);
                            ShoutcastInfoTask task = new ShoutcastInfoTask(receiver);
                            metadataTask = task;
                            task.execute(url);
                        } else {
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    } else {
                        pendingTrack = item;
                        TrackInfoReceiver receiver = new TrackInfoReceiver(this, item);

                        if (item.isAsset()) {
                            AssetTrackInfoTask task = new AssetTrackInfoTask(receiver);
                            metadataTask = task;
                            try {
                                String path = item.uri;
                                if (playlist != null) {
                                    // Asset paths are taken relative to the playlist folder:
                                    // folder radio and URI a.mp3 give radio/a.mp3, while a null or
                                    // empty folder leaves the URI as is.
                                    String from = playlist.folder;
                                    if (from != null && !"".equals(from)) {
                                        path = from + "/" + path;
                                    }
                                }
                                // openFd throws IOException when the asset cannot be opened as a
                                // descriptor; the catch then clears the lookup and posts
                                // TrackInfoFallback for the item.
                                task.execute(getAssets().openFd(path));
                            }
                            catch (IOException e) {
                                e.printStackTrace();
                                metadataTask = null;
                                pendingTrack = null;
                                if (handler != null) {
                                    handler.post(new TrackInfoFallback(this, item));
                                }
                            }
                        }
                        else {
                            RemoteTrackInfoTask task = new RemoteTrackInfoTask(receiver);
                            metadataTask = task;
                            task.execute(item.uri);
                        }
                    }
                } else {
                    // With no item to look up, TrackInfoFailure is posted to the handler rather
                    // than run here, during dialog preparation.
                    if (handler != null) {
                        handler.post(new TrackInfoFailure(this));
                    }
                }
                break;
            }
        }
    }

    /**
     * Receives the stream info result or empty info. It clears the lookup at once, then on the
     * handler's thread closes the progress dialog, composes the dialog fields and opens the
     * track-info dialog.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        metadataTask = null;
        pendingTrack = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(DIALOG_GETTING_METADATA);
                    // Lines in the composed texts are joined with the system line separator.
                    String ln = System.getProperty("line.separator");

                    // Null, or the object returned by ShoutcastInfo.empty() compared by reference,
                    // means no stream info: the title is the item's own and the stream section is
                    // blanked, which onPrepareDialog hides.
                    if (info == null || info == ShoutcastInfo.empty()) {
                        trackTitle = item.title;
                        shoutcastInfo = "";
                    }
                    else {
                        String tt;
                        // A non-empty song title goes two lines below the station title, so
                        // station S and song G give S, a blank line, then G.
                        if (info.getSongTitle().length() > 0) {
                            tt = item.title + ln + ln + info.getSongTitle();
                        } else {
                            tt = item.title;
                        }
                        trackTitle = tt;

                        // The statistics block has five lines: online or offline (online when
                        // info.status is non-zero), current and unique listeners, peak, maximum,
                        // and bitrate.
                        shoutcastInfo = (
                                (info.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + ln +
                                        getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + ln +
                                        getString(R.string.metadata_peak_listeners, info.peakListeners) + ln +
                                        getString(R.string.metadata_max_listeners, info.maxListeners) + ln +
                                        getString(R.string.metadata_bitrate, info.bitrate));
                    }
                    // Streams supply no artist, album or year, so these are blanked and
                    // onPrepareDialog hides their sections.
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;
                    // Freshly fetched info always opens at the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_SHOW_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /** A track-info helper's lookup has ended: forget it. */
    void clearTrackInfoLookup() {
        metadataTask = null;
        pendingTrack = null;
    }

    /** A new track-info dialog opens scrolled to the top. */
    void refreshTrackDisplay() {
        trackInfoScrollY = 0;
    }

    /** Nothing more to prepare before the track-info dialog shows. */
    void refreshControls() {
    }

    /**
     * True when the URL is non-null and differs from lastBadHtml; while lastBadHtml is null, every
     * non-null URL counts as new.
     */
    private boolean isNewHtml(String url) {
        return (url != null && !url.equals(lastBadHtml));
    }

    /**
     * True only when the cache service is connected, the URL is non-empty and the file at the
     * service's path for that URL exists.
     */
    private boolean cachedFileExists(String url) {
        return cacheService != null && url != null && url.length() > 0 && new File(cacheService.getPath(url)).exists();
    }

    /**
     * Shows pause and hides play only when asked for the playing look and this screen's list is
     * the one in the service; in every other case play shows and pause hides. Callers pass
     * audioService.isPlaying() or a fixed state taken from a broadcast.
     */
    private void updatePlayButtons(boolean forcePlaying) {
        boolean shouldBePlaying;
        if (forcePlaying && isPlaybackActive()) {
            shouldBePlaying = true;
        } else {
            shouldBePlaying = false;
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (shouldBePlaying) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (shouldBePlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Builds the share text for one item: the title followed by whichever of album, artist and
     * year are non-empty in parentheses, then the URI when shareable; with no title, the URI
     * alone. Title T with empty album, artist A and year Y gives T (A, Y). The result is wrapped
     * in the listening_to string.
     */
    private String describeTrack(AudioItem item) {
        String trackInfo;
        if (item != null) {
            String title = item.title;
            if (title == null || title.length() <= 0) {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    trackInfo = item.uri;
                } else {
                    trackInfo = "";
                }
            } else {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                String ti;
                // The comma logic puts a separator only between present parts, so album B with
                // year Y and no artist gives (B, Y).
                if (haveAlbum || haveArtist || haveYear) {
                    ti = title + " (";
                    if (haveAlbum) {
                        ti += album;
                        if (haveArtist) {
                            ti += ", " + artist;
                        }
                        if (haveYear) {
                            ti += ", " + year;
                        }
                    }
                    else if (haveArtist) {
                        ti += artist;
                        if (haveYear) {
                            ti += ", " + year;
                        }
                    }
                    else if (haveYear) {
                        ti += year;
                    }
                    ti += ")";
                }
                else {
                    ti = title;
                }

                // A shareable URI is appended after a space, or alone when the text so far is
                // empty.
                if (item.hasShareableUri()) {
                    if (ti.length() > 0) {
                        ti += " ";
                    }
                    ti += item.uri;
                }
                trackInfo = ti;
            }
        } else {
            trackInfo = "";
        }

        return getString(R.string.listening_to, trackInfo);
    }

    /**
     * Reuses one Toast so quick mode changes replace its text instead of queueing several toasts;
     * null or empty text shows nothing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Completes a sound-setting request after the storage permission prompt: the request code
     * gives the sound type and pendingItemId the track. A denied or empty result does nothing, and
     * the pending pair is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case SET_RINGTONE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case SET_NOTIFICATION_SOUND: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case SET_ALARM_SOUND: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemId, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingItemId = -1;
    }

    /**
     * Return from the system write-settings screen: if the permission is now granted and a request
     * is still pending, it is replayed through requestSetSound, which goes on to the storage
     * check; if not granted, the request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemId != -1) {
                    requestSetSound(pendingRequestCode, pendingItemId);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemId = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Stores the request, then explains why write-settings access is needed; OK opens the system
     * screen with WRITE_SETTINGS as the request code, while Cancel, another button or dismissal
     * drops the request.
     */
    private void requestWriteSettings(final int requestCode, final int itemId) {
        pendingRequestCode = requestCode;
        pendingItemId = itemId;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI opens the settings screen on this application's
                                // own entry.
                                intent.setData(Uri.parse("package:net.mivorio.dev622020.app687577"));
                                startActivityForResult(intent, WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingItemId = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemId = -1;
                    }
                });
    }

    /**
     * Below API 23 there is no per-app write-settings grant to check, so it returns true there.
     */
    private boolean canWriteSettings() {
        boolean result;
        if (Build.VERSION.SDK_INT >= 23) {
            result = Settings.System.canWrite(this);
        }
        else {
            result = true;
        }
        return result;
    }

    /**
     * Second stage of setting a sound. Without storage permission it asks for it, first through a
     * rationale dialog when the system says one should be shown, and onRequestPermissionsResult
     * finishes the job; with the permission it calls setRingtone at once and clears the pending
     * pair.
     */
    private void requestSetSound(final int requestCode, final int itemId) {
        pendingRequestCode = requestCode;
        pendingItemId = itemId;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The stored request code doubles as the permission
                                        // request code, so onRequestPermissionsResult can map it
                                        // back to the sound type.
                                        ActivityCompat.requestPermissions(Radio191993.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingItemId = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingItemId = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
        else {
            // Each request code maps to one RingtoneManager type; an unknown code sets nothing but
            // still clears the pending pair.
            switch (requestCode) {
                case SET_RINGTONE:
                    setRingtone(itemId, RingtoneManager.TYPE_RINGTONE);
                    break;
                case SET_NOTIFICATION_SOUND:
                    setRingtone(itemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case SET_ALARM_SOUND:
                    setRingtone(itemId, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingItemId = -1;
        }
    }

    /**
     * OK and Cancel share one click listener that tells them apart by the which argument; back or
     * a touch outside goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener);
        Dialog dialog = builder.create();
        dialog.show();
    }

    /**
     * The time view is looked up on first use and kept, so a missing view just makes the call do
     * nothing.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * An argument of -1 reads the color from the toolbar_theme attribute, leaving the previous
     * color when the attribute does not resolve; any other value is used directly. The accent
     * variant starts as that color and is replaced by the theme's accent when the attribute
     * resolves.
     */
    private void applyThemeColor(int color) {
        if (color == -1) {
            // Check if theme color has been set
            int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (theme != 0) {
                themeColor = ThemeUtils.getColor(ThemeUtils.getThemeStyle(this, theme));
            }
        } else {
            themeColor = color;
        }

        themeColorAlt = themeColor;
        int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (theme != 0) {
            themeColorAlt = ThemeUtils.getAccentColor(ThemeUtils.getThemeStyle(this, theme), themeColor);
        }

        ImageView imageView;

        imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            // SRC_IN keeps each icon's shape and replaces its color with themeColor.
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
     * These codes serve as both permission request codes and the case labels in
     * onRequestPermissionsResult and requestSetSound.
     */
    private static final int SET_RINGTONE = 1;
    private static final int SET_NOTIFICATION_SOUND = 2;
    private static final int SET_ALARM_SOUND = 3;

    /**
     * Activity request code for the system write-settings screen, matched in onActivityResult.
     */
    private static final int WRITE_SETTINGS = 50;

    /**
     * Final checks before handing a track to SetRingtoneService: external storage must be mounted,
     * a list must exist, the index must be valid, the item must not be a live stream, and a device
     * without telephony cannot set a ringtone. Each failure shows a long toast; the service
     * receives the item, the playlist folder and the RingtoneManager type.
     */
    private void setRingtone(int itemId, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            AudioItem item;
            if (playlist != null) {
                if (playlist.isValidIndex(itemId)) {
                    item = playlist.getItem(itemId);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.source.isLiveStream()) {
                        String msg = getString(R.string.unable_to_set_live_stream,
                                getSetTypeName(ringtoneType));
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    }
                    else if (!hasPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("net.mivorio.dev622020.app687577.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("net.mivorio.dev622020.app687577.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("net.mivorio.dev622020.app687577.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            String msg = getString(R.string.unable_to_set_no_external_storage, getSetTypeName(ringtoneType));
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Any type other than ringtone, notification or alarm throws IllegalArgumentException;
     * setRingtone only passes those three.
     */
    private String getSetTypeName(int ringtoneType) {
        String setTypeName;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                setTypeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                setTypeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                setTypeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return setTypeName;
    }

    /**
     * The menu item id carries the playlist position and the group id the action: 1 to 4 are
     * ringtone, notification, alarm and share, 6 is track info, and 11 to 19 are download, play,
     * pause, stop, progress-reset and delete commands. Every listed group returns true even when
     * its action is disabled or finds nothing; other groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean consumed = false;
        int itemId = item.getItemId();
        // An item id of -1 names no track, so the selection goes straight to the superclass.
        if (itemId != -1) {
            int groupId = item.getGroupId();
            switch (groupId) {
                case 1: {
                    if (ringtoneMenuEnabled) {
                        // Write-settings access is settled first; requestSetSound then handles the
                        // storage permission.
                        if (canWriteSettings()) {
                            requestSetSound(SET_RINGTONE, itemId);
                        }
                        else {
                            requestWriteSettings(SET_RINGTONE, itemId);
                        }
                    }
                    consumed = true;
                    break;
                }
                case 2: {
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestSetSound(SET_NOTIFICATION_SOUND, itemId);
                        }
                        else {
                            requestWriteSettings(SET_NOTIFICATION_SOUND, itemId);
                        }
                    }
                    consumed = true;
                    break;
                }
                case 3: {
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestSetSound(SET_ALARM_SOUND, itemId);
                        }
                        else {
                            requestWriteSettings(SET_ALARM_SOUND, itemId);
                        }
                    }
                    consumed = true;
                    break;
                }
                case 4: {
                    if (shareMenuEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null) {
                                String trackInfo = describeTrack(audioItem);
                                // An empty description falls back to the listening text built from
                                // the theme's display name.
                                if (trackInfo.length() == 0) {
                                    trackInfo = getString(R.string.listening_to, ThemeColors.getDisplayName(this, toolbarColor));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, trackInfo);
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
                    consumed = true;
                    break;
                }
                case 6: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            audioItem.source.isLiveStream();
                            // Storing the item before showDialog matters: onPrepareDialog reads
                            // pendingTrack to start the lookup.
                            pendingTrack = audioItem;
                            showDialog(DIALOG_GETTING_METADATA);
                        }
                    }
                    consumed = true;
                    break;
                }
                case 11: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        // Only downloadable items that are not live streams are fetched. With a
                        // connected cache service the download is asked for directly; otherwise a
                        // DOWNLOAD intent starts AudioCacheService. Group 11 passes true as the
                        // last download argument and as AUTOPLAY, group 12 passes false.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true);
                            } else {
                                Intent intent = new Intent("net.mivorio.dev622020.app687577.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("net.mivorio.dev622020.app687577.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("net.mivorio.dev622020.app687577.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    consumed = true;
                    break;
                }
                case 12: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem == null || (!audioItem.isDownloadable() || audioItem.source.isLiveStream())) {
                            // Skip this request
                        }
                        else if (cacheService != null) {
                            cacheService.download(audioItem.uri, false, false);
                        } else {
                            Intent intent = new Intent("net.mivorio.dev622020.app687577.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.mivorio.dev622020.app687577.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("net.mivorio.dev622020.app687577.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                    consumed = true;
                    break;
                }
                case 13: {
                    // Cancelling needs the connected cache service; there is no intent path for
                    // it.
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    consumed = true;
                    break;
                }
                case 14: {
                    playTrack(itemId);
                    getEventName();
                    getActivityTitleForAnalytics();
                    consumed = true;
                    break;
                }
                case 15: {
                    playTrack(itemId);
                    getEventName();
                    getActivityTitleForAnalytics();
                    consumed = true;
                    break;
                }
                case 16: {
                    if (audioService != null && playlist != null) {
                        // Pause and stop act only when this screen's list is the service's list
                        // and the chosen row is its current track; any other row is ignored.
                        boolean isPlayableTrack = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (isPlayableTrack && playlist.isCurrentIndex(itemId)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    consumed = true;
                    break;
                }
                case 17: {
                    if (audioService != null && playlist != null) {
                        boolean isPlayableTrack = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (isPlayableTrack && playlist.isCurrentIndex(itemId)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    consumed = true;
                    break;
                }
                case 18: {
                    if (audioService != null && playlist != null) {
                        // Resets a track's saved progress to 0. For the current track of the
                        // playing list the service position is reset too; for any other track only
                        // the cache service can do it, and the rows are redrawn only when
                        // something changed.
                        boolean needRefresh = false;
                        boolean isPlayableTrack = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (isPlayableTrack && playlist.isCurrentIndex(itemId)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.resetPosition();
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(itemId), 0);
                            }
                            needRefresh = true;
                        }
                        else {
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(itemId), 0);
                                needRefresh = true;
                            }
                        }
                        if (needRefresh) {
                            RecyclerView.Adapter adapter = recycler.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    consumed = true;
                    break;
                }
                case 19: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            // Deletion goes through the connected cache service when there is one,
                            // otherwise through a DELETE intent that starts AudioCacheService with
                            // the URI.
                            String to = audioItem.uri;
                            if (cacheService != null) {
                                cacheService.deleteFile(to);
                            } else {
                                Intent intent = new Intent("net.mivorio.dev622020.app687577.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("net.mivorio.dev622020.app687577.extra.FROM_URI", to);
                                startService(intent);
                            }
                        }
                    }
                    consumed = true;
                    break;
                }
            }
        }
        return consumed ? true : super.onContextItemSelected(item);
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
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent screens are listed in a string resource array rather than fixed in code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int roundRectColor) {
        // A swatch of -1 leaves the control bar background alone; the round-rect color goes on to
        // applyThemeColor, where -1 again means take the theme color.
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;
            LinearLayout musicBar = (LinearLayout) findViewById(R.id.music_controls);
            if (musicBar != null) {
                musicBar.setBackgroundColor(this.swatchColor);
            }
        }
        applyThemeColor(roundRectColor);
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                // Play hands this screen's list to the service and starts its current index, or
                // index 0 when there is no list; nothing happens until the service is bound.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int index = 0;
                    if (playlist != null) {
                        index = playlist.getCurrentIndex();
                    }
                    intent.putExtra("net.mivorio.dev622020.app687577.extra.TRACK_INDEX", index);
                    intent.putExtra("net.mivorio.dev622020.app687577.extra.PLAYER_TYPE", 3);
                    startService(intent);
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
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // While this list is playing, previous and next go to the service; otherwise they
                // only move the list's current index and redraw the rows, with no playback.
                if (isPlaybackActive()) {
                    Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        final RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlaybackActive()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        final RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle indicator toggles between the two modes and toasts the new state.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, starting from OFF when
                // there is no list or no mode.
                Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                if (playlist != null && playlist.repeatMode != null) {
                    mode = playlist.repeatMode;
                }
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
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the scroll row and playback state each time the screen leaves the foreground.
        savePosition();
        retainingInstance = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A lookup still running is cancelled so it cannot report to a destroyed activity.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrack = null;
        audioService = null;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // On return to an expandable list, a list the manager reports as expanded is expanded
        // again, and a saved one is reloaded with the one-day max age; other statuses change
        // nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio191993_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being retained across a configuration change; onPause clears
        // the mark.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys onCreate reads back. pendingTrack is written only while a lookup runs, and
     * the scroll offset only while the info dialog is showing and its view exists, so a restore
     * otherwise reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollerView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollerView != null) {
                trackInfoScrollY = scrollerView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", shoutcastInfo);
        outState.putString("TrackInfoDescription", trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The default play mode is reread from preferences on every start.
        playerMode = PodcastPreferences.getDefaultPlayMode(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent service = new Intent("net.mivorio.dev622020.app687577.audio.action.START", null, this, AudioService.class);
            // PLAYER_TYPE 3 matches the playerType this class sets on the service everywhere else.
            service.putExtra("net.mivorio.dev622020.app687577.extra.PLAYER_TYPE", 3);
            bindService(service, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // The null checks register each receiver once per start; onStop unregisters and nulls all
        // three, so the next onStart registers fresh ones.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev622020.app687577.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev622020.app687577.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev622020.app687577.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev622020.app687577.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev622020.app687577.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev622020.app687577.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev622020.app687577.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev622020.app687577.Radio191993.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev622020.app687577.Radio191993.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev622020.app687577.Radio191993.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev622020.app687577.Radio191993.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev622020.app687577.Radio191993.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        // Refreshes the display here too, for an already-bound service whose state moved while the
        // screen was stopped.
        updateProgress();
    }

    /**
     * Brings title, time and buttons into line with the service, but only while this screen's list
     * is the one it holds. The title is set only while trackTitleView is still null, which
     * playTrack and onStop force by clearing it; the one-second loop is restarted with
     * removeCallbacks first so two copies are not queued on the time view.
     */
    private void updateProgress() {
        if (audioService == null || !isPlaybackActive()) {
            return;
        }

        if (audioService.hasTrack()) {
            if (trackTitleView == null) {
                String text = audioService.getNowPlayingText();
                setTrackTitle(text);
            }

            int pos = audioService.getPosition();
            if (pos != -1) {
                setCurrentTime(formatTime(pos));
            }
            else {
                setCurrentTime("0:00");
            }
            if (audioService.isPlaying()) {
                if (currentTimeView != null) {
                    currentTimeView.removeCallbacks(progressRunnable);
                    currentTimeView.postDelayed(progressRunnable, 1000L);
                }
            }
        } else {
            setCurrentTime("0:00");
        }
        updatePlayButtons(audioService.isPlaying());
    }

    /**
     * The text is kept in statusText even when no title view is found, so it survives recreation
     * and the stop-state comparisons.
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

    private static String formatTime(int milliseconds) {
        // Milliseconds are turned into the displayed time text by TimeFormatter.
        return TimeFormatter.format(milliseconds);
    }

    /**
     * Marks the index current in this list, then, when the adapter has an item there and the
     * service is bound, gives the service this list and a PLAY intent carrying the index. If the
     * binding has dropped, the same intent is used to bind again; otherwise the display is
     * refreshed at once.
     */
    private void playTrack(int trackId) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackId);
        }
        RecyclerView.Adapter adapter = recycler.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) ((PlaylistAdapter) adapter).getItem(trackId);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("net.mivorio.dev622020.app687577.extra.TRACK_INDEX", trackId);
            startService(intent);

            // Clearing the cached title view lets updateProgress fill in the new now-playing text.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateProgress();
            }
        }
    }

    /**
     * Mirrors onStart: saves an expandable list unless the manager is already saving or expanding,
     * cancels the cache sync, unbinds the player, unregisters all three receivers, and stops the
     * blink and progress loops with the time left visible.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Radio191993_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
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

        // Views are forgotten so the next lookups after restart find the current ones.
        trackTitleView = null;
        seekBar = null;
        if (blinker != null) {
            blinker.stop();
        }
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressRunnable);
            currentTimeView.setVisibility(View.VISIBLE);
        }

        // Any refresh spinner is collapsed; the pending flag is cleared too, so a restart does not
        // reopen it by itself.
        hideRefreshAction();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        int itemId = item.getItemId();
        switch (itemId) {
            case R.id.share: {
                String trackInfo = "";
                // Share text comes from the service's now-playing text and current URI while it
                // has a track, else from describeTrack on this list's current item, else from the
                // theme's display name. A now-playing text equal to the no-track string is left
                // out.
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 &&
                            !nowPlaying.equals(getString(R.string.no_track))) {
                        trackInfo = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem current = audioService.getCurrentItem();
                    if (current != null && current.hasShareableUri()) {
                        if (trackInfo.length() > 0) {
                            trackInfo += " ";
                        }
                        trackInfo += current.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        trackInfo = describeTrack(playlist.getCurrentItem());
                    }
                }
                if (trackInfo.length() == 0) {
                    trackInfo = getString(R.string.listening_to, ThemeColors.getDisplayName(this, toolbarColor));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, trackInfo);
                startActivity(intent);
                handled = true;
                break;
            }

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            case R.id.refresh: {
                // The scroll position is saved before the list is replaced by the expansion.
                savePosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                // Repeat changes from the menu need a list; without one the item goes to the
                // superclass.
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

        return handled ? true : super.onOptionsItemSelected(item);
    }

    /**
     * Shuffle mode comes from this list when there is one, else from the service, else SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getShuffleMode();
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return mode;
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, and with a list its
     * playback state name and current index, in this activity's private preferences; refreshList
     * scrolls back to listIndex.
     */
    private void savePosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt("listIndex", index);
                    if (playlist != null) {
                        edit.putString("playerState", playlist.playbackState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // commit writes the preferences synchronously before returning.
                    edit.commit();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // With the share option on, the item is always shown on the toolbar with the share icon;
        // otherwise it is removed.
        if (shareOptionVisible) {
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

        // The refresh item is kept only for expandable lists; a spinner requested before the menu
        // existed is shown now that the item has been found.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean result = super.onPrepareOptionsMenu(menu);
        return result;
    }

    @Override
    public void onTrackClick(int position) {
        // Negative positions, which the adapter may report for rows no longer bound, are ignored.
        if (position >= 0) {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Adds entries only for a valid position. Each entry uses the position as item id and the
     * action as group id, which onContextItemSelected decodes; the ringtone entry also needs
     * telephony.
     */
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

            if (ringtoneMenuEnabled && hasPhone()) {
                menu.add(RINGTONE_GROUP_ID, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(NOTIFICATION_GROUP_ID, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(ALARM_GROUP_ID, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(SHARE_GROUP_ID, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * These values must equal case labels 1 to 4 in onContextItemSelected.
     */
    private static final int RINGTONE_GROUP_ID = 0x01;
    private static final int NOTIFICATION_GROUP_ID = 0x02;
    private static final int ALARM_GROUP_ID = 0x03;
    private static final int SHARE_GROUP_ID = 0x04;

    /**
     * Creates the adapter on first use and otherwise swaps the current list into it, then scrolls
     * to the saved listIndex. If a load was pending, track 0 starts when the service is stopped,
     * or when it is paused on a different list.
     */
    private void refreshList() {
        if (recycler != null) {
            if (recycler.getAdapter() == null) {
                recycler.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio191993));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int index = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }

            if (pendingPlaylistLoad && playlist != null && audioService != null) {
                boolean loadedCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !loadedCurrent)) {
                    playTrack(0);
                }
                pendingPlaylistLoad = false;
            }
        }
    }

    /**
     * Applies the mode to this list and to the service's list, then saves its name under
     * PLAYLIST_MODE in the shared AudioActivity preferences. A null or empty toast text shows
     * nothing, which is how the menu items call it.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String toast) {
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

        SharedPreferences prefs = getSharedPreferences("net.mivorio.dev622020.app687577.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", mode.name());
                edit.commit();
            }
        }

        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * Applies the mode to the service and to this list, saves its name under REPEAT_MODE in the
     * same preferences file, and toasts only non-empty text.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toast) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getSharedPreferences("net.mivorio.dev622020.app687577.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", mode.name());
                edit.commit();
            }
        }

        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    // Keeps the current track of the service playlist when a reloaded playlist is handed to the service
    private void syncPlaylistWithService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.prepare();
                // If the service already holds this screen's list object, the index is left as is.
                // Otherwise a service list that is not the same playlist ends the sync at once,
                // and the new list is not handed over.
                if (!currentPlaylist.equals(playlist)) {
                    if (!currentPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Prefers the service list's current index; if that is -1 or its item is not
                    // what the service is playing, the playing item is found in the new list,
                    // first by item, then by URI. Playing URI u at index 4 of the old list and
                    // index 6 of the new gives current index 6.
                    int newTrack = currentPlaylist.getCurrentIndex();
                    if (newTrack == -1 || !AudioItem.areSame(currentPlaylist.getItem(newTrack), audioService.getCurrentItem())) {
                        AudioItem playing = audioService.getCurrentItem();
                        if (playing != null) {
                            newTrack = newPlaylist.indexOf(playing);
                            if (newTrack == -1) {
                                newTrack = newPlaylist.indexOfUri(playing.uri);
                            }
                        }
                        else {
                            newTrack = -1;
                        }
                    }

                    // An index not valid in the new list, such as -1, leaves the new list's own
                    // current index.
                    if (newPlaylist.isValidIndex(newTrack)) {
                        newPlaylist.setCurrentIndex(newTrack);
                    }
                }
                // The new list takes over the service's playback state, so the rows show it
                // correctly.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * True when this screen's list is the same playlist as the service's; display updates and
     * receivers are gated on it so another screen's playback does not show here.
     */
    private boolean isPlaybackActive() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE means no
     * telephony.
     */
    private boolean hasPhone() {
        TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Asks the manager to load Radio191993_playlist.json with the given max age; the answer
     * arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which triggers expandPlaylist.
     */
    private void loadPlaylist(long maxTrackAgeMillis) {
        Intent service = new Intent("net.mivorio.dev622020.app687577.Radio191993.PlaylistManager.action.LOAD", null,
                this, Radio191993_PlaylistManager.class);
        service.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.FILENAME", "Radio191993_playlist.json");
        service.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.MAX_AGE_MILLISECS", maxTrackAgeMillis);
        startService(service);
    }

    /**
     * The intent carries only the file name, so the list itself is handed over through the
     * manager's static setter before the service starts.
     */
    private void savePlaylist() {
        Intent service = new Intent("net.mivorio.dev622020.app687577.Radio191993.PlaylistManager.action.SAVE", null,
                this, Radio191993_PlaylistManager.class);
        service.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.FILENAME", "Radio191993_playlist.json");
        Radio191993_PlaylistManager.setCurrentPlaylist(playlist);
        startService(service);
    }

    /**
     * Seeds the manager with a list built from the same path and owner as onCreate's direct build
     * but without the resource arrays, passes the four array ids and asks it to save after
     * expanding. The result comes back as PLAYLIST_EXPANDED; the spinner started here stops on
     * that or on ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        Intent service = new Intent("net.mivorio.dev622020.app687577.Radio191993.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio191993_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Radio191993/radio_playlist_687577_622020_191993";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Radio191993_PlaylistManager.setCurrentPlaylist(builder.build());
        service.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.FILES_RES_ID", R.array.Radio191993_track_files);
        service.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio191993_track_titles);
        service.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio191993_track_descriptions);
        service.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio191993_track_types);
        service.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.FILENAME", "Radio191993_playlist.json");
        service.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(service);

        showRefreshAction();
    }

    /**
     * Expanding the refresh item's action view shows the progress in its place; without the item
     * yet, the request is kept for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Background pass that reconciles cache entries with the list: it resets completed entries
     * whose file check fails, restarts queued downloads when auto download is on, and sets
     * PLAYING, STREAMING, PAUSED or STOPPED from the service. owner must be set before execute,
     * and onPostExecute learns whether rows need redrawing.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio191993 owner;

        @Override
        protected Object doInBackground(Object[] code) {
            boolean needDataSetChanged = false;

            if (owner.playlist != null && owner.cacheService != null) {
                // When the cache setting is on, a completed entry stays completed only if its file
                // exists; when it is off, every completed entry is marked incomplete.
                boolean clearDeleted = CachePreferences.isCacheEnabled();
                boolean resumeUnfinished = CachePreferences.isAutoDownloadEnabled();

                if (owner.audioService != null) {
                    boolean isCurrentPlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    // With another list playing, rows are compared with AudioItem.empty() and
                    // isCurrentPlaylist is false, so the live-status block below is skipped for
                    // all rows.
                    AudioItem pending = isCurrentPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int n = owner.playlist.size();

                    // isCancelled is checked on every pass, so the cancel in onStop ends the loop
                    // early.
                    for (int i = 0; i < n && !isCancelled(); ++i) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean matches = item.isSameAs(pending);

                            if (owner.cacheService.contains(url)) {
                                CacheItem cacheItem = owner.cacheService.getItem(url);
                                if (cacheItem.completed && !(clearDeleted && owner.cachedFileExists(url))) {
                                    owner.cacheService.setCompleted(url, false);
                                    needDataSetChanged = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                if (resumeUnfinished && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.source.isLiveStream()) {
                                        owner.cacheService.download(item.uri, false, false);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentPlaylist || !matches)) {
                                    owner.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    needDataSetChanged = true;
                                }
                            }

                            // The service's current item then gets its live status; a stopped
                            // service leaves the entry as set above.
                            if (isCurrentPlaylist && matches) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                        needDataSetChanged = true;
                                    } else {
                                        owner.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                        needDataSetChanged = true;
                                    }
                                } else if (owner.audioService.isPaused()) {
                                    owner.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    needDataSetChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound service only the completed-file check runs.
                    int n = owner.playlist.size();

                    for (int i = 0; i < n && !isCancelled(); ++i) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;

                            if (owner.cacheService.contains(url) && owner.cacheService.getItem(url).completed
                                    && !(clearDeleted && owner.cachedFileExists(url))) {
                                owner.cacheService.setCompleted(url, false);
                                needDataSetChanged = true;
                            }
                        }
                    }
                }
            }

            return new Boolean(needDataSetChanged);
        }

        @Override
        protected void onPostExecute(Object code) {
            boolean needDataSetChanged = ((Boolean) code).booleanValue();

            // A cancelled task does not touch the adapter, even if it found changes.
            if (!isCancelled()) {
                if (needDataSetChanged && owner.recycler != null) {
                    RecyclerView.Adapter adapter = owner.recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev622020.app687577.Radio191993.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the list is replaced: true when the service holds no list or the
                // same playlist as the old one, and only ever true with a bound service, so
                // audioService is non-null where it is tested below.
                boolean loadedCurrent = false;
                if (audioService != null) {
                    loadedCurrent = (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                }
                // The loaded list keeps the current repeat mode and gets the shuffle mode from
                // getPlaylistMode, whatever it carried when it was saved.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist loaded = Radio191993_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);

                    refreshList();
                    // The freshly loaded list is written back to the file right away.
                    savePlaylist();

                    if (loadedCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateProgress();
                    // A list that arrives while paused restarts the blinking time, as the player
                    // connection does.
                    if (audioService != null && isPlaybackActive()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            }
            else if ("net.mivorio.dev622020.app687577.Radio191993.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing saved could be used, so the list is built again from the resource
                // arrays.
                expandPlaylist();
            }
            else if ("net.mivorio.dev622020.app687577.Radio191993.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as a load, except the list is not saved here, since expandPlaylist
                // already asked the manager to save after expanding.
                boolean loadedCurrent = false;
                if (audioService != null) {
                    loadedCurrent = (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                }
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist loaded = Radio191993_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);

                    refreshList();
                    if (loadedCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The spinner is hidden even when no list came back.
                hideRefreshAction();
            }
            else if ("net.mivorio.dev622020.app687577.Radio191993.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("net.mivorio.dev622020.app687577.Radio191993.PlaylistManager.broadcast.ERROR".equals(action)) {
                String strStatus = intent.getStringExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.STATUS");
                if (strStatus != null) {
                    // valueOf throws for a name that is not a PlaylistStatus constant; only
                    // ERROR_EXPANDING changes anything, by stopping the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(strStatus);
                    switch (status) {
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
                // Do nothing
            }
            else if ("net.mivorio.dev622020.app687577.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Updates the display from service broadcasts, but returns at once while another screen's list
     * is the one playing.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlaybackActive()) {
                return;
            }

            if ("net.mivorio.dev622020.app687577.broadcast.STATE_CHANGED".equals(action)) {
                String strState = intent.getStringExtra("net.mivorio.dev622020.app687577.extra.STATE");
                intent.getIntExtra("net.mivorio.dev622020.app687577.extra.PLAYER_TYPE", 0);
                // The state extra must name a PlaybackState constant for valueOf to succeed.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(strState);
                switch (state) {
                    // Preparing shows the new title and the playing look at once, and resets the
                    // time to 0:00 with blinking stopped.
                    case Preparing:
                        if (audioService != null) {
                            String text = audioService.getNowPlayingText();
                            setTrackTitle(text);
                        }
                        updatePlayButtons(true);

                        if (blinker != null) {
                            if (currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    // Stopped resets bar and time, shows play, stops blinking, and blanks the
                    // title unless it already shows the no-track text.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayButtons(false);

                        if (blinker != null) {
                            if (currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // Playing restarts the progress loop through updateProgress and makes sure the
                    // time is steady and visible.
                    case Playing:
                        updateProgress();
                        updatePlayButtons(true);

                        if (blinker != null) {
                            if (currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;

                    // Paused shows play and starts blinking the time; the progress loop ends by
                    // itself because isPlaying() is false.
                    case Paused:
                        updatePlayButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    default:
                        break;
                }

                // Rows are redrawn after every state change so each row's play state matches.
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("net.mivorio.dev622020.app687577.broadcast.POSITION_CHANGED".equals(action)) {
                // A missing position extra reads as 0, shown as the formatted zero time.
                if (seekBar != null) {
                    int pos = intent.getIntExtra("net.mivorio.dev622020.app687577.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTime(formatTime(pos));
                }
                else {
                    int pos = intent.getIntExtra("net.mivorio.dev622020.app687577.extra.SEEK_POSITION", 0);
                    setCurrentTime(formatTime(pos));
                }
            }
            else if ("net.mivorio.dev622020.app687577.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("net.mivorio.dev622020.app687577.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no-track string; while the service is stopped, any new
                // text blanks the title unless it already shows no-track.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                }
                else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            }
            else if ("net.mivorio.dev622020.app687577.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("net.mivorio.dev622020.app687577.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a broadcast without one leaves the title
                // alone.
                String text = intent.getStringExtra("net.mivorio.dev622020.app687577.extra.ERROR_MESSAGE");
                if (text != null) {
                    setTrackTitle(text);
                }
            }
        }
    }
}
