/*
 * Loads one perspective thread into a CommentAdapter. While a progress dialog shows, a worker
 * thread fetches the article and its comments from the get_post endpoint, and onPostExecute walks
 * the comments array. The comment whose id equals parentId becomes the header item. Comments whose
 * parent equals parentId become reply items, and all others are skipped. The dialog and the
 * swipe-refresh spinner are stopped before parsing, so a failed load still clears both.
 */
package mil.nga.tearline.utility.task;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DateFormatSymbols;
import java.util.Objects;

import mil.nga.tearline.R;
import mil.nga.tearline.article.perspectives.comments.CommentAdapter;
import mil.nga.tearline.article.perspectives.comments.CommentItem;
import mil.nga.tearline.utility.Helper;
import mil.nga.tearline.utility.Host;
import mil.nga.tearline.utility.UserAuthentication;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class PerspectiveCommentGetTask extends AsyncTask<Void, Void, JsonObject> {
    private final Activity activity;
    private final int articleId;
    /**
     * Id of the comment heading the thread; it selects both the header item and its direct
     * replies.
     */
    private final int parentId;
    private final CommentAdapter adapter;
    private final SwipeRefreshLayout swipeContainer;

    private ProgressDialog dialog;

    public PerspectiveCommentGetTask(Activity activity, int articleId, int parentId,
                                     CommentAdapter adapter, SwipeRefreshLayout swipeContainer) {
        this.activity = activity;
        this.articleId = articleId;
        this.parentId = parentId;
        this.adapter = adapter;
        this.swipeContainer = swipeContainer;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        dialog = new ProgressDialog(activity, R.style.MyTheme_ProgressDialog);

        dialog.setMessage("Loading comments...");
        dialog.setCancelable(false);
        dialog.show();
    }

    @Override
    protected JsonObject doInBackground(Void... params) {
        JsonObject json = null;

        OkHttpClient client = new OkHttpClient();

        // The cookie is URL-encoded because it goes straight into the query string; if encoding
        // fails, an empty cookie is sent.
        String cookie = "";
        try{
            cookie = URLEncoder.encode(UserAuthentication.getInstance(activity.getApplicationContext()).getCookie(), "UTF-8");
        } catch(UnsupportedEncodingException uee){
            Log.e("PerspectCommentGetTask", uee.toString());
        }

        // For article 42 the query ends in include=comments&post_id=42&cookie= followed by the
        // encoded cookie.
        String url = Host.getInstance(activity.getApplicationContext()).getUrl()
                + "/api/get_post?include=comments&post_id=" + articleId + "&cookie=" + cookie;

        try{
            Request request = new Request.Builder()
                    .url(url)
                    .build();

            Response response = client.newCall(request).execute();
            ResponseBody responseBody = response.body();
            Objects.requireNonNull(responseBody);
            String jsonData = responseBody.string();

            JsonParser parser = new JsonParser();
            json = parser.parse(jsonData).getAsJsonObject();
        } catch(IOException | RuntimeException e){
            // Network errors, a null body and a reply that is not an object all leave json null,
            // which adds no comments.
            Log.e("PerspectCommentGetTask", e.toString());
        }

        return json;
    }

    @Override
    protected void onPostExecute(JsonObject json) {
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
        swipeContainer.setRefreshing(false);

        // A reply without "post", such as an error object, adds no comments.
        if(json != null && json.has("post")){
            JsonArray comments = json.get("post").getAsJsonObject().get("comments").getAsJsonArray();
            for (int i = 0; i < comments.size(); i++) {
                JsonObject current_comment = null;
                try {
                    current_comment = comments.get(i).getAsJsonObject();
                } catch(NullPointerException npe){
                    Log.e("PerspectCommentGetTask", npe.toString());
                }
                // An element that could not be read as an object is skipped.
                if(current_comment != null){
                    int current_parent = Helper.jsonParse(current_comment, "parent", 0);
                    int commentId = Helper.jsonParse(current_comment, "id", 0);

                    // Date
                    String readableDate;
                    // The date is cut at fixed positions, so it must begin with a four-digit year,
                    // a two-digit month and a two-digit day, each separated by one character:
                    // characters 0-3 give the year, 5-6 the month and 8-9 the day. For the
                    // fallback value the month parses to 1, which selects months[0].
                    String date = Helper.jsonParse(current_comment, "date", "2000-01-01 00:00:01");
                    String year = date.substring(0, 4);
                    int month = Integer.parseInt(date.substring(5, 7));
                    String day = date.substring(8, 10);

                    // Replace date with month name
                    DateFormatSymbols dfs = new DateFormatSymbols();
                    String[] months = dfs.getMonths();
                    String monthName = months[month - 1];
                    // The label is month name, day, year; the day keeps its leading zero exactly
                    // as written.
                    readableDate = monthName + " " + day + " " + year;

                    String displayName = Helper.stripHTML(Helper.jsonParse(current_comment, "name", "No Name"));
                    String content = Helper.stripHTML(Helper.jsonParse(current_comment, "content", "No Content"));

                    // The header test comes first, so the head comment is never also added as a
                    // reply, even if its own parent equals parentId.
                    if(commentId == parentId){
                        String commentTitle = Helper.stripHTML(Helper.jsonParse(current_comment, "comment_title", "No Title"));
                        String jobTitle = "";
                        try{
                            // Only the header carries a job title; a missing author object leaves
                            // it empty instead of aborting the load.
                            JsonObject author_info = current_comment.get("author").getAsJsonObject();
                            jobTitle = Helper.jsonParse(author_info, "job_title", "No Title");
                        } catch(NullPointerException npe){
                            Log.e("PerspectCommentGetTask", npe.toString());
                        }

                        CommentItem commentHead = new CommentItem(true, commentTitle, displayName,
                                readableDate, jobTitle, content);
                        // Items are appended to the adapter in array order; nothing here removes
                        // items already in it.
                        adapter.add(commentHead);

                    } else if(current_parent == parentId){
                        CommentItem subComment = new CommentItem(false, "", displayName,
                                readableDate, "", content);
                        adapter.add(subComment);
                    }
                }
            }
        }

    }
}
