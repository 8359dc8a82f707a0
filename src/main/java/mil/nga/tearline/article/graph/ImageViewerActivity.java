package mil.nga.tearline.article.graph;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;

import java.util.ArrayList;
import java.util.Objects;

import mil.nga.tearline.R;
import mil.nga.tearline.utility.Helper;
import mil.nga.tearline.utility.task.ImageDownloadTask;

/**
 * Zoomable full-screen view of one graph image. It needs the extras "imageURL" and "graph_title".
 */
public class ImageViewerActivity extends AppCompatActivity {

    /**
     * Filled by ImageDownloadTask. Every bitmap in this list is recycled in onDestroy, so none may
     * be used after the activity ends.
     */
    private final ArrayList<Bitmap> bitMapArray = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_zoom_image_view);

        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);

        // get passed in the url from zoomed out image view
        Bundle extras = getIntent().getExtras();
        String imageURL = Objects.requireNonNull(extras).getString("imageURL");
        String graphTitle = getIntent().getExtras().getString("graph_title");

        // finds a reference to the toolbar and sets up the title
        Toolbar toolbar = findViewById(R.id.toolbar_zoomimage);
        TextView title = toolbar.findViewById(R.id.graphTitle);
        title.setText(Helper.fromHtml(graphTitle));

        // create instance of ImageViewTouch class
        ImageViewTouch imageViewTouch = findViewById(R.id.imageViewTouch);

        // execute the download and caching of the bit map
        ImageDownloadTask imgDownloadTask = new ImageDownloadTask(this, imageURL, imageViewTouch, bitMapArray);
        imgDownloadTask.execute();
    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();
        // Called after super.onBackPressed so this animation replaces the default exit transition.
        overridePendingTransition(R.anim.back_in, R.anim.back_out);
    }

    @Override
    public void onDestroy() {

        super.onDestroy();

        // loop through the bitMapArray, recycle the bitmap,
        // and prepare for GC
        for (int i = 0; i < bitMapArray.size(); i++) {
            bitMapArray.get(i).recycle();
        }
    }
}
