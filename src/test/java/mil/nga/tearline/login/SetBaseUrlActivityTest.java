/*
 * Drives the first-run path with Robolectric: a LoginPageActivity set up with no stored host must
 * start SetBaseUrlActivity for a result, and that screen is then built from the very intent it was
 * started with. The test feeds the host field bad input and then a good one, and checks the error
 * text, whether the screen finishes, the result code and the URL that Host ends up holding.
 */
package mil.nga.tearline.login;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

import com.google.android.material.textfield.TextInputLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import mil.nga.tearline.R;
import mil.nga.tearline.utility.Host;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Job 2: with no host stored, the login page opens the host screen, which takes only https://...tearline.mil. */
@RunWith(RobolectricTestRunner.class)
public class SetBaseUrlActivityTest {

    @Test
    public void refusesWrongHostsAndStoresWithoutSlash() {
        LoginPageActivity login = Robolectric.buildActivity(LoginPageActivity.class).setup().get();
        IntentForResult next = shadowOf(login).getNextStartedActivityForResult();
        assertEquals(SetBaseUrlActivity.class.getName(), next.intent.getComponent().getClassName());
        // The login page must start the host screen for a result with request code 1, not with a
        // plain startActivity.
        assertEquals(1, next.requestCode);

        SetBaseUrlActivity page = Robolectric.buildActivity(SetBaseUrlActivity.class, next.intent).setup().get();
        assertEquals(View.VISIBLE, page.findViewById(R.id.instructions).getVisibility());
        EditText field = page.findViewById(R.id.newHost);
        TextInputLayout parent = page.findViewById(R.id.newHostParent);
        // Both an empty string and an https URL outside the tearline.mil domain must be refused
        // with the same error text and leave the screen open.
        for (String wrong : new String[]{"", "https://example.com"}) {
            field.setText(wrong);
            page.findViewById(R.id.submit).performClick();
            assertEquals("Enter valid host", String.valueOf(parent.getError()));
            assertFalse(page.isFinishing());
        }
        // A trailing slash is accepted here but must be dropped before the URL is stored, since
        // the stored value is compared without it.
        field.setText("https://x.tearline.mil/");
        page.findViewById(R.id.submit).performClick();
        assertTrue(page.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
        assertEquals("https://x.tearline.mil", Host.getInstance(page).getUrl());
    }
}
