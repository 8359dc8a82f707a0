/*
 * Stand-in for the Matomo Android SDK's TrackHelper: the fluent
 * track().screen(path).title(title).with(tracker) call that records a screen view on a Tracker.
 */
package org.matomo.sdk.extra;

import org.matomo.sdk.Tracker;

public class TrackHelper {

    public static TrackHelper track() {
        return new TrackHelper();
    }

    public Screen screen(String path) {
        return new Screen(path);
    }

    public static class Screen {
        private final String path;
        private String title;

        Screen(String path) {
            this.path = path;
        }

        public Screen title(String title) {
            this.title = title;
            return this;
        }

        public void with(Tracker tracker) {
            tracker.trackScreen(path, title);
        }
    }
}
