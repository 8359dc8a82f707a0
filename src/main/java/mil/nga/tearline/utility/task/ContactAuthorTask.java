/*
 * Sends a reader's question about an article to its authors as a form post and reports the outcome
 * with a toast. doInBackground reads the stored host and the stored user's name, display name and
 * email. It posts them with the article id, title, question text and author addresses to the
 * site's admin-ajax endpoint, then returns the reply text, or null on an I/O failure.
 * onPostExecute shows a toast on the main thread based on that text.
 */
package mil.nga.tearline.utility.task;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import mil.nga.tearline.utility.Helper;
import mil.nga.tearline.utility.Host;
import mil.nga.tearline.utility.UserAuthentication;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class ContactAuthorTask extends AsyncTask<String, String, String> {
    private final String articleTitle;
    private final String questionBody;
    private final String authorsEmails;
    private final Activity activity;
    private final Integer articleId;

    public ContactAuthorTask(final Activity activity, final int articleId, final String articleTitle, final String questionBody, final String authorsEmails){
        //assign field values
        this.activity = activity;
        this.articleId = articleId;
        this.articleTitle = articleTitle;
        this.questionBody = questionBody;
        this.authorsEmails = authorsEmails;
    }

    @Override
    protected String doInBackground(final String... params) {
        final String requestUrl = Host.getInstance(this.activity.getApplicationContext()).getUrl() + "/wp-admin/admin-ajax.php";
        String requestRes = null;
        try {
            // A client is built for each send; the 60-second read timeout lets a slow reply arrive
            // before the call fails with an IOException.
            OkHttpClient client = new OkHttpClient.Builder()
                    .readTimeout(60, TimeUnit.SECONDS)
                    .build();

            final UserAuthentication userAuth = UserAuthentication.getInstance(this.activity.getApplicationContext());

            // The action field names the WordPress AJAX handler, and the other names are the form
            // fields that handler receives.
            RequestBody body = new FormBody.Builder()
                    .add("action", "feedback_form")
                    .add("post_id", this.articleId.toString())
                    .add("post_title", this.articleTitle)
                    .add("username", userAuth.getUsername())
                    .add("displayname", userAuth.getDisplayName())
                    .add("useremail", userAuth.getEmail())
                    .add("feedback_text", this.questionBody)
                    .add("author_distro", this.authorsEmails)
                    .build();

            Request request = new Request.Builder()
                    .url(requestUrl)
                    .post(body)
                    .build();

            // The HTTP status is not checked: the body text is returned for any status and is
            // judged only in onPostExecute.
            Response response = client.newCall(request).execute();
            requestRes = Objects.requireNonNull(response.body()).string();
        } catch (IOException e){
            Log.e("ContactAuthorTask", e.toString());
        }
        return requestRes;
    }

    @Override
    protected void onPostExecute(final String requestRes) {
        // Success is recognised only by "sent" appearing in the response text; a failed request
        // is reported, and any other reply shows nothing.
        if (requestRes != null && requestRes.contains("sent")){
            Helper.makeToast(this.activity, "Email sent.");
        } else if (requestRes == null) {
            Helper.makeToast(this.activity, "Error or No internet connection");
        }
    }
}
