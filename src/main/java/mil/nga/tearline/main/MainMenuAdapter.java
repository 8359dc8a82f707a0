package mil.nga.tearline.main;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.elmargomez.typer.Typer;

import java.util.ArrayList;

import mil.nga.tearline.R;
import mil.nga.tearline.utility.Helper;

/**
 * Listview adapter for the article list
 */
public class MainMenuAdapter extends ArrayAdapter<MainMenuItem> {
    // Constructor simply uses the superclass ArrayAdapter constructor
    public MainMenuAdapter(Context context, ArrayList<MainMenuItem> menuItems) {
        // Resource id 0 is passed because getView inflates its own layout instead of using
        // ArrayAdapter's default one.
        super(context, 0, menuItems);
    }

    /**
     * Display title, image, overview and last updated date
     *
     * This method overrides ArrayAdapter's getView method by transforming
     * a MainMenuItem into a view that correctly displays the data contained
     * in the MainMenuItem.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Get the data item for this position
        MainMenuItem menuItem = getItem(position);

        // Check if an existing view is being recycled, otherwise inflate your custom view
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.fragment_main_menu_item, parent, false);
        }

        Context context = convertView.getContext();
        String articleUrl = menuItem.getArticleUrl();

        // Get references to individual views and set their properties
        final ImageView image = (ImageView) convertView.findViewById(R.id.imageView);
        TextView titleView = (TextView) convertView.findViewById(R.id.titleView);
        TextView overviewView = (TextView) convertView.findViewById(R.id.overview);
        // Each call to getView resets the fonts and colours, because a recycled view may still
        // carry settings from another row.
        overviewView.setTypeface(Typer.set(getContext()).getFont("Roboto-Light.ttf"));
        TextView lastUpdatedTitle = (TextView) convertView.findViewById(R.id.lastUpdatedTitle);
        lastUpdatedTitle.setTypeface(Typer.set(getContext()).getFont("Roboto-Light.ttf"));
        lastUpdatedTitle.setTextColor(context.getResources().getColor(R.color.primaryVariant));
        TextView lastUpdated = (TextView) convertView.findViewById(R.id.lastUpdated);
        lastUpdated.setTypeface(Typer.set(getContext()).getFont("Roboto-Light.ttf"));
        lastUpdated.setTextColor(context.getResources().getColor(R.color.primaryVariant));
        TextView numComments = (TextView) convertView.findViewById(R.id.numComments);
        numComments.setTypeface(Typer.set(getContext()).getFont("Roboto-Light.ttf"));
        // Public release pages hide the comment count, and every other type shows it; visibility
        // is set both ways for recycled rows.
        if (menuItem.getArticleType().equals("public_release_page")){
            numComments.setVisibility(View.GONE);
        } else {
            numComments.setVisibility(View.VISIBLE);
        }

        TextView articleUrlView = (TextView) convertView.findViewById(R.id.articleUrl);

        articleUrlView.setText(articleUrl);

		// Title always uses the default typeface
        titleView.setTypeface(null, Typeface.NORMAL);

        // The row view's id becomes the article id, so click handlers can read the article from
        // the view.
        convertView.setId(menuItem.getId());
        String imageUrl= menuItem.getImageUrl();

        Glide.with(getContext())
                .load(imageUrl)
                .override(1000, 1000)
                .fitCenter()
                .placeholder(R.drawable.ic_terrain_black_128dp)
                .into(image);

        // Title and overview are rendered from HTML
        titleView.setText(Helper.fromHtml(menuItem.getTitle()));
        overviewView.setText(Helper.fromHtml(menuItem.getOverview()));
        // The count fills the num_comments format string.
        numComments.setText(getContext().getResources().getString(R.string.num_comments, menuItem.getNumComments()));

        // Set last updated date
        lastUpdated.setText(menuItem.getLastUpdated());

        // Return the completed view to render on screen
        return convertView;
    }
}
