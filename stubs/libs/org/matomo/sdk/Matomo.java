/*
 * Stand-in for the Matomo Android SDK's Matomo class (not served by any registry here):
 * one shared instance per process that trackers are built against.
 */
package org.matomo.sdk;

import android.content.Context;

public class Matomo {

    private static Matomo instance;

    /**
     * The context is ignored here, unlike in the SDK.
     */
    public static synchronized Matomo getInstance(Context context) {
        if (instance == null) instance = new Matomo();
        return instance;
    }
}
