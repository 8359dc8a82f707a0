/*
 * Robolectric tests for the article page's first tab. Each test opens an article and calls
 * overview, which checks that the tab loaded the asset page for that article's type and that the
 * page's file URL grants no extra access. It then fires onPageFinished so the tab pushes its data
 * into the page, and returns every script run, joined and URL-decoded. The test class registers
 * RecordingWebView as WebView's shadow through @Config, so every script is kept and an exact match
 * of the whole sequence is possible. The post test also presses Share and reads the ACTION_SEND
 * intent that is carried in the started intent's EXTRA_INTENT extra.
 */
package mil.nga.tearline.article.overview;

import android.content.Intent;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import mil.nga.tearline.R;
import mil.nga.tearline.article.ArticlePageActivity;
import mil.nga.tearline.article.ArticlePages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 9: the Overview tab loads its page for the article's type, then fills it by JS; Share sends the link. */
@Config(shadows = OverviewTest.RecordingWebView.class)
public class OverviewTest extends ArticlePages {

    /** Keeps every script a WebView is asked to run (the stock shadow keeps only the last). */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        /**
         * Filled in call order by evaluateJavascript. Robolectric gives each WebView its own
         * shadow, so scripts from different pages never share a list.
         */
        final List<String> scripts = new ArrayList<>();

        @Override
        @Implementation
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            scripts.add(script);
            // Still delegating to the stock shadow keeps getLastEvaluatedJavascript and the last
            // callback working for code that reads them.
            super.evaluateJavascript(script, callback);
        }
    }

    /** Loads the Overview tab's page, finishes it and returns the scripts run on it, URL-decoded. */
    private static String overview(ArticlePageActivity page, String asset) throws Exception {
        // Tab 0 is the Overview tab. The expected asset depends on the article's type, for example
        // overview_post.html for article 101 and overview_detail.html for article 201.
        WebView web = page(page, 0).findViewById(R.id.webview);
        assertEquals("file:///android_asset/" + asset, shadowOf(web).getLastLoadedUrl());
        // the article's markup runs here: it may reach no local file and no other origin through the file URL
        assertFalse(web.getSettings().getAllowUniversalAccessFromFileURLs() || web.getSettings().getAllowFileAccessFromFileURLs());
        // Robolectric runs no page, so the client's onPageFinished is called by hand. The scripts
        // checked here are issued in reaction to it, so the list is still empty before this line.
        shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
        // One script per line. URLDecoder turns percent escapes back into characters and '+' into
        // a space, so the expected strings can be written as plain text.
        return URLDecoder.decode(String.join("\n", ((RecordingWebView) Shadow.extract(web)).scripts), "utf-8");
    }

    @Test
    public void postOverviewFilledAndShared() throws Exception {
        ArticlePageActivity page = open(101);
        // The server's port is chosen at run time, so each '@' in the expected text is replaced
        // with this host to match the stylesheet address and the author links.
        String host = "https://localhost:" + server.getPort();
        // Expected order: the stylesheet, one info call with ten quoted fields, one setQuestion
        // per question, then removeDataSources followed by one setDataSource per source with URL,
        // name and type.
        assertEquals(("loadStylesheet('@')\nsetInfoPost('Harbor Expansion at Port Alder',"
                + "'Authors: <a href='@/author/dreyes/'>Dana Reyes</a> and Lee Park',"
                + "'Methodologies Reviewed by  <a href='@/author/mhale/'>Morgan Hale</a> and Ari Quinn',"
                + "'Added the berth 7 measurements.','Updated: May 10, 2024','TEARLINE ID: TL-2024-0101',"
                + "'Port Alder's container terminal has grown by two berths since 2022.',"
                + "'Dredging and new cranes point to larger vessels calling at the port.',"
                + "'Port Alder is a regional harbor on the northern coast that handled mostly fishing traffic until 2021.',"
                + "'We are looking for ground photos and shipping notices that confirm the new berths are in use.')\n"
                + "setQuestion('When did the first ship use berth 7?')\nsetQuestion('Which companies operate the new cranes?')\n"
                + "removeDataSources()\nsetDataSource('https://landsat.gsfc.nasa.gov/','Landsat 8','Satellite imagery')\n"
                + "setDataSource('https://www.example.org/port-alder/notices','Port notices','Open source')").replace("@", host),
                overview(page, "overview_post.html"));

        page.findViewById(R.id.shareButton).performClick();
        // The activity that was started only wraps the share. The ACTION_SEND intent that holds
        // the text is its EXTRA_INTENT extra.
        Intent share = shadowOf(page).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The link is the host followed by the title in lowercase with hyphens for spaces, plus a
        // trailing slash.
        assertEquals("Shareable Link: " + host + "/harbor-expansion-at-port-alder/", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** Detail pages take their summary and ask no questions; public pages without questions or sources say so. */
    @Test
    public void detailAndPublicPagesGetTheirOwnCalls() throws Exception {
        // Matching on a leading newline proves that the info call is not the first script, because
        // the stylesheet call comes before it.
        String js = overview(open(201), "overview_detail.html");
        assertTrue(js, js.contains("\nsetInfoVanilla('Reservoir Levels in the Upland Region',"));
        // No question call follows the detail summary. When there are no sources,
        // removeDataSources is followed by setNoDataSources instead of any setDataSource.
        assertTrue(js, js.endsWith("'TEARLINE ID: TL-2024-0201','Six upland reservoirs are at their lowest level in ten years.')"
                + "\nremoveDataSources()\nsetNoDataSources()"));
        js = overview(open(302), "overview_public.html");
        assertTrue(js, js.contains("\nsetInfoPublic('Glacier Retreat Survey',"));
        // Unlike the detail page, the public page states that it has no questions, with
        // setNoQuestions placed between the info call and the source calls.
        assertTrue(js, js.endsWith("'We are looking for older aerial photos.')\nsetNoQuestions()\nremoveDataSources()\nsetNoDataSources()"));
    }
}
