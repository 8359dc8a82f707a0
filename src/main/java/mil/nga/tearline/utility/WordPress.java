package mil.nga.tearline.utility;

import android.util.Log;

import com.google.gson.JsonObject;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Requests to the WordPress site.
 */
public class WordPress {

    /**
     * One shared client, so connections and threads are reused across calls.
     */
    private static final OkHttpClient client = new OkHttpClient();

    /**
     * GETs the url; the body as text, or "" on any failure.
     */
    public static String getResponse(String url) {
        // Blocking call; on the main thread Android throws NetworkOnMainThreadException, which the
        // catch turns into "".
        try (Response response = client.newCall(new Request.Builder().url(url).build()).execute()) {
            return response.isSuccessful() && response.body() != null ? response.body().string() : "";
        } catch (Exception e) {
            Log.e("WordPress", e.toString());
            return "";
        }
    }

    /**
     * Header picture URL of a detail_page or public_release_page: the first element of the custom
     * field "vanilla_header_image", or "" when it has none.
     */
    public static String getVanillaPicUrl(JsonObject customFields) {
        try {
            // A missing field, a non-array, an empty array or a non-string element all throw a
            // RuntimeException and give "".
            return customFields.get("vanilla_header_image").getAsJsonArray().get(0).getAsString();
        } catch (RuntimeException e) {
            return "";
        }
    }
}
