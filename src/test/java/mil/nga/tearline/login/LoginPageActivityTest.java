/*
 * Robolectric tests for LoginPageActivity and its login request, run against the server SiteTest
 * provides. page builds the screen with a user name and password typed in, click presses a view
 * found by its visible text, and next names the activity the page started, or null if it started
 * none. The tests cover the form's field checks, the show-password switch, the host screen, a
 * refused and an accepted login, a new account sent to the profile screen, and each failure
 * message. In every refused or failed case the stored cookie must stay empty.
 */
package mil.nga.tearline.login;

import android.app.Activity;
import android.content.Intent;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;

import com.google.android.material.textfield.TextInputLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.net.ServerSocket;
import java.util.ArrayList;

import mil.nga.tearline.R;
import mil.nga.tearline.SiteTest;
import mil.nga.tearline.main.MainActivity;
import mil.nga.tearline.options.ProfileInfoActivity;
import mil.nga.tearline.utility.Host;
import mil.nga.tearline.utility.UserAuthentication;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Job 3: the login page and LoginTask against the stand-in site. */
public class LoginPageActivityTest extends SiteTest {

    /** Clicks the view of the activity showing this text, as a user taps it. */
    public static void click(Activity activity, String text) {
        // The first matching view in the tree is clicked. If no view shows the text, get(0)
        // throws.
        ArrayList<View> views = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(views, text, View.FIND_VIEWS_WITH_TEXT);
        views.get(0).performClick();
    }

    private LoginPageActivity page(String user, String pass) {
        // setup() takes the activity through create, start and resume before the fields are
        // filled.
        LoginPageActivity page = Robolectric.buildActivity(LoginPageActivity.class).setup().get();
        ((EditText) page.findViewById(R.id.user)).setText(user);
        ((EditText) page.findViewById(R.id.pass)).setText(pass);
        return page;
    }

    private static String next(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // Returns null when nothing was started, which the tests use to show that a login did not
        // go through.
        return intent == null ? null : intent.getComponent().getClassName();
    }

    @Test
    public void formChecksFieldsShowsPasswordAndChangesHost() {
        LoginPageActivity page = page("", "");
        // An empty user name is caught first, without sending a request.
        click(page, "Login");
        assertEquals("Enter a Username", String.valueOf(((TextInputLayout) page.findViewById(R.id.userParent)).getError()));
        ((EditText) page.findViewById(R.id.user)).setText("analyst");
        click(page, "Login");
        assertEquals("Enter a Password", String.valueOf(((TextInputLayout) page.findViewById(R.id.passParent)).getError()));
        assertNull(next(page));

        EditText pass = page.findViewById(R.id.pass);
        com.rey.material.widget.Switch show = page.findViewById(R.id.showPassword);
        show.setChecked(true);
        // Checking the switch replaces the password transformation, and unchecking it restores the
        // shared instance.
        assertNotSame(PasswordTransformationMethod.getInstance(), pass.getTransformationMethod());
        show.setChecked(false);
        assertSame(PasswordTransformationMethod.getInstance(), pass.getTransformationMethod());

        click(page, "Change host");
        // The host screen is started for a result. Its field shows the current host URL and its
        // instructions are hidden.
        IntentForResult host = shadowOf(page).getNextStartedActivityForResult();
        assertEquals(SetBaseUrlActivity.class.getName(), host.intent.getComponent().getClassName());
        SetBaseUrlActivity hostPage = Robolectric.buildActivity(SetBaseUrlActivity.class, host.intent).setup().get();
        assertEquals(Host.getInstance(app).getUrl(), ((EditText) hostPage.findViewById(R.id.newHost)).getText().toString());
        assertEquals(View.GONE, hostPage.findViewById(R.id.instructions).getVisibility());
        // backing out of the host screen closes the login page
        shadowOf(page).receiveResult(host.intent, Activity.RESULT_CANCELED, null);
        assertTrue(page.isFinishing());
    }

    @Test
    public void wrongPasswordRefusedRightOneOpensMain() {
        LoginPageActivity page = page("analyst", "wrong");
        click(page, "Login");
        waitForToast("Incorrect credentials.");
        assertNull(next(page));
        // A refused login leaves the cookie as an empty string.
        assertEquals("", UserAuthentication.getInstance(app).getCookie());

        ((EditText) page.findViewById(R.id.pass)).setText("tearline1");
        click(page, "Login");
        // The login finishes asynchronously, after which the page finishes and starts the main
        // activity.
        waitFor(page::isFinishing);
        assertEquals(MainActivity.class.getName(), next(page));
        UserAuthentication ua = UserAuthentication.getInstance(app);
        // The stored cookie begins with the user name and a dash, and the display name comes from
        // the server's answer.
        assertTrue(ua.getCookie().startsWith("analyst-"));
        assertEquals("Dana Reyes", ua.getDisplayName());
    }

    @Test
    public void blankLastNameOpensProfile() {
        LoginPageActivity page = page("newcomer", "tearline2");
        // 'Austere' is pressed before logging in with an account whose last name is blank, and the
        // page then starts ProfileInfoActivity instead of MainActivity.
        click(page, "Austere");
        click(page, "Login");
        waitFor(page::isFinishing);
        assertEquals(ProfileInfoActivity.class.getName(), next(page));
    }

    /** LoginTask's error branches: each leaves the user on the login page with a message. */
    @Test
    public void loginTaskErrors() throws Exception {
        String base = Host.getInstance(app).getUrl();
        // right password, wrong account type: the site answers status Error naming GEOAxis
        LoginPageActivity page = page("newcomer", "tearline2");
        // This account's answer carries status Error with a message that the app maps to its own
        // toast.
        click(page, "Login");
        waitForToast("Error communicating with GEOAxis.");
        // status Error with another message (the posts API refuses the missing cookie)
        Host.getInstance(app).setUrl(base + "/api/get_posts?x=");
        click(page, "Login");
        waitForToast("An error has occurred.");
        // an HTML page instead of JSON
        Host.getInstance(app).setUrl(base + "/about-tearline?x=");
        click(page, "Login");
        waitForToast("No valid response. Verify credentials and URL. Or Contact Administrator.");
        // nothing listening
        int port;
        // Binding port 0 yields a free port, and closing the socket leaves nothing listening
        // there. The failed connection is reported with the same toast as a missing network.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        Host.getInstance(app).setUrl("https://localhost:" + port);
        click(page, "Login");
        waitForToast("No internet connection.");
        // JSON that is no object ("0")
        Host.getInstance(app).setUrl(base + "/wp-admin/admin-ajax.php?x=");
        click(page, "Login");
        waitForToast("No valid response. Verify credentials and URL. Or Contact Administrator.");
        // After all five failures the page is still open, nothing has been started and no cookie
        // is stored.
        assertFalse(page.isFinishing());
        assertNull(next(page));
        assertEquals("", UserAuthentication.getInstance(app).getCookie());
    }
}
