/*
 * Checks that MainActivity, opened with no login, fills its list from the site with only the
 * public articles, ordered newest first.
 */
package mil.nga.tearline;

import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;

import mil.nga.tearline.main.MainActivity;
import mil.nga.tearline.main.MainMenuItem;

import static org.junit.Assert.assertEquals;

/** Job 1: the launcher shows the article list filled from the server (public pages without a login). */
public class StartTest extends SiteTest {

    @Test
    public void startShowsPublicArticlesNewestFirst() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = main.findViewById(android.R.id.list);
        // Three rows: position 0 is not an article, so the two public articles sit at positions 1
        // and 2.
        waitFor(() -> list.getAdapter().getCount() == 3);
        assertEquals("Wildfire Scars in the Highlands", ((MainMenuItem) list.getItemAtPosition(1)).getTitle());
        assertEquals("Glacier Retreat Survey", ((MainMenuItem) list.getItemAtPosition(2)).getTitle());
    }
}
