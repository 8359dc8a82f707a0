/*
 * Fetches the category list from the given host off the main thread and passes the raw, unparsed
 * reply to the ICategoriesRequest callback. Unlike the article tasks, it uses the host passed in
 * rather than the stored one, checks no network state and sends no cookie.
 */
package mil.nga.tearline.utility.task;

import android.os.AsyncTask;

import mil.nga.tearline.main.ICategoriesRequest;
import mil.nga.tearline.utility.WordPress;

public class CategoriesRequestTask extends AsyncTask<Void, Void, String> {

    private final String host;
    private final ICategoriesRequest categoriesRequest;

    public CategoriesRequestTask(final String host, final ICategoriesRequest categoriesRequest) {
        this.host = host;
        this.categoriesRequest = categoriesRequest;
    }

    @Override
    protected String doInBackground(final Void... voids) {
        return WordPress.getResponse(this.host + "/api/get_public_pages/?page=1000");
    }


    @Override
    protected void onPostExecute(String response) {
        super.onPostExecute(response);
        this.categoriesRequest.processCategoriesRequestResponse(response);
    }


}
