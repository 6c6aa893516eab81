/*
 * Starts SetRingtoneService as a screen would, with an asset AudioItem, an empty folder and a
 * ringtone type, by calling onHandleIntent directly, and takes the action of the last broadcast
 * the app sent as its reply. A present asset must yield RINGTONE_SET and become the default
 * ringtone with identical bytes; a missing one must yield ERROR and leave the alarm default unset.
 */
package net.mivorio.dev622020.app687577;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import java.io.InputStream;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * The service's extra keys and reply actions are this prefix plus a suffix.
     */
    private static final String P = "net.mivorio.dev622020.app687577.SetRingtoneService.";
    private final Application app = RuntimeEnvironment.getApplication();

    /** Starts the service as a screen does and returns the action of its reply. */
    private String setAsSound(String assetName, int type) {
        Intent intent = new Intent(app, SetRingtoneService.class)
                .putExtra(P + "AUDIO_ITEM", new AudioItem("Tone", null, assetName, AudioItem.TrackType.ASSET))
                .putExtra(P + "AUDIO_FOLDER", "")
                .putExtra(P + "RINGTONE_TYPE", type);
        // onHandleIntent runs on the test thread, so the reply broadcast is recorded before this
        // returns.
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // The last recorded broadcast is taken as the service's reply.
        return sent.get(sent.size() - 1).getAction();
    }

    private static byte[] read(InputStream in) throws Exception {
        // Closes the stream even when reading fails.
        try (InputStream stream = in) {
            return stream.readAllBytes();
        }
    }

    @Test
    public void assetTrackBecomesTheDefaultRingtone() throws Exception {
        assertEquals(P + "RINGTONE_SET", setAsSound("placeholder.wav", RingtoneManager.TYPE_RINGTONE));
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
        // The default ringtone must resolve to content with exactly the asset's bytes.
        assertArrayEquals(read(app.getAssets().open("placeholder.wav")),
                read(app.getContentResolver().openInputStream(ringtone)));
    }

    @Test
    public void missingAssetReportsErrorAndKeepsTheDefault() {
        assertEquals(P + "ERROR", setAsSound("missing.wav", RingtoneManager.TYPE_ALARM));
        // Null shows that no default alarm sound was set.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }
}
