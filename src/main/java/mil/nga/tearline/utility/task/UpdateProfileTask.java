/*
 * Saves a new first and last name for the signed-in user. A non-cancelable progress dialog is
 * shown, and a worker thread posts the stored user id and cookie plus both names to the
 * update_user endpoint. onPostExecute reads status and message from the reply. Only status ok
 * copies the names into UserAuthentication and finishes the activity with RESULT_OK; anything else
 * shows a retry toast and keeps the screen open.
 */
package mil.nga.tearline.utility.task;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import mil.nga.tearline.R;
import mil.nga.tearline.utility.Helper;
import mil.nga.tearline.utility.Host;
import mil.nga.tearline.utility.UserAuthentication;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class UpdateProfileTask  extends AsyncTask<String, String, JsonObject> {
    private final Activity activity;
    private final String firstname;
    private final String lastname;

    private ProgressDialog dialog;
    public UpdateProfileTask(Activity activity, String firstname, String lastname) {
        this.activity = activity;
        this.firstname = firstname;
        this.lastname = lastname;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        dialog = new ProgressDialog(activity, R.style.MyTheme_ProgressDialog);

        dialog.setMessage("Updating...");
        dialog.setCancelable(false);
        dialog.show();
    }

    @Override
    protected JsonObject doInBackground(String... params) {
        String baseUrl = Host.getInstance(activity.getApplicationContext()).getUrl();
        String postUrl = "/api/update_user/";

        JsonObject json = null;

        try{
            // Reads may take up to 120 seconds; a timeout is an IOException and leaves json null.
            OkHttpClient client = new OkHttpClient.Builder()
                    .readTimeout(120, TimeUnit.SECONDS)
                    .build();

            RequestBody requestBody = new FormBody.Builder()
                    .add("id", Integer.toString(UserAuthentication.getInstance(activity.getApplicationContext()).getUserId()))
                    .add("first_name", firstname)
                    .add("last_name", lastname)
                    .add("cookie", UserAuthentication.getInstance(activity.getApplicationContext()).getCookie())
                    .build();

            Request request = new Request.Builder()
                    .url(baseUrl + postUrl)
                    .addHeader("Content-Type", "multipart/x-www-form-urlencoded")
                    .post(requestBody)
                    .build();

            Response response = client.newCall(request).execute();
            ResponseBody responseBody = response.body();
            Objects.requireNonNull(responseBody);
            String jsonData = responseBody.string();

            JsonParser parser = new JsonParser();
            // A body that is not a JSON object is logged and also leaves json null.
            try {
                json = parser.parse(jsonData).getAsJsonObject();

            } catch (JsonSyntaxException | IllegalStateException jse) {
                Log.e("UpdateProfileTask", jse.toString());
            }

        } catch (IOException e){
            Log.e("UpdateProfileTask", e.toString());
        }

        return json;
    }

    @Override
    protected void onPostExecute(JsonObject json) {
        if (dialog.isShowing()) {
            dialog.dismiss();
        }

        // Both start empty, so a null json or a missing status falls through to the failure toast.
        String status = "";
        String message = "";
        try{
            // status is assigned before message is read, so a reply with status ok but no message
            // still succeeds and shows an empty toast.
            status = json.get("status").getAsString();
            message = json.get("message").getAsString();

        } catch(NullPointerException npe){
            Log.e("UpdateProfileTask",npe.toString());
        }


        if(status.equals("ok")){
            // The stored names change only after the server replies ok.
            UserAuthentication ua = UserAuthentication.getInstance(activity.getApplicationContext());
            ua.setFirstname(firstname);
            ua.setLastname(lastname);

            Helper.makeToast(activity, message);
            // The result carries only the code, with no data Intent, for the activity that
            // launched this screen.
            activity.setResult(Activity.RESULT_OK, null);
            activity.finish();
        } else{
            Helper.makeToast(activity, "Update failed. Please try again later.");
        }




    }
}
