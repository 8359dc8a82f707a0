/*
 * Callback handing on a selected article's id, view, title and URL.
 */
package mil.nga.tearline.main;

import android.view.View;

public interface IHomepage
{
	public void onLandItemSelected(int id, View view, String title, String articleUrl);
}
