package mil.nga.tearline.utility.task;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.TextView;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads the image at source with a size-reduced decode, shows it in the ImageViewTouch and
 * appends it to the shared list. The TextView parameters are ignored.
 */
public class ImageDownloadTask extends AsyncTask<TextView, Void, Bitmap> {

    /**
     * The Activity context
     */
    private final Activity act;

    /**
     * The String source of the image of the url
     */
    private final String source;

    /**
     * The ImageViewTouch imageViewTouch to display the image
     */
    private final ImageViewTouch imageViewTouch;

    /**
     * The ArrayList that collects each downloaded Bitmap
     */
    private final ArrayList<Bitmap> bitmapArray;

    /**
     * Constructor to the ImageDownloadTask
     *
     * @param act          the Activity context
     * @param source       the String source of the image of the url
     * @param imageViewTouch  the ImageViewTouch imageViewTouch to display the image
     * @param bitmapArray  the ArrayList that collects each downloaded Bitmap
     */
    public ImageDownloadTask(Activity act, String source, ImageViewTouch imageViewTouch, ArrayList<Bitmap> bitmapArray) {
        this.act = act;
        this.source = source;
        this.imageViewTouch = imageViewTouch;
        this.bitmapArray = bitmapArray;
    }

    /**
     * Safely closes the input stream
     *
     * @param is the input stream to close
     */
    public static void safeClose(InputStream is) {
        // Accepts null and logs instead of throwing, so the finally block in doInBackground can
        // close both streams even when one was never opened.
        try {
            if (null != is) {
                is.close();
            }
        } catch (IOException ex) {
            Log.e("ImageDownloadTask", ex.toString());
        }
    }

    /**
     * Loads the specified url in a background thread, downsampled for large images,
     * and returns the bitmap to post execute
     *
     * @param textViews unused
     *
     * @return the downloaded bitmap, or null on failure
     */
    @Override
    protected Bitmap doInBackground(final TextView... textViews) {
        InputStream boundsStream = null;
        InputStream imageStream = null;
        Bitmap bmp = null;
        try {
            URL url = new URL(source);
            DisplayMetrics metrics = new DisplayMetrics();
            act.getWindowManager().getDefaultDisplay().getMetrics(metrics);

            //decode to first get image height width
            BitmapFactory.Options boundsOptions = new BitmapFactory.Options();
            boundsOptions.inJustDecodeBounds = true;
            // The bounds-only decode consumes this stream, so the image is fetched a second time
            // below for the real decode.
            boundsStream = url.openConnection().getInputStream();
            BitmapFactory.decodeStream(boundsStream, null, boundsOptions);
            int scale = 1;
            // Keeps halving while both sides would still be at least 500 after one more halving,
            // giving a power of two as inSampleSize expects. For example, 4000x3000 gives 2, then
            // 4, then stops because 3000/4/2 = 375, so the result is 1000x750. A failed bounds
            // decode leaves negative sizes, so scale stays 1.
            while (boundsOptions.outWidth / scale / 2 >= 500 && boundsOptions.outHeight / scale / 2 >= 500) {
                scale *= 2;
            }

            //decode the image
            BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
            decodeOptions.inSampleSize = scale;
            imageStream = url.openConnection().getInputStream();
            bmp = BitmapFactory.decodeStream(imageStream, null, decodeOptions);

            return bmp;
        } catch (MalformedURLException ex) {
            // A malformed URL returns null without logging. An IOException is logged and falls
            // through to the null return. Both streams are closed in either case.
            return null;
        } catch (IOException ex) {
            Log.e("ImageDownloadTask", ex.toString());
        } finally {
            safeClose(boundsStream);
            safeClose(imageStream);
        }
        return null;
    }

    /**
     * Stores the bitmap and shows it in the ImageViewTouch
     *
     * @param bmp the image to show
     */
    @Override
    protected void onPostExecute(Bitmap bmp) {
        // A failed download leaves the current image in place and adds nothing to the list. This
        // runs on the UI thread, so the list only grows there.
        if (bmp != null) {
            bitmapArray.add(bmp);
            imageViewTouch.setImageBitmap(bmp);
        }
    }
}
