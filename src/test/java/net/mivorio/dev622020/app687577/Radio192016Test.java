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

/** Radio192016's track-info dialog, which its own code and its four helpers make. */
@RunWith(RobolectricTestRunner.class)
public class Radio192016Test {

    @After
    public void tearDown() {
        Radio192016_PlaylistManager.setCurrentPlaylist(null);
    }

    @Test
    public void trackInfoShowsTheStreamStatusAndTheAssetsOwnText() throws Exception {
        ShoutcastStatusServer server = new ShoutcastStatusServer(0, "Song A", 12, 100, 128);
        try {
            Application app = RuntimeEnvironment.getApplication();
            shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                    Robolectric.buildService(AudioService.class).create().get().onBind(null));
            Radio192016 activity = Robolectric.buildActivity(Radio192016.class).setup().get();
            Radio192016_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander(
                    "Radio192016/radio_playlist_687577_622020_192016", "Radio 192016").expand(
                    new String[] { "jingle.wav", server.streamUrl() }, new String[] { "Jingle", "Live" },
                    new String[] { "The jingle", "The stream" }, new String[] { "ASSET", "LIVE_STREAM" }).build());
            activity.sendBroadcast(new Intent("net.mivorio.dev622020.app687577.Radio192016.PlaylistManager"
                    + ".broadcast.PLAYLIST_LOADED").addCategory(Intent.CATEGORY_DEFAULT));
            shadowOf(Looper.getMainLooper()).idle();

            Dialog stream = showTrackInfo(activity, 1);
            String nl = System.getProperty("line.separator");
            assertEquals("Live" + nl + nl + "Song A", text(stream, R.id.title_text));
            assertEquals(String.join(nl, "Stream is online", "Listeners: 12 (12 unique)", "Peak listeners: 12",
                    "Max listeners: 100", "Bitrate: 128 kbps"), text(stream, R.id.shoutcast_text));

            Dialog asset = showTrackInfo(activity, 0);
            assertEquals("Jingle", text(asset, R.id.title_text));
            assertEquals("The jingle", text(asset, R.id.description_text));
        } finally {
            server.stop();
        }
    }

    /** Picks "Track info" in the track's context menu and waits for the lookup's dialog. */
    private static Dialog showTrackInfo(Radio192016 activity, int position) throws InterruptedException {
        activity.removeDialog(2);
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(6);
        activity.onContextItemSelected(item);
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

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
