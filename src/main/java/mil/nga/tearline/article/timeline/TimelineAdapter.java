/*
 * Binds each TimelineItem to a recycled or newly inflated timeline row. For each row it sets the
 * fonts, turns the item's yyyyMMdd date into a short day-month-year label, renders the body and
 * sources as HTML with clickable links, and loads the optional image with Glide. It then passes
 * the item's type to the TimelineView that draws the line segment. Tapping the image opens
 * ImageViewerActivity with the image URL and title.
 */
package mil.nga.tearline.article.timeline;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.alorma.timeline.TimelineView;
import com.bumptech.glide.Glide;
import com.elmargomez.typer.Typer;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Date;

import mil.nga.tearline.R;
import mil.nga.tearline.article.graph.ImageViewerActivity;
import mil.nga.tearline.utility.Helper;

public class TimelineAdapter extends ArrayAdapter<TimelineItem>
{
    public TimelineAdapter(Context context, ArrayList<TimelineItem> items)
    {
        // Resource ID 0 is passed because getView inflates its own row layout, so ArrayAdapter's
        // default view creation is not used.
        super(context, 0, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // Get the data item for this position
        TimelineItem timelineItem = getItem(position);

        // Check if an existing view is being reused, otherwise inflate the view
        if(convertView == null)
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.fragment_timeline_item, parent, false);

        // Set the font for each TextView
        final TextView dateView = convertView.findViewById(R.id.dateView);
        Typeface font_regular_roboto = Typer.set(getContext()).getFont("Roboto-Regular.ttf");    // Open file
        dateView.setTypeface(font_regular_roboto);
        final TextView titleView = convertView.findViewById(R.id.titleView);
        Typeface font_bold_roboto = Typer.set(getContext()).getFont("Roboto-Bold.ttf"); // Open file
        titleView.setTypeface(font_bold_roboto);
        final TextView contentView = convertView.findViewById(R.id.content);
        Typeface font_regular_roboto2 = Typer.set(getContext()).getFont("Roboto-Regular.ttf"); // Open file
        contentView.setTypeface(font_regular_roboto2);
        // LinkMovementMethod lets taps on the source anchors open their URLs; without it the links
        // would render but not respond.
        contentView.setMovementMethod(LinkMovementMethod.getInstance());
        final ImageView imageView = convertView.findViewById(R.id.imageView);
        final TimelineView timelineView = convertView.findViewById(R.id.timeline);

        // This label stays whenever parsing fails; for example, the placeholder item with an empty
        // date throws in substring(0, 4), so its row shows No Date.
        String date = "No Date";

        try{
            String timelineDate;

            if(timelineItem != null) timelineDate = timelineItem.getDate();
            else timelineDate = new Date().toString();

            final String year = timelineDate.substring(0, 4);
            // The positions assume an eight-digit yyyyMMdd string: for 20080623 the year is 2008,
            // month 6 picks the sixth month name cut to three letters, and the day is 23, giving
            // 23 Jun 2008 in an English locale.
            final int month = Integer.parseInt(timelineDate.substring(4, 6));   // For parsing out ex: 20080623

            String day = timelineDate.substring(6);

            date = day + " " + new DateFormatSymbols().getMonths()[month - 1].substring(0, 3) + " " + year;
        }
        catch(Exception e)
        {
            Log.e("TimelineAdapter", e.toString());
        }

        dateView.setText(date);
        final String title = timelineItem.getTitle();
        titleView.setText(title);
        String source = timelineItem.getSource();

        // Two newlines put a blank line between the body and the sources; they become <br/> tags
        // on the next line because the text is then parsed as HTML.
        if(!source.isEmpty()){
            source = "\n\n" + source;
        }

        final String content = (timelineItem.getBody() + source).replace("\n", "<br/>");
        contentView.setText(Helper.fromHtml(content));
        final String imageUrl = timelineItem.getImage();
        // Reset to visible first because a recycled row may still be GONE from an earlier item
        // that had no image.
        imageView.setVisibility(View.VISIBLE);

        // Adding image to the timeline objects, hiding the image view if there is not one in the post
        if(!imageUrl.isEmpty())
            Glide.with(getContext()).load(imageUrl).fitCenter().placeholder(R.drawable.ic_terrain_black_128dp).into(imageView);
        else
            imageView.setVisibility(View.GONE);

        // Opens the image in the image viewer when clicked
        imageView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent(getContext(), ImageViewerActivity.class);
                intent.putExtra("imageURL", imageUrl);
                intent.putExtra("graph_title", title);
                getContext().startActivity(intent);
            }
        });

        timelineView.setTimelineAlignment(-1);
        // Type values come from TimelineFragment's sorted order: 0 for the first item, 3 for the
        // last, and 1 for those between.
        timelineView.setTimelineType(timelineItem.getType());

        return convertView;
    }
}
