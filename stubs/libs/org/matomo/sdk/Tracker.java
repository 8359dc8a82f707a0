/*
 * Stand-in for the Matomo Android SDK's Tracker: keeps the screen views recorded through
 * TrackHelper (path, title, user id) until dispatch() writes them to the log and empties the
 * queue. Nothing is sent anywhere.
 */
package org.matomo.sdk;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class Tracker {

    private final String apiUrl;
    private final int siteId;
    private final List<String[]> queue = new ArrayList<>();
    private String userId;

    Tracker(String apiUrl, int siteId) {
        this.apiUrl = apiUrl;
        this.siteId = siteId;
    }

    public synchronized Tracker setUserId(String userId) {
        this.userId = userId;
        return this;
    }

    /**
     * Queues a screen view; called by TrackHelper.
     */
    public synchronized void trackScreen(String path, String title) {
        queue.add(new String[]{path, title, userId});
    }

    public synchronized void dispatch() {
        for (String[] view : queue) {
            Log.i("Tracker", "site " + siteId + " at " + apiUrl + ": screen " + view[0]
                    + " title " + view[1] + " user " + view[2]);
        }
        queue.clear();
    }
}
