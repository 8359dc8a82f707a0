/*
 * Holds one article of the main list: its id, comment count, texts, image and article URLs, type,
 * a read flag, and a Date parsed from the last-updated string. getLastUpdated reformats that
 * string into a short month-day-year label. compareTo uses the parsed Date, so sorting puts the
 * most recently updated items first. read starts false, and only markRead changes it.
 */
package mil.nga.tearline.main;

import android.util.Log;

import java.text.DateFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class MainMenuItem implements Comparable<MainMenuItem> {
    private final String title;
    private final String overview;
    private final String lastUpdated;
    private final String imageUrl;
    private final String articleType;
    /**
     * Not final because it is assigned inside the try; it stays null when parsing fails.
     */
    private Date lastUpdatedDate;
    private final int articleId;
    private final int numComments;
    private final String articleUrl;
    /**
     * A boxed Boolean, but the constructor sets it to false, so it is never null.
     */
    private Boolean read;

    public MainMenuItem(int id, int numComments, String title,
                        String overview, String lastUpdated,
                        String imageUrl, String articleUrl, String articleType)
    {
        this.articleId = id;
        this.numComments = numComments;
        this.title = title;
        this.overview = overview;
        this.lastUpdated = lastUpdated;
        this.imageUrl = imageUrl;
        this.articleUrl = articleUrl;
        this.articleType = articleType;
        read = false;

        // lastUpdated must look like "2020-03-05 14:07:00"; on a parse failure
        // lastUpdatedDate stays null and compareTo fails on it.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        try {
            this.lastUpdatedDate = simpleDateFormat.parse(lastUpdated);
        } catch (ParseException e) {
            Log.e("MainMenuItem", e.toString());
        }
    }

    public int getId() {
        return articleId;
    }
    public String getTitle() { return title; }
    public String getOverview() {
        return overview;
    }
    /**
     * Slices the raw string at fixed positions (0-4 year, 5-7 month, 8-10 day) rather than using
     * lastUpdatedDate. A shorter string throws StringIndexOutOfBoundsException, and a nonnumeric
     * month or day throws NumberFormatException.
     */
    public String getLastUpdated() {
        String year = lastUpdated.substring(0, 4);
        int month = Integer.parseInt(lastUpdated.substring(5, 7));
        String day = lastUpdated.substring(8, 10);
        // Days below 10 lose their leading zero: a day part of 05 becomes 5, while 10 and above
        // stay unchanged.
        if (Integer.parseInt(day) - 10 < 0) {
            day = day.substring(1);
        }
        // month-1 maps 1-12 onto array indexes 0-11. The name comes from default-locale
        // DateFormatSymbols and is cut to three letters. In an English locale, month part 03 and
        // day part 05 give "Mar 5, " followed by the year.
        return new DateFormatSymbols().getMonths()[month-1].substring(0,3) + " " + day + ", " + year;
    }
    public Date getLastUpdatedDate() {
        return lastUpdatedDate;
    }
    public String getImageUrl() {
        return imageUrl;
    }
    public int getNumComments() {
        return numComments;
    }
    public Boolean getRead() {
        return read;
    }
    public void markRead() {
        read = true;
    }

    public String getArticleUrl() {
        return articleUrl;
    }

    public String getArticleType() {
        return articleType;
    }

    /**
     * Sorts newest first by last updated date.
     * @param another Another MenuItem
     */
    @Override
    public int compareTo(MainMenuItem another) {
        // The arguments are reversed: if A is newer than B, A.compareTo(B) compares B's date to
        // A's and returns a negative number, so A sorts before B.
        return another.getLastUpdatedDate().compareTo(getLastUpdatedDate());
    }
}
