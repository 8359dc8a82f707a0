/*
 * Shows one article as a set of swipeable, tabbed pages whose makeup depends on the article's
 * type, which ArticleData looks up from the "articleId" intent extra. onCreate resolves the type
 * first. setupViewPager then fills the pager with the fragments for that type. After that, the
 * matching switch case links the tab strip to the pager, labels each tab through configureTab and
 * decides whether the floating button and the disclosure banner show. The tab indices in onCreate
 * and the fragment order in setupViewPager must stay in step.
 */
package mil.nga.tearline.article;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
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

public class ArticlePageActivity extends AppCompatActivity {
	TextView banner;
	/**
	 * Starts empty, so when the intent has no extras neither switch matches: the pager gets no
	 * adapter, no page listener is added and no tab is labelled.
	 */
	private String type = "";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_page_main);
		final ArticleData articleData = new ArticleData(this);

		overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
		final Toolbar toolbar = findViewById(R.id.toolbar_top);
		toolbar.setVisibility(View.GONE);
		setSupportActionBar(toolbar);
		// requireNonNull makes a missing action bar fail here rather than at the next call.
		Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(false);

		// Articles hold different data sets based on the type (post, detail_page, public_release_page)
		// get type of selected article
		Bundle extras = getIntent().getExtras();
		if(extras != null) {
			// Bundle.getInt returns 0 when the extra is absent from a present bundle, so the
			// lookup then runs with id 0.
			type = articleData.getType(extras.getInt("articleId"));
		}


		MyViewPager viewPager = findViewById(R.id.viewpager);
		// Must run before the switch below, because setupWithViewPager builds its tabs from the
		// adapter set here; without it getTabCount would be zero.
		setupViewPager(viewPager);
		// Keeps one neighbouring page alive on each side, so swiping back by one page does not
		// rebuild that fragment's view.
		viewPager.setOffscreenPageLimit(1);
		final FloatingActionButton fab = findViewById(R.id.fab);
		final FloatingActionButton up = findViewById(R.id.up);
		final FloatingActionButton down = findViewById(R.id.down);
		// All three buttons start hidden because the listeners react only to later page
		// selections; the first page relies on this state.
		fab.hide();
		up.hide();
		down.hide();

		this.banner = findViewById(R.id.disclosure);
		// Each case adds its own page listener, ties the tab strip to the pager and labels the
		// tabs by index; an unknown type skips all of this.
		switch (this.type){
			case "post":
				viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
					@Override
					public void onPageSelected(int position) {
						// Dismisses any open keyboard on every page change, so a keyboard opened
						// on one page does not stay over the next.
						Helper.hideKeyboard(getApplicationContext(), viewPager);
						// In the post layout (Overview, Text, Timeline, Graphs, Perspectives,
						// Contact), index 4 is PerspectivesFragment, the only page that shows fab;
						// up and down stay hidden on every page.
						if(position == 4){
							fab.show();
							up.hide();
							down.hide();
						}else{
							fab.hide();
							up.hide();
							down.hide();
						}
					}
					@Override
					public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
					}
					@Override
					public void onPageScrollStateChanged(int state) {
					}
				});
				final TabLayout tabLayout = findViewById(R.id.tabs);
				tabLayout.setupWithViewPager(viewPager);
				// The banner shows for post and detail_page articles and is hidden for
				// public_release_page.
				this.banner.setVisibility(View.VISIBLE);

				for(int i = 0; i < tabLayout.getTabCount(); i++) {
					// The decor root is passed only for layout parameters; with attachToRoot false
					// the view stays detached until configureTab sets it as the tab's custom view.
					View tab = getLayoutInflater().inflate(R.layout.activity_custom_tab,
							(ViewGroup) getWindow().getDecorView().getRootView(), false);
					// loop through and configure each tab
					if(i == 0){
						// Titles and icons must match the fragment order in setupViewPager; i
						// stops at getTabCount, so index 5 is reached only because six fragments
						// were added.
						configureTab(tab, Objects.requireNonNull(tabLayout.getTabAt(i)),
								getResources().getString(R.string.tab_overview), R.drawable.ic_library_books);
					}else if(i == 1){
						configureTab(tab, Objects.requireNonNull(tabLayout.getTabAt(i)),
								getResources().getString(R.string.tab_text), R.drawable.ic_track_changes);
					}else if(i == 2){
						configureTab(tab, Objects.requireNonNull(tabLayout.getTabAt(i)),
								getResources().getString(R.string.tab_timeline), R.drawable.ic_timeline);
					}else if(i == 3){
						configureTab(tab, Objects.requireNonNull(tabLayout.getTabAt(i)),
								getResources().getString(R.string.tab_graphs), R.drawable.ic_insert_chart);
					}else if(i == 4){
						configureTab(tab, Objects.requireNonNull(tabLayout.getTabAt(i)),
								getResources().getString(R.string.tab_perspec), R.drawable.ic_question_answer);
					}else if(i == 5){
						configureTab(tab, Objects.requireNonNull(tabLayout.getTabAt(i)),
								getResources().getString(R.string.tab_contact), R.drawable.ic_feedback);
					}
				}
				break;


			case "detail_page":
				viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
					@Override
					public void onPageSelected(int position) {
						Helper.hideKeyboard(getApplicationContext(), viewPager);
						// For detail_page the pages are Overview, Text, Perspectives and Contact,
						// so index 2 is PerspectivesFragment, again the only page with fab.
						if(position == 2){
							fab.show();
							up.hide();
							down.hide();
						}else{
							fab.hide();
							up.hide();
							down.hide();
						}
					}
					@Override
					public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
					}
					@Override
					public void onPageScrollStateChanged(int state) {
					}
				});
				final TabLayout tabLayoutDetail = findViewById(R.id.tabs);
				tabLayoutDetail.setupWithViewPager(viewPager);
				this.banner.setVisibility(View.VISIBLE);

				for(int i = 0; i < tabLayoutDetail.getTabCount(); i++){
					View tab = getLayoutInflater().inflate(R.layout.activity_custom_tab,
							(ViewGroup) getWindow().getDecorView().getRootView(), false);
					// loop through and configure each tab
					if(i == 0){
						configureTab(tab, Objects.requireNonNull(tabLayoutDetail.getTabAt(i)),
								getResources().getString(R.string.tab_overview), R.drawable.ic_library_books);
					}else if(i == 1){
						configureTab(tab, Objects.requireNonNull(tabLayoutDetail.getTabAt(i)),
								getResources().getString(R.string.tab_text), R.drawable.ic_track_changes);
					}else if(i == 2){
						configureTab(tab, Objects.requireNonNull(tabLayoutDetail.getTabAt(i)),
								getResources().getString(R.string.tab_perspec), R.drawable.ic_question_answer);
					}else if(i == 3){
						configureTab(tab, Objects.requireNonNull(tabLayoutDetail.getTabAt(i)),
								getResources().getString(R.string.tab_contact), R.drawable.ic_feedback);
					}
				}
				break;


			case "public_release_page":
				viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
					@Override
					public void onPageSelected(int position) {
						Helper.hideKeyboard(getApplicationContext(), viewPager);
						// public_release_page has no Perspectives page, so fab stays hidden on
						// whichever page is selected.
						fab.hide();
						up.hide();
						down.hide();
					}
					@Override
					public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
					}
					@Override
					public void onPageScrollStateChanged(int state) {
					}
				});
				final TabLayout tabLayoutPublicRelease = findViewById(R.id.tabs);
				tabLayoutPublicRelease.setupWithViewPager(viewPager);
				this.banner.setVisibility(View.GONE);

				for(int i = 0; i < tabLayoutPublicRelease.getTabCount(); i++){
					View tab = getLayoutInflater().inflate(R.layout.activity_custom_tab,
							(ViewGroup) getWindow().getDecorView().getRootView(), false);

					// loop through and configure each tab
					if(i == 0){
						configureTab(tab, Objects.requireNonNull(tabLayoutPublicRelease.getTabAt(i)),
								getResources().getString(R.string.tab_overview), R.drawable.ic_library_books);

					}else if(i == 1){
						configureTab(tab, Objects.requireNonNull(tabLayoutPublicRelease.getTabAt(i)),
								getResources().getString(R.string.tab_text), R.drawable.ic_track_changes);

					}else if(i == 2){
						configureTab(tab, Objects.requireNonNull(tabLayoutPublicRelease.getTabAt(i)),
								getResources().getString(R.string.tab_timeline), R.drawable.ic_timeline);

					}else if(i == 3){
						configureTab(tab, Objects.requireNonNull(tabLayoutPublicRelease.getTabAt(i)),
								getResources().getString(R.string.tab_graphs), R.drawable.ic_insert_chart);

					}
				}
				break;
		}
	}

	/**
	 * Sets icon, title and font of a custom tab view and attaches it to the tab
	 * @param tab tab
	 * @param tabItem the tab that receives the view
	 * @param title title
	 * @param icon icon
	 */
	private void configureTab(View tab, TabLayout.Tab tabItem, String title, int icon){
		// Each call needs a freshly inflated view, since the view becomes the custom view of
		// exactly one tab.
		final View tabIcon = tab.findViewById(R.id.icon);
		tabIcon.setBackgroundResource(icon);
		final TextView tabView = tab.findViewById(R.id.textView);
		tabView.setText(title);
		// Typer looks up the named font on every call, so every tab gets the same typeface.
		tabView.setTypeface(Typer.set(this).getFont("Roboto-Regular.ttf"));
		tabItem.setCustomView(tab);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returns true without inflating a menu, so the bar carries no menu items.
		return true;
	}

	@Override
	public void onBackPressed() {
		// Closes the activity directly instead of passing Back to the superclass.
		finish();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The up arrow closes the activity the same way Back does; any other item goes to the
		// default handling.
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Adds the fragments for the article type to the pager
	 * @param viewPager viewPager
	 */
	private void setupViewPager(ViewPager viewPager) {
		// Fragments are added in tab order, and each one's adapter index is the position used by
		// the page listeners and tab labels in onCreate.
		ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager());
		switch (this.type){
			case "post":
				adapter.addFragment(new OverviewFragment(), "OverviewFragment");
				adapter.addFragment(new TextFragment(), "TextFragment");
				adapter.addFragment(new TimelineFragment(), "TimelineFragment");
				adapter.addFragment(new GraphsFragment(), "GraphsFragment");
				adapter.addFragment(new PerspectivesFragment(), "PerspectivesFragment");
				adapter.addFragment(new ContactFragment(), "ContactFragment");
				// The adapter is set only inside a matching case, so an unrecognised type leaves
				// the pager empty.
				viewPager.setAdapter(adapter);
				break;
			case "detail_page":
				adapter.addFragment(new OverviewFragment(), "OverviewFragment");
				adapter.addFragment(new TextFragment(), "TextFragment");
				adapter.addFragment(new PerspectivesFragment(), "PerspectivesFragment");
				adapter.addFragment(new ContactFragment(), "ContactFragment");
				viewPager.setAdapter(adapter);
				break;
			case "public_release_page":
				// public_release_page has no Perspectives or Contact page, leaving four pages.
				adapter.addFragment(new OverviewFragment(), "OverviewFragment");
				adapter.addFragment(new TextFragment(), "TextFragment");
				adapter.addFragment(new TimelineFragment(), "TimelineFragment");
				adapter.addFragment(new GraphsFragment(), "GraphsFragment");
				viewPager.setAdapter(adapter);
				break;
		}

	}

}
