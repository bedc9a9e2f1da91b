/*
 * Starts the app the way the launcher does, under Robolectric with native graphics on a 360x640dp
 * xhdpi screen. It prints the text of every visible, non-empty text view in the activity, and in
 * the latest dialog if one is open, then saves a PNG of the activity's window to
 * target/screenshot.png.
 */
package in.jalnedex.dialer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.time.Duration;

/** Starts the app as the launcher does and prints what its screen shows: see the README. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LaunchApp {
    @Test public void launch() throws Exception {
        // The package manager resolves the manifest's launcher entry, and the assertion ties that
        // entry to MainActivity.
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("in.jalnedex.dialer");
        assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        // Moves the main looper a second ahead so work posted with up to a second's delay has run
        // before the screen is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        print(activity.getWindow().getDecorView());
        // A dialog has its own window, so its views are printed after the activity's.
        if (ShadowDialog.getLatestDialog() != null) print(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, which is why it is made only after
        // setup and the idle.
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        // PNG is lossless, so the quality of 100 has no effect. The path is relative to the
        // working directory, so target must already exist there.
        try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) { shot.compress(Bitmap.CompressFormat.PNG, 100, out); }
        System.out.println("Screenshot: target/screenshot.png");
    }

    private static void print(View v) {
        // A hidden view is skipped together with its whole subtree, so text inside a gone panel is
        // never printed.
        if (v.getVisibility() != View.VISIBLE) return;
        // Each line reads as the view's simple class name in brackets, followed by its text.
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) System.out.println("[" + v.getClass().getSimpleName() + "] " + ((TextView) v).getText());
        // Children are visited in index order, depth first, so the output follows the layout's
        // order.
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
    }
}
