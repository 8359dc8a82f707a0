/*
 * Immutable record of one side-menu entry, with every field set once by the constructor; its
 * natural ordering sorts entries by orderId, ascending.
 */
package mil.nga.tearline.main.sideMenu;

public class SideMenuItem implements Comparable<SideMenuItem> {

    private final int termId;
    private final int orderId;
    private final int articleCount;
    private final String title;
    private final String imageUrl;
    private final Boolean isVisible;

    public SideMenuItem(int termId, int orderId, int articleCount, String title, String imageUrl, Boolean isVisible) {
        this.termId = termId;
        this.orderId = orderId;
        this.articleCount = articleCount;
        this.title = title;
        this.imageUrl = imageUrl;
        this.isVisible = isVisible;
    }

    public int getTermId() {
        return termId;
    }

    public Integer getOrderId() {
        return orderId;
    }

    public int getArticleCount() {
        return articleCount;
    }

    public String getTitle() {
        return title;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public Boolean isVisible() {
        return isVisible;
    }

    @Override
    public int compareTo(SideMenuItem object) {
        // getOrderId boxes the int so Integer.compareTo can be used; orderId 2 compared with 5
        // returns a negative value, so the item with 2 sorts first.
        return getOrderId().compareTo(object.getOrderId());
    }
}
