/*
 * Runs a radio screen that lists a playlist in a RecyclerView and controls playback through a
 * bound AudioService. onCreate either builds the playlist synchronously from string-array
 * resources or asks the Radio192008_PlaylistManager service to load, expand or save it; that
 * service answers with broadcasts that PlaylistManagerReceiver turns into a new playlist, which is
 * then synced with the audio service and shown. onStart binds the audio service and registers
 * three receivers, and onStop undoes each of these steps, so broadcasts are only handled between
 * the two. Buttons, list clicks and the long-press context menu become intents to the audio or
 * cache services. Track info is fetched by async tasks behind two managed dialogs, and setting a
 * ringtone passes through a write-settings step and then a storage-permission step, carried across
 * screens by pendingRequestType and pendingRequestTrack.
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

public class Radio192008 extends MivorioActivity 
        implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean sEnabled = true;

    /**
     * Receives toolbar colors from the base class; a background of -1 leaves toolbarColor and the
     * controls background unchanged, while the text color is always forwarded, so -1 there makes
     * applyThemeColors resolve the color from the theme instead.
     */
    @Override
    protected void onToolbarSwatchReady(int colorBackground, int colorText) {
        if (colorBackground != -1) {
            toolbarColor = colorBackground;
            LinearLayout stopButtonContainer =
                    (LinearLayout) findViewById(R.id.music_controls);
            if (stopButtonContainer != null) {
                stopButtonContainer.setBackgroundColor(toolbarColor);
            }
        }
        
        applyThemeColors(colorText);
    }

    /**
     * One helper is shared by every instance because it is static; isParentReachable asks it with
     * the key "material" rather than computing reachability here.
     */
    private static MivorioActivity.ActivityHelper parentPolicy =
            new MivorioActivity.ActivityHelper();
    
    /**
     * Supplies the base class with the parent activity class names, read from a string-array
     * resource on each call rather than cached.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentPolicy.
                isReachable(this, "material");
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


    /**
     * -1 means not resolved yet; onCreate fills it once from ThemeColors, and the share paths use
     * it to look up the display name placed in the fallback share text.
     */
    int themeId = -1;

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * These fields hold the text shown in the track-info dialog; setTrackInfo fills them,
     * onPrepareDialog reads them, and they are written to and read back from the saved-state
     * bundle so the dialog can be rebuilt after the activity is recreated.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Non-null while a track-info lookup is in progress; it is saved as a parcelable so that,
     * after recreation, the restored progress dialog runs onPrepareDialog again and restarts the
     * lookup for the same item.
     */
    AudioItem pendingTrackInfoItem;

    /**
     * The running lookup, kept so that onDestroy and the progress dialog's cancel listener can
     * cancel it; loadTrackInfo and stopTrackInfoLookup set it back to null when a result arrives.
     */
    Cancellable trackInfoTask;

    // This field may be accessed by non-UI threads
    volatile String lastBadHtml;

    /**
     * Whether the playlist is loaded through the playlist manager service rather than built
     * directly from resources; it decides whether onRestart reloads and onStop saves.
     */
    private boolean playlistExpandable;
    /**
     * -1 in both fields means no request is pending; otherwise they carry the chosen context-menu
     * action and track position across the system settings screen and the permission dialogs until
     * the sound can be set.
     */
    private int pendingRequestType = -1;
    private int pendingRequestTrack = -1;

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000, far below Integer.MAX_VALUE of 2,147,483,647, so the int
     * multiplication cannot overflow; it is widened to long when passed as the max-age extra.
     */
    private static final int MILLISECS_PER_DAY = 24 * 60 * 60 * 1000;

    /**
     * Written to audioService.playerType every time this screen hands the service a playlist or a
     * command, and sent as the player-type extra when binding.
     */
    private static final int PLAYER_TYPE_PLAYLIST = 3;

    /**
     * Returns "radio_event", since lowercasing "Radio" gives "radio" before the suffix is
     * appended.
     */
    private static String buildEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio192008_activity_title);
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing the file name and
     * a maximum age in milliseconds; the answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED,
     * which PlaylistManagerReceiver only sees while it is registered between onStart and onStop.
     */
    private void startPlaylistLoad(long maxAge) {
        Intent intent = new Intent("net.mivorio.dev622020.app687577.Radio192008.PlaylistManager.action.LOAD", null,
                this, Radio192008_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.FILENAME", "Radio192008_playlist.json");
        intent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Radio192008_activity_title);

        // The controls container is a ViewStub at this point; it is pointed at the radio_controls
        // layout and inflated, and with NO_ID as the inflated id the inflated root keeps whatever
        // id its own layout gives it.
        ViewStub stopButtonContainer = (ViewStub) findViewById(R.id.music_controls);
        if (stopButtonContainer != null) {
            stopButtonContainer.setLayoutResource(R.layout.radio_controls);
            stopButtonContainer.setInflatedId(View.NO_ID);
            View inflated = stopButtonContainer.inflate();
            if (inflated == null) {
                stopButtonContainer.setVisibility(View.GONE);
            }
        }
        // Each button is looked up only if the field is still empty and then wired to this
        // activity, whose onClick dispatches on the view id.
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

        // The adapter is not attached here; refreshList attaches it once a playlist exists, either
        // later in this method or when the manager's broadcast arrives.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeId == -1) {
            themeId = ThemeColors.getThemeId(this);
        }
        
        // Set when the saved state shows a lookup was running or the info dialog was open; it
        // makes the playlist load request use a maximum age of 0 instead of one day.
        boolean trackInfoPending;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // Equivalent to pendingTrackInfoItem != null || showingTrackInfo.
            trackInfoPending = pendingTrackInfoItem != null ? true : showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // A restored status line is pushed into the title view at once, so the text survives
            // rotation without waiting for the service.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        // Cleared on every create, so the playTrack(0) branches in onServiceConnected and
        // refreshList only run if something sets it again during this instance.
        pendingTrackStart = false;

        // If the manager is idle, an expandable playlist is requested from the service and arrives
        // asynchronously, while a plain one is built here from the four resource arrays and shown
        // at once; if the manager is busy, its pending result will arrive by broadcast instead.
        if (!Radio192008_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable =
                    Playlist.isExpandable(this,
                            R.array.Radio192008_track_types,
                            R.array.Radio192008_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // For example, a fresh start with no dialog open sends a max age of 86,400,000 ms,
                // while a recreation with the info dialog open sends 0.
                startPlaylistLoad(!showingTrackInfo && !trackInfoPending ?
                        MILLISECS_PER_DAY : 0L);
            } else {
                // The expander is given the asset path and four parallel resource arrays; during
                // onCreate both playlist and audioService are still null, so getPlaylistMode
                // yields SEQUENTIAL here, and repeat always starts OFF.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio192008/radio_playlist_687577_622020_192008";
                expander = expander.withResources(
                        this,
                        R.array.Radio192008_track_files,
                        R.array.Radio192008_track_titles,
                        R.array.Radio192008_track_descriptions,
                        R.array.Radio192008_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = getClass().getName();
                playlist = expander.
                        build();
                refreshList();
            }
        } else {
            // After a recreation playlistExpandable was already restored from the bundle, so it is
            // only recomputed on a fresh create; needRefreshAction mirrors it so the refresh menu
            // item stays in the menu.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable =
                        Playlist.isExpandable(this,
                                R.array.Radio192008_track_types,
                                R.array.Radio192008_track_files);
            }
            // If the manager is already expanding, the refresh action is shown now, or deferred
            // through progressWhenReady until the menu exists.
            if (Radio192008_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Turn on volume control for this activity
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        // The current display rotation is recorded in lastRotation; a null display leaves it at
        // -1.
        WindowManager wm =
                (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        
        // Passing -1 makes applyThemeColors take the tint color from the theme attribute rather
        // than from a toolbar swatch.
        applyThemeColors(-1);
    }

    /**
     * With -1 the color comes from the toolbar_theme attribute, and if that attribute is unset
     * (resolves to 0) themeColor keeps its previous value, initially 0xDFFFFFFF; toolbarTextColor
     * starts as themeColor and is replaced by the theme's accent color when a theme exists. Views
     * are looked up on each call, so the method works before and after the controls stub is
     * inflated.
     */
    private void applyThemeColors(int colorFromAttribute) {
        if (colorFromAttribute == -1) {
            int themeResId = ThemeUtils.resolveAttr(this,
                    R.attr.toolbar_theme);
            if (themeResId != 0) {
                themeColor = ThemeUtils.getColor(ThemeUtils.getThemeStyle(this, themeResId));
            }
        } else {
            themeColor = colorFromAttribute;
        }

        toolbarTextColor = themeColor;

        int themeResId = ThemeUtils.resolveAttr(this,
                R.attr.toolbar_theme);
        if (themeResId != 0) {
            toolbarTextColor = ThemeUtils.getAccentColor(ThemeUtils.getThemeStyle(this, themeResId), themeColor);
        }

        // SRC_IN keeps each icon's alpha shape but replaces its pixels with themeColor; the local
        // variable shadows the playButton field, so the field is neither read nor changed here.
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(themeColor);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(themeColor);
        }
        ImageView stopButton =  (ImageView) findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }


    /**
     * Only expandable playlists are touched: EXPANDED triggers a fresh expansion and SAVED
     * triggers a reload with a one-day max age, while any other status leaves things as they are.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status =
                    Radio192008_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(MILLISECS_PER_DAY);
            }
        }
    }
    
    /**
     * Overrides without calling super, so the base class's handling of this callback does not run
     * for this screen.
     */
    @Override
	protected void onUserLeaveHint() {
    }

    /**
     * On return from the system write-settings screen, a granted permission lets the pending
     * ringtone request continue to the storage-permission step, and a refusal drops it; every
     * result is still passed to super afterwards.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_PERMISSION_SYSTEM_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestType != -1 && pendingRequestTrack != -1) {
                    requestStoragePermission(pendingRequestType, pendingRequestTrack);
                }
            } else {
                pendingRequestType = -1;
                pendingRequestTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Cancels any lookup in progress and drops the service reference so callbacks that arrive
     * later find nothing to act on.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
    }

    /**
     * The share item is pinned as an always-visible action with an icon while shareMenuVisible is
     * true, and removed otherwise; the refresh item is kept only when needRefreshAction is set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        boolean handled;
        if (shareMenuVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            // Keeping the item reference lets showRefreshAction expand it later; a show requested
            // before the menu existed is carried by progressWhenReady and replayed now.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Delegates to a base-class overload with the already-filled menu, and its result becomes
        // this method's return value.
        handled = super.onCreateOptionsMenu(inflater, menu, false);
        return handled;
    }

    /**
     * Null while the menu has not been created or the refresh item was removed; showRefreshAction
     * and hideRefreshAction check it before touching the item.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers that the refresh action was asked to show before the menu existed, so
     * onCreateOptionsMenu can show it then.
     */
    private boolean progressWhenReady;
    private boolean needRefreshAction;

    /**
     * Expands the refresh item's action view when it exists; otherwise it only sets the flag, and
     * the expansion happens when the menu is built.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * Clears the deferred flag in both branches, so a show requested before the menu existed is
     * not replayed after a hide.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean handled = super.onPrepareOptionsMenu(menu);
        return handled;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int id = item.getItemId();
        switch (id) {
            case R.id.share:
                // The share text comes from the service's current track when it has one: the
                // now-playing text inside listening_to, unless it is empty or equals the no_track
                // string, followed by a space and the item's uri when that is shareable. For
                // example, title T and shareable uri U give listening_to(T), a space, then U.
                String shareSubject = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        shareSubject = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasShareableUri()) {
                        if (shareSubject.length() > 0) {
                            shareSubject += " ";
                        }
                        shareSubject += audioItem.uri;
                    }
                } else {
                    // With no service track, the playlist's current item is formatted by
                    // buildNowPlayingTitle; an index of -1 means no current item and leaves the
                    // subject empty for the fallback below.
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        shareSubject = buildNowPlayingTitle(audioItem);
                    }
                }
                // When nothing produced text, the theme's display name is shared instead, inside
                // the same listening_to format.
                if (shareSubject.length() == 0) {
                    String defaultTitle =
                            ThemeColors.getDisplayName(this, themeId);
                    shareSubject =
                            getString(R.string.listening_to, defaultTitle);
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareSubject);
                startActivity(intent);
                handled = true;
                break;
            // Sends the service's stop action; the item counts as handled even when no service is
            // bound and nothing is sent.
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                }
                handled = true;
                break;
            // Saves the list position and playback state before re-expanding, so the list can
            // scroll back once the expanded playlist arrives.
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                buildEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // The shuffle items leave handled false, so after setting the mode the item is also
            // passed to super.
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            // The repeat items count as handled only when a playlist exists; otherwise they fall
            // through to super.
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
            // Always shows the no_current_track toast, whatever the playlist state.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Sets the mode on the local playlist and on the service's playlist, which may be the same
     * object, then stores its enum name under PLAYLIST_MODE with a synchronous commit; the toast
     * appears only for a non-empty message, so menu items passing null stay silent while the
     * shuffle button announces the change.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist currentPlaylist;
        if (audioService != null) {
            currentPlaylist = audioService.getPlaylist();
        } else {
            currentPlaylist = null;
        }
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences prefs =
                getSharedPreferences("net.mivorio.dev622020.app687577.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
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
     * The mode is taken from the local playlist first, then from the service, and falls back to
     * SEQUENTIAL when neither exists.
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
     * Applies the repeat mode to the service and to the local playlist, then stores its enum name
     * under REPEAT_MODE in the same preferences file as the shuffle mode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs =
                getSharedPreferences("net.mivorio.dev622020.app687577.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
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
     * Builds a playlist shell with the path, modes and owner, stores it as the manager's current
     * playlist before sending EXPAND, and passes the four resource arrays by id in the intent.
     * Because SAVE_AFTER_EXPANDING is set, the manager also saves the result; the spinner stays up
     * until PLAYLIST_EXPANDED, an ERROR_EXPANDING broadcast, or onStop hides it.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("net.mivorio.dev622020.app687577.Radio192008.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio192008_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio192008/radio_playlist_687577_622020_192008";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio192008_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio192008_track_files);
        expandIntent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio192008_track_titles);
        expandIntent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio192008_track_descriptions);
        expandIntent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio192008_track_types);
        expandIntent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.FILENAME",
                "Radio192008_playlist.json");
        expandIntent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        showRefreshAction();
    }

    /**
     * The save request carries only the file name, so the playlist itself is placed in the
     * manager's static slot before the intent is sent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("net.mivorio.dev622020.app687577.Radio192008.PlaylistManager.action.SAVE", null,
                this, Radio192008_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.FILENAME",
                "Radio192008_playlist.json");
        Radio192008_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stores the first fully visible row under listIndex, with NO_POSITION (an empty list, or no
     * row fully visible) becoming 0; refreshList reads it back to restore the scroll, and the
     * playback state name and current index are written only when a playlist exists.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == RecyclerView.NO_POSITION) {
                firstVisibleItem = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItem);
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
     * The menu item id carries the track position and the group id carries the action, matching
     * how onCreateTrackContextMenu builds the menu; an id of -1 goes straight to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;
        int position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {
                // Each sound type needs its allowed flag; if the app can already write system
                // settings it goes to the storage-permission step, otherwise it first asks for
                // write-settings access, and both paths record the type and position.
                case CONTENT_RINGTONE:
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermission(
                                    CONTENT_RINGTONE, position);
                        } else {
                            requestWriteSettingsPermission(
                                    CONTENT_RINGTONE, position);
                        }
                    }
                    break;
                case CONTENT_NOTIFICATION:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermission(
                                    CONTENT_NOTIFICATION, position);
                        } else {
                            requestWriteSettingsPermission(
                                    CONTENT_NOTIFICATION, position);
                        }
                    }
                    break;
                case CONTENT_ALARM:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermission(
                                    CONTENT_ALARM, position);
                        } else {
                            requestWriteSettingsPermission(
                                    CONTENT_ALARM, position);
                        }
                    }
                    break;
                // Shares buildNowPlayingTitle for the chosen row; a missing playlist or item
                // produces an error toast and no intent.
                case CONTENT_SHARE:
                    if (shareAllowed) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem itemToShare = playlist.getItem(position);
                            if (itemToShare != null) {
                                String title = buildNowPlayingTitle(itemToShare);
                                if (title.length() == 0) {
                                    String defaultTitle = ThemeColors.getDisplayName(this, themeId);
                                    title = getString(R.string.listening_to, defaultTitle);
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, title);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                // Play and resume both start the chosen row through playTrack.
                case CONTENT_PLAY:
                    playTrack(position);
                    buildEventName();
                    getActivityTitleForAnalytics();
                    break;
                case CONTENT_RESUME:
                    playTrack(position);
                    buildEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pauses only if the chosen row is the current track of the playlist the service
                // is playing; autoplay is turned off before the pause action is sent.
                case CONTENT_PAUSE:
                    if (audioService != null && playlist != null) {
                        boolean itemIsPlaying = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position);
                        if (itemIsPlaying) {
                            audioService.playerType = PLAYER_TYPE_PLAYLIST;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getPauseAction(),
                                    null, this, audioService.getClass()));
                        }
                    }
                    break;
                case CONTENT_STOP:
                    if (audioService != null && playlist != null) {
                        boolean itemIsPlaying = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position);
                        if (itemIsPlaying) {
                            audioService.playerType = PLAYER_TYPE_PLAYLIST;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass()));
                        }
                    }
                    break;
                // For the service's current row, the playback position is reset and the cached
                // progress set to 0; for any other row only the cached progress is cleared, and
                // only when the cache service is bound. The list is redrawn only if something
                // changed.
                case CONTENT_RESTART:
                    if (audioService != null && playlist != null) {
                        boolean playlistChanged = false;
                        boolean itemIsInPlaylist = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position);
                        if (itemIsInPlaylist) {
                            audioService.playerType = PLAYER_TYPE_PLAYLIST;
                            audioService.setAutoPlay(false);
                            audioService.resetPosition();
                            if (audioCacheService != null) {
                                String fromUri = playlist.getUri(position);
                                audioCacheService.setProgress(fromUri, 0);
                            }
                            playlistChanged = true;
                        } else {
                            if (audioCacheService != null) {
                                String fromUri = playlist.getUri(position);
                                audioCacheService.setProgress(fromUri, 0);
                                playlistChanged = true;
                            }
                        }
                        if (playlistChanged) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Only downloadable items that are not live streams are fetched, directly through
                // the bound cache service or, when it is not bound, by starting it with a DOWNLOAD
                // intent; autoplay is false here and true in the download-and-play case below.
                case CONTENT_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem itemToDownload = playlist.getItem(position);
                        if (itemToDownload != null) {
                            if (itemToDownload.isDownloadable() && !itemToDownload.source.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(itemToDownload.uri, false, false);
                                } else {
                                    Intent intent = new Intent("net.mivorio.dev622020.app687577.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("net.mivorio.dev622020.app687577.extra.FROM_URI", itemToDownload.uri);
                                    intent.putExtra("net.mivorio.dev622020.app687577.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;
                case CONTENT_DOWNLOAD_PLAY:
                    if (playlist != null) {
                        AudioItem itemToDownload = playlist.getItem(position);
                        if (itemToDownload != null) {
                            if (itemToDownload.isDownloadable() && !itemToDownload.source.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(itemToDownload.uri, false, true);
                                } else {
                                    Intent intent = new Intent("net.mivorio.dev622020.app687577.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("net.mivorio.dev622020.app687577.extra.FROM_URI", itemToDownload.uri);
                                    intent.putExtra("net.mivorio.dev622020.app687577.extra.AUTOPLAY", true);
                                    startService(intent);
                                }
                                buildEventName();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }
                    break;
                // Cancelling needs the bound cache service; without it the selection does nothing.
                case CONTENT_DOWNLOAD_CANCEL:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem itemToCancel = playlist.getItem(position);
                        if (itemToCancel != null) {
                            audioCacheService.cancelDownload(itemToCancel.uri);
                        }
                    }
                    break;
                // Deleting goes through the bound cache service, or through a DELETE intent when
                // the service is not bound.
                case CONTENT_DOWNLOAD_DELETE:
                    if (playlist != null) {
                        AudioItem itemToDelete = playlist.getItem(position);
                        if (itemToDelete != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(itemToDelete.uri);
                            } else {
                                Intent intent = new Intent("net.mivorio.dev622020.app687577.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("net.mivorio.dev622020.app687577.extra.FROM_URI", itemToDelete.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Records the item and opens the progress dialog; onPrepareDialog for that dialog
                // is what starts the actual lookup.
                case CONTENT_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(position);
                        if (trackItem != null) {
                            trackItem.source.isLiveStream();
                            pendingTrackInfoItem = trackItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Saves the scroll position and playback state on every pause, and clears retainingInstance,
     * which onRetainCustomNonConfigurationInstance sets back to true.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistState();
        retainingInstance = false;
    }

    /**
     * A titled item becomes the title, followed by the non-empty ones among artist, album and year
     * in parentheses, then a space and the uri when it is shareable; an untitled item uses its
     * uri. For example, title T with artist A and year Y but no album gives "T (A, Y)". Every
     * result, even an empty one for a null item, is wrapped in listening_to.
     */
    private String buildNowPlayingTitle(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            String title = item.title;
            if (title == null || title.length() <= 0) {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    nowPlaying = item.uri;
                }
            } else {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                nowPlaying = title;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = nowPlaying + " (";
                    if (hasArtist) {
                        details += artist;
                        if (hasAlbum) {
                            details += ", " + album;
                        }
                        if (hasYear) {
                            details += ", " + year;
                        }
                    } else if (hasAlbum) {
                        details += album;
                        if (hasYear) {
                            details += ", " + year;
                        }
                    } else if (hasYear) {
                        details += year;
                    }
                    nowPlaying = details + ")";
                }
                if (item.hasShareableUri()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += item.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Sets retainingInstance just before the base class builds the retained object during a
     * configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The keys match those read in onCreate; the scroll offset is captured from the live dialog
     * only while it is showing, otherwise TrackInfoScrollY is not written and the restore falls
     * back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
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
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Does nothing unless the service is playing this screen's playlist; a null titleView (cleared
     * by playTrack and onStop) forces the title to be refreshed, and a position of -1 shows
     * "0:00".
     */
    private void updateProgress() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (titleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }
                // setTimeText has just looked up timeView, and any earlier progress post is
                // removed before a new one is queued, so at most one one-second update is pending.
                if (audioService.isPlaying() && timeView != null) {
                    timeView.removeCallbacks(progressUpdater);
                    timeView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayControls(audioService.isPlaying());
        }
    }

    /**
     * The pause button shows only while the service is playing this playlist and the play button
     * is its exact opposite, so exactly one of the two is visible when both views exist.
     */
    private void updatePlayControls(boolean playing) {
		boolean showPauseButton = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPauseButton) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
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
     * Binds with the service's START action and the playlist player type; serviceBinding stops a
     * second bind before onServiceConnected fires, and each receiver is registered only when its
     * field is null, which onStop restores.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerMode = PodcastPreferences.getDefaultPlayMode(this);
        
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("net.mivorio.dev622020.app687577.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("net.mivorio.dev622020.app687577.extra.PLAYER_TYPE", PLAYER_TYPE_PLAYLIST);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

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

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev622020.app687577.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("net.mivorio.dev622020.app687577.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "net.mivorio.dev622020.app687577.Radio192008.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction(
                    "net.mivorio.dev622020.app687577.Radio192008.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction(
                    "net.mivorio.dev622020.app687577.Radio192008.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction(
                    "net.mivorio.dev622020.app687577.Radio192008.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("net.mivorio.dev622020.app687577.Radio192008.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Usually a no-op on first start because the service is not connected yet;
        // onServiceConnected calls updateProgress again once it is.
        updateProgress();
    }

    /**
     * Each run flips the time text's visibility; blinkVisible starts false, so the first tick
     * hides the text and the next shows it.
     */
    private RepeatingTask blink = new RepeatingTask(new Runnable() {
        @Override
        public final void run() {
            if (timeView != null) {
                if (blinkVisible) {
                    timeView.setVisibility(View.VISIBLE);
                } else {
                    timeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Stops the blink and forces the time text visible so it is not left hidden halfway through a
     * blink; nothing happens while timeView is still null.
     */
    private void stopBlinking() {
        if (blink != null && timeView != null) {
            blink.stop();
            timeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (blink != null) {
            blink.start();
        }
    }

    /**
     * Zeroes the seek bar, if the layout has one, and resets the time text to "0:00".
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding it.
        if (playlistExpandable && !Radio192008_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheCheckTask != null) {
            cacheCheckTask.cancel(true);
            cacheCheckTask = null;
        }

        // Unbinding also covers a bind still in progress; both flags are cleared so the next
        // onStart binds again.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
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

        // The cached title and seek bar views are dropped so they are looked up again after
        // restart, and the spinner, blink and progress posts are all stopped with the time text
        // left visible.
        titleView = null;
        seekBar = null;
        hideRefreshAction();
        if (blink != null) {
            blink.stop();
        }
        if (timeView != null) {
            timeView.removeCallbacks(progressUpdater);
            timeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Created on the thread that constructs the activity, the main thread, so runnables posted
     * from lookup callbacks run on the UI thread.
     */
    private final Handler handler = new Handler();

    private int lastRotation = -1;

    /**
     * Polls the service once a second, writing the position to the seek bar when there is one and
     * otherwise only to the time text; it stops rescheduling itself as soon as the service reports
     * it is not playing.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeView.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * statusText is updated even when the view cannot be found, so onSaveInstanceState still saves
     * the latest text.
     */
    private void setTrackTitle(String status) {
        statusText = status;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(status);
        }
    }

    private void setTimeText(String position) {
        if (timeView == null) {
            timeView = (TextView) findViewById(R.id.time_current);
        }
        if (timeView != null) {
            timeView.setText(position);
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1) for a row that is being removed,
     * are ignored.
     */
    @Override
    public final void onTrackClick(int position) {
        if (position >= 0) {
            playTrack(position);
            buildEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Every entry uses the row position as its item id and the action as its group id, which is
     * what onContextItemSelected decodes; the ringtone entry also requires the device to have
     * telephony.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CONTENT_TRACK_INFO, position, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(CONTENT_RINGTONE, position, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(CONTENT_NOTIFICATION, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(CONTENT_ALARM, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(CONTENT_SHARE, position, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * True for any non-null uri that differs from lastBadHtml, so while lastBadHtml is null every
     * non-null uri counts as new; a live stream whose uri matches skips the network lookup and
     * shows empty stream info.
     */
    private boolean isNewBadHtml(String uri) {
        return (uri != null && !uri.equals(lastBadHtml));
    }

    /**
     * Checks that the cache service is bound and that a file exists at the path it maps the uri
     * to; CacheCheckTask calls it from its background thread.
     */
    private boolean isCachedFileAvailable(String uri) {
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getPath(uri)).exists();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            // The info dialog is created once and its view kept in trackInfoView so
            // onPrepareDialog can fill it each time it is shown; both OK and cancel clear
            // showingTrackInfo so a later save does not reopen it.
            case DIALOG_TRACK_INFO:
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                // Cancelling the progress dialog cancels the lookup and removes the dialog so the
                // next request builds a fresh one, but only while a task is recorded.
                ProgressDialog dlg = new ProgressDialog(this);
                dialog = dlg;
                dlg.setMessage(getString(R.string.getting_track_info));
                dlg.setIndeterminate(true);
                dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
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
    
    private View trackInfoView;

    /**
     * Dialog ids passed to showDialog and removeDialog; the two values differ so onCreateDialog
     * and onPrepareDialog can tell the dialogs apart.
     */
    static final int DIALOG_GETTING_TRACK_INFO = 3;
    static final int DIALOG_TRACK_INFO = 2;

    /**
     * For the info dialog, each of the artist, album, year, stream and description rows (heading,
     * divider and text) is shown only when its value is non-empty and hidden with GONE otherwise,
     * and a missing title shows the track_has_no_title text. For the progress dialog, it starts
     * the lookup that fits the item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView;
                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)
                        trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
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
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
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
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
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
                TextView shoutcastText = (TextView)
                        trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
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
                View desciptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View desciptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView desciptionText = (TextView)
                        trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (desciptionHeading != null) {
                        desciptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (desciptionLine != null) {
                        desciptionLine.setVisibility(View.VISIBLE);
                    }
                    if (desciptionText != null) {
                        desciptionText.setText(trackInfoDescription);
                        desciptionText.setVisibility(View.VISIBLE);
                        // The saved offset is applied in a posted runnable so it runs after the
                        // new description has been laid out; it is only restored when a
                        // description is present.
                        final ScrollView scrollView = (ScrollView)
                                trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (desciptionHeading != null) {
                        desciptionHeading.setVisibility(View.GONE);
                    }
                    if (desciptionLine != null) {
                        desciptionLine.setVisibility(View.GONE);
                    }
                    if (desciptionText != null) {
                        desciptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Live streams use the Shoutcast task on the item uri, assets use a file descriptor
            // from the asset manager, and other items use the remote task; with no pending item a
            // failure runnable is posted instead.
            final AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                boolean gettingShoutcast = item.source.isLiveStream();
                if (gettingShoutcast) {
                    if (isNewBadHtml(item.uri)) {
                        pendingTrackInfoItem = item;
                        Radio192008_ShoutcastCallback listener = new Radio192008_ShoutcastCallback(this, item);
                        ShoutcastInfoTask task = new ShoutcastInfoTask(listener);
                        trackInfoTask = task;
                        task.execute( item.uri );
                    } else {
                        loadTrackInfo(item, ShoutcastInfo.empty());
                    }
                } else {
                    pendingTrackInfoItem = item;
                    Radio192008_TrackInfoReceiver listener = new Radio192008_TrackInfoReceiver(this, item);
                    if (item.isAsset()) {
                        AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
                        trackInfoTask = task;
                        try {
                            String uri = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // A non-empty playlist folder is prefixed, so folder f and uri a.mp3
                            // open "f/a.mp3".
                            if (folder != null && !"".equals(folder)) {
                                uri = folder + "/" + uri;
                            }
                            task.execute( getAssets().openFd(uri) );
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Radio192008_ShowTrackInfoRunnable(this, item));
                            }
                        }
                    } else {
                        RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
                        trackInfoTask = task;
                        task.execute( item.uri );
                    }
                }
            } else {
                if (handler != null) {
                    handler.post(new TrackInfoFailureRunnable(this));
                }
            }
        }
    }

    /**
     * Clears the pending lookup on the calling thread at once, then on the main thread swaps the
     * progress dialog for the info dialog. The fields and showingTrackInfo must be set before
     * showDialog, because onPrepareDialog reads them to fill the view, and the scroll offset is
     * reset so new info opens at the top.
     */
    void loadTrackInfo(final AudioItem item,
            final ShoutcastInfo info) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /** Ends the pending lookup; the track-info helpers call it when their result is in. */
    void stopTrackInfoLookup() {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
    }

    /** A new track's info is shown from the top. */
    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /** Called by the helpers before the info dialog opens; this screen has nothing else to prepare. */
    void prepareTrackInfoDialog() {
    }

    /**
     * Stream info is compared with ShoutcastInfo.empty() by identity; with a song title S the
     * dialog title becomes the item title, two line separators, then S. The stream row reads
     * online when status is non-zero, followed by listener counts and bitrate on separate lines,
     * and artist, album and year are always cleared, so their rows are hidden.
     */
    private void setTrackInfo(AudioItem item, ShoutcastInfo info) {
        if (info != null && info != ShoutcastInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0) {
                trackInfoTitle =
                        item.title + lineSeparator + lineSeparator + info.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            String stream = (info.status != 0) ? getString(R.string.metadata_status_online) :
                getString(R.string.metadata_status_offline);
            trackInfoShoutcast = stream + lineSeparator +
                getString(R.string.metadata_current_listeners, info.currentListeners,
                            info.uniqueListeners) +
                lineSeparator +
                getString(R.string.metadata_peak_listeners, info.peakListeners) +
                lineSeparator +
                getString(R.string.metadata_max_listeners, info.maxListeners) +
                lineSeparator +
                getString(R.string.metadata_bitrate, info.bitrate);
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * If the service already holds a playlist that is not equal to the screen's current one and is
     * not the same playlist as the new one, the method returns without handing anything over.
     * Otherwise it carries over the service's current track and playback state before giving the
     * new playlist to the service.
     */
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.equals((Object) playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's own index is kept if it still points at the service's current
                    // item; otherwise the item is looked up in the new playlist, first by full
                    // match and then by uri, and -1 leaves the new playlist's index untouched.
                    int currentTrackIndex = servicePlaylist.getCurrentIndex();
                    if (currentTrackIndex == -1 || !AudioItem.areSame(
                            servicePlaylist.getItem(currentTrackIndex), audioService.getCurrentItem())) {
                        AudioItem serviceTrackItem = audioService.getCurrentItem();
                        if (serviceTrackItem != null) {
                            currentTrackIndex = newPlaylist.indexOf(serviceTrackItem);
                            if (currentTrackIndex == -1) {
                                // Fall back to matching on just the uri
                                currentTrackIndex = newPlaylist.indexOfUri(serviceTrackItem.uri);
                            }
                        } else {
                            currentTrackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentTrackIndex)) {
                        newPlaylist.setCurrentIndex(currentTrackIndex);
                    }
                }
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = PLAYER_TYPE_PLAYLIST;
        }
    }

    /**
     * The playlist index is set first, but nothing is sent unless the adapter yields an item for
     * that position and a service exists; titleView is cleared so the next progress update
     * refreshes the title.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = PLAYER_TYPE_PLAYLIST;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("net.mivorio.dev622020.app687577.extra.TRACK_INDEX", position);
            startService(intent);
            titleView = null;
            // If the service is not bound yet, the same play intent is also used to bind, and
            // onServiceConnected then refreshes the display; otherwise the display is refreshed
            // now.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateProgress();
            }
        }
    }

    /**
     * Ignores every broadcast unless the service is playing this screen's playlist. A missing or
     * unknown state name makes PlaybackState.valueOf throw. Preparing and Playing show the pause
     * button, Stopped resets progress and blanks the title unless it already shows no_track, and
     * Paused makes the time text blink.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingThisPlaylist()) {
                if ("net.mivorio.dev622020.app687577.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("net.mivorio.dev622020.app687577.extra.STATE");
                    intent.getIntExtra("net.mivorio.dev622020.app687577.extra.PLAYER_TYPE", 0);
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    switch (state) {
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayControls(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeText("0:00");
                            break;
                        case Stopped:
                            resetProgress();
                            updatePlayControls(false);
                            stopBlinking();
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        case Playing:
                            updateProgress();
                            updatePlayControls(true);
                            stopBlinking();
                            break;
                        case Paused:
                            updatePlayControls(false);
                            startBlinking();
                            break;
                        default:
                            break;
                    }
                    // Every state change redraws the list so the rows can reflect the new state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("net.mivorio.dev622020.app687577.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // The seek position extra defaults to 0 when it is missing, which shows as
                        // a reset position.
                        int position = intent.getIntExtra("net.mivorio.dev622020.app687577.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        int position = intent.getIntExtra("net.mivorio.dev622020.app687577.extra.SEEK_POSITION", 0);
                        setTimeText(TimeFormatter.format(position));
                    }
                } else if ("net.mivorio.dev622020.app687577.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // An empty text becomes the no_track string; while the service is stopped, new
                    // text is replaced by a blank unless the current title is no_track. For
                    // example, a stopped service showing "Song" gets "".
                    String status = intent.getStringExtra("net.mivorio.dev622020.app687577.extra.NOW_PLAYING_TEXT");
                    if (status == null || status.length() == 0) {
                        status = getString(R.string.no_track);
                    } else {
                        if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                status = "";
                            }
                        }
                    }
                    setTrackTitle(status);
                } else if ("net.mivorio.dev622020.app687577.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("net.mivorio.dev622020.app687577.broadcast.ERROR".equals(action)) {
                    // A service error message replaces the title line; a missing message leaves
                    // the title as it is.
                    String error = intent.getStringExtra("net.mivorio.dev622020.app687577.extra.ERROR_MESSAGE");
                    if (error != null) {
                        setTrackTitle(error);
                    }
                }
            }
        }
    }

    /**
     * updateService is false when there is no service or when the service holds a playlist other
     * than the current one, so a loaded playlist is not forced onto a service playing something
     * else.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean updateService = true;
            String action = intent.getAction();
            if ("net.mivorio.dev622020.app687577.Radio192008.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    updateService = false;
                }
                // A loaded playlist keeps the repeat mode of the old one, and its shuffle mode comes
                // from getPlaylistMode rather than from the saved file.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                // The shuffle mode is read before playlist is replaced, so it comes from the old
                // playlist, or from the service when there was none.
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio192008_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshList();
                    // The freshly loaded playlist, with the repeat and shuffle modes applied, is
                    // written back to the manager's file at once.
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_PLAYLIST;
                    }
                    updateProgress();
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("net.mivorio.dev622020.app687577.Radio192008.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // A playlist that could not be loaded from file is rebuilt by expansion instead.
                expandPlaylist();
            } else if ("net.mivorio.dev622020.app687577.Radio192008.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same hand-over as the loaded case, without a save here, since expansion was
                // requested with SAVE_AFTER_EXPANDING; the spinner is hidden even if the manager
                // had no playlist to return.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist expandedPlaylist = Radio192008_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshList();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_PLAYLIST;
                    }
                }
                hideRefreshAction();
            } else if (!"net.mivorio.dev622020.app687577.Radio192008.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "net.mivorio.dev622020.app687577.Radio192008.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only an ERROR broadcast with the ERROR_EXPANDING status has an effect, hiding
                // the spinner; other statuses and PLAYLIST_SAVED are ignored, and an unknown
                // status name makes valueOf throw.
                String statusName = intent.getStringExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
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

    /**
     * On connection the service is taken from the binder, the display refreshed, and the blink
     * started if this playlist is paused. A non-empty service playlist that matches replaces the
     * local object, so the screen and the service share one index and state; an empty or missing
     * one is replaced by the local playlist; a different non-empty one is left alone.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updateProgress();
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = PLAYER_TYPE_PLAYLIST;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE_PLAYLIST;
                    audioService.setAutoPlay(false);
                }
                if (pendingTrackStart) {
                    playTrack(0);
                    pendingTrackStart = false;
                }
            }
        }

        // Only the bound flag is cleared; audioService keeps its reference until onDestroy.
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * When connected, it stores the cache service and queues this screen's cache file name with
     * it; on disconnect the bound flag and cacheLoader are cleared.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.queueFile("Radio192008_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheLoader = null;
        }
    };

    /**
     * Write-settings access needs a runtime check only from API 23; on older versions it is
     * treated as granted.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Stores the request, then explains why access is needed; OK opens the system write-settings
     * page for this package with a result code that onActivityResult matches, and cancel or
     * dismissal drops the request.
     */
    private void requestWriteSettingsPermission(final int type, int position) {
        pendingRequestType = type;
        pendingRequestTrack = position;
        String message = getString(R.string.write_settings_permission_request);
        showPermissionRationale(message,
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:net.mivorio.dev622020.app687577"));
                                startActivityForResult(intent, REQUEST_PERMISSION_SYSTEM_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestType = -1;
                                pendingRequestTrack = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingRequestTrack = -1;
                    }
                }
        );
    }


    /**
     * The request code is the content type itself (ringtone 1, notification 2, alarm 3), which is
     * how onRequestPermissionsResult knows which sound to set. With storage already granted the
     * sound is set at once and the pending request is cleared.
     */
    private void requestStoragePermission(final int requestCode, int position) {
        pendingRequestType = requestCode;
        pendingRequestTrack = position;
        int result = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (result != PackageManager.PERMISSION_GRANTED) {
            boolean needPermissionRationale =
                    ActivityCompat.shouldShowRequestPermissionRationale(this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE);
            // When the system says an explanation is due, the request goes out only after the user
            // confirms the rationale dialog.
            if (needPermissionRationale) {
                String message =
                        getString(R.string.file_save_permission_request);
                showPermissionRationale(message,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio192008.this,
                                                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestType = -1;
                                        pendingRequestTrack = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestType = -1;
                                pendingRequestTrack = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {

            switch (requestCode) {
                case CONTENT_RINGTONE:
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case CONTENT_NOTIFICATION:
                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case CONTENT_ALARM:
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestType = -1;
            pendingRequestTrack = -1;
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; the cancel
     * listener covers dismissal with back or outside touch.
     */
    private void showPermissionRationale(String message,
                                         DialogInterface.OnClickListener listener,
                                         DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * An empty grantResults array, which Android delivers when the request is interrupted, is
     * treated as a denial; the position saved before the dialog selects the track, and the pending
     * request is cleared whatever the result.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case CONTENT_RINGTONE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case CONTENT_NOTIFICATION:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case CONTENT_ALARM:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestType = -1;
        pendingRequestTrack = -1;
    }

    /**
     * Refuses with a toast when external storage is not mounted, the playlist or item is missing,
     * the item is a live stream, or a ringtone is requested on a device without telephony;
     * otherwise SetRingtoneService receives the item, the playlist folder and the type, and
     * reports back by broadcast.
     */
    private void setAsSound(int position, int type) {
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            String typeName = getSoundTypeName(type);
            String message =
                    getString(R.string.unable_to_set_no_external_storage, typeName);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            AudioItem item = null;
            if (playlist.isValidIndex(position)) {
                item = playlist.getItem(position);
            }
            if (item != null) {
                if (item.source.isLiveStream()) {
                    String typeName = getSoundTypeName(type);
                    String message =
                            getString(R.string.unable_to_set_live_stream, typeName);
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                } else {
                    Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                    ringtoneIntent.putExtra("net.mivorio.dev622020.app687577.SetRingtoneService.AUDIO_ITEM", item);
                    ringtoneIntent.putExtra(
                            "net.mivorio.dev622020.app687577.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    ringtoneIntent.putExtra("net.mivorio.dev622020.app687577.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(ringtoneIntent);
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display strings and throws IllegalArgumentException
     * for any other value; every caller in this class passes one of the three.
     */
    private String getSoundTypeName(int type) {
        String name;
        switch (type) {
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
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE means no phone.
     */
    private boolean hasTelephony() {
        TelephonyManager manager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        boolean result = manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        return result;
    }

    /**
     * True only when the service's playlist is the same playlist as this screen's; a null on
     * either side gives false.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
                case R.id.play:
                    // Hands the playlist to the service and plays its current index, or 0 when no
                    // playlist exists; nothing happens without a bound service.
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_PLAYLIST;
                        Intent intent = new Intent(
                                audioService.getPlayAction(), null, this, audioService.getClass());
                        int index = 0;
                        if (playlist != null) {
                            index = playlist.getCurrentIndex();
                        }
                        intent.putExtra("net.mivorio.dev622020.app687577.extra.TRACK_INDEX", index);
                        intent.putExtra("net.mivorio.dev622020.app687577.extra.PLAYER_TYPE", PLAYER_TYPE_PLAYLIST);
                        startService(intent);
                        buildEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        startService(new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass()));
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        startService(new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass()));
                    }
                    break;
                // If the service is playing this playlist, prev and next are sent to it; otherwise
                // only the local playlist's cursor moves and the rows are redrawn.
                case R.id.prev:
                    if (isPlayingThisPlaylist()) {
                        startService(new Intent(audioService.getPrevAction(),
                                null, this, audioService.getClass()));
                    } else {
                        if (playlist != null) {
                            playlist.previous();
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case R.id.next:
                    if (isPlayingThisPlaylist()) {
                        startService(new Intent(audioService.getNextAction(),
                                null, this, audioService.getClass()));
                    } else {
                        if (playlist != null) {
                            playlist.advance(Playlist.AdvanceReason.MANUAL);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case R.id.indicator_shuffle:
                    if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.indicator_repeat:
                    // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, and a missing
                    // playlist or null mode is treated as OFF, so the first press always repeats
                    // one track.
                    Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null)
                            ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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
                    break;
            }
        }
    }

    /**
     * Creates the adapter on the first call and only swaps its playlist afterwards, then scrolls
     * to the row saved by savePlaylistState, defaulting to 0.
     */
    private void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(
                        new PlaylistAdapter(this, this, this, playlist,
                                R.layout.audio_list_row_radio192008));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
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
            // A pending start plays the first track only when the service is stopped, or paused on
            // a different playlist, so a track already running is not interrupted; the flag is
            // cleared only once both the playlist and the service exist.
            if (pendingTrackStart) {
                if (playlist != null && audioService != null) {
                    boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !isPlayingThisPlaylist)) {
                        playTrack(0);
                    }
                    pendingTrackStart = false;
                }
            }
        }
    }

    private int toolbarColor;
    private String statusText;
    /**
     * Context-menu group ids; all values differ so each action is recognised, and the first three
     * double as permission request codes.
     */
    private static final int CONTENT_PLAY = 14;
    private static final int CONTENT_RESUME = 15;
    private static final int CONTENT_PAUSE = 16;
    private static final int CONTENT_STOP = 17;
    private static final int CONTENT_RESTART = 18;
    private static final int CONTENT_DOWNLOAD_PLAY = 11;
    private static final int CONTENT_DOWNLOAD = 12;
    private static final int CONTENT_DOWNLOAD_CANCEL = 13;
    private static final int CONTENT_DOWNLOAD_DELETE = 19;
    private static final int CONTENT_TRACK_INFO = 6;
    private static final int CONTENT_RINGTONE = 1;
    private static final int CONTENT_NOTIFICATION = 2;
    private static final int CONTENT_ALARM = 3;
    private static final int CONTENT_SHARE = 4;
    /**
     * Result code for the system write-settings screen, kept apart from the sound-type codes 1 to
     * 3 used for permission requests.
     */
    private static final int REQUEST_PERMISSION_SYSTEM_SETTINGS = 50;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private CacheCheckTask cacheCheckTask;

    /**
     * Reconciles cache entries with the playlist on a background thread and returns whether
     * anything changed; the loop checks isCancelled on each item, so the cancel in onStop ends it
     * early, and onPostExecute redraws the list only for an uncancelled change.
     */
    final class CacheCheckTask extends AsyncTask {
        Radio192008 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed;
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean isConnected = CachePreferences.isCacheEnabled();
                boolean allowDownloads = CachePreferences.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isPlayingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = isPlayingThisPlaylist
                            ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean current = item.isSameAs(currentItem);
                            if (activity.audioCacheService.contains(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A completed entry is marked incomplete when caching is disabled
                                // or its file no longer exists on disk.
                                if (cacheItem.completed && !(isConnected && activity.isCachedFileAvailable(uri))) {
                                    activity.audioCacheService.setCompleted(uri, false);
                                    changed = true;
                                }
                                CacheItem.CacheState newState = cacheItem.state;
                                // With auto-download on, queued items that are downloadable and
                                // not live are started; otherwise an item marked playing or
                                // streaming that is not the service's current track is reset to
                                // STOPPED.
                                if (allowDownloads && newState == 
                                        CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.source.isLiveStream()) {
                                        activity.audioCacheService.download(
                                            item.uri, false, false);
                                    }
                                } else if ((newState == CacheItem.CacheState.PLAYING
                                        || newState == CacheItem.CacheState.STREAMING)
                                        && (!isPlayingThisPlaylist || !current)) {
                                    activity.audioCacheService.setStatus(
                                        uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current item gets STREAMING, PLAYING or PAUSED from
                            // the live service state; when another playlist is playing, current is
                            // false, so this step is skipped.
                            if (isPlayingThisPlaylist && current) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(
                                            uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.audioCacheService.setStatus(
                                            uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(
                                        uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, only the completed-file check runs, since there is no
                    // playback state to compare.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.contains(uri)
                                    && activity.audioCacheService.getItem(uri).completed
                                    && !(isConnected && activity.isCachedFileAvailable(uri))) {
                                activity.audioCacheService.setCompleted(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                changed = false;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }

    }

    /**
     * Replaced in onStart with the default play mode from PodcastPreferences.
     */
    private PlayerType playerMode = PlayerType.STREAM;

    private Toast toast = null;

    /**
     * ARGB color: white with alpha 0xDF (223 of 255); it is used until applyThemeColors resolves a
     * theme color.
     */
    private int themeColor = 0xDFFFFFFF;
    private int toolbarTextColor = 0xDFFFFFFF;

    /**
     * serviceBound is set in onServiceConnected; serviceBinding covers the gap between bindService
     * and that callback so onStart does not bind twice.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean pendingTrackStart;
    /**
     * All three start false in this class, which keeps the ringtone, notification and alarm
     * entries out of the context menu and makes their actions ignored.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;

    /**
     * Sharing from the context menu and the share action in the options menu both start enabled.
     */
    private boolean shareAllowed = true;
    private boolean retainingInstance;
    private boolean shareMenuVisible = true;

    /**
     * Holds the visibility the next blink tick will apply; stopBlinking does not reset it.
     */
    private boolean blinkVisible = false;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;

    /**
     * One Toast is reused, so quick repeated presses replace its text instead of queueing a new
     * toast each time.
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

    private CacheLoader cacheLoader;
    /**
     * Cached view lookups, filled on first use; onStop clears seekBar and titleView, and playTrack
     * clears titleView so they are looked up again.
     */
    private SeekBar seekBar;
    private TextView timeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * True while the info dialog is meant to be shown; cleared by its OK and cancel handlers and
     * saved with the state so the dialog can come back after recreation.
     */
    boolean showingTrackInfo;

    /**
     * Registered in onStart for the ringtone-set and error broadcasts; both branches take no
     * action.
     */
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
     * Receives broadcasts without acting on them.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

}
