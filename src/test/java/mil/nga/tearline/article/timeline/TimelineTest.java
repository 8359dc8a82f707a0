/*
 * Robolectric tests for the article's Timeline tab and the two classes behind it: TimelineItem,
 * which sorts entries by date, and TimelineAdapter, which formats a row. The first test reads the
 * rendered rows of article 101 and of article 302. It checks each row's date, title and last
 * source link, the item types at both ends, and that tapping an entry's image starts
 * ImageViewerActivity with the image URL and the entry's title. The second test sorts items and
 * formats dates without any page, using rows built straight from the adapter.
 */
package mil.nga.tearline.article.timeline;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import mil.nga.tearline.R;
import mil.nga.tearline.article.ArticlePageActivity;
import mil.nga.tearline.article.ArticlePages;
import mil.nga.tearline.article.graph.ImageViewerActivity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Job 11: the Timeline tab lists the entries newest first with their sources; an entry's image opens the viewer. */
public class TimelineTest extends ArticlePages {

    @Test
    public void entriesNewestFirstWithSourcesAndImage() {
        ArticlePageActivity page = open(101);
        ListView list = page(page, 2).findViewById(android.R.id.list);
        // Two entries, with the newer one first.
        assertEquals(2, list.getChildCount());
        assertRow(list.getChildAt(0), "20 Jan 2024", "Berth 7 completed", "https://www.example.org/port-alder/news");
        assertRow(list.getChildAt(1), "15 Mar 2022", "Dredging begins", "https://www.example.org/port-alder/dredging");
        assertEquals(0, ((TimelineItem) list.getItemAtPosition(0)).getType()); // start marker
        assertEquals(3, ((TimelineItem) list.getItemAtPosition(1)).getType()); // end marker
        // The newest entry has no image, so its image view is gone.
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.imageView).getVisibility());

        list.getChildAt(1).findViewById(R.id.imageView).performClick();
        Intent viewer = shadowOf(page).getNextStartedActivity();
        assertEquals(ImageViewerActivity.class.getName(), viewer.getComponent().getClassName());
        // The image's site path is made into an absolute URL on the server's host.
        assertEquals("https://localhost:" + server.getPort() + "/wp-content/uploads/pier.png", viewer.getStringExtra("imageURL"));
        assertEquals("Dredging begins", viewer.getStringExtra("graph_title"));

        list = page(open(302), 2).findViewById(android.R.id.list); // no timeline
        // An article with no entries still shows one placeholder row, which has no source link.
        assertEquals(1, list.getChildCount());
        assertRow(list.getChildAt(0), "No Date", "No Timeline Entry for article.", null);
    }

    /** Date, title and the link of the last source ("Source(s): ..."), or no link. */
    private static void assertRow(View row, String date, String title, String source) {
        assertEquals(date, ((TextView) row.findViewById(R.id.dateView)).getText().toString());
        assertEquals(title, ((TextView) row.findViewById(R.id.titleView)).getText().toString());
        CharSequence content = ((TextView) row.findViewById(R.id.content)).getText();
        // A row can hold several links; only the last one is compared.
        URLSpan[] links = ((Spanned) content).getSpans(0, content.length(), URLSpan.class);
        assertEquals(source, links.length == 0 ? null : links[links.length - 1].getURL());
        // The 'Source(s): ' label appears exactly when a source link is expected.
        assertEquals(source != null, content.toString().contains("Source(s): "));
    }

    /** Entries order newest first by their yyyyMMdd date, undated ones last; a row shows it as "05 Mar 2022", another form as "No Date". */
    @Test
    public void itemsOrderAndDateText() {
        // a, b and c have yyyyMMdd dates from different years, and none has an empty date.
        TimelineItem a = item("20220305"), b = item("20240120"), c = item("20231201"), none = item("");
        List<TimelineItem> items = new ArrayList<>(Arrays.asList(a, none, b, c));
        Collections.sort(items);
        // Sorted newest year first, b, c, a, with the undated item last even though it was second
        // in the input.
        assertEquals(Arrays.asList(b, c, a, none), items);

        // The second item uses dashes instead of yyyyMMdd, so its row prints 'No Date'.
        TimelineAdapter adapter = new TimelineAdapter(app, new ArrayList<>(Arrays.asList(a, item("2024-01-20"))));
        assertEquals("05 Mar 2022", date(adapter, 0));
        assertEquals("No Date", date(adapter, 1));
    }

    private static TimelineItem item(String date) {
        // Only the date varies; the other constructor fields are fixed.
        return new TimelineItem("t", "b", date, "", "");
    }

    private String date(TimelineAdapter adapter, int position) {
        // The FrameLayout only serves as the parent for inflating; a null convertView builds a
        // fresh row.
        View row = adapter.getView(position, null, new FrameLayout(app));
        return ((TextView) row.findViewById(R.id.dateView)).getText().toString();
    }
}
