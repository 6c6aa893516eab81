/*
 * Checks the track-info dialog on Radio192005, Radio192010 and Radio192016. Each test opens the
 * screen, puts a two-track playlist (the asset jingle.wav, then the live stream of a local
 * ShoutcastStatusServer) into the screen's static PlaylistManager holder and broadcasts
 * PLAYLIST_LOADED so the screen takes it. It then picks track info from the context menu and polls
 * until the dialog shows. @After stops the server and clears the static playlists, so a later test
 * starts without one.
 */
package net.mivorio.dev622020.app687577;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;
import java.util.function.Consumer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import shoutcast.ShoutcastStatusServer;

/**
 * The track-info dialog of the screens whose own path to it differs from the one RadioScreenTest covers: 192005
 * and 192010 once read a stream's status through another task and type, and 192016 is written anew with its
 * four helpers.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoScreensTest {
    /**
     * The dialog joins its lines with the platform line separator, so the expected strings use it
     * as well.
     */
    private static final String NL = System.getProperty("line.separator");
    private ShoutcastStatusServer server;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free port; streamUrl() gives the resulting stream
        // address.
        server = new ShoutcastStatusServer(0, "Song A", 12, 100, 128);
        Application app = RuntimeEnvironment.getApplication();
        // Registers a built AudioService's binder so the screen's bindService succeeds; the tests
        // only read the dialog, so the service is not kept.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                Robolectric.buildService(AudioService.class).create().get().onBind(null));
    }

    @After
    public void tearDown() {
        server.stop();
        // The static playlists outlive a test, so they are cleared to keep one test's playlist out
        // of the next.
        Radio192005_PlaylistManager.setCurrentPlaylist(null);
        Radio192010_PlaylistManager.setCurrentPlaylist(null);
        Radio192016_PlaylistManager.setCurrentPlaylist(null);
    }

    @Test
    public void radio192005ShowsTheStreamStatus() throws Exception {
        assertStreamStatus(showTrackInfo(open(Radio192005.class, Radio192005_PlaylistManager::setCurrentPlaylist), 1));
    }

    @Test
    public void radio192010ShowsTheStreamStatus() throws Exception {
        assertStreamStatus(showTrackInfo(open(Radio192010.class, Radio192010_PlaylistManager::setCurrentPlaylist), 1));
    }

    @Test
    public void radio192016ShowsTheStreamStatusAndTheAssetsOwnText() throws Exception {
        MivorioActivity activity = open(Radio192016.class, Radio192016_PlaylistManager::setCurrentPlaylist);
        assertStreamStatus(showTrackInfo(activity, 1));
        Dialog asset = showTrackInfo(activity, 0);
        assertEquals("Jingle", text(asset, R.id.title_text));
        assertEquals("The jingle", text(asset, R.id.description_text));
    }

    /** Opens the screen and hands it, through its manager, a playlist of an asset and the stand-in's stream. */
    private MivorioActivity open(Class<? extends MivorioActivity> screen, Consumer<Playlist> setCurrentPlaylist) {
        MivorioActivity activity = Robolectric.buildActivity(screen).setup().get();
        String name = screen.getSimpleName();
        // The four arrays are parallel, giving file, title, description and type per track: index
        // 0 is the ASSET "Jingle" and index 1 the LIVE_STREAM "Live" at the server's address.
        setCurrentPlaylist.accept(new Playlist.PlaylistExpander(name + "/radio_playlist", name).expand(
                new String[] { "jingle.wav", server.streamUrl() }, new String[] { "Jingle", "Live" },
                new String[] { "The jingle", "The stream" }, new String[] { "ASSET", "LIVE_STREAM" }).build());
        // The action is the screen's package-qualified name followed by
        // PlaylistManager.broadcast.PLAYLIST_LOADED, sent with the default category; idling the
        // looper delivers it before open returns.
        activity.sendBroadcast(new Intent("net.mivorio.dev622020.app687577." + name
                + ".PlaylistManager.broadcast.PLAYLIST_LOADED").addCategory(Intent.CATEGORY_DEFAULT));
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Picks "Track info" in the track's context menu (group 6) and waits for the lookup's dialog. */
    private static Dialog showTrackInfo(MivorioActivity activity, int position) throws InterruptedException {
        activity.removeDialog(2); // Robolectric prepares a managed dialog only when it creates it
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(6);
        activity.onContextItemSelected(item);
        // The lookup finishes off the main thread, so this idles and sleeps up to 200 times 50 ms,
        // about 10 s. A dialog counts only once it shows and holds title_text, so a showing dialog
        // without the info layout is not taken.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing() && dialog.findViewById(R.id.title_text) != null) {
                return dialog;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no track info");
    }

    private static void assertStreamStatus(Dialog dialog) {
        // A stream's title shows the track title, a blank line, then the current song.
        assertEquals("Live" + NL + NL + "Song A", text(dialog, R.id.title_text));
        // The figures come from the server's arguments: 12 current and unique listeners, a peak of
        // 12, a maximum of 100 and 128 kbps.
        assertEquals(String.join(NL, "Stream is online", "Listeners: 12 (12 unique)", "Peak listeners: 12",
                "Max listeners: 100", "Bitrate: 128 kbps"), text(dialog, R.id.shoutcast_text));
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
