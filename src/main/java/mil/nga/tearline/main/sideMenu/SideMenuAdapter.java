package mil.nga.tearline.main.sideMenu;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;

import java.util.ArrayList;

import mil.nga.tearline.R;
import mil.nga.tearline.utility.Helper;

/**
 * List adapter for the side menu that binds each SideMenuItem's image and title into a reused row
 * view.
 */
public class SideMenuAdapter extends ArrayAdapter<SideMenuItem> {
    public SideMenuAdapter(Context context, ArrayList<SideMenuItem> items) {
        super(context, 0, items);
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        // Get the data item for this position
        SideMenuItem item = getItem(position);
        // Check if an existing view is being reused, otherwise inflate the view
        if (convertView == null) {
            // Inflates without attaching to parent (false), since the ListView itself adds the
            // returned row.
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.fragment_side_menu_item, parent, false);
        }
        // Lookup view for data population
        ImageView image = convertView.findViewById(R.id.side_menu_image);

        // Populate the data into the template view using the data object
        if (item != null) {
            // A null item skips binding, so a recycled row would keep the previous item's image
            // and title.
            convertView.setId(item.getTermId());
            Glide.with(getContext()).load(item.getImageUrl()).into(image);
            TextView title = convertView.findViewById(R.id.side_menu_title);
            // Titles can carry HTML markup, so they go through Helper.fromHtml rather than setText
            // on the raw string.
            title.setText(Helper.fromHtml(item.getTitle()));
        }
        // Return the completed view to render on screen
        return convertView;
    }
}
