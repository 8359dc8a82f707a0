/*
 * Follows a name change from end to end. SettingsActivity shows the stored name and, when the name
 * is tapped, starts ProfileInfoActivity for a result; that intent is used here to build the edit
 * screen. A blank first name or an empty last name is refused with a field error, and a stale
 * cookie or a reply that is JSON but not an object each get the same toast and leave the stored
 * last name empty. Only after the real cookie is restored does saving finish the screen with
 * RESULT_OK, and feeding that result back to Settings makes it show the full name.
 */
package mil.nga.tearline.options;

import android.app.Activity;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import mil.nga.tearline.R;
import mil.nga.tearline.SiteTest;
import mil.nga.tearline.utility.Host;
import mil.nga.tearline.utility.UserAuthentication;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Job 17: the name is edited from Settings (ProfileInfoActivity, UpdateProfileTask) and shown there. */
public class ProfileInfoActivityTest extends SiteTest {

    @Test
    public void emptyNamesRefusedSavedNameShownInSettings() {
        login("Austere", "newcomer", "tearline2");
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        TextView name = settings.findViewById(R.id.username);
        assertEquals("Sam", name.getText().toString());
        name.performClick();
        IntentForResult edit = shadowOf(settings).getNextStartedActivityForResult();

        ProfileInfoActivity p = Robolectric.buildActivity(ProfileInfoActivity.class, edit.intent).setup().get();
        EditText first = p.findViewById(R.id.inputFirst);
        EditText last = p.findViewById(R.id.inputLast);
        // The save button is found by type inside the table view, not by id.
        Button save = find(p.findViewById(R.id.table), Button.class);
        assertEquals("Sam", first.getText().toString());
        // A single space counts as empty, so the first name must be trimmed before the check.
        first.setText(" ");
        save.performClick();
        assertEquals("Enter first name.", String.valueOf(((TextInputLayout) p.findViewById(R.id.firstParent)).getError()));
        first.setText("Sam");
        // With a valid first name, the still-empty last name is reported next.
        save.performClick();
        assertEquals("Enter last name.", String.valueOf(((TextInputLayout) p.findViewById(R.id.lastParent)).getError()));
        last.setText("Ortiz");

        // the site refuses a stale login: nothing changes
        UserAuthentication ua = UserAuthentication.getInstance(app);
        String cookie = ua.getCookie();
        ua.setCookie("stale");
        save.performClick();
        waitForToast("Update failed. Please try again later.");
        assertFalse(p.isFinishing());
        // A failed save must not write the new last name locally; before any successful update it
        // is the empty string.
        assertEquals("", ua.getLastname());
        // JSON that is no object ("0")
        String base = Host.getInstance(app).getUrl();
        // With this base, requests land in the query string of the admin-ajax endpoint, whose
        // reply parses but is not a JSON object.
        Host.getInstance(app).setUrl(base + "/wp-admin/admin-ajax.php?x=");
        // Resetting toasts makes the wait below look for a new toast rather than the one left by
        // the stale-cookie attempt.
        ShadowToast.reset();
        save.performClick();
        waitForToast("Update failed. Please try again later.");
        Host.getInstance(app).setUrl(base);

        ua.setCookie(cookie);
        save.performClick();
        waitFor(p::isFinishing);
        assertEquals("Profile updated.", ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_OK, shadowOf(p).getResultCode());
        // The edit screen's result is handed to Settings by hand, so that Settings reacts to
        // RESULT_OK by showing the updated name.
        shadowOf(settings).receiveResult(edit.intent, Activity.RESULT_OK, null);
        assertEquals("Sam Ortiz", name.getText().toString());
    }
}
