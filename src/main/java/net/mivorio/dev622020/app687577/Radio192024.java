/*
 * Drives a radio playlist screen. It builds or loads a playlist from resource arrays through a
 * playlist manager service, shows it in a RecyclerView, and hands it to a bound AudioService for
 * playback. Commands leave as intents (play, pause, stop, load, expand, save, set sound). Results
 * come back through three broadcast receivers that are registered in onStart and unregistered in
 * onStop, so UI updates from broadcasts only happen between those calls. The playlist field, the
 * audioService reference and the bound flags are shared by click handlers, receivers and the
 * service connection, and isCurrentPlaylistActive gates most playback UI. Track details use a
 * two-step dialog flow: showDialog(3) starts a background lookup and showTrackInfoDialog replaces
 * it with dialog 2.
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

/**
 * The activity is its own click listener for the control buttons and its own track-click and
 * context-menu listener for PlaylistAdapter, which is why refreshPlaylistView passes this three
 * times when building the adapter.
 */
public class Radio192024 extends MivorioActivity implements
        View.OnClickListener,
        PlaylistAdapter.TrackClickListener,
        PlaylistAdapter.ContextMenuListener {

    @Override
    protected String getActivityTypeForAnalytics() { return "Radio"; }
    @Override
    protected String getActivityTitleForAnalytics() { return getString(R.string.Radio192024_activity_title); }

    private static boolean firstRun = true;
    /**
     * Static, so one helper is shared by every instance of this activity; it is only consulted by
     * isParentReachable.
     */
    private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();

    @Override
    protected boolean isParentReachable() {
        // Reachability of the parent screen is decided entirely by the shared helper, keyed with
        // the string passed here.
        return activityHelper.isReachable(this, "material");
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
    public String[] getParentClassNamesArray() {
        // The parent class names come from a string array resource, not from code, so changing the
        // parent chain only needs the resource changed.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Last primary colour from the toolbar swatch; it is only assigned when the swatch supplies
     * one, so a -1 swatch leaves the previous value.
     */
    private int toolbarColor;

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int textColor) {
        // -1 means the swatch had no primary colour; the controls background is then left
        // untouched.
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) controls.setBackgroundColor(toolbarColor);
        }
        // textColor is forwarded even when it is -1, in which case applyToolbarColor falls back to
        // the colour of the toolbar theme.
        applyToolbarColor(textColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    /**
     * Mirrors the text last written to the track title view through setTrackTitle. It is saved in
     * instance state and compared against the no_track string by the audio receiver to decide
     * whether to blank the title.
     */
    private String statusText;

    /**
     * When true, refreshPlaylistView or onServiceConnected starts track 0 and then clears it;
     * onCreate resets it to false on every creation.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    /**
     * The initial value is replaced in onStart by the default play mode read from
     * PodcastPreferences.
     */
    private PlayerType streamType = PlayerType.STREAM;

    /**
     * Despite its name this holds the refresh menu item (R.id.refresh) while the menu keeps it,
     * and null otherwise; showRefreshAction and hideRefreshAction expand and collapse its action
     * view.
     */
    private MenuItem repeatMenuItem;
    /**
     * Records a request to show refresh progress that came before the options menu existed;
     * onCreateOptionsMenu replays it. It is saved in instance state so the request survives
     * recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set when the playlist is
     * expandable.
     */
    private boolean needRefreshAction;
    /**
     * Result of Playlist.isExpandable over the track type and file arrays. It controls whether the
     * playlist is loaded in onCreate, saved in onStop and reloaded in onRestart.
     */
    private boolean playlistExpandable;

    /**
     * Root of the track info dialog content, inflated each time dialog 2 is created;
     * onPrepareDialog fills it and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * True from showTrackInfoDialog until the info dialog is confirmed or cancelled;
     * onPrepareDialog only fills the dialog while it is set.
     */
    boolean showingTrackInfo;
    /**
     * The trackInfo strings feed the dialog sections; a null or empty value hides that section's
     * heading, line and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * Item whose details are being fetched. It is set before showDialog(3), cleared when the
     * lookup finishes or is cancelled, and parcelled into instance state so a recreated activity
     * knows a lookup was in progress.
     */
    AudioItem pendingTrackItem;
    /**
     * Running lookup task; the progress dialog's cancel listener and onDestroy cancel it through
     * this reference.
     */
    Cancellable trackInfoTask;
    /**
     * A stream URL that isNewHtml treats as not worth fetching again. Only one URL is held, so
     * only the most recent one is remembered; it is saved in instance state.
     */
    volatile String lastBadHtml;

    /**
     * -1 means no request is pending. Otherwise 1, 2 and 3 select ringtone, notification and alarm
     * sound, and the same number is used as the permission request code.
     */
    private int pendingRequestType = -1;
    /**
     * Playlist index of the track waiting for a sound assignment; -1 when none.
     */
    private int pendingTrackPosition = -1;

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions,
                                           final int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // grantResults can be empty when the request is interrupted, so the length is
                // checked before index 0 is read; a denial leaves the track unchanged.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingTrackPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        // Pending values are cleared for every request code, including codes handed to super, so a
        // later request always starts from -1.
        pendingRequestType = -1;
        pendingTrackPosition = -1;
    }

    /**
     * The track's index and the type are stored first because both continuation paths, the
     * rationale dialog and onRequestPermissionsResult, read them from the fields and not from
     * parameters.
     */
    private void requestStoragePermission(final int requestType, final int pos) {
        pendingRequestType = requestType;
        pendingTrackPosition = pos;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // True when the user has denied the permission before without blocking further
            // prompts. An explanation dialog is shown first, and only its OK button issues the
            // system request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String msg = getString(R.string.file_save_permission_request);
                showConfirmDialog(msg,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingRequestType still equals requestType here, so
                                        // onRequestPermissionsResult receives the same type code
                                        // as a request issued directly.
                                        ActivityCompat.requestPermissions(
                                                Radio192024.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestType);
                                        break;
                                    // Cancel and any other button abandon the request and reset
                                    // both pending fields, so a later result cannot act on a stale
                                    // track.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestType = -1;
                                        pendingTrackPosition = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(final DialogInterface dialogInterface) {
                                pendingRequestType = -1;
                                pendingTrackPosition = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestType);
            }
        } else {
            // Permission already granted: the sound is set at once. Any type outside 1 to 3
            // matches no case, and the pending fields are reset either way.
            switch (requestType) {
                case 1:
                    setAsSound(pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(pendingTrackPosition, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestType = -1;
            pendingTrackPosition = -1;
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // The flow continues to the storage permission step only when both pending values
                // survived; otherwise nothing happens.
                if ((pendingRequestType != -1) && (pendingTrackPosition != -1)) {
                    requestStoragePermission(pendingRequestType, pendingTrackPosition);
                }
            } else {
                pendingRequestType = -1;
                pendingTrackPosition = -1;
            }
        }
        // super is always called so other request codes still reach the base class.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * One click listener serves both buttons; callers switch on which (BUTTON_POSITIVE or
     * BUTTON_NEGATIVE). The cancel listener covers dismissal by back press or an outside touch,
     * which calls neither button.
     */
    private void showConfirmDialog(String msg,
                                   DialogInterface.OnClickListener acceptListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, acceptListener)
                .setNegativeButton(android.R.string.cancel, acceptListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * First step of the sound-setting flow when the app may not change system settings. After
     * confirmation it opens the system write-settings screen for this app with request code 50,
     * and the flow resumes in onActivityResult.
     */
    private void requestSettingsPermission(final int requestType, final int pos) {
        pendingRequestType = requestType;
        pendingTrackPosition = pos;
        String msg = getString(R.string.write_settings_permission_request);
        showConfirmDialog(msg,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI names this app's own package, so the settings
                                // screen opens on this app's entry.
                                intent.setData(Uri.parse("package:net.mivorio.dev622020.app687577"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestType = -1;
                                pendingTrackPosition = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialogInterface) {
                        pendingRequestType = -1;
                        pendingTrackPosition = -1;
                    }
                });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // Show the "Share" action
        if (showShareAction) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is only kept while the playlist can be refreshed
        if (needRefreshAction) {
            repeatMenuItem = menu.findItem(R.id.refresh);
            // An expansion that started before the menu existed left startProgressWhenReady set,
            // so the progress is shown now.
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            repeatMenuItem = null;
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
        boolean handled = false;
        switch (item.getItemId()) {

            case R.id.share: {
                // The share text is chosen in order: the service's now-playing text plus a
                // shareable URI, then the screen's current playlist item, then a generic message
                // with the theme's display name.
                String msg = "";

                // Get the message from the audio service
                if ((audioService != null) && (audioService.hasTrack())) {
                    String trackTitle = audioService.getNowPlayingText();
                    if ((trackTitle != null) && ((trackTitle.length() > 0)) &&
                            (!trackTitle.equals(getString(R.string.no_track)))) {
                        msg = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if ((item2 != null) && (item2.hasShareableUri())) {
                        if (msg.length() > 0) msg += " ";
                        msg += item2.uri;
                    }

                // Or from currently selected item
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    msg = buildTrackLabel(playlist.getCurrentItem());
                }

                // If all else fails, generic message
                if (msg.length() == 0) {
                    msg = getString(R.string.listening_to, ThemeColors.getDisplayName(this, themeColor));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, msg);
                startActivity(intent);
                handled = true;
                break;
            }

            case R.id.goto_current_track: {
                // This item only reports that there is no current track; it never scrolls the
                // list.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    // The stop intent is built from the service's own stop action and class, so
                    // the command reaches the same service that the activity is bound to.
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            }

            case R.id.refresh: {
                // The scroll position is saved before the playlist is expanded again.
                // expandPlaylist also shows the refresh progress until a PLAYLIST_EXPANDED or
                // error broadcast arrives.
                savePlaylistPosition();
                expandPlaylist();
                buildEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }

            case R.id.shuffle_mode_on: {
                // handled stays false for both shuffle items, so they are also passed on to
                // super.onOptionsItemSelected.
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }

            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }

            case R.id.repeat_mode_off: {
                // The repeat items count as handled only when a playlist exists; without one they
                // are passed to super unchanged.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
        }
        if (handled) return true;
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2: {
                // The view is inflated without a parent because the AlertDialog supplies one. The
                // reference is kept so onPrepareDialog and onSaveInstanceState can reach its
                // children.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        // Both dismissal paths clear the flag, so a recreated
                                        // activity will not refill and show the dialog again.
                                        showingTrackInfo = false;
                                    }
                                })
                        .setOnCancelListener(
                                new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        showingTrackInfo = false;
                                    }
                                })
                        .create();
                break;
            }
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // The listener only acts while a lookup runs. removeDialog(3) discards the
                        // cached dialog, so the next showDialog(3) builds it fresh and
                        // onPrepareDialog starts a new lookup.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
            }
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: {
                // Fields are written only while showingTrackInfo is true; otherwise the dialog
                // keeps whatever the view last held.
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        final TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (titleText != null) {
                            // An empty or missing title falls back to the track_has_no_title
                            // string, so the title row is never blank.
                            if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                                titleText.setText(trackInfoTitle);
                            } else {
                                titleText.setText(getString(R.string.track_has_no_title));
                            }
                        }
                        final View heading1 = trackInfoView.findViewById(R.id.artist_heading);
                        final View line1 = trackInfoView.findViewById(R.id.artist_line);
                        final TextView text1 = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        // Each of the five sections follows the same rule: heading, divider and
                        // text are all shown when the value is non-empty, and all hidden
                        // otherwise.
                        if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                            if (heading1 != null) heading1.setVisibility(View.VISIBLE);
                            if (line1 != null) line1.setVisibility(View.VISIBLE);
                            if (text1 != null) {
                                text1.setText(trackInfoArtist);
                                text1.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading1 != null) heading1.setVisibility(View.GONE);
                            if (line1 != null) line1.setVisibility(View.GONE);
                            if (text1 != null) text1.setVisibility(View.GONE);
                        }
                        final View heading2 = trackInfoView.findViewById(R.id.album_heading);
                        final View line2 = trackInfoView.findViewById(R.id.album_line);
                        final TextView text2 = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                            if (heading2 != null) heading2.setVisibility(View.VISIBLE);
                            if (line2 != null) line2.setVisibility(View.VISIBLE);
                            if (text2 != null) {
                                text2.setText(trackInfoAlbum);
                                text2.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading2 != null) heading2.setVisibility(View.GONE);
                            if (line2 != null) line2.setVisibility(View.GONE);
                            if (text2 != null) text2.setVisibility(View.GONE);
                        }
                        final View heading3 = trackInfoView.findViewById(R.id.year_heading);
                        final View line3 = trackInfoView.findViewById(R.id.year_line);
                        final TextView text3 = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                            if (heading3 != null) heading3.setVisibility(View.VISIBLE);
                            if (line3 != null) line3.setVisibility(View.VISIBLE);
                            if (text3 != null) {
                                text3.setText(trackInfoYear);
                                text3.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading3 != null) heading3.setVisibility(View.GONE);
                            if (line3 != null) line3.setVisibility(View.GONE);
                            if (text3 != null) text3.setVisibility(View.GONE);
                        }
                        final View heading4 = trackInfoView.findViewById(R.id.shoutcast_heading);
                        final View line4 = trackInfoView.findViewById(R.id.shoutcast_line);
                        final TextView text4 = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                            if (heading4 != null) heading4.setVisibility(View.VISIBLE);
                            if (line4 != null) line4.setVisibility(View.VISIBLE);
                            if (text4 != null) {
                                text4.setText(trackInfoShoutcast);
                                text4.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading4 != null) heading4.setVisibility(View.GONE);
                            if (line4 != null) line4.setVisibility(View.GONE);
                            if (text4 != null) text4.setVisibility(View.GONE);
                        }
                        final View heading5 = trackInfoView.findViewById(R.id.description_heading);
                        final View line5 = trackInfoView.findViewById(R.id.description_line);
                        final TextView text5 = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                            if (heading5 != null) heading5.setVisibility(View.VISIBLE);
                            if (line5 != null) line5.setVisibility(View.VISIBLE);
                            if (text5 != null) {
                                text5.setText(trackInfoDescription);
                                text5.setVisibility(View.VISIBLE);
                                // The scroll is posted so that it runs after the new text has been
                                // laid out; trackInfoScrollY is 0 for a new dialog or the offset
                                // restored from instance state.
                                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        } });
                                }
                            }
                        } else {
                            if (heading5 != null) heading5.setVisibility(View.GONE);
                            if (line5 != null) line5.setVisibility(View.GONE);
                            if (text5 != null) text5.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            case 3: {
                // Dialog 3 starts the lookup for pendingTrackItem. Live streams use the Shoutcast
                // task, asset tracks read the asset directly, and all other tracks use the remote
                // task, each with a callback bound to this activity and the item.
                final AudioItem selectedItem = pendingTrackItem;
                if (selectedItem != null) {
                    if (selectedItem.source.isLiveStream()) {
                        // isNewHtml is false for a null URL or for the one held in lastBadHtml;
                        // that case skips the network and shows the title-only dialog at once.
                        if (isNewHtml(selectedItem.uri)) {
                            pendingTrackItem = selectedItem;
                            ShoutcastInfoTask task = new ShoutcastInfoTask(
                                    new Radio192024_ShoutcastInfoCallback(this, selectedItem));
                            trackInfoTask = task;
                            task.execute(selectedItem.uri);
                        } else {
                            // Recent history of non-success for URL means no need to retry
                            showTrackInfoDialog(selectedItem, ShoutcastInfo.empty());
                        }
                    } else {
                        pendingTrackItem = selectedItem;
                        final Radio192024_TrackInfoCallback listener =
                                new Radio192024_TrackInfoCallback(this, selectedItem);
                        // Asset tracks need no download; the file descriptor is opened here on the
                        // main thread and passed to the task.
                        if (selectedItem.isAsset()) {
                            // Asset files are read directly, no download involved
                            AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
                            trackInfoTask = task;
                            try {
                                String filename = selectedItem.uri;
                                String folder = (playlist != null) ? playlist.folder : null;
                                if ((folder != null) && !"".equals(folder)) {
                                    // Relative asset names are prefixed with the playlist folder
                                    // when it is non-empty, e.g. folder "f" and uri "a.mp3" open
                                    // "f/a.mp3".
                                    filename = folder + "/" + filename;
                                }
                                task.execute(getAssets().openFd(filename));
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new ShowTrackInfoTask(this, selectedItem));
                                }
                            }
                        } else {
                            RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
                            trackInfoTask = task;
                            task.execute(selectedItem.uri);
                        }
                    }
                } else {
                    // No item to show information for
                    if (handler != null) {
                        // The error task is posted rather than run at once because onPrepareDialog
                        // is still inside showDialog; posting lets that call finish before
                        // anything else changes dialogs.
                        handler.post(new Radio192024_TrackInfoErrorTask(this));
                    }
                }
                break;
            }
        }
    }

    /**
     * Lower-cases "Radio" and appends "_event", giving "radio_event" on every call.
     */
    private static String buildEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected void onDestroy() {
        // The running lookup is cancelled and the service reference dropped so nothing acts on
        // this destroyed activity.
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
    }

    /**
     * A single-entry memory: only a URL equal to lastBadHtml is rejected, so any other URL,
     * including ones that failed earlier, counts as new.
     */
    private boolean isNewHtml(String htmlKey) {
        return (   (htmlKey != null)
                && (!htmlKey.equals(lastBadHtml)) );
    }

    /**
     * Finishes a lookup. The work is posted to the handler created with the activity, so dialog
     * and field changes happen on that thread whatever thread called this.
     */
    void showTrackInfoDialog(AudioItem trackItem, ShoutcastInfo shoutcastInfo) {
        // Cleared before posting, so an onSaveInstanceState that runs in between no longer records
        // a pending lookup.
        trackInfoTask = null;
        pendingTrackItem = null;
        final AudioItem item = trackItem;
        final ShoutcastInfo info = shoutcastInfo;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed before the info dialog is shown.
                    removeDialog(3);

                    // ShoutcastInfo.empty() is compared by reference, so only that exact object
                    // chooses the title-only branch.
                    if ((info != null) && (info != ShoutcastInfo.empty())) {
                        final String linefeed = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            // A song title is appended after a blank line, e.g. item title
                            // "Station" and song "Tune" give "Station", an empty line, then
                            // "Tune".
                            trackInfoTitle = item.title + linefeed + linefeed + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A non-zero status selects the online text. The other lines add current
                        // and unique listeners, peak and maximum listeners, and bitrate, each on
                        // its own line.
                        trackInfoShoutcast =
                                (info.status != 0
                                        ? getString(R.string.metadata_status_online)
                                        : getString(R.string.metadata_status_offline)) + linefeed +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + linefeed +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + linefeed +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + linefeed +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are set empty for this path, so onPrepareDialog hides
                    // those three sections; only title, Shoutcast block and description can
                    // appear.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    // The flag must be set before showDialog(2), because onPrepareDialog fills the
                    // view only while it is true.
                    showingTrackInfo = true;
                    showDialog(2);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /** Ends the pending lookup (the track-info helpers call it once its result is in). */
    void removeScheduledDialogTask() {
        trackInfoTask = null;
        pendingTrackItem = null;
    }

    /** The dialog about to be shown starts at its top. */
    void storeTrackInfo() {
        trackInfoScrollY = 0;
    }

    /** Nothing more to prepare before the dialog is shown. */
    void setDialogLoadingTask() {
    }

    /**
     * Returns the display name used in the failure toasts. Any type other than the three
     * RingtoneManager constants throws IllegalArgumentException; setAsSound only receives those
     * three from the permission switches.
     */
    private String soundTypeName(int type) {
        String name = "";
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                name = getString(R.string.ringtone);
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                name = getString(R.string.notification_sound);
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                name = getString(R.string.alarm_sound);
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        return name;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The default play mode is read again on every start, so a change made in settings applies
        // when the screen returns.
        streamType = PodcastPreferences.getDefaultPlayMode(this);

        // serviceBinding marks a bind in flight so a second onStart or playTrack does not bind
        // again before onServiceConnected sets serviceBound.
        if ((!serviceBound) && (!serviceBinding)) {
            serviceBinding = true;
            Intent intent = new Intent("net.mivorio.dev622020.app687577.audio.action.START", null,
                    this, AudioService.class);
            // Player type 3 is the same value this activity writes into audioService.playerType
            // everywhere.
            intent.putExtra("net.mivorio.dev622020.app687577.extra.PLAYER_TYPE", 3);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev622020.app687577.broadcast.STATE_CHANGED");
            intentFilter.addAction("net.mivorio.dev622020.app687577.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("net.mivorio.dev622020.app687577.broadcast.POSITION_CHANGED");
            intentFilter.addAction("net.mivorio.dev622020.app687577.broadcast.TRACK_CHANGED");
            intentFilter.addAction("net.mivorio.dev622020.app687577.broadcast.ERROR");
            // CATEGORY_DEFAULT is added to each filter; a broadcast carrying other categories
            // would not match.
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, intentFilter);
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
            // Every action this receiver handles is prefixed with this activity's playlist
            // manager, so results for other screens' playlists are not delivered here.
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev622020.app687577.Radio192024.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("net.mivorio.dev622020.app687577.Radio192024.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("net.mivorio.dev622020.app687577.Radio192024.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("net.mivorio.dev622020.app687577.Radio192024.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("net.mivorio.dev622020.app687577.Radio192024.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Runs before the bind completes. It does nothing while audioService is null, and
        // onServiceConnected calls it again once connected; after a restart the reference kept
        // from before is used at once.
        updateNowPlaying();
    }

    private void expandPlaylist() {
        // Expand the playlist from the resource arrays; the result is announced by broadcast.
        Intent intent = new Intent(
                "net.mivorio.dev622020.app687577.Radio192024.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Radio192024_PlaylistManager.class);

        // The expander's settings are placed in the playlist manager's static current-playlist
        // slot before the service starts; the receiver later reads the expanded playlist from that
        // same slot.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio192024/radio_playlist_687577_622020_192024";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        // Repeat is set to OFF here, but the PLAYLIST_EXPANDED handler overwrites both modes with
        // the screen's current ones.
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio192024_PlaylistManager.setCurrentPlaylist(expander.build());

        // The service gets resource ids, not the arrays, for files, titles, descriptions and
        // types, plus the JSON file name and a request to save once expanded.
        intent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.FILES_RES_ID", R.array.Radio192024_track_files);
        intent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio192024_track_titles);
        intent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio192024_track_descriptions);
        intent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio192024_track_types);
        intent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.FILENAME", "Radio192024_playlist.json");
        intent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Progress stays visible until PLAYLIST_EXPANDED or an ERROR broadcast with
        // ERROR_EXPANDING hides it.
        showRefreshAction();
    }

    /**
     * maxAge is in milliseconds. onCreate passes 86,400,000 (24 × 60 × 60 × 1000, one day) or 0,
     * and onRestart the same one-day value. The outcome arrives as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge) {
        // Load the playlist from its JSON file.
        Intent intent = new Intent(
                "net.mivorio.dev622020.app687577.Radio192024.PlaylistManager.action.LOAD",
                null,
                this,
                Radio192024_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.FILENAME", "Radio192024_playlist.json");
        intent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * The screen's own playlist object is placed in the static slot before the SAVE action starts,
     * so later edits to it before the save runs are included.
     */
    private void savePlaylist() {
        // Hand the playlist to the manager service to be saved.
        Intent intent = new Intent(
                "net.mivorio.dev622020.app687577.Radio192024.PlaylistManager.action.SAVE",
                null,
                this,
                Radio192024_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.FILENAME", "Radio192024_playlist.json");
        Radio192024_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Shows the current playlist, restores the list scroll position and starts autoplay if it was
     * requested.
     */
    private void refreshPlaylistView() {
        if (recyclerView != null) {
            // The adapter is created once; later loads only swap its playlist, so the RecyclerView
            // keeps its adapter and row layout.
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(
                        new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio192024));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) adapter.setPlaylist(playlist);
            }

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                // listIndex is written by savePlaylistPosition; 0, the top, is used when nothing
                // was saved.
                int listIndex = preferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            // Start playing first track if autoplay requested
            if (autoPlayPending && (playlist != null) && (audioService != null)) {
                boolean activePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Autoplay starts track 0 when the service is stopped, or when it is paused on a
                // playlist with different tracks; a pause on this same playlist is left alone.
                if ((audioService.isStopped()) ||
                        ((audioService.isPaused()) && (!activePlaylist))) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Shuffle mode is taken in order from the screen's playlist, then from the service, and
     * SEQUENTIAL when neither exists.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode shuffleMode = null;

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Hands newPlaylist to the service, carrying over the current index and playback state when
     * the service already plays a list with the same tracks.
     */
    private void synchronizePlaylist(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist activePlaylist = audioService.getPlaylist();
            if (activePlaylist != null) {
                Playlist.prepare();
                // At both call sites playlist was just set to newPlaylist, so this is false
                // exactly when the service still holds a different object.
                if (!activePlaylist.equals(playlist)) {
                    if (!activePlaylist.isSamePlaylist(newPlaylist)) {
                        // A service playing a list with other tracks is left untouched, so a
                        // different screen's playback keeps going.
                        return;
                    }
                    int current = activePlaylist.getCurrentIndex();
                    // The old index is kept when it still points at the track the service is
                    // playing. Otherwise the service's current item is looked up in the new list
                    // by indexOf and then by URI, and -1 means not found.
                    if ((current == -1) ||
                            !(AudioItem.areSame(
                                    activePlaylist.getItem(current),
                                    audioService.getCurrentItem()))) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            current = newPlaylist.indexOf(currentItem);
                            if (current == -1) {
                                current = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            current = -1;
                        }
                    }
                    // An index that fails isValidIndex, such as -1, leaves the new playlist's own
                    // current index in place.
                    if (newPlaylist.isValidIndex(current)) {
                        newPlaylist.setCurrentIndex(current);
                    }
                }
                // The playback state is copied so the list rows show playing or paused for the
                // right track.
                newPlaylist.playbackState = audioService.getState();
            }
            // Reached also when the service has no playlist at all, so an idle service takes the
            // new one.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Handles playlist manager results. Loaded and expanded playlists are read from the manager's
     * static slot because the broadcast does not carry them.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("net.mivorio.dev622020.app687577.Radio192024.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The playlist is not sent with the broadcast; it is taken from the PlaylistManager.
                boolean synchronizePlayer = ((audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                         (audioService.getPlaylist().isSamePlaylist(playlist))));
                // The screen's repeat mode and shuffle mode are captured before the swap so the
                // loaded list keeps the user's current settings.
                Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Radio192024_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    // A loaded playlist keeps the current repeat mode and takes the shuffle mode
                    // from getPlaylistMode(), whatever was stored with it.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    synchronizePlaylist(playlist);

                    refreshPlaylistView();
                    // After a load the playlist is written back through savePlaylist with the
                    // modes just applied.
                    savePlaylist();

                    if (synchronizePlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateNowPlaying();
                    // A service paused on this playlist starts the time blink again, as
                    // onServiceConnected does.
                    if (    (audioService != null) &&
                            (isCurrentPlaylistActive()) &&
                            (audioService.getState() == AudioService.PlaybackState.Paused) ) {
                        if (blinker != null) blinker.start();
                    }
                }

            } else if ("net.mivorio.dev622020.app687577.Radio192024.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // If loading failed expand the playlist now.
                expandPlaylist();

            } else if ("net.mivorio.dev622020.app687577.Radio192024.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // The playlist is not sent with the broadcast; it is taken from the PlaylistManager.
                boolean synchronizePlayer = ((audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                                (audioService.getPlaylist().isSamePlaylist(playlist))));
                Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Radio192024_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    synchronizePlaylist(playlist);

                    refreshPlaylistView();

                    if (synchronizePlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The progress is hidden even if no playlist was found in the slot, so a failed
                // read cannot leave the action spinning.
                hideRefreshAction();

            } else if (!"net.mivorio.dev622020.app687577.Radio192024.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "net.mivorio.dev622020.app687577.Radio192024.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("net.mivorio.dev622020.app687577.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws for a status name outside PlaylistStatus. Only
                    // ERROR_EXPANDING hides the refresh progress; other statuses do nothing.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            hideRefreshAction();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * The seek bar is looked up lazily in the Stopped handler and dropped in onStop; the progress
     * code checks it for null before use.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    private Playlist playlist;

    /**
     * -1 means unset; onCreate fills it from ThemeColors.getThemeId, and the share fallback uses
     * it for the display name.
     */
    int themeColor = -1;
    private int tintColor = -536870913;
    private int secondaryTintColor = -536870913;

    /**
     * Created in onCreate. Several handlers call recyclerView.getAdapter() without a null check,
     * so they rely on onCreate having run.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private CacheLoader infoLoader;
    private CacheSyncTask cacheSyncTask;
    private Toast toast = null;

    /**
     * Set in onServiceConnected. onServiceDisconnected only clears serviceBound and keeps this
     * reference; onDestroy drops it.
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioReceiver;
    /**
     * These flags gate both the items added in onCreateTrackContextMenu and the handling in
     * onContextItemSelected; with the values set here only the share item appears.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;

    private boolean showShareAction = true;

    /**
     * Filled by cacheConnection; the context menu and the cache sync task fall back to intents or
     * skip work while it is null.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;

    private PlaylistManagerReceiver playlistReceiver;

    /**
     * The next visibility the blinker applies to the current-time view.
     */
    private boolean blinkVisible = false;

    // Makes the current time flash while playback is paused
    private RepeatingTask blinker = new RepeatingTask(
            new Runnable() {
                @Override
                public void run() {
                    if (timeCurrentView != null) {
                        if (blinkVisible) {
                            timeCurrentView.setVisibility(View.VISIBLE);
                        } else {
                            timeCurrentView.setVisibility(View.INVISIBLE);
                        }
                        blinkVisible = (blinkVisible) ? false : true;
                    } } });

    /**
     * Created while the activity is constructed, so posted work runs on that thread; the dialog
     * flow relies on it to move work off callback threads.
     */
    private final Handler handler = new Handler();

    private int lastRotation = -1;

    /**
     * Connects to AudioService and aligns its playlist with the screen's.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The service object comes from the ServiceBinder's serviceRef; the checks that follow
            // allow for it being null.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            updateNowPlaying();

            // Paused playback of this playlist resumes the blink that onStop stopped.
            if ( (audioService != null) &&
                    (isCurrentPlaylistActive()) &&
                    (audioService.getState() == AudioService.PlaybackState.Paused) ) {
                if (blinker != null) blinker.start();
            }

            // If audio service already active synchronize activity with playlist restored from
            // service.
            if ((playlist != null) && (audioService != null)) {
                Playlist activePlaylist = audioService.getPlaylist();
                if ((activePlaylist != null) && (activePlaylist.size() != 0)) {
                    // Same tracks: the screen adopts the service's object, so later index and mode
                    // changes act on the list the service actually plays, and the adapter is
                    // pointed at it too.
                    if (playlist.isSamePlaylist(activePlaylist)) {
                        // New playlist has same tracks as playlist already in service
                        playlist = activePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) adapter.setPlaylist(activePlaylist);
                    }
                } else {
                    // Service was idle
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only serviceBound is cleared; audioService keeps pointing at the old object.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Once connected, the cache service is asked to queue this screen's cache file.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.queueFile("Radio192024_cache.dat");
        }
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            // Disconnection also drops the info loader along with the bound flag.
            infoLoader = null;
        }
    };

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // Position is the index of the track in the playlist
        if ((playlist != null) && (playlist.isValidIndex(position))) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only when the position has an item; otherwise only a
                // generic header is set.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone item needs both its flag and a phone-capable device, since a ringtone
            // cannot be used elsewhere.
            if (ringtoneMenuEnabled && isPhoneDevice()) {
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
    public final void onTrackClick(final int position) {
        // Negative positions are ignored; any other position goes straight to playTrack.
        if (position >= 0) {
            playTrack(position);
            buildEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        boolean handled = false;
        final int groupId = menuItem.getGroupId();
        final int itemId = menuItem.getItemId();

        // An item id of -1 carries no track position, so the item goes to super unchanged.
        if (itemId != -1) {
            switch (groupId) {

                case 1: {
                    if (ringtoneMenuEnabled) {
                        // Ringtone, notification and alarm all check write-settings first; only
                        // once that is allowed does the storage permission step run.
                        if (canWriteSettings()) {
                            requestStoragePermission(1, itemId);
                        } else {
                            requestSettingsPermission(1, itemId);
                        }
                    }
                    break;
                }

                case 2: {
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(2, itemId);
                        } else {
                            requestSettingsPermission(2, itemId);
                        }
                    }
                    break;
                }

                case 3: {
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(3, itemId);
                        } else {
                            requestSettingsPermission(3, itemId);
                        }
                    }
                    break;
                }

                case 4: {
                    if (shareMenuEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(itemId);
                            if (item != null) {
                                String msg = buildTrackLabel(item);
                                // Fallback message with the theme's display name when the label
                                // comes out empty.
                                if (msg.length() == 0) {
                                    msg = getString(R.string.listening_to, ThemeColors.getDisplayName(this, themeColor));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, msg);
                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        // The chooser is started only when a message was built; both error paths
                        // have already shown a toast.
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                }

                case 6: {
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(itemId);
                        if (item != null) {
                            item.source.isLiveStream();
                            // The item is stored before showDialog(3) because onPrepareDialog
                            // reads pendingTrackItem to start the lookup.
                            pendingTrackItem = item;
                            showDialog(3);
                        }
                    }
                    break;
                }

                case 14: {
                    // Groups 14 and 15 both play the chosen position.
                    playTrack(itemId);
                    buildEventName();
                    getActivityTitleForAnalytics();
                    break;
                }

                case 15: {
                    playTrack(itemId);
                    buildEventName();
                    getActivityTitleForAnalytics();
                    break;
                }

                case 16: {
                    // Currently playing: pause
                    if (audioService != null) {
                        // Pause is sent only when this screen's playlist is the one the service
                        // plays and the chosen row is its current track.
                        if ((playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(itemId))) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;
                }

                case 17: {
                    // Currently playing: stop
                    if (audioService != null) {
                        // Stop uses the same guard as pause: active playlist and current row.
                        if ((playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(itemId))) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;
                }

                case 18: {
                    if (audioService != null) {
                        if (playlist != null) {
                            boolean refresh = false;
                            // For the track that is playing, the service position is reset as well
                            // as the cached progress. Other tracks only get cached progress reset,
                            // which needs the cache service bound.
                            if ((playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(itemId))) {
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);
                                audioService.resetPosition();
                                if (audioCacheService != null) {
                                    audioCacheService.setProgress(playlist.getUri(itemId), 0);
                                }
                                refresh = true;
                            } else {
                                if (audioCacheService != null) {
                                    audioCacheService.setProgress(playlist.getUri(itemId), 0);
                                    refresh = true;
                                }
                            }
                            if (refresh) {
                                // Rows are redrawn only when something was reset.
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }
                    break;
                }

                case 11: {
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(itemId);
                        if (item != null) {
                            // Only downloadable, non-live tracks are fetched. Without a bound
                            // cache service the request goes by intent, with autoplay set true for
                            // this group.
                            if (item.isDownloadable() && !item.source.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(item.uri, false, true);
                                } else {
                                    Intent intent = new Intent(
                                            "net.mivorio.dev622020.app687577.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    intent.putExtra("net.mivorio.dev622020.app687577.extra.FROM_URI", item.uri);
                                    intent.putExtra("net.mivorio.dev622020.app687577.extra.AUTOPLAY", true);
                                    startService(intent);
                                }
                                buildEventName();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }
                    break;
                }

                case 12: {
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(itemId);
                        if (item != null) {
                            if (item.isDownloadable() && !item.source.isLiveStream()) {
                                if (audioCacheService != null) {
                                    // Same as group 11 but with autoplay off in both the direct
                                    // call and the intent.
                                    audioCacheService.download(item.uri, false, false);
                                } else {
                                    Intent intent = new Intent(
                                            "net.mivorio.dev622020.app687577.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    intent.putExtra("net.mivorio.dev622020.app687577.extra.FROM_URI", item.uri);
                                    intent.putExtra("net.mivorio.dev622020.app687577.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;
                }

                case 13: {
                    // Cancelling a download needs the bound cache service; there is no intent
                    // fallback for it.
                    if ((playlist != null) && (audioCacheService != null)) {
                        AudioItem item = playlist.getItem(itemId);
                        if (item != null) {
                            audioCacheService.cancelDownload(item.uri);
                        }
                    }
                    break;
                }

                case 19: {
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(itemId);
                        if (item != null) {
                            if (audioCacheService != null) {
                                // Deleting a cached file works either way: directly when bound, or
                                // through the cache service's DELETE action.
                                audioCacheService.deleteCachedFile(item.uri);
                            } else {
                                Intent intent = new Intent(
                                        "net.mivorio.dev622020.app687577.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("net.mivorio.dev622020.app687577.extra.FROM_URI", item.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }

                default: {
                    // Unknown groups return super's result directly, skipping the handled flag.
                    return super.onContextItemSelected(menuItem);
                }
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(menuItem);
        }
        return handled;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.play: {
                    if (audioService != null) {
                        // The screen's playlist is handed to the service on every play, so play
                        // always targets this list.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        int trackIndex = 0;
                        if (playlist != null) {
                            // The playlist's current index is sent as is; getCurrentIndex can be
                            // -1, which elsewhere here means no current track.
                            trackIndex = playlist.getCurrentIndex();
                        }
                        intent.putExtra("net.mivorio.dev622020.app687577.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("net.mivorio.dev622020.app687577.extra.PLAYER_TYPE", 3);
                        startService(intent);
                        buildEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                }

                case R.id.pause: {
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }

                case R.id.stop: {
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }

                case R.id.prev: {
                    // When the service plays this list the service moves; otherwise only the local
                    // cursor moves and the rows are redrawn, with no sound started.
                    if (isCurrentPlaylistActive()) {
                        Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                }

                case R.id.next: {
                    if (isCurrentPlaylistActive()) {
                        Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                }

                case R.id.indicator_shuffle: {
                    // Shuffle toggles between SEQUENTIAL and SHUFFLE from the mode getPlaylistMode
                    // reports and shows a toast describing the new mode.
                    if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                }

                case R.id.indicator_repeat: {
                    // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing
                    // playlist counts as OFF, so the first tap picks ONE_TRACK.
                    switch ((playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
                        case OFF: {
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        }
                        case ONE_TRACK: {
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;
                        }
                        case ALL_TRACKS: {
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                    break;
                }
            }
        }
    }

    /**
     * Applies a repeat mode to the service and the screen's playlist, stores its enum name under
     * REPEAT_MODE, and shows msg when it is non-empty.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences preferences = getSharedPreferences(
                "net.mivorio.dev622020.app687577.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                // commit writes synchronously, so the stored mode is on disk before the toast
                // appears.
                editor.commit();
            }
        }
        if ((msg != null) && (msg.length() > 0)) {
            showToast(msg);
        }
    }

    /**
     * The mode is written into both playlist objects, since the screen's list and the service's
     * list may be different instances.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String msg) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist activePlaylist;
        if (audioService != null) {
            activePlaylist = audioService.getPlaylist();
        } else {
            activePlaylist = null;
        }
        if (activePlaylist != null) {
            activePlaylist.shuffleMode = mode;
        }
        SharedPreferences preferences = getSharedPreferences(
                "net.mivorio.dev622020.app687577.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if ((msg != null) && (msg.length() > 0)) {
            showToast(msg);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Radio192024_activity_title);

        // The stub is replaced by the radio controls layout; if inflation yields nothing the stub
        // is hidden. The buttons are looked up afterwards, so they come from the inflated
        // controls.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(-1);
            View controls = stub.inflate();
            if (controls == null) stub.setVisibility(View.GONE);
        }

        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        if (stopButton == null) stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null) stopButton.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            themeColor = ThemeColors.getThemeId(this);
        }

        // Restore tracked position from activity state
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");

            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");

            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // setTrackTitle also writes statusText back and caches the title view.
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        autoPlayPending = false;

        // While the manager is already loading or expanding, no second request is issued; the
        // pending result arrives through the receiver.
        if (!Radio192024_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Radio192024_track_types,
                    R.array.Radio192024_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAge = 24 * 60 * 60 * 1000; // One Day
                // A showing or pending track info dialog forces maxAge 0 for this load.
                if (showingTrackInfo || pendingTrackItem != null) {
                    maxAge = 0;
                }
                loadPlaylist(maxAge);
            } else {
                // A non-expandable playlist is built on this thread straight from the resource
                // arrays and shown at once, with no service round trip.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio192024/radio_playlist_687577_622020_192024";
                Playlist.PlaylistExpander resourceExpander = expander.withResources(
                        this,
                        R.array.Radio192024_track_files,
                        R.array.Radio192024_track_titles,
                        R.array.Radio192024_track_descriptions,
                        R.array.Radio192024_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getPlaylistMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();
                refreshPlaylistView();
            }
        } else {
            // Only a fresh start recomputes expandability; a restored activity keeps the flags
            // read from its saved state.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Radio192024_track_types,
                        R.array.Radio192024_track_files);
                needRefreshAction = playlistExpandable;
            }
            // An expansion still running when the activity was recreated shows the refresh
            // progress again.
            if (Radio192024_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Make sure the volume buttons adjust the music volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout footerAdContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, footerAdContainer);

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display defaultDisplay = windowManager.getDefaultDisplay();
        if (defaultDisplay != null) {
            // The display rotation at creation is recorded in lastRotation.
            lastRotation = defaultDisplay.getRotation();
        }

        // -1 selects the toolbar theme's text colour until a swatch arrives through
        // onToolbarSwatchReady.
        applyToolbarColor(-1);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            // The playlist is saved only when it is expandable and the manager is not already
            // saving or expanding it.
            if (!Radio192024_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // serviceBinding is cleared together with serviceBound so that the next onStart binds
        // again. A bind still pending is released too.
        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);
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

        // Dropping these references makes the next setTrackTitle and Stopped handler find the
        // views again.
        trackTitleView = null;
        seekBar = null;
        // onServiceConnected starts the blink again after the rebind in onStart.
        if (blinker != null) blinker.stop();
        if (timeCurrentView != null) {
            // Removing the updater stops the once-per-second position polling while the screen is
            // hidden.
            timeCurrentView.removeCallbacks(progressUpdater);
            timeCurrentView.setVisibility(View.VISIBLE);
        }
        hideRefreshAction();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio192024_PlaylistManager.getStatus(this);
            // EXPANDED runs the expansion again. SAVED reloads the file with a one-day limit,
            // 86,400,000 ms, the same age onCreate uses; other statuses do nothing.
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set while the instance is kept across a configuration change; onPause clears it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list scroll position and the playlist's state are saved at every pause.
        savePlaylistPosition();
        retainingInstance = false;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Written only while a lookup is pending, so onCreate reads null otherwise.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        // State of Dialog window and static UI elements
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is captured only while the dialog shows; otherwise the key is absent
        // and onCreate restores 0.
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            } }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // UI states which are not immediately reflected in the visible UI
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Background pass that brings the cache service's per-track state into line with the playlist
     * and playback, and reports whether any row needs redrawing.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be assigned before execute; doInBackground dereferences it without a check.
         */
        Radio192024 activity;

        @Override
        protected final Object doInBackground(Object[] args) {
            boolean repaint = false;
            if ( (activity.playlist != null) &&
                    (activity.audioCacheService != null) ) {

                // Check preferences
                boolean autoDelete = CachePreferences.isCacheEnabled();
                boolean autoDownload = CachePreferences.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // Synchronize cache against current playlist
                    boolean matchingPlaylist = activity.playlist.isSamePlaylist(
                            activity.audioService.getPlaylist());
                    AudioItem audioItem;
                    // The current item is used only when the service plays this same list;
                    // otherwise AudioItem.empty() is what each track is compared against.
                    if (matchingPlaylist) {
                        audioItem = activity.audioService.getCurrentItem();
                    } else {
                        audioItem = AudioItem.empty();
                    }
                    final int count = activity.playlist.size();
                    // The loop also checks isCancelled on each step, so a cancel from onStop ends
                    // the pass early.
                    for (int i=0; (i<count) && (!this.isCancelled()); i++) {
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String currentUri = item.uri;
                            boolean matchingTrack = item.isSameAs(audioItem);

                            // Update state of cache files
                            if (activity.audioCacheService.contains(currentUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(currentUri);
                                // A completed flag survives only when auto-delete is on and the
                                // cached file exists; in any other combination the item is marked
                                // incomplete.
                                if (cacheItem.completed
                                        && !(autoDelete && activity.cacheFileExists(currentUri))) {
                                    activity.audioCacheService.setCompleted(currentUri, false);
                                    repaint = true;
                                }

                                // Add any files which should be downloaded from active playlist
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, queued tracks that are downloadable and
                                // not live are fetched without autoplay.
                                if ((autoDownload) && (state == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable() && !item.source.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri, false, false);
                                    }

                                } else if ( ((state == CacheItem.CacheState.PLAYING) ||
                                        (state == CacheItem.CacheState.STREAMING)) &&
                                        (!matchingPlaylist || !matchingTrack) ) {
                                    activity.audioCacheService.setStatus(
                                            currentUri, CacheItem.CacheState.STOPPED);
                                    repaint = true;
                                }
                            }

                            // The service's current track gets STREAMING or PLAYING while it plays
                            // and PAUSED while paused; when stopped its status is left unchanged.
                            if ( (matchingPlaylist) &&
                                    ((matchingTrack)) ) {
                                // This is the currently playing track
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(
                                                currentUri, CacheItem.CacheState.STREAMING);
                                        repaint = true;
                                    } else {
                                        activity.audioCacheService.setStatus(
                                                currentUri, CacheItem.CacheState.PLAYING);
                                        repaint = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(
                                            currentUri, CacheItem.CacheState.PAUSED);
                                    repaint = true;
                                } }
                        }
                    }

                } else {
                    // No audio service, only check the completed files
                    final int count = activity.playlist.size();
                    for (int i=0; (i<count) && (!this.isCancelled()); i++) {
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String currentUri = item.uri;
                            if ( (activity.audioCacheService.contains(currentUri)) &&
                                    (activity.audioCacheService.getItem(currentUri).completed) &&
                                    !(autoDelete && activity.cacheFileExists(currentUri)) ) {
                                activity.audioCacheService.setCompleted(currentUri, false);
                                repaint = true;
                            } } } }
            }
            return new Boolean(repaint);
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object result) {
            Boolean repaint = (Boolean) result;
            // A cancelled task, a false result or a missing RecyclerView skips the redraw.
            if ((!this.isCancelled()) && (repaint) && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                } } }
    }

    /**
     * True only when the cache service is bound, the URI is non-empty and a file exists at the
     * path the service maps it to.
     */
    private boolean cacheFileExists(String uri) {
        return (audioCacheService != null) && (uri != null) && (uri.length() > 0)
                && new File(audioCacheService.getPath(uri)).exists();
    }

    /**
     * Picks the tint from textColor, or from the toolbar theme when textColor is -1, and applies
     * it to the play, pause and stop icons and to the title and time text.
     */
    private void applyToolbarColor(int textColor) {
        if (textColor == -1) {
            int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (theme != 0) {
                tintColor = ThemeUtils.getColor(ThemeUtils.getThemeStyle(this, theme));
            }
        } else {
            tintColor = textColor;
        }

        // The secondary tint starts as the main tint and is replaced by the theme's accent when a
        // toolbar theme resolves.
        secondaryTintColor = tintColor;
        int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (theme != 0) {
            secondaryTintColor = ThemeUtils.getAccentColor(ThemeUtils.getThemeStyle(this, theme), tintColor);
        }

        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(tintColor);
        }

        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(tintColor);
        }

        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updatePlayButtons(boolean isPlaying) {
        // The pause button is shown only when the service plays this screen's playlist; otherwise
        // play is shown even if something else is playing.
        boolean playing = (isPlaying && isCurrentPlaylistActive());
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean isCurrentPlaylistActive() {
        // True only when the service is connected and plays a list with the same tracks as this
        // screen's, as judged by isSamePlaylist.
        return ( (audioService != null) &&
                (playlist != null) &&
                (playlist.isSamePlaylist(audioService.getPlaylist())) );
    }

    /**
     * With the refresh item present its action view is expanded now; otherwise the request is
     * remembered for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (repeatMenuItem != null) {
            MenuItemCompat.expandActionView(repeatMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * The pending request is cleared even without a menu item, so a later onCreateOptionsMenu will
     * not show progress.
     */
    private void hideRefreshAction() {
        if (repeatMenuItem != null) {
            MenuItemCompat.collapseActionView(repeatMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Builds the share text for one item. With a title, present metadata is added in parentheses
     * and a shareable URI appended, e.g. "Song", "Band", "Live" give "Song (Band, Live)". Without
     * a title only the URI is used, and the result is always wrapped in listening_to.
     */
    private String buildTrackLabel(AudioItem item) {
        String msg = "";

        if (item != null) {
            String trackTitle = item.title;
            if ((trackTitle != null) && (trackTitle.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));
                msg = trackTitle;
                if ((hasArtist) || (hasAlbum) || (hasYear)) {
                    msg += " (";
                    if (hasArtist) {
                        msg += artist;
                        if (hasAlbum) {
                            msg += ", " + album;
                        }
                        if (hasYear) {
                            msg += ", " + year;
                        }
                    } else if (hasAlbum) {
                        msg += album;
                        if (hasYear) {
                            msg += ", " + year;
                        } } else if (hasYear) {
                        msg += year;
                    } msg += ")";
                }

                if (item.hasShareableUri()) {
                    if (msg.length() > 0) msg += " ";
                    msg += item.uri;
                }

            } else {
                String uri = item.uri;
                if ((uri != null) && (uri.length() > 0)) {
                    msg = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, msg);
    }

    private void setTrackTitle(String title) {
        // statusText is updated before the view so the saved state follows the text even when the
        // view is missing.
        statusText = title;
        if (trackTitleView == null) trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setTimeText(String time) {
        // The time view is looked up on first use and cached; onStop does not drop this one.
        if (timeCurrentView == null) timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null) {
            timeCurrentView.setText(time);
        }
    }

    /**
     * Polls the service position and reposts itself every 1000 ms while playing; once playback
     * stops it stops rescheduling.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    int currentPosition = position;

                    // -1 from getPosition means no position yet; the display then shows 0:00.
                    if (currentPosition != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000);
                } else {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        setTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        setTimeText("0:00");
                    }
                    // timeCurrentView was just filled by setTimeText, but it stays null when the
                    // layout has no time view.
                    if (audioService.isPlaying()) timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    private void showToast(String msg) {
        if ((msg != null) && (msg.length() > 0)) {
            // One Toast is reused, so a new message replaces the one on screen instead of queueing
            // behind it.
            if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    private boolean canWriteSettings() {
        // Below API 23 no runtime write-settings grant exists, so it counts as allowed.
        return ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ?
                (Settings.System.canWrite(this)) : true);
    }

    private boolean isPhoneDevice() {
        final TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager is treated as a phone, so only a reported PHONE_TYPE_NONE
        // disables ringtone features.
        return ((tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    /**
     * Checks each precondition in turn (mounted external storage, a playlist, a valid index, not a
     * live stream, a phone for ringtones) and shows a toast for the first one that fails.
     * Otherwise it asks SetRingtoneService to apply the item.
     */
    private void setAsSound(int pos, int type) {
        boolean externalAvailable = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        if (externalAvailable) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(pos)) item = playlist.getItem(pos);
                if (item != null) {
                    if (item.source.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, soundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else if (!isPhoneDevice() && (type == RingtoneManager.TYPE_RINGTONE)) {
                        // No phone to use the ringtone on
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("net.mivorio.dev622020.app687577.SetRingtoneService.AUDIO_ITEM", item);
                        // The playlist folder is sent along with the item.
                        intent.putExtra("net.mivorio.dev622020.app687577.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("net.mivorio.dev622020.app687577.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, soundTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Selects a track, hands the playlist to the service and sends play for that index. Nothing is
     * sent when the adapter has no item there or the service is not connected.
     */
    private void playTrack(int selectedIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(selectedIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = (adapter != null) ? (AudioItem) adapter.getItem(selectedIndex) : null;
        if ((audioItem != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("net.mivorio.dev622020.app687577.extra.TRACK_INDEX", selectedIndex);
            startService(intent);
            // Nulling the title view makes updateNowPlaying write the new now-playing text, since
            // it only sets the title when this reference is null.
            trackTitleView = null;
            // With no binding yet the play intent also binds, and onServiceConnected then updates
            // the display.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateNowPlaying();
            }
        }
    }

    /**
     * Refreshes title, time and button state from the service, only when it plays this screen's
     * playlist.
     */
    private void updateNowPlaying() {
        if ( (audioService != null) &&
                (isCurrentPlaylistActive())) {
            if (audioService.hasTrack()) {
                // The title is written only when no title view is cached; setTrackTitle caches it,
                // so this happens once per reset.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    if (timeCurrentView != null) {
                        // Removing before posting keeps at most one pending updater from this
                        // path.
                        timeCurrentView.removeCallbacks(progressUpdater);
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayButtons(audioService.isPlaying());
        }
    }

    /**
     * Stores the first fully visible row, using 0 when none is fully visible (-1), plus the
     * playlist's playback state and current index.
     */
    private void savePlaylistPosition() {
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
     * Listens for the ringtone service's set and error broadcasts but changes nothing on either.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!"net.mivorio.dev622020.app687577.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "net.mivorio.dev622020.app687577.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies playback broadcasts to the controls and rows, but only while the service plays this
     * screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (isCurrentPlaylistActive()) {
                if ("net.mivorio.dev622020.app687577.broadcast.STATE_CHANGED".equals(action)) {
                    String stateString = intent.getStringExtra("net.mivorio.dev622020.app687577.extra.STATE");
                    intent.getIntExtra("net.mivorio.dev622020.app687577.extra.PLAYER_TYPE", 0);
                    // A missing or unknown state string makes valueOf throw.
                    switch (AudioService.PlaybackState.valueOf(stateString)) {
                        case Preparing: {
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayButtons(true);
                            if (blinker != null) {
                                if (timeCurrentView != null) {
                                    blinker.stop();
                                    timeCurrentView.setVisibility(View.VISIBLE);
                                }
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeText("0:00");
                            break;
                        }
                        case Stopped: {
                            if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeText("0:00");
                            updatePlayButtons(false);
                            if (blinker != null) {
                                if (timeCurrentView != null) {
                                    blinker.stop();
                                    timeCurrentView.setVisibility(View.VISIBLE);
                                }
                            }
                            // On stop the title is blanked unless it already shows the no_track
                            // placeholder.
                            if ((statusText != null)
                                    && (!statusText.equals(getString(R.string.no_track)))) {
                                setTrackTitle("");
                            }
                            break;
                        }
                        case Playing: {
                            updateNowPlaying();
                            updatePlayButtons(true);
                            if (blinker != null) {
                                if (timeCurrentView != null) {
                                    blinker.stop();
                                    timeCurrentView.setVisibility(View.VISIBLE);
                                }
                            }
                            break;
                        }
                        case Paused: {
                            updatePlayButtons(false);
                            if (blinker != null) blinker.start();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                    // Every state change redraws all rows so the playing marker moves.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else if ("net.mivorio.dev622020.app687577.broadcast.POSITION_CHANGED".equals(action)) {
                    // The seekbar may be missing
                    if (seekBar != null) {
                        // A missing position extra reads as 0 and shows 0:00.
                        int location = intent.getIntExtra("net.mivorio.dev622020.app687577.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(location);
                        setTimeText(TimeFormatter.format(location));
                    } else {
                        int location = intent.getIntExtra("net.mivorio.dev622020.app687577.extra.SEEK_POSITION", 0);
                        setTimeText(TimeFormatter.format(location));
                    }
                } else if ("net.mivorio.dev622020.app687577.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String msg = intent.getStringExtra("net.mivorio.dev622020.app687577.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes the no_track placeholder. Non-empty text while stopped is
                    // blanked unless the title already reads no_track.
                    if ( (msg == null) || (msg.length() == 0) ) {
                        msg = getString(R.string.no_track);
                    } else {
                        if ( (audioService != null) &&
                                (audioService.getState() == AudioService.PlaybackState.Stopped) ) {
                            if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                                msg = "";
                            }
                        }
                    }
                    setTrackTitle(msg);
                } else if (!"net.mivorio.dev622020.app687577.broadcast.TRACK_CHANGED".equals(action)
                        && "net.mivorio.dev622020.app687577.broadcast.ERROR".equals(action)) {
                    // Only ERROR reaches here; TRACK_CHANGED triggers nothing. A null message
                    // leaves the title as it was.
                    final String msg = intent.getStringExtra("net.mivorio.dev622020.app687577.extra.ERROR_MESSAGE");
                    if (msg != null) {
                        setTrackTitle(msg);
                    }
                }
            }
        }
    }

    /**
     * Accepts broadcasts and ignores every one it receives.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
}
