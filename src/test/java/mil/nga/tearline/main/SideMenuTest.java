/*
 * Checks that MainActivity fills the side menu from downloaded categories, stores them in
 * CategoryData and removes stale ones. It then opens the drawer from the hamburger menu item and
 * filters the article list by a tapped category. The drawer needs drawn frames to slide, so
 * settle() advances the main looper in steps and draws the window between them before each open or
 * closed check.
 */
package mil.nga.tearline.main;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.widget.ListView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.Arrays;

import mil.nga.tearline.R;
import mil.nga.tearline.SiteTest;
import mil.nga.tearline.main.sideMenu.SideMenuItem;
import mil.nga.tearline.utility.CategoryData;

import static mil.nga.tearline.main.ArticleListTest.ids;
import static mil.nga.tearline.main.ArticleListTest.logged;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 6: categories are downloaded into the side menu, which the hamburger opens and which filters the list. */
public class SideMenuTest extends SiteTest {

    @Test
    public void categoriesStoredAndFilterList() {
        CategoryData data = new CategoryData(app);
        // A category id the server does not send, stored first so the test can see it pruned.
        data.replaceCategory(99, "Gone", 1, new JsonObject(), 0, "", 0);
        loginAnalyst();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = main.findViewById(android.R.id.list);
        ListView menu = main.findViewById(R.id.list_side_menu);
        // Both lists fill asynchronously; the side menu has no header row, so three rows are three
        // categories.
        waitFor(() -> list.getCount() == 8 && menu.getCount() == 3);
        assertEquals("Environment", ((SideMenuItem) menu.getItemAtPosition(0)).getTitle());
        assertEquals("Infrastructure", ((SideMenuItem) menu.getItemAtPosition(1)).getTitle());
        assertEquals("Maritime", ((SideMenuItem) menu.getItemAtPosition(2)).getTitle());
        assertEquals(3, data.getNumberOfRows());
        assertFalse(data.hasCategory(99));
        // Category 12 has an article count of 2, the same two articles the filter shows below.
        assertEquals(2, data.getArticleCount(12));

        DrawerLayout drawer = find(main.getWindow().getDecorView(), DrawerLayout.class);
        assertFalse(drawer.isDrawerOpen(GravityCompat.END));
        // clickMenuItem goes through the activity's options-menu handler, the same path as a tap
        // on the toolbar item.
        assertTrue(shadowOf(main).clickMenuItem(R.id.hamburger_menu));
        settle(main);
        assertTrue(drawer.isDrawerOpen(GravityCompat.END));

        // Position 1 is Infrastructure, id 12; after the tap the list holds only its articles, 103
        // and 303.
        assertTrue(shadowOf(menu).performItemClick(1));
        assertEquals(Arrays.asList(103, 303), ids(list));
        assertTrue(logged("screen /View Category title Category Id: 12 Title: Infrastructure"));
        settle(main);
        assertFalse(drawer.isDrawerOpen(GravityCompat.END));
    }

    /** Lets the drawer slide: its animation moves only while the screen is drawn. */
    static void settle(Activity activity) {
        Canvas canvas = new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
        // Twenty steps of 50 ms give the animation about one second of clock time.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            // Drawing into a 1×1 bitmap is enough to run the view's draw pass, which is what moves
            // the drawer.
            activity.getWindow().getDecorView().draw(canvas);
        }
    }
}
