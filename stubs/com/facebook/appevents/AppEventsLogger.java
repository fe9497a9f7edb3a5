/*
 * Stand-in for the Facebook SDK's app events logger (the Facebook client can't be had here).
 * activateApp and newLogger need the SDK initialised first (FacebookSdk.fullyInitialize);
 * clearUserData clears the data kept for the user (the events logged so far). There is no server
 * to send to: each event is kept in this process and written to the log (tag "AppEventsLogger")
 * with the user id it was logged under; while auto-initialisation is off
 * (FacebookSdk.setAutoInitEnabled) events are dropped.
 */
package com.facebook.appevents;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.facebook.FacebookException;
import com.facebook.FacebookSdk;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Currency;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class AppEventsLogger {

    private static final String TAG = "AppEventsLogger";

    private static final List<String> events = new ArrayList<>();
    private static String userId;

    private final String packageName;

    private AppEventsLogger(String packageName) {
        this.packageName = packageName;
    }

    public static void activateApp(Application application) {
        if (!FacebookSdk.isInitialized()) {
            throw new FacebookException("the SDK has not been initialized");
        }
        Log.i(TAG, "activated " + application.getPackageName());
    }

    public static AppEventsLogger newLogger(Context context) {
        if (!FacebookSdk.isInitialized()) {
            throw new FacebookException("the SDK has not been initialized");
        }
        return new AppEventsLogger(context.getPackageName());
    }

    public void logPurchase(BigDecimal amount, Currency currency, Bundle parameters) {
        log("purchase " + amount.toPlainString() + " " + currency.getCurrencyCode(), parameters);
    }

    public void logEvent(String eventName, Bundle parameters) {
        log("event " + eventName, parameters);
    }

    public static synchronized void setUserID(String id) {
        userId = id;
        Log.i(TAG, "user id: " + id);
    }

    public static synchronized void clearUserID() {
        userId = null;
        Log.i(TAG, "user id cleared");
    }

    /**
     * Here this empties the list of events logged so far, while the SDK's clearUserData clears the
     * user data set through setUserData.
     */
    public static synchronized void clearUserData() {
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
        synchronized (AppEventsLogger.class) {
            if (!FacebookSdk.getAutoInitEnabled()) {
                Log.i(TAG, "dropped, app events are off: " + what);
                return;
            }
            String entry = packageName + " " + what + " " + values + " user=" + userId;
            events.add(entry);
            Log.i(TAG, entry);
        }
    }
}
