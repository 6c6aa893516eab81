/*
 * Gives tests an activity run as the app runs it: one AudioService per harness, bound for every
 * bindService on its component, and a run() loop that idles the main looper and hands out
 * started-service intents, to AudioService directly and to playlist managers by reflection. Every
 * media source is made playable with a fixed duration under ShadowMediaPlayer. Static helpers lay
 * out RecyclerViews so rows can be reached, serve .pls playlists on loopback and retry servers on
 * fixed ports. Call open() before row(), and run() after any action that starts a service.
 */
package net.mivorio.dev622020.app687577;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import com.sun.net.httpserver.HttpServer;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Runs a screen as the app does: bound to a real AudioService, with the services it starts (the audio service and
 * its playlist manager) handed their intents, and every media source playable under ShadowMediaPlayer.
 */
final class ScreenHarness {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Built when the harness is built, so each harness has its own service; the constructor then
     * registers its binder.
     */
    final AudioService audio = Robolectric.buildService(AudioService.class).create().get();
    ActivityController<? extends Activity> controller;

    ScreenHarness() {
        // Every data source reports 60000 ms of audio and is prepared after 10 ms, which is less
        // than one 50 ms idle step.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 10));
        // Any bindService to AudioService's component receives this service's binder, so the
        // screen and the test see one instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                audio.onBind(null));
    }

    /** The intent that the launcher's row starts. */
    static Intent fromLauncher(MainActivity launcher, int row) {
        // A RecyclerView has view holders only for rows it has laid out, so the row is scrolled to
        // and the list laid out before its holder is fetched.
        RecyclerView list = launcher.findViewById(R.id.recycler);
        list.scrollToPosition(row);
        layout(list);
        list.findViewHolderForAdapterPosition(row).itemView.performClick();
        return shadowOf(launcher).getNextStartedActivity();
    }

    @SuppressWarnings("unchecked")
    <T extends Activity> T open(Intent intent) throws Exception {
        // The activity class is loaded by the name in the intent's component; setup() takes it
        // through create, start and resume.
        controller = Robolectric.buildActivity((Class<T>) Class.forName(intent.getComponent().getClassName()), intent)
                .setup();
        run();
        return (T) controller.get();
    }

    /** Lets the main looper run and hands each started service its intent, until nothing is left. */
    void run() throws Exception {
        idle();
        // Each pass takes one started-service intent, hands it out, then idles; a handler may
        // start more services, which later passes pick up. The loop ends when none are left, and
        // intents for other services are dropped.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; idle()) {
            String name = intent.getComponent().getClassName();
            if (name.equals(AudioService.class.getName())) {
                // Every start is passed flags 0 and start id 1.
                audio.onStartCommand(intent, 0, 1);
            } else if (name.endsWith("_PlaylistManager")) {
                // A fresh manager is built for each intent and onHandleIntent is called on this
                // thread, so its work ends before the loop goes on. getDeclaredMethod finds it
                // only if the manager's own class declares it.
                Object manager = Robolectric.buildService(Class.forName(name).asSubclass(android.app.Service.class))
                        .create().get();
                java.lang.reflect.Method handle = manager.getClass().getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(manager, intent);
            }
        }
    }

    static void idle() {
        // Each idle advances the main looper's clock by 50 ms and runs what falls due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /** The row of the screen's track list at position, laid out. */
    static View row(Activity screen, int position) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        layout(list);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    static void layout(View view) {
        // A fixed 480 by 800 exact size gives the list room to lay out its rows.
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 800);
    }

    /**
     * Serves the .pls links of the screens' tracks on the port the tracks name: each lists the given streams
     * (paths on the same server), without titles.
     */
    static HttpServer servePlaylists(int port, List<String> streams) throws Exception {
        // The server listens only on loopback at the given port; a backlog of 0 leaves the system
        // default.
        HttpServer server = onPort(() -> HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0));
        // Every path gets the same body, but only paths ending in .pls get 200 and the rest 404.
        // For streams "/one" and "/two" the body is "[playlist]", "File1=/one" and "File2=/two" on
        // separate lines.
        server.createContext("/", exchange -> {
            StringBuilder pls = new StringBuilder("[playlist]\n");
            for (int i = 0; i < streams.size(); i++) {
                pls.append("File").append(i + 1).append('=').append(streams.get(i)).append('\n');
            }
            byte[] body = pls.toString().getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().endsWith(".pls") ? 200 : 404,
                    body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }

    static int port(String url) {
        // Returns -1 when the address names no port.
        return URI.create(url).getPort();
    }

    /** Opens a server on a fixed loopback port, waiting while another run still holds the port. */
    static <T> T onPort(Callable<T> open) throws Exception {
        // Tries up to 121 times, 250 ms apart, about 30 s in all; only BindException is retried,
        // and any other exception passes straight through.
        for (int attempt = 0; ; attempt++) {
            try {
                return open.call();
            } catch (BindException e) {
                if (attempt == 120) {
                    throw e;
                }
                Thread.sleep(250);
            }
        }
    }
}
