/*
 * Walks the preferences screen end to end. The main activity's menu item starts
 * PodcastPreferences, whose fragment shows the DEFAULT_PLAY_MODE list. Choosing an entry in its
 * dialog changes both the summary and PodcastPreferences.getDefaultPlayMode, and the up button
 * finishes the activity.
 */
package net.mivorio.dev622020.app687577;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceFragmentCompat;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PodcastPreferencesTest {

    @Test
    public void openedFromTheMenuPlayModeIsChosenFromTheListAndUpCloses() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Shadows.shadowOf(main).clickMenuItem(R.id.preferences);
        // The intent the menu click started is used to build the preferences activity, so its
        // extras match real use.
        Intent opened = Shadows.shadowOf(main).getNextStartedActivity();
        PodcastPreferences activity = Robolectric.buildActivity(PodcastPreferences.class, opened).setup().get();
        assertEquals(activity.getString(R.string.options_menu_preferences), activity.getSupportActionBar().getTitle());
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) activity.getSupportFragmentManager()
                .findFragmentById(R.id.podcast_pref_content);
        ListPreference playMode = (ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE");
        // With nothing chosen, the mode defaults to Stream.
        assertEquals("Stream", playMode.getSummary().toString());
        assertEquals(PlayerType.STREAM, PodcastPreferences.getDefaultPlayMode(activity));

        playMode.performClick();
        // Lets the list dialog appear before it is fetched.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Position 1 is the "Download first" entry.
        dialog.getListView().performItemClick(null, 1, 1);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Download first", playMode.getSummary().toString());
        assertEquals(PlayerType.DOWNLOAD, PodcastPreferences.getDefaultPlayMode(activity));

        // android.R.id.home is the id of the up button.
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(activity.isFinishing());
    }
}
