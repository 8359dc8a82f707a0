/*
 * Shows a sorted list of articles and a side menu of categories, first from the local ArticleData
 * and CategoryData stores and then refreshed from the server. Startup, swipe-to-refresh and search
 * all start request tasks whose callbacks chain page by page. Each article page is parsed and kept
 * in allArticles, and the next page is requested until the last one, when the whole set is saved
 * and the list is rebuilt. Text searches page through a filter request and collect posts in
 * filteredArticles, while category searches only filter stored rows. mainMenuItems and
 * sideMenuItems back the two adapters and are refilled in place.
 */
package mil.nga.tearline.main;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.ListFragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import mil.nga.tearline.R;
import mil.nga.tearline.Tearline;
import mil.nga.tearline.article.ArticlePageActivity;
import mil.nga.tearline.main.sideMenu.SideMenuAdapter;
import mil.nga.tearline.main.sideMenu.SideMenuItem;
import mil.nga.tearline.options.SettingsActivity;
import mil.nga.tearline.utility.ArticleData;
import mil.nga.tearline.utility.CategoryData;
import mil.nga.tearline.utility.Helper;
import mil.nga.tearline.utility.Host;
import mil.nga.tearline.utility.WordPress;
import mil.nga.tearline.utility.task.ArticlesFilterRequestTask;
import mil.nga.tearline.utility.task.ArticlesRequestTask;
import mil.nga.tearline.utility.task.ArticlesSaveTask;
import mil.nga.tearline.utility.task.CategoriesRequestTask;
import mil.nga.tearline.utility.task.CategoriesSaveTask;

import org.matomo.sdk.Tracker;
import org.matomo.sdk.extra.TrackHelper;

import static mil.nga.tearline.utility.Helper.isNetworkAvailable;
import static mil.nga.tearline.utility.Helper.makeToast;
import static mil.nga.tearline.utility.Helper.stripHTML;

/**
 * Fragment hosting the article list (the fragment's own ListView with id android.R.id.list) and
 * the category drawer. The hosting context must implement IHomepage, because onActivityCreated
 * casts getContext() to it.
 */
public class HomepageFragment extends ListFragment {

    /* Controller */
    private IHomepage listener;
    /**
     * Local article store, read to fill the list and written through by the save task and the
     * stale-id cleanup.
     */
    private ArticleData articleData;
    /**
     * Local category store, read for the side menu and trimmed after each category save.
     */
    private CategoryData categoryData;

    /* Views */
    private DrawerLayout drawerLayout;
    /**
     * The drawer's content view, where setupDrawer looks up the settings button.
     */
    private LinearLayout drawerView;
    /**
     * One blocking, non-cancelable dialog shown only while a server text search is running. Every
     * path that ends a search hides it again.
     */
    private ProgressDialog dialog;
    /**
     * Shows the refresh spinner during the full article download; error and completion paths turn
     * it off.
     */
    private SwipeRefreshLayout swipeContainer;
    /**
     * The search bar inflated as the list header. It is also driven from code: the side menu
     * submits category queries through it, and refresh clears it.
     */
    private SearchView searchView;

    /* ArrayLists and Adapters */
    private ArrayList<MainMenuItem> mainMenuItems;
    /**
     * Adapter over mainMenuItems. The list is cleared and refilled in place, so the same reference
     * must stay bound and notifyDataSetChanged must follow each refill.
     */
    private MainMenuAdapter adapter;

    /**
     * Categories shown in the drawer, also used after a category save to find stored ids the
     * server no longer returns.
     */
    private ArrayList<SideMenuItem> sideMenuItems;
    private SideMenuAdapter sideMenuAdapter;

    private View rootView;
    /**
     * Marks a submitted query as a category filter rather than a text search. For example, the
     * side menu submits "category: Maps", and onSearchTextSubmit cuts the 10 prefix characters to
     * leave "Maps".
     */
    private final String categoryPrefix = "category: ";

    // async arrays
    ArrayList<JsonObject> allArticles = new ArrayList<>();
    /**
     * Collects the posts arrays from every page of the current text search. It is cleared before
     * page 1 is requested and read once, when the last page arrives.
     */
    final ArrayList<JsonElement> filteredArticles = new ArrayList<>();

    /**
     * Inflates the layout and installs its toolbar as the support action bar. Drawer and list
     * setup wait for onActivityCreated, which looks views up through the activity.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // create a Toolbar
        rootView = inflater.inflate(R.layout.fragment_homepage, container, false);
        Toolbar toolbar = rootView.findViewById(R.id.toolbar); // finding our toolbar
        ((AppCompatActivity) Objects.requireNonNull(getActivity())).setSupportActionBar(toolbar);    // Setting toolbar as the ActionBar with setSupportActionBar() call

        // accessing the navigation drawer
        drawerView = rootView.findViewById(R.id.side_menu);
        // The home-as-up icon is set but kept disabled. The drawer opens only from the hamburger
        // options item.
        drawerLayout = rootView.findViewById(R.id.drawer_layout);

        // our ActionBar (hamburger menu)
        if (drawerLayout != null) {
            ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
            if (actionBar != null) {
                actionBar.setHomeAsUpIndicator(R.drawable.ic_menu_24dp);
                actionBar.setDisplayHomeAsUpEnabled(false);
                actionBar.setHomeButtonEnabled(false);
                actionBar.setDisplayShowTitleEnabled(false);
            }
        }
        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        // Builds everything in order: menus, stores, list adapter, drawer, swipe refresh and
        // search header. It ends by loading articles and categories. loadArticles uses
        // swipeContainer, so it must run after the refresh setup.
        super.onActivityCreated(savedInstanceState);

        // inform activity that this fragment has menus
        setHasOptionsMenu(true);
        // initialize the Listener interface
        listener = (IHomepage) getContext();

        // Must exist before the first displayArticlesFromDatabase call, which reads its row count.
        articleData = new ArticleData(getActivity());

        // ProgressDialog for search bar
        dialog = new ProgressDialog(getActivity(), R.style.MyTheme_ProgressDialog);
        // The dialog cannot be dismissed by the user; only the search result paths hide it.
        dialog.setCancelable(false);

        // initialize ListView
        mainMenuItems = new ArrayList<>();
        adapter = new MainMenuAdapter(getActivity(), mainMenuItems);

        ListView listView = getActivity().findViewById(android.R.id.list);
        listView.setAdapter(adapter);

        // set on click listener to each item
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(@NonNull AdapterView<?> adapterView, @NonNull View view, int position, long rowId) {

                // get article data variables
                int articleId = view.getId();
                MainMenuItem menuItem = (MainMenuItem) adapterView.getItemAtPosition(position);
                // A header added with addHeaderView(view) has null data, so a tap on the search
                // bar row yields null here and is ignored.
                if (menuItem != null) {
                    menuItem.markRead();
                    // update last read to current date
                    final Date date = new Date();
                    // Last read is stored as a plain year-month-day string in the device's default
                    // time zone.
                    final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
                    String currentDate = dateFormat.format(date);
                    articleData.setLastRead(articleId, currentDate);

                    String articleTitle = menuItem.getTitle();
                    String articleUrl = menuItem.getArticleUrl();

                    // matomo analytics
                    @SuppressLint("HardwareIds") String uuid = Settings.Secure.getString(getActivity().getContentResolver(),
                            Settings.Secure.ANDROID_ID);
                    // The device's ANDROID_ID is set as the Matomo user id before a screen view
                    // with the article id and title is tracked. dispatch then sends the queued
                    // events immediately.
                    Tracker tracker = ((Tearline) getActivity().getApplication()).getTracker().setUserId(uuid);
                    String title = "Id: " + articleId + " Title: " + articleTitle;
                    TrackHelper.track().screen("/View Article").title(title).with(tracker);
                    tracker.dispatch();

                    // Tablet layouts hand the article to the host through IHomepage to show beside
                    // the list. Other layouts start ArticlePageActivity with the id, title and URL
                    // as extras.
                    if (getResources().getBoolean(R.bool.tablet) || getResources().getBoolean(R.bool.tabletLand)) {
                        listener.onLandItemSelected(articleId, rootView, articleTitle, articleUrl);
                    } else { // portrait mode
                        Intent intent = new Intent(getActivity(), ArticlePageActivity.class);
                        intent.putExtra("articleId", articleId);
                        intent.putExtra("title", articleTitle);
                        intent.putExtra("articleUrl", articleUrl);
                        startActivity(intent);
                    }
                }
            }
        });

        categoryData = new CategoryData(getActivity());
        // Initialize Side Menu List View
        sideMenuItems = new ArrayList<>();
        sideMenuAdapter = new SideMenuAdapter(getActivity(), sideMenuItems);
        ListView sideMenuList = getActivity().findViewById(R.id.list_side_menu);
        sideMenuList.setAdapter(sideMenuAdapter);
        // A category tap is turned into a search rather than filtered directly, so the category
        // also appears in the search bar.
        sideMenuList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // As in the article list, the id is read from the row's view id.
                int categoryId = view.getId();
                SideMenuItem sideMenuItem = (SideMenuItem) parent.getItemAtPosition(position);
                if (sideMenuItem != null) {
                    String categoryTitle = sideMenuItem.getTitle();

                    // matomo analytics
                    @SuppressLint("HardwareIds") String uuid = Settings.Secure.getString(getActivity().getContentResolver(),
                            Settings.Secure.ANDROID_ID);
                    Tracker tracker = ((Tearline) getActivity().getApplication()).getTracker().setUserId(uuid);
                    String title = "Category Id: " + categoryId + " Title: " + categoryTitle;
                    TrackHelper.track().screen("/View Category").title(title).with(tracker);
                    tracker.dispatch();

                    // Submitting with true fires onQueryTextSubmit. The prefixed query then
                    // reaches onSearchTextSubmit, which filters the stored articles by this title.
                    searchView.setQuery(categoryPrefix + categoryTitle, true);
                    searchView.clearFocus();
                    closeDrawer();
                }
            }
        });

        setupDrawer();

        // swipe refresh logic
        swipeContainer = getActivity().findViewById(R.id.swipeContainer);
        swipeContainer.setColorSchemeResources(android.R.color.holo_green_light);
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // refresh all articles when user scrolls up at top of the list
                searchView = rootView.findViewById(R.id.search_view);
                searchView.setQuery("", false);
                searchView.clearFocus();
                displayArticlesFromDatabase(true);
                // A fresh list is needed because the page chain appends every page to allArticles
                // and saves the whole list at the end.
                allArticles = new ArrayList<>();
                IArticleRequest articleRequest = (body, currentPage) -> processArticlesFromServer(body, currentPage);
                ArticlesRequestTask util = new ArticlesRequestTask(getContext(), articleRequest, 1);
                util.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                loadCategories();
            }
        });

        // inflate searchbar layout
        LayoutInflater layoutInflater = getActivity().getLayoutInflater();
        // The header is inflated without a parent and added as the list's first row, which shifts
        // item positions by one.
        View searchBarView = layoutInflater.inflate(R.layout.activity_searchbar, null);
        listView.addHeaderView(searchBarView);
        // initialize search bar
        searchView = searchBarView.findViewById(R.id.search_view);

        searchView.setActivated(true);
        // setting hint message
        searchView.setQueryHint("Search...");
        // Expanding the view and turning off iconification keep the text field open at all times.
        // clearFocus afterwards keeps the keyboard closed.
        searchView.onActionViewExpanded();
        searchView.setIconified(false);
        searchView.setIconifiedByDefault(false);
        searchView.clearFocus(); // hide keyboard on launch

        // add listener for user input
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            public boolean onQueryTextSubmit(String query) {
                onSearchTextSubmit(query);
                // Returning false leaves SearchView to perform its default submit handling after
                // the search has started.
                return false;
            }

            public boolean onQueryTextChange(String newText) {
                // Any time the field becomes empty, including after the close button, the
                // unfiltered stored list comes back.
                if (newText.equals("")) {
                    displayArticlesFromDatabase(true);
                }
                return false;
            }
        });

        // add listener for pressing the 'x' button inside the search bar
        View searchCloseButton = searchView.findViewById(R.id.search_close_btn);
        // Hides the keyboard and submits an empty query. The empty text triggers
        // onQueryTextChange, which restores the full stored list.
        searchCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Helper.hideKeyboard(Objects.requireNonNull(getContext()), view);
                searchView.setQuery("", true);
                searchView.clearFocus();
            }
        });

        loadArticles();
        loadCategories();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.hamburger_menu, menu);

    }

    /**
     * Only the hamburger item is handled here; it opens the drawer on the END side, the same side
     * that closeDrawer checks.
     */
    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem menuItem) {
        switch (menuItem.getItemId()) {

            case R.id.hamburger_menu:
                drawerLayout.openDrawer(GravityCompat.END);
                return true;
            default:
                return super.onOptionsItemSelected(menuItem);
        }
    }

    /**
     * Wires the settings button, closing the drawer before SettingsActivity is started.
     */
    private void setupDrawer() {
        // handle clicks on the buttons inside the drawer

        // settings button from side menu
        Button settingsButton = drawerView.findViewById(R.id.settings_side_menu);
        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeDrawer();
                Intent intent = new Intent(getContext(), SettingsActivity.class);
                startActivity(intent);
            }
        });
    }

    private void closeDrawer() {
        if (drawerLayout.isDrawerOpen(GravityCompat.END)) {
            drawerLayout.closeDrawer(GravityCompat.END);
        }
    }

    private boolean isCategorySearch(String query) {
        // The caller cuts the first categoryPrefix.length() characters, so category queries start
        // with the prefix.
        return query.startsWith(categoryPrefix);
    }

    /**
     * Category queries filter stored rows synchronously. Any other text starts a paged server
     * search, page 1 first.
     */
    private void onSearchTextSubmit(String query) {
        if (isCategorySearch(query)) {
            int beginPos = categoryPrefix.length();
            query = query.substring(beginPos);
            displayArticlesFromDatabase(true, query);
        } else {
            // Refills mainMenuItems from storage without notifying the adapter. The search result
            // later replaces the list and notifies.
            displayArticlesFromDatabase(false);
            dialog.setMessage("Searching...");
            dialog.show();
            // Cleared before page 1 so results from an earlier search cannot mix into this one.
            filteredArticles.clear();
            IArticleFilterRequest articleFilterRequest = (body, filterQuery, currentPage) -> processFilteredArticlesFromServer(body, filterQuery, currentPage);
            ArticlesFilterRequestTask util = new ArticlesFilterRequestTask(getActivity(), articleFilterRequest, query, 1);
            util.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Displays a list of articles from the offline database.
     *
     * @param notifyAdapter If True, the ListView will reload its UI.
     */
    public void displayArticlesFromDatabase(boolean notifyAdapter) {
        displayArticlesFromDatabase(notifyAdapter, "");
    }

    /**
     * An empty category shows every stored article. Otherwise only articles whose first category
     * title equals it exactly are shown. The combined list is sorted by MainMenuItem's own
     * ordering.
     */
    public void displayArticlesFromDatabase(boolean notifyAdapter, String category) {
        mainMenuItems.clear();
        if (articleData.getNumberOfRows() > 0) {
            ArrayList<MainMenuItem> databaseList = loadArticlesFromDatabase(category);
            mainMenuItems.addAll(databaseList);
        }

        Collections.sort(mainMenuItems);  // sort the array

        if (notifyAdapter) {
            adapter.notifyDataSetChanged(); // refresh list
        }
    }

    /**
     * Replaces the side menu items with the stored categories.
     */
    public void displayCategoriesFromDatabase() {
        sideMenuItems.clear();
        if (categoryData.getNumberOfRows() > 0) {
            ArrayList<SideMenuItem> databaseList = loadCategoriesFromDatabase();
            sideMenuItems.addAll(databaseList);
        }
    }

    /**
     * Request all articles from the server
     */
    public void loadArticles() {
        // Stored articles are shown at once while page 1 is requested on the thread pool. Every
        // later page and the final save are chained from processArticlesFromServer.
        displayArticlesFromDatabase(true);
        allArticles = new ArrayList<>();
        IArticleRequest articleRequest = (body, currentPage) -> processArticlesFromServer(body, currentPage);
        swipeContainer.setRefreshing(true);
        ArticlesRequestTask util = new ArticlesRequestTask(getContext(), articleRequest, 1);
        util.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Request all categories from the server
     */
    public void loadCategories() {
        // The stored categories are always loaded. A server request is sent only when Helper
        // reports a network, so offline the drawer keeps the stored list.
        displayCategoriesFromDatabase();
        ICategoriesRequest categoriesRequest = (body) -> processCategoriesFromServer(body);
        if (isNetworkAvailable(Objects.requireNonNull(getContext()))) {
            CategoriesRequestTask utilCategory = new CategoriesRequestTask(Host.getInstance(getContext()).getUrl(), categoriesRequest);
            utilCategory.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Callback for one page of the full download. An empty body, a "status" of "Error" or a parse
     * exception each show a toast and stop the spinner and dialog. A good page is appended whole
     * to allArticles and handed to processNextRequest with the "pages" count.
     */
    private void processArticlesFromServer(String body, int currentPage) {
        int totalPages;
        // stays true unless the page was stored and the next step was started
        boolean error = true;
        // An empty body is what the request task delivers on failure, as the toast text shows.
        if (!body.equals("")) {
            try {
                JsonParser parser = new JsonParser();
                JsonObject json = parser.parse(body).getAsJsonObject();
                if (json.get("status").getAsString().equals("Error")) {
                    makeToast(getActivity(), "Error finding articles");
                } else {
                    totalPages = json.get("pages").getAsInt();
                    allArticles.add(json);
                    error = false;
                    processNextRequest(totalPages, currentPage);
                }
            } catch (Exception e) {
                makeToast(getActivity(), "Error processing articles");
            }
        } else {
            makeToast(getActivity(), "Error or No internet connection");
        }

        if (error) {
            if (swipeContainer.isRefreshing()) swipeContainer.setRefreshing(false);
            if (dialog.isShowing()) dialog.hide();
        }
    }

    /**
     * Hands the raw reply to CategoriesSaveTask, which writes it through categoryData and returns
     * the categories keyed by id. An empty body leaves the stored categories as they are.
     */
    private void processCategoriesFromServer(String body) {
        // persist the categories to the SQLite database
        if (!body.equals("")) {
            ICategoriesSave categoriesSave = new ICategoriesSave() {
                @Override
                public void processCategoriesSaveResult(Map<Integer, SideMenuItem> categories) {
                    postProcessCategoriesSave(categories);
                }
            };
            CategoriesSaveTask util = new CategoriesSaveTask(body, categoryData, categoriesSave);
            util.execute();
        }
    }

    /**
     * Handles one page of a server text search. As in the full download, a reply that does not
     * parse ends the search with an error.
     */
    private void processFilteredArticlesFromServer(String body, String query, int currentPage) {
        // Unlike the full download, every failure here still goes through
        // postProcessFilteredArticles. That hides the dialog and leaves an empty list.
        boolean error = false;
        if (!body.equals("")) {
            try {
                JsonParser parser = new JsonParser();
                JsonObject json = parser.parse(body).getAsJsonObject();
                if (json.get("status").getAsString().equals("Error")) {
                    error = true;
                    makeToast(getActivity(), "Error finding articles");
                } else {
                    int totalPages = json.get("pages").getAsInt();
                    // Zero pages means the search matched nothing. It is handled as an error so
                    // the dialog is closed and the list emptied.
                    if (totalPages == 0) {
                        error = true;
                        makeToast(getActivity(), "No articles found");
                    } else {
                        // Only the posts array of each page is kept, not the whole reply.
                        JsonArray articles = json.getAsJsonArray("posts");
                        for (JsonElement el : articles) {
                            filteredArticles.add(el);
                        }
                    // Each successful page chains on through processNextFilterRequest. Only the
                    // last page builds and shows the results.
                    processNextFilterRequest(query, totalPages, currentPage);
                    }
                }
            } catch (Exception e) {
                error = true;
                makeToast(getActivity(), "Error processing articles");
            }
        } else {
            error = true;
            makeToast(getActivity(), "Error or No internet connection");
        }

        if (error) {
            postProcessFilteredArticles(new HashMap<>());
        }
    }

    /**
     * Chains the page requests. For example, with 3 pages, page 1 requests page 2, page 2 requests
     * page 3, and page 3 starts ArticlesSaveTask over all stored pages. Later pages use execute,
     * so they run on AsyncTask's serial executor, unlike the first request.
     */
    private void processNextRequest(int totalPages, int currentPage) {
        if (currentPage < totalPages) {
            // load more articles
            IArticleRequest articleRequest = (body, page) -> processArticlesFromServer(body, page);
            ArticlesRequestTask util = new ArticlesRequestTask(getContext(), articleRequest, currentPage + 1);
            util.execute();
        } else if (currentPage == totalPages) {
            // persist articles to the SQLite database
            IArticleSave articleSave = (articleList) -> postProcessArticleSave(articleList);
            // The save task receives every page collected since the download began and returns the
            // saved articles keyed by id to postProcessArticleSave.
            ArticlesSaveTask util = new ArticlesSaveTask(articleData, allArticles, articleSave);
            util.execute();
        }
    }

    /**
     * Same paging as the full download, but once the last page arrives the collected posts are
     * turned directly into list items here instead of being saved.
     */
    private void processNextFilterRequest(String query, int totalPages, int currentPage) {
        if (currentPage < totalPages) {
            IArticleFilterRequest articleFilterRequest = (body, filterQuery, page) -> processFilteredArticlesFromServer(body, filterQuery, page);
            ArticlesFilterRequestTask util = new ArticlesFilterRequestTask(getActivity(), articleFilterRequest, query, currentPage + 1);
            util.execute();
        } else if (currentPage == totalPages) {
            // Keyed by article id, so a post returned on more than one page yields a single item,
            // the last one read.
            Map<Integer, MainMenuItem> filtered = new HashMap<>();
            for (JsonElement el : filteredArticles) {
                JsonObject obj = el.getAsJsonObject();
                int id = Integer.parseInt(obj.get("id").toString());
                String type = obj.get("type").getAsString();
                String url = obj.get("url").getAsString();
                String title = obj.get("title").getAsString();
                String modifiedDate = obj.get("modified").getAsString();
                JsonArray comments = obj.get("comments").getAsJsonArray();
                JsonObject customFields = obj.get("custom_fields").getAsJsonObject();
                String shortSummary = "", picUrl = "";
                // Posts and public release pages take their summary from overview_primary; detail
                // pages use summary_overview. Any other type keeps an empty picture and summary.
                if (type.equals("post") || type.equals("public_release_page")) {
                    try {
                        // The header image array must exist even for public release pages. If it
                        // is missing, the outer catch logs the error and the picture stays empty.
                        JsonArray actImgArr = customFields.get("activity_header_image").getAsJsonArray();
                        if (type.equals("public_release_page")) {
                            picUrl = WordPress.getVanillaPicUrl(customFields);
                        } else if (type.equals("post")) {
                            JsonElement actImgEl = actImgArr.get(0);
                            try {
                                // A first entry that is not an object causes a ClassCastException,
                                // leaving the picture empty. An empty array is caught by the outer
                                // handler instead.
                                picUrl = ((JsonObject) actImgEl).get("cropped_image").getAsString();
                            } catch (ClassCastException cce) {
                                picUrl = "";
                            }
                        }
                    } catch (Exception e) {
                        Log.e("HomepageFragment", e.toString());
                    }

                    try {
                        JsonArray shortSumArr = customFields.get("overview_primary").getAsJsonArray();
                        // A missing field or empty array gives an empty summary. A value of the
                        // wrong JSON type is only logged, and the summary stays at its empty start
                        // value.
                        shortSummary = shortSumArr.get(0).getAsString();
                    } catch (NullPointerException | IndexOutOfBoundsException e) {
                        shortSummary = "";
                    } catch (IllegalStateException ise) {
                        Log.e("HomepageFragment", ise.toString());
                    }

                } else if (type.equals("detail_page")) {
                    picUrl = WordPress.getVanillaPicUrl(customFields);
                    try {
                        JsonArray shortSumArr = customFields.get("summary_overview").getAsJsonArray();
                        shortSummary = shortSumArr.get(0).getAsString();
                    } catch (Exception e) {
                        shortSummary = "";
                    }
                }
                // create item and add it to the list
                MainMenuItem item = new MainMenuItem(id, comments.size(), stripHTML(title), shortSummary, modifiedDate, picUrl, url, type);
                filtered.put(id, item);
            }
            postProcessFilteredArticles(filtered);
        }
    }

    /**
     * Runs once the full download is saved. Every stored id missing from the saved map is deleted,
     * and the list is then replaced by the saved articles. Stored articles are not merged back in.
     */
    private void postProcessArticleSave(Map<Integer, MainMenuItem> articleList) {
        if (swipeContainer.isRefreshing()) swipeContainer.setRefreshing(false);

        // remove articles no longer on the server from the database, shown or not
        for (String storedId : articleData.getAllArticleIds()) {
            // Ids are stored as strings and parsed here; they must be numeric.
            int id = Integer.parseInt(storedId);
            if (!articleList.containsKey(id)) {
                articleData.deleteId(id);
            }
        }
        mainMenuItems.clear();
        mainMenuItems.addAll(articleList.values());
        Collections.sort(mainMenuItems);  // sort the array

        adapter.notifyDataSetChanged(); // refresh list
    }

    /**
     * Shows exactly the given search results. An empty map, as passed on every error path, clears
     * the list.
     */
    private void postProcessFilteredArticles(Map<Integer, MainMenuItem> articleList) {
        if (swipeContainer.isRefreshing()) swipeContainer.setRefreshing(false);
        if (dialog.isShowing()) dialog.hide();
        mainMenuItems.clear();
        mainMenuItems.addAll(articleList.values());
        Collections.sort(mainMenuItems);
        adapter.notifyDataSetChanged();
    }

    /**
     * Deletes only categories currently listed in the drawer whose id is absent from the new map.
     * The drawer is then replaced by the new categories in their sorted order.
     */
    private void postProcessCategoriesSave(Map<Integer, SideMenuItem> categories) {
        // remove categories no longer on the server from the database
        for (int i = 0; i < sideMenuItems.size(); i++) {
            SideMenuItem item = sideMenuItems.get(i);
            int id = item.getTermId();
            if (!categories.containsKey(id)) {
                categoryData.deleteId(id);
            }
        }
        sideMenuItems.clear();
        sideMenuItems.addAll(categories.values());
        Collections.sort(sideMenuItems);
        sideMenuAdapter.notifyDataSetChanged(); // refresh list
    }

    /**
     * JSON parser to get JSON data from the SQLite database
     *
     * @return ArrayList item containing all the saved articles and their contents
     */
    public ArrayList<MainMenuItem> loadArticlesFromDatabase() {
        return loadArticlesFromDatabase("");
    }

    /**
     * Builds one item per stored id. Each field is read separately from articleData, and the
     * item's type chooses where the picture and summary come from. Items are kept only when no
     * category is given or when the first category matches, and the result comes back sorted.
     */
    public ArrayList<MainMenuItem> loadArticlesFromDatabase(String category) {
        long numArticles = articleData.getNumberOfRows();
        ArrayList<MainMenuItem> databaseList = new ArrayList<>();
        if (numArticles > 0) {
            ArrayList<String> allIds = articleData.getAllArticleIds();
            for (int i = 0; i < allIds.size(); i++) {

                // Stored ids come back as strings and must parse as integers.
                int articleId = Integer.parseInt(allIds.get(i));
                String url = articleData.getUrl(articleId);
                String type = articleData.getType(articleId);
                String modifiedDate = articleData.getModified(articleId);
                String title = articleData.getTitle(articleId);
                JsonObject customFields = articleData.getCustomFields(articleId);
                int commentNum = articleData.getNumComments(articleId);
                String shortSummary = "", picUrl = "";
                if (type.equals("post") || type.equals("public_release_page")) {
                    try {
                        JsonArray actImgArr = customFields.get("activity_header_image").getAsJsonArray();
                        // A missing or empty header image array leaves the picture empty.
                        JsonObject actImgObj = actImgArr.get(0).getAsJsonObject();
                        if (type.equals("public_release_page")) {
                            picUrl = WordPress.getVanillaPicUrl(customFields);
                        } else if (type.equals("post")) {
                            picUrl = actImgObj.get("cropped_image").getAsString();
                        }
                    } catch (IllegalStateException | NullPointerException | IndexOutOfBoundsException e) {
                        Log.e("HomepageFragment", e.toString());
                    }

                    try {
                        JsonArray shortSumArr = customFields.get("overview_primary").getAsJsonArray();
                        shortSummary = shortSumArr.get(0).getAsString();
                    } catch (NullPointerException | IllegalStateException | IndexOutOfBoundsException e) {
                        shortSummary = "";
                    }

                } else if (type.equals("detail_page")) {
                    picUrl = WordPress.getVanillaPicUrl(customFields);
                    try {
                        JsonArray shortSumArr = customFields.get("summary_overview").getAsJsonArray();
                        shortSummary = shortSumArr.get(0).getAsString();
                    } catch (Exception e) {
                        shortSummary = "";
                    }
                }
                // Only the first category's title is compared. For example, with category "Maps",
                // an article whose categories start with "Maps" is kept. An article without
                // categories gets "" here and is shown only in the unfiltered list.
                String categoryName = "";
                JsonArray categories = articleData.getCategories(articleId);
                try {
                    categoryName = categories.get(0).getAsJsonObject().get("title").getAsString();
                } catch (Exception e) {
                    categoryName = "";
                }
                if (category.isEmpty() || categoryName.equals(category)) {
                    // create the item and add it to the array
                    MainMenuItem item = new MainMenuItem(articleId, commentNum, stripHTML(title), shortSummary, modifiedDate, picUrl, url, type);
                    databaseList.add(item);
                }
            }
            Collections.sort(databaseList);
        }
        return databaseList;
    }

    /**
     * Reads the saved categories from the SQLite database
     *
     * @return ArrayList item containing all the saved categories
     */
    public ArrayList<SideMenuItem> loadCategoriesFromDatabase() {
        // Reads every stored category with its name, visibility, order id, image URL and article
        // count, and returns them sorted by SideMenuItem's ordering. An empty store gives an empty
        // list.
        long numCategories = categoryData.getNumberOfRows();
        ArrayList<SideMenuItem> databaseList = new ArrayList<>();
        if (numCategories > 0) {
            ArrayList<String> allIds = categoryData.getAllCategoryIds();
            for (int i = 0; i < allIds.size(); i++) {
                int categoryId = Integer.parseInt(allIds.get(i));
                String categoryName = categoryData.getName(categoryId);
                Boolean categoryVisibility = categoryData.isVisible(categoryId);
                Integer categoryOrderId = categoryData.getOrderId(categoryId);
                String categoryImageUrl = categoryData.getImageUrl(categoryId);
                int numArticlesPerCategory = categoryData.getArticleCount(categoryId);
                // create the item and add it to the array
                SideMenuItem item = new SideMenuItem(categoryId, categoryOrderId, numArticlesPerCategory, categoryName, categoryImageUrl, categoryVisibility);
                databaseList.add(item);
            }
            Collections.sort(databaseList);
        }
        return databaseList;
    }
}
