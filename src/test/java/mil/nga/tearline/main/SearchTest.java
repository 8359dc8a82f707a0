package mil.nga.tearline.main;

import android.widget.ListView;

import androidx.appcompat.widget.SearchView;

import com.google.gson.JsonArray;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import mil.nga.tearline.R;
import mil.nga.tearline.SiteTest;
import mil.nga.tearline.utility.Host;

import static mil.nga.tearline.main.ArticleListTest.ids;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** Job 7: a search asks the server page by page; no match or a reply that is no JSON says so; clearing the query restores the list. */
public class SearchTest extends SiteTest {

    @Test
    public void searchPagesNoMatchAndClear() {
        loginAnalyst();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = main.findViewById(android.R.id.list);
        // 8 rows is the header plus 7 articles.
        waitFor(() -> list.getCount() == 8);
        SearchView search = main.findViewById(R.id.search_view);

        // six matches: two pages of five (one post with an empty overview)
        server.getPost(101).getAsJsonObject("custom_fields").add("overview_primary", new JsonArray());
        // Submitting with true sends the query to the server.
        search.setQuery("the", true);
        // 7 rows is the header plus 6 results over two pages of five. The wait also requires the
        // progress dialog to be closed.
        waitFor(() -> list.getCount() == 7 && !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(Arrays.asList(101, 301, 201, 102, 103, 303), ids(list));

        search.setQuery("zebra", true);
        waitFor(() -> ShadowToast.showedToast("No articles found") && !ShadowDialog.getLatestDialog().isShowing());
        // Only the header row remains.
        assertEquals(1, list.getCount());

        // a web page instead of results
        String base = Host.getInstance(app).getUrl();
        // "?x=" makes the request path a query value, so the reply is a web page, not JSON.
        Host.getInstance(app).setUrl(base + "/about-tearline?x=");
        search.setQuery("the", true);
        waitFor(() -> ShadowToast.showedToast("Error processing articles") && !ShadowDialog.getLatestDialog().isShowing());

        // Closing the search restores the full list, including 302, which did not match "the".
        search.findViewById(R.id.search_close_btn).performClick();
        assertEquals(Arrays.asList(101, 301, 201, 102, 103, 303, 302), ids(list));
        assertEquals("", search.getQuery().toString());
    }
}
