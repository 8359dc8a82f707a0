/*
 * Shows comment rows in a list by binding each CommentItem to a row view that is inflated only
 * when no recycled view is offered. Each call sets a font on all five text views and then fills
 * them from the item. Top-level comments show a title and, when present, a job title, while
 * replies hide both. The rows come from the list given to the constructor and from whatever is
 * later added to or cleared from the adapter.
 */
package mil.nga.tearline.article.perspectives.comments;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.elmargomez.typer.Typer;

import java.util.ArrayList;

import mil.nga.tearline.R;

public class CommentAdapter extends ArrayAdapter<CommentItem> {
    public CommentAdapter(Context context, ArrayList<CommentItem> comments) {
        // Layout resource 0 is passed because getView inflates its own row layout rather than
        // letting ArrayAdapter do it.
        super(context, 0, comments);
    }

    @Override
    public @NonNull
    View getView(int position, View convertView, @NonNull ViewGroup parent) {
        // Data object
        CommentItem comment = getItem(position);

        // Check if existing view is being reused, otherwise inflate the view
        if (convertView == null) {
            // attachToRoot is false because the ListView adds the returned row to itself.
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.fragment_comment_item, parent, false);
        }

        // Lookup view for data population
        TextView title = convertView.findViewById(R.id.title);
        // Fonts are set on every call, so recycled and new rows look the same.
        title.setTypeface(Typer.set(getContext()).getFont("Roboto-Medium.ttf"));
        TextView author = convertView.findViewById(R.id.author);
        author.setTypeface(Typer.set(getContext()).getFont("Roboto-MediumItalic.ttf"));
        TextView date = convertView.findViewById(R.id.date);
        date.setTypeface(Typer.set(getContext()).getFont("Roboto-LightItalic.ttf"));
        TextView jobTitle = convertView.findViewById(R.id.jobTitle);
        jobTitle.setTypeface(Typer.set(getContext()).getFont("Roboto-Light.ttf"));
        TextView body = convertView.findViewById(R.id.body);
        body.setTypeface(Typer.set(getContext()).getFont("Roboto-Regular.ttf"));

        // Populate the data into the template view using the data object
        if (comment != null) {
            Boolean isParent = comment.isParent();
            String titleText = comment.getTitle();
            String authorText = comment.getAuthor();
            String dateText = comment.getDate();
            String jobTitleText = comment.getJobTitle();
            String bodyText = comment.getContent();

            // Both views are made visible again first because a recycled row may have been a
            // reply, which hid them.
            title.setVisibility(View.VISIBLE);
            jobTitle.setVisibility(View.VISIBLE);
            if (isParent) {
                title.setText(titleText);
                // A job title that is blank after trimming, e.g. "  ", hides that line and gives
                // the body 5 pixels of top padding instead.
                if (jobTitleText.trim().equals("")) {
                    jobTitle.setVisibility(View.GONE);
                    body.setPadding(0, 5, 0, 0);
                }  else jobTitle.setText(jobTitleText);
            } else {
                title.setVisibility(View.GONE);
                jobTitle.setVisibility(View.GONE);
            }

            // The date is prefixed with ", " so the author and date views read together as
            // "author, date".
            dateText = ", " + dateText;
            author.setText(authorText);
            date.setText(dateText);
            body.setText(bodyText);

        }

        // Return the completed view to render on screen
        return convertView;
    }
}
