/*
 * Turns fetched article replies into stored article records and main menu entries on a background
 * thread. Each reply whose status is not "Error" has its posts array walked. For each post the
 * fields are read from the JSON, with defaults for missing or mistyped optional parts, the whole
 * record goes to ArticleData.replaceArticle, and a MainMenuItem is built from the title, a summary
 * line and a header image URL. The items collect in a map keyed by article id, which onPostExecute
 * hands to the IArticleSave callback on the main thread.
 */
package mil.nga.tearline.utility.task;

import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import mil.nga.tearline.main.IArticleSave;
import mil.nga.tearline.main.MainMenuItem;
import mil.nga.tearline.utility.ArticleData;
import mil.nga.tearline.utility.Helper;
import mil.nga.tearline.utility.WordPress;

public class ArticlesSaveTask extends AsyncTask<Void, Void, Void> {

    private final ArticleData articleData;
    private final ArrayList<JsonObject> allArticles;
    /**
     * Filled only in doInBackground and read in onPostExecute; a later post with the same id
     * replaces the earlier item, and the HashMap keeps no order.
     */
    private final Map<Integer, MainMenuItem> articleMap;
    private final IArticleSave articleSave;

    public ArticlesSaveTask(final ArticleData articleData, final ArrayList<JsonObject> allArticles, final IArticleSave articleSave) {
        this.articleData = articleData;
        // Copies the list so that later changes to the caller's list do not alter what the
        // background loop walks; the JsonObjects inside are shared, not copied.
        this.allArticles = new ArrayList<>(allArticles);
        this.articleSave = articleSave;
        this.articleMap = new HashMap<>();
    }

    @Override
    protected Void doInBackground(final Void... voids) {

        for (JsonObject response : allArticles) {
            //Check for error status from request
            String status = response.get("status").getAsString();
            // Error replies are logged and skipped, so they add no items; any other status is read
            // as a reply holding a posts array.
            if (status.equals("Error")) {
                Log.d("ArticlesSaveTask", "doInBackground Error: " + response);
            }
            else {
                //parse articles from response
                JsonArray posts = response.getAsJsonArray("posts");

                //For each article save it locally and build its menu item
                for (JsonElement post : posts) {
                    JsonObject postObject = post.getAsJsonObject();
                    int id = Integer.parseInt(postObject.get("id").toString());
                    String type = postObject.get("type").getAsString();
                    String url = postObject.get("url").getAsString();
                    String status_local = postObject.get("status").getAsString();
                    String title = postObject.get("title").getAsString();
                    String modifiedDate = postObject.get("modified").getAsString();
                    int commentCount = postObject.get("comment_count").getAsInt();
                    int numRevisions;
                    // JsonObject.get returns null for a missing member, so the
                    // NullPointerException marks a post without num_revisions, and the count
                    // already stored for that id is used instead.
                    try {
                        numRevisions = postObject.get("num_revisions").getAsInt();
                    } catch (NullPointerException e){
                        numRevisions = this.articleData.getNumRevisions(id);
                    }

                    JsonArray comments                      = postObject.get("comments").getAsJsonArray();
                    JsonObject customFields                 = postObject.get("custom_fields").getAsJsonObject();
                    JsonArray  revisions                    = postObject.get("revisions").getAsJsonArray();
                    JsonArray  authors                      = postObject.get("authors").getAsJsonArray();
                    JsonArray  reviewers;
                    try {
                        reviewers                = postObject.get("reviewers").getAsJsonArray();
                    } catch (NullPointerException e){
                        reviewers = new JsonArray();
                    }

                    JsonArray  taxonomy;
                    try {
                         taxonomy         = postObject.get("taxonomy_public_cat").getAsJsonArray();
                    } catch (NullPointerException e){
                        taxonomy = new JsonArray();
                    }

                    // A latest_revision that is not a JSON object, such as JSON false, makes
                    // getAsJsonObject throw IllegalStateException; the article is then stored with
                    // empty content and no latest revision.
                    JsonObject latestRevision;
                    String content;
                    try {
                        latestRevision = postObject.get("latest_revision").getAsJsonObject();
                        content = latestRevision.get("post_content").getAsString();
                    } catch (IllegalStateException e) {
                        Log.e("ArticlesSaveTask", e.toString());
                        content = "";
                        latestRevision = null;
                    }

                    // Only position identifies these values in the untyped list, so reordering the
                    // adds changes what replaceArticle receives.
                    ArrayList<Object> articleFields = new ArrayList<>();
                    articleFields.add(id);
                    articleFields.add(type);
                    articleFields.add(url);
                    articleFields.add(status_local);
                    articleFields.add(title);
                    articleFields.add(content);
                    articleFields.add(modifiedDate);
                    articleFields.add(commentCount);
                    articleFields.add(numRevisions);

                    // Only the post and public_release_page types look for graphs; every other
                    // type, and a graphs value that is not an array, stores null.
                    JsonArray graphs = null;

                    if (type.equals("post") || type.equals("public_release_page")) {
                        try {
                            graphs = postObject.get("graphs").getAsJsonArray();
                        } catch (IllegalStateException e) {
                            // graphs stay null when not an array
                        }
                    }

                    //store all data
                    this.articleData.replaceArticle(articleFields, comments, customFields, revisions, authors, reviewers, latestRevision, graphs,  taxonomy);

                    String main_image_url = "";
                    String matter_line_text = "";
                    // Posts and public release pages get a header image and a matter line from
                    // overview_primary; detail pages use summary_overview and the generic picture
                    // lookup; any other type keeps both empty.
                    if (type.equals("post") || type.equals("public_release_page")) {
                        try {
                            // The array must be present even for a public_release_page, whose URL
                            // comes from getVanillaPicUrl instead. A post takes cropped_image of
                            // the first element, and any failure on the way, such as a missing
                            // field or an empty array, leaves the URL empty.
                            JsonArray activityHeaderImages = customFields.get("activity_header_image").getAsJsonArray();
                            if (type.equals("public_release_page")) {
                                main_image_url = WordPress.getVanillaPicUrl(customFields);
                            } else if (type.equals("post")) {
                                JsonElement main_image = activityHeaderImages.get(0);
                                try {
                                    main_image_url = ((JsonObject) main_image).get("cropped_image").getAsString();
                                } catch (ClassCastException e) {
                                    main_image_url = "";
                                }
                            }
                        } catch (Exception e) {
                            Log.e("ArticlesSaveTask", e.toString());
                            main_image_url = "";
                        }

                        try {
                            // A missing overview_primary gives a NullPointerException and a
                            // non-array value gives an IllegalStateException; both leave the
                            // matter line empty.
                            matter_line_text = customFields.get("overview_primary").getAsJsonArray().get(0).getAsString();
                        } catch (NullPointerException e) {
                            matter_line_text = "";
                        } catch (IllegalStateException e){
                            Log.e("ArticlesSaveTask",e.toString());
                            matter_line_text = "";
                        }
                    }
                    else if (type.equals("detail_page")){
                        try {
                            matter_line_text = customFields.get("summary_overview").getAsJsonArray().get(0).getAsString();
                        } catch (Exception e){
                            matter_line_text = "";
                        }
                        main_image_url = WordPress.getVanillaPicUrl(customFields);
                    }

                    // The comment count shown comes from the size of the comments array, not from
                    // the comment_count field, and the title has its HTML stripped for display.
                    MainMenuItem mainMenuItem = new MainMenuItem(id, comments.size(), Helper.stripHTML(title), matter_line_text, modifiedDate, main_image_url, url, type);
                    this.articleMap.put(id, mainMenuItem);
                }
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void nothing) {
        super.onPostExecute(nothing);
        this.articleSave.processArticleSaveResult(this.articleMap);
    }
}
