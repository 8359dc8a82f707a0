/*
 * Parses a category reply on a background thread, stores each category through CategoryData and
 * builds the side menu items from the same values. doInBackground returns a map of SideMenuItem
 * keyed by term id, or null when the reply cannot be read as expected. onPostExecute forwards only
 * a non-null map to the ICategoriesSave callback, so a failed parse leaves the caller unnotified.
 */
package mil.nga.tearline.utility.task;

import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.util.HashMap;
import java.util.Map;

import mil.nga.tearline.main.ICategoriesSave;
import mil.nga.tearline.main.sideMenu.SideMenuItem;
import mil.nga.tearline.utility.CategoryData;

public class CategoriesSaveTask extends AsyncTask<Void, Void, Map<Integer, SideMenuItem>> {

    private final String categories;
    private final CategoryData categoryData;
    private final ICategoriesSave categoriesSave;

    public CategoriesSaveTask(final String categories, final CategoryData categoryData, final ICategoriesSave categoriesSave) {
        this.categories = categories;
        this.categoryData = categoryData;
        this.categoriesSave = categoriesSave;
    }

    @Override
    protected Map<Integer, SideMenuItem> doInBackground(final Void... voids) {

        Map<Integer, SideMenuItem> categoryMap = new HashMap<>();
        // A reply that is not a JSON object with a category list, such as a web page or an error
        // object, gives null, and the stored categories stay as they are.
        JsonObject categoriesObj;
        try {
            categoriesObj = new JsonParser().parse(this.categories).getAsJsonObject();
        } catch (JsonParseException | IllegalStateException e) {
            Log.e("CategoriesSaveTask", e.toString());
            return null;
        }
        // getAsJsonArray returns null when category_list is absent, and that case is handled the
        // same way as an unreadable reply.
        JsonArray categoriesArray = categoriesObj.getAsJsonArray("category_list");
        if (categoriesArray == null) {
            return null;
        }

        for (JsonElement category : categoriesArray) {
            JsonObject categoryObject = category.getAsJsonObject();
            Integer id = categoryObject.get("term_id").getAsInt();
            String name = categoryObject.get("name").getAsString();
            // The boolean flag is stored as 1 or 0 and turned back into a boolean for the menu
            // item.
            int visible = (categoryObject.get("visible").getAsBoolean()) ? 1 : 0;
            int orderId = categoryObject.get("order_id").getAsInt();
            String imageUrl = categoryObject.get("image_url").getAsString();
            int pageCount = categoryObject.get("count").getAsInt();

            //store category values
            this.categoryData.replaceCategory(id, name, visible, categoryObject, orderId, imageUrl, pageCount);

            //add category to side menu
            SideMenuItem category_item = new SideMenuItem(id, orderId, pageCount, name, imageUrl, (visible > 0));
            // A repeated term_id replaces the earlier menu item in the map.
            categoryMap.put(id, category_item);
        }
        return categoryMap;
    }

    @Override
    protected void onPostExecute(Map<Integer, SideMenuItem> categoryMap) {
        super.onPostExecute(categoryMap);
        if (categoryMap != null) {
            this.categoriesSave.processCategoriesSaveResult(categoryMap);
        }
    }
}
