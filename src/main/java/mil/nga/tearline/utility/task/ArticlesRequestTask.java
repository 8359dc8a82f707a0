/*
 * Fetches one page of articles off the main thread and returns the raw reply, with the page
 * number, to an IArticleRequest callback. The endpoint depends on the stored cookie: without one
 * it asks for public pages, and with one it asks for posts of every story type and sends the
 * cookie. When offline, the callback receives an empty string.
 */
package mil.nga.tearline.utility.task;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import mil.nga.tearline.main.IArticleRequest;
import mil.nga.tearline.utility.Helper;
import mil.nga.tearline.utility.Host;
import mil.nga.tearline.utility.UserAuthentication;
import mil.nga.tearline.utility.WordPress;

public class ArticlesRequestTask extends AsyncTask<Void, Void, String> {

    private final Context context;
    private final int requestedPage;
    private final IArticleRequest articleRequest;
    private final String COUNT = "5";

    public ArticlesRequestTask(final Context context, final IArticleRequest articleRequest, final int requestedPage) {
        this.context = context;
        this.articleRequest = articleRequest;
        this.requestedPage = requestedPage;
    }

    @Override
    protected String doInBackground(final Void... params) {
        String response = "";
        if (Helper.isNetworkAvailable(this.context)){

            String url;
            String queryParams = "?count=" + COUNT + "&page=" + requestedPage;
            String api_method = "/api/get_public_pages/";

            String cookieParam = "";
            String cookie = UserAuthentication.getInstance(context).getCookie();
            // An empty cookie switches the request to public pages; for example, page 2 requests
            // /api/get_public_pages/?count=5&page=2 with no cookie, while a stored cookie requests
            // /api/get_posts/?count=5&page=2&story_type=all followed by the cookie parameter.
            if (!cookie.isEmpty()) {
                queryParams = "?count=" + COUNT + "&page=" + requestedPage + "&story_type=all";
                cookieParam = "&cookie=" + cookie;
                api_method = "/api/get_posts/";
            }
            url = Host.getInstance(context).getUrl() + api_method + queryParams;
            Log.d("ArticlesRequestTask", "Request: " + url);
            response = WordPress.getResponse(url + cookieParam);
        }
        return response;
    }


    @Override
    protected void onPostExecute(String response) {
        super.onPostExecute(response);
        this.articleRequest.processArticleRequestResponse(response, this.requestedPage);
    }

}
