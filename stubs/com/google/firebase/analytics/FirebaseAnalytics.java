/*
 * Stand-in for Firebase Analytics (the Firebase client can't be had here). It keeps what it is
 * given for this process and logs each event while collection is on.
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

    public enum ConsentType {
        ANALYTICS_STORAGE,
        AD_STORAGE,
        AD_USER_DATA,
        AD_PERSONALIZATION
    }

    public enum ConsentStatus {
        GRANTED,
        DENIED
    }

    private final Map<ConsentType, ConsentStatus> consent = new EnumMap<>(ConsentType.class);
    private final Map<String, String> userProperties = new LinkedHashMap<>();
    private final List<Event> events = new ArrayList<>();
    private boolean collectionEnabled = true;
    private String userId;

    /**
     * The context is not used by this stub, while the SDK takes the application from it.
     */
    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    /** Sets consent; types not in the map keep their earlier status. */
    public synchronized void setConsent(Map<ConsentType, ConsentStatus> consentSettings) {
        consent.putAll(consentSettings);
        Log.i(TAG, "consent: " + consent);
    }

    /** Sets a user property; a null value removes it. */
    public synchronized void setUserProperty(String name, String value) {
        // Names and values of any length are kept here, unlike the SDK, which limits both in
        // length.
        if (value == null) {
            userProperties.remove(name);
        } else {
            userProperties.put(name, value);
        }
        Log.i(TAG, "user property: " + name + " = " + value);
    }

    /** Turns collection on or off; events logged while it is off are dropped. */
    public synchronized void setAnalyticsCollectionEnabled(boolean enabled) {
        collectionEnabled = enabled;
        Log.i(TAG, "collection enabled: " + enabled);
    }

    /** Logs an event; its parameters (none when null) are copied as they are now. */
    public synchronized void logEvent(String name, Bundle params) {
        // No check of the event name is made here, unlike the SDK, which drops events whose names
        // are too long, reserved or not made of letters, digits and underscores.
        if (!collectionEnabled) {
            Log.i(TAG, "event dropped, collection is off: " + name);
            return;
        }
        events.add(new Event(name, params == null ? null : new Bundle(params)));
        Log.i(TAG, "event: " + name + " " + (params == null ? "{}" : params.keySet()));
    }

    /** Sets the user id; null clears it. */
    public synchronized void setUserId(String id) {
        userId = id;
        Log.i(TAG, "user id: " + id);
    }

    /** Clears the analytics data kept on the device: user id, user properties and events. */
    public synchronized void resetAnalyticsData() {
        userId = null;
        userProperties.clear();
        events.clear();
        Log.i(TAG, "analytics data reset");
    }

    /** What was given so far (read by tests). */
    public synchronized Map<ConsentType, ConsentStatus> getConsent() {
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
