/*
 * Writes rows through ArticleData and CategoryData and reads each column back, covering how
 * replace, update, delete and emptying a table differ. Replace writes a whole row and restarts
 * lastRead, update changes only a row that already exists and keeps lastRead, and deleteId and
 * emptyTable remove rows. The static helpers arr, obj and details build the JSON and the detail
 * lists; details fixes the modified time at 2024-05-10 14:20:00 with 2 comments and 3 revisions.
 */
package mil.nga.tearline.utility;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Rows of articleTable and categoryTable written and read back through ArticleData and CategoryData. */
@RunWith(RobolectricTestRunner.class)
public class DataTest {

    public static JsonArray arr(String json) {
        // Gson throws IllegalStateException if the parsed value is not an array.
        return JsonParser.parseString(json).getAsJsonArray();
    }

    public static JsonObject obj(String json) {
        return JsonParser.parseString(json).getAsJsonObject();
    }

    public static ArrayList<Object> details(int id, String title) {
        // Nine values in the order replaceArticle reads them, as the getters below confirm: id,
        // type, URL, status, title, an empty string, modified time, comment count and revision
        // count.
        return new ArrayList<>(Arrays.asList(id, "post", "https://x/" + id, "publish", title, "",
                "2024-05-10 14:20:00", 2, 3));
    }

    String lastRead(int id) {
        // Reads lastRead from articleTable through DatabaseHelper, keyed by the myID column.
        return DatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).getStringValue("articleTable", "myID", id, "lastRead");
    }

    @Test
    public void articlesRoundTripUpdateAndPrune() {
        ArticleData data = new ArticleData(RuntimeEnvironment.getApplication());
        // The revision holds an apostrophe, escaped quotes and HTML, to show that stored JSON
        // comes back equal and is not altered by quoting.
        JsonObject rev = obj("{\"post_content\":\"<p>It's \\\"new\\\"</p>\"}");
        JsonArray cats = arr("[{\"term_id\":13,\"title\":\"Maritime\"}]");
        // After the details come comments, custom fields, revisions, authors, reviewers, latest
        // revision, graphs and categories, the order the assertions below read them back in.
        data.replaceArticle(details(5, "Port's <b>harbor</b>"), arr("[{\"id\":1}]"), obj("{\"a\":[\"b\"]}"),
                arr("[1,2,3]"), arr("[\"Dana\"]"), arr("[]"), rev, arr("[{\"type\":\"image\"}]"), cats);
        // Article 6 passes null for the latest revision and for graphs, and both read back as null
        // rather than as empty JSON.
        data.replaceArticle(details(6, "Other"), new JsonArray(), new JsonObject(), new JsonArray(), new JsonArray(),
                new JsonArray(), null, null, new JsonArray());
        assertEquals("post", data.getType(5));
        assertEquals("https://x/5", data.getUrl(5));
        assertEquals("publish", data.getStatus(5));
        assertEquals("Port's <b>harbor</b>", data.getTitle(5));
        assertEquals("2024-05-10 14:20:00", data.getModified(5));
        assertEquals(2, data.getNumComments(5));
        assertEquals(3, data.getNumRevisions(5));
        assertEquals(rev, data.getLatestRevision(5));
        assertEquals(obj("{\"a\":[\"b\"]}"), data.getCustomFields(5));
        assertEquals(arr("[{\"id\":1}]"), data.getComments(5));
        assertEquals(arr("[1,2,3]"), data.getRevisions(5));
        assertEquals(arr("[\"Dana\"]"), data.getAuthors(5));
        assertEquals(new JsonArray(), data.getReviewers(5));
        assertEquals(arr("[{\"type\":\"image\"}]"), data.getGraphs(5));
        assertEquals(cats, data.getCategories(5));
        assertNull(data.getLatestRevision(6));
        assertNull(data.getGraphs(6));

        // update keeps the read date and touches only existing rows; replace starts it again
        data.setLastRead(5, "2024-06-01");
        // This update overwrites the stored revision with null while keeping the read date set
        // just before.
        data.updateArticle(details(5, "New"), new JsonArray(), new JsonObject(), new JsonArray(), new JsonArray(),
                new JsonArray(), null, null, new JsonArray());
        assertEquals("New", data.getTitle(5));
        assertEquals("2024-06-01", lastRead(5));
        assertNull(data.getLatestRevision(5));
        // Updating id 7, which was never stored, must not insert a row.
        data.updateArticle(details(7, "None"), new JsonArray(), new JsonObject(), new JsonArray(), new JsonArray(),
                new JsonArray(), null, null, new JsonArray());
        assertFalse(data.hasArticle(7));
        data.replaceArticle(details(5, "Again"), new JsonArray(), new JsonObject(), new JsonArray(), new JsonArray(),
                new JsonArray(), null, null, new JsonArray());
        // Replacing resets lastRead to an empty string, and the row count stays at 2 because
        // replace is keyed on the id.
        assertEquals("", lastRead(5));
        assertEquals(2, data.getNumberOfRows());

        data.deleteId(5);
        assertFalse(data.hasArticle(5));
        assertTrue(data.hasArticle(6));
        // Ids come back as strings, not integers.
        assertEquals(Collections.singletonList("6"), data.getAllArticleIds());
        // A missing article reads as an empty title and zero comments, but as null for its JSON
        // columns.
        assertEquals("", data.getTitle(5));
        assertEquals(0, data.getNumComments(5));
        assertNull(data.getComments(5));
        data.emptyTable();
        assertEquals(0, data.getNumberOfRows());
    }

    @Test
    public void categoriesRoundTripUpdateAndPrune() {
        CategoryData data = new CategoryData(RuntimeEnvironment.getApplication());
        // Arguments are id, name, a visibility flag (1 shown, 0 hidden), JSON, order id, image URL
        // and article count.
        data.replaceCategory(11, "Environment", 1, obj("{\"term_id\":11}"), 2, "https://x/e.png", 4);
        data.replaceCategory(12, "Hidden", 0, new JsonObject(), 1, "", 0);
        assertEquals("Environment", data.getName(11));
        assertTrue(data.isVisible(11));
        assertFalse(data.isVisible(12));
        assertEquals(obj("{\"term_id\":11}"), data.getJson(11));
        assertEquals(2, (int) data.getOrderId(11));
        assertEquals("https://x/e.png", data.getImageUrl(11));
        assertEquals(4, data.getArticleCount(11));

        // Update changes the name, visibility and order of the existing row in place.
        data.updateCategory(11, "Env", 0, new JsonObject(), 3, "", 5);
        assertEquals("Env", data.getName(11));
        assertFalse(data.isVisible(11));
        assertEquals(3, (int) data.getOrderId(11));
        // As with articles, updating an unknown id adds nothing.
        data.updateCategory(13, "None", 1, new JsonObject(), 1, "", 0);
        assertFalse(data.hasCategory(13));

        data.deleteId(12);
        // Deleting 12 leaves only 11, whose id is returned as a string.
        assertEquals(Collections.singletonList("11"), data.getAllCategoryIds());
        assertEquals(1, data.getNumberOfRows());
        data.emptyTable();
        assertEquals(0, data.getNumberOfRows());
    }
}
