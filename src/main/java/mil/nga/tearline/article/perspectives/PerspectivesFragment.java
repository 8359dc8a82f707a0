/*
 * Shows an article's perspectives. At the top is a header with the article title and, for posts,
 * an overview and a question; below it is one card per top-level comment, sorted by ranking.
 * loadPage reads everything from ArticleData and appends the cards to the table layout.
 * reloadPerspectives shows a progress dialog and runs PerspectiveReloadTask, whose callback is
 * reloadPage: it trims the table back to its four fixed children and calls loadPage again. The
 * activity's floating button opens PerspectivesDialogFragment, and its dismissal triggers that
 * same reload. Tapping a card opens its thread, through the host's IPerspective on tablets or
 * through CommentPageActivity otherwise; a cancelled result from that activity also reloads.
 */
package mil.nga.tearline.article.perspectives;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.elmargomez.typer.Typer;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import mil.nga.tearline.R;
import mil.nga.tearline.article.perspectives.comments.CommentPageActivity;
import mil.nga.tearline.utility.ArticleData;
import mil.nga.tearline.utility.Helper;
import mil.nga.tearline.utility.task.PerspectiveReloadTask;
import mil.nga.tearline.utility.task.ValidateCookieTask;

public class PerspectivesFragment extends Fragment
{
    /**
     * Request code for CommentPageActivity; onActivityResult reloads only when this code comes
     * back with RESULT_CANCELED.
     */
    private final int returnFromCommentCode = 1999;
    private View rootView;
    private int articleId;
    /**
     * The host context cast to IPerspective, set only on tablet layouts; on phones it stays null,
     * and card taps start CommentPageActivity instead.
     */
    private IPerspective listener;
    /**
     * Shared between reloadPerspectives, which shows it, and reloadPage, which dismisses it.
     */
    private ProgressDialog progressDialog;

    /**
     * Empty constructor
     */
    public PerspectivesFragment()
    {

    }


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }


    /**
     * Called when the fragment is being created.
     *
     * Get article ID
     * Setup the listener for tablet
     * Setup progress dialog
     * Setup FAB listener
     *
     * @return inflated fragment view
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        rootView = inflater.inflate(R.layout.fragment_perspective, container, false);

        // When nested inside a parent fragment, the id comes from the parent's arguments;
        // otherwise it comes from the activity's intent extras. A missing bundle throws
        // NullPointerException, and a missing key yields 0.
        if (this.getParentFragment() != null)
        {
            Bundle args = getParentFragment().getArguments();
            articleId = Objects.requireNonNull(args).getInt("articleId");
        }
        else
        {
            Bundle extras = Objects.requireNonNull(getActivity()).getIntent().getExtras();
            articleId = Objects.requireNonNull(extras).getInt("articleId");
        }

        progressDialog = new ProgressDialog(getActivity(), R.style.MyTheme_ProgressDialog);

        // The cast throws ClassCastException if a tablet host does not implement IPerspective.
        if (Objects.requireNonNull(getActivity()).getResources().getBoolean(R.bool.tablet)
                || getActivity().getResources().getBoolean(R.bool.tabletLand))
            listener = (IPerspective) getContext();

        // Setup FAB listener
        FloatingActionButton fab = getActivity().findViewById(R.id.fab);
        // The button belongs to the activity rather than this fragment's view, so its icon and
        // click handler are replaced each time this view is created; if the layout has no fab, no
        // add action is wired.
        if (fab!=null)
        {
            fab.setImageResource(R.drawable.ic_action_add);
            fab.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if (Helper.isNetworkAvailable(Objects.requireNonNull(getActivity())))
                    {
                        // Cookie validation runs asynchronously, and the dialog opens without
                        // waiting for its result.
                        new ValidateCookieTask(getActivity()).execute();
                        FragmentTransaction ft = getFragmentManager().beginTransaction();
                        PerspectivesDialogFragment perspectiveDialog = new PerspectivesDialogFragment();
                        // The reload runs on any dismissal of the dialog, including a cancel.
                        perspectiveDialog.dialogListener(new IPerspectiveListener()
                        {
                            @Override
                            public void perspectiveDialogListener()
                            {
                                reloadPerspectives();

                            }
                        });

                        // The dialog reads this id back in its onActivityCreated.
                        Bundle articleIdBundle = new Bundle();
                        articleIdBundle.putInt("articleId", articleId);
                        perspectiveDialog.setArguments(articleIdBundle);
                        perspectiveDialog.show(ft, "dialog");
                    }
                    else
                    {
                        Helper.makeToast(getActivity(), "No internet connection.");
                    }
                }
            });
        }

        // The page is built from stored data each time the view is created, before any reload.
        loadPage();

        return rootView;
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a cancelled result, which is Android's default when an activity sets no result,
        // triggers the refresh.
        if (requestCode == returnFromCommentCode && resultCode == Activity.RESULT_CANCELED)
        {
            reloadPerspectives();
        }
    }

    /**
     * Helper function to run the PerspectiveReloadTask, whose listener calls reloadPage.
     */
    public void reloadPerspectives()
    {
        // Handed to the task as its callback; reloadPage also dismisses the progress dialog shown
        // below.
        IPerspectiveListener reloadListener = new IPerspectiveListener()
        {
            @Override
            public void perspectiveDialogListener()
            {
                reloadPage();

            }
        };

        progressDialog.setMessage("Refreshing Comments...");
        progressDialog.show();

        new PerspectiveReloadTask(getActivity(), articleId, reloadListener).execute();
    }

    /**
     * Helper function for the listener to call for reloading the perspectives list.
     */
    public void reloadPage()
    {
        if (progressDialog.isShowing())
                progressDialog.dismiss();

        LinearLayout table = rootView.findViewById(R.id.table);

        // The first four children of the table are treated as fixed views from the layout.
        // Everything after them was appended by loadPage as one card plus one spacer per comment.
        // Removing from the end, two cards give eight children, and four are removed, so loadPage
        // can append fresh cards without duplicates.
        int fixedChildCount = 4;
        while (table.getChildCount() > fixedChildCount)
        {
            View child = table.getChildAt(table.getChildCount() - 1);
            table.removeView(child);
        }

        loadPage();
    }


    /**
     * Setup rootView on create and after reload.
     */
    @SuppressLint("InflateParams")
    public void loadPage()
    {
        // All values come from ArticleData keyed by articleId; this method makes no network call
        // itself.
        ArticleData data = new ArticleData(getActivity());
        String postType = data.getType(articleId);
        String articleTitle = data.getTitle(articleId);
        JsonObject customFields = data.getCustomFields(articleId);
        JsonArray comments = data.getComments(articleId);

        LinearLayout table = rootView.findViewById(R.id.table);
        // Tapping empty space in the table hides the keyboard.
        table.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Helper.hideKeyboard(Objects.requireNonNull(getContext()), view);
            }
        });

        JsonArray overview = null;   // perspective_overview field data
        JsonArray questions = null;  // perspective_question field data
        // Get overview and question fields for posts
        if (postType.equals("post"))
        {
            // Only posts read the perspective_overview and perspective_question arrays. Gson's get
            // returns null for an absent key, so both keys are expected on posts.
            overview = customFields.get("perspective_overview").getAsJsonArray();
            questions = customFields.get("perspective_question").getAsJsonArray();
        }

        TextView header = rootView.findViewById(R.id.titleView);
        header.setTypeface(Typer.set(getActivity()).getFont("Roboto-Medium.ttf"));
        header.setText("Perspectives on " + Helper.fromHtml(articleTitle));
        TextView primary = rootView.findViewById(R.id.primaryView);
        TextView secondary = rootView.findViewById(R.id.secondaryView);

        if (postType.equals("post"))
        {
            String summary;
            // Only element 0 is shown; a null array, a JSON null, or a null first element falls
            // back to placeholder text.
            if (overview==null || overview.isJsonNull() || overview.get(0).isJsonNull())
                summary = "No Overview.";
            else
                summary = overview.get(0).getAsString();

            String question;
            if (questions==null || questions.isJsonNull() || questions.get(0).isJsonNull())
                question = "No Questions.";
            else
                question = questions.get(0).getAsString();

            primary.setVisibility(View.VISIBLE);
            // Indent primary field
            primary.setText(getResources().getString(R.string.indent, summary));
            // Adds 10 pixels of extra spacing to each line and leaves the multiplier at 1.
            primary.setLineSpacing(10, 1);
            primary.setTypeface(Typer.set(getContext()).getFont("Roboto-Regular.ttf"));

            secondary.setVisibility(View.VISIBLE);
            // A question made only of markup strips to empty text and hides the line; the "No
            // Questions." placeholder is not empty, so it does show.
            if (Helper.stripHTML(question).equals(""))
                secondary.setVisibility(View.GONE);
            else
            {
                secondary.setText(Helper.stripHTML(question));
                secondary.setLineSpacing(12, 1);
                secondary.setTypeface(Typer.set(getActivity()).getFont("Roboto-MediumItalic.ttf"));
            }
        }
        else
        {
            // Non-post types show only the header title.
            primary.setVisibility(View.GONE);
            secondary.setVisibility(View.GONE);
        }

        // If comments exist, remove "there are currently no comments" message
        if (comments.size() != 0)
        {
            // This view is never set back to visible here, so once hidden it stays hidden across
            // reloads of this view.
            TextView noComments = rootView.findViewById(R.id.noComments);
            noComments.setVisibility(View.GONE);
        }

        // Create Comment objects
        List<PerspectiveCard> perspectiveCardObjectList = new ArrayList<>();

        // Walks the comments from last to first. The sort below replaces this order, but cards
        // with equal ranks keep this reversed order because the sort is stable.
        for (int i = comments.size() - 1; i >= 0; i--)
        {
            JsonObject thisObj = comments.get(i).getAsJsonObject();
            int parentId = Helper.jsonParse(thisObj, "parent", 0);
            int id = Helper.jsonParse(thisObj, "id", 0);

            // Expects a "YYYY-MM-DD hh:mm:ss" layout. Characters 5 to 7 hold the month number, and
            // month 1 maps to index 0 of the month names, so a month field of 03 gives the third
            // month name, followed by the day and the year.
            String date = Helper.jsonParse(thisObj, "date", "2000-01-01 00:00:00");    // date string
            String year = date.substring(0, 4);
            int mm = Integer.parseInt(date.substring(5, 7));
            // Month names come from the device's default locale.
            String month = new DateFormatSymbols().getMonths()[mm - 1];
            String day = date.substring(8, 10);
            date = month + " " + day + " " + year;  // convert date string to a prettier format

            // If parent ID is 0, that means this comment is a top-level comment, and is therefore a
            // header card object
            if (parentId == 0)
            {
                // Count all comments that are in our comment list that have this comment as a parent
                int numComments = 0;
                // Counts direct replies only, meaning entries whose parent equals this id, so
                // replies to replies are not included. The scan reads "parent" directly instead of
                // using jsonParse.
                for (int k = comments.size() - 1; k >= 0; k--) {
                    if (comments.get(k).getAsJsonObject().get("parent").getAsInt() == id) {
                        numComments++;
                    }
                }

                String username = Helper.jsonParse(thisObj, "name", "No Name");
                String comment_content = Helper.jsonParse(thisObj, "content", "No Content");
                String comment_title = Helper.jsonParse(thisObj, "comment_title", "No Title");
                // A missing ranking defaults to 0, which places the card among the neutral ones.
                int comment_ranking = Helper.jsonParse(thisObj, "comment_ranking", 0);

                PerspectiveCard currentComment = new PerspectiveCard(id, comment_ranking, username,
                        comment_content, comment_title, date, numComments);
                perspectiveCardObjectList.add(currentComment);
            }
        }

        // Sort by vote number
        Collections.sort(perspectiveCardObjectList);

        // Add comment card objects to view
        for (int k = 0; k < perspectiveCardObjectList.size(); ++k)
        {
            LayoutInflater inflater = (LayoutInflater) Objects.requireNonNull(getActivity()).getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            CardView commentCard = new CardView(getActivity());
            // With a non-null root, inflate attaches the layout to the new CardView and returns
            // that CardView, so v is the card itself, and the card is what the table receives.
            View v = inflater.inflate(R.layout.fragment_card_perspective, commentCard);
            table.addView(v);

            PerspectiveCard currentCard = perspectiveCardObjectList.get(k);
            commentCard.setRadius(5f);
            // The view id holds the comment id, which the click handler reads back as v.getId() to
            // pick the thread to open.
            commentCard.setId(currentCard.getId());
            commentCard.setClickable(true);
            commentCard.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if (Helper.isNetworkAvailable(Objects.requireNonNull(getActivity())))
                    {
                        // On tablets the listener is non-null only because onCreateView set it
                        // under the same tablet check.
                        final int commentId = v.getId();

                        // On tablets, show the comments in place; otherwise send the ids to CommentPageActivity.
                        if (getActivity().getResources().getBoolean(R.bool.tablet) || getActivity().getResources().getBoolean(R.bool.tabletLand))
                            listener.addCommentFragment(commentId, articleId);
                        else
                        {
                            // Phone path: the result comes back to onActivityResult under
                            // returnFromCommentCode.
                            Intent i = new Intent(getActivity(), CommentPageActivity.class);
                            i.putExtra("parentId", commentId);
                            i.putExtra("articleId", articleId);
                            startActivityForResult(i, returnFromCommentCode);
                        }
                    }
                    else
                        Helper.makeToast(getContext(), "No internet connection");
                }
            });

            // Extract values from comment list
            int ranking = currentCard.getCommentRank();

            TextView date = v.findViewById(R.id.dateView);
            TextView title = v.findViewById(R.id.titleView);
            TextView author = v.findViewById(R.id.authorView);
            TextView content = v.findViewById(R.id.contentView);
            TextView votes = v.findViewById(R.id.votesView);
            TextView numComments = v.findViewById(R.id.numCommentsView);

            votes.setTypeface(Typer.set(getActivity()).getFont("Roboto-Regular.ttf"));
            numComments.setTypeface(Typer.set(getActivity()).getFont("Roboto-Regular.ttf"));
            date.setTypeface(Typer.set(getActivity()).getFont("Roboto-LightItalic.ttf"));
            title.setTypeface(Typer.set(getActivity()).getFont("Roboto-Medium.ttf"));
            author.setTypeface(Typer.set(getActivity()).getFont("Roboto-Regular.ttf"));
            content.setTypeface(Typer.set(getActivity()).getFont("Roboto-Light.ttf"));

            // Set votes drawable and plural/singular accordingly
            if (ranking > 0)
            {
                // Ranking 1 shows "1 vote" and 3 shows "3 votes". Negative rankings mirror this
                // with the down arrow, so -1 shows "-1 vote". Zero gets a bullet and no drawable.
                votes.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_arrow_drop_up), null, null, null);
                if (ranking == 1)
                    votes.setText(ranking + " vote");
                else
                    votes.setText(ranking + " votes");
            }
            else if (ranking == 0)
                votes.setText("\u2022 0 votes"); // Bullet in place of the up/down arrow drawables.
            else
            {
                votes.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_arrow_drop_down), null, null, null);
                if (ranking == -1)
                    votes.setText(ranking + " vote");
                else
                    votes.setText(ranking + " votes");
            }

            // Set text fields with article data
            date.setText(currentCard.getDate());
            title.setText(currentCard.getTitle());
            author.setText(getResources().getString(R.string.perspectives_author, currentCard.getAuthor()));
            String contentText = Helper.stripHTML(currentCard.getCommentText());
            content.setText(contentText);

            // Set comment number and plural/singular accordingly
            int numComs = currentCard.getNumComments();
            // Only exactly 1 takes the singular; 0 and anything above 1 read "comments".
            if (numComs <= 1 && numComs != 0)
                numComments.setText(numComs + " comment");
            else
                numComments.setText(numComs + " comments");

            // Add vertical space between cards
            TextView space = new TextView(getActivity());
            // A blank 20-pixel TextView serves as the spacer. It counts as a table child, so
            // reloadPage's trim removes it along with its card.
            table.addView(space);
            LinearLayout.LayoutParams spaceParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 20);
            space.setLayoutParams(spaceParams);
        }
    }

} // End PerspectivesFragment
