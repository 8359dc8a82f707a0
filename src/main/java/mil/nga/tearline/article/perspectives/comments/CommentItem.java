/*
 * Holds one comment's title, author, date, job title, body text and a flag for a top-level comment
 * versus a reply. Every field is set once in the constructor and only read afterwards, by the
 * adapter when it binds a row.
 */
package mil.nga.tearline.article.perspectives.comments;

import androidx.annotation.NonNull;

public class CommentItem {
    @NonNull
    private final String title;
    @NonNull
    private final String author;
    @NonNull
    private final String content;
    @NonNull
    private final String jobTitle;
    @NonNull
    private final String date;
    @NonNull
    private final Boolean parent;

    /**
     * The arguments come in the order date, then job title, then content, which differs from the
     * field order, so callers must match this order.
     */
    public CommentItem(boolean isParent, @NonNull String title, @NonNull String author, @NonNull String date, @NonNull String jobTitle, @NonNull String content) {
        parent = isParent;
        this.title = title;
        this.content = content;
        this.jobTitle = jobTitle;
        this.author = author;
        this.date = date;
    }

    @NonNull
    public Boolean isParent() { return parent; }
    @NonNull
    public String getTitle() {
        return title;
    }
    @NonNull
    public String getAuthor() {
        return author;
    }
    @NonNull
    public String getContent() {
        return content;
    }
    @NonNull
    public String getJobTitle() { return jobTitle; }
    @NonNull
    public String getDate() { return  date; }
}
