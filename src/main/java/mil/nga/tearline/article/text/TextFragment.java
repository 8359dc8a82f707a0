/*
 * Shows an article's latest revision in a WebView that loads the bundled revision.html page and,
 * once that page finishes, sends it the host stylesheet URL and the revision JSON through
 * JavaScript. onCreate resolves the article ID, onCreateView builds the WebView and its
 * back/forward buttons, and loadPage wires the revision buttons and the date label. The left
 * button starts a DiffCallLeftTask, which receives the WebView, the buttons, the date label and
 * the host activity's up/down buttons; tapping the date label returns to the latest revision. The
 * isDifferenceShown flag is shared by the click handlers, the page callbacks and onResume, and
 * decides whether the up/down buttons are shown.
 */
package mil.nga.tearline.article.text;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.elmargomez.typer.Typer;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.text.DateFormatSymbols;
import java.util.Objects;

import mil.nga.tearline.R;
import mil.nga.tearline.utility.ArticleData;
import mil.nga.tearline.utility.Helper;
import mil.nga.tearline.utility.Host;
import mil.nga.tearline.utility.task.DiffCallLeftTask;

public class TextFragment extends Fragment
{
    /**
     * Set once in onCreate and read by loadPage and by every DiffCallLeftTask it starts.
     */
    private int articleId;
    private FloatingActionButton up;
    private FloatingActionButton down;
    private TextView dateView;
    /**
     * Revision count from ArticleData; 0 or 1 leaves the left button disabled because there is no
     * older revision to compare.
     */
    private int numRevisions;
    /**
     * Starts equal to numRevisions, meaning the latest revision, and is passed to each
     * DiffCallLeftTask by value, so changes the task makes are not seen here.
     */
    private int currentPage;
    /**
     * Latest revision as JSON text, kept so the date-label handler can reparse it and restore the
     * latest view.
     */
    private String json;
    private WebView webView;
    private Context context;
    private ImageButton forwardWeb;
    private ImageButton backWeb;
    private ImageButton rightRevision;
    private ImageButton leftRevision;
    private ProgressDialog progressDialog;
    /**
     * True while a revision comparison is on screen; onResume and the page-finished callbacks show
     * the up/down buttons only when it is set.
     */
    private boolean isDifferenceShown = false;
    /**
     * Passed by value to each task; the date-label handler resets it to false before it starts a
     * new comparison.
     */
    private boolean directionChange = false;

    // Android Lifecycle Methods

    /* Initial fragment creation. */
    /** {@inheritDoc} */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // When nested in a parent fragment, the ID comes from the parent's arguments; otherwise it
        // comes from the host activity's intent extras, and a missing activity or missing extras
        // throws NullPointerException.
        if(getParentFragment() != null)
            articleId = getParentFragment().getArguments().getInt("articleId");
        else
        {
            Bundle extras = Objects.requireNonNull(getActivity()).getIntent().getExtras();
            Objects.requireNonNull(extras);
            articleId = extras.getInt("articleId");
        }
    }

    /*
     * Called when this fragment's view is about to be created.
     * */
    /** {@inheritDoc} */
    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        //Sets that if the difference page is being shown, to false since a new page is being created.
        isDifferenceShown = false;

        // Create progress dialog
        progressDialog = new ProgressDialog(getActivity(), R.style.MyTheme_ProgressDialog);
        progressDialog.setMessage("Loading...");
        // Not cancelable, so the user cannot dismiss it while a DiffCallLeftTask that was given it
        // is running.
        progressDialog.setCancelable(false);

        // Inflating fragment layout
        View view = inflater.inflate(R.layout.fragment_text, container, false);

        // Kept in a field because the click handlers and page callbacks below use it for
        // drawables, toasts and resources.
        context = getContext();

        // The up and down buttons are looked up in the host activity's layout, not in this
        // fragment's view, so the activity is expected to contain them.
        up = Objects.requireNonNull(getActivity()).findViewById(R.id.up);
        down = getActivity().findViewById(R.id.down);
        backWeb = view.findViewById(R.id.backWeb);
        forwardWeb = view.findViewById(R.id.forwardWeb);
        leftRevision = view.findViewById(R.id.leftButton);
        rightRevision = view.findViewById(R.id.rightButton);

        // Enabling JavaScript, scaling and manipulating pages, domStorage, removing scrollbar
        webView = view.findViewById(R.id.webview);

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setAllowFileAccessFromFileURLs(false);
        webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new WebChromeClient());
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);

        // Handle back and forward button presses on web view
        backWeb.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                // Back and forward move through pages opened from links inside the WebView; a
                // toast explains when there is no history in that direction.
                if(webView.canGoBack())
                    webView.goBack();
                else
                    Helper.makeToast(getActivity(), "No previous pages.");
            }
        });

        forwardWeb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(webView.canGoForward())
                    webView.goForward();
                else
                    Helper.makeToast(getActivity(), "No further pages.");
            }
        });

        // Load the current page
        loadPage(articleId, view);

        return view;
    }

    @Override
    public void onResume(){
        super.onResume();

        if(isDifferenceShown){
            up.show();
            down.show();
        }
    }

    /**
     * Load view and all UI elements for the specified article.
     *
     * @param articleId The ID of the article.
     * @param view The root view.
     */
    public void loadPage(final int articleId, View view){
        // Set up left button
        ArticleData articleData = new ArticleData(getActivity());
        numRevisions = articleData.getNumRevisions(articleId);
        // A freshly loaded page always shows the newest revision.
        currentPage = numRevisions;
        leftRevision = view.findViewById(R.id.leftButton);
        if(numRevisions == 0 || numRevisions == 1){
            leftRevision.setEnabled(false);
            leftRevision.setBackground(ContextCompat.getDrawable(context, R.drawable.text_button_disabled));
        }
        leftRevision.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(!Helper.isNetworkAvailable(context)){
                    Helper.makeToast(context, "No internet connection.");
                    return;
                }

                isDifferenceShown = true;
                rightRevision.setEnabled(true);
                rightRevision.setBackground(ContextCompat.getDrawable(context, R.drawable.text_button_oval));
                DiffCallLeftTask diffCallLeftTask = new DiffCallLeftTask(progressDialog, webView, currentPage, context,
                        articleId, leftRevision, rightRevision, directionChange, numRevisions, dateView, json, up, down, getActivity(),
                        backWeb, forwardWeb, null);
                // THREAD_POOL_EXECUTOR lets the task run at the same time as other AsyncTasks
                // instead of waiting behind them on the default serial executor.
                diffCallLeftTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });

        // Set up right button
        rightRevision = view.findViewById(R.id.rightButton);
        // Right stays disabled until a comparison is opened, since nothing is newer than the
        // latest revision.
        rightRevision.setEnabled(false);
        rightRevision.setBackground(ContextCompat.getDrawable(context, R.drawable.text_button_disabled));

        // Set up date view
        dateView = view.findViewById(R.id.dateView);
        Typeface font_italic_roboto = Typer.set(getActivity()).getFont("Roboto-LightItalic.ttf");
        dateView.setTypeface(font_italic_roboto);
        JsonObject latestRevision = articleData.getLatestRevision(articleId);
        // A JSON null or empty post_content is replaced by a placeholder that holds only
        // post_content, so getDate finds no post_date, throws inside its try and yields an empty
        // date.
        if (!hasPostContent(latestRevision)) {
            latestRevision = getEmptyPostContentText();
        }
        json = latestRevision.toString();
        String date = getDate(latestRevision);
        String revisedDate = getResources().getString(R.string.revised_on, date);
        dateView.setText(revisedDate);
        // Tapping the date label returns to the latest revision: it hides the up/down buttons,
        // clears the comparison flag, reinstalls the left handler and resets both revision
        // buttons.
        dateView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                up.hide();
                down.hide();

                isDifferenceShown = false;
                leftRevision.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if(!Helper.isNetworkAvailable(context)){
                            Helper.makeToast(context, "No internet connection.");
                            return;
                        }

                        isDifferenceShown = true;
                        directionChange = false;
                        rightRevision.setEnabled(true);
                        rightRevision.setBackground(ContextCompat.getDrawable(context, R.drawable.text_button_oval));
                        DiffCallLeftTask diffCallLeftTask = new DiffCallLeftTask(progressDialog, webView, currentPage, context,
                                articleId, leftRevision, rightRevision, directionChange, numRevisions, dateView, json, up, down,
                                getActivity(), backWeb, forwardWeb, null);
                        diffCallLeftTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                });
                rightRevision.setEnabled(false);
                rightRevision.setBackground(ContextCompat.getDrawable(context, R.drawable.text_button_disabled));
                // Re-enabled only with more than one revision, which matches the initial check
                // that disables it for 0 or 1.
                if(numRevisions > 1){
                    leftRevision.setEnabled(true);
                    leftRevision.setBackground(ContextCompat.getDrawable(context, R.drawable.text_button_oval));
                }

                try {
                    JsonParser parser = new JsonParser();
                    // Reparsed from the saved text and declared final so the anonymous client
                    // below can capture it.
                    final JsonObject latestRevision = parser.parse(json).getAsJsonObject();
                    String date = getDate(latestRevision);
                    String revisedDate = context.getResources().getString(R.string.revised_on, date);
                    dateView.setText(revisedDate);

                    webView.loadUrl("file:///android_asset/revision.html");
                    // The new client is installed in the same UI-thread step as loadUrl, so it
                    // handles this load's onPageFinished.
                    webView.setWebViewClient(new WebViewClient() {
                        @Override
                        public void onPageFinished(WebView view, String url) {
                            super.onPageFinished(view, url);
                            if (url.endsWith("android_asset/revision.html")) {
                                if (isDifferenceShown) {
                                    up.show();
                                    down.show();
                                }

                                // JsonObject.toString gives JSON text, which is a valid JavaScript
                                // object literal, so loadLatest receives the revision as an
                                // object.
                                webView.evaluateJavascript("loadLatest(" + latestRevision + ")", new ValueCallback<String>() {
                                    @Override
                                    public void onReceiveValue(String value) {
                                    }
                                });
                            } else {
                                up.hide();
                                down.hide();
                            }
                        }
                    });
                }
                catch(Exception e)
                {
                    Log.e("TextFragment", e.toString());
                }
            }
        });

        // Load read page
        webView.loadUrl("file:///android_asset/revision.html");

        // Copied into a final local because latestRevision may be reassigned above, and anonymous
        // classes can capture only effectively final variables.
        final JsonObject finalLatestRevision = latestRevision;
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                if (url.endsWith("android_asset/revision.html")) {
                    if (isDifferenceShown) {
                        up.show();
                        down.show();
                    }
                    String appUrl = Host.getInstance(getActivity()).getUrl();
                    // The host URL is wrapped in single quotes so that it reaches loadStylesheet
                    // as a JavaScript string; this call is issued before loadLatest.
                    webView.evaluateJavascript("loadStylesheet('"+appUrl+"')", new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String value) {
                        }
                    });
                    webView.evaluateJavascript("loadLatest(" + finalLatestRevision + ")", new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String value) {
                        }
                    });
                }
                else
                {
                    // Any other URL, reached through a link in the page, hides the up/down
                    // buttons, because revision navigation only applies to revision.html.
                    up.hide();
                    down.hide();
                }

                // Runs after every finished page, including pages opened from links.
                view.scrollTo(0, 1);
            }
        });
    }

    /**
     * Retrieve the date from the given JSON object.
     *
     * @param json The JSON object.
     * @return The date.
     */
    private String getDate(JsonObject json){
        // Returned unchanged when post_date is empty or when anything below throws.
        String date = "";

        try{
            String dateTime = json.get("post_date").getAsString();
            if(!dateTime.equals(""))
            {
                // The fixed positions assume a yyyy-MM-dd prefix: 2019-03-06 gives year 2019,
                // month 3 and day 06.
                String year = dateTime.substring(0,4);

                final int month = Integer.parseInt(dateTime.substring(5, 7));

                String day = dateTime.substring(8, 10);
                // Subtracting 10 is negative only for days 01 to 09; for example, 06 gives -4, so
                // the leading zero is dropped and the day becomes 6.
                final int firstNumber = Integer.parseInt(day) - 10;

                // For 02 changes to 2, this is for when day string has 0's in front of them ex:(06, 08)
                if(firstNumber < 0) day = day.substring(1);

                // Month 3 indexes getMonths()[2], so the example yields March 6, 2019 in an
                // English locale.
                date = new DateFormatSymbols().getMonths()[month - 1] + " " + day + ", " + year;
            }
        }
        catch(Exception e)
        {
            Log.e("TextFragment", "getDate: " + e.toString());
        }
        return date;
    }

    /**
     * Determine if the given JSON object has post content.
     *
     * @param json The JSON object.
     * @return True if the JSON object has post content, false otherwise.
     */
    private boolean hasPostContent(JsonObject json){
        // Both a JSON null and an empty string count as no content.
        JsonElement postContent = json.get("post_content");
        return !postContent.isJsonNull() && !postContent.getAsString().equals("");
    }

    /**
     * Create a JSON object with no post content.
     *
     * @return The created JSON object.
     */
    private JsonObject getEmptyPostContentText(){
        JsonParser parser = new JsonParser();
        // Placeholder revision whose HTML shows No Content. in an enlarged paragraph; it carries
        // no post_date.
        String emptyPostContentJsonString = "{\"post_content\": \"<html><body><style type=\\\"text/css\\\">p{font-size:175%; line-height:normal;}</style><p>No Content.</p></body></html>\" }";
        return parser.parse(emptyPostContentJsonString).getAsJsonObject();
    }
}
