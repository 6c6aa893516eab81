/*
 * Exercises AudioService and SoundboardService on shadowed media players. addMedia registers both
 * URIs with ShadowMediaPlayer, playlist() builds a FILE playlist, and start() makes a service
 * holding it. send() issues one command, then advances the main looper so preparation and
 * broadcasts complete. last() scans the recorded broadcasts for the state, text and error checks.
 */
package net.mivorio.dev622020.app687577;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import java.io.IOException;
import java.time.Duration;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String ONE = "http://127.0.0.1:8000/one.mp3";
    private static final String TWO = "http://127.0.0.1:8000/two.mp3";
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void addMedia() {
        for (String uri : new String[] {ONE, TWO}) {
            // Each URI gets a 5000 ms duration and a 100 ms preparation delay, so a track ends
            // after 5 s of looper time.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(uri)),
                    new ShadowMediaPlayer.MediaInfo(5000, 100));
        }
    }

    private static Playlist playlist(String... uris) {
        String[] titles = new String[uris.length];
        String[] types = new String[uris.length];
        for (int i = 0; i < uris.length; i++) {
            // Titles run "Track 1", "Track 2" and so on, which the now-playing and error texts
            // below repeat.
            titles[i] = "Track " + (i + 1);
            types[i] = "FILE";
        }
        // Descriptions stay null; the playlist id and name are fixed test values.
        return new Playlist.PlaylistExpander("Radio0/list", "List").expand(uris, titles, new String[uris.length], types)
                .build();
    }

    private <T extends AudioService> T start(Class<T> type, Playlist playlist) {
        T service = Robolectric.buildService(type).create().get();
        service.setPlaylist(playlist);
        return service;
    }

    private void send(AudioService service, String action, int index) {
        Intent intent = new Intent(action);
        // A negative index leaves the extra off, for commands that take no track.
        if (index >= 0) {
            intent.putExtra(AudioService.EXTRA_TRACK_INDEX, index);
        }
        service.onStartCommand(intent, 0, 1);
        // 200 ms covers the 100 ms preparation delay, so playback has begun before the caller
        // checks it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    /** The last broadcast with this action. */
    private Intent last(String action) {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Walks backwards so the newest match wins; it returns null when none matches, which makes
        // lastState() throw.
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (action.equals(sent.get(i).getAction())) {
                return sent.get(i);
            }
        }
        return null;
    }

    private String lastState() {
        return last(AudioService.BROADCAST_STATE_CHANGED).getStringExtra(AudioService.EXTRA_STATE);
    }

    @Test
    public void playsPausesSkipsRepeatsAndStops() {
        Playlist list = playlist(ONE, TWO);
        AudioService service = start(AudioService.class, list);

        send(service, service.getPlayAction(), 0);
        assertEquals("Playing", lastState());
        assertEquals(ONE, service.getCurrentItem().uri);
        assertEquals("Track 1", service.getNowPlayingText());
        assertEquals("Track 1", last(AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED)
                .getStringExtra(AudioService.EXTRA_NOW_PLAYING_TEXT));

        send(service, service.getPauseAction(), -1);
        assertEquals("Paused", lastState());
        AudioItem paused = last(AudioService.BROADCAST_STATE_CHANGED)
                .getParcelableExtra(AudioService.EXTRA_CURRENT_ITEM);
        assertEquals(ONE, paused.uri);

        send(service, service.getNextAction(), -1);
        assertEquals("Playing", lastState());
        assertEquals(TWO, service.getCurrentItem().uri);
        // The playlist object itself tracks the position that next moves.
        assertEquals(1, list.getCurrentIndex());

        // At the end of the second track, ONE_TRACK plays it again rather than stopping.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        // Kept to show that the repeat replaced the player rather than reusing it.
        MediaPlayer before = service.controller.player;
        // 5000 ms runs the second track to its end, which triggers the repeat.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
        assertSame(AudioService.PlaybackState.Playing, service.getState());
        assertEquals(TWO, service.getCurrentItem().uri);
        // The old player has been released to END while playback goes on, so the repeat used a
        // fresh player.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(before).getState());

        send(service, service.getStopAction(), -1);
        assertEquals("Stopped", lastState());
        assertEquals(-1, service.getPosition());
    }

    @Test
    public void itemThatCannotBePreparedBroadcastsError() {
        String broken = "http://127.0.0.1:8000/missing.mp3";
        // Any data source call for this URI throws IOException, so preparation fails.
        ShadowMediaPlayer.addException(DataSource.toDataSource(app, Uri.parse(broken)), new IOException("404"));
        AudioService service = start(AudioService.class, playlist(broken));

        send(service, service.getPlayAction(), 0);
        // Failing to prepare leaves the service stopped and broadcasts an error naming the track
        // title.
        assertEquals("Stopped", lastState());
        assertEquals("Unable to play Track 1", last(AudioService.BROADCAST_ERROR)
                .getStringExtra(AudioService.EXTRA_ERROR_MESSAGE));
    }

    @Test
    public void soundboardPlaysRewindsAndStopsByItsOwnActions() {
        SoundboardService service = start(SoundboardService.class, playlist(ONE, TWO));

        send(service, SoundboardService.ACTION_PLAY, 0);
        assertSame(AudioService.PlaybackState.Playing, service.getState());
        // One second of playback before rewinding.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        int playedTo = service.getPosition();

        send(service, SoundboardService.ACTION_REWIND, -1);
        // Rewind must move the position back from where playback reached; how far back is not
        // fixed here.
        assertTrue(playedTo >= 1000 && service.getPosition() < playedTo);

        send(service, SoundboardService.ACTION_STOP, -1);
        assertSame(AudioService.PlaybackState.Stopped, service.getState());
        // Stopping the soundboard also drops its controller.
        assertEquals(null, service.controller);
    }
}
