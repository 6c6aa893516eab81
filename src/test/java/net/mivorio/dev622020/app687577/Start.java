/*
 * Opens an activity chosen by simple name from start.screen (MainActivity by default) through
 * ScreenHarness while a .pls server on port 8000 is up. It then lays out the window at display
 * size, draws it into a bitmap, prints every visible non-empty text in tree order and writes the
 * bitmap to target/start/NAME.png. NATIVE graphics mode lets draw produce real pixels.
 */
package net.mivorio.dev622020.app687577;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Collections;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (see README): opens the launcher, or the screen named by -Dstart.screen, under Robolectric,
 * prints the texts it shows and writes a screenshot to target/start/NAME.png. Not one of the tests.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        String name = System.getProperty("start.screen", "MainActivity");
        // The name is looked up in this class's package, so -Dstart.screen=Radio191983 opens that
        // screen; a class that is not an Activity fails in asSubclass.
        Class<? extends Activity> screen = Class.forName(getClass().getPackage().getName() + "." + name)
                .asSubclass(Activity.class);
        // A screen runs bound to a real AudioService, with the services it starts run for it, and the playlist
        // links its tracks name served on loopback.
        HttpServer links = ScreenHarness.servePlaylists(8000, Collections.singletonList("/stream"));
        Activity activity;
        try {
            activity = new ScreenHarness().open(new Intent(RuntimeEnvironment.getApplication(), screen));
        } finally {
            // The links are expanded during open's run(), so the server can stop once the screen
            // is open.
            links.stop(0);
        }

        View root = activity.getWindow().getDecorView();
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        // Measured and laid out at exactly the display size, so the screenshot covers the whole
        // window.
        root.measure(View.MeasureSpec.makeMeasureSpec(metrics.widthPixels, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(metrics.heightPixels, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, metrics.widthPixels, metrics.heightPixels);
        // ARGB_8888 keeps full color and alpha.
        Bitmap bitmap = Bitmap.createBitmap(metrics.widthPixels, metrics.heightPixels, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));

        System.out.println("== " + name + " shows:");
        printTexts(root);
        File png = new File("target/start/" + name + ".png");
        // Creates target/start, relative to the working directory, if it does not exist.
        png.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== screenshot: " + png.getAbsolutePath());
    }

    private static void printTexts(View view) {
        // A view that is not visible hides its whole subtree, so none of its texts are printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // A TextView with text is printed and not descended into; empty TextViews and views that
        // are not groups print nothing.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
