// Stand-in for a Shoutcast stream server (outside code): on loopback it serves the stream status
// page "/7.html" that ShoutcastInfoTask reads, built from what it is started with.
// By hand: java stubs/shoutcast/ShoutcastStatusServer.java PORT SONG LISTENERS MAX_LISTENERS BITRATE
package shoutcast;

import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public final class ShoutcastStatusServer {
    private final HttpServer server;

    /** Starts serving; port 0 takes a free port. Online; peak and unique listeners = listeners. */
    public ShoutcastStatusServer(int port, String song, int listeners, int maxListeners, int bitrate)
            throws IOException {
        String title = song.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        byte[] page = ("<html><body>" + listeners + ",1," + listeners + "," + maxListeners + ","
                + listeners + "," + bitrate + "," + title + "</body></html>")
                .getBytes(StandardCharsets.UTF_8);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/7.html", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(200, page.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(page);
            }
        });
        server.start();
    }

    /** The stream address on this server, as a station would list it. */
    public String streamUrl() {
        // This stub creates no context for /stream, so a request there gets a 404, whereas a real
        // Shoutcast server sends the audio stream at that address.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        ShoutcastStatusServer server = new ShoutcastStatusServer(Integer.parseInt(args[0]), args[1],
                Integer.parseInt(args[2]), Integer.parseInt(args[3]), Integer.parseInt(args[4]));
        System.out.println("Serving " + server.streamUrl().replace("/stream", "/7.html"));
    }
}
