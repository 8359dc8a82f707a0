/*
 * Opens article 101's Graphs tab, index 3, and walks the children of the table's first child,
 * where the label comes first and each graph then takes five views. That puts an image graph at 3,
 * an active SVG graph in a web view at 8 and an HTML table in a web view at 13. It checks that
 * each opens full screen, that both web views refuse untrusted certificates, that a source line
 * opens a browser, and that article 302 shows the empty message.
 */
package mil.nga.tearline.article.graph;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowResolveInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;
import mil.nga.tearline.R;
import mil.nga.tearline.article.ArticlePageActivity;
import mil.nga.tearline.article.ArticlePages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 12: the Graphs tab shows image, active and table graphs with their sources, each opening full screen. */
public class GraphsTest extends ArticlePages {
    /**
     * HTML of the table graph; the inline web view and the full-screen intent must both carry it
     * unchanged.
     */
    private static final String TABLE = "<table><tr><th>Year</th><th>Berths</th></tr><tr><td>2021</td><td>5</td></tr>"
            + "<tr><td>2024</td><td>7</td></tr></table>";

    @Test
    public void graphsOpenFullScreenAndLinkSources() {
        ArticlePageActivity page = open(101);
        // label, then per graph: title, description, image or web view, source, divider
        ViewGroup graphs = (ViewGroup) ((ViewGroup) page(page, 3).findViewById(R.id.table)).getChildAt(0);
        assertEquals("Graphs", text(graphs.getChildAt(0)));

        // Child 3 is 1 + 5·0 + 2, graph 0's image, and its click must pass the absolute upload URL
        // built on the Host address.
        graphs.getChildAt(3).performClick(); // the image
        Intent intent = shadowOf(page).getNextStartedActivity();
        assertEquals("https://localhost:" + server.getPort() + "/wp-content/uploads/chart.png", intent.getStringExtra("imageURL"));
        ImageViewerActivity viewer = Robolectric.buildActivity(ImageViewerActivity.class, intent).setup().get();
        assertEquals("Quay length by year", title(viewer));
        ImageViewTouch image = viewer.findViewById(R.id.imageViewTouch);
        waitFor(() -> image.getDrawable() != null); // downloaded by ImageDownloadTask
        assertEquals(400, image.getDrawable().getIntrinsicWidth());

        // Child 8 is 1 + 5·1 + 2, graph 1's web view holding the SVG.
        WebView active = (WebView) graphs.getChildAt(8);
        String svg = shadowOf(active).getLastLoadDataWithBaseURL().data; // whole: "#" cuts a data URL short
        assertTrue(svg, svg.startsWith("<html><body><svg ") && svg.endsWith("fill=\"#2874a6\"/></svg></body></html>"));
        assertCertificateRefused(active);
        long now = SystemClock.uptimeMillis();
        // A lone ACTION_UP on the web view is what opens the full-screen activity, taken from the
        // next started intent.
        active.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 10, 0));
        Activity full = Robolectric.buildActivity(ImageActiveViewActivity.class, shadowOf(page).getNextStartedActivity()).setup().get();
        assertEquals("Cranes on the quay", title(full));
        // The full-screen web view must load exactly the same markup as the inline one.
        assertEquals(svg, shadowOf((WebView) full.findViewById(R.id.fullWebView)).getLastLoadDataWithBaseURL().data);
        assertCertificateRefused(full.findViewById(R.id.fullWebView));

        // Child 13 is 1 + 5·2 + 2, the table's web view; child 11 is that graph's title.
        assertEquals(TABLE, shadowOf((WebView) graphs.getChildAt(13)).getLastLoadDataWithBaseURL().data);
        graphs.getChildAt(11).performClick(); // the table's title
        intent = shadowOf(page).getNextStartedActivity();
        // Tables open in the same full-screen activity as active graphs, their HTML passed in the
        // active_graph extra.
        assertEquals(ImageActiveViewActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(TABLE, intent.getStringExtra("active_graph"));

        // Child 4 is graph 0's source line.
        assertEquals("Source: Tearline measurements", text(graphs.getChildAt(4)));
        Intent browse = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.example.org/tearline/sources"));
        // Registers an app for the link so that the source click finds a browser activity to
        // start.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(browse, ShadowResolveInfo.newResolveInfo("Browser", "org.example.browser"));
        graphs.getChildAt(4).performClick();
        assertEquals(browse.getData(), shadowOf(page).getNextStartedActivity().getData());

        // Article 302 has no graphs, so only the empty message fills the container.
        graphs = (ViewGroup) ((ViewGroup) page(open(302), 3).findViewById(R.id.table)).getChildAt(0);
        assertEquals("No Graphs for article.", text(graphs.getChildAt(0)));
    }

    /** An untrusted certificate is reported, and either button of the report cancels the load. */
    private static void assertCertificateRefused(WebView view) {
        // Records each handler call; both dialog buttons must end in cancel and never in proceed.
        List<String> calls = new ArrayList<>();
        SslErrorHandler handler = new SslErrorHandler() {
            @Override
            public void proceed() {
                calls.add("proceed");
            }

            @Override
            public void cancel() {
                calls.add("cancel");
            }
        };
        for (int button : new int[]{DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE}) {
            shadowOf(view).getWebViewClient().onReceivedSslError(view, handler, null);
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
            // Idling runs the click's posted work before the next round reuses the same handler.
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(Arrays.asList("cancel", "cancel"), calls);
    }

    private static String text(Object view) {
        return ((TextView) view).getText().toString();
    }

    private static String title(Activity a) {
        return text(a.findViewById(R.id.graphTitle));
    }
}
