/*
 * Refreshes the locally stored copy of one article. A worker thread fetches the post from the
 * get_post endpoint. onPostExecute extracts the post's fields, arrays and latest revision and
 * passes them to ArticleData.updateArticle. Optional parts fall back to stored values or empty
 * arrays, while a missing required part aborts the update. perspectiveDialogListener is called
 * after any reply that parsed, whether or not the update succeeded; a failed fetch calls nothing.
 */
package mil.nga.tearline.utility.task;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Objects;

import mil.nga.tearline.article.perspectives.IPerspectiveListener;
import mil.nga.tearline.utility.ArticleData;
import mil.nga.tearline.utility.Host;
import mil.nga.tearline.utility.UserAuthentication;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class PerspectiveReloadTask extends AsyncTask<Void, Void, JsonObject>{
    private final Activity activity;
    private final int articleId;
    private final IPerspectiveListener perspectiveListener;

    public PerspectiveReloadTask(Activity activity, int articleId, IPerspectiveListener perspectiveListener) {
        this.activity = activity;
        this.articleId = articleId;
        this.perspectiveListener = perspectiveListener;
    }

    @Override
    protected JsonObject doInBackground(Void... params) {
        OkHttpClient client = new OkHttpClient();
        String url = Host.getInstance(activity.getApplicationContext()).getUrl() + "/api/get_post/?id="
                + articleId + "&cookie=" + UserAuthentication.getInstance(activity.getApplicationContext()).getCookie();
        try{
            Request request = new Request.Builder()
                    .url(url)
                    .build();

            Response response = client.newCall(request).execute();
            ResponseBody responseBody = response.body();
            Objects.requireNonNull(responseBody);
            String jsonData = responseBody.string();

            JsonParser parser = new JsonParser();
            return parser.parse(jsonData).getAsJsonObject();

        } catch(IOException | RuntimeException e){
            // Any failure, including a null body or a reply that is not an object, returns null.
            Log.e("PerspectiveReloadTask", e.toString());
        }
        return null;
    }

    @Override
    protected void onPreExecute() {

    }

    @Override
    protected void onPostExecute(JsonObject json) {
        // A null json skips both the update and the listener call.
        if (json != null) {
            try {
                ArticleData articleData = new ArticleData(activity);
                JsonObject postInfo = json.getAsJsonObject("post");

                // The id comes from the element's JSON text, so a numeric id of 42 gives the text
                // 42, which parses to 42.
                int id = Integer.parseInt(postInfo.get("id").toString());
                String type = postInfo.get("type").getAsString();
                String directory = postInfo.get("url").getAsString();
                String status = postInfo.get("status").getAsString();
                String title = postInfo.get("title").getAsString();

                String content = "";

                String modified = postInfo.get("modified").getAsString();
                int commentNum = postInfo.get("comment_count").getAsInt();

                int revisionNum;
                // Without num_revisions, the revision count already stored for this id is used.
                try{
                    revisionNum = postInfo.get("num_revisions").getAsInt();
                } catch(NullPointerException npe){
                    revisionNum = articleData.getNumRevisions(id);
                }

                JsonObject latestRevision = null;
                // If latest_revision is missing, or present without post_content, the stored
                // latest revision replaces it and content stays empty.
                try{
                    latestRevision = postInfo.get("latest_revision").getAsJsonObject();
                    content = latestRevision.get("post_content").getAsString();
                } catch(NullPointerException npe){
                    latestRevision = articleData.getLatestRevision(id);
                }

                // The list carries no names, so the order of adds (id, type, url, status, title,
                // content, modified, comment count, revision count) is the only thing that tells
                // the values apart in updateArticle.
                ArrayList<Object> articleInfo = new ArrayList<>();
                articleInfo.add(id);
                articleInfo.add(type);
                articleInfo.add(directory);
                articleInfo.add(status);
                articleInfo.add(title);
                articleInfo.add(content);
                articleInfo.add(modified);
                articleInfo.add(commentNum);
                articleInfo.add(revisionNum);

                // comments, custom_fields, revisions and authors are required: if one is missing,
                // the code throws here and the update is skipped.
                JsonArray comments = postInfo.get("comments").getAsJsonArray();

                JsonObject custom_fields = postInfo.get("custom_fields").getAsJsonObject();

                JsonArray revisions = postInfo.get("revisions").getAsJsonArray();

                JsonArray authors = postInfo.get("authors").getAsJsonArray();

                JsonArray reviewers;
                // reviewers and taxonomy_public_cat are optional and default to empty arrays.
                try {
                    reviewers = postInfo.get("reviewers").getAsJsonArray();
                } catch(NullPointerException npe){
                    reviewers= new JsonArray();
                }

                JsonArray taxonomyPublicCat;
                try {
                    taxonomyPublicCat = postInfo.get("taxonomy_public_cat").getAsJsonArray();
                } catch(NullPointerException npe){
                    taxonomyPublicCat= new JsonArray();
                }

                JsonArray graphsArray = null;
                // graphs is read only for type post, where it is required; every other type passes
                // null.
                if (type.equals("post")) {
                    graphsArray = postInfo.get("graphs").getAsJsonArray();
                } else if (type.equals("detail_page")) {

                }

                articleData.updateArticle(articleInfo, comments, custom_fields, revisions, authors, reviewers,
                        latestRevision, graphsArray, taxonomyPublicCat);

            } catch (NullPointerException | IllegalStateException e) {
                // A reply without the post, such as an error object, leaves the stored article.
                Log.e("PerspectiveReloadTask", e.toString());
            } finally {
                // The call sits in finally, so the listener is notified even when a parsed reply
                // lacked required fields.
                perspectiveListener.perspectiveDialogListener();
            }
        }

    }
}
