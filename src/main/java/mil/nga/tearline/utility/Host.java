package mil.nga.tearline.utility;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Singleton holding the server address (no trailing slash) in SharedPreferences.
 */
public class Host {

    private static Host instance;
    private final Context context;
    private final SharedPreferences prefs;

    private Host(Context context) {
        this.context = context;
        prefs = context.getSharedPreferences("host", Context.MODE_PRIVATE);
    }

    public static synchronized Host getInstance(Context context) {
        Context app = context.getApplicationContext();
        // A different application context replaces the instance, so each Application reads its own
        // preferences.
        if (instance == null || instance.context != app) instance = new Host(app);
        return instance;
    }

    /**
     * The stored server address, or "" when none is stored.
     */
    public String getUrl() {
        return prefs.getString("url", "");
    }

    public void setUrl(String url) {
        // apply writes to disk in the background, but getUrl sees the new value at once.
        prefs.edit().putString("url", url).apply();
    }
}
