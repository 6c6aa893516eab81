/*
 * Chooses store addresses for the build and opens them. store() reads a system property on every
 * call, and the two build checks compare it. openMarketLink sends VIEW intents through view(),
 * falls back to a second address, and shows a toast when neither can be handled.
 */
package net.mivorio.dev622020.app687577;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

/**
 * Store addresses for this build. Which store the build is for comes from the setting net.mivorio.store:
 * "amazon", "alternate", or anything else for Google Play.
 */
public final class StoreLinks {
    private StoreLinks() {
    }

    private static String store() {
        // With the property unset the answer is "play", and any value other than the two checked
        // below also counts as Google Play.
        return System.getProperty("net.mivorio.store", "play");
    }

    public static boolean isAmazonBuild() {
        return "amazon".equals(store());
    }

    public static boolean isAlternateMarketBuild() {
        return "alternate".equals(store());
    }

    /** The Amazon path of an app's "details?id=" link; other links have none, giving "". */
    public static String getAmazonAsin(String link) {
        if (link.startsWith("details?id=")) {
            // Example: "details?id=com.example.app" gives "android?p=com.example.app"; the match
            // is case-sensitive and must be at the start.
            return "android?p=" + link.substring("details?id=".length());
        }
        return "";
    }

    public static String getAlternateMarketUri(Context context, String link) {
        return context.getString(R.string.alternate_market_uri, link);
    }

    /** Opens the first address, or the second when no activity takes the first. */
    public static void openMarketLink(Context context, String primaryUri, String fallbackUri) {
        try {
            view(context, primaryUri);
        } catch (ActivityNotFoundException e) {
            try {
                view(context, fallbackUri);
            } catch (ActivityNotFoundException e2) {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        }
    }

    private static void view(Context context, String uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        // NEW_TASK lets the activity start from a context that is not an activity, such as the
        // application.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
