/*
 * Posts a reply to a perspective thread and then refreshes that thread. A progress dialog is
 * shown, and a worker thread posts the reply as a form. The form carries the reply text, a fixed
 * title, the parent comment id and the user's cookie, display name and email. The reply's status
 * string decides the outcome. On ok a PerspectiveCommentGetTask starts with the same activity,
 * ids, adapter and swipe layout, so the thread reloads from the server; pending and failures only
 * show a toast.
 */
package mil.nga.tearline.utility.task;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import mil.nga.tearline.R;
import mil.nga.tearline.article.perspectives.comments.CommentAdapter;
import mil.nga.tearline.utility.Helper;
import mil.nga.tearline.utility.Host;
import mil.nga.tearline.utility.UserAuthentication;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class PerspectiveCommentSubmitTask extends AsyncTask<String, String, String>{
    private final Activity activity;
    private final Integer articleId;
    /**
     * Sent as the parent form field and passed on to the reload, where it picks out the thread
     * head and its replies.
     */
    private final Integer parentId;
    private final String newCommentText;
    private final CommentAdapter adapter;
    private final SwipeRefreshLayout swipeRefreshLayout;


    private ProgressDialog dialog;
    public PerspectiveCommentSubmitTask(Activity activity, int articleId, int parentId,
                                        String newCommentText, CommentAdapter adapter,
                                        SwipeRefreshLayout swipeRefreshLayout) {
        this.activity = activity;
        this.articleId = articleId;
        this.parentId = parentId;
        this.newCommentText = newCommentText;
        this.adapter = adapter;
        this.swipeRefreshLayout = swipeRefreshLayout;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        dialog = new ProgressDialog(activity, R.style.MyTheme_ProgressDialog);

        // setCancelable is not called, so the dialog keeps its default and the user can dismiss
        // it; the isShowing check in onPostExecute allows for that.
        dialog.setMessage("Submitting Comment...");

        dialog.show();
    }

    @Override
    protected String doInBackground(String... params) {
        String status;
        String baseUrl = Host.getInstance(activity.getApplicationContext()).getUrl();
        String postUrl = "/api/respond/submit_comment/";

        // Connecting and writing each time out after 10 seconds and reading after 30; a timeout is
        // an IOException and leaves status empty.
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .build();

        // comment_title is always the fixed text below, and parent ties the reply to the thread.
        RequestBody requestBody = new FormBody.Builder()
                .add("cookie",  UserAuthentication.getInstance(activity.getApplicationContext()).getCookie())
                .add("post_id", articleId.toString())
                .add("comment_title", "comment from mobile")
                .add("name", UserAuthentication.getInstance(activity.getApplicationContext()).getDisplayName())
                .add("email", UserAuthentication.getInstance(activity.getApplicationContext()).getEmail())
                .add("content", newCommentText)
                .add("parent", parentId.toString())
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

            Log.e("Comments_SendJSON", jsonData);
            JsonParser parser = new JsonParser();
            // A failed request, a non-JSON body or a missing "status" returns "".
            JsonObject json = parser.parse(jsonData).getAsJsonObject();
            status = json.get("status").getAsString();
        } catch (IOException | RuntimeException e) {
            status = "";

            Log.e("Comments_SendJSON", e.toString());
        }

        return status;
    }

    @Override
    protected void onPostExecute(String status) {
        if (dialog.isShowing()) {
            dialog.dismiss();
        }

        // Only ok triggers the reload; a pending reply is not fetched.
        if (status.equals("ok")) {
            Helper.makeToast(activity, "Comment Posted.");
            // The new task starts after this dialog is dismissed and shows its own loading dialog.
            PerspectiveCommentGetTask getTask = new PerspectiveCommentGetTask(activity, articleId,
                    parentId, adapter, swipeRefreshLayout);
            getTask.execute();
        } else if(status.equals("pending")){
            Helper.makeToast(activity, "Comment pending, will be posted shortly.");
        } else {
            Helper.makeToast(activity, "Error Posting.");
        }
    }

}
