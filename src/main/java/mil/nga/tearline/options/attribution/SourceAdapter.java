package mil.nga.tearline.options.attribution;

import android.content.Context;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.elmargomez.typer.Typer;

import java.util.ArrayList;

import mil.nga.tearline.R;
import mil.nga.tearline.utility.Helper;

/**
 *Adapter for the sources activity list view items.
 *
 */
public class SourceAdapter extends ArrayAdapter<SourceItem> {

    public SourceAdapter(Context context, ArrayList<SourceItem> sourceItems) {
        // Resource id 0 is passed because getView inflates its own row layout instead of relying
        // on ArrayAdapter's default.
        super(context, 0, sourceItems);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SourceItem sourceItem = getItem(position);

        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(R.layout.fragment_source_item, parent, false);
        }

        TextView title = convertView.findViewById(R.id.title);
        title.setTypeface(Typer.set(getContext()).getFont("Roboto-Medium.ttf"));

        TextView copyright = convertView.findViewById(R.id.copyright);
        copyright.setTypeface(Typer.set(getContext()).getFont("Roboto-Light.ttf"));

        TextView license = convertView.findViewById(R.id.license);
        license.setTypeface(Typer.set(getContext()).getFont("Roboto-Regular.ttf"));

        String copyrightText = sourceItem.getCopyright();

        String titleHtml = "<a href='" + sourceItem.getUrl() + "'>"
                + sourceItem.getTitle() + "</a>";

        title.setLinksClickable(true);
        // Setting the movement method before setText makes TextView keep the text as a Spannable,
        // which the cast below relies on; links also need it to respond to taps.
        title.setMovementMethod(LinkMovementMethod.getInstance());
        title.setText(Helper.fromHtml(titleHtml));
        removeUnderlines((Spannable)title.getText());

        license.setLinksClickable(true);
        license.setMovementMethod(LinkMovementMethod.getInstance());
        license.setText(Helper.fromHtml(sourceItem.getLicense()));
        removeUnderlines((Spannable)license.getText());

        // Both branches set visibility because a recycled row keeps whatever state the previous
        // item left.
        if (!copyrightText.equals("UNSTATED")) {
            copyright.setText(copyrightText);
            copyright.setVisibility(View.VISIBLE);
        } else {
            copyright.setVisibility(View.GONE);
        }

        return convertView;
    }

    //Prevents links from appearing underlined in the TextView.
    public void removeUnderlines(Spannable text) {
        // getSpans returns an array, so removing and re-adding spans inside the loop does not
        // disturb the iteration; each replacement keeps the original start, end and URL.
        URLSpan[] spans = text.getSpans(0, text.length(), URLSpan.class);

        for (URLSpan span : spans) {
            int start = text.getSpanStart(span);
            int end = text.getSpanEnd(span);
            text.removeSpan(span);
            span = new NoUnderlineUrlSpan(span.getURL());
            text.setSpan(span, start, end, 0);
        }
    }
}
