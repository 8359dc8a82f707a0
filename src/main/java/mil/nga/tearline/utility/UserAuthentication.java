/*
 * Keeps the current user's id, cookie, email, username and names in the private "user" preferences
 * file, behind one shared instance per application context. Setters write through apply(), so
 * getters see a new value at once while the disk write happens later. Getters fall back to "" or 0
 * for keys never set or wiped by clear.
 */
package mil.nga.tearline.utility;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Singleton holding the logged-in user's details in SharedPreferences; "" (0) before any login.
 */
public class UserAuthentication {

    private static UserAuthentication instance;
    private final Context context;
    private final SharedPreferences prefs;

    private UserAuthentication(Context context) {
        this.context = context;
        prefs = context.getSharedPreferences("user", Context.MODE_PRIVATE);
    }

    public static synchronized UserAuthentication getInstance(Context context) {
        Context app = context.getApplicationContext();
        // The check is by identity, so a new application object, as in a fresh test, gets a new
        // instance bound to it instead of the old one.
        if (instance == null || instance.context != app) instance = new UserAuthentication(app);
        return instance;
    }

    public int getUserId() { return prefs.getInt("userId", 0); }

    public void setUserId(int userId) { prefs.edit().putInt("userId", userId).apply(); }

    public String getCookie() { return prefs.getString("cookie", ""); }

    public void setCookie(String cookie) { put("cookie", cookie); }

    public String getEmail() { return prefs.getString("email", ""); }

    public void setEmail(String email) { put("email", email); }

    public String getUsername() { return prefs.getString("username", ""); }

    public void setUsername(String username) { put("username", username); }

    public String getFirstname() { return prefs.getString("firstname", ""); }

    public void setFirstname(String firstname) { put("firstname", firstname); }

    public String getLastname() { return prefs.getString("lastname", ""); }

    public void setLastname(String lastname) { put("lastname", lastname); }

    /**
     * First and last name joined by a space; "" when both are empty.
     */
    public String getDisplayName() {
        // Trim drops the joining space when one name is empty, e.g. first "Ann" and last "" give
        // "Ann", not "Ann ".
        return (getFirstname() + " " + getLastname()).trim();
    }

    /**
     * Forgets every stored value (logout).
     */
    public void clear() {
        prefs.edit().clear().apply();
    }

    private void put(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }
}
