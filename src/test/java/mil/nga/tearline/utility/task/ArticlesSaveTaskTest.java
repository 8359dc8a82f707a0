/*
 * Runs ArticlesSaveTask over three downloaded pages, one of them an error reply, and checks two
 * results: the menu items the task hands to its callback, and the fields it stored in ArticleData.
 * Article 2 is saved beforehand, which shows which earlier values a later save keeps. Post 1 comes
 * on two pages with different titles, so the assertions show that the later page's copy wins.
 */
package mil.nga.tearline.utility.task;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import mil.nga.tearline.main.MainMenuItem;
import mil.nga.tearline.utility.ArticleData;

import static mil.nga.tearline.SiteTest.waitFor;
import static mil.nga.tearline.utility.DataTest.arr;
import static mil.nga.tearline.utility.DataTest.details;
import static mil.nga.tearline.utility.DataTest.obj;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** The save step of the paged download: every good page is stored, "Error" pages are skipped. */
@RunWith(RobolectricTestRunner.class)
public class ArticlesSaveTaskTest {

    @Test
    public void savesGoodPagesSkipsErrorPagesAndFillsGaps() {
        ArticleData data = new ArticleData(RuntimeEnvironment.getApplication());
        // an earlier save knew 4 revisions of article 2
        ArrayList<Object> old = details(2, "Old");
        // The detail post below has no num_revisions member, and the save is expected to keep this
        // 4.
        old.set(8, 4);
        data.replaceArticle(old, new JsonArray(), new JsonObject(), new JsonArray(), new JsonArray(), new JsonArray(),
                null, null, new JsonArray());
        // The %s slot takes the title, so the same post id 1 can appear on two pages with
        // different titles.
        String post = "{\"id\":1,\"type\":\"post\",\"url\":\"u1\",\"status\":\"publish\",\"title\":\"%s\","
                + "\"modified\":\"2024-05-10 14:20:00\",\"comment_count\":2,\"num_revisions\":3,\"comments\":[{},{}],"
                + "\"custom_fields\":{\"activity_header_image\":[{\"cropped_image\":\"https://x/h.png\"}],"
                + "\"overview_primary\":[\"Sum\"]},\"revisions\":[],\"authors\":[],\"reviewers\":[\"R\"],"
                + "\"taxonomy_public_cat\":[{\"title\":\"Maritime\"}],\"latest_revision\":{\"post_content\":\"C\"},"
                + "\"graphs\":[{\"type\":\"image\"}]}";
        // latest_revision is false rather than an object, and there are no reviewers or
        // categories; the assertions on article 2 expect null or empty arrays for these.
        String detail = "{\"id\":2,\"type\":\"detail_page\",\"url\":\"u2\",\"status\":\"publish\",\"title\":\"D\","
                + "\"modified\":\"2024-05-02 16:30:00\",\"comment_count\":0,\"comments\":[],\"custom_fields\":"
                + "{\"vanilla_header_image\":[\"https://x/v.png\"],\"summary_overview\":[\"Det\"]},\"revisions\":[],"
                + "\"authors\":[],\"latest_revision\":false,\"graphs\":[{}]}";
        // The middle page has status Error and is skipped, and the other two both report 3 pages
        // in total.
        ArrayList<JsonObject> pages = new ArrayList<>(Arrays.asList(
                obj("{\"status\":\"ok\",\"pages\":3,\"posts\":[" + String.format(post, "First") + "," + detail + "]}"),
                obj("{\"status\":\"Error\",\"message\":\"Invalid cookie.\"}"),
                obj("{\"status\":\"ok\",\"pages\":3,\"posts\":[" + String.format(post, "<b>Harbor &amp; Port</b>") + "]}")));
        AtomicReference<Map<Integer, MainMenuItem>> saved = new AtomicReference<>();
        new ArticlesSaveTask(data, pages, saved::set).execute();
        // The task reports through the callback, so the test polls until the reference is set
        // instead of reading it right after execute.
        waitFor(() -> saved.get() != null);

        Map<Integer, MainMenuItem> items = saved.get();
        // Keys are article ids, and post 1 yields one entry although it appears on two pages.
        assertEquals(new HashSet<>(Arrays.asList(1, 2)), items.keySet());
        MainMenuItem item = items.get(1);
        // The menu title is plain text, while the stored title below keeps the raw HTML.
        assertEquals("Harbor & Port", item.getTitle());
        // Posts take their image from activity_header_image's cropped_image and their overview
        // from overview_primary.
        assertEquals("https://x/h.png", item.getImageUrl());
        assertEquals("Sum", item.getOverview());
        assertEquals(2, item.getNumComments());
        assertEquals("<b>Harbor &amp; Port</b>", data.getTitle(1));
        assertEquals("C", data.getLatestRevision(1).get("post_content").getAsString());
        assertEquals(arr("[{\"type\":\"image\"}]"), data.getGraphs(1));
        assertEquals(arr("[{\"title\":\"Maritime\"}]"), data.getCategories(1));

        item = items.get(2);
        // The detail page takes these from vanilla_header_image and summary_overview instead.
        assertEquals("https://x/v.png", item.getImageUrl());
        assertEquals("Det", item.getOverview());
        assertEquals(4, data.getNumRevisions(2));
        assertEquals(new JsonArray(), data.getReviewers(2));
        assertEquals(new JsonArray(), data.getCategories(2));
        // latest_revision false comes back as null, and so does a graphs array holding only an
        // empty object.
        assertNull(data.getLatestRevision(2));
        assertNull(data.getGraphs(2));
        // Only two rows exist, so neither the repeated post 1 nor the pre-saved article 2 added a
        // second row.
        assertEquals(2, data.getNumberOfRows());
    }
}
