/*
 * Opens one article of each type through the list and checks the tabs the article page builds.
 * Each tab's label must match, with "Fragment" appended, the simple class name of the fragment at
 * the same adapter position. The labels must come in the expected order, and the disclosure banner
 * must be visible or gone. The phone case builds separate ArticlePageActivity instances, and the
 * sw600dp case checks the same tabs inside MainActivity.
 */
package mil.nga.tearline.article;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import mil.nga.tearline.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Job 8: an article opens with the tabs of its type, on a phone in its own page, on a tablet beside the list. */
public class ArticlePageTest extends ArticlePages {
    /**
     * Expected tab lists per article type; articles 101, 201 and 301 in the site data are of these
     * three types in that order.
     */
    private static final String POST = "Overview,Text,Timeline,Graphs,Perspectives,Contact";
    private static final String DETAIL = "Overview,Text,Perspectives,Contact";
    private static final String PUBLIC = "Overview,Text,Timeline,Graphs";

    @Test
    public void phoneOpensTabsOfEachType() {
        // tap returns the intent the row click started, so building the activity from it does what
        // the system would do.
        Intent intent = tap(101);
        assertEquals("Harbor Expansion at Port Alder", intent.getStringExtra("title"));
        assertTabs(Robolectric.buildActivity(ArticlePageActivity.class, intent).setup().get(), POST, View.VISIBLE);
        assertTabs(open(201), DETAIL, View.VISIBLE);
        assertTabs(open(301), PUBLIC, View.GONE);
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void tabletOpensArticleBesideList() {
        // On a tablet the tap starts no activity: the details pane opens beside the list, so null
        // is expected.
        assertNull(tap(201));
        assertTrue(main.findViewById(R.id.detailsContainer).isShown() && main.findViewById(android.R.id.list).isShown());
        assertTabs(main, DETAIL, View.VISIBLE);
        // A second tap replaces the pane's tabs within the same activity.
        tap(101);
        assertTabs(main, POST, View.VISIBLE);
        tap(301);
        assertTabs(main, PUBLIC, View.GONE);
    }

    /** Tab labels in order, each over the page of that name, and the "not released" banner. */
    private static void assertTabs(Activity a, String labels, int banner) {
        TabLayout tabs = a.findViewById(R.id.tabs);
        ViewPagerAdapter pages = (ViewPagerAdapter) ((ViewPager) a.findViewById(R.id.viewpager)).getAdapter();
        StringBuilder shown = new StringBuilder();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            CharSequence label = ((TextView) tabs.getTabAt(i).getCustomView().findViewById(R.id.textView)).getText();
            // Ties each label to its page, e.g. the label "Timeline" requires a TimelineFragment
            // at that index.
            assertEquals(label + "Fragment", pages.getItem(i).getClass().getSimpleName());
            shown.append(i == 0 ? "" : ",").append(label);
        }
        assertEquals(labels, shown.toString());
        assertEquals(banner, a.findViewById(R.id.disclosure).getVisibility());
    }
}
