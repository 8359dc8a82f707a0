/*
 * Robolectric tests for the perspectives tab and its comment threads, run against the server the
 * base class provides. Helpers find the tab's table of cards by searching fragment managers and
 * render a card or a thread's rows as a single string. Other helpers fill the compose dialog and
 * the reply form and click through them. Tests compare those strings with fixed text such as
 * THREAD, and wait on child counts or toasts because posting and loading finish asynchronously.
 * The failure tests expire cookies, point the host at a page that gives the wrong answer, or drop
 * the network, and then check that no card or reply appears and nothing opens.
 */
package mil.nga.tearline.article.perspectives;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import mil.nga.tearline.R;
import mil.nga.tearline.article.ArticlePageActivity;
import mil.nga.tearline.article.ArticlePages;
import mil.nga.tearline.article.perspectives.comments.CommentAdapter;
import mil.nga.tearline.article.perspectives.comments.CommentFragment;
import mil.nga.tearline.article.perspectives.comments.CommentItem;
import mil.nga.tearline.article.perspectives.comments.CommentPageActivity;
import mil.nga.tearline.utility.ArticleData;
import mil.nga.tearline.utility.Host;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 13 and 14: perspective cards, the compose dialog, the comment thread on phone and tablet. */
public class PerspectivesTest extends ArticlePages {

    /** The phone's ArticlePageActivity of the article, with this tab selected. */
    ArticlePageActivity open(int id, int tab) {
        // The tab's view that page returns is not needed here; the call only switches to the tab.
        ArticlePageActivity page = open(id);
        page(page, tab);
        return page;
    }

    /** The perspectives page's table: 4 fixed views, then a card and a spacer for each perspective. */
    static LinearLayout cards(FragmentManager fm) {
        // Searches this manager's fragments first. If none is a PerspectivesFragment, it recurses
        // into the last fragment's child manager, one level per call. An empty manager on that
        // path makes get(-1) throw.
        for (Fragment f : fm.getFragments()) {
            if (f instanceof PerspectivesFragment) return f.getView().findViewById(R.id.table);
        }
        return cards(fm.getFragments().get(fm.getFragments().size() - 1).getChildFragmentManager());
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    static String card(LinearLayout table, int n) {
        // Children 0 to 3 are fixed views, and each perspective adds a card and then a spacer, so
        // card n is child 4 + 2n. Card 1 is child 6, which the thread tests click.
        View c = table.getChildAt(4 + 2 * n);
        // The whole joined string is compared, so the wording of the vote and comment counts (for
        // example '1 vote' against '4 votes') is checked along with the values.
        return text(c, R.id.titleView) + "|" + text(c, R.id.votesView) + "|" + text(c, R.id.dateView) + "|"
                + text(c, R.id.numCommentsView) + "|" + text(c, R.id.authorView) + "|" + text(c, R.id.contentView);
    }

    /** The thread's rows (the list's last row is the reply form). */
    static String rows(ListView list) {
        StringBuilder sb = new StringBuilder();
        // Stops one short of the count so that the final reply-form row is left out.
        for (int k = 0; k < list.getAdapter().getCount() - 1; k++) {
            // Each row is built with a null convertView, so leftover state from recycled rows
            // cannot affect the text.
            View r = list.getAdapter().getView(k, null, list);
            // Heading rows, whose title view is visible, get 'title/job title:' before the author,
            // while replies get only the author, date and body. The date view's text begins with
            // ', ', so it is appended straight after the author.
            sb.append(r.findViewById(R.id.title).getVisibility() == View.VISIBLE ? text(r, R.id.title) + "/" + text(r, R.id.jobTitle) + ":" : "")
                    .append(text(r, R.id.author)).append(text(r, R.id.date)).append(": ").append(text(r, R.id.body)).append("\n");
        }
        return sb.toString();
    }

    /**
     * The expected thread for card 1: one heading row with its title and job title, then two
     * replies in date order.
     */
    static final String THREAD = "Berth 7 looks busy/Imagery Analyst:Dana Reyes, May 11 2024: A ship was moored at berth 7 in the May image.\n"
            + "Lee Park, May 12 2024: The shipping notice for that week agrees.\n"
            + "Morgan Hale, May 14 2024: Agreed, the hull is visible in both passes.\n";

    /** Today as the app writes comment dates (the server stamps new comments with the time). */
    static String today() {
        // The pattern prints the full month name and a zero-padded day in the default locale, the
        // same form used on the cards.
        return new SimpleDateFormat("MMMM dd yyyy").format(new Date());
    }

    /** Types a reply into the thread's form and sends it. */
    static void reply(View root, String text) {
        ((EditText) root.findViewById(R.id.inputBody)).setText(text);
        root.findViewById(R.id.submitButton).performClick();
    }

    /** Fills the compose dialog with a card and confirms it. */
    static void postCard(View dialog) {
        ((EditText) dialog.findViewById(R.id.title)).setText("Tide gauge");
        ((EditText) dialog.findViewById(R.id.body)).setText("The gauge shows a surge.");
        // finishToolbar checks both fields and, only if both pass, opens a confirm dialog. Its
        // submit button then sends the card.
        dialog.findViewById(R.id.finishToolbar).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.submit).performClick();
    }

    @Test
    public void postedPerspectiveAppearsAsCardAfterReload() {
        // Tab 4 is the perspectives tab, where the add button is shown.
        ArticlePageActivity page = open(101, 4);
        assertEquals(View.VISIBLE, page.findViewById(R.id.fab).getVisibility());
        LinearLayout table = cards(page.getSupportFragmentManager());
        // 8 children = 4 fixed views + 2 cards × (card + spacer).
        assertEquals(8, table.getChildCount());
        // Cards are ordered by votes, 7 before 4, even though the 4-vote card is the older one.
        assertEquals("Cranes may be temporary|7 votes|May 13 2024|0 comments|by Morgan Hale|Two of the cranes look like mobile units.", card(table, 0));
        assertEquals("Berth 7 looks busy|4 votes|May 11 2024|2 comments|by Dana Reyes|A ship was moored at berth 7 in the May image.", card(table, 1));

        page.findViewById(R.id.fab).performClick();
        // The compose dialog is a fragment tagged "dialog" that appears asynchronously after the
        // click.
        waitFor(() -> page.getSupportFragmentManager().findFragmentByTag("dialog") != null);
        View d = page.getSupportFragmentManager().findFragmentByTag("dialog").getView();
        d.findViewById(R.id.finishToolbar).performClick();
        // An empty title is reported first, and the body is checked only once a title is present.
        assertEquals("Enter title", ((TextInputLayout) d.findViewById(R.id.titleParent)).getError());
        ((EditText) d.findViewById(R.id.title)).setText("Tide gauge");
        ((EditText) d.findViewById(R.id.body)).setText("  ");
        // A body of only spaces counts as empty.
        d.findViewById(R.id.finishToolbar).performClick();
        assertEquals("Enter description", ((TextInputLayout) d.findViewById(R.id.bodyParent)).getError());
        // While a field fails its check no confirm dialog opens, so the latest dialog has no
        // submit button.
        assertEquals(null, ShadowDialog.getLatestDialog().findViewById(R.id.submit));
        ((EditText) d.findViewById(R.id.body)).setText("The gauge shows a <b>surge</b>.");
        d.findViewById(R.id.finishToolbar).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.submit).performClick();
        // The table grows by one card and one spacer when the tab reloads after a successful post.
        waitFor(() -> table.getChildCount() == 10);
        assertEquals("Perspective Card Created.", ShadowToast.getTextOfLatestToast());
        // The new card comes last with 0 votes, marked with a bullet, today's date, and the
        // logged-in user as author.
        assertEquals("Tide gauge|\u2022 0 votes|" + today() + "|0 comments|by Dana Reyes|The gauge shows a surge.", card(table, 2));
    }

    @Test
    public void phoneThreadShowsRepliesTakesOneAndReloads() throws Exception {
        ArticlePageActivity page = open(101, 4);
        // On a phone, tapping a card starts CommentPageActivity instead of showing the thread in
        // place.
        cards(page.getSupportFragmentManager()).getChildAt(6).performClick();
        Intent i = shadowOf(page).getNextStartedActivity();
        // Robolectric does not launch started activities, so the captured intent is built into an
        // activity here.
        CommentPageActivity thread = Robolectric.buildActivity(CommentPageActivity.class, i).setup().get();
        ListView list = thread.findViewById(android.R.id.list);
        // 4 rows = heading + 2 replies + reply form.
        waitFor(() -> list.getAdapter().getCount() == 4);
        assertEquals(THREAD, rows(list));

        // pull down to reload (Robolectric draws no spinner animation, whose end calls the listener)
        Object shown = list.getAdapter();
        // The listener is held in a private field, so reflection is needed to call onRefresh
        // directly.
        Field f = SwipeRefreshLayout.class.getDeclaredField("mListener");
        f.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) f.get(thread.findViewById(R.id.swipeContainer))).onRefresh();
        // Requiring a new adapter object proves that a reload happened, not just a recount of the
        // old list.
        waitFor(() -> list.getAdapter() != shown && list.getAdapter().getCount() == 4);
        assertEquals(THREAD, rows(list));

        // A single space is rejected with a field error and is not posted.
        reply(thread.getWindow().getDecorView(), " ");
        assertEquals("Enter your comment", ((TextInputLayout) thread.findViewById(R.id.inputBodyParent)).getError());
        reply(thread.getWindow().getDecorView(), "Seen again in June.");
        waitFor(() -> rows(list).contains("June"));
        assertEquals("Comment Posted.", ShadowToast.getTextOfLatestToast());
        // The new reply is appended last, as the logged-in user with today's date.
        assertEquals(THREAD + "Dana Reyes, " + today() + ": Seen again in June.\n", rows(list));

        // back: the cards reload and count the new reply
        thread.onBackPressed();
        // Robolectric does not deliver results between activities, so the thread's result code is
        // handed to the page by hand. This is what makes the cards reload.
        shadowOf(page).receiveResult(i, shadowOf(thread).getResultCode(), null);
        // Card 1 goes from 2 comments to 3.
        waitFor(() -> card(cards(page.getSupportFragmentManager()), 1).contains("|3 comments|"));
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void tabletThreadOpensBesideListAndTakesReply() {
        tap(101);
        // On a tablet the article opens inside main rather than in a separate activity, so the
        // test waits for its tabs to exist.
        waitFor(() -> main.findViewById(R.id.tabs) != null);
        page(main, 4);
        cards(main.getSupportFragmentManager()).getChildAt(6).performClick();
        waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.detailsContainer) instanceof CommentFragment);
        View thread = main.getSupportFragmentManager().findFragmentById(R.id.detailsContainer).getView();
        ListView list = thread.findViewById(android.R.id.list);
        waitFor(() -> list.getAdapter().getCount() == 4);
        assertEquals(THREAD, rows(list));
        // The fragment's own view serves as the root for finding the form, where the phone test
        // uses the window's decor view.
        reply(thread, "Seen again in June.");
        waitFor(() -> rows(list).contains("June"));
        assertEquals(THREAD + "Dana Reyes, " + today() + ": Seen again in June.\n", rows(list));
    }

    @Test
    public void expiredCookieRefusesPostsWithoutCrash() {
        ArticlePageActivity page = open(101, 4);
        LinearLayout table = cards(page.getSupportFragmentManager());
        page.findViewById(R.id.fab).performClick();
        waitFor(() -> page.getSupportFragmentManager().findFragmentByTag("dialog") != null);
        View d = page.getSupportFragmentManager().findFragmentByTag("dialog").getView();
        // Cookies expire after the dialog is already open, so it is the post itself that fails.
        server.expireCookies();
        postCard(d);
        // Card posts report 'Error posting.' in lower case, while thread replies report 'Error
        // Posting.'.
        waitFor(() -> "Error posting.".equals(ShadowToast.getTextOfLatestToast()));
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        // Still 4 fixed views + 2 cards: the failed post added nothing.
        assertEquals(8, table.getChildCount());

        table.getChildAt(6).performClick();
        CommentPageActivity thread = Robolectric.buildActivity(CommentPageActivity.class,
                shadowOf(page).getNextStartedActivity()).setup().get();
        // Waits for the thread's loading dialog to close before typing a reply.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        reply(thread.getWindow().getDecorView(), "Seen again in June.");
        waitForToast("Error Posting.");
    }

    /** A site that answers with a web page, then with an error object: posts fail with their message, the thread stays empty. */
    @Test
    public void pageOrErrorRepliesFailWithoutCrash() {
        ArticlePageActivity page = open(101, 4);
        LinearLayout table = cards(page.getSupportFragmentManager());
        table.getChildAt(6).performClick();
        Intent thread = shadowOf(page).getNextStartedActivity();
        // Saved so that each pass appends its own path to the same base. The host stays changed
        // after the loop.
        String base = Host.getInstance(app).getUrl();
        // Anything the app appends after '?x=' becomes the query value, so every request reaches
        // the chosen page: first an HTML page, then an answer holding an error object.
        for (String site : new String[]{"/about-tearline?x=", "/missing?x="}) {
            Host.getInstance(app).setUrl(base + site);
            page.findViewById(R.id.fab).performClick();
            waitFor(() -> page.getSupportFragmentManager().findFragmentByTag("dialog") != null);
            View d = page.getSupportFragmentManager().findFragmentByTag("dialog").getView();
            // Reset so that waitForToast cannot match the toast left over from the previous pass.
            ShadowToast.reset();
            postCard(d);
            waitForToast("Error posting.");
            // After the failure the compose dialog is dismissed.
            waitFor(() -> page.getSupportFragmentManager().findFragmentByTag("dialog") == null);

            // Built again in each pass from the same intent, so it loads from the host set for
            // that pass.
            CommentPageActivity comments = Robolectric.buildActivity(CommentPageActivity.class, thread).setup().get();
            waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
            // A count of 1 means only the reply-form row is present and no comments were loaded.
            assertEquals(1, ((ListView) comments.findViewById(android.R.id.list)).getAdapter().getCount()); // the reply form
            reply(comments.getWindow().getDecorView(), "Seen again in June.");
            waitForToast("Error Posting.");
        }
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing()); // the error object's reload ends
        assertEquals(8, table.getChildCount());
    }

    @Test
    public void offlineOpensNoDialogNorThread() {
        ArticlePageActivity page = open(101, 4);
        // A null active network makes the app treat the device as offline.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        page.findViewById(R.id.fab).performClick();
        // The add button's message ends with a period, and the card tap's message below has none.
        waitForToast("No internet connection.");
        assertEquals(null, page.getSupportFragmentManager().findFragmentByTag("dialog"));
        // Cleared so that any activity started earlier cannot be mistaken for one opened by the
        // card tap.
        shadowOf(page).clearNextStartedActivities();
        cards(page.getSupportFragmentManager()).getChildAt(6).performClick();
        waitForToast("No internet connection");
        assertEquals(null, shadowOf(page).getNextStartedActivity());
    }

    @Test
    public void cardsSortByVotesWithVoteDateAndReplyText() {
        // Comments 1, 2 and 4 have parent 0 and become cards; comment 3 replies to 2. Votes -3, 1
        // and -1 give the order 2, 4, 1, and card 2 shows '1 comment'. A missing name, title or
        // content falls back to 'No Name', 'No Title' or 'No Content', and '<p>a &amp; b</p>'
        // becomes 'a & b'.
        JsonArray comments = JsonParser.parseString("[{id:1,parent:0,date:'2023-12-31 23:00:00',comment_ranking:-3,"
                + "comment_title:A,name:Ann,content:'<p>a &amp; b</p>'},{id:2,parent:0,date:'2024-01-05 09:00:00',"
                + "comment_ranking:1,comment_title:B},{id:3,parent:2,date:'2024-01-06 09:00:00',comment_ranking:9},"
                + "{id:4,parent:0,date:'2024-02-01 09:00:00',comment_ranking:-1}]").getAsJsonArray();
        // Stores article 900 with these comments through ArticleData, so the page built next reads
        // them without the server.
        new ArticleData(app).replaceArticle(new ArrayList<>(Arrays.asList(900, "x", "", "publish", "T", "", "", 4, 1)),
                comments, new JsonObject(), new JsonArray(), new JsonArray(), new JsonArray(), null, null, new JsonArray());
        FragmentActivity page = Robolectric.buildActivity(ArticlePageActivity.class,
                new Intent(app, ArticlePageActivity.class).putExtra("articleId", 900)).setup().get();
        // The fragment is added directly and committed at once, so its table exists when cards
        // searches for it.
        page.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new PerspectivesFragment()).commitNow();
        LinearLayout table = cards(page.getSupportFragmentManager());
        // 10 = 4 fixed views + 3 top-level comments × 2. The reply gets no card of its own.
        assertEquals(10, table.getChildCount());
        assertEquals(View.GONE, table.findViewById(R.id.noComments).getVisibility());
        // '1 vote' and '-1 vote' are singular while -3 takes 'votes'. Dates print the full month
        // name and a zero-padded day.
        assertEquals("B|1 vote|January 05 2024|1 comment|by No Name|No Content", card(table, 0));
        assertEquals("No Title|-1 vote|February 01 2024|0 comments|by No Name|No Content", card(table, 1));
        assertEquals("A|-3 votes|December 31 2023|0 comments|by Ann|a & b", card(table, 2));
    }

    @Test
    public void recycledRowShowsItsOwnKind() {
        // A first argument of true marks a heading item that has a title and a job title; false
        // marks a reply.
        CommentAdapter adapter = new CommentAdapter(app, new ArrayList<>(Arrays.asList(
                new CommentItem(true, "Head", "Ann", "May 01 2024", "Analyst", "Body"),
                new CommentItem(false, "", "Bo", "May 02 2024", "", "Re"),
                new CommentItem(true, "Other", "Cy", "May 03 2024", " ", "Text"))));
        ListView list = new ListView(app);
        // A fresh row for a reply hides both the title and the job title.
        View row = adapter.getView(1, null, list);
        assertEquals(View.GONE, row.findViewById(R.id.title).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.jobTitle).getVisibility());
        // Reusing the reply's row as convertView checks that the adapter shows the hidden views
        // again for a heading item.
        row = adapter.getView(0, row, list);
        assertEquals(View.VISIBLE, row.findViewById(R.id.title).getVisibility());
        assertEquals(View.VISIBLE, row.findViewById(R.id.jobTitle).getVisibility());
        // The date view's text begins with ', ', so it reads on directly after the author.
        assertEquals("Head|Analyst|Ann|, May 01 2024|Body", text(row, R.id.title) + "|" + text(row, R.id.jobTitle) + "|"
                + text(row, R.id.author) + "|" + text(row, R.id.date) + "|" + text(row, R.id.body));
        row = adapter.getView(2, row, list);
        assertEquals(View.VISIBLE, row.findViewById(R.id.title).getVisibility());
        // A job title of a single space counts as blank and is hidden, while the title stays
        // visible.
        assertEquals(View.GONE, row.findViewById(R.id.jobTitle).getVisibility());
    }
}
