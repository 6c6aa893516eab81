/*
 * Activity that lists one fixed set of radio tracks, plays them through a bound AudioService and
 * shows information for each track. At creation the playlist is either built from resource arrays
 * or requested from Radio192016_PlaylistManager, whose broadcasts end in setPlaylist; the service
 * takes that playlist only when it has none or already plays the same one. Player broadcasts and
 * buttons act only while isPlaylistActive holds. Choosing Track info stores the item and shows
 * dialog 3, whose preparation starts a lookup; the helpers then fill the trackInfo fields and show
 * dialog 2.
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
import android.content.res.AssetFileDescriptor;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.IOException;

/**
 * Radio192016's screen: its tracks, which Radio192016_PlaylistManager loads or expands and saves, played
 * through AudioService with the player controls, and each track's info dialog through its four helpers
 * Radio192016_ShoutcastCallback..$18.
 */
public class Radio192016 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Shared prefix of the intent actions and extras used with AudioService and with the playlist
     * manager.
     */
    private static final String PREFIX = "net.mivorio.dev622020.app687577.";
    /**
     * Action and broadcast prefix of Radio192016_PlaylistManager; onStart, the receiver and the
     * requests must all build the same strings from it.
     */
    private static final String MANAGER = PREFIX + "Radio192016.PlaylistManager.";
    private static final String MANAGER_EXTRA = PREFIX + "PlaylistManager.extra.";
    /**
     * File name sent with both the LOAD and the EXPAND requests, the latter with
     * SAVE_AFTER_EXPANDING set.
     */
    private static final String PLAYLIST_FILE = "Radio192016_playlist.json";
    /**
     * Path set on every expander that newExpander builds.
     */
    private static final String PLAYLIST_ID = "Radio192016/radio_playlist_687577_622020_192016";
    /**
     * Dialog ids, also used by the helper classes through these constants, so both sides change
     * together.
     */
    static final int TRACK_INFO_DIALOG = 2;
    static final int PROGRESS_DIALOG = 3;
    /**
     * Menu group of the Track info item; onContextItemSelected handles only this group and reads
     * the row position from the item id.
     */
    private static final int TRACK_INFO_GROUP = 6;

    private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();

    /**
     * Created along with the activity on the main thread, so runnables posted to it run there.
     */
    private final Handler handler = new Handler();
    private Playlist playlist;
    private PlaylistAdapter adapter;
    private AudioService audioService;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private SeekBar seekBar;
    private View playButton;
    private View pauseButton;
    private BroadcastReceiver receiver;
    /**
     * True from a successful bindService until onStop unbinds.
     */
    private boolean bound;

    /** The stream address whose status page last failed; it is not asked again. */
    volatile String lastBadHtml;
    /**
     * Read by onPrepareDialog for dialog 2; each helper and handleTrackInfoResult sets all six
     * before showing it, and a null or empty value hides that section.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True while dialog 2 is up; both its OK button and its cancel reset it.
     */
    boolean showingTrackInfo;
    /**
     * Scroll offset applied each time dialog 2 is prepared; showMusicNote sets it to 0.
     */
    private int trackInfoScrollY;
    /**
     * The running lookup, or null when there is none; onDestroy and cancelling dialog 3 cancel it.
     */
    private Cancellable trackInfoTask;
    /**
     * Item chosen from the context menu, read when dialog 3 is prepared.
     */
    private AudioItem trackInfoItem;
    /**
     * Created in onCreateDialog; onPrepareDialog and showSection look up their views in it.
     */
    private View trackInfoView;

    private final ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder must be a ServiceBinder whose serviceRef holds the AudioService.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            // A playlist that arrived before the connection is handed over now, but only when the
            // service holds none.
            if (playlist != null && audioService.getPlaylist() == null) {
                giveServicePlaylist();
            }
            updateControls();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Not called on unbindService, which is why onStop clears audioService as well.
            audioService = null;
        }
    };

    /** The playlist manager's answers and the player's state, text and position. */
    private class Radio192016Receiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Both answers leave the playlist in the manager's static slot, which is read back
            // here; a null found there changes nothing.
            if ((MANAGER + "broadcast.PLAYLIST_LOADED").equals(action)
                    || (MANAGER + "broadcast.PLAYLIST_EXPANDED").equals(action)) {
                Playlist loaded = Radio192016_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    setPlaylist(loaded);
                }
            } else if ((MANAGER + "broadcast.PLAYLIST_NOT_LOADED").equals(action)) {
                // No saved playlist could be used, so the tracks are expanded instead and the
                // answer arrives as PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if (!isPlaylistActive()) {
                // The remaining broadcasts come from the player; they are ignored while it is
                // unbound or plays another playlist.
                return;
            } else if ((PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED").equals(action)) {
                String text = intent.getStringExtra(PREFIX + "extra.NOW_PLAYING_TEXT");
                // Null or empty text shows the no_track string.
                trackTitleView.setText(text == null || text.length() == 0 ? getString(R.string.no_track) : text);
            } else if ((PREFIX + "broadcast.POSITION_CHANGED").equals(action)) {
                // A missing extra gives 0.
                showPosition(intent.getIntExtra(PREFIX + "extra.SEEK_POSITION", 0));
            } else if ((PREFIX + "broadcast.STATE_CHANGED").equals(action)
                    || (PREFIX + "broadcast.TRACK_CHANGED").equals(action)) {
                // Rows are redrawn because the state or the current track changed.
                updateControls();
                adapter.notifyDataSetChanged();
            } else if ((PREFIX + "broadcast.ERROR").equals(action)) {
                String message = intent.getStringExtra(PREFIX + "extra.ERROR_MESSAGE");
                // Without a message the title stays as it was.
                if (message != null) {
                    trackTitleView.setText(message);
                }
            }
        }
    }

    /** Shows the position once a second while playing. */
    private final Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            // Stops when the service is unbound or plays another playlist; it re-posts itself only
            // while playing, so it ends on its own once playback stops.
            if (audioService != null && isPlaylistActive()) {
                showPosition(audioService.getPosition());
                if (audioService.isPlaying()) {
                    handler.postDelayed(this, 1000);
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Radio192016_activity_title);
        // The player controls are inflated into the stub before their views are looked up; NO_ID
        // keeps the inflated layout's own id.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        stub.setLayoutResource(R.layout.radio_controls);
        stub.setInflatedId(View.NO_ID);
        stub.inflate();
        trackTitleView = (TextView) findViewById(R.id.track_title);
        currentTimeView = (TextView) findViewById(R.id.time_current);
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        playButton = findViewById(R.id.play);
        pauseButton = findViewById(R.id.pause);
        playButton.setOnClickListener(this);
        pauseButton.setOnClickListener(this);
        findViewById(R.id.stop).setOnClickListener(this);

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // This activity is both the click listener and the context-menu listener for the rows.
        adapter = new PlaylistAdapter(this, this, this, null, R.layout.audio_list_row_radio192016);
        recyclerView.setAdapter(adapter);

        // If the manager is already busy, nothing is started here; its broadcast later delivers
        // the playlist to the receiver registered in onStart.
        if (!Radio192016_PlaylistManager.isLoadingOrExpanding(this)) {
            if (Playlist.isExpandable(this, R.array.Radio192016_track_types, R.array.Radio192016_track_files)) {
                // A saved playlist is used for a day; after that, or without one, it is expanded again.
                Intent intent = new Intent(MANAGER + "action.LOAD", null, this, Radio192016_PlaylistManager.class);
                intent.putExtra(MANAGER_EXTRA + "FILENAME", PLAYLIST_FILE);
                // 24 * 60 * 60 * 1000 = 86,400,000 ms; the long literal makes the product, and the
                // extra, a long.
                intent.putExtra(MANAGER_EXTRA + "MAX_AGE_MILLISECS", 24L * 60 * 60 * 1000);
                startService(intent);
            } else {
                // Otherwise the playlist is built at once from the four resource arrays, without
                // the manager.
                setPlaylist(newExpander().withResources(this, R.array.Radio192016_track_files,
                        R.array.Radio192016_track_titles, R.array.Radio192016_track_descriptions,
                        R.array.Radio192016_track_types).build());
            }
        }
    }

    /**
     * Every playlist built from this shares the same path, the AUTOMATIC mode and this class as
     * its owner.
     */
    private Playlist.PlaylistExpander newExpander() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = PLAYLIST_ID;
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.ownerClassName = getClass().getName();
        return expander;
    }

    /** The manager expands the playlist links of the track arrays, saves the result and answers PLAYLIST_EXPANDED. */
    private void expandPlaylist() {
        // A playlist built without the track arrays is placed in the manager before the EXPAND
        // request goes out.
        Radio192016_PlaylistManager.setCurrentPlaylist(newExpander().build());
        Intent intent = new Intent(MANAGER + "action.EXPAND", null, this, Radio192016_PlaylistManager.class);
        intent.putExtra(MANAGER_EXTRA + "FILES_RES_ID", R.array.Radio192016_track_files);
        intent.putExtra(MANAGER_EXTRA + "TITLES_RES_ID", R.array.Radio192016_track_titles);
        intent.putExtra(MANAGER_EXTRA + "DESCRIPTIONS_RES_ID", R.array.Radio192016_track_descriptions);
        intent.putExtra(MANAGER_EXTRA + "TRACK_TYPES_RES_ID", R.array.Radio192016_track_types);
        intent.putExtra(MANAGER_EXTRA + "FILENAME", PLAYLIST_FILE);
        intent.putExtra(MANAGER_EXTRA + "SAVE_AFTER_EXPANDING", true);
        startService(intent);
    }

    /** Shows the tracks; the service takes them when it has none or plays this playlist. */
    private void setPlaylist(Playlist newPlaylist) {
        playlist = newPlaylist;
        // With no service the playlist is only shown, and onServiceConnected hands it over later;
        // a service holding another playlist keeps that one.
        if (audioService != null && (audioService.getPlaylist() == null
                || audioService.getPlaylist().isSamePlaylist(playlist))) {
            if (audioService.getPlaylist() != null) {
                // Keeps the service's place: if index 4 is playing, index 4 stays current in the
                // reloaded list.
                playlist.setCurrentIndex(audioService.getPlaylist().getCurrentIndex());
            }
            giveServicePlaylist();
        }
        adapter.setPlaylist(playlist);
    }

    private void giveServicePlaylist() {
        audioService.setPlaylist(playlist);
        // Player type 3 matches the PLAYER_TYPE extra that onStart sends.
        audioService.playerType = 3;
        audioService.setAutoPlay(false);
    }

    /**
     * A null service, a null playlist or a different service playlist each give false.
     */
    private boolean isPlaylistActive() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private void showPosition(int position) {
        // -1 means no position: the bar goes to 0 and the text shows time_zero. Any other negative
        // value also puts the bar at 0, but its text is still formatted.
        seekBar.setProgress(Math.max(position, 0));
        currentTimeView.setText(position == -1 ? getString(R.string.time_zero) : TimeFormatter.format(position));
    }

    private void updateControls() {
        // Exactly one of play and pause is visible at a time.
        boolean playing = isPlaylistActive() && audioService.isPlaying();
        playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        // Title and position are refreshed only when this playlist has a loaded track.
        if (isPlaylistActive() && audioService.hasTrack()) {
            trackTitleView.setText(audioService.getNowPlayingText());
            showPosition(audioService.getPosition());
        }
        // Removing first keeps at most one progressRunnable pending, however often this is called.
        handler.removeCallbacks(progressRunnable);
        if (playing) {
            handler.postDelayed(progressRunnable, 1000);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // BIND_AUTO_CREATE creates the service if needed; audioService is set later, in
        // onServiceConnected.
        Intent intent = new Intent(PREFIX + "audio.action.START", null, this, AudioService.class);
        intent.putExtra(PREFIX + "extra.PLAYER_TYPE", 3);
        bound = bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        IntentFilter filter = new IntentFilter();
        // Three manager answers and five player broadcasts, matching the receiver's branches.
        for (String action : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED" }) {
            filter.addAction(MANAGER + "broadcast." + action);
        }
        for (String action : new String[] { "STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED",
                "TRACK_CHANGED", "ERROR" }) {
            filter.addAction(PREFIX + "broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        receiver = new Radio192016Receiver();
        registerReceiver(receiver, filter);
    }

    @Override
    protected void onStop() {
        // Undoes what onStart set up (ticker, receiver and binding), so the next onStart can
        // register them again.
        handler.removeCallbacks(progressRunnable);
        unregisterReceiver(receiver);
        if (bound) {
            unbindService(audioConnection);
            bound = false;
        }
        // onServiceDisconnected is not called on unbind, so the reference is dropped here.
        audioService = null;
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // A lookup still running when the screen ends is cancelled.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
        }
        super.onDestroy();
    }

    @Override
    public void onTrackClick(int position) {
        // Invalid positions, and clicks made before the service connects, are ignored.
        if (audioService != null && playlist != null && playlist.isValidIndex(position)) {
            playlist.setCurrentIndex(position);
            // The service gets this playlist even if it was playing another, then is told to play
            // the clicked index.
            giveServicePlaylist();
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra(PREFIX + "extra.TRACK_INDEX", position);
            startService(intent);
        }
    }

    @Override
    public void onClick(View view) {
        // Buttons do nothing until the service is bound.
        if (audioService == null) {
            return;
        }
        int id = view.getId();
        String action = null;
        if (id == R.id.play) {
            action = audioService.getPlayAction();
        } else if (id == R.id.pause) {
            action = audioService.getPauseAction();
        } else if (id == R.id.stop) {
            action = audioService.getStopAction();
        } else if (id == R.id.next) {
            action = audioService.getNextAction();
        } else if (id == R.id.prev) {
            action = audioService.getPrevAction();
        }
        // Ids without a branch leave action null; commands are sent only for this playlist.
        if (action != null && isPlaylistActive()) {
            startService(new Intent(action, null, this, audioService.getClass()));
        }
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        AudioItem item = (playlist != null) ? playlist.getItem(position) : null;
        if (item != null) {
            menu.setHeaderTitle(item.title);
            // The item id carries the row position over to onContextItemSelected.
            menu.add(TRACK_INFO_GROUP, position, 0, R.string.audio_context_menu_track_info);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        if (menuItem.getGroupId() == TRACK_INFO_GROUP && playlist != null) {
            // If this is null, preparing dialog 3 reports a failure instead.
            trackInfoItem = playlist.getItem(menuItem.getItemId());
            // Preparing dialog 3 starts the lookup for the stored item.
            showDialog(PROGRESS_DIALOG);
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == TRACK_INFO_DIALOG) {
            // The inflated view is kept so that onPrepareDialog can fill it on each show.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    showingTrackInfo = false;
                }
            };
            return new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, okListener)
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    }).create();
        } else if (id == PROGRESS_DIALOG) {
            // An indeterminate spinner; cancelling it ends the lookup.
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                    }
                    turnOffWifiForStationInfoQuery();
                    // Removed rather than dismissed, so the next showDialog(3) creates it again.
                    removeDialog(PROGRESS_DIALOG);
                }
            });
            return progress;
        }
        return super.onCreateDialog(id);
    }

    /** Dialog 2 shows the fields the helpers filled; dialog 3 starts the lookup for trackInfoItem. */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Runs on every showDialog, so the fields set just before that call are the ones
        // displayed.
        if (id == TRACK_INFO_DIALOG) {
            ((TextView) trackInfoView.findViewById(R.id.title_text)).setText(trackInfoTitle);
            showSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
            showSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
            showSection(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
            showSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
            showSection(R.id.description_heading, R.id.description_line, R.id.description_text,
                    trackInfoDescription);
            // Applies trackInfoScrollY, which the helpers reset to 0.
            trackInfoView.findViewById(R.id.scrollview).scrollTo(0, trackInfoScrollY);
        } else if (id == PROGRESS_DIALOG) {
            // A local copy, because turnOffWifiForStationInfoQuery clears the field.
            AudioItem item = trackInfoItem;
            if (item == null) {
                // With no pending item, the failure runnable is posted; it removes this dialog and
                // shows a toast.
                handler.post(new Radio192016_TrackInfoFailedRunnable(this));
            } else if (item.source.isLiveStream()) {
                // Live streams query the stream's status unless the uri is null or equals
                // lastBadHtml, which the Shoutcast callback sets on error codes -3 and -1. Those
                // cases pass ShoutcastInfo.empty() at once.
                if (item.uri != null && !item.uri.equals(lastBadHtml)) {
                    ShoutcastInfoTask task = new ShoutcastInfoTask(new Radio192016_ShoutcastCallback(this, item));
                    trackInfoTask = task;
                    task.execute(item.uri);
                } else {
                    handleTrackInfoResult(item, ShoutcastInfo.empty());
                }
            } else {
                Radio192016_TrackInfoCallback listener = new Radio192016_TrackInfoCallback(this, item);
                // Asset tracks are opened from the app's assets; all other tracks are fetched by
                // uri.
                if (item.isAsset()) {
                    AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
                    trackInfoTask = task;
                    try {
                        String folder = playlist.folder;
                        // For example, folder "radio" and uri "a.mp3" open "radio/a.mp3"; a null
                        // or empty folder uses the uri alone.
                        String path = (folder != null && folder.length() > 0) ? folder + "/" + item.uri : item.uri;
                        task.execute( getAssets().openFd(path) );
                    } catch (IOException e) {
                        // The asset could not be opened, so the lookup ends and dialog 2 shows
                        // only the title and description.
                        turnOffWifiForStationInfoQuery();
                        handler.post(new Radio192016_ShowTrackInfoRunnable(this, item));
                    }
                } else {
                    RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
                    trackInfoTask = task;
                    task.execute(item.uri);
                }
            }
        }
    }

    /** A heading, its line and its text are shown only when the text is not empty. */
    private void showSection(int headingId, int lineId, int textId, String text) {
        // Null and empty text both hide the heading, the line and the text.
        int visibility = (text != null && text.length() > 0) ? View.VISIBLE : View.GONE;
        trackInfoView.findViewById(headingId).setVisibility(visibility);
        trackInfoView.findViewById(lineId).setVisibility(visibility);
        TextView textView = (TextView) trackInfoView.findViewById(textId);
        textView.setText(text);
        textView.setVisibility(visibility);
    }

    /** The stream's status (ShoutcastInfo.empty() for none) in place of the progress dialog. */
    void handleTrackInfoResult(final AudioItem item, final ShoutcastInfo info) {
        // Runs before the post, so the lookup counts as ended at once.
        turnOffWifiForStationInfoQuery();
        // The dialog changes are posted to the handler, so they run on the main thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                removeDialog(PROGRESS_DIALOG);
                // The platform line separator joins the title and status lines.
                String newLine = System.getProperty("line.separator");
                trackInfoTitle = item.title;
                trackInfoShoutcast = "";
                // Null, or the empty() instance, leaves the Shoutcast section blank and the title
                // as the item's.
                if (info != null && info != ShoutcastInfo.empty()) {
                    if (info.getSongTitle().length() > 0) {
                        // For example, item "Jazz" and song "Blue" give "Jazz", two line breaks,
                        // then "Blue".
                        trackInfoTitle += newLine + newLine + info.getSongTitle();
                    }
                    // Five lines: online or offline according to status, current and unique
                    // listeners, peak, max and bitrate.
                    trackInfoShoutcast = getString(info.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline) + newLine
                            + getString(R.string.metadata_current_listeners, info.currentListeners,
                                    info.uniqueListeners) + newLine
                            + getString(R.string.metadata_peak_listeners, info.peakListeners) + newLine
                            + getString(R.string.metadata_max_listeners, info.maxListeners) + newLine
                            + getString(R.string.metadata_bitrate, info.bitrate);
                }
                // This path has no artist, album or year, so those fields are cleared.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                showMusicNote();
                showingTrackInfo = true;
                showDialog(TRACK_INFO_DIALOG);
            }
        });
    }

    /** Ends the pending lookup (the track-info helpers call it once its result is in). */
    void turnOffWifiForStationInfoQuery() {
        // Called at every end of a lookup, so onDestroy and the cancel listener find no finished
        // task to cancel.
        trackInfoTask = null;
        trackInfoItem = null;
    }

    /** The dialog about to be shown starts at its top. */
    void showMusicNote() {
        // Read the next time dialog 2 is prepared.
        trackInfoScrollY = 0;
    }

    /** Nothing more to prepare before the dialog is shown. */
    void startTimerToHideTrackInfoDialog() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability is checked by the shared static helper with the key "material".
        return activityHelper.isReachable(this, "material");
    }
}
