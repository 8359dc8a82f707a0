/*
 * Supplies the app with one analytics tracker, built lazily on the first request from the fixed
 * endpoint and site id and reused after that.
 */
package mil.nga.tearline;

import android.app.Application;

import org.matomo.sdk.Matomo;
import org.matomo.sdk.Tracker;
import org.matomo.sdk.TrackerBuilder;

public class Tearline extends Application {

    private Tracker tracker;
    private final String apiUrl = "https://analytics.example/piwik.php";
    private final int siteId = 250;

    /**
     * Synchronized so that two first calls at once cannot build two trackers.
     */
    public synchronized Tracker getTracker() {
        if (tracker == null) {
            TrackerBuilder builder = TrackerBuilder.createDefault( apiUrl, siteId );
            tracker = builder.build( Matomo.getInstance( this ) );
        }
        return tracker;
    }
}
