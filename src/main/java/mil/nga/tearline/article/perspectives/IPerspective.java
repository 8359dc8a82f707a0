/*
 * Callback the host activity implements so that, on tablet layouts, PerspectivesFragment can show
 * a tapped perspective's comments in place.
 */
package mil.nga.tearline.article.perspectives;

public interface IPerspective
{
    void addCommentFragment(int parentId, int articleId);
}
