package mil.nga.tearline.utility;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * Static helpers shared by the screens and tasks.
 */
public class Helper {

    /**
     * Hides the soft keyboard shown for the view's window; a null view is ignored.
     */
    public static void hideKeyboard(Context context, View view) {
        if (view == null) return;
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // getSystemService may return null; flag 0 hides the keyboard without extra conditions.
        if (imm != null) imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static void makeToast(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No connectivity service and no active network both count as offline.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Plain text of an HTML string: markup removed, entities turned to text.
     */
    public static String stripHTML(String html) {
        // trim drops the trailing line breaks fromHtml adds after block tags, e.g. "<p>Hi</p>"
        // gives "Hi".
        return fromHtml(html).toString().trim();
    }

    public static Spanned fromHtml(String html) {
        // Html.fromHtml(String, int) needs API 24 or later.
        return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
    }

    public static int dpToPx(int dp, Context context) {
        // Rounded, not truncated: 16 dp at density 1.5 gives 24 px.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /**
     * The member's value, or def when it is missing or JSON null.
     */
    public static int jsonParse(JsonObject obj, String key, int def) {
        JsonElement e = obj.get(key);
        // A value that is not numeric, such as an object or array, throws instead of returning
        // def.
        return e == null || e.isJsonNull() ? def : e.getAsInt();
    }

    /**
     * The member's value, or def when it is missing or JSON null.
     */
    public static String jsonParse(JsonObject obj, String key, String def) {
        JsonElement e = obj.get(key);
        return e == null || e.isJsonNull() ? def : e.getAsString();
    }
}
