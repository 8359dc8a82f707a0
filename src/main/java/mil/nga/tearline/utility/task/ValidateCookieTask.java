/*
 * Checks on a background thread whether the stored login cookie is still accepted by the server,
 * then reacts on the UI thread. A valid reply marks the calling activity's result as OK. Any other
 * outcome clears the stored login and opens the login page. Host and UserAuthentication state is
 * read through the application context.
 */
package mil.nga.tearline.utility.task;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.Objects;

import mil.nga.tearline.login.LoginPageActivity;
import mil.nga.tearline.utility.Helper;
import mil.nga.tearline.utility.Host;
import mil.nga.tearline.utility.UserAuthentication;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class ValidateCookieTask extends AsyncTask<Void, Void, Boolean> {
    private final Activity activity;

    public ValidateCookieTask(Activity activity) {
        super();
        this.activity = activity;
    }

    @Override
    protected Boolean doInBackground(Void... empty) {
        OkHttpClient httpClient = new OkHttpClient();
        Boolean result = false;

        // The cookie is read when the task runs, so the value checked is whatever is stored at
        // that moment.
        String url = Host.getInstance(activity.getApplicationContext()).getUrl() + "/api/auth/validate_auth_cookie/?cookie=" +
                UserAuthentication.getInstance(activity.getApplicationContext()).getCookie();
        try {
            Request request = new Request.Builder()
                    .url(url)
                    .build();

            Response response = httpClient.newCall(request).execute();
            // A missing body throws NullPointerException, which is a RuntimeException and so is
            // handled below as an invalid cookie.
            Objects.requireNonNull(response.body());
            String bodyString = response.body().string();
            // A reply that is not a JSON object throws IllegalStateException and is likewise
            // treated as invalid.
            JsonObject body = new JsonParser().parse(bodyString).getAsJsonObject();
            // Expects a JSON object with a boolean "valid" field.
            result = body.get("valid").getAsBoolean();
        } catch (IOException | RuntimeException e) {
            Log.e("ValidateCookieTask", e.toString());
            // Network or read failures, and replies without a "valid" field, count as an invalid
            // cookie, which sends the user back to login.
            result = false;
        }


        return result;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // Result is never null, because doInBackground returns false on every failure path.
        if (result) {
            // pass intent back to the calling activity if login was good
            Intent resultIntent = new Intent();
            // The activity is not finished here, so closing it is left to the caller.
            activity.setResult(Activity.RESULT_OK, resultIntent);
        } else {
            Helper.makeToast(activity, "Login has expired.");
            // The cookie is emptied, and the rest of the stored authentication is cleared, before
            // the login page opens.
            UserAuthentication.getInstance(activity.getApplicationContext()).setCookie("");
            UserAuthentication.getInstance(activity.getApplicationContext()).clear();

            Intent loginIntent = new Intent(activity, LoginPageActivity.class);
            activity.startActivity(loginIntent);
        }
    }

}
