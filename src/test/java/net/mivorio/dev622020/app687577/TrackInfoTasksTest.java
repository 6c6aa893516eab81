/*
 * Runs the three track-info tasks directly and collects what their callbacks receive into one
 * results list, in call order. ShoutcastInfoTask is pointed at a local status server, at a plain
 * web page and at a server with no pages; AssetTrackInfoTask and RemoteTrackInfoTask read tags
 * that each test registers with ShadowMediaMetadataRetriever. finish() waits for the background
 * work and then idles the main looper, so the callbacks have run before anything is asserted.
 */
package net.mivorio.dev622020.app687577;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import com.sun.net.httpserver.HttpServer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;
import shoutcast.ShoutcastStatusServer;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest {
    /**
     * Shared by both callback kinds: an error appends the url and then the code, and an info
     * appends the object, so the list keeps the order of calls.
     */
    private final List<Object> results = new ArrayList<>();
    private final ShoutcastInfoTask.TrackCallback shoutcastCallback =
            new ShoutcastInfoTask.TrackCallback() {
        @Override
        public void onError(String url, int code) {
            results.add(url);
            results.add(code);
        }

        @Override
        public void onShoutcastInfo(ShoutcastInfo info) {
            results.add(info);
        }
    };
    /**
     * Appends whatever the task reports, null included.
     */
    private final TrackInfoListener trackInfoListener = results::add;

    private static void finish(AsyncTask<?, ?, ?> task) throws Exception {
        // get waits up to 10 s for the background work; idling then delivers the callback posted
        // to the main looper.
        task.get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void shoutcastTaskReadsTheStatusPageOfTheStreamServer() throws Exception {
        ShoutcastStatusServer server = new ShoutcastStatusServer(0, "Song A, live & loud", 12, 100, 128);
        try {
            finish(new ShoutcastInfoTask(shoutcastCallback).execute(server.streamUrl()));
        } finally {
            server.stop();
        }
        assertEquals(1, results.size());
        ShoutcastInfo info = (ShoutcastInfo) results.get(0);
        assertEquals("Song A, live & loud", info.getSongTitle());
        // The status is 1, and the counts come from the constructor's 12, 100 and 128: current,
        // peak and unique 12, maximum 100, bitrate 128.
        assertEquals(Arrays.asList(1, 12, 12, 100, 12, 128), Arrays.asList(info.status,
                info.currentListeners, info.peakListeners, info.maxListeners, info.uniqueListeners,
                info.bitrate));
    }

    @Test
    public void shoutcastTaskReportsAddressesWithoutStatus() throws Exception {
        InetSocketAddress loopback = new InetSocketAddress(InetAddress.getLoopbackAddress(), 0);
        HttpServer web = HttpServer.create(loopback, 0);
        // Only /7.html is answered, with a page that holds no status figures.
        web.createContext("/7.html", exchange -> {
            byte[] page = "<html><body>Welcome, 3 rooms</body></html>".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        web.start();
        // A server with no contexts answers every path with 404.
        HttpServer empty = HttpServer.create(loopback, 0);
        empty.start();
        String page = "http://127.0.0.1:" + web.getAddress().getPort() + "/live";
        String missing = "http://127.0.0.1:" + empty.getAddress().getPort() + "/live";
        try {
            finish(new ShoutcastInfoTask(shoutcastCallback).execute(page));
            finish(new ShoutcastInfoTask(shoutcastCallback).execute(missing));
        } finally {
            web.stop(0);
            empty.stop(0);
        }
        // Runs again after both servers have stopped, so the connection fails.
        finish(new ShoutcastInfoTask(shoutcastCallback).execute(page));
        // Each failure gives onError(url, code) followed by onShoutcastInfo with
        // ShoutcastInfo.empty(): -1 for the page without status, -3 for the 404, and -2 for the
        // address nobody listens on.
        assertEquals(Arrays.asList(page, -1, ShoutcastInfo.empty(), missing, -3, ShoutcastInfo.empty(),
                page, -2, ShoutcastInfo.empty()), results);
    }

    @Test
    public void assetTaskReadsTheTagsOfAnAsset() throws Exception {
        AssetFileDescriptor file = RuntimeEnvironment.getApplication().getAssets().openFd("placeholder.wav");
        // The shadow matches metadata on the asset's descriptor, offset and length, so the task
        // must read the same range for these tags to apply.
        DataSource source = DataSource.toDataSource(file.getFileDescriptor(), file.getStartOffset(),
                file.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist A");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        finish(new AssetTrackInfoTask(trackInfoListener).execute(file));
        TrackInfo info = (TrackInfo) results.get(0);
        // Tags that were never set come back as "" rather than null.
        assertEquals(Arrays.asList("", "Artist A", "", "1999"),
                Arrays.asList(info.title, info.artist, info.album, info.year));
    }

    @Test
    public void remoteTaskReadsTheTagsOfAUrlAndNullForAnUnreadableOne() throws Exception {
        String url = "http://127.0.0.1/a.mp3";
        String unreadable = "http://127.0.0.1/b.mp3";
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_TITLE, "Title B");
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album B");
        // Registers an exception for the unreadable address, so the task gets it when reading that
        // source.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(unreadable),
                new IllegalArgumentException("not audio"));
        finish(new RemoteTrackInfoTask(trackInfoListener).execute(url));
        finish(new RemoteTrackInfoTask(trackInfoListener).execute(unreadable));
        TrackInfo info = (TrackInfo) results.get(0);
        assertEquals(Arrays.asList("Title B", "", "Album B", ""),
                Arrays.asList(info.title, info.artist, info.album, info.year));
        // The task reports null to the listener when the source cannot be read.
        assertNull(results.get(1));
    }
}
