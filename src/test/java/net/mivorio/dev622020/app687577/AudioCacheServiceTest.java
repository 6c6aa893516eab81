/*
 * Drives AudioCacheService through a local HTTP server. send() posts one action, runs inline each
 * service it started (FileDownloader, AudioCacheSaver or AudioCacheLoader), then idles the main
 * looper, while a receiver registered in setUp records the cache broadcasts. Tests read the last
 * broadcast and the service's cache index to check downloads, errors, cancelling and saving.
 */
package net.mivorio.dev622020.app687577;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix shared by every action, extra and broadcast name used below.
     */
    private static final String P = "net.mivorio.dev622020.app687577.";
    private HttpServer server;
    private String base;
    private final List<Intent> broadcasts = new ArrayList<>();
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, and base records the one chosen.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/track.mp3", ex -> respond(ex, "audio/mpeg"));
        // Same body as the track but with an HTML content type; "/missing.mp3" has no context, so
        // the server answers it with 404.
        server.createContext("/page.mp3", ex -> respond(ex, "text/html"));
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "LOADED"}) {
            filter.addAction(P + "AudioCache.broadcast." + action);
        }
        // Adding the default category lets broadcasts that carry it still match the filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter, Context.RECEIVER_NOT_EXPORTED);
        // Runs AsyncTask work inline on the calling thread, so any background step finishes before
        // the looper is idled.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private static void respond(com.sun.net.httpserver.HttpExchange ex, String type) throws java.io.IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        // The length 5 matches the "audio" body, which downloadsOnceThenDeletes checks as the file
        // size.
        ex.sendResponseHeaders(200, 5);
        try (OutputStream out = ex.getResponseBody()) {
            out.write("audio".getBytes());
        }
    }

    /** Sends one action to the service, then runs the services it starts, as Android would. */
    private Intent send(AudioCacheService service, String action, String extra, String value) {
        // Cleared first so the returned intent answers only this command.
        broadcasts.clear();
        service.onStartCommand(new Intent(P + "AudioCache.action." + action).putExtra(P + "extra." + extra, value), 0, 1);
        // Keeps taking started services until none remain, so any queued after the first are also
        // run.
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            String name = started.getComponent().getShortClassName();
            if (name.endsWith("FileDownloader")) {
                Robolectric.buildService(FileDownloader.class, started).create().get().onHandleIntent(started);
            } else if (name.endsWith("AudioCacheSaver")) {
                Robolectric.buildService(AudioCacheSaver.class, started).create().get().onHandleIntent(started);
            } else {
                // Any other service name is taken to be the loader.
                Robolectric.buildService(AudioCacheLoader.class, started).create().get().onHandleIntent(started);
            }
        }
        // Delivers broadcasts queued on the main looper to the receiver.
        shadowOf(Looper.getMainLooper()).idle();
        // An empty intent when nothing arrived keeps getAction() from throwing, so the assertion
        // reports a null action instead.
        return broadcasts.isEmpty() ? new Intent() : broadcasts.get(broadcasts.size() - 1);
    }

    @Test
    public void downloadsOnceThenDeletes() {
        AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
        String uri = base + "/track.mp3";
        Intent reply = send(service, "DOWNLOAD", "FROM_URI", uri);
        assertEquals(P + "AudioCache.broadcast.DOWNLOADED", reply.getAction());
        File file = new File(reply.getStringExtra(P + "extra.TO_PATH"));
        // The file lands directly in the cache directory and holds the 5 body bytes.
        assertEquals(new File(service.getCachePath()), file.getParentFile());
        assertEquals(5, file.length());
        assertTrue(service.isCached(uri));

        reply = send(service, "DOWNLOAD", "FROM_URI", uri);
        assertEquals(P + "AudioCache.broadcast.ALREADY_IN_CACHE", reply.getAction());

        reply = send(service, "DELETE", "FROM_URI", uri);
        assertEquals(P + "AudioCache.broadcast.DELETED", reply.getAction());
        assertFalse(file.exists());
        assertFalse(service.isCached(uri));
    }

    @Test
    public void htmlOrMissingFileIsAnError() {
        AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
        for (String path : new String[] {"/page.mp3", "/missing.mp3"}) {
            Intent reply = send(service, "DOWNLOAD", "FROM_URI", base + path);
            // The path is the assertion message, telling which of the two cases failed.
            assertEquals(path, P + "AudioCache.broadcast.ERROR", reply.getAction());
            assertEquals(CacheItem.CacheState.ERROR, service.getStatus(base + path));
            // Neither failure leaves a partial file at the path the service would use.
            assertFalse(new File(service.getPath(base + path)).exists());
        }
    }

    @Test
    public void cancellingADownloadIsNoError() {
        AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
        String uri = base + "/track.mp3";
        // Marks the URI as downloading at 10 without a real download, so only the cancel path
        // runs.
        service.setProgressAndStatus(uri, 10, CacheItem.CacheState.DOWNLOADING);
        service.cancelDownload(uri);
        // cancelDownload starts one service, which is run here as FileDownloader.
        Intent cancel = shadowOf(app).getNextStartedService();
        Robolectric.buildService(FileDownloader.class, cancel).create().get().onHandleIntent(cancel);
        shadowOf(Looper.getMainLooper()).idle();
        // A cancel sends no broadcast and leaves the state as it was.
        assertTrue(broadcasts.isEmpty());
        assertEquals(CacheItem.CacheState.DOWNLOADING, service.getStatus(uri));
    }

    @Test
    public void cacheIndexSurvivesSaveAndLoad() {
        AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
        // Sets state, progress, completion and path so the round trip of each field is checked.
        service.setProgressAndStatus("http://a/1.mp3", 42, CacheItem.CacheState.PAUSED);
        service.setCompleted("http://a/1.mp3", true);
        service.setPath("http://a/1.mp3", "/x/1.mp3");
        send(service, "SAVE_CACHE", "FILENAME", "Radio191983_cache.dat");

        // A second service instance reads the file the first one wrote.
        AudioCacheService other = Robolectric.buildService(AudioCacheService.class).create().get();
        Intent reply = send(other, "LOAD_CACHE", "FILENAME", "Radio191983_cache.dat");
        assertEquals(P + "AudioCache.broadcast.LOADED", reply.getAction());
        CacheItem item = other.getItem("http://a/1.mp3");
        assertEquals(CacheItem.CacheState.PAUSED, item.state);
        assertEquals(42, item.progress);
        assertTrue(item.completed);
        assertEquals("/x/1.mp3", item.path);
    }
}
