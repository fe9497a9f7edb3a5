/*
 * Stand-in for the Facebook SDK's app events logger, under the renamed members the code calls
 * (the Facebook client can't be had here). a activates the app (the SDK must be initialised,
 * x_2.j), g makes a logger, e logs an event, f a purchase, h sets the user id, c clears it and b
 * clears the data kept for the user (the events logged so far). There is no server to send to:
 * each event is kept in this process and written to the log (tag "AppEventsLogger") with the
 * user id it was logged under; while app events are off (x_2.X) events are dropped.
 */
package com.facebook.appevents;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.facebook.FacebookException;
import com.facebook.x_2;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Currency;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class p_2 {

    private static final String TAG = "AppEventsLogger";

    private static final List<String> events = new ArrayList<>();
    private static String userId;

    private final String packageName;

    private p_2(String packageName) {
        this.packageName = packageName;
    }

    public static void a(Application application) {
        if (!x_2.isInitialized()) {
            throw new FacebookException("the SDK has not been initialized");
        }
        Log.i(TAG, "activated " + application.getPackageName());
    }

    public static p_2 g(Context context) {
        if (!x_2.isInitialized()) {
            throw new FacebookException("the SDK has not been initialized");
        }
        return new p_2(context.getPackageName());
    }

    public void f(BigDecimal amount, Currency currency, Bundle parameters) {
        log("purchase " + amount.toPlainString() + " " + currency.getCurrencyCode(), parameters);
    }

    public void e(String eventName, Bundle parameters) {
        log("event " + eventName, parameters);
    }

    public static synchronized void h(String id) {
        userId = id;
        Log.i(TAG, "user id: " + id);
    }

    public static synchronized void c() {
        userId = null;
        Log.i(TAG, "user id cleared");
    }

    public static synchronized void b() {
        events.clear();
        Log.i(TAG, "user data cleared");
    }

    private void log(String what, Bundle parameters) {
        Map<String, Object> values = new TreeMap<>();
        if (parameters != null) {
            for (String key : parameters.keySet()) {
                values.put(key, parameters.get(key));
            }
        }
        synchronized (p_2.class) {
            if (!x_2.isAppEventsEnabled()) {
                Log.i(TAG, "dropped, app events are off: " + what);
                return;
            }
            String entry = packageName + " " + what + " " + values + " user=" + userId;
            events.add(entry);
            Log.i(TAG, entry);
        }
    }
}
