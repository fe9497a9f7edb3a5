/*
 * Stand-in for the Helpshift support SDK's push entry points (the SDK can't be had here). It
 * keeps the push token and the pushes handed to it for this process, and logs each.
 */
package com.helpshift;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Helpshift {

    private static final String TAG = "Helpshift";

    private static final List<Map<String, String>> pushes = new ArrayList<>();
    private static String pushToken;

    public static synchronized void handlePush(Map<String, String> data) {
        pushes.add(new HashMap<>(data));
        Log.i(TAG, "handlePush: " + data);
    }

    public static synchronized void registerPushToken(String token) {
        pushToken = token;
        Log.i(TAG, "registerPushToken: " + token);
    }

    /** The pushes handled so far, oldest first (read by tests). */
    public static synchronized List<Map<String, String>> getHandledPushes() {
        return new ArrayList<>(pushes);
    }

    /** The last registered push token, or null (read by tests). */
    public static synchronized String getPushToken() {
        return pushToken;
    }
}
