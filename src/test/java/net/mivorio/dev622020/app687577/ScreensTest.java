/*
 * Walks every launcher row. For each row whose intent names a component, it opens that screen in a
 * fresh ScreenHarness, checks that the list shows the screen's track titles in order, taps row 0
 * and checks that AudioService plays the first title and the screen shows it. The screen's simple
 * class name picks its NAME_track_titles array. A loopback server on port 8000 answers the
 * screens' .pls links, and each screen is ended before the next one opens.
 */
package net.mivorio.dev622020.app687577;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.util.Collections;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Every screen the launcher lists: it shows its tracks, and a tap on the first plays it through AudioService. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    @Test
    public void everyScreenOpensFromTheLauncherShowsItsTracksAndPlaysTheFirst() throws Exception {
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        Resources res = launcher.getResources();
        int rows = res.obtainTypedArray(R.array.main_entries).length();
        int screens = 0;
        // The screens' .pls links are expanded from this server; each lists one stream of it.
        HttpServer links = ScreenHarness.servePlaylists(8000, Collections.singletonList("/stream"));
        try {
            for (int row = 0; row < rows; row++) {
                Intent intent = ScreenHarness.fromLauncher(launcher, row);
                if (intent.getComponent() == null) {
                    continue; // the store link
                }
                // Drops everything up to the last dot, so ".Radio191983" becomes "Radio191983",
                // the prefix of the screen's titles array.
                String name = intent.getComponent().getShortClassName().replaceFirst(".*\\.", "");
                String[] titles = res.getStringArray(
                        res.getIdentifier(name + "_track_titles", "array", launcher.getPackageName()));
                // A new harness for each screen gives each one its own AudioService.
                ScreenHarness harness = new ScreenHarness();
                Activity screen = harness.open(intent);

                RecyclerView list = screen.findViewById(R.id.recycler);
                // The screen's name is the assertion message, so a failure names the screen.
                assertEquals(name, titles.length, list.getAdapter().getItemCount());
                for (int i = 0; i < titles.length; i++) {
                    TextView title = ScreenHarness.row(screen, i).findViewById(R.id.title_text);
                    assertEquals(name, titles[i], title.getText().toString());
                }

                ScreenHarness.row(screen, 0).performClick();
                harness.run();
                assertEquals(name, AudioService.PlaybackState.Playing, harness.audio.getState());
                assertEquals(name, titles[0], harness.audio.getCurrentItem().title);
                assertEquals(name, titles[0],
                        ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
                // Takes the screen through pause, stop and destroy before the next screen opens.
                harness.controller.pause().stop().destroy();
                screens++;
            }
        } finally {
            links.stop(0);
        }
        // Fails if every row lacked a component, since the loop would then check nothing.
        assertTrue(screens > 0);
    }
}
