package mil.nga.tearline.options.attribution;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.util.Log;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.elmargomez.typer.Typer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import mil.nga.tearline.R;

/**
 * Implements the Ui for the references list view.
 *
 */
public class SourcesActivity extends AppCompatActivity {

    /**
     * Created before loadSources runs, which adds rows through it.
     */
    private SourceAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_source);
        // Applied right after setContentView so the entry animation replaces the default one.
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);

        Toolbar toolBarTop = findViewById(R.id.toolbar_top);
        TextView titleView = toolBarTop.findViewById(R.id.toolbar_title);
        titleView.setTypeface(Typer.set(this).getFont("Roboto-Light.ttf"));

        ArrayList<SourceItem> sourceItems = new ArrayList<>();
        adapter = new SourceAdapter(this, sourceItems);

        ListView sourceListView = findViewById(android.R.id.list);
        sourceListView.setAdapter(adapter);

        loadSources(this);
    }

    /*
        Each list item is made up from 5 lines of text, the last one empty. This method iterates
        through the lines, creates a new source item once it has read four lines of text,
        adds it to the list, skips the empty line, and repeats.
     */
    public void loadSources(Context context) {
        AssetManager assets = context.getAssets();
        try {
            // A missing asset lands in the catch below and leaves the list empty.
            InputStream sourceStream = assets.open("Sources.txt");
            BufferedReader sourceReader = new BufferedReader(new InputStreamReader(sourceStream));
            String line;
            String title = "";
            String copyright = "";
            String url = "";
            String license;
            int lineCount = 0;
            while ((line = sourceReader.readLine()) != null) {
                if (lineCount == 0) {
                    lineCount +=1;
                    title = line;
                } else if (lineCount == 1) {
                    lineCount +=1;
                    url = line;
                } else if (lineCount == 2) {
                    lineCount +=1;
                    copyright = line;
                } else if (lineCount == 3) {
                    license = line;
                    SourceItem sourceItem = new SourceItem(title, url, copyright, license);
                    adapter.add(sourceItem);

                    //Skip empty line.
                    sourceReader.readLine();
                    lineCount = 0;
                }
            }
            sourceReader.close();
        } catch (IOException error) {
            // Any items added before the failure stay in the list.
            Log.e("Attribution", error.toString());
        }
    }
}
