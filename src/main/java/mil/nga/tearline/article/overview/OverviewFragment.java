/*
 * Shows an article's overview in a WebView by loading a bundled HTML asset chosen by the article
 * type and then calling that page's JavaScript functions to fill it in. loadPage reads the article
 * id, type and custom fields through ArticleData and stores them in fields that every argument
 * builder reads, so it must run after onCreateView has set up the views. The builders turn the
 * title, authors, reviewers, dates, type-specific text, looking-for questions and data sources
 * into quoted JavaScript arguments. Each value is either URL-encoded or escaped so it fits inside
 * single quotes. Once the asset finishes loading, the page functions are called with those
 * arguments, and a share button sends the article URL as plain text.
 */
package mil.nga.tearline.article.overview;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import mil.nga.tearline.R;
import mil.nga.tearline.utility.ArticleData;
import mil.nga.tearline.utility.Host;
import mil.nga.tearline.utility.UserAuthentication;

public class OverviewFragment extends Fragment {

    /**
     * Set by loadPage from the parent fragment's arguments or from the activity intent; every
     * ArticleData lookup is keyed by it.
     */
    private int articleId;
    private View rootView;
    private WebView webView;
    /**
     * Custom field map of the article, filled by loadPage. Most values are read as a JSON array
     * whose first element is used; revision_description is the exception.
     */
    private JsonObject customFields;
    private ArticleData articleData;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * JavaScript must be on because the page is filled only through evaluateJavascript calls on
     * functions defined in the asset.
     */
    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_overview, container, false);

        webView = rootView.findViewById(R.id.webview);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setAllowFileAccessFromFileURLs(false);
        webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        // Placeholder client; addWebViewContent replaces it with the one that fills the page and
        // hands links off.
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new WebChromeClient());
        // Pinch zoom stays available while the on-screen zoom buttons are hidden.
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

        // Runs only after webView and rootView are assigned, since loadPage ends up using both.
        loadPage();
        return rootView;
    }

    /**
     * Order matters: articleId must be set before type and customFields are read, and customFields
     * must be set before getInfoArguments and the getters called from setupArticle use it.
     */
    public void loadPage() {
        articleData = new ArticleData(getActivity());

        // Inside another fragment, the id comes from that fragment's arguments; otherwise it comes
        // from the activity's launch intent extras.
        if (getParentFragment() != null) {
            articleId = getParentFragment().getArguments().getInt("articleId");
        } else {
            Objects.requireNonNull(getActivity());
            Bundle extras = getActivity().getIntent().getExtras();
            articleId = extras.getInt("articleId");
        }
        String type = articleData.getType(articleId);
        customFields = articleData.getCustomFields(articleId);
        String infoArguments = getInfoArguments(type);
        setupArticle(type, infoArguments);
    }

    private void setupArticle(String type, String infoArguments) {
        ArrayList<DataItem> dataSources = getDataSources();
        ArrayList<String> lookingQuestions = getLookingQuestions();
        addWebViewContent(type, infoArguments, dataSources, lookingQuestions);
        addShareButton();
    }

    /**
     * loadUrl returns before the page has loaded, so the client installed right after it still
     * receives onPageFinished. That callback is where all content is pushed, because the page
     * functions exist only once the asset has loaded.
     */
    private void addWebViewContent(final String type, final String infoArguments, final ArrayList<DataItem> dataSources,
                                  final ArrayList<String> lookingQuestions) {
        String fileName = "overview_public.html";
        // Unknown types fall back to overview_public.html, matching the setInfoPublic fallback
        // below.
        switch (type) {
            case "post":
                fileName = "overview_post.html";
                break;
            case "detail_page":
                fileName = "overview_detail.html";
                break;
            case "public_release_page":
                fileName = "overview_public.html";
                break;
        }
        webView.loadUrl("file:///android_asset/" + fileName);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {

                // Load stylesheet with link to the app host
                String appUrl = Host.getInstance(getActivity()).getUrl();
                // Each evaluateJavascript result is ignored. Calls are issued in this order:
                // stylesheet, info, questions, then data sources.
                webView.evaluateJavascript("loadStylesheet('" + appUrl + "')", new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String s) {
                        //ignore return
                    }
                });

                // Load page info
                String infoMethod = "setInfoPublic";
                switch (type) {
                    case "post":
                        infoMethod = "setInfoPost";
                        break;
                    case "detail_page":
                        infoMethod = "setInfoVanilla";
                        break;
                    case "public_release_page":
                        infoMethod = "setInfoPublic";
                        break;
                }
                // infoArguments is already a comma-separated list of quoted literals. For a post
                // it holds ten arguments: 'title','authors','reviewers','revision','Updated:
                // ...','tearline id','primary','secondary','activity','looking'.
                String infoMethodCall = infoMethod + "(" + infoArguments + ")";
                webView.evaluateJavascript(infoMethodCall, new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String s) {
                        //ignore return
                    }
                });

                // Load any "looking for" questions
                if(type.equals("post") || type.equals("public_release_page")) {
                    if (lookingQuestions.size() == 0) {
                        webView.evaluateJavascript("setNoQuestions()", new ValueCallback<String>() {
                            @Override
                            public void onReceiveValue(String s) {
                                //ignore return
                            }
                        });
                    } else {
                        for (int i = 0; i < lookingQuestions.size(); i++) {
                            // Questions were URL-encoded in getLookingQuestions, which turns
                            // quotes and backslashes into %XX, so wrapping them in single quotes
                            // is enough here.
                            String question = "'" + lookingQuestions.get(i) + "'";
                            webView.evaluateJavascript("setQuestion(" + question + ")", new ValueCallback<String>() {
                                @Override
                                public void onReceiveValue(String s) {
                                    //ignore return
                                }
                            });
                        }
                    }
                }

                // Load any data sources
                webView.evaluateJavascript("removeDataSources()", new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String s) {
                        //ignore return
                    }
                });
                if (dataSources.size() == 0) {
                    webView.evaluateJavascript("setNoDataSources()", new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String s) {
                            //ignore return
                        }
                    });
                } else {
                    for (int i = 0; i < dataSources.size(); i++) {
                        DataItem data = dataSources.get(i);
                        // Title and URL arrive URL-encoded from getDataSources. Only the type is
                        // raw, so it alone goes through escapeJsString before all three sit in
                        // single quotes.
                        String dataArguments = "'" + data.getDataUrl() + "','" + data.getDataTitle() + "','" + escapeJsString(data.getDataType()) + "'";
                        String js = "setDataSource(" + dataArguments + ")";
                        webView.evaluateJavascript(js, new ValueCallback<String>() {
                            @Override
                            public void onReceiveValue(String s) {
                                //ignore return
                            }
                        });
                    }
                }

            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                boolean shouldOverride = false;

                // Any non-null URL is handed to an ACTION_VIEW intent for another app to open.
                // Returning true stops the WebView from loading it itself.
                if (url != null) {
                    view.getContext().startActivity(
                            new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    shouldOverride = true;
                }

                return shouldOverride;
            }
        }
        );
    }

    /**
     * Needs rootView and articleId to be set. The article URL is read once here and captured by
     * the click listener.
     */
    private void addShareButton(){
        Button shareButton = rootView.findViewById(R.id.shareButton);
        shareButton.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_share), null, null, null);
        // Padding is in pixels, between the share icon and the button label.
        shareButton.setCompoundDrawablePadding(10);
        final String articleUrl = articleData.getUrl(articleId);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                String shareString = "Shareable Link: " + articleUrl;
                intent.putExtra(Intent.EXTRA_TEXT, shareString);
                // The chooser lists the apps that accept a plain-text send, and the user picks
                // one.
                startActivity(Intent.createChooser(intent, "Share via"));
            }
        });
    }

    /**
     * The base arguments end inside an open quote after the tearline id. Each branch must continue
     * with ',' or close with ' so the list stays balanced. Unknown types only close the quote,
     * giving six arguments; detail pages give seven, and post and public pages give ten.
     */
    private String getInfoArguments(String type) {
        String infoArguments = getBaseInfoArguments();
        switch (type) {
            case "post":
                infoArguments += getPostInfoArguments();
                break;
            case "detail_page":
                infoArguments += getDetailInfoArguments();
                break;
            case "public_release_page":
                infoArguments += getPublicInfoArguments();
                break;
            default:
                infoArguments += "'";
                break;
        }

        return infoArguments;
    }

    /**
     * Returns six quoted arguments, with the last quote left open for getInfoArguments to close.
     */
    private String getBaseInfoArguments() {
        String revisionDescription = getRevisionDescription();
        String updatedDate = getUpdatedDate();
        String authors = getAuthors();
        String reviewers = getReviewers();
        String title = articleData.getTitle(articleId);
        try {
            // URLEncoder output contains only letters, digits, . - * _ + and %XX, so these values
            // need no JavaScript escaping; author and reviewer anchor tags are encoded along with
            // the names. UTF-8 is a charset every Java platform must support, so the catch exists
            // only for the checked signature.
            title = URLEncoder.encode(title, "utf-8");
            authors = URLEncoder.encode(authors, "utf-8");
            reviewers = URLEncoder.encode(reviewers, "utf-8");
        } catch (UnsupportedEncodingException e) {
            Log.e("OverviewFragment", e.toString());
        }

        // Revision, date and tearline id are plain text, so they get escapeJsString instead of URL
        // encoding.
        return "'" + title + "','" + authors + "','" + reviewers + "','" + escapeJsString(revisionDescription) + "','"
                + escapeJsString(updatedDate) + "','" + escapeJsString(getTearlineIdArgument());
    }

    /**
     * Escapes the characters that would end or break a quoted JavaScript string literal:
     * backslash, both quote kinds, CR, LF and the U+2028/U+2029 separators. For example, O'Brien
     * becomes O\'Brien, and a newline becomes the two characters \n. Value must be non-null.
     */
    private static String escapeJsString(String value) {
        StringBuilder sb = new StringBuilder(value.length());
        for (char c : value.toCharArray()) {
            switch (c) {
                // The backslash is doubled so an existing backslash is not read as escaping the
                // character after it.
                case '\\': sb.append("\\\\"); break;
                case '\'': sb.append("\\'"); break;
                case '"': sb.append("\\\""); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\u2028': sb.append("\\u2028"); break;
                case '\u2029': sb.append("\\u2029"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * All four fields must exist as non-empty arrays. The result is four quoted arguments starting
     * with ',' to close the open base quote.
     */
    private String getPostInfoArguments() {
        String overviewPrimary = customFields.get("overview_primary").getAsJsonArray().get(0).getAsString();
        String overviewSecondary = customFields.get("overview_secondary").getAsJsonArray().get(0).getAsString();
        String activityBackground = customFields.get("activity_intro").getAsJsonArray().get(0).getAsString();
        String looking = customFields.get("looking_overview").getAsJsonArray().get(0).getAsString();
        try {
            overviewPrimary = URLEncoder.encode(overviewPrimary, "utf-8");
            overviewSecondary = URLEncoder.encode(overviewSecondary, "utf-8");
            activityBackground = URLEncoder.encode(activityBackground, "utf-8");
            looking = URLEncoder.encode(looking, "utf-8");
        } catch (UnsupportedEncodingException e) {
            Log.e("OverviewFragment", e.toString());
        }
        return "','" + overviewPrimary + "','" + overviewSecondary + "','" + activityBackground + "','" + looking + "'";
    }


    /**
     * summary_overview is optional; when it is absent an empty argument is still passed, so detail
     * pages keep seven arguments.
     */
    private String getDetailInfoArguments() {
        String summaryOverview = "";
        if (customFields.get("summary_overview") != null) {
            summaryOverview = customFields.get("summary_overview").getAsJsonArray().get(0).getAsString();
            try {
                summaryOverview = URLEncoder.encode(summaryOverview, "utf-8");
            } catch (UnsupportedEncodingException e) {
                Log.e("OverviewFragment", e.toString());
            }
        }
        return "','" + summaryOverview + "'";
    }

    /**
     * Same fields, encoding and output shape as getPostInfoArguments.
     */
    private String getPublicInfoArguments() {
        String overviewPrimary = customFields.get("overview_primary").getAsJsonArray().get(0).getAsString();
        String overviewSecondary = customFields.get("overview_secondary").getAsJsonArray().get(0).getAsString();
        String activityBackground = customFields.get("activity_intro").getAsJsonArray().get(0).getAsString();
        String looking = customFields.get("looking_overview").getAsJsonArray().get(0).getAsString();
        try {
            overviewPrimary = URLEncoder.encode(overviewPrimary, "utf-8");
            overviewSecondary = URLEncoder.encode(overviewSecondary, "utf-8");
            activityBackground = URLEncoder.encode(activityBackground, "utf-8");
            looking = URLEncoder.encode(looking, "utf-8");
        } catch (UnsupportedEncodingException e) {
            Log.e("OverviewFragment", e.toString());
        }

        return "','" + overviewPrimary + "','" + overviewSecondary + "','" + activityBackground + "','" + looking + "'";
    }


    /**
     * Read with getAsString directly rather than through getAsJsonArray; Gson accepts that for a
     * primitive or a one-element array. A missing key gives an empty string.
     */
    private String getRevisionDescription() {
        String revisionDescription = "";
        if (customFields.get("revision_description") != null) {
            revisionDescription = customFields.get("revision_description").getAsString();
        }
        return revisionDescription;
    }

    /**
     * Expects the modified value to start with YYYY-MM-DD, with separators at positions 4 and 7
     * skipped. For example, month "03" parses to 3 and index 2 of getMonths() gives the third
     * month; the day keeps its leading zero, so the result reads "Updated: <month> 07, YYYY".
     */
    private String getUpdatedDate() {
        String modifiedCombined = articleData.getModified(articleId);
        String modifiedYear = modifiedCombined.substring(0, 4);
        String modifiedMonthStr = modifiedCombined.substring(5, 7);
        int modifiedMonthInt = Integer.parseInt(modifiedMonthStr);
        String modifiedDay = modifiedCombined.substring(8, 10);

        // Uses default-locale symbols, so month names follow the device language.
        DateFormatSymbols dfs = new DateFormatSymbols();
        String[] months = dfs.getMonths();
        String modifiedMonthName = months[modifiedMonthInt - 1];

        String updatedDate = modifiedMonthName + " " + modifiedDay + ", " + modifiedYear;
        return "Updated: " + updatedDate;
    }

    /**
     * The id is shown only when the user has a non-empty authentication cookie, and tearline_id
     * must then exist. Otherwise an empty argument keeps the position in the list.
     */
    private String getTearlineIdArgument() {
        Objects.requireNonNull(getActivity());
        String cookie = UserAuthentication.getInstance(getActivity().getApplicationContext()).getCookie();
        if (!cookie.isEmpty()) {
            return "TEARLINE ID: " + customFields.get("tearline_id").getAsJsonArray().get(0).getAsString();
        } else {
            return "";
        }
    }

    /**
     * Joins names with ", " and puts " and " before the last one: three authors give "A, B and C",
     * two give "A and B". A name whose url is non-empty becomes an anchor tag. The prefix is
     * "Authors: " for more than one author and "Author: " for one or none.
     */
    private String getAuthors() {
        StringBuilder authorTextBuilder = new StringBuilder();

        JsonArray authors = articleData.getAuthors(articleId);

        for (int i = 0; i < authors.size(); i++) {
            JsonObject author = authors.get(i).getAsJsonObject();
            String authorUrl = author.get("url").getAsString();
            String authorName = author.get("name").getAsString();

            if (!authorUrl.equals("")) {
                authorName = "<a href='" + authorUrl + "'>" + authorName + "</a>";
            }

            if (i == 0) {
                authorTextBuilder.append(authorName);
            } else if (i == authors.size() - 1) {
                authorTextBuilder.append(" and ");
                authorTextBuilder.append(authorName);
            } else {
                authorTextBuilder.append(", ");
                authorTextBuilder.append(authorName);
            }
        }
        if (authors.size() > 1) {
            authorTextBuilder.insert(0, "Authors: ");
        } else {
            authorTextBuilder.insert(0, "Author: ");
        }

        return authorTextBuilder.toString();
    }

    /**
     * Same joining and linking as getAuthors, but the prefix, with its two spaces, is used for any
     * count, including zero.
     */
    private String getReviewers() {
        StringBuilder reviewerTextBuilder = new StringBuilder();
        JsonArray reviewers = articleData.getReviewers(articleId);
        for (int r = 0; r < reviewers.size(); r++) {
            JsonObject articleReviewer = reviewers.get(r).getAsJsonObject();
            String reviewerUrl = articleReviewer.get("url").getAsString();
            String reviewerName = articleReviewer.get("name").getAsString();

            if (!reviewerUrl.equals("")) {
                reviewerName = "<a href='" + reviewerUrl + "'>" + reviewerName + "</a>";
            }

            if (r == 0) {
                reviewerTextBuilder.append(reviewerName);
            } else if (r == reviewers.size() - 1) {
                reviewerTextBuilder.append(" and ");
                reviewerTextBuilder.append(reviewerName);
            } else {
                reviewerTextBuilder.append(", ");
                reviewerTextBuilder.append(reviewerName);
            }
        }
        reviewerTextBuilder.insert(0, "Methodologies Reviewed by  ");
        return reviewerTextBuilder.toString();
    }

    /**
     * Counts the name keys, then reads indices 0 to count-1, so the indices must run from 0
     * without gaps. Each index also needs data_url and data_type entries.
     */
    private ArrayList<DataItem> getDataSources() {
        ArrayList<DataItem> dataSources = new ArrayList<>();

        String match = "data_sources_\\d+_data_source_name";
        int totalSources = getTotalMatches(match);

        for (int source = 0; source < totalSources; source++) {

            String dataCombined = "data_sources_" + source + "_";
            String dataSource = customFields.get(dataCombined + "data_source_name").getAsJsonArray().get(0).getAsString();
            String dataUrl = customFields.get(dataCombined + "data_url").getAsJsonArray().get(0).getAsString();
            String dataType = customFields.get(dataCombined + "data_type").getAsJsonArray().get(0).getAsString();

            // Name and URL are URL-encoded here; the data type stays raw and is escaped when
            // passed to setDataSource.
            try {
                dataSource = URLEncoder.encode(dataSource, "utf-8");
                dataUrl = URLEncoder.encode(dataUrl, "utf-8");
            } catch (UnsupportedEncodingException e) {
                Log.e("OverviewFragment", e.toString());
            }

            DataItem data = new DataItem(dataSource, dataUrl, dataType);
            dataSources.add(data);
        }

        return dataSources;
    }

    /**
     * Uses the same count-then-index approach as getDataSources, for question_content keys. Each
     * question is URL-encoded so it can sit inside single quotes in setQuestion.
     */
    private ArrayList<String> getLookingQuestions() {
        ArrayList<String> questionsArray = new ArrayList<>();

        String match = "looking_questions_\\d+_question_content";
        int totalQuestions = getTotalMatches(match);

        for (int question = 0; question < totalQuestions; question++) {

            String jsonField = "looking_questions_" + question + "_question_content";
            String lookingQuestion = customFields.get(jsonField).getAsJsonArray().get(0).getAsString();

            try {
                lookingQuestion = URLEncoder.encode(lookingQuestion, "utf-8");
            } catch (UnsupportedEncodingException e) {
                Log.e("OverviewFragment", e.toString());
            }

            questionsArray.add(lookingQuestion);
        }

        return questionsArray;
    }

    /**
     * Counts the customFields keys that match the whole pattern, ignoring case. matches() rejects
     * keys with extra text, so data_sources_1_data_source_name_x is not counted.
     */
    private int getTotalMatches(String stringMatcher) {
        Pattern pattern = Pattern.compile(stringMatcher, Pattern.CASE_INSENSITIVE);
        int totalMatches = 0;
        for (Map.Entry<String, JsonElement> entry : customFields.entrySet()) {

            Matcher matcher = pattern.matcher(entry.getKey());
            if (matcher.matches()) {
                totalMatches++;
            }
        }
        return totalMatches;
    }

}
