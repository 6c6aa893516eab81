package net.mivorio.dev622020.app687577;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherListsEntriesAndOpensTheChosenOne() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.recycler);
        // A measure spec of 0 is UNSPECIFIED in both directions; the layout at 480 by 800 then
        // creates holders for the visible rows.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        int entries = activity.getResources().obtainTypedArray(R.array.main_entries).length();
        assertEquals(entries, list.getAdapter().getItemCount());
        // The store link is the last entry, after the screens.
        list.scrollToPosition(entries - 1);
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        TextView row = (TextView) list.findViewHolderForAdapterPosition(entries - 1).itemView;
        assertEquals(activity.getString(R.string.Market144710_title), row.getText().toString());

        row.performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Uri.parse("market://" + activity.getString(R.string.Market144710_sublink)), started.getData());
    }

    @Test
    public void storeLinkFallsBackWhenNoAppTakesTheFirstAddress() {
        Application app = RuntimeEnvironment.getApplication();
        // With checkActivities on, starting an intent that no activity resolves throws, so only
        // resolvable intents are recorded as started.
        shadowOf(app).checkActivities(true);
        String web = "http://play.google.com/store/apps/details?id=x";
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new android.content.pm.ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(web)), browser);

        // The first address does not resolve and the second does, so the started activity carries
        // the web address.
        StoreLinks.openMarketLink(app, "market://details?id=x", web);
        assertEquals(Uri.parse(web), shadowOf(app).getNextStartedActivity().getData());

        StoreLinks.openMarketLink(app, "market://details?id=x", "market://details?id=y");
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(app.getString(R.string.unable_to_open_market_link), ShadowToast.getTextOfLatestToast());
    }
}
