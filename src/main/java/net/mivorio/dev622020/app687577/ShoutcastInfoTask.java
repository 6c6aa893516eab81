/*
 * AsyncTask that fetches the Shoutcast status page beside a stream address and reports it to a
 * TrackCallback. doInBackground builds the page address, reads and parses the page, and records an
 * error code in a field. onPostExecute reads that code on the UI thread.
 */
package net.mivorio.dev622020.app687577;

import android.os.AsyncTask;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the status page "7.html" of the Shoutcast server of a stream address. The callback gets
 * the parsed status, or onError with the address and a code followed by ShoutcastInfo.empty():
 * -1 the page is not a status page, -2 the server could not be read, -3 it answered with an HTTP
 * error.
 */
public final class ShoutcastInfoTask extends AsyncTask<String, Void, ShoutcastInfo>
        implements Cancellable {

    public interface TrackCallback {
        void onError(String url, int code);

        void onShoutcastInfo(ShoutcastInfo info);
    }

    private final TrackCallback callback;
    /**
     * Written in doInBackground and read in onPostExecute, which AsyncTask runs in that order.
     */
    private String url;
    private int error;

    public ShoutcastInfoTask(TrackCallback callback) {
        this.callback = callback;
    }

    @Override
    protected ShoutcastInfo doInBackground(String... urls) {
        // Only urls[0] is used.
        url = urls[0];
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(url);
            // Keeps protocol, host and port and replaces the path, e.g. a stream at
            // host:8000/stream is read from host:8000/7.html. With no port, -1 makes URL use the
            // protocol's default.
            connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(),
                    stream.getPort(), "/7.html").openConnection();
            // Shoutcast servers send the page, not the stream, only to browsers.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            // Any status other than 200 ends as -3 without reading the body.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                error = -3;
                return null;
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                page.write(buffer, 0, n);
            }
            // The whole body is buffered and decoded as UTF-8 before parsing.
            ShoutcastInfo info = ShoutcastInfo.parse(page.toString("UTF-8"));
            if (info == null) {
                error = -1;
            }
            return info;
        } catch (IOException e) {
            // A malformed address throws MalformedURLException, an IOException, so it too ends as
            // -2.
            error = -2;
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        // On failure the callback gets onError and then still onShoutcastInfo with the shared
        // empty instance, so onShoutcastInfo is called once per completed task.
        if (info == null) {
            callback.onError(url, error);
            info = ShoutcastInfo.empty();
        }
        callback.onShoutcastInfo(info);
    }
}
