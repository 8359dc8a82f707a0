package mil.nga.tearline;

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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import mil.nga.tearline.main.MainActivity;
import mil.nga.tearline.utility.Host;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as its host would: Robolectric builds the launcher, MainActivity, and runs its looper
 * while its tasks talk to the site at -Dtearline.host (default https://local.tearline.mil), then writes
 * target/start.png and prints the texts on the screen. Not part of the test suite (README: Start).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // Set before the activity is built, so its first requests go to the chosen host.
        Host.getInstance(org.robolectric.RuntimeEnvironment.getApplication())
                .setUrl(System.getProperty("tearline.host", "https://local.tearline.mil"));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // 100 rounds of 50 ms give the tasks about 5 s; no condition ends the wait earlier.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        View root = controller.get().getWindow().getDecorView();
        // Native graphics mode makes draw render real pixels into this bitmap.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, so target/ must already exist there.
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        printTexts(root);
        System.out.println("Screenshot: target/start.png");
    }

    private static void printTexts(View view) {
        // Hidden and gone views are skipped along with all their children.
        if (view.getVisibility() != View.VISIBLE) return;
        // Only non-empty texts are printed, one per line in child order.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
