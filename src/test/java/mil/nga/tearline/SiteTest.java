package mil.nga.tearline;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import mil.nga.tearline.login.LoginPageActivity;
import mil.nga.tearline.server.SiteServer;
import mil.nga.tearline.utility.Host;
import mil.nga.tearline.utility.UserAuthentication;
import mil.nga.tearline.utility.task.LoginTask;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the tests that talk to the site: starts the stand-in server of stubs/ on a free port and points
 * the Host setting at it, the way the host screen stores it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SiteTest {
    protected SiteServer server;
    protected Application app;
    /** What background tasks threw: on a device each would crash the app. */
    private final List<Throwable> crashes = new CopyOnWriteArrayList<>();

    @Before
    public void startSite() throws Exception {
        // Collects exceptions from threads that have no handler of their own, so stopSite can fail
        // the test instead of losing them.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        // Port 0 lets the server pick a free port, which getPort reports.
        server = SiteServer.start(0);
        app = RuntimeEnvironment.getApplication();
        // No trailing slash, matching the form Host stores.
        Host.getInstance(app).setUrl("https://localhost:" + server.getPort());
    }

    @After
    public void stopSite() {
        server.stop();
        // The server is stopped before the check, so a crash report never leaves it running.
        if (!crashes.isEmpty()) throw new AssertionError("a background task crashed", crashes.get(0));
    }

    /** Logs in through the app's LoginTask, as the login page does. */
    protected void login(String accountType, String user, String password) {
        // A real login page serves as the task's activity.
        Activity page = Robolectric.buildActivity(LoginPageActivity.class).setup().get();
        new LoginTask(page, accountType, user, password).execute();
        // An empty cookie means not logged in, so a stored cookie marks a finished login.
        waitFor(() -> !UserAuthentication.getInstance(app).getCookie().isEmpty());
    }

    protected void loginAnalyst() {
        login("Disadvantaged", "analyst", "tearline1");
    }

    /** Runs the main looper while background tasks work, until the condition holds (10 s at most). */
    public static void waitFor(BooleanSupplier condition) {
        // 500 rounds of 20 ms give the 10 s limit; idling the looper delivers what background
        // tasks posted to it.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("condition not met in time");
    }

    /** Waits until a toast with this text has been shown. */
    public static void waitForToast(String text) {
        // Only the latest toast is compared, so a later toast hides an earlier match.
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** The first view of a type below root (fragments inflated from a tag lose their root's id). */
    @SuppressWarnings("unchecked")
    public static <T extends View> T find(View root, Class<T> type) {
        // Depth-first, so the first match in child order wins; null when there is none.
        if (type.isInstance(root)) return (T) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }
}
