/*
 * Shows the comment list for one article and parent id as a fragment inside a host activity.
 * onCreateView inflates and keeps the root view, and onActivityCreated reads the ids from the
 * arguments. It then installs the toolbar and builds the list with an input footer and
 * swipe-to-refresh, and it starts the first fetch. The adapter and swipe container are handed to
 * the background get and submit tasks, which fill them. Submitting checks that the text is not
 * blank and clears the list before posting. A refresh swaps in a new empty adapter and fetches
 * again. The fields set up in onActivityCreated are shared by these listeners.
 */
package mil.nga.tearline.article.perspectives.comments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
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
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;
import java.util.Objects;

import mil.nga.tearline.R;
import mil.nga.tearline.utility.Helper;
import mil.nga.tearline.utility.task.PerspectiveCommentGetTask;
import mil.nga.tearline.utility.task.PerspectiveCommentSubmitTask;

public class CommentFragment extends Fragment {

    private CommentAdapter adapter;
    private ListView listView;
    private SwipeRefreshLayout swipeContainer;
    private EditText newComment;
    private TextInputLayout newCommentParent;
    private int articleId, parentId;
    private View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        super.onCreateView(inflater, container, savedInstanceState);

        // The root view is kept in a field because onActivityCreated looks up the toolbar, list
        // and swipe container from it.
        rootView = inflater.inflate(R.layout.fragment_comment_page, container, false);

        setHasOptionsMenu(false);

        Objects.requireNonNull(getActivity());
        // This layout is looked up in the host activity, not in this fragment's view. Tapping it
        // hides the soft keyboard.
        LinearLayout ll = getActivity().findViewById(R.id.table);
        ll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Helper.hideKeyboard(Objects.requireNonNull(getContext()), v);
            }
        });

        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Bundle bundle = getArguments();
        // Without arguments both ids keep their default of 0.
        if (bundle != null) {
            articleId = bundle.getInt("articleId");
            parentId = bundle.getInt("parentId");
        }

        Toolbar toolbar = rootView.findViewById(R.id.toolbar_commentPage);
        Objects.requireNonNull(getActivity());
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);

        Objects.requireNonNull(((AppCompatActivity)getActivity()).getSupportActionBar());
        ((AppCompatActivity)getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        Objects.requireNonNull(((AppCompatActivity)getActivity()).getSupportActionBar());
        ((AppCompatActivity)getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(false);

        // Any menu items already on the toolbar are removed, matching setHasOptionsMenu(false).
        toolbar.getMenu().clear();

        ArrayList<CommentItem> comments = new ArrayList<>();
        // The adapter starts empty; the get task started at the end of this method is given it to
        // fill.
        adapter = new CommentAdapter(getActivity(), comments);

        listView = rootView.findViewById(android.R.id.list);

        listView.setAdapter(adapter);

        LayoutInflater inflater = (LayoutInflater) Objects.requireNonNull(getActivity()).getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The footer is inflated with no parent because addFooterView attaches it. It scrolls
        // below the last comment.
        @SuppressLint("InflateParams") View footer = inflater.inflate(R.layout.fragment_comment_footer, null, false);
        listView.addFooterView(footer);

        Button submitButton = footer.findViewById(R.id.submitButton);
        newComment = footer.findViewById(R.id.inputBody);

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Helper.hideKeyboard(Objects.requireNonNull(getContext()), v);

                // Blank or whitespace-only text shows an error on the wrapping input layout and
                // nothing is sent. newCommentParent is assigned further down, before any click can
                // occur.
                if (newComment.getText().toString().trim().isEmpty()) {
                    newCommentParent.setError("Enter your comment");
                    newCommentParent.setErrorEnabled(true);
                    return;
                }
                newCommentParent.setErrorEnabled(false);

                // The text is read before the field is emptied. The list is cleared while the
                // submit task runs with the same adapter.
                String commentString = newComment.getText().toString();
                newComment.setText("");
                adapter.clear();
                new PerspectiveCommentSubmitTask(getActivity(), articleId, parentId, commentString, adapter, swipeContainer).execute();
            }
        });

        newCommentParent = footer.findViewById(R.id.inputBodyParent);

        swipeContainer = rootView.findViewById(R.id.swipeContainer);
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A refresh installs a new empty adapter rather than clearing the old one. The
                // field is updated, so later submits and the task use the new one.
                ArrayList<CommentItem> comments = new ArrayList<>();
                adapter = new CommentAdapter(getActivity(), comments);

                listView.setAdapter(adapter);

                new PerspectiveCommentGetTask(getActivity(), articleId, parentId, adapter, swipeContainer).execute();
            }
        });

        swipeContainer.setColorSchemeResources(android.R.color.holo_green_light);

        // The first fetch, using the adapter created above.
        new PerspectiveCommentGetTask(getActivity(), articleId, parentId, adapter, swipeContainer).execute();
        // The pull-to-refresh indicator is turned off for this first load.
        swipeContainer.setRefreshing(false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items other than home keep the result from the superclass.
        boolean handled = super.onOptionsItemSelected(item);

        if (item.getItemId() == android.R.id.home) {
            // The up arrow pops this fragment off the back stack at once.
            Objects.requireNonNull(getActivity()).getSupportFragmentManager().popBackStackImmediate();
            handled = true;
        }

        return handled;
    }

    @Override
    public void onDestroy() {
        // Hides the keyboard for whichever view has focus before teardown. It throws if the
        // fragment is no longer attached.
        Helper.hideKeyboard(Objects.requireNonNull(getContext()), Objects.requireNonNull(getActivity()).getCurrentFocus());
        super.onDestroy();
    }
}
