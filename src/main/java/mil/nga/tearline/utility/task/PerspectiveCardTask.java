/*
 * Posts a new perspective card for an article without showing any progress. A worker thread sends
 * the title and body as a form to the comment submit endpoint, along with the cookie, display name
 * and email from UserAuthentication. It reduces the reply to its status string, and onPostExecute
 * maps that string to one of three toasts.
 */
package mil.nga.tearline.utility.task;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import mil.nga.tearline.utility.Helper;
import mil.nga.tearline.utility.Host;
import mil.nga.tearline.utility.UserAuthentication;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class PerspectiveCardTask extends AsyncTask<String, String, String>{
    private final Context context;
    /**
     * Boxed so that toString can produce the post_id form value.
     */
    private final Integer articleId;
    private final String titleText;
    private final String bodyText;

    public PerspectiveCardTask(Context context, int articleId,
                               String titleText, String bodyText) {
        this.context = context;
        this.articleId = articleId;
        this.titleText = titleText;
        this.bodyText = bodyText;
    }

    @Override
    protected String doInBackground(String... params) {
        String status;
        String baseUrl = Host.getInstance(context).getUrl();
        String postUrl = "/api/respond/submit_comment/";

        // Connecting and writing each time out after 10 seconds and reading after 30; a timeout is
        // an IOException and yields the empty status.
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .build();

        // No parent field is sent, unlike PerspectiveCommentSubmitTask, and the caller's title
        // becomes comment_title.
        RequestBody requestBody = new FormBody.Builder()
                .add("cookie",  UserAuthentication.getInstance(context).getCookie())
                .add("post_id", articleId.toString())
                .add("comment_title", titleText)
                .add("name", UserAuthentication.getInstance(context).getDisplayName())
                .add("email", UserAuthentication.getInstance(context).getEmail())
                .add("content", bodyText)
                .build();

        Request request = new Request.Builder()
                .url(baseUrl + postUrl)
                .addHeader("Content-type", "application/json")
                .post(requestBody)
                .build();

        try {
            Response response = client.newCall(request).execute();

            ResponseBody responseBody = response.body();
            Objects.requireNonNull(responseBody);
            String jsonData = responseBody.string();

            JsonParser parser = new JsonParser();
            // A failed request, malformed JSON or a missing "status" yields "".
            JsonObject json = parser.parse(jsonData).getAsJsonObject();
            status = json.get("status").getAsString();
        } catch (IOException | RuntimeException e) {
            status = "";

            Log.e("Perspective_SendJSON", e.toString());
        }

        return status;
    }

    @Override
    protected void onPostExecute(String status) {
        // Only ok and pending are treated as accepted; the empty status from a failure, or any
        // other value, shows the error toast.
        if (status.equals("ok")) {
            Helper.makeToast(context, "Perspective Card Created.");
        } else if(status.equals("pending")){
            Helper.makeToast(context, "Perspective pending, will be posted shortly.");
        } else {
            Helper.makeToast(context, "Error posting.");
        }
    }
}
