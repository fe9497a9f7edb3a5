/*
 * Stand-in for the attribution SDK's entry point (the attribution service can't be had here).
 * It keeps and logs what it is given; start answers the conversion listener with the organic
 * install data of this device (first launch and install time, kept in its own preferences) and
 * the deep link listener from the launching activity's URI, later on the main looper. The device
 * id is made once and kept in the same preferences.
 */
package com.appsflyer;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.appsflyer.deeplink.DeepLinkListener;
import com.appsflyer.deeplink.DeepLinkResult;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TimeZone;

public class AppsFlyerLib {

    private static final String TAG = "AppsFlyer";
    private static final String PREFS = "appsflyer-data";
    private static final String KEY_UID = "uid";
    private static final String KEY_INSTALL_TIME = "install_time";
    private static final String KEY_LAUNCHED = "launched";

    private static final AppsFlyerLib INSTANCE = new AppsFlyerLib();

    /** An event as the SDK would have sent it. */
    public static final class LoggedEvent {
        public final String name;
        public final Map<String, Object> values;

        LoggedEvent(String name, Map<String, Object> values) {
            this.name = name;
            this.values = values;
        }
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<LoggedEvent> events = new ArrayList<>();
    private Map<String, Object> additionalData = new HashMap<>();
    private String devKey;
    private AppsFlyerConversionListener conversionListener;
    private DeepLinkListener deepLinkListener;
    private AppsFlyerConsent consent;
    private String customerUserId;
    private String oneLinkTemplate;
    private String uninstallToken;
    private boolean tcfDataCollection;
    private boolean started;
    private boolean answeredThisLaunch;
    private Uri lastDeepLinkUri;

    public static AppsFlyerLib getInstance() {
        return INSTANCE;
    }

    /** Called once a launch (from Application.onCreate): a new launch answers its first start again. */
    public synchronized void init(String devKey, AppsFlyerConversionListener conversionListener, Context context) {
        this.devKey = devKey;
        this.conversionListener = conversionListener;
        events.clear();
        started = false;
        answeredThisLaunch = false;
        lastDeepLinkUri = null;
        Log.d(TAG, "init devKey=" + devKey);
    }

    public synchronized void subscribeForDeepLink(DeepLinkListener listener) {
        deepLinkListener = listener;
        Log.d(TAG, "subscribeForDeepLink");
    }

    /**
     * Nothing goes to a server, so the conversion data is always the organic record made on this
     * device, unlike the SDK, which reports the attribution its server finds for the install.
     */
    public synchronized void start(Context context) {
        started = true;
        Log.d(TAG, "start");
        boolean firstOfLaunch = !answeredThisLaunch;
        answeredThisLaunch = true;
        boolean hasDevKey = devKey != null && !devKey.isEmpty();

        AppsFlyerConversionListener listener = conversionListener;
        if (firstOfLaunch && listener != null) {
            if (hasDevKey) {
                Map<String, Object> data = organicInstallData(context);
                mainHandler.post(() -> listener.onConversionDataSuccess(data));
            } else {
                mainHandler.post(() -> listener.onConversionDataFail("dev key is missing"));
            }
        }

        Uri uri = context instanceof Activity && ((Activity) context).getIntent() != null
                ? ((Activity) context).getIntent().getData() : null;
        DeepLinkListener linkListener = deepLinkListener;
        if (linkListener != null && (firstOfLaunch || !Objects.equals(uri, lastDeepLinkUri))) {
            lastDeepLinkUri = uri;
            DeepLinkResult result = hasDevKey ? DeepLinkResult.fromUri(uri)
                    : DeepLinkResult.fromError(DeepLinkResult.Error.DEVELOPER_ERROR);
            Log.d(TAG, "deep link " + result.getStatus() + " from " + uri);
            mainHandler.post(() -> linkListener.onDeepLinking(result));
        }
    }

    /** Organic install: is_first_launch is true on the first start on this device only. */
    private Map<String, Object> organicInstallData(Context context) {
        SharedPreferences prefs = prefs(context);
        boolean firstLaunch = !prefs.getBoolean(KEY_LAUNCHED, false);
        long installTime = prefs.getLong(KEY_INSTALL_TIME, System.currentTimeMillis());
        prefs.edit().putBoolean(KEY_LAUNCHED, true).putLong(KEY_INSTALL_TIME, installTime).apply();

        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        Map<String, Object> data = new HashMap<>();
        data.put("af_status", "Organic");
        data.put("af_message", "organic install");
        data.put("is_first_launch", firstLaunch);
        data.put("install_time", format.format(new Date(installTime)));
        return data;
    }

    public synchronized String getAppsFlyerUID(Context context) {
        SharedPreferences prefs = prefs(context);
        String uid = prefs.getString(KEY_UID, null);
        if (uid == null) {
            uid = System.currentTimeMillis() + "-" + (new SecureRandom().nextLong() >>> 1);
            prefs.edit().putString(KEY_UID, uid).apply();
        }
        return uid;
    }

    /**
     * The event is only kept in memory and logged, never sent; getLoggedEvents, which the SDK
     * doesn't have, reads it back.
     */
    public synchronized void logEvent(Context context, String eventName, Map<String, Object> eventValues) {
        Map<String, Object> values = eventValues == null ? new HashMap<>() : new HashMap<>(eventValues);
        events.add(new LoggedEvent(eventName, values));
        Log.d(TAG, "logEvent " + eventName + " " + values);
    }

    public synchronized void logAdRevenue(AFAdRevenueData adRevenueData, Map<String, Object> additionalParameters) {
        Map<String, Object> values = additionalParameters == null ? new HashMap<>() : new HashMap<>(additionalParameters);
        values.put("monetization_network", adRevenueData.monetizationNetwork);
        values.put("mediation_network", adRevenueData.mediationNetwork.name());
        values.put("currency", adRevenueData.currencyIso4217Code);
        values.put("revenue", adRevenueData.revenue);
        events.add(new LoggedEvent("af_ad_revenue", values));
        Log.d(TAG, "logAdRevenue " + values);
    }

    /** null clears the additional data. */
    public synchronized void setAdditionalData(Map<String, Object> data) {
        additionalData = data == null ? new HashMap<>() : new HashMap<>(data);
        Log.d(TAG, "setAdditionalData " + additionalData);
    }

    public synchronized void setConsentData(AppsFlyerConsent consentData) {
        consent = consentData;
        Log.d(TAG, "setConsentData " + consentData);
    }

    public synchronized void setCustomerUserId(String userId) {
        customerUserId = userId;
        Log.d(TAG, "setCustomerUserId " + userId);
    }

    public synchronized void setAppInviteOneLink(String oneLinkId) {
        oneLinkTemplate = oneLinkId;
        Log.d(TAG, "setAppInviteOneLink " + oneLinkId);
    }

    public synchronized void enableTCFDataCollection(boolean enable) {
        tcfDataCollection = enable;
        Log.d(TAG, "enableTCFDataCollection " + enable);
    }

    /**
     * The context is ignored and the token is only kept, while the SDK passes the token to its
     * server.
     */
    public synchronized void updateServerUninstallToken(Context context, String token) {
        uninstallToken = token;
        Log.d(TAG, "updateServerUninstallToken " + token);
    }

    /** The OneLink template the invite links are built from (null when none was set). */
    public synchronized String getAppInviteOneLink() {
        return oneLinkTemplate;
    }

    /** The events kept since this launch's init, oldest first. */
    public synchronized List<LoggedEvent> getLoggedEvents() {
        return Collections.unmodifiableList(new ArrayList<>(events));
    }

    /** The additional data sent with every event. */
    public synchronized Map<String, Object> getAdditionalData() {
        return Collections.unmodifiableMap(additionalData);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
