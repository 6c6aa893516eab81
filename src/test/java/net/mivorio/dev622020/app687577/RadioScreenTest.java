/*
 * Drives a Radio191983 screen end to end under Robolectric through a ScreenHarness, which binds
 * the screen to a real AudioService and hands that service the intents the screen starts. The
 * @Before step opens the screen and taps the first row, so every test begins with track 0 playing.
 * Each click is followed by harness.run(), so queued service intents and main-looper work finish
 * before the assertions read the service. The tests cover the transport buttons and clock, shuffle
 * and repeat from the menu and the indicators, the share intent, the track-info dialog against a
 * local status server, the .pls refresh on Radio191984, and Up.
 */
package net.mivorio.dev622020.app687577;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import shoutcast.ShoutcastStatusServer;

/** The jobs every radio screen shares, on Radio191983 (and Radio191984, whose tracks hold a .pls link). */
@RunWith(RobolectricTestRunner.class)
public class RadioScreenTest {
    /**
     * Package prefix the app puts on its SharedPreferences names, so PFX + "AudioActivity" names
     * the file where the repeat mode is checked.
     */
    private static final String PFX = "net.mivorio.dev622020.app687577.";
    /**
     * JUnit makes a new instance for each test, so each test gets its own harness and
     * AudioService.
     */
    private final ScreenHarness harness = new ScreenHarness();
    private Radio191983 screen;
    private String[] titles;

    @Before
    public void openAndPlayTheFirstTrack() throws Exception {
        screen = harness.open(new Intent(harness.app, Radio191983.class));
        titles = screen.getResources().getStringArray(R.array.Radio191983_track_titles);
        // The tap only queues a start intent for AudioService, and run() delivers it; without
        // run() the service would never start playing.
        ScreenHarness.row(screen, 0).performClick();
        harness.run();
    }

    /**
     * Clicks the view and then drains the looper and started services, so the AudioService state
     * shows the click's effect before the caller asserts.
     */
    private void click(int id) throws Exception {
        screen.findViewById(id).performClick();
        harness.run();
    }

    private String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    @Test
    public void controlsAndTimeFollowPlayback() throws Exception {
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        // Moves the main looper's clock 2100 ms past the start of playback so the screen's pending
        // time updates run; 2.1 s is shown as "0:02".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertEquals("0:02", text(screen.getWindow().getDecorView(), R.id.time_current));

        click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, harness.audio.getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());

        // Next moves from track 0 to track 1, checked on the screen's title; prev moves back,
        // checked on the service's current item.
        click(R.id.next);
        assertEquals(titles[1], text(screen.getWindow().getDecorView(), R.id.track_title));
        assertEquals(AudioService.PlaybackState.Playing, harness.audio.getState());
        click(R.id.prev);
        assertEquals(titles[0], harness.audio.getCurrentItem().title);

        click(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, harness.audio.getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void shuffleAndRepeatChangeFromTheMenu() {
        // No harness.run() follows these menu clicks, yet the service's modes change at once, so
        // the screen applies them directly on the bound AudioService.
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, harness.audio.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, harness.audio.getPlaylist().repeatMode);

        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, harness.audio.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, harness.audio.getPlaylist().repeatMode);
        // The repeat mode is also saved by its enum name under REPEAT_MODE; "" is returned only
        // when the key is absent.
        assertEquals("ONE_TRACK", screen.getSharedPreferences(PFX + "AudioActivity", 0).getString("REPEAT_MODE", ""));
    }

    @Test
    public void indicatorsToggleShuffleAndCycleRepeat() throws Exception {
        click(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, harness.audio.getShuffleMode());
        click(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, harness.audio.getShuffleMode());

        // Three taps bring the mode back to OFF, so each tap steps OFF to ONE_TRACK to ALL_TRACKS
        // to OFF, starting from OFF.
        Playlist.RepeatMode[] cycle = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF};
        for (Playlist.RepeatMode expected : cycle) {
            click(R.id.indicator_repeat);
            assertEquals(expected, harness.audio.getPlaylist().repeatMode);
        }
    }

    @Test
    public void shareSendsTheNowPlayingTextWithTheAddressOfAFile() throws Exception {
        // Plays track 2 first so the share text names it: the listening_to string formatted with
        // its title, a space, then that track's file address.
        ScreenHarness.row(screen, 2).performClick();
        harness.run();
        shadowOf(screen).clickMenuItem(R.id.share);
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        String file = screen.getResources().getStringArray(R.array.Radio191983_track_files)[2];
        assertEquals(screen.getString(R.string.listening_to, titles[2]) + " " + file,
                sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** Asks for the track info of the track at position (context menu group 6) and waits for its dialog. */
    private View trackInfo(int position) throws Exception {
        // The menu item's id carries the row position and group 6 selects track info in the
        // screen's onContextItemSelected.
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(6);
        screen.onContextItemSelected(item);
        ((AsyncTask<?, ?, ?>) screen.trackInfoTask).get(10, TimeUnit.SECONDS);
        // The line above waits up to 10 s for the background lookup in trackInfoTask; run() then
        // lets its main-thread result show the dialog.
        harness.run();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog.getWindow().getDecorView();
    }

    @Test
    public void trackInfoShowsTheStreamStatusAndTheAssetsTrack() throws Exception {
        String[] descriptions = screen.getResources().getStringArray(R.array.Radio191983_track_descriptions);
        String stream = screen.getResources().getStringArray(R.array.Radio191983_track_files)[1];
        // The stream address names a fixed port, so the status server must take that port; onPort
        // retries while a previous run still holds it. The server reports song "Song A", 12
        // listeners, a maximum of 100 and 128 kbps.
        ShoutcastStatusServer server = ScreenHarness.onPort(
                () -> new ShoutcastStatusServer(ScreenHarness.port(stream), "Song A", 12, 100, 128));
        View info;
        try {
            info = trackInfo(1);
        } finally {
            server.stop();
        }
        String lines = System.getProperty("line.separator");
        // A stream's title shows the track title, a blank line, then the current song from the
        // status page.
        assertEquals(titles[1] + lines + lines + "Song A", text(info, R.id.title_text));
        // The listener line is the metadata_current_listeners string formatted with 12 current and
        // 12 unique listeners.
        assertTrue(text(info, R.id.shoutcast_text).contains(screen.getString(R.string.metadata_current_listeners, 12, 12)));
        assertEquals(descriptions[1], text(info, R.id.description_text));
        ShadowDialog.getLatestDialog().cancel();
        screen.removeDialog(2); // Robolectric prepares a managed dialog only when it creates it

        // Track 0 is not a stream, so the dialog hides the status section and shows only the title
        // and description.
        info = trackInfo(0);
        assertEquals(titles[0], text(info, R.id.title_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        assertEquals(descriptions[0], text(info, R.id.description_text));
    }

    @Test
    public void refreshExpandsThePlaylistLinkAgainAndSavesIt() throws Exception {
        // Radio191984's third track is a .pls link; the local server takes the port that link
        // names and first lists one stream.
        String link = harness.app.getResources().getStringArray(R.array.Radio191984_track_files)[2];
        // This mutable list is read by the server on every request, so adding "/two" later changes
        // what the next fetch returns.
        List<String> streams = new ArrayList<>(Collections.singletonList("/one"));
        HttpServer server = ScreenHarness.servePlaylists(ScreenHarness.port(link), streams);
        try {
            // A separate harness gives Radio191984 its own AudioService, apart from the
            // Radio191983 opened in @Before.
            ScreenHarness expanding = new ScreenHarness();
            Radio191984 radio = expanding.open(new Intent(expanding.app, Radio191984.class));
            RecyclerView list = radio.findViewById(R.id.recycler);
            // With one stream in the link the list holds 3 rows; after "/two" is added and the
            // screen refreshes, it holds 4, one row per listed stream.
            assertEquals(3, list.getAdapter().getItemCount());

            streams.add("/two");
            // Repeat mode is set before the refresh so the check below shows that the reloaded
            // playlist keeps it.
            shadowOf(radio).clickMenuItem(R.id.repeat_mode_all);
            shadowOf(radio).clickMenuItem(R.id.refresh);
            expanding.run();
            assertEquals(4, list.getAdapter().getItemCount());
            assertEquals(Playlist.RepeatMode.ALL_TRACKS, expanding.audio.getPlaylist().repeatMode);
        } finally {
            server.stop(0);
        }
        // The refreshed playlist is written to Radio191984_playlist.json in the app's files dir;
        // finding "/two" there shows the second expansion was saved.
        File saved = new File(harness.app.getFilesDir(), "Radio191984_playlist.json");
        assertTrue(new String(Files.readAllBytes(saved.toPath()), "UTF-8").contains("/two"));
    }

    @Test
    public void upReturnsToTheLauncher() {
        // Up starts MainActivity and finishes the screen.
        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertEquals(MainActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }
}
