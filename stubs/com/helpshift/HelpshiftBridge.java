/*
 * Stand-in for the Helpshift support SDK's install entry point (the SDK can't be had here). It
 * keeps the configuration it is given for this process and refuses an empty API key or domain.
 */
package com.helpshift;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public class HelpshiftBridge {

    private static final String TAG = "Helpshift";

    private static Context appContext;
    private static String apiKey;
    private static String domain;

    public static synchronized void install(Activity activity, String apiKey, String domain) {
        if (activity == null) {
            throw new IllegalArgumentException("Helpshift install needs an activity");
        }
        if (apiKey == null || apiKey.trim().isEmpty()) {
            throw new IllegalArgumentException("Helpshift install needs an API key");
        }
        if (domain == null || domain.trim().isEmpty()) {
            throw new IllegalArgumentException("Helpshift install needs a domain");
        }
        HelpshiftBridge.appContext = activity.getApplicationContext();
        HelpshiftBridge.apiKey = apiKey;
        HelpshiftBridge.domain = domain;
        Log.i(TAG, "installed for " + appContext.getPackageName() + " at " + domain);
    }

    /** The API key of the last install, or null (read by tests). */
    public static synchronized String getApiKey() {
        return apiKey;
    }

    /** The domain of the last install, or null (read by tests). */
    public static synchronized String getDomain() {
        return domain;
    }
}
