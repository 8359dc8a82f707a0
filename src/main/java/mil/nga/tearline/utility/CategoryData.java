/*
 * Stores and reads category rows keyed by termId through the DatabaseHelper instance.
 * replaceCategory and updateCategory build the same seven-column ContentValues, with the category
 * JSON saved as the bytes of its toString() text. They differ only in whether the helper's replace
 * transaction or its keyed update transaction receives the row. Each getter reads one column for a
 * termId.
 */
package mil.nga.tearline.utility;

import android.content.ContentValues;
import android.content.Context;

import com.google.gson.JsonObject;

import java.util.ArrayList;

/**
 * Data class for managing the categories table.
 *
 */
public class CategoryData {

    private static final String PRIMARY_KEY = "termId";
    private static final String TABLE_NAME = "categoryTable";

    private final DatabaseHelper databaseHelper;

    public CategoryData(Context context) {
        databaseHelper = DatabaseHelper.getInstance(context);
    }

    /**
     * jsonObject must be non-null, since toString is called on it; the Integer and String
     * arguments go into ContentValues as given.
     */
    public void replaceCategory(Integer termId, String name, Integer visible, JsonObject jsonObject,
                                Integer orderId, String imageUrl, Integer articleCount) {
        ContentValues values = new ContentValues();
        values.put("termId", termId);
        values.put("name", name);
        values.put("visible", visible);
        values.put("json", jsonObject.toString().getBytes());
        values.put("orderId", orderId);
        values.put("imageUrl", imageUrl);
        values.put("articleCount", articleCount);
        databaseHelper.replaceTransaction(TABLE_NAME, values);
    }

    public void updateCategory(Integer termId, String name, Integer visible, JsonObject jsonObject,
                               Integer orderId, String imageUrl, Integer articleCount) {
        ContentValues values = new ContentValues();
        values.put("termId", termId);
        values.put("name", name);
        values.put("visible", visible);
        values.put("json", jsonObject.toString().getBytes());
        values.put("orderId", orderId);
        values.put("imageUrl", imageUrl);
        values.put("articleCount", articleCount);
        // termId is both written into the row and used as the key that picks which row the helper
        // updates.
        databaseHelper.updateTransaction(TABLE_NAME, PRIMARY_KEY, termId, values);
    }

    public String getName(Integer termId){
        return databaseHelper.getStringValue(TABLE_NAME, PRIMARY_KEY, termId, "name");
    }

    /**
     * Visible means a stored value above zero: 1 gives true, while 0 or any negative value gives
     * false.
     */
    public Boolean isVisible(Integer termId){
        return databaseHelper.getIntValue(TABLE_NAME, PRIMARY_KEY, termId, "visible") > 0;
    }

    public JsonObject getJson(Integer termId){
        return databaseHelper.getJsonObject(TABLE_NAME, PRIMARY_KEY, termId, "json");
    }

    /**
     * Declared as Integer but filled from the int accessor by autoboxing, so this getter never
     * returns null.
     */
    public Integer getOrderId(Integer termId){
        return databaseHelper.getIntValue(TABLE_NAME, PRIMARY_KEY, termId, "orderId");
    }

    public String getImageUrl(Integer termId){
        return databaseHelper.getStringValue(TABLE_NAME, PRIMARY_KEY, termId, "imageUrl");
    }

    public int getArticleCount(Integer termId){
        return databaseHelper.getIntValue(TABLE_NAME, PRIMARY_KEY, termId, "articleCount");
    }

    public long getNumberOfRows() {
        return databaseHelper.getNumberOfRows(TABLE_NAME);
    }

    /**
     * Ids come back as strings, not Integers.
     */
    public ArrayList<String> getAllCategoryIds(){
        return databaseHelper.getValues(TABLE_NAME, PRIMARY_KEY);
    }

    public Boolean hasCategory(Integer termId) {
        return databaseHelper.hasValue(TABLE_NAME, PRIMARY_KEY, termId);
    }

    public void emptyTable() {
        databaseHelper.emptyTable(TABLE_NAME);
    }

    public void deleteId(int id) {
        databaseHelper.deleteId(TABLE_NAME, PRIMARY_KEY, id);
    }
}
