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

/** Radio192010's stream info, which its own code once read from another task and type than ShoutcastInfo. */
@RunWith(RobolectricTestRunner.class)
public class Radio192010Test {

    @After
    public void tearDown() {
        Radio192010_PlaylistManager.setCurrentPlaylist(null);
    }

    @Test
    public void streamTrackInfoShowsTheStatusPage() throws Exception {
        ShoutcastStatusServer server = new ShoutcastStatusServer(0, "Song A", 12, 100, 128);
        try {
            Application app = RuntimeEnvironment.getApplication();
            shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                    Robolectric.buildService(AudioService.class).create().get().onBind(null));
            Radio192010 activity = Robolectric.buildActivity(Radio192010.class).setup().get();
            Radio192010_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander(
                    "Radio192010/radio_playlist_687577_622020_192010", "Radio 192010").expand(
                    new String[] { server.streamUrl() }, new String[] { "Live" }, new String[] { "The stream" },
                    new String[] { "LIVE_STREAM" }).build());
            activity.sendBroadcast(new Intent("net.mivorio.dev622020.app687577.Radio192010.PlaylistManager"
                    + ".broadcast.PLAYLIST_LOADED").addCategory(Intent.CATEGORY_DEFAULT));
            shadowOf(Looper.getMainLooper()).idle();

            RoboMenuItem item = new RoboMenuItem(0);
            item.setGroupId(6);
            activity.onContextItemSelected(item);
            Dialog dialog = null;
            for (int i = 0; i < 200 && dialog == null; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Dialog latest = ShadowDialog.getLatestDialog();
                if (latest != null && latest.isShowing() && latest.findViewById(R.id.title_text) != null) {
                    dialog = latest;
                }
                Thread.sleep(50);
            }
            String nl = System.getProperty("line.separator");
            assertEquals("Live" + nl + nl + "Song A", text(dialog, R.id.title_text));
            assertEquals(String.join(nl, "Stream is online", "Listeners: 12 (12 unique)", "Peak listeners: 12",
                    "Max listeners: 100", "Bitrate: 128 kbps"), text(dialog, R.id.shoutcast_text));
        } finally {
            server.stop();
        }
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
