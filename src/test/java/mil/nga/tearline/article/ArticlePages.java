package mil.nga.tearline.article;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import org.robolectric.Robolectric;

import mil.nga.tearline.R;
import mil.nga.tearline.SiteTest;
import mil.nga.tearline.main.MainActivity;
import mil.nga.tearline.main.MainMenuItem;

import static org.robolectric.Shadows.shadowOf;

/** Opens articles as a user does: logs in, lets MainActivity download the list and taps the article's row. */
public abstract class ArticlePages extends SiteTest {
    protected MainActivity main;

    /** Taps the article's row; returns the activity the tap started (null on a tablet). */
    protected Intent tap(int id) {
        // Login and the main screen are set up once per test; later taps reuse them.
        if (main == null) {
            loginAnalyst();
            main = Robolectric.buildActivity(MainActivity.class).setup().get();
        }
        ListView list = main.findViewById(android.R.id.list);
        waitFor(() -> list.getAdapter().getCount() == 8); // search bar and 7 articles
        // Cleared so an activity started earlier is not returned as this tap's.
        shadowOf(main).clearNextStartedActivities();
        // Row 0 is the search bar, so articles start at 1.
        for (int i = 1; i < 8; i++) {
            if (((MainMenuItem) list.getItemAtPosition(i)).getId() == id) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
            }
        }
        // Runs the click's posted work before the started activity is read.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(main).getNextStartedActivity();
    }

    protected ArticlePageActivity open(int id) {
        return Robolectric.buildActivity(ArticlePageActivity.class, tap(id)).setup().get();
    }

    /** Selects the tab and returns its page's view. */
    protected static View page(Activity a, int tab) {
        ((TabLayout) a.findViewById(R.id.tabs)).getTabAt(tab).select();
        // Idling lets the pager switch, so the selected page's view exists before it is returned.
        shadowOf(Looper.getMainLooper()).idle();
        ViewPager pager = a.findViewById(R.id.viewpager);
        return ((ViewPagerAdapter) pager.getAdapter()).getItem(tab).getView();
    }
}
