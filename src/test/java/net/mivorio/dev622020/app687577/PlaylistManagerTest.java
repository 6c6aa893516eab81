/*
 * Tests Radio191984_PlaylistManager by calling onHandleIntent directly on the test thread with
 * action intents built by request(), then reading the recorded broadcasts and the static current
 * playlist. The expand test serves a PLS file from a local server on the port a resource link
 * names. The other tests save a one-item playlist through save() and then load, age or break that
 * file.
 */
package net.mivorio.dev622020.app687577;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Radio191984's playlist manager, its requests handled as its worker thread does. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String PFX = "net.mivorio.dev622020.app687577.";
    private static final String EXTRA = PFX + "PlaylistManager.extra.";
    /**
     * Playlist id whose folder part, "Radio191984", loadReadsAFreshFileBack expects back.
     */
    private static final String ID = "Radio191984/radio_playlist_687577_622020_191984";
    /**
     * File name inside the app's files directory, used by save and load.
     */
    private static final String FILE = "Radio191984_playlist.json";

    private Application app;
    private Radio191984_PlaylistManager manager;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        manager = Robolectric.buildService(Radio191984_PlaylistManager.class).create().get();
        // The current playlist is static and outlives a test, so it is cleared before and after
        // each one.
        Radio191984_PlaylistManager.setCurrentPlaylist(null);
    }

    @After
    public void tearDown() {
        Radio191984_PlaylistManager.setCurrentPlaylist(null);
    }

    @Test
    public void expandReplacesThePlsLinkByItsStreamsAndSaves() throws Exception {
        // Third entry of the track file array, a link the manager expands by fetching it.
        String link = app.getResources().getStringArray(R.array.Radio191984_track_files)[2];
        HttpServer server = ScreenHarness.onPort(
                () -> HttpServer.create(new InetSocketAddress("127.0.0.1", URI.create(link).getPort()), 0));
        server.createContext(URI.create(link).getPath(), exchange -> {
            byte[] body = ("[playlist]\nNumberOfEntries=2\nFile1=http://127.0.0.1:8000/one\nTitle1=One\n"
                    + "File2=/two\nVersion=2\n").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            // Closing the exchange ends the response so the manager's read completes.
            exchange.close();
        });
        server.start();
        try {
            Playlist.PlaylistExpander skeleton = new Playlist.PlaylistExpander(app);
            // The skeleton's path becomes the playlist id reported by the expanded broadcast.
            skeleton.path = ID;
            Radio191984_PlaylistManager.setCurrentPlaylist(skeleton.build());
            // The resource extras name the arrays to expand, and SAVE_AFTER_EXPANDING asks for the
            // save that sent.get(1) checks.
            manager.onHandleIntent(request("EXPAND").putExtra(EXTRA + "FILENAME", FILE)
                    .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true)
                    .putExtra(EXTRA + "FILES_RES_ID", R.array.Radio191984_track_files)
                    .putExtra(EXTRA + "TITLES_RES_ID", R.array.Radio191984_track_titles)
                    .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Radio191984_track_descriptions)
                    .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Radio191984_track_types));
        } finally {
            // Stopped in finally so a failed request leaves no bound port for later tests.
            server.stop(0);
        }

        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Broadcasts arrive in order: expanded first, then saved.
        assertEquals(broadcast("PLAYLIST_EXPANDED"), sent.get(0).getAction());
        assertEquals(ID, sent.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist expanded = Radio191984_PlaylistManager.getCurrentPlaylist();
        // Four items: the first two entries from the arrays, then the link at index 2 replaced by
        // its two streams.
        assertEquals(4, expanded.size());
        assertEquals(AudioItem.TrackType.FILE, expanded.getItem(0).source);
        assertTrue(expanded.getItem(1).source.isLiveStream());
        assertEquals("One", expanded.getItem(2).title);
        assertEquals("http://127.0.0.1:8000/one", expanded.getItem(2).uri);
        assertEquals("Stations", expanded.getItem(3).title);
        assertEquals("http://127.0.0.1:8000/two", expanded.getItem(3).uri);
        // Both streams from the PLS file are live streams, like entry 1.
        assertTrue(expanded.getItem(3).source.isLiveStream());
        assertEquals(broadcast("PLAYLIST_SAVED"), sent.get(1).getAction());
        assertTrue(new File(app.getFilesDir(), FILE).isFile());
    }

    @Test
    public void saveWritesTheCurrentPlaylist() {
        save();
        Intent saved = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals(broadcast("PLAYLIST_SAVED"), saved.getAction());
        assertEquals(FILE, saved.getStringExtra(EXTRA + "FILENAME"));
        assertTrue(new File(app.getFilesDir(), FILE).isFile());
    }

    @Test
    public void loadReadsAFreshFileBack() {
        save();
        // Cleared so the loaded playlist can only come from the file.
        Radio191984_PlaylistManager.setCurrentPlaylist(null);
        manager.onHandleIntent(request("LOAD").putExtra(EXTRA + "FILENAME", FILE));

        assertEquals(broadcast("PLAYLIST_LOADED"), last().getAction());
        Playlist loaded = Radio191984_PlaylistManager.getCurrentPlaylist();
        assertEquals(ID, loaded.id);
        assertEquals("Radio191984", loaded.folder);
        assertEquals(1, loaded.size());
        assertEquals("Tune", loaded.getItem(0).title);
        // The "ASSET" type string written by save() comes back as the ASSET enum.
        assertEquals(AudioItem.TrackType.ASSET, loaded.getItem(0).source);
    }

    @Test
    public void staleOrMissingFilesAndExpandingNothingAreReported() throws Exception {
        save();
        // Sleeps past the 10 ms MAX_AGE_MILLISECS given below, so the saved file counts as stale.
        Thread.sleep(20);
        manager.onHandleIntent(request("LOAD").putExtra(EXTRA + "FILENAME", FILE)
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L));
        assertEquals(broadcast("PLAYLIST_NOT_LOADED"), last().getAction());
        assertEquals("STALE", last().getStringExtra(EXTRA + "STATUS"));

        manager.onHandleIntent(request("LOAD").putExtra(EXTRA + "FILENAME", "missing.json"));
        assertEquals(broadcast("PLAYLIST_NOT_LOADED"), last().getAction());
        assertEquals("NOT_FOUND", last().getStringExtra(EXTRA + "STATUS"));

        // A lone "{" is malformed JSON, which must load as ERROR_LOADING.
        Files.write(new File(app.getFilesDir(), "broken.json").toPath(), "{".getBytes(StandardCharsets.UTF_8));
        manager.onHandleIntent(request("LOAD").putExtra(EXTRA + "FILENAME", "broken.json"));
        assertEquals("ERROR_LOADING", last().getStringExtra(EXTRA + "STATUS"));
        // getStatus reports the same failure as the broadcast.
        assertEquals(PlaylistStatus.ERROR_LOADING, Radio191984_PlaylistManager.getStatus(app));

        Radio191984_PlaylistManager.setCurrentPlaylist(null);
        // Expanding with no current playlist fails with ERROR_EXPANDING.
        manager.onHandleIntent(request("EXPAND").putExtra(EXTRA + "FILENAME", FILE));
        assertEquals(broadcast("ERROR"), last().getAction());
        assertEquals("ERROR_EXPANDING", last().getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Radio191984_PlaylistManager.getStatus(app));
    }

    private void save() {
        // One ASSET track, "tune.mp3" titled "Tune", in playlist ID, written to FILE.
        Radio191984_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander(ID, "Radio")
                .expand(new String[] {"tune.mp3"}, new String[] {"Tune"}, new String[] {"A tune"},
                        new String[] {"ASSET"}).build());
        manager.onHandleIntent(request("SAVE").putExtra(EXTRA + "FILENAME", FILE));
    }

    private static Intent request(String action) {
        // Action names combine the package prefix with the Radio191984 manager prefix.
        return new Intent(PFX + "Radio191984.PlaylistManager.action." + action);
    }

    private static String broadcast(String name) {
        return PFX + "Radio191984.PlaylistManager.broadcast." + name;
    }

    private Intent last() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        return sent.get(sent.size() - 1);
    }
}
