/*
 * Checks when InterstitialHelperBase.show runs its pending action relative to the ad. Helper fixes
 * the display state and the show result, and show() collects "action" and "ad" events in call
 * order.
 */
package net.mivorio.dev622020.app687577;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InterstitialHelperTest {

    /** An ad that records when it is tried, in the given display state. */
    static class Helper extends InterstitialHelperBase {
        final List<String> events;
        /**
         * One of the DisplayState constants, returned unchanged by getAdState.
         */
        final int state;
        final boolean shows;

        Helper(List<String> events, int state, boolean shows) {
            this.events = events;
            this.state = state;
            this.shows = shows;
        }

        @Override protected int getAdState() { return state; }
        /**
         * Always available and loaded, so only the display state and the show result vary between
         * cases.
         */
        @Override protected boolean isAvailable(Activity activity) { return true; }
        @Override protected boolean isLoaded() { return true; }
        @Override protected boolean tryShow(Activity activity) { events.add("ad"); return shows; }
    }

    private static List<String> show(int state, boolean shows) {
        final List<String> events = new ArrayList<>();
        // A null activity is passed, and the overrides never use it.
        new Helper(events, state, shows).show(null, new Runnable() {
            @Override public void run() { events.add("action"); }
        });
        return events;
    }

    @Test
    public void showRunsPendingActionOnceBeforeOrAfterTheAd() {
        // BEFORE_SHOW runs the action first and AFTER_SHOW runs it after the ad, each exactly
        // once.
        assertEquals(List.of("action", "ad"), show(DisplayState.BEFORE_SHOW, true));
        assertEquals(List.of("ad", "action"), show(DisplayState.AFTER_SHOW, true));
        // A failed show after BEFORE_SHOW does not run the action a second time.
        assertEquals(List.of("action", "ad"), show(DisplayState.BEFORE_SHOW, false));
    }
}
