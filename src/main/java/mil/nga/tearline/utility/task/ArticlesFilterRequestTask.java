/*
 * Runs one paged article search off the main thread and hands the raw reply back to the caller.
 * doInBackground builds a search URL from the stored host, a fixed story type and page size, the
 * given page and the URL-encoded query, then fetches it with the session cookie attached.
 * onPostExecute passes the reply, along with the query and page it answers, to the
 * IArticleFilterRequest callback. When no network is available the callback still runs, with an
 * empty string.
 */
package mil.nga.tearline.utility.task;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import mil.nga.tearline.main.IArticleFilterRequest;
import mil.nga.tearline.utility.Helper;
import mil.nga.tearline.utility.Host;
import mil.nga.tearline.utility.UserAuthentication;
import mil.nga.tearline.utility.WordPress;

public class ArticlesFilterRequestTask extends AsyncTask<Void, Void, String> {

    private final String filterQuery;
    private final Context context;
    private final int requestedPage;
    private final IArticleFilterRequest articleFilterRequest;
    /**
     * Sent as story_type and count, so each request asks for five results per page of every story
     * type.
     */
    private final String STORY_TYPE = "all";
    private final String COUNT = "5";

    public ArticlesFilterRequestTask(final Context context, final IArticleFilterRequest articleFilterRequest, final String filterQuery, final int requestedPage) {
        this.filterQuery = filterQuery;
        this.context = context;
        this.requestedPage = requestedPage;
        this.articleFilterRequest = articleFilterRequest;
    }

    @Override
    protected String doInBackground(final Void... voids) {
        String response = "";
        if (Helper.isNetworkAvailable(this.context)) {

            // If encoding fails, the search parameter goes out empty.
            String encodedFilterString = "";
            try {
                encodedFilterString = URLEncoder.encode(this.filterQuery, "utf-8");
            } catch (UnsupportedEncodingException e) {
                Log.d("ArticlesFilterReqTask", e.toString());
            }

            String url = Host.getInstance(context).getUrl() + "/api/get_search_results/?story_type=" + STORY_TYPE + "&count=" + COUNT+ "&page=" + requestedPage + "&search=" + encodedFilterString;
            Log.d("ArticlesFilterTask", "Request Filter: " + url);
            // The cookie is appended only after the URL is logged, so it stays out of the log
            // line.
            response = WordPress.getResponse(url + "&cookie=" + UserAuthentication.getInstance(context).getCookie());
        }
        return response;
    }


    @Override
    protected void onPostExecute(String response) {
        super.onPostExecute(response);

        //return the filtered request response
        this.articleFilterRequest.processArticleFilterRequestResponse(response, this.filterQuery, this.requestedPage);
    }
}
