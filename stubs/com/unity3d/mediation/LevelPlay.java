/*
 * Stand-in for the LevelPlay ad mediation SDK's entry point (the ad service can't be had here).
 * It keeps what it is given (app key, user id, consent, segment, meta data), logs it, and answers
 * init later on the main looper: success for a non-empty app key, failure otherwise. Ads load as
 * plain placeholders (see PlaceholderAd) and every display is reported to the impression
 * listeners.
 */
package com.unity3d.mediation;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.unity3d.mediation.impression.LevelPlayImpressionData;
import com.unity3d.mediation.impression.LevelPlayImpressionDataListener;
import com.unity3d.mediation.segment.LevelPlaySegment;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class LevelPlay {

    static final String TAG = "LevelPlay";

    private static final Set<LevelPlayImpressionDataListener> impressionListeners = new CopyOnWriteArraySet<>();
    private static final Map<String, String> metaData = new HashMap<>();
    private static Context appContext;
    private static LevelPlayInitRequest initRequest;
    private static boolean consent;
    private static String segmentName;

    private LevelPlay() {
    }

    public static void init(Context context, LevelPlayInitRequest request, LevelPlayInitListener listener) {
        appContext = context.getApplicationContext();
        Log.i(TAG, "init: app key " + request.getAppKey() + ", user id " + request.getUserId());
        post(() -> {
            String appKey = request.getAppKey();
            if (appKey == null || appKey.isEmpty()) {
                Log.w(TAG, "init failed: empty app key");
                listener.onInitFailed(new LevelPlayInitError("The app key is empty"));
                return;
            }
            initRequest = request;
            listener.onInitSuccess(new LevelPlayConfiguration());
        });
    }

    public static void addImpressionDataListener(LevelPlayImpressionDataListener listener) {
        impressionListeners.add(listener);
    }

    /**
     * Accepted at any time here, while the SDK uses meta data only when it is set before init.
     */
    public static void setMetaData(String key, String value) {
        metaData.put(key, value);
        Log.i(TAG, "setMetaData: " + key + " = " + value);
    }

    public static void setConsent(boolean hasConsent) {
        consent = hasConsent;
        Log.i(TAG, "setConsent: " + hasConsent);
    }

    public static void setSegment(LevelPlaySegment segment) {
        segmentName = segment.getSegmentName();
        Log.i(TAG, "setSegment: " + segmentName);
    }

    /**
     * Only logs here, while the SDK opens its integration test suite screen.
     */
    public static void launchTestSuite(Context context) {
        Log.i(TAG, "launchTestSuite from " + context.getClass().getName() + ": app key "
                + (initRequest != null ? initRequest.getAppKey() : null) + ", consent " + consent
                + ", segment " + segmentName + ", meta data " + metaData);
    }

    static boolean isInitialized() {
        return initRequest != null;
    }

    static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /** Tells every impression listener about the display of a loaded ad (no auction: revenue 0). */
    static void reportImpression(LevelPlayAdInfo info) {
        Locale locale = appContext != null
                ? appContext.getResources().getConfiguration().getLocales().get(0)
                : Locale.getDefault();
        LevelPlayImpressionData data = new LevelPlayImpressionData(info.adUnitId, info.adFormat,
                PlaceholderAd.NETWORK, info.adId, info.adFormat, info.auctionId, locale.getCountry(),
                info.placementName, 0.0, "none", segmentName);
        Log.i(TAG, "impression: " + data);
        for (LevelPlayImpressionDataListener listener : impressionListeners) {
            listener.onImpressionSuccess(data);
        }
    }
}
