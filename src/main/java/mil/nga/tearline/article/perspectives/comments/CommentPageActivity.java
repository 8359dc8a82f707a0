/*
 * Shows the comment list for one article and parent id as its own screen, with slide animations on
 * entry, on back and on the up arrow. onCreate requires the intent extras and sets the toolbar as
 * the action bar. It builds the list with an input footer and swipe-to-refresh and starts the
 * first fetch. The background get and submit tasks receive the current adapter and swipe container
 * and fill them. Both submit and refresh replace the adapter with a new empty one and store it in
 * the field, so the list and the task always share the same adapter.
 */
package mil.nga.tearline.article.perspectives.comments;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;
import java.util.Objects;

import mil.nga.tearline.R;
import mil.nga.tearline.utility.Helper;
import mil.nga.tearline.utility.task.PerspectiveCommentGetTask;
import mil.nga.tearline.utility.task.PerspectiveCommentSubmitTask;

public class CommentPageActivity extends AppCompatActivity {

    private CommentAdapter adapter;
    private ListView listView;
    private SwipeRefreshLayout swipeContainer;
    private EditText newComment;
    private TextInputLayout newCommentParent;
    private int articleId, parentId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.fragment_comment_page);
        // Plays the slide-in animation as the screen opens.
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);

        LinearLayout ll = findViewById(R.id.table);
        ll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the table area hides the keyboard, using the application context.
                Helper.hideKeyboard(getApplicationContext(), v);
            }
        });

        Bundle bundle = this.getIntent().getExtras();
        // Starting without extras throws here. Missing keys give ids of 0.
        Objects.requireNonNull(bundle);
        articleId = bundle.getInt("articleId");
        parentId = bundle.getInt("parentId");

        Toolbar toolbar = findViewById(R.id.toolbar_commentPage);
        setSupportActionBar(toolbar);

        // Only the first access is null-checked; the second relies on the action bar set just
        // above.
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        ArrayList<CommentItem> comments = new ArrayList<>();
        adapter = new CommentAdapter(this, comments);

        listView = findViewById(android.R.id.list);

        listView.setAdapter(adapter);

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewGroup rootView = (ViewGroup) getWindow().getDecorView().getRootView();
        // Inflating against the window's root gives the footer layout params without attaching it.
        // addFooterView adds it below the comments.
        View footer = inflater.inflate(R.layout.fragment_comment_footer, rootView, false);
        listView.addFooterView(footer);

        Button submitButton = footer.findViewById(R.id.submitButton);
        newComment = footer.findViewById(R.id.inputBody);
        newCommentParent = footer.findViewById(R.id.inputBodyParent);

        // Key events are passed through unhandled
        newComment.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                return false;
            }
        });

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Helper.hideKeyboard(getApplicationContext(), v);

                // Blank or whitespace-only text shows an error on the input layout and stops.
                if (newComment.getText().toString().trim().isEmpty()) {
                    newCommentParent.setError("Enter your comment");
                    newCommentParent.setErrorEnabled(true);
                    return;
                }
                newCommentParent.setErrorEnabled(false);

                // The text is read before the field is cleared.
                String commentString = newComment.getText().toString();
                newComment.setText("");

                ArrayList<CommentItem> comments = new ArrayList<>();
                // A new empty adapter replaces the list so the submit task fills a fresh one.
                adapter = new CommentAdapter(CommentPageActivity.this, comments);

                listView.setAdapter(adapter);

                // swipeContainer is assigned below, before any click can run this line.
                new PerspectiveCommentSubmitTask(CommentPageActivity.this, articleId, parentId, commentString, adapter, swipeContainer).execute();
            }
        });

        swipeContainer = findViewById(R.id.swipeContainer);
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Refresh also swaps in a new empty adapter and fetches into it.
                ArrayList<CommentItem> comments = new ArrayList<>();
                adapter = new CommentAdapter(CommentPageActivity.this, comments);

                listView.setAdapter(adapter);

                new PerspectiveCommentGetTask(CommentPageActivity.this, articleId, parentId, adapter, swipeContainer).execute();
            }
        });

        swipeContainer.setColorSchemeResources(android.R.color.holo_green_light);

        // The first fetch. The indicator is then turned off rather than shown for this load.
        new PerspectiveCommentGetTask(this, articleId, parentId, adapter, swipeContainer).execute();
        swipeContainer.setRefreshing(false);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Plays the reverse animation as the screen closes.
        overridePendingTransition(R.anim.back_in, R.anim.back_out);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = super.onOptionsItemSelected(item);

        if (item.getItemId() == android.R.id.home) {
            // The up arrow closes this screen with the same back animation as the back key.
            finish();
            overridePendingTransition(R.anim.back_in, R.anim.back_out);
            handled = true;
        }

        return handled;
    }
}
