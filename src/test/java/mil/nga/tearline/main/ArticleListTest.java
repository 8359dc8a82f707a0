/*
 * Exercises MainActivity's article list against the site fixture: what is fetched, stored in
 * ArticleData and shown, in what order, and what survives a refresh that fails. Row 0 of the list
 * is a search header, so ids() reads from position 1 and every expected count is one more than the
 * number of articles. store() seeds a row the way a past session would have, which lets each test
 * check that a good fetch prunes it and a failed one keeps it. refresh() calls the registered
 * listener through reflection instead of simulating a drag gesture.
 */
package mil.nga.tearline.main;

import android.content.Intent;
import android.widget.ListView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import mil.nga.tearline.SiteTest;
import mil.nga.tearline.article.ArticlePageActivity;
import mil.nga.tearline.utility.ArticleData;
import mil.nga.tearline.utility.DatabaseHelper;
import mil.nga.tearline.utility.Host;
import mil.nga.tearline.utility.UserAuthentication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 5: the article list is paged in, saved, sorted newest first, pruned, refreshed and opened. */
public class ArticleListTest extends SiteTest {

    /** Ids of the list rows below the search header. */
    static List<Integer> ids(ListView list) {
        List<Integer> ids = new ArrayList<>();
        // Starts at 1 to skip the header row; every other item is cast to MainMenuItem, so a row
        // of any other type would throw ClassCastException.
        for (int i = 1; i < list.getCount(); i++) ids.add(((MainMenuItem) list.getItemAtPosition(i)).getId());
        return ids;
    }

    /** Stores an article as an earlier session would have: a post with no header image and an empty overview. */
    void store(int id) {
        JsonObject fields = new JsonObject();
        fields.add("overview_primary", new JsonArray());
        // The detail list has the same nine-slot layout as DataTest.details: id, type, link,
        // status, title, an empty slot, modified time, comment count and revision count. Only the
        // id varies, so two stored rows differ by id alone.
        new ArticleData(app).replaceArticle(new ArrayList<>(Arrays.asList(id, "post", "u", "publish", "Old", "",
                "2030-01-01 00:00:00", 0, 1)), new JsonArray(), fields, new JsonArray(), new JsonArray(),
                new JsonArray(), null, null, new JsonArray());
    }

    static boolean logged(String text) {
        // Matches by substring on the Tracker log tag, so a message only needs to contain the
        // text, and any earlier message in the same test also counts.
        return ShadowLog.getLogsForTag("Tracker").stream().anyMatch(l -> l.msg.contains(text));
    }

    @Test
    public void loggedInListPagesSavesPrunesAndRefreshes() throws Exception {
        ArticleData data = new ArticleData(app);
        store(999);
        loginAnalyst();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = main.findViewById(android.R.id.list);
        // Eight rows are the header plus seven articles, which may arrive over more than one page.
        waitFor(() -> list.getCount() == 8);
        // The expected order is newest modified time first, the sort MenuItemTest checks, not the
        // order of the ids.
        assertEquals(Arrays.asList(101, 301, 201, 102, 103, 303, 302), ids(list));
        assertEquals(7, data.getNumberOfRows());
        // Article 999 was stored before login; the first full fetch removes any stored id the
        // server no longer lists.
        assertFalse(data.hasArticle(999));
        assertEquals("Rail Corridor Upgrades", data.getTitle(303));
        assertEquals(3, data.getNumRevisions(101));
        assertTrue(logged("screen /Main Activity title App Opened"));

        // pull to refresh: the stored list shows at once, then the server's replaces it
        store(998);
        SwipeRefreshLayout swipe = main.findViewById(mil.nga.tearline.R.id.swipeContainer);
        refresh(swipe);
        // Right after refresh the list is rebuilt from storage, and 998's 2030 modified time puts
        // it first.
        assertEquals(998, (int) ids(list).get(0));
        // Also waiting for the spinner to stop ensures the asserted list comes from the finished
        // fetch, with 998 pruned.
        waitFor(() -> list.getCount() == 8 && !data.hasArticle(998) && !swipe.isRefreshing());
        assertEquals(Arrays.asList(101, 301, 201, 102, 103, 303, 302), ids(list));
    }

    @Test
    public void tapMarksReadAndOpensArticle() {
        // This test does not log in, so the three rows are the header and the two articles shown
        // without a login.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = main.findViewById(android.R.id.list);
        waitFor(() -> list.getCount() == 3);
        MainMenuItem item = (MainMenuItem) list.getItemAtPosition(1);
        // Position 1 is the first article, 301; the click must mark the item read and write
        // today's date, in yyyy-MM-dd form, into lastRead.
        assertTrue(shadowOf(list).performItemClick(1));
        assertTrue(item.getRead());
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date()),
                DatabaseHelper.getInstance(app).getStringValue("articleTable", "myID", 301, "lastRead"));
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(ArticlePageActivity.class.getName(), intent.getComponent().getClassName());
        // The article page receives its id and title as extras; 0 is only the default used if the
        // id extra is missing.
        assertEquals(301, intent.getIntExtra("articleId", 0));
        assertEquals("Wildfire Scars in the Highlands", intent.getStringExtra("title"));
        assertTrue(logged("screen /View Article title Id: 301 Title: Wildfire Scars in the Highlands"));
    }

    @Test
    public void errorPageOrEmptyReplyKeepsStoredList() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = main.findViewById(android.R.id.list);
        SwipeRefreshLayout swipe = main.findViewById(mil.nga.tearline.R.id.swipeContainer);
        waitFor(() -> list.getCount() == 3);
        // Stored after the first load, so 999 exists only in storage; its 2030 date puts it first
        // once the list is rebuilt.
        store(999);
        // an invalid cookie makes get_posts answer status "Error": nothing is saved or pruned
        UserAuthentication.getInstance(app).setCookie("analyst-expired");
        refresh(swipe);
        waitFor(() -> ShadowToast.showedToast("Error finding articles") && !swipe.isRefreshing());
        // The refresh redraws from storage before the reply arrives, so 999 shows, and the error
        // reply leaves the three stored rows unpruned.
        assertEquals(Arrays.asList(999, 301, 302), ids(list));
        assertEquals(3, new ArticleData(app).getNumberOfRows());
        // no server: an empty body
        Host.getInstance(app).setUrl("https://localhost:1");
        refresh(swipe);
        waitFor(() -> ShadowToast.showedToast("Error or No internet connection") && !swipe.isRefreshing());
        assertEquals(Arrays.asList(999, 301, 302), ids(list));
        assertEquals(3, new ArticleData(app).getNumberOfRows());
    }

    /** Pulls the list down: runs the refresh listener as SwipeRefreshLayout does. */
    static void refresh(SwipeRefreshLayout swipe) throws Exception {
        // mListener is a private field of SwipeRefreshLayout, so this helper depends on that
        // library's internal field name.
        Field f = SwipeRefreshLayout.class.getDeclaredField("mListener");
        f.setAccessible(true);
        // Setting refreshing first mirrors the gesture, so tests can wait for isRefreshing() to
        // turn false when the activity finishes.
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) f.get(swipe)).onRefresh();
    }
}
