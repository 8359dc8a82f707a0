/*
 * Robolectric tests for the article's Text tab, where a WebView showing revision.html receives
 * loadLatest or loadDifference scripts whose argument is JSON from the site. The left button steps
 * to older revisions, the right button to newer ones, and the date line returns to the latest. Up
 * and down run prev() and next() to walk through the changes inside a diff. openText sets the
 * fields that press and the assertions share, so every test must call it first. Because no script
 * actually runs, the page's replies are fed back by hand through the last evaluateJavascript
 * callback.
 */
package mil.nga.tearline.article.text;

import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import mil.nga.tearline.R;
import mil.nga.tearline.article.ArticlePageActivity;
import mil.nga.tearline.article.ArticlePages;
import mil.nga.tearline.login.LoginPageActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 10: the Text tab shows the latest revision and steps through revision diffs fetched from the site. */
public class TextTest extends ArticlePages {
    /**
     * Set by openText and reused by press and the assertions. They are replaced when a test opens
     * a second article.
     */
    private ArticlePageActivity page;
    private View text;
    private WebView web;
    private TextView date;

    /** Opens the Text tab and lets its first page load finish; later loads then finish by themselves. */
    private String openText(int id) {
        page = open(id);
        text = page(page, 1);
        web = text.findViewById(R.id.webview);
        date = text.findViewById(R.id.dateView);
        ShadowWebView shadow = shadowOf(web);
        assertEquals("file:///android_asset/revision.html", shadow.getLastLoadedUrl());
        // The tab sends its first script only after onPageFinished, which is triggered by hand
        // here before auto-completion of page loads is turned on.
        shadow.getWebViewClient().onPageFinished(web, shadow.getLastLoadedUrl());
        shadow.performSuccessfulPageLoadClientCallbacks();
        return shadow.getLastEvaluatedJavascript();
    }

    /** Taps a button, waits for the date line to read the given text; returns the last script run on the page. */
    private String press(int button, String dateText) {
        // The diff arrives from the site asynchronously, so the test waits for the date line.
        // Idling the main looper then runs the page reload and the script posted after it.
        text.findViewById(button).performClick();
        waitFor(() -> date.getText().toString().equals(dateText));
        shadowOf(Looper.getMainLooper()).idle();
        // Every revision change reloads revision.html before running its new script.
        assertEquals("file:///android_asset/revision.html", shadowOf(web).getLastLoadedUrl());
        return shadowOf(web).getLastEvaluatedJavascript();
    }

    @Test
    public void revisionsDiffsAndBackToLatest() {
        String js = openText(101);
        assertEquals("Revised on May 10, 2024", date.getText().toString());
        // The revision JSON is the call's argument. Only the start of the latest content is
        // matched.
        assertTrue(js.matches("loadLatest\\(\\{\"post_date\":\"2024-05-10 14:20:00\",\"post_content\":\"<p>Port Alder has added two berths since 2022, and berth 7 is now finished.*"));

        // From the latest revision, 3, the left button compares 3 to 2. The date line also offers
        // the way back to the latest revision.
        js = press(R.id.leftButton, "Comparing revision 3 to 2\nView Latest Revision");
        assertTrue(js, js.startsWith("loadDifference({\"status\":\"ok\",\"new_rev\":2,\"orig_rev\":3,\"diff\":[")
                && js.contains("{\"type\":\"removed\",\"text\":\"2022.</p>\\n\"},{\"type\":\"added\",\"text\":\"2022, and berth 7 is now finished.</p>\\n\"}"));
        View up = page.findViewById(R.id.up), down = page.findViewById(R.id.down);
        // At the start of a diff the step buttons are shown and up is disabled.
        assertTrue(up.isShown() && down.isShown() && !up.isEnabled());
        down.performClick();
        assertEquals("next()", shadowOf(web).getLastEvaluatedJavascript());
        // The page answers with a JSON string. '"END"' means there are no more changes in that
        // direction, so down disables and up enables.
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("\"END\"");
        assertTrue(up.isEnabled() && !down.isEnabled());

        // The next diff starts with its changes to step through again.
        press(R.id.leftButton, "Comparing revision 2 to 1\nView Latest Revision");
        // Loading another diff resets the step buttons to the first change.
        assertTrue(down.isEnabled() && !up.isEnabled());
        down.performClick();
        // '"OK"' means there are more changes, and the step enables up so that prev() can be run.
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("\"OK\"");
        up.performClick();
        assertEquals("prev()", shadowOf(web).getLastEvaluatedJavascript());
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("\"END\"");
        assertTrue(down.isEnabled() && !up.isEnabled());

        // From the oldest revision, the date line goes back to the latest, and older works again.
        View left = text.findViewById(R.id.leftButton);
        // Comparing 2 to 1 is the oldest step, so one more press of left finds nothing older and
        // disables the button.
        left.performClick();
        waitFor(() -> !left.isEnabled());
        // Tapping the date line reloads the latest revision.
        js = press(R.id.dateView, "Revised on May 10, 2024");
        assertTrue(js, js.startsWith("loadLatest({\"post_date\":\"2024-05-10 14:20:00\""));
        // On the latest revision the step buttons are hidden, right is disabled because nothing is
        // newer, and left works again.
        assertFalse(up.isShown() || down.isShown() || text.findViewById(R.id.rightButton).isEnabled());
        assertTrue(left.isEnabled());
        press(R.id.leftButton, "Comparing revision 3 to 2\nView Latest Revision");

        // With an empty history the back button only shows a toast.
        text.findViewById(R.id.backWeb).performClick();
        waitForToast("No previous pages.");
        // Two history entries give goBack and goForward somewhere to go. Each is checked to have
        // been invoked exactly once.
        shadowOf(web).pushEntryToHistory("https://www.example.org/a");
        shadowOf(web).pushEntryToHistory("https://www.example.org/b");
        text.findViewById(R.id.backWeb).performClick();
        text.findViewById(R.id.forwardWeb).performClick();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertEquals(1, shadowOf(web).getGoForwardInvocations());
    }

    /** The revision buttons stop at both ends with "No more revisions."; an expired login sends to the login page. */
    @Test
    public void revisionButtonsAtBothEnds() {
        openText(303); // two revisions, not public
        View left = text.findViewById(R.id.leftButton), right = text.findViewById(R.id.rightButton);
        // On the latest revision there is nothing newer, so the right button starts disabled.
        assertFalse(right.isEnabled());
        press(R.id.leftButton, "Comparing revision 2 to 1\nView Latest Revision");
        View down = page.findViewById(R.id.down);
        down.performClick();
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("\"END\"");
        // From comparing 2 to 1, left finds no older revision: it disables and shows a toast.
        left.performClick();
        waitFor(() -> !left.isEnabled());
        assertEquals("No more revisions.", ShadowToast.getTextOfLatestToast());
        // Right then moves newer, and the date line reads the comparison reversed, 1 to 2, with
        // the step buttons reset.
        String js = press(R.id.rightButton, "Comparing revision 1 to 2\nView Latest Revision");
        assertTrue(js.startsWith("loadDifference({\"status\":\"ok\",\"new_rev\":2,\"orig_rev\":1,") && down.isEnabled());
        ShadowToast.reset();
        right.performClick();
        // Reaching the newest revision disables right and enables left again.
        waitFor(() -> !right.isEnabled());
        assertTrue(left.isEnabled());
        assertEquals("No more revisions.", ShadowToast.getTextOfLatestToast());

        // With cookies expired the revision request is refused, and the app shows a toast and
        // starts LoginPageActivity.
        server.expireCookies();
        left.performClick();
        waitForToast("Login has expired.");
        assertEquals(LoginPageActivity.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());

        openText(302); // a single revision
        assertFalse(text.findViewById(R.id.leftButton).isEnabled());
    }
}
