/*
 * Single no-argument callback, used both as the dialog's dismissal hook and as the reload task's
 * completion hook.
 */
package mil.nga.tearline.article.perspectives;

public interface IPerspectiveListener
{
    void perspectiveDialogListener();
}
