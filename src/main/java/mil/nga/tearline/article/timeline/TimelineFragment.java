package mil.nga.tearline.article.timeline;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.ListFragment;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import mil.nga.tearline.R;
import mil.nga.tearline.utility.ArticleData;

/**
 * Provides a view of timelines for an article.
 */
public class TimelineFragment extends ListFragment
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflating fragment layout
        View view = inflater.inflate(R.layout.fragment_timeline, container, false);

        // Resolves the article id the same way TextFragment does: from the parent's arguments if
        // there is a parent, otherwise from the intent extras.
        int articleId;
        if(getParentFragment() != null)
            articleId = getParentFragment().getArguments().getInt("articleId");
        else
        {
            Bundle extras = Objects.requireNonNull(getActivity()).getIntent().getExtras();
            Objects.requireNonNull(extras);
            articleId = extras.getInt("articleId");
        }

        loadPage(articleId, view);
        return view;
    }

    /**
     * Load view and all UI elements for the specified article.
     *
     * @param articleId The ID of the article.
     * @param view The root view.
     */
    public void loadPage(int articleId, View view){
        // Get article custom fields JSON object
        ArticleData articleData = new ArticleData(getActivity());
        JsonObject jsonObject = articleData.getCustomFields(articleId);

        final ArrayList<TimelineItem> timelineItemArrayList = new ArrayList<>();
        TimelineAdapter timelineAdapter = new TimelineAdapter(getActivity(), timelineItemArrayList);
        ListView listView = view.findViewById(android.R.id.list);
        listView.setAdapter(timelineAdapter);

        // Create regular expression "timeline_\d+_timeline_item_title"
        Pattern p = Pattern.compile("timeline_\\d+_timeline_item_title", Pattern.CASE_INSENSITIVE);

        // Entries are counted by matching title keys. Items are then read by index from 0 up to
        // that count, so the indices must be contiguous and start at 0, or a lookup will hit null.
        int timelineObjectCount = 0;

        // Initialize group timeline count
        for(Map.Entry<String, JsonElement> entry : jsonObject.entrySet())
        {
            Matcher m = p.matcher(entry.getKey());
            if(m.matches()) timelineObjectCount++;
        }
        final ArrayList<TimelineItem> sortList = new ArrayList<>();

        for(int i = 0; i < timelineObjectCount; i++) {
            String title = jsonObject.get("timeline_" + i + "_timeline_item_title").getAsJsonArray().get(0).getAsString();
            String date = jsonObject.get("timeline_" + i + "_timeline_item_date").getAsJsonArray().get(0).getAsString();
            String body = jsonObject.get("timeline_" + i + "_timeline_item_body").getAsJsonArray().get(0).getAsString();
            // Unlike the other fields, image is read as a plain string; any value containing
            // "false" is treated as having no image.
            String image = jsonObject.get("timeline_" + i + "_timeline_item_image").getAsString();
            if(image.toLowerCase().contains("false")) image = "";
            String source = getTimelineSources(jsonObject, "timeline_" + i + "_timeline_sources");

            sortList.add(new TimelineItem(title, body, date, image, source));
        }

        // If no timeline objects...
        if(sortList.isEmpty())
        {
            // A placeholder with an empty date fails to parse, so its dateTime stays null.
            TimelineItem item = new TimelineItem("No Timeline Entry for article.", "", "", "", "");
            sortList.add(item);
        }

        // Sort arraylist of TimelineItem by date
        Collections.sort(sortList);

        // The first item gets type 0 and the last gets 3, with 1 between them. A single item gets
        // 0, since the start check comes first.
        for(int i = 0; i < sortList.size(); i++)
        {
            TimelineItem item = sortList.get(i);
            if(i == 0) item.setType(0);                                 // Start
            else if(i == (sortList.size() - 1))  item.setType(3);       // End
            else item.setType(1);                                       // Marker
            timelineAdapter.add(item);
        }
    }

    /**
     * Get a list of timeline sources from the specified field in the article JSON custom fields object.
     *
     * @param articleCustomFields The article custom fields JSON object.
     * @param objectNameField The field in the custom fields containing the timeline.
     * @return A list of timeline sources in HTML format.
     */
    private String getTimelineSources(JsonObject articleCustomFields, String objectNameField){
        StringBuilder sourceString = new StringBuilder();
        String objectName = objectNameField + "_list";
        String fieldPrefix = objectName + "_";
        int sourceCount = 0;

        try
        {
            // The count is stored as the first element of an array; if it is missing or not a
            // number, the count stays 0 and no sources are added.
            sourceCount = articleCustomFields.get(objectName).getAsJsonArray().get(0).getAsInt();
        }
        catch(Exception e)
        {
            // Do nothing.
        }

        for(int i = 0; i < sourceCount; i++)
        {
            String sourceTitleKey = fieldPrefix + i + "_timeline_source_title_repeat";
            String sourceUrlKey = fieldPrefix + i + "_timeline_source_url_repeat";
            String timelineSourceTitle = articleCustomFields.get(sourceTitleKey).getAsString();
            String timelineSourceUrl = articleCustomFields.get(sourceUrlKey).getAsString();

            // Adds the HTTPS:// to timelines sources if they do not have them.
            if(!timelineSourceUrl.isEmpty() && !timelineSourceUrl.toLowerCase(Locale.ENGLISH).startsWith("https://") && !timelineSourceUrl.toLowerCase(Locale.ENGLISH).startsWith("http://"))
                timelineSourceUrl = "https://" + timelineSourceUrl;

            if(i == 0){
                sourceString.append("Source(s): ");
                sourceString.append(createTimelineSource(timelineSourceTitle, timelineSourceUrl));
            }
            else{
                sourceString.append(", ");
                sourceString.append(createTimelineSource(timelineSourceTitle, timelineSourceUrl));
            }
        }

        return sourceString.toString();
    }

    /**
     * Create an HTML string containing a link with an href set to the specified url containing the specified title. If
     * the title is empty, the url will be used as the link text instead.
     *
     * @param title The title of the link.
     * @param url The url of the link.
     * @return The HTML string containing the complete link.
     */
    private String createTimelineSource(String title, String url){
        String retVal = "";

        // If both the title and the URL are present, the result is a link. If only one is present,
        // that one is returned as plain text. If neither is present, the result is "".
        if(!title.isEmpty() && !url.isEmpty())
            retVal = "<a href='" + url + "'>" + title + "</a>";
        else if(title.isEmpty())
        {
            if(!url.isEmpty())
                retVal = url;
            else
                retVal = "";
        }
        else
        {
            retVal = title;
        }

        return retVal;
    }
}
