/*
 * Stand-in for Firebase Analytics, under the renamed members the code calls (the Firebase client
 * can't be had here): b_2 is the consent type, a_2 the consent status; e sets consent, g a user
 * property, d turns collection on or off, b logs an event, f sets the user id and c resets the
 * data. It keeps what it is given for this process and logs each event while collection is on.
 */
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FirebaseAnalytics {

    private static final String TAG = "FirebaseAnalytics";

    private static FirebaseAnalytics instance;

    /** Consent type. */
    public enum b_2 {
        ANALYTICS_STORAGE,
        AD_STORAGE,
        AD_USER_DATA,
        AD_PERSONALIZATION
    }

    /** Consent status. */
    public enum a_2 {
        GRANTED,
        DENIED
    }

    private final Map<b_2, a_2> consent = new EnumMap<>(b_2.class);
    private final Map<String, String> userProperties = new LinkedHashMap<>();
    private final List<Event> events = new ArrayList<>();
    private boolean collectionEnabled = true;
    private String userId;

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    /** Sets consent; types not in the map keep their earlier status. */
    public synchronized void e(Map<b_2, a_2> consentSettings) {
        consent.putAll(consentSettings);
        Log.i(TAG, "consent: " + consent);
    }

    /** Sets a user property; a null value removes it. */
    public synchronized void g(String name, String value) {
        if (value == null) {
            userProperties.remove(name);
        } else {
            userProperties.put(name, value);
        }
        Log.i(TAG, "user property: " + name + " = " + value);
    }

    /** Turns collection on or off; events logged while it is off are dropped. */
    public synchronized void d(boolean enabled) {
        collectionEnabled = enabled;
        Log.i(TAG, "collection enabled: " + enabled);
    }

    /** Logs an event; its parameters (none when null) are copied as they are now. */
    public synchronized void b(String name, Bundle params) {
        if (!collectionEnabled) {
            Log.i(TAG, "event dropped, collection is off: " + name);
            return;
        }
        events.add(new Event(name, params == null ? null : new Bundle(params)));
        Log.i(TAG, "event: " + name + " " + (params == null ? "{}" : params.keySet()));
    }

    /** Sets the user id; null clears it. */
    public synchronized void f(String id) {
        userId = id;
        Log.i(TAG, "user id: " + id);
    }

    /** Clears the analytics data kept on the device: user id, user properties and events. */
    public synchronized void c() {
        userId = null;
        userProperties.clear();
        events.clear();
        Log.i(TAG, "analytics data reset");
    }

    /** What was given so far (read by tests). */
    public synchronized Map<b_2, a_2> getConsent() {
        return new EnumMap<>(consent);
    }

    public synchronized Map<String, String> getUserProperties() {
        return new LinkedHashMap<>(userProperties);
    }

    public synchronized boolean isCollectionEnabled() {
        return collectionEnabled;
    }

    public synchronized String getUserId() {
        return userId;
    }

    /** Logged events, oldest first. */
    public synchronized List<Event> getEvents() {
        return new ArrayList<>(events);
    }

    /** A logged event: its name and a copy of its parameters (null when it had none). */
    public static final class Event {
        public final String name;
        public final Bundle params;

        Event(String name, Bundle params) {
            this.name = name;
            this.params = params;
        }
    }
}
