/*
 * Hosts the article screens. On creation it records an app-opened screen view with the analytics
 * tracker under the device's Android ID, loads the article layout, and starts a cookie check when
 * both a stored host and a stored cookie exist. As IHomepage it swaps an article page into the
 * details container, and as IPerspective it stacks a comment fragment over it; both transactions
 * go on the back stack. Back presses are ignored at the activity level.
 */
package mil.nga.tearline.main;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import mil.nga.tearline.R;
import mil.nga.tearline.Tearline;
import mil.nga.tearline.article.ArticlePageLandFragment;
import mil.nga.tearline.article.perspectives.IPerspective;
import mil.nga.tearline.article.perspectives.comments.CommentFragment;
import mil.nga.tearline.utility.Host;
import mil.nga.tearline.utility.UserAuthentication;
import mil.nga.tearline.utility.task.ValidateCookieTask;

import org.matomo.sdk.Tracker;
import org.matomo.sdk.extra.TrackHelper;

public class MainActivity extends AppCompatActivity implements IHomepage, IPerspective {
    @Override
    public void onBackPressed() {
        // intentional noop
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The Android ID serves as the tracker's user id, so screen views from repeated openings
        // on this device count as one user.
        String id = Settings.Secure.getString(getBaseContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        // Get tracker.
        Tracker tracker = ((Tearline) getApplication()).getTracker().setUserId(id);

        // Track a screen view
        TrackHelper.track().screen("/Main Activity").title("App Opened").with(tracker);
        // Sends the queued screen view now instead of waiting for the tracker's automatic
        // dispatch.
        tracker.dispatch();

        setContentView(R.layout.activity_article_page);

        checkForHostAndCookie();
    }

    /**
     * Shows the selected article in the details container
     */
    @Override
    public void onLandItemSelected(int id, View view, String title, String articleUrl) {
        FrameLayout detailsLayout = (FrameLayout) findViewById(R.id.detailsContainer);

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        ArticlePageLandFragment articlePageFrag = new ArticlePageLandFragment();

        Bundle args = new Bundle();
        args.putInt("articleId", id);
        args.putString("title", title);
        args.putString("articleUrl", articleUrl);
        articlePageFrag.setArguments(args);
        // replace removes whatever the container holds, including comment fragments stacked by
        // addCommentFragment. addToBackStack lets popping the stack restore the previous contents.
        transaction.replace(R.id.detailsContainer, articlePageFrag);
        transaction.addToBackStack(null);
        transaction.commit();

        // commit is asynchronous, so the container becomes visible before the new fragment is
        // attached on a later frame.
        detailsLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void addCommentFragment(int parentId, int articleId) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // The four animations are the enter and exit for this transaction, then the pop enter and
        // pop exit used when it is reversed; all are fades.
        transaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out,
                android.R.anim.fade_in, android.R.anim.fade_out);

        CommentFragment commentFragment=new CommentFragment();

        Bundle args = new Bundle();
        args.putInt("parentId", parentId);
        args.putInt("articleId", articleId);
        commentFragment.setArguments(args);

        // add, unlike replace, keeps the article page beneath the comment fragment, so popping the
        // back stack returns to it.
        transaction.add(R.id.detailsContainer, commentFragment);
        transaction.addToBackStack(null);

        transaction.commit();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Validates the stored cookie when both a host and a cookie are set
     */
    private void checkForHostAndCookie() {
        UserAuthentication user = UserAuthentication.getInstance(this);
        String cookie = user.getCookie();

        Host host = Host.getInstance(getApplicationContext());

        // With either value empty, no validation task starts.
        if (!host.getUrl().isEmpty() && !cookie.isEmpty()) {
            new ValidateCookieTask(this).execute();
        }
    }
}
