/*
 * Checks two Helper utilities together: HTML-to-text conversion, and typed JSON member lookup that
 * takes a default given by the caller, for both int and String values.
 */
package mil.nga.tearline.utility;

import com.google.gson.JsonParser;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

/** Helper.stripHTML gives plain text; Helper.jsonParse falls back to the default on missing or null members. */
@RunWith(RobolectricTestRunner.class)
public class HelperTest {

    @Test
    public void stripHtmlAndJsonDefaults() {
        // Nested tags, an entity and a trailing newline all go, so only the decoded words remain.
        assertEquals("Fish & chips", Helper.stripHTML("<p>Fish &amp; <b>chips</b></p>\n"));
        JsonObject o = JsonParser.parseString("{\"n\":3,\"s\":\"x\",\"z\":null}").getAsJsonObject();
        assertEquals(3, Helper.jsonParse(o, "n", 0));
        // A JSON null member gets the default, just as an absent member does.
        assertEquals(7, Helper.jsonParse(o, "z", 7));
        assertEquals(7, Helper.jsonParse(o, "none", 7));
        assertEquals("x", Helper.jsonParse(o, "s", "d"));
        assertEquals("d", Helper.jsonParse(o, "z", "d"));
        assertEquals("d", Helper.jsonParse(o, "none", "d"));
    }
}
