/*
 * Drives the Contact tab, index 5 of a post, through a blank submit, a cancelled confirmation and
 * a confirmed send, then checks the fields the site received.
 */
package mil.nga.tearline.article.contact;

import android.widget.EditText;

import com.google.android.material.textfield.TextInputLayout;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

import mil.nga.tearline.R;
import mil.nga.tearline.article.ArticlePageActivity;
import mil.nga.tearline.article.ArticlePages;

import static org.junit.Assert.assertEquals;

/** Job 15: the Contact tab sends a message to the article's authors. */
public class ContactTest extends ArticlePages {

    @Test
    public void messageToAuthorsIsConfirmedAndSent() {
        ArticlePageActivity page = open(101);
        page(page, 5);
        EditText body = page.findViewById(R.id.inputBody);
        TextInputLayout field = page.findViewById(R.id.inputBodyParent);
        // A lone space counts as empty: the field shows an error and the latest dialog has no
        // close button, so no confirmation opened.
        body.setText(" ");
        page.findViewById(R.id.submit).performClick();
        assertEquals("Enter a question or concern.", field.getError());
        assertEquals(null, ShadowDialog.getLatestDialog().findViewById(R.id.close));

        body.setText("Which pass shows berth 7?");
        page.findViewById(R.id.submit).performClick();
        // Closing the confirmation must send nothing to the site.
        ShadowDialog.getLatestDialog().findViewById(R.id.close).performClick();
        assertEquals(0, server.getMessages().size());
        page.findViewById(R.id.submit).performClick();
        // The submit button inside the dialog sends; the toast marks completion, after which the
        // body and the error are both cleared.
        ShadowDialog.getLatestDialog().findViewById(R.id.submit).performClick();
        waitForToast("Email sent.");
        assertEquals("", body.getText().toString());
        assertEquals(null, field.getError());
        Map<String, String> m = server.getMessages().get(0);
        // The message must carry the text, the post id, the authors' addresses joined by commas,
        // the logged-in username and a display name, joined here with | so that one comparison
        // checks them all.
        assertEquals("Which pass shows berth 7?|101|dana.reyes@example.org,lee.park@example.org|analyst|Dana Reyes",
                m.get("feedback_text") + "|" + m.get("post_id") + "|" + m.get("author_distro") + "|"
                        + m.get("username") + "|" + m.get("displayname"));
        assertEquals(page.getIntent().getStringExtra("title"), m.get("post_title"));
    }
}
