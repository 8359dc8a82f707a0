/*
 * Shows one HTML graph full screen when GraphsFragment sends it. onCreate reads the active_graph
 * HTML and the graph_title from the intent extras, puts the title in the toolbar, and loads the
 * HTML into the layout's WebView with zoom enabled. The intent must carry extras, or
 * requireNonNull throws before anything is shown.
 */
package mil.nga.tearline.article.graph;

import android.content.DialogInterface;
import android.net.http.SslError;
import android.os.Bundle;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.util.Objects;

import mil.nga.tearline.R;
import mil.nga.tearline.utility.Helper;

public class ImageActiveViewActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_full_webview);

        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);

        Bundle extras = getIntent().getExtras();
        // The same key is used whether the graph was an Active one or a Table, because
        // GraphsFragment sends both under active_graph.
        String graphCode = Objects.requireNonNull(extras).getString("active_graph");
        String graphTitle = getIntent().getExtras().getString("graph_title");

        // finds a reference to the toolbar and sets up the title
        Toolbar toolbar = findViewById(R.id.toolbar_webview);
        TextView title = toolbar.findViewById(R.id.graphTitle);
        // The title goes through Helper.fromHtml, so any markup in the article's graph title is
        // rendered rather than shown as text.
        title.setText(Helper.fromHtml(graphTitle));

        WebView webView = findViewById(R.id.fullWebView);
        // A failed load shows a toast, and a certificate error opens a dialog before anything else
        // happens.
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Helper.makeToast(ImageActiveViewActivity.this, "Failed to load graph.");
            }

            @Override
            public void onReceivedSslError(WebView view, final SslErrorHandler sslErrorHandler, SslError error) {

                // create alert dialog to inform user of errors
                AlertDialog.Builder builder = new AlertDialog.Builder(ImageActiveViewActivity.this, R.style.AlertDialogCustom);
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

        // Same view settings as the inline graph: wide viewport at 100 percent initial scale, with
        // pinch zoom on and the on-screen zoom buttons hidden.
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setInitialScale(100);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);

        // The HTML string itself is the page, decoded as UTF-8, with no base URL.
        webView.loadDataWithBaseURL(null, graphCode, "text/html", "utf-8", null);
    }
}
