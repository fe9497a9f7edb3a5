/*
 * Stand-in for Firebase Crashlytics (the Firebase client can't be had here). It keeps the
 * report's log, custom keys, user id and recorded exceptions for this process, and writes each
 * to the device log.
 */
package com.google.firebase.crashlytics;

import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FirebaseCrashlytics {

    private static final String TAG = "FirebaseCrashlytics";

    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    private final List<String> log = new ArrayList<>();
    private final Map<String, String> customKeys = new LinkedHashMap<>();
    private final List<Throwable> exceptions = new ArrayList<>();
    private String userId;

    /**
     * No FirebaseApp is needed here, unlike the SDK, whose getInstance throws
     * IllegalStateException when Firebase was not initialised.
     */
    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public synchronized void log(String message) {
        log.add(message);
        Log.i(TAG, "log: " + message);
    }

    public synchronized void recordException(Throwable throwable) {
        if (throwable == null) {
            Log.w(TAG, "recordException: null ignored");
            return;
        }
        exceptions.add(throwable);
        Log.w(TAG, "recordException (keys " + customKeys + ", user " + userId + ")", throwable);
    }

    public void setCustomKey(String key, int value) {
        setCustomKey(key, String.valueOf(value));
    }

    public synchronized void setCustomKey(String key, String value) {
        // Any number of keys is kept here, while Crashlytics keeps at most 64 custom keys.
        customKeys.put(key, value);
        Log.i(TAG, "setCustomKey: " + key + " = " + value);
    }

    public synchronized void setUserId(String id) {
        userId = id;
        Log.i(TAG, "setUserId: " + id);
    }

    /** The report kept so far: log lines, custom keys, user id and exceptions (read by tests). */
    public synchronized List<String> getLog() {
        return new ArrayList<>(log);
    }

    public synchronized Map<String, String> getCustomKeys() {
        return new LinkedHashMap<>(customKeys);
    }

    public synchronized String getUserId() {
        return userId;
    }

    public synchronized List<Throwable> getExceptions() {
        return new ArrayList<>(exceptions);
    }
}
