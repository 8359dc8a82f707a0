/*
 * Maps article fields onto the article table through the DatabaseHelper instance, keyed by the
 * myID column. The two writers build the same ContentValues row from a positional postDetails list
 * plus Gson values, storing each JSON value as the bytes of its toString() text. replaceArticle
 * hands that row to the helper's replace transaction with an empty lastRead. updateArticle hands
 * it to the update transaction keyed by id and keeps the stored lastRead. Each getter reads one
 * column for a given id through the helper's string, int or JSON accessor.
 */
package mil.nga.tearline.utility;

import android.content.ContentValues;
import android.content.Context;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;

/**
 * Data class for managing the articles table.
 *
 */
public class ArticleData {

    /**
     * Column that identifies a row; every keyed helper call passes it together with the id.
     */
    private static final String PRIMARY_KEY = "myID";
    private static final String TABLE_NAME = "articleTable";

    private final DatabaseHelper databaseHelper;

    public ArticleData(Context context) {
        databaseHelper = DatabaseHelper.getInstance(context);
    }

    /**
     * Builds a full row for one article and passes it to the helper's replace transaction;
     * lastRead is always written as empty here, so a read date already stored for this id is not
     * carried into the new row.
     */
    public void replaceArticle(ArrayList<Object> postDetails, JsonArray comments,
                               JsonObject customFields, JsonArray revisions, JsonArray authors,
                               JsonArray reviewers, JsonObject latestRevision, JsonArray graphs,
                               JsonArray categories) {

        // postDetails is positional: Integer at 0, 7 and 8, String at 1 to 4 and 6. A different
        // type throws ClassCastException, and a null at an int position throws
        // NullPointerException on unboxing.
        int id = (int) postDetails.get(0);
        String type = (String) postDetails.get(1);
        String article_url = (String) postDetails.get(2);
        String status = (String) postDetails.get(3);
        String title = (String) postDetails.get(4);
        String dateModified = (String) postDetails.get(6);
        int comment_count = (int) postDetails.get(7);
        int numRevisions = (int) postDetails.get(8);
        ContentValues values = new ContentValues();

        String post_content = "";
        // A null revision stores an empty string and leaves post_content empty. Otherwise the
        // object must hold a post_content member, since Gson's get returns null for an absent key
        // and getAsString would then throw.
        if (latestRevision != null){
            values.put("latest_revision",latestRevision.toString().getBytes());
            post_content = latestRevision.get("post_content").getAsString();
        }else{
            values.put("latest_revision","");
        }

        values.put("myID",id);
        values.put("type",type);
        values.put("articleUrl",article_url);
        values.put("status",status);
        values.put("title",title);
        values.put("post_content",post_content);
        values.put("dateModified",dateModified);
        values.put("comment_count",comment_count);
        values.put("numRevisions",numRevisions);
        // These six JSON arguments have no null check, so each must be non-null; only
        // latestRevision and graphs may be null.
        values.put("comments",comments.toString().getBytes());
        values.put("custom_fields",customFields.toString().getBytes());
        values.put("revisions",revisions.toString().getBytes());
        values.put("authors",authors.toString().getBytes());
        values.put("reviewers",reviewers.toString().getBytes());
        values.put("categories",categories.toString().getBytes());
        //sending it an empty date for first open
        values.put("lastRead","");
        // Null graphs store an empty string rather than bytes, the same way latest_revision does
        // above.
        if (graphs != null) {
            values.put("graphs", graphs.toString().getBytes());
        }else{
            values.put("graphs","");
        }
        databaseHelper.replaceTransaction(TABLE_NAME, values);
    }

    /**
     * Builds the same row as replaceArticle, but sends it to the helper's update transaction for
     * the row whose myID equals id.
     */
    public void updateArticle(ArrayList<Object> postDetails, JsonArray comments,
                               JsonObject customFields, JsonArray revisions, JsonArray authors,
                               JsonArray reviewers, JsonObject latestRevision, JsonArray graphs,
                               JsonArray categories){

        int id = (int) postDetails.get(0);
        String type = (String) postDetails.get(1);
        String article_url = (String) postDetails.get(2);
        String status = (String) postDetails.get(3);
        String title = (String) postDetails.get(4);
        String dateModified = (String) postDetails.get(6);
        int comment_count = (int) postDetails.get(7);
        int numRevisions = (int) postDetails.get(8);
        ContentValues values = new ContentValues();

        String post_content = "";
        if (latestRevision != null){
            values.put("latest_revision",latestRevision.toString().getBytes());
            post_content = latestRevision.get("post_content").getAsString();
        }else{
            values.put("latest_revision","");
        }

        values.put("myID",id);
        values.put("type",type);
        values.put("articleUrl",article_url);
        values.put("status",status);
        values.put("title",title);
        values.put("post_content",post_content);
        values.put("dateModified",dateModified);
        values.put("comment_count",comment_count);
        values.put("numRevisions",numRevisions);
        values.put("comments",comments.toString().getBytes());
        values.put("custom_fields",customFields.toString().getBytes());
        values.put("revisions",revisions.toString().getBytes());
        values.put("authors",authors.toString().getBytes());
        values.put("reviewers",reviewers.toString().getBytes());
        values.put("categories",categories.toString().getBytes());

        // Reads the stored lastRead for this id before writing. Either branch below puts that same
        // value back, so an existing read date survives the update: a stored date stays as it was,
        // and an empty one stays empty.
        String lastRead = getLastRead(id);
        //sending it an empty date for first open
        //check to see if this article is already in the db, so we don't override the last read date with ""
        if (lastRead.equals("")){
            values.put("lastRead","");
        }else{
            values.put("lastRead",lastRead);
        }

        if (graphs != null) {
            values.put("graphs", graphs.toString().getBytes());
        }else{
            values.put("graphs","");
        }

        databaseHelper.updateTransaction(TABLE_NAME, PRIMARY_KEY, id, values);
    }

    public String getType(Integer myId){
        return databaseHelper.getStringValue(TABLE_NAME, PRIMARY_KEY, myId, "type");
    }

    @SuppressWarnings("unused")
    public String getUrl(Integer myId){
        return databaseHelper.getStringValue(TABLE_NAME, PRIMARY_KEY, myId, "articleUrl");
    }

    public String getStatus(Integer myId){
        return databaseHelper.getStringValue(TABLE_NAME, PRIMARY_KEY, myId, "status");
    }

    public String getTitle(Integer myId){
        return databaseHelper.getStringValue(TABLE_NAME, PRIMARY_KEY, myId, "title");
    }

    public String getModified(Integer myId){
        return databaseHelper.getStringValue(TABLE_NAME, PRIMARY_KEY, myId, "dateModified");
    }

    /**
     * Counts come back as int through the helper's integer accessor, not as strings.
     */
    public int getNumComments(Integer myID){
        return databaseHelper.getIntValue(TABLE_NAME, PRIMARY_KEY, myID, "comment_count");
    }

    public int getNumRevisions(Integer myID){
        return databaseHelper.getIntValue(TABLE_NAME,PRIMARY_KEY, myID, "numRevisions");
    }

    /**
     * Private, and within this class read only by updateArticle; callers change the value through
     * setLastRead.
     */
    private String getLastRead(Integer myId){
        return databaseHelper.getStringValue(TABLE_NAME, PRIMARY_KEY, myId, "lastRead");
    }

    /**
     * The JSON getters return Gson trees from the helper; graphs and latest_revision may hold an
     * empty string instead of JSON bytes when null was written.
     */
    public JsonArray getComments(Integer myId){
        return databaseHelper.getJsonArray(TABLE_NAME, PRIMARY_KEY, myId, "comments");
    }

    public JsonArray getRevisions(Integer myId){
        return databaseHelper.getJsonArray(TABLE_NAME, PRIMARY_KEY, myId, "revisions");
    }

    public JsonArray getAuthors(Integer myId){
        return databaseHelper.getJsonArray(TABLE_NAME, PRIMARY_KEY, myId, "authors");
    }

    public JsonArray getReviewers(Integer myId) {
        return databaseHelper.getJsonArray(TABLE_NAME, PRIMARY_KEY, myId, "reviewers");
    }

    public JsonArray getGraphs(Integer myId) {
        return databaseHelper.getJsonArray(TABLE_NAME, PRIMARY_KEY, myId, "graphs");
    }

    public JsonObject getCustomFields(Integer myId){
        return databaseHelper.getJsonObject(TABLE_NAME, PRIMARY_KEY, myId, "custom_fields");
    }

    public JsonObject getLatestRevision(Integer myId){
        return databaseHelper.getJsonObject(TABLE_NAME, PRIMARY_KEY, myId, "latest_revision");
    }

    public JsonArray getCategories(Integer myId) {
        return databaseHelper.getJsonArray(TABLE_NAME, PRIMARY_KEY, myId, "categories");
    }

    public long getNumberOfRows() {
        return databaseHelper.getNumberOfRows(TABLE_NAME);
    }

    /**
     * Ids come back as strings, so callers must parse them before passing them to the
     * Integer-keyed getters.
     */
    public ArrayList<String> getAllArticleIds(){
        return databaseHelper.getValues(TABLE_NAME, PRIMARY_KEY);
    }

    /**
     * Writes only the lastRead column through the helper's dedicated setter; this is the value
     * updateArticle later carries over.
     */
    public void setLastRead(Integer id, String modified){
        databaseHelper.setValueLastRead(TABLE_NAME, PRIMARY_KEY, id, modified);
    }

    public Boolean hasArticle(Integer myId) {
        return databaseHelper.hasValue(TABLE_NAME, PRIMARY_KEY, myId);
    }

    public void emptyTable() {
        databaseHelper.emptyTable(TABLE_NAME);
    }

    public void deleteId(int id) {
        databaseHelper.deleteId(TABLE_NAME, PRIMARY_KEY, id);
    }
}
