package mil.nga.tearline.utility.task;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Objects;
import java.util.concurrent.TimeUnit;

import mil.nga.tearline.R;
import mil.nga.tearline.login.LoginPageActivity;
import mil.nga.tearline.utility.Helper;
import mil.nga.tearline.utility.Host;
import mil.nga.tearline.utility.UserAuthentication;

import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * DiffCallLeftTask uses an Async task to call the server to get the JsonObject information
 * about the current and previous revisions of the file.
 */
public class DiffCallLeftTask extends AsyncTask<Void, Void, JsonObject> {

    private final ProgressDialog progressDialog;
    private final WebView webView;
    private int currentPage;
    private final Context context;
    private final int originalRev;
    private final int articleId;
    private final ImageButton leftRevision;
    private final ImageButton rightRevision;
    private final int numRevisions;
    private final TextView dateView;
    private final String json;
    private final FloatingActionButton up;
    private final FloatingActionButton down;
    private final Activity activity;
    private final ImageButton backWeb;
    private final ImageButton forwardWeb;
    private int newRevIndex;
    private OkHttpClient client;

    /**
     * Constructor for the DiffCallLeftTask class. This class uses an AsyncTask to request the
     * diff between the current revision and the previous one.
     *
     * @param progressDialog the ProgressDialog
     * @param webView        the WebView used to display the diff
     * @param currentPage    the current page in the database showing
     * @param context        the Context
     * @param articleId      the ID of the article
     * @param leftRevision   the left page navigation button
     * @param rightRevision  the right page navigation button
     * @param reverse        a flag set by the caller; not used by this task
     * @param numRevisions   the total number of edits to the article
     * @param dateView       the TextView showing the date and times of the edits
     * @param json           the String format of the revisions array list
     * @param up             the up arrow FAB
     * @param down           the down arrow FAB
     * @param activity       the Activity
     * @param backWeb        the back navigation button of the WebView
     * @param forwardWeb     the forward navigation button of the WebView
     * @param client         the OkHttp instance to open connections
     */
    @SuppressLint("UseCompatLoadingForDrawables")
    public DiffCallLeftTask(ProgressDialog progressDialog,
                            WebView webView,
                            int currentPage,
                            Context context,
                            int articleId,
                            ImageButton leftRevision,
                            ImageButton rightRevision,
                            Boolean reverse,
                            int numRevisions,
                            TextView dateView,
                            String json,
                            FloatingActionButton up,
                            FloatingActionButton down,
                            Activity activity,
                            ImageButton backWeb,
                            ImageButton forwardWeb,
                            OkHttpClient client) {
        this.progressDialog = progressDialog;
        this.webView = webView;
        this.context = context;
        this.currentPage = currentPage;
        this.originalRev = currentPage;
        this.articleId = articleId;
        this.leftRevision = leftRevision;
        this.rightRevision = rightRevision;
        this.numRevisions = numRevisions;
        this.dateView = dateView;
        this.json = json;
        this.up = up;
        this.down = down;
        this.activity = activity;
        this.backWeb = backWeb;
        this.forwardWeb = forwardWeb;
        this.client = client;
    }

    /**
     * Starts the ProgressDialog and calculates the newRevIndex.
     */
    @Override
    protected void onPreExecute() {
        // newRevIndex is the older revision to compare against. For example, page 5 gives 4. Page
        // 1 has nothing older, so 0 marks "no more revisions" for doInBackground and
        // onPostExecute.
        progressDialog.show();

        if (currentPage != 1) {
            newRevIndex = currentPage - 1;
        } else {
            newRevIndex = 0;
        }
    }

    /**
     * Establishes connection with the server and gets the JsonObject as a result.
     *
     * @param voids the void parameters
     *
     * @return a JsonObject if successful, null otherwise
     */
    @Override
    protected JsonObject doInBackground(Void... voids) {
        // At the oldest revision no request is sent. The null result is what onPostExecute turns
        // into "No more revisions.".
        if (newRevIndex == 0) {
            return null;
        }

        // A client built here is stored in the field and passed to every task chained from this
        // one, so the timeouts apply to later requests too.
        if (client == null) {
            client = new OkHttpClient.Builder()
                    .connectTimeout(10, TimeUnit.SECONDS)
                    .writeTimeout(10, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .build();
        }

        // new_rev is the older revision and orig_rev the one being left. For example,
        // new_rev=4&orig_rev=5.
        final String url = Host.getInstance(context).getUrl() + "/api/get_revision_diff/?new_rev=" + newRevIndex
                + "&orig_rev=" + currentPage
                + "&cookie=" + UserAuthentication.getInstance(context).getCookie()
                + "&id=" + articleId;



        try {
            Request request = new Request.Builder().url(url).build();
            // A missing body makes requireNonNull throw. The catch below turns that, like any
            // network or parse failure, into a null result.
            String response = Objects.requireNonNull(client.newCall(request).execute().body()).string();

            return new JsonParser().parse(response).getAsJsonObject();
        } catch (final Exception e) {
            Log.e("DiffLeft", e.toString());
        }
        return null;
    }

    /**
     * Dismisses the ProgressDialog, then attempts to fill in the TextViews and the webView
     * with the JsonObject if it is non-null.
     *
     * @param result the JsonObject containing diff data on the previous and
     *               current revisions of the file.
     */
    @SuppressLint({"UseCompatLoadingForDrawables", "AddJavascriptInterface"})
    @Override
    protected void onPostExecute(final JsonObject result) {

        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        // Stays empty when result is null or has no "status" member, because the
        // NullPointerException is caught. The status check must therefore come before the null
        // check below.
        String errorMessage = "";
        try {
            errorMessage = result.get("status").getAsString();
        } catch (NullPointerException e) {
            Log.e("DiffCallLeftTask", e.toString());
        }

        // An expired session opens the login screen and returns before currentPage or any listener
        // changes.
        if (errorMessage.equals("error")) {
            Helper.makeToast(context, "Login has expired.");
            Intent intent = new Intent(context, LoginPageActivity.class);
            context.startActivity(intent);
            return;
        }

        // The listeners installed below read this field, so the next left or right click starts
        // from the revision now shown.
        currentPage = newRevIndex == 0 ? 1 : newRevIndex;

        if (result == null) {
            // A request that failed is not the last revision, so the button stays enabled.
            if (newRevIndex != 0) {
                Helper.makeToast(context, "Error or No internet connection");
                return;
            }
            Helper.makeToast(context, "No more revisions.");
            leftRevision.setEnabled(false);
            leftRevision.setBackground(ContextCompat.getDrawable(context, R.drawable.text_button_disabled));
            return;
        }

        // For example, "Comparing revision 5 to 4".
        final String revText = "Comparing revision " + originalRev + " to " + newRevIndex + "\n" + "View Latest Revision";
        dateView.setText(revText);

        // The page loads asynchronously and finishing is reported later on the UI thread, so the
        // client set next still receives onPageFinished for this load.
        webView.loadUrl("file:///android_asset/revision.html");
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // The diff JSON is injected only once the asset page has loaded. For any other
                // page the arrows are hidden, because prev() and next() exist only on the asset
                // page.
                if (url.endsWith("android_asset/revision.html")) {
                    up.show();
                    down.show();
                    webView.evaluateJavascript("loadDifference(" + result + ")", new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String s) {

                        }
                    });
                } else {
                    up.hide();
                    down.hide();
                }
            }
        });

        up.show();
        up.setBackgroundTintList(ColorStateList.valueOf(context.getResources().getColor(R.color.secondary)));
        up.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // evaluateJavascript hands back a JSON-encoded result, so a JS string END arrives
                // with its quotes as "\"END\"". Stepping back always makes a forward step
                // possible, so down is re-enabled first.
                webView.evaluateJavascript("prev()", new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String s) {
                        down.setEnabled(true);
                        down.setBackgroundTintList(ColorStateList.valueOf(context.getResources().getColor(R.color.secondary)));
                        if (s.equals("\"END\"")) {
                            up.setEnabled(false);
                            up.setBackgroundTintList(ColorStateList.valueOf(context.getResources().getColor(R.color.lightGrey)));
                        }
                    }
                });
            }
        });

        // The view starts at the first change, so up begins disabled and only next() can move.
        up.setEnabled(false);
        down.show();
        down.setEnabled(true);
        down.setBackgroundTintList(ColorStateList.valueOf(context.getResources().getColor(R.color.secondary)));
        down.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                webView.evaluateJavascript("next()", new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String s) {
                        up.setEnabled(true);
                        up.setBackgroundTintList(ColorStateList.valueOf(context.getResources().getColor(R.color.secondary)));
                        if (s.equals("\"END\"")) {
                            down.setEnabled(false);
                            down.setBackgroundTintList(ColorStateList.valueOf(context.getResources().getColor(R.color.lightGrey)));
                        }
                    }
                });
            }
        });

        leftRevision.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!Helper.isNetworkAvailable(context)) {
                    Helper.makeToast(context, "No internet connection.");
                } else {
                    // Chains another step backward from this task's currentPage, reusing the same
                    // views and client.
                    DiffCallLeftTask task = new DiffCallLeftTask(progressDialog,
                            webView,
                            currentPage,
                            context,
                            articleId,
                            leftRevision,
                            rightRevision,
                            false,
                            numRevisions,
                            dateView,
                            json,
                            up,
                            down,
                            activity,
                            backWeb,
                            forwardWeb,
                            client);
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        });

        rightRevision.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!Helper.isNetworkAvailable(context)) {
                    Helper.makeToast(context, "No internet connection.");
                } else {
                    // Moving forward means an older revision exists again, so the left button,
                    // possibly disabled earlier, is restored.
                    leftRevision.setBackground(ContextCompat.getDrawable(context, R.drawable.text_button_oval));
                    leftRevision.setEnabled(true);
                    DiffCallRightTask task = new DiffCallRightTask(progressDialog,
                            webView,
                            currentPage,
                            context,
                            articleId,
                            leftRevision,
                            rightRevision,
                            true,
                            numRevisions,
                            dateView,
                            json,
                            up,
                            down,
                            activity,
                            backWeb,
                            forwardWeb,
                            client);
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        });
    }
}
