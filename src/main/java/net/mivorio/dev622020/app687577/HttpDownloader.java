/*
 * Downloads one HTTP resource through three static steps that share a single HttpURLConnection.
 * openConnection sends the GET and rejects any status but 200. isUnacceptableContentType then
 * checks the response's media type, and writeToFile streams the body to disk. Call them in that
 * order. writeToFile always disconnects, so the connection cannot be reused afterwards, and a
 * failed openConnection has already disconnected before it throws. The ProgressListener runs on
 * the copying thread and can stop the copy from inside the loop.
 */
package net.mivorio.dev622020.app687577;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * HTTP GET of a file: opens the connection, checks its content type and writes the body to disk.
 */
public final class HttpDownloader {

    public interface ProgressListener {
        void onBytesWritten(long bytes);

        /** Called with the bytes written so far; returning true cancels the download. */
        boolean onProgress(long bytes);
    }

    private HttpDownloader() {
    }

    /** Connects and throws an IOException unless the server answers 200 OK. */
    public static HttpURLConnection openConnection(String url, String accept, String userAgent,
            int connectTimeout, int readTimeout) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(connectTimeout);
        connection.setReadTimeout(readTimeout);
        if (accept != null) {
            connection.setRequestProperty("Accept", accept);
        }
        if (userAgent != null) {
            connection.setRequestProperty("User-Agent", userAgent);
        }
        // getResponseCode sends the request and blocks until the status arrives, so both timeouts
        // must be set before it.
        int code = connection.getResponseCode();
        // Only exactly 200 passes, so 206 or any other 2xx is rejected as well.
        if (code != HttpURLConnection.HTTP_OK) {
            String message = "HTTP " + code + " " + connection.getResponseMessage();
            // The caller never receives this connection, so it is closed here before the exception
            // leaves.
            connection.disconnect();
            throw new IOException(message);
        }
        return connection;
    }

    public static boolean isUnacceptableContentType(HttpURLConnection connection, Collection<String> mimeTypes) {
        String type = connection.getContentType();
        if (type == null) {
            return false;
        }
        // Parameters are dropped before comparing, so "audio/mpeg; charset=x" becomes
        // "audio/mpeg". A missing header counts as acceptable, and true means the type is in the
        // given collection.
        type = type.split(";")[0].trim();
        for (String mimeType : mimeTypes) {
            if (mimeType.equalsIgnoreCase(type)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Writes to a ".part" file that takes the final name only when complete, so a cancelled or
     * broken download leaves nothing under it.
     */
    public static void writeToFile(HttpURLConnection connection, File file, ProgressListener listener)
            throws IOException {
        File partial = new File(file.getPath() + ".part");
        try {
            boolean cancelled = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partial)) {
                byte[] buffer = new byte[8192];
                long written = 0;
                // cancelled is tested before each read, so once onProgress returns true no further
                // bytes are read.
                for (int n; !cancelled && (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                    written += n;
                    listener.onBytesWritten(n);
                    // onBytesWritten gets each chunk and onProgress the running total: reads of
                    // 8192, 8192 and 100 bytes give totals 8192, 16384 and 16484.
                    cancelled = listener.onProgress(written);
                }
            }
            // A cancelled download returns normally without an exception and without renaming, so
            // the target file is simply absent.
            if (!cancelled && !partial.renameTo(file)) {
                throw new IOException("Unable to write " + file);
            }
        } finally {
            connection.disconnect();
            // After a successful rename the .part file no longer exists and this delete does
            // nothing; otherwise it removes the leftover partial data.
            partial.delete();
        }
    }
}
