/*
 * Checks the natural ordering of MainMenuItem and SideMenuItem under Collections.sort, and the
 * short date text that MainMenuItem shows.
 */
package mil.nga.tearline.main;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import mil.nga.tearline.main.sideMenu.SideMenuItem;

import static org.junit.Assert.assertEquals;

/** Order of the article list and the side menu, and the article list's date text. */
@RunWith(RobolectricTestRunner.class)
public class MenuItemTest {

    static MainMenuItem item(int id, String modified) {
        // Only the id and the modified time vary; every other constructor value is fixed.
        return new MainMenuItem(id, 0, "T", "", modified, "", "", "post");
    }

    @Test
    public void articlesNewestFirstWithShortDate() {
        MainMenuItem morning = item(1, "2024-03-05 09:00:00"), afternoon = item(2, "2024-03-05 14:07:00"),
                older = item(3, "2024-01-10 23:59:59");
        List<MainMenuItem> list = Arrays.asList(older, morning, afternoon);
        // Same-day items are ordered by time of day, so the comparison must use the whole
        // timestamp, not just the date.
        Collections.sort(list);
        assertEquals(Arrays.asList(afternoon, morning, older), list);
        assertEquals("Mar 5, 2024", morning.getLastUpdated());
        assertEquals("Jan 10, 2024", older.getLastUpdated());
        // A timestamp at 00:00:00 on the last day of the year must keep its own date and year.
        assertEquals("Dec 31, 2023", item(4, "2023-12-31 00:00:00").getLastUpdated());
    }

    @Test
    public void categoriesByOrderIdNotTermId() {
        SideMenuItem a = new SideMenuItem(11, 3, 0, "A", "", true), b = new SideMenuItem(12, 1, 0, "B", "", true),
                c = new SideMenuItem(13, 2, 0, "C", "", false);
        List<SideMenuItem> list = Arrays.asList(a, b, c);
        Collections.sort(list);
        // Sorting follows the second constructor argument (3, 1, 2 gives b, c, a); here neither
        // the first argument nor the visible flag affects the order.
        assertEquals(Arrays.asList(b, c, a), list);
    }
}
