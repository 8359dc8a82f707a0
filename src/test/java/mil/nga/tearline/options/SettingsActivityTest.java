/*
 * Checks both states of SettingsActivity. When logged in, it shows the user's display name, the
 * version and the site URL, and it opens SourcesActivity; its logout button asks for confirmation.
 * Closing that dialog keeps everything, while confirming empties both tables and the stored cookie
 * and display name, then starts MainActivity and finishes. When logged out, it shows Public,
 * answers a tap on the profile with a toast, and its button opens the login page instead.
 */
package mil.nga.tearline.options;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import mil.nga.tearline.R;
import mil.nga.tearline.SiteTest;
import mil.nga.tearline.login.LoginPageActivity;
import mil.nga.tearline.main.MainActivity;
import mil.nga.tearline.options.attribution.SourcesActivity;
import mil.nga.tearline.utility.ArticleData;
import mil.nga.tearline.utility.CategoryData;
import mil.nga.tearline.utility.UserAuthentication;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Job 16: the settings screen, logged in (logout) and logged out (login). */
public class SettingsActivityTest extends SiteTest {

    private static String text(SettingsActivity s, int id) {
        return ((TextView) s.findViewById(id)).getText().toString();
    }

    private static String next(SettingsActivity s) {
        Intent intent = shadowOf(s).getNextStartedActivity();
        // A null intent, meaning nothing was started, makes this throw, so the helper also asserts
        // that some activity was started.
        return intent.getComponent().getClassName();
    }

    @Test
    public void showsUserAndLogoutClearsEverything() {
        loginAnalyst();
        Robolectric.buildActivity(MainActivity.class).setup();
        // Waits until MainActivity has stored both articles and categories, so the logout below
        // has rows to delete.
        waitFor(() -> new ArticleData(app).getNumberOfRows() > 0 && new CategoryData(app).getNumberOfRows() > 0);
        // Drops the activities MainActivity started, so next() sees only those started by
        // Settings.
        shadowOf(app).clearNextStartedActivities();

        SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals("Dana Reyes", text(s, R.id.username));
        assertEquals("3.1.1", text(s, R.id.versionNumber));
        // The shown base URL is the local fixture server's, with its port.
        assertEquals("https://localhost:" + server.getPort(), text(s, R.id.baseUrl));
        s.findViewById(R.id.sources).performClick();
        assertEquals(SourcesActivity.class.getName(), next(s));

        assertEquals("Logout", text(s, R.id.logout));
        s.findViewById(R.id.logout).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        // The close button dismisses the dialog without logging out, so the cookie must still be
        // set.
        confirm.findViewById(R.id.close).performClick();
        assertFalse(confirm.isShowing());
        assertFalse(UserAuthentication.getInstance(app).getCookie().isEmpty());

        s.findViewById(R.id.logout).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.submit).performClick();
        assertEquals(0, new ArticleData(app).getNumberOfRows());
        assertEquals(0, new CategoryData(app).getNumberOfRows());
        assertEquals("", UserAuthentication.getInstance(app).getCookie());
        assertEquals("", UserAuthentication.getInstance(app).getDisplayName());
        // After logout the app returns to MainActivity, now as a public user, and Settings
        // finishes.
        assertEquals(MainActivity.class.getName(), next(s));
        assertTrue(s.isFinishing());
    }

    @Test
    public void loggedOutShowsPublicAndLogin() {
        // Without a login there is no display name, so the label falls back to Public.
        SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals("Public", text(s, R.id.username));
        s.findViewById(R.id.username).performClick();
        assertEquals("Login to View Profile", ShadowToast.getTextOfLatestToast());
        assertEquals("Login", text(s, R.id.logout));
        s.findViewById(R.id.logout).performClick();
        assertEquals(LoginPageActivity.class.getName(), next(s));
        assertTrue(s.isFinishing());
    }
}
