/*
 * Builds a vertical list of an article's graphs inside a fragment. onCreateView finds the article
 * id in the parent fragment's arguments or the host activity's intent and passes it to loadPage.
 * loadPage reads the graph JSON through ArticleData and adds a heading, then for each graph a
 * title, description, rendered graph, source line and divider, all into one LinearLayout. "Active"
 * and "Table" entries are HTML shown in a WebView by processActiveGraph, and every other type is
 * an image loaded by processImageGraph. Tapping a graph, its title or its description opens
 * ImageActiveViewActivity or ImageViewerActivity, and tapping the source opens its link in an
 * external app.
 */
package mil.nga.tearline.article.graph;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.bumptech.glide.Glide;
import com.elmargomez.typer.Typer;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Objects;

import mil.nga.tearline.R;
import mil.nga.tearline.utility.ArticleData;
import mil.nga.tearline.utility.Helper;

public class GraphsFragment extends Fragment {

    /**
     * Assigned in onCreateView and read by loadPage for colour lookups, so it is null until the
     * view has been created.
     */
    private Context context;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_graph, container, false);

        // Must be captured before loadPage runs, because every TextView colour below is resolved
        // through this field.
        context = getContext();

        // enable hardware acceleration for the window
        Objects.requireNonNull(getActivity()).getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);

        // Stays 0 when neither source supplies an id; Bundle.getInt also returns 0 when the key is
        // absent.
        int articleId = 0;

        // check to see how we were called
        if (getParentFragment() != null && getParentFragment().getArguments() != null) {
            // When the fragment is nested, the parent fragment's arguments take priority over the
            // activity's intent.
            articleId = getParentFragment().getArguments().getInt("articleId");
        }
        else if (getActivity().getIntent().getExtras() != null) {
            // Standalone case: the id falls back to the extras of the activity's launch intent.
            articleId = getActivity().getIntent().getExtras().getInt("articleId");
        }

        // build the graph page
        loadPage(articleId, view);

        return view;
    }

    /**
     * The heading label is added before the null check, so a null graph array leaves only an empty
     * heading, while an empty array shows the "no graphs" text. Each graph object needs string
     * fields graph_type, graph_title, graph_description, graph_source_title and graph_source_url,
     * plus the content field its type uses. If a field is missing, get returns null and the
     * getAsString call throws.
     */
    public void loadPage(int articleId, View view) {

        JsonArray articleGraphs = new ArticleData(getActivity()).getGraphs(articleId);

        // create a linear layout and set it inside the table
        LinearLayout table = view.findViewById(R.id.table);
        // Every per-graph view goes into this one vertical child, so the views stack in the order
        // of the JSON array.
        LinearLayout linLayout = new LinearLayout(getActivity());
        linLayout.setOrientation(LinearLayout.VERTICAL);
        table.addView(linLayout);

        TextView graphLabel = new TextView(getActivity());
        graphLabel.setGravity(Gravity.CENTER);
        graphLabel.setTextSize(20);
        graphLabel.setTextColor(ContextCompat.getColor(this.context, R.color.black));
        graphLabel.setTypeface(Typer.set(getActivity()).getFont("Roboto-Bold.ttf"));
        // A 10dp gap under the heading, converted to pixels for the current screen density.
        graphLabel.setPadding(0, 0, 0, Helper.dpToPx(10, Objects.requireNonNull(getContext())));
        linLayout.addView(graphLabel);

        // no graphs for article
        if (articleGraphs == null)
            return;

        // update title based on graphs
        if (articleGraphs.size() == 0 )
            graphLabel.setText("No Graphs for article.");
        else
            graphLabel.setText("Graphs");

        // wade through article graphs
        for (int index = 0; index < articleGraphs.size(); ++index) {

            // get next graph
            JsonObject graphObj = articleGraphs.get(index).getAsJsonObject();

            // get the type of graph we are dealing with
            String graphType = graphObj.get("graph_type").getAsString();

            // Both texts are shown through Helper.fromHtml, but the raw title string is what goes
            // into the graph_title extra for the full-screen views.
            String graphTitle = graphObj.get("graph_title").getAsString();
            String graphDescription = graphObj.get("graph_description").getAsString();
            // create graph title
            TextView titleTextView = new TextView(getActivity());
            titleTextView.setGravity(Gravity.CENTER);
            titleTextView.setTextSize(16);
            titleTextView.setTextColor(ContextCompat.getColor(this.context, R.color.black));
            titleTextView.setTypeface(Typer.set(getActivity()).getFont("Roboto-Bold.ttf"));
            titleTextView.setPadding(0, 0, 0, Helper.dpToPx(10, getContext()));
            titleTextView.setText(Helper.fromHtml(graphTitle));
            linLayout.addView(titleTextView);

            // create description
            TextView descTextView = new TextView(getActivity());
            descTextView.setText(Helper.fromHtml(graphDescription));
            descTextView.setGravity(Gravity.CENTER);
            descTextView.setTextSize(12);
            descTextView.setTextColor(ContextCompat.getColor(this.context, R.color.black));
            descTextView.setTypeface(Typer.set(getActivity()).getFont("Roboto-Light.ttf"));
            descTextView.setPadding(0, Helper.dpToPx(10, getContext()), 0, Helper.dpToPx(10, getContext()));
            linLayout.addView(descTextView);

            // Every switch branch assigns all three, and they decide which activity the title and
            // description taps open and under which extra key the content is sent.
            String articleGraphLink;
            String extraKey;
            Class<?> fullGraphViewClass;

            // check if image or table and return the image or table
            switch (graphType) {

                case "Active":
                case "Table":

                    // Active graphs keep their HTML in active_graph and tables keep theirs in
                    // graph_table. Both are rendered the same way and both are sent under the
                    // active_graph key, which is the key ImageActiveViewActivity reads.
                    if (graphType.equals("Active"))
                        articleGraphLink = graphObj.get("active_graph").getAsString();
                    else
                        articleGraphLink = graphObj.get("graph_table").getAsString();

                    processActiveGraph(articleGraphLink, linLayout, graphTitle);

                    extraKey = "active_graph";
                    fullGraphViewClass = ImageActiveViewActivity.class;
                    break;

                // images and any other graph type
                default:

                    // get the graph image URL
                    articleGraphLink = graphObj.get("graph_image").getAsJsonObject().get("url").getAsString();

                    // add image view
                    processImageGraph(articleGraphLink, linLayout, graphTitle, index);

                    // ImageViewerActivity reads the image URL back from this key.
                    extraKey = "imageURL";
                    fullGraphViewClass = ImageViewerActivity.class;
                    break;
            }

            // create copies for use in inner class
            final String extraName  = extraKey;
            final String extraImage = articleGraphLink;
            final Class<?> fullGraphViewClassTemp = fullGraphViewClass;

            // open the full screen graph view
            titleTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Sends the same content as tapping the graph itself: the URL or HTML under
                    // the branch's key, plus the raw title.
                    Intent intent = new Intent(getActivity(), fullGraphViewClassTemp);
                    intent.putExtra(extraName, extraImage);
                    intent.putExtra("graph_title", graphTitle);
                    startActivity(intent);
                }
            });

            // open the full screen graph view
            descTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), fullGraphViewClassTemp);
                    intent.putExtra(extraName, extraImage);
                    intent.putExtra("graph_title", graphTitle);
                    startActivity(intent);
                }
            });


            // Both source fields are required. createSource uses whether each is empty to choose a
            // link, plain text or nothing.
            String graphSourceTitle = graphObj.get("graph_source_title").getAsString();
            String graphSourceLink = graphObj.get("graph_source_url").getAsString();
            String graphSource = createSource(graphSourceTitle, graphSourceLink);

            // create source
            TextView sourceTextView = new TextView(getActivity());
            // For title T and url U this shows "Source: " followed by T linked to U. With both
            // fields empty the view is blank but is still added and still clickable.
            sourceTextView.setText(Helper.fromHtml(graphSource));
            sourceTextView.setGravity(Gravity.CENTER);
            sourceTextView.setTextSize(12);
            sourceTextView.setTextColor(ContextCompat.getColor(this.context, R.color.black));
            sourceTextView.setTypeface(Typer.set(getActivity()).getFont("Roboto-Light.ttf"));
            sourceTextView.setPadding(0, Helper.dpToPx(10, getContext()), 0, Helper.dpToPx(10, getContext()));

            // create a copy for use in the inner class
            final String finalGraphSourceLink = graphSourceLink;

            sourceTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Opens the raw source URL rather than the formatted label. launchUrlExternal
                    // does nothing if no installed app can handle it.
                    launchUrlExternal(finalGraphSourceLink);
                }
            });

            linLayout.addView(sourceTextView);

            // add divider between graphs
            if (index != articleGraphs.size() - 1) {
                TextView divider = new TextView(getActivity());
                linLayout.addView(divider);
                // The empty TextView shows only this drawable, which gives a separator line
                // between graphs.
                divider.setBackgroundResource(R.drawable.comment_divider);
            }
        }
    }

    /**
     * Shows an HTML graph snippet inline in a WebView two fifths of the screen high. Any tap on it
     * opens ImageActiveViewActivity full screen with the same HTML and title. A load failure shows
     * a toast, and a certificate error shows a dialog.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void processActiveGraph(String codeContent, LinearLayout linLayout, String graph_title) {

        WebView webView = new WebView(getActivity());

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Helper.makeToast(getActivity(), "Failed to load graph.");
            }

            @Override
            public void onReceivedSslError(WebView view, final SslErrorHandler sslErrorHandler, SslError error) {

                // create alert dialog to inform user of errors
                AlertDialog.Builder builder = new AlertDialog.Builder(Objects.requireNonNull(getActivity()), R.style.AlertDialogCustom);
                builder.setMessage(R.string.invalid_certificate);

                // both options cancel the load, since the certificate is not trusted
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        sslErrorHandler.cancel();
                    }
                });

                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        sslErrorHandler.cancel();
                    }
                });

                // display certificate error alert dialog
                AlertDialog alertDialog = builder.create();
                alertDialog.show();
            }
        });

        webView.setWebChromeClient(new WebChromeClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setUseWideViewPort(true);
        // With the wide viewport, an initial scale of 100 starts the content at 100 percent. Pinch
        // zoom is enabled but the on-screen zoom buttons are hidden.
        webView.setInitialScale(100);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        webView.getSettings().setPluginState(WebSettings.PluginState.ON_DEMAND);

        linLayout.addView(webView);

        // The snippet is passed as the page itself rather than fetched, decoded as UTF-8 HTML with
        // no base URL.
        webView.loadDataWithBaseURL(null, codeContent, "text/html", "utf-8", null);

        LinearLayout.LayoutParams webViewParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        webViewParams.gravity = Gravity.CENTER;

        DisplayMetrics displayMetrics = new DisplayMetrics();
        Objects.requireNonNull(getActivity()).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // With heightPixels 2000 the WebView gets 2000*2/5 = 800 px. Integer division truncates,
        // so 1999 gives 799.
        int height = displayMetrics.heightPixels;

        // set the height to 2/5 of the screen
        webViewParams.height = (height * 2)/5;
        webView.setLayoutParams(webViewParams);

        // on touch listener
        webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {

                // Only ACTION_UP starts the activity, so one tap opens it once. Returning true
                // consumes every touch event, so the WebView's own touch handling never receives
                // them.
                if (motionEvent.getAction() == MotionEvent.ACTION_UP) {

                    Intent intent = new Intent(getActivity(), ImageActiveViewActivity.class);

                    // start zoom intent
                    intent.putExtra("active_graph", codeContent);
                    intent.putExtra("graph_title", graph_title);
                    startActivity(intent);
                }
                return true;
            }
        });
    }

    // add an image view
    private void processImageGraph(String imageURL, LinearLayout linLayout, String graphTitle, int id) {

        // The graph's position in the list becomes this view's id.
        ImageView imageView = new ImageView(getActivity());
        imageView.setId(id);

        LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        imageParams.gravity = Gravity.CENTER;
        // The 30 is raw pixels, not dp, so the visible gap under the image changes with screen
        // density.
        imageParams.setMargins(0, 0, 0, 30);
        imageView.setLayoutParams(imageParams);
        imageView.setBackgroundColor(Color.TRANSPARENT);

        // create a copy for the inner class
        final String iUrl=imageURL;

        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent intent = new Intent(getActivity(), ImageViewerActivity.class);
                intent.putExtra("imageURL", iUrl);
                intent.putExtra("graph_title", graphTitle);
                startActivity(intent);
            }
        });

        linLayout.addView(imageView);
        // The view is added first and filled in later, because Glide loads the image
        // asynchronously and ties the request to the activity's lifecycle.
        Glide.with(getActivity()).load(imageURL).into(imageView);
    }

    /**
     * Builds the HTML for the source line. With both parts present, the title becomes a link to
     * the url, e.g. title "Report" and url "u" give "Source: <a href='u'>Report</a>". With only
     * one part, that part follows "Source: " on its own. With neither, it returns an empty string,
     * which leaves the source view blank.
     */
    private String createSource(String title, String url){
        String sourceWithLabel;

        if (!title.isEmpty()&&!url.isEmpty()){
            url = "<a href='" + url + "'>" + title + "</a>";
            sourceWithLabel = "Source: " + url;
        } else if (!title.isEmpty()){
            sourceWithLabel = "Source: " + title;
        } else if (!url.isEmpty()){
            sourceWithLabel = "Source: " + url;
        } else {
            sourceWithLabel = "";
        }
        return sourceWithLabel;
    }

    /***
     *
     * @param url Full path to webpage (e.g., "http://www.example.com/data/report.xlsx")
     */
    protected void launchUrlExternal(String url) {

        // resolveActivity returns null when no installed app handles the view intent, and in that
        // case the tap is ignored.
        Uri webpage = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, webpage);

        if (intent.resolveActivity(Objects.requireNonNull(getActivity()).getPackageManager()) != null) {
            startActivity(intent);
        }
    }
}
