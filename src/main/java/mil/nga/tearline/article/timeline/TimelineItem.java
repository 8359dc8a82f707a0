package mil.nga.tearline.article.timeline;

import android.util.Log;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * An entry in the timeline. Items order themselves by parsed date, newest first, and carry the
 * marker type and alignment that the adapter uses.
 */
public class TimelineItem implements Comparable<TimelineItem>
{
    private final String title;
    private final String body;
    private final String date;
    private final String image;
    private final String source;
    private int type;
    private int alignment;
    private Date dateTime;

    public TimelineItem(String title, String body, String date, String image, String source)
    {
        this.title = title;
        this.body = body;
        this.date = date;
        this.image = image;
        this.source = source;
        this.alignment = 0;

        // The date must be in yyyyMMdd form. Any other value is logged, and dateTime is left null.
        DateFormat formatter = new SimpleDateFormat("yyyyMMdd");

        try{
            dateTime = formatter.parse(date);
        } catch (ParseException e) {

            Log.e("TimelineItem", e.toString());
        }
    }

    public Date getDateTime(){
        return dateTime;
    }

    public String getTitle() { return title; }

    public String getBody() { return body; }

    public String getDate() { return date; }

    public String getImage() { return image; }

    public String getSource() { return source; }

    /**
     * The marker type set by TimelineFragment: 0 for the start, 1 for a marker, and 3 for the end.
     */
    public int getType() { return type; }

    public void setType(int type) { this.type = type; }

    public int getAlignment() { return alignment; }

    public void setAlignment(int alignment) { this.alignment = alignment; }

    @Override
    public int compareTo(TimelineItem other){
        // This compares the other item to this one, which reverses the order so that later dates
        // sort first. Items without a parsed date sort last.
        if (other.getDateTime() == null || this.getDateTime() == null) {
            return Boolean.compare(this.getDateTime() == null, other.getDateTime() == null);
        }
        return other.getDateTime().compareTo(this.getDateTime());
    }
}
