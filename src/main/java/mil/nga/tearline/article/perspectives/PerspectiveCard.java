/*
 * Immutable holder for one top-level perspective comment. PerspectivesFragment builds it from
 * comment JSON and later reads it back to fill a card view. Its natural ordering puts
 * higher-ranked comments first.
 */
package mil.nga.tearline.article.perspectives;

/**
 * Stores information for perspective cards.
 */
public class PerspectiveCard implements Comparable<PerspectiveCard>
{
    private final int commentId;
    private final int commentRank;
    private final String author;
    private final String commentText;
    private final String commentTitle;
    private final String date;
    /**
     * Number of comments whose parent is this comment, counted by the fragment before the card is
     * constructed.
     */
    private final int numComments;


    /**
     * Constructor
     */
    public PerspectiveCard(int commentId, int commentRank,
                           String author, String comment, String commentTitle,
                           String date, int numComments)
    {
        this.commentId = commentId;
        this.commentRank = commentRank;
        this.author = author;
        this.commentText = comment;
        this.commentTitle = commentTitle;
        this.date = date;
        this.numComments = numComments;
    }

    public int getId()
    {
        return commentId;
    }

    public String getTitle()
    {
        return commentTitle;
    }

    public String getAuthor()
    {
        return author;
    }

    public String getCommentText()
    {
        return commentText;
    }

    public int getCommentRank()
    {
        return commentRank;
    }

    public String getDate()
    {
        return date;
    }

    public int getNumComments()
    {
        return numComments;
    }


    /**
     * Used for sorting the cards as they are populated
     */
    @Override
    public int compareTo(PerspectiveCard perspectiveCardObject)
    {
        // The arguments are swapped, so the ordering is descending: ranks 5, -2, 3 sort as 5, 3,
        // -2. Equal ranks compare as 0, and because Collections.sort is stable they keep their
        // insertion order.
        return Integer.compare(perspectiveCardObject.getCommentRank(), this.getCommentRank());
    }

}
