/*
 * Builds the tabbed article screen. It reads the article id from the fragment arguments and asks
 * ArticleData for the article type. It then fills the view pager with child fragments for that
 * type and gives each tab a custom icon-and-label view. The type string drives three parallel
 * choices that must stay aligned: which pages setupViewPager adds, which page index shows the
 * floating action button, and which label and icon each tab index gets. The pager, tabs, banner
 * and buttons are looked up through the activity's view hierarchy, so they must exist there when
 * onActivityCreated runs.
 */
package mil.nga.tearline.article;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.elmargomez.typer.Typer;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;

import java.util.Objects;

import mil.nga.tearline.R;
import mil.nga.tearline.article.contact.ContactFragment;
import mil.nga.tearline.article.graph.GraphsFragment;
import mil.nga.tearline.article.overview.OverviewFragment;
import mil.nga.tearline.article.perspectives.PerspectivesFragment;
import mil.nga.tearline.article.text.TextFragment;
import mil.nga.tearline.article.timeline.TimelineFragment;
import mil.nga.tearline.utility.ArticleData;
import mil.nga.tearline.utility.Helper;

/**
 * Container for the various pages appearing in an article page.
 * <p>
 * Fragment is the hub for our custom-titled Tabs user interface. Sets up the {@link ViewPager}
 * and adds the tabs for the article type; Overview, Text, Timeline, Graphs, Perspectives and
 * Contact for posts, Overview, Text, Perspectives and Contact for detail pages, and
 * Overview, Text, Timeline and Graphs for public release pages.
 */
public class ArticlePageLandFragment extends Fragment {

    /**
     * Article type from ArticleData. It stays empty when no arguments are set; then no type branch
     * below matches and no pages, tabs or listeners are set up.
     */
    private String type = "";
    /**
     * Disclosure banner: shown for post and detail pages, hidden for public release pages.
     */
    TextView banner;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With retain off, the fragment is destroyed and recreated with its activity, so the pager
        // and tabs are rebuilt each time.
        setRetainInstance(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.activity_page_main, container, false);
        Toolbar toolbarTop = (Toolbar) view.findViewById(R.id.toolbar_top);
        toolbarTop.setVisibility(View.GONE);

        return view;
    }

    /**
     * Configures tabs appearing in the tab layout.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // requireNonNull fails at once with a NullPointerException if the fragment is not attached
        // to an activity.
        Objects.requireNonNull(getActivity()).overridePendingTransition(R.anim.slide_in, R.anim.slide_out);

        ArticleData data = new ArticleData(getActivity());

        // Retrieves extras that hold the status and type of the requested article.
        Bundle bundle = this.getArguments();

        if (bundle != null) {
            // getInt returns 0 when the key is absent, so the type looked up is then the one for
            // id 0.
            int id = bundle.getInt("articleId");
            type = data.getType(id); // Gets type of article.
        }

        // Sets up the view pager.
        final MyViewPager viewPager = (MyViewPager) getActivity().findViewById(R.id.viewpager);
        // setupViewPager switches on type, so it must run after type has been read above.
        setupViewPager(viewPager);
        // A limit of 6 keeps every page of the largest set (six for posts) alive once created, so
        // switching tabs does not destroy and rebuild page fragments.
        viewPager.setOffscreenPageLimit(6);

        final FloatingActionButton fab = (FloatingActionButton) getActivity().findViewById(R.id.fab);
        final FloatingActionButton up = (FloatingActionButton) getActivity().findViewById(R.id.up);
        final FloatingActionButton down = (FloatingActionButton) getActivity().findViewById(R.id.down);

        // All three buttons start hidden; the page listeners below show only fab, and only on the
        // Perspectives page.
        fab.hide();
        up.hide();
        down.hide();

        // Banner appears in non-released post page.
        banner = (TextView) getActivity().findViewById(R.id.disclosure);

        // Configures tabs for tab layout for post page.
        if (type.equals("post")) {

            // For posts, index 4 is PerspectivesFragment in setupViewPager's order (Overview,
            // Text, Timeline, Graphs, Perspectives, Contact), so fab shows only there. Both
            // branches of this listener hide up and down.
            viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                }

                @Override
                public void onPageSelected(int position) {

                    // Hides keyboard on switching fragments.
                    Helper.hideKeyboard(Objects.requireNonNull(getContext()), viewPager);

                    // Floating action button appears on page, not tab layout, so shows/hides button
                    // accordingly.
                    if (position == 4) {
                        fab.show();
                        up.hide();
                        down.hide();
                    } else {
                        fab.hide();
                        up.hide();
                        down.hide();
                    }
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                }
            });

            // Configures the tab layout.
            TabLayout tabLayout = (TabLayout) getActivity().findViewById(R.id.tabs);
            // setupWithViewPager creates one tab per adapter page, so getTabCount below equals the
            // number of fragments added for this type, six here.
            tabLayout.setupWithViewPager(viewPager);
            banner.setVisibility(View.VISIBLE);

            // Sets custom views and standardized font for each tab.
            for (int i = 0; i < tabLayout.getTabCount(); i++) {
                // Each tab gets its own freshly inflated view. getView() serves only as the parent
                // for layout parameters; with attachToRoot false the tab view is not added to it.
                View tab = getActivity().getLayoutInflater()
                        .inflate(R.layout.activity_custom_tab, (ViewGroup) getView(), false);

                // Labels and icons must follow the same index order as setupViewPager; reordering
                // one without the other puts the wrong label on a page.
                if (i == 0) {
                    configureTab(tab, Objects.requireNonNull(tabLayout.getTabAt(i)), getResources().getString(R.string.tab_overview), R.drawable.ic_library_books);
                } else if (i == 1) {
                    configureTab(tab, Objects.requireNonNull(tabLayout.getTabAt(i)), getResources().getString(R.string.tab_text), R.drawable.ic_track_changes);
                } else if (i == 2) {
                    configureTab(tab, Objects.requireNonNull(tabLayout.getTabAt(i)), getResources().getString(R.string.tab_timeline), R.drawable.ic_timeline);
                } else if (i == 3) {
                    configureTab(tab, Objects.requireNonNull(tabLayout.getTabAt(i)), getResources().getString(R.string.tab_graphs), R.drawable.ic_insert_chart);
                } else if (i == 4) {
                    configureTab(tab, Objects.requireNonNull(tabLayout.getTabAt(i)), getResources().getString(R.string.tab_perspec), R.drawable.ic_question_answer);
                } else if (i == 5) {
                    configureTab(tab, Objects.requireNonNull(tabLayout.getTabAt(i)), getResources().getString(R.string.tab_contact), R.drawable.ic_feedback);
                }
            }
        }

        // Configures tabs for detailed page layout.
        else if (type.equals("detail_page")) {
            // Detail pages have four pages (Overview, Text, Perspectives, Contact), so the
            // Perspectives index here is 2, not 4 as for posts.
            viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                }

                @Override
                public void onPageSelected(int position) {

                    // Hides keyboard on switching fragments.
                    Helper.hideKeyboard(Objects.requireNonNull(getContext()), viewPager);

                    // Shows the floating action button only on the Perspectives tab.
                    if (position == 2) {
                        fab.show();
                        up.hide();
                        down.hide();
                    } else {
                        fab.hide();
                        up.hide();
                        down.hide();
                    }
                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            });

            // Configures the tab layout.
            TabLayout tabLayout = (TabLayout) getActivity().findViewById(R.id.tabs);
            tabLayout.setupWithViewPager(viewPager);
            banner.setVisibility(View.VISIBLE);

            // Set custom views for each tab.
            for (int i = 0; i < tabLayout.getTabCount(); i++) {
                View v = getActivity().getLayoutInflater()
                        .inflate(R.layout.activity_custom_tab, (ViewGroup) getView(), false);

                if (i == 0) {
                    configureTab(v, Objects.requireNonNull(tabLayout.getTabAt(i)), getResources().getString(R.string.tab_overview), R.drawable.ic_library_books);
                } else if (i == 1) {
                    configureTab(v, Objects.requireNonNull(tabLayout.getTabAt(i)), getResources().getString(R.string.tab_text), R.drawable.ic_track_changes);
                } else if (i == 2) {
                    configureTab(v, Objects.requireNonNull(tabLayout.getTabAt(i)), getResources().getString(R.string.tab_perspec), R.drawable.ic_question_answer);
                } else if (i == 3) {
                    configureTab(v, Objects.requireNonNull(tabLayout.getTabAt(i)), getResources().getString(R.string.tab_contact), R.drawable.ic_feedback);
                }
            }
        }

        // Configures tabs for public release layout.
        else if (type.equals("public_release_page")) {
            // Public release pages have no Perspectives page, so every page selection hides all
            // three buttons.
            viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                }

                @Override
                public void onPageSelected(int position) {

                    // Hides keyboard on switching fragments.
                    Helper.hideKeyboard(Objects.requireNonNull(getContext()), viewPager);
                    fab.hide();
                    up.hide();
                    down.hide();
                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            });

            // Configures the tab layout.
            TabLayout tabLayout = (TabLayout) getActivity().findViewById(R.id.tabs);
            tabLayout.setupWithViewPager(viewPager);
            // The banner is hidden only for this type; post and detail pages show it.
            banner.setVisibility(View.GONE);

            for (int i = 0; i < tabLayout.getTabCount(); i++) {
                View v = getActivity().getLayoutInflater()
                        .inflate(R.layout.activity_custom_tab, (ViewGroup) getView(), false);

                if (i == 0) {
                    configureTab(v, Objects.requireNonNull(tabLayout.getTabAt(i)), getResources().getString(R.string.tab_overview), R.drawable.ic_library_books);
                } else if (i == 1) {
                    configureTab(v, Objects.requireNonNull(tabLayout.getTabAt(i)), getResources().getString(R.string.tab_text), R.drawable.ic_track_changes);
                } else if (i == 2) {
                    configureTab(v, Objects.requireNonNull(tabLayout.getTabAt(i)), getResources().getString(R.string.tab_timeline), R.drawable.ic_timeline);
                } else if (i == 3) {
                    configureTab(v, Objects.requireNonNull(tabLayout.getTabAt(i)), getResources().getString(R.string.tab_graphs), R.drawable.ic_insert_chart);
                }
            }
        }
    }

    /**
     * Fills a tab view inflated from activity_custom_tab. It sets the icon drawable as the icon
     * view's background and sets the label in Roboto Regular loaded through Typer. It then
     * installs the view on the tab in place of the default tab content.
     */
    private void configureTab(View v, TabLayout.Tab tab, String label, int iconRes) {

        TextView title;
        View icon;

        icon = v.findViewById(R.id.icon);
        icon.setBackgroundResource(iconRes);
        title = (TextView) v.findViewById(R.id.textView);
        title.setText(label);
        Typeface roboto = Typer.set(getActivity()).getFont("Roboto-Regular.ttf");
        title.setTypeface(roboto);
        tab.setCustomView(v);
    }

    /**
     * Sets up the viewpager with the fragments for each tab and appropriate tab names.
     *
     * @param viewPager the pager to adapt
     */
    private void setupViewPager(ViewPager viewPager) {
        // The child fragment manager makes the page fragments children of this fragment, which is
        // what lets ContactFragment find its arguments through getParentFragment.
        ViewPagerAdapter adapter = new ViewPagerAdapter(getChildFragmentManager());

        // Each case adds fragments in the index order that the tab loops and page listeners in
        // onActivityCreated depend on. Any type not listed, including the empty default, leaves
        // the pager without an adapter.
        switch (type) {
            case "post":
                adapter.addFragment(new OverviewFragment(), "OverviewFragment");
                adapter.addFragment(new TextFragment(), "TextFragment");
                adapter.addFragment(new TimelineFragment(), "TimelineFragment");
                adapter.addFragment(new GraphsFragment(), "GraphsFragment");
                adapter.addFragment(new PerspectivesFragment(), "PerspectivesFragment");
                adapter.addFragment(new ContactFragment(), "ContactFragment");
                viewPager.setAdapter(adapter);
                break;
            case "public_release_page":
                adapter.addFragment(new OverviewFragment(), "OverviewFragment");
                adapter.addFragment(new TextFragment(), "TextFragment");
                adapter.addFragment(new TimelineFragment(), "TimelineFragment");
                adapter.addFragment(new GraphsFragment(), "GraphsFragment");
                viewPager.setAdapter(adapter);
                break;
            case "detail_page":
                adapter.addFragment(new OverviewFragment(), "OverviewFragment");
                adapter.addFragment(new TextFragment(), "TextFragment");
                adapter.addFragment(new PerspectivesFragment(), "PerspectivesFragment");
                adapter.addFragment(new ContactFragment(), "ContactFragment");
                viewPager.setAdapter(adapter);
                break;
        }
    }
}
