/*
 * Signs a user in and stores the session. A progress dialog is shown first. A worker thread then
 * posts the account type, username and password as a form to the host's admin-post endpoint and
 * parses the body into a JSON object. It records whether the network failed or the body was not an
 * object. onPostExecute combines those two flags with the keys present in the reply to pick an
 * error toast or to fill UserAuthentication. On success it opens the profile or main screen and
 * finishes the calling activity.
 */
package mil.nga.tearline.utility.task;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import mil.nga.tearline.R;
import mil.nga.tearline.main.MainActivity;
import mil.nga.tearline.options.ProfileInfoActivity;
import mil.nga.tearline.utility.Helper;
import mil.nga.tearline.utility.Host;
import mil.nga.tearline.utility.UserAuthentication;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class LoginTask extends AsyncTask<String, String, JsonObject> {
    private final Activity activity;
    private final String accountType;
    private final String username;
    private final String password;

    private ProgressDialog dialog;
    /**
     * Becomes false only when the request throws an IOException; json is then null and
     * onPostExecute shows the no-connection toast.
     */
    private boolean online = true;
    /**
     * Set when a body arrives but is not a JSON object; json stays null while online stays true.
     */
    private Boolean wrongHost = false;
    public LoginTask(Activity activity, String accountType, String username, String password) {
        this.activity = activity;
        this.accountType = accountType;
        this.username = username;
        this.password = password;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        dialog = new ProgressDialog(activity, R.style.MyTheme_ProgressDialog);


        dialog.setMessage("Authenticating...");
        dialog.setCancelable(false);
        dialog.show();
    }

    @Override
    protected JsonObject doInBackground(String... params) {
        String baseUrl = Host.getInstance(activity.getApplicationContext()).getUrl();
        String postUrl = "/wp-admin/admin-post.php";

        JsonObject json = null;

        try{
            OkHttpClient client = new OkHttpClient.Builder()
                    .readTimeout(60, TimeUnit.SECONDS)
                    .build();

            // The action and logintype values are the same on every login; acctype, log and pwd
            // carry the constructor's values as given.
            RequestBody requestBody = new FormBody.Builder()
                    .add("action", "gxauth")
                    .add("acctype", accountType)
                    .add("logintype", "mobile")
                    .add("log", username)
                    .add("pwd", password)
                    .build();

            Request request = new Request.Builder()
                    .url(baseUrl + postUrl)
                    .addHeader("Content-Type", "application/x-www-form-urlencoded")
                    .post(requestBody)
                    .build();

            // A reply that is not a JSON object, such as an empty body or a web page, marks a wrong
            // host.
            Response response = client.newCall(request).execute();
            ResponseBody responseBody = response.body();
            Objects.requireNonNull(responseBody);
            String jsonData = responseBody.string();

            JsonParser parser = new JsonParser();
            try {
                json = parser.parse(jsonData).getAsJsonObject();
            } catch (JsonSyntaxException | IllegalStateException jse) {
                Log.e("LoginPageActivity", jse.toString());
                wrongHost = true;
            }

        } catch (IOException e){
            // Only an IOException, such as a refused connection or a read exceeding the 60 second
            // limit, counts as offline.
            online = false;

            Log.e("LoginPageActivity", e.toString());
        }

        return json;
    }

    @Override
    public void onPostExecute(JsonObject json) {
        if (dialog.isShowing()) {
            dialog.dismiss();
        }

        try{
            // The success path is reached only through the catch block: if status or message is
            // missing, or json is null, a NullPointerException is thrown here. A reply with both
            // keys and a status other than Error only dismisses the dialog.
            String status = json.get("status").getAsString();
            String message = json.get("message").getAsString();

            if(status.equals("Error")){
                // The keyword is matched case-insensitively; any other Error message gets the
                // generic toast.
                if(message.toLowerCase().contains("geoaxis")){
                    Helper.makeToast(activity, "Error communicating with GEOAxis.");
                } else {
                    Helper.makeToast(activity, "An error has occurred.");
                }
            }

        } catch(NullPointerException npe){
            // The flags are checked first because json is null in both of those cases.
            if(online && !wrongHost){
                try {
                    // All five keys are read before any setter runs, so a missing key throws and
                    // falls to the catch below with UserAuthentication still unchanged.
                    int id = json.get("ID").getAsInt();
                    String cookie = json.get("wp_auth").getAsString();
                    String email = json.get("email").getAsString();
                    String firstname = json.get("first_name").getAsString();
                    String lastname = json.get("last_name").getAsString();

                    UserAuthentication ua = UserAuthentication.getInstance(activity.getApplicationContext());
                    ua.setUserId(id);
                    ua.setCookie(cookie);
                    ua.setEmail(email);
                    // The stored username is the one the user typed, not a value from the reply.
                    ua.setUsername(username);
                    ua.setFirstname(firstname);
                    ua.setLastname(lastname);

                    // A first or last name that is empty after trimming opens ProfileInfoActivity;
                    // otherwise MainActivity opens. finish() then drops the login screen from the
                    // back stack.
                    if(firstname.trim().equals("") || lastname.trim().equals("")){
                        Intent profileIntent = new Intent(activity, ProfileInfoActivity.class);
                        activity.startActivity(profileIntent);
                    } else{
                        Intent mainIntent = new Intent(activity, MainActivity.class);
                        activity.startActivity(mainIntent);
                    }
                    activity.finish();

                } catch(NullPointerException npe2){
                    Helper.makeToast(activity, "Incorrect credentials.");
                }
            } else if(online){
                Helper.makeToast(activity, "No valid response. Verify credentials and URL. Or Contact Administrator.");
            } else{
                Helper.makeToast(activity, "No internet connection.");
            }
        }


    }
}
