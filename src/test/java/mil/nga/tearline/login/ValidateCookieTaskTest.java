/*
 * Checks what MainActivity does with a stored login when it starts. A cookie the site still
 * accepts is kept and no other screen opens, while an expired cookie, a reply that is an HTML
 * page, or a host with nothing listening must each end in the same state. One helper asserts that
 * shared end state: the login page is started, a "Login has expired." toast shows, and the stored
 * cookie and display name are both empty strings.
 */
package mil.nga.tearline.login;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;

import mil.nga.tearline.SiteTest;
import mil.nga.tearline.main.MainActivity;
import mil.nga.tearline.utility.Host;
import mil.nga.tearline.utility.UserAuthentication;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Job 4: MainActivity checks the stored login (ValidateCookieTask) when it starts. */
public class ValidateCookieTaskTest extends SiteTest {

    private void assertSentToLogin(MainActivity main) {
        // Polled, because the login page may be started only after setup has returned.
        waitFor(() -> {
            Intent i = shadowOf(main).getNextStartedActivity();
            return i != null && i.getComponent().getClassName().equals(LoginPageActivity.class.getName());
        });
        assertTrue(ShadowToast.showedToast("Login has expired."));
        UserAuthentication ua = UserAuthentication.getInstance(app);
        assertEquals("", ua.getCookie());
        assertEquals("", ua.getDisplayName());
    }

    @Test
    public void expiredLoginIsClearedAndLoginPageOpens() {
        loginAnalyst();
        server.expireCookies();
        assertSentToLogin(Robolectric.buildActivity(MainActivity.class).setup().get());
    }

    /** A valid cookie is kept; a web page or no answer from the site counts as expired. */
    @Test
    public void validLoginKeptPageOrOfflineCountsAsExpired() throws Exception {
        loginAnalyst();
        String cookie = UserAuthentication.getInstance(app).getCookie();
        // Clears activities started during login, so that a null next activity below means
        // MainActivity itself started nothing.
        shadowOf(app).clearNextStartedActivities();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> shadowOf(main).getResultCode() == Activity.RESULT_OK);
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals(cookie, UserAuthentication.getInstance(app).getCookie());

        String base = Host.getInstance(app).getUrl();
        // Appending a query that is left open pushes every request path into the about page's
        // query string, so the site answers with a web page instead of the expected reply.
        Host.getInstance(app).setUrl(base + "/about-tearline?x=");
        assertSentToLogin(Robolectric.buildActivity(MainActivity.class).setup().get());
        // The expired-login path wiped the cookie; putting it back isolates the offline case that
        // follows.
        UserAuthentication.getInstance(app).setCookie(cookie);

        int port;
        // Binding port 0 and closing the socket leaves a port that was just free, so a connection
        // there should find no listener.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        Host.getInstance(app).setUrl("https://localhost:" + port);
        assertSentToLogin(Robolectric.buildActivity(MainActivity.class).setup().get());
    }
}
