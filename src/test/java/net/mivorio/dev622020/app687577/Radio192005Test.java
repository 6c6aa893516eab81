package net.mivorio.dev622020.app687577;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import shoutcast.ShoutcastStatusServer;

/** Radio192005 shows a stream's status through its own display method, once typed for another status class. */
@RunWith(RobolectricTestRunner.class)
public class Radio192005Test {

    @After
    public void tearDown() {
        Radio192005_PlaylistManager.setCurrentPlaylist(null);
    }

    @Test
    public void streamTrackInfoShowsTheSongAndTheStatus() throws Exception {
        ShoutcastStatusServer server = new ShoutcastStatusServer(0, "Song B", 3, 50, 64);
        try {
            Application app = RuntimeEnvironment.getApplication();
            shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                    Robolectric.buildService(AudioService.class).create().get().onBind(null));
            Radio192005 activity = Robolectric.buildActivity(Radio192005.class).setup().get();
            Radio192005_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander(
                    "Radio192005/radio_playlist_687577_622020_192005", "Radio 192005").expand(
                    new String[] { server.streamUrl() }, new String[] { "Live" }, new String[] { "The stream" },
                    new String[] { "LIVE_STREAM" }).build());
            activity.sendBroadcast(new Intent("net.mivorio.dev622020.app687577.Radio192005.PlaylistManager"
                    + ".broadcast.PLAYLIST_LOADED").addCategory(Intent.CATEGORY_DEFAULT));
            shadowOf(Looper.getMainLooper()).idle();

            RoboMenuItem item = new RoboMenuItem(0);
            item.setGroupId(6);
            activity.onContextItemSelected(item);
            Dialog dialog = null;
            for (int i = 0; i < 200 && dialog == null; i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
                Dialog latest = ShadowDialog.getLatestDialog();
                dialog = latest != null && latest.findViewById(R.id.title_text) != null ? latest : null;
            }
            String nl = System.getProperty("line.separator");
            assertEquals("Live" + nl + nl + "Song B", text(dialog, R.id.title_text));
            assertEquals(String.join(nl, "Stream is online", "Listeners: 3 (3 unique)", "Peak listeners: 3",
                    "Max listeners: 50", "Bitrate: 64 kbps"), text(dialog, R.id.shoutcast_text));
        } finally {
            server.stop();
        }
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
