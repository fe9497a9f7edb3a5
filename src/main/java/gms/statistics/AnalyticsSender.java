/*
 * Static glue between the app's native bridge and several analytics SDKs: init() records the
 * hosting activity class, seeds conversion data and registers named bridge functions, and each
 * function routes its JSON argument to Firebase, AppsFlyer and/or the Facebook logger. A system
 * receives calls only when it was set up (onCreateApp for AppsFlyer, the AnalyticsSender_init
 * bridge call for Firebase and Facebook) and is also named in the request's "systems" array.
 * Conversion and deep-link results arriving from AppsFlyer or from launch intents are kept in
 * static JSON objects and pushed to the bridge as events, or held until onResume while the app is
 * in the background. Expected call order is onCreateApp, then init, then the bridge's
 * AnalyticsSender_init before any logging call. GDPR and TCF consent state is read from the
 * default shared preferences and gathered through the User Messaging Platform.
 */
package gms.statistics;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.preference.PreferenceManager;

import com.appsflyer.AppsFlyerConsent;
import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.appsflyer.deeplink.DeepLinkListener;
import com.appsflyer.deeplink.DeepLinkResult;
import com.appsflyer.share.LinkGenerator;
import com.appsflyer.share.ShareInviteHelper;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import gms.nativeBridge.NativeBridge;
import gms.secureStorage.SecureStorage;
import gms.utils.JsonHelper;

import java.lang.reflect.InvocationTargetException;
import java.math.BigDecimal;
import java.util.Collections;
import java.util.Currency;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static state, so every activity instance and callback shares the same maps, flags and
 * SDK handles for the whole process.
 */
public class AnalyticsSender {
    private static final String TAG = "AnalyticsSender";
    private static final String CONVERSION_DATA_LOADED_METHOD = "loadConversionData";
    private static final String CONVERSION_DATA_ERROR_METHOD = "onConversionDataError";
    private static final String DEEPLINK_HANDLED_METHOD = "onDeeplinkHandled";
    private static final String TCF_CONSENT_RESPONSE = "onTCFConsent";
    /**
     * Set by init and used by getActivity to reach the current activity reflectively; null until
     * init runs.
     */
    private static Class<?> _activityClass;
    /**
     * Last conversion payload known to the bridge; init seeds it with channel and
     * install_from_store, and the conversion listener replaces it wholesale.
     */
    private static JSONObject _conversionData = new JSONObject();
    /**
     * Last deep-link payload; processUri and deepLinkListener compare new payloads against its
     * string form so repeats are not dispatched again.
     */
    private static JSONObject _deeplinkData = new JSONObject();
    private static String _cInstallId = null;
    private static String channelOfDistribution = null;
    /**
     * Starts true so events produced before init marks the app as foreground are deferred instead
     * of dispatched.
     */
    private static boolean _isAppInBackground = true;
    private static boolean _isAppsflyerStarted = false;
    /**
     * Set when a conversion or deep-link payload arrived in the background; onResume dispatches
     * the payload and clears the flag.
     */
    private static boolean _conversionDataUpdated = false;
    private static boolean _deeplinkDataUpdated = false;
    private static final String INSTALL_ID_STORAGE_KEY = "c_install_id";
    private static FirebaseAnalytics _mFirebaseAnalytics;
    private static AppEventsLogger _fbLogger;
    private static ConsentInformation _consentInformation;
    private static final String FIREBASE = "firebase";
    private static final String APPSFLYER = "appsflyer";
    private static final String FACEBOOK = "facebook";
    /**
     * Names of systems that were actually initialised; isSystemAvailable and the direct contains
     * checks consult it before touching any SDK handle.
     */
    private static final Set<String> _availableSystems = new HashSet<>();
    /**
     * Accumulated AppsFlyer additional data; every update resends the whole map, so earlier keys
     * such as gl_install_id stay attached.
     */
    private static final Map<String, Object> _afAdditionalData = new HashMap<>();

	/**
	 * With GDPR in effect the answer comes from the UMP consent information, which needs init to
	 * have run; otherwise ads are always allowed.
	 */
	public static boolean canRequestAds() {
		if (isGDPRApplies()) {
			return _consentInformation.canRequestAds();
		}
		return true;
	}

    /**
     * Calls a static no-argument getContext method on the activity class recorded by init;
     * invoke(null) works only because that method is static, and any reflective failure surfaces
     * as the declared exceptions.
     */
    private static Activity getActivity() throws InvocationTargetException, IllegalAccessException, NoSuchMethodException {
        return (Activity) _activityClass.getMethod("getContext").invoke(null);
    }

    /**
     * Lazily loads the install id and caches it; an empty stored value counts as absent, so a
     * fresh random UUID is generated and persisted, which is how resetData forces a new id.
     */
    public static String getInstallId() {
        if (_cInstallId == null) {
            _cInstallId = SecureStorage.getStorageValue(INSTALL_ID_STORAGE_KEY);
            if (_cInstallId.isEmpty()) {
                _cInstallId = UUID.randomUUID().toString();
                SecureStorage.setStorageValue(INSTALL_ID_STORAGE_KEY, _cInstallId);
            }
        }
        return _cInstallId;
    }

    /**
     * Splits a raw query on '&' and '=' with no URL decoding; "x=1&y" gives {x:"1", y:""}, "a=b=c"
     * keeps only "b", and a repeated key keeps its last value.
     */
    private static Map<String, String> getQueryMap(String query) {
        Map<String, String> map = new HashMap<>();
        String[] params = query.split("&");
        for (String param : params) {
            String[] pair = param.split("=");
            if (pair.length > 1) {
                map.put(pair[0], pair[1]);
            } else {
                map.put(pair[0], "");
            }
        }
        return map;
    }

    /**
     * Returns true when GDPR does not apply; otherwise consent needs the TCF purpose string to be
     * at least ten characters with '1' at indexes 0-3, 6, 8 and 9, which are purposes 1-4, 7, 9
     * and 10 under the TCF convention that index n stands for purpose n+1.
     */
    private static boolean hasTCFConsent() {
        try {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
            // An absent IABTCF_gdprApplies key defaults to 1, so a device without TCF data is
            // treated as under GDPR.
            int gdprApplies = preferences.getInt("IABTCF_gdprApplies", 1);
            if (gdprApplies != 1) {
                return true;
            }
            String purposeConsents = preferences.getString("IABTCF_PurposeConsents", "");
            if (purposeConsents.length() > 9 &&
                    purposeConsents.charAt(0) == '1' &&
                    purposeConsents.charAt(1) == '1' &&
                    purposeConsents.charAt(2) == '1' &&
                    purposeConsents.charAt(3) == '1' &&
                    purposeConsents.charAt(6) == '1' &&
                    purposeConsents.charAt(8) == '1' &&
                    purposeConsents.charAt(9) == '1') {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Must run after onCreateApp so the AppsFlyer entry is already in _availableSystems when the
     * bridge's init function checks for it.
     */
    public static void init(Activity activity, Bundle buildConfigData) {
        _activityClass = activity.getClass();
        _consentInformation = UserMessagingPlatform.getConsentInformation(activity);

        try {
            // A missing CHANNEL key leaves the channel out; a failure here, such as an installer
            // lookup error or a null bundle, skips the rest of this block but not the
            // registrations below.
            channelOfDistribution = buildConfigData.getString("CHANNEL");
            if (channelOfDistribution != null) {
                _conversionData.put("channel", channelOfDistribution);
            }
            _conversionData.put("install_from_store", isInstalledFromStore(activity));
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Runs while _isAppInBackground is still true, so a deep link in the launch intent is
        // stored and flagged for onResume rather than dispatched before the script side is ready.
        processUri(activity.getIntent().getData());
        AnalyticsSender._isAppInBackground = false;

        // Bridge entry that turns on the SDKs for this session; until it runs, _mFirebaseAnalytics
        // and _fbLogger stay null and FIREBASE and FACEBOOK are absent from the available set.
        NativeBridge.registerFunction("AnalyticsSender_init", (arg) -> {
            boolean isAnalyticsDisabled = false;
            boolean firebaseEnabled = true;

            try {
                // If analytics_disabled is missing the exception skips reading firebase_enabled
                // too, so both keep their defaults of false and true.
                isAnalyticsDisabled = arg.getBoolean("analytics_disabled");
                firebaseEnabled = arg.getBoolean("firebase_enabled");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Disabling analytics also withdraws AppsFlyer, which onCreateApp may already have
            // started, and leaves Firebase and Facebook uninitialised.
            if (isAnalyticsDisabled) {
                _availableSystems.remove(APPSFLYER);
                return new JSONObject();
            }

            String installId = getInstallId();

            _mFirebaseAnalytics = FirebaseAnalytics.getInstance(activity);
            // All four Firebase consent types are granted unconditionally here, before collection
            // is switched on or off by firebase_enabled.
            Map<FirebaseAnalytics.ConsentType, FirebaseAnalytics.ConsentStatus> consent = new EnumMap<>(FirebaseAnalytics.ConsentType.class);
            consent.put(FirebaseAnalytics.ConsentType.ANALYTICS_STORAGE, FirebaseAnalytics.ConsentStatus.GRANTED);
            consent.put(FirebaseAnalytics.ConsentType.AD_STORAGE, FirebaseAnalytics.ConsentStatus.GRANTED);
            consent.put(FirebaseAnalytics.ConsentType.AD_USER_DATA, FirebaseAnalytics.ConsentStatus.GRANTED);
            consent.put(FirebaseAnalytics.ConsentType.AD_PERSONALIZATION, FirebaseAnalytics.ConsentStatus.GRANTED);
            _mFirebaseAnalytics.setConsent(consent);
            _mFirebaseAnalytics.setUserProperty("gl_install_id", installId);
            _mFirebaseAnalytics.setAnalyticsCollectionEnabled(firebaseEnabled);
            _availableSystems.add(FIREBASE);

            if (_availableSystems.contains(APPSFLYER)) {
                // Reads the cached field that getInstallId just filled, so the AppsFlyer
                // additional data carries the same id as the Firebase user property.
                _afAdditionalData.put("gl_install_id", _cInstallId);
                AppsFlyerLib.getInstance().setAdditionalData(_afAdditionalData);
                AppsFlyerLib.getInstance().setConsentData(AppsFlyerConsent.forNonGDPRUser());
            }

            // Facebook is enabled only when the build config carries a non-empty application id.
            String fbAppID = buildConfigData == null ? null : buildConfigData.getString("com.facebook.sdk.ApplicationId");
            if (fbAppID != null && !fbAppID.isEmpty()) {
                _availableSystems.add(FACEBOOK);
                FacebookSdk.setAutoInitEnabled(true);
                FacebookSdk.fullyInitialize();

                AppEventsLogger.activateApp(activity.getApplication());
                _fbLogger = AppEventsLogger.newLogger(activity);
            }

            return new JSONObject();
        });

        // Reads all six purchase fields before logging anything, so a missing or mistyped field
        // throws JSONException and no system records the purchase.
        NativeBridge.registerFunction("AnalyticsSender_logPurchaseEvent", (arg) -> {
            try {
                JSONObject data = arg.getJSONObject("data");
                JSONArray systems = arg.getJSONArray("systems");

                String orderId = data.getString("transaction");
                String productId = data.getString("product");
                String currencyCode = data.getString("currency");
                double revenue = data.getDouble("price");
                double modifyPrice = data.getDouble("modify_price");
                String paymentMethod = data.getString("payment_method");

                if (isSystemAvailable(systems, APPSFLYER)) {
                    Map<String, Object> purchase = new HashMap<>();
                    purchase.put("af_content_id", productId);
                    purchase.put("af_revenue", revenue);
                    purchase.put("af_currency", currencyCode);
                    purchase.put("af_order_id", orderId);
                    purchase.put("payment_method", paymentMethod);

                    AppsFlyerLib.getInstance().logEvent(getActivity(), "af_purchase", purchase);

                    // The second AppsFlyer event reuses the same map with revenue scaled by
                    // modify_price and rounded to cents: price 4.99 with modify_price 0.7 gives
                    // 3.493, then Math.round(349.3) = 349, so 3.49.
                    modifyPrice = modifyPrice * revenue;
                    purchase.put("af_revenue", Math.round(modifyPrice * 100.0) / 100.0);
                    AppsFlyerLib.getInstance().logEvent(getActivity(), "PurchaseM", purchase);
                }

                if (isSystemAvailable(systems, FACEBOOK)) {
                    // Currency.getInstance needs a valid ISO 4217 code and throws
                    // IllegalArgumentException for an unknown one.
                    Currency currency = Currency.getInstance(currencyCode);
                    BigDecimal amount = BigDecimal.valueOf(revenue);
                    Bundle facebookBundle = new Bundle();
                    facebookBundle.putString("fb_content_id", productId);
                    _fbLogger.logPurchase(amount, currency, facebookBundle);
                }

                if (isSystemAvailable(systems, FIREBASE)) {
                    Bundle params = new Bundle();
                    params.putString("currency", currencyCode);
                    params.putDouble("value", revenue);
                    params.putString("item_id", productId);
                    params.putString("transaction_id", orderId);
                    _mFirebaseAnalytics.logEvent("purchase", params);
                }

            } catch (JSONException | IllegalAccessException | InvocationTargetException |
                     NoSuchMethodException e) {
                Log.e(TAG, e.getMessage());
            }
            return new JSONObject();
        });

        // Sends a custom event to Firebase and Facebook only; AppsFlyer events go through the
        // dedicated appsflyerEvent functions.
        NativeBridge.registerFunction("AnalyticsSender_logEvent", (arg) -> {
            try {
                JSONObject data = arg.getJSONObject("data");
                JSONArray systems = arg.getJSONArray("systems");
                String event = data.getString("event");
                // The value is discarded, but a missing or non-numeric ltvValueInCents still
                // throws and drops the whole event.
                data.getLong("ltvValueInCents");

                Bundle params = null;
                // isNull is true for an absent key as well as an explicit null, in which case
                // params stays null and the event is logged without parameters.
                if (!data.isNull("parameters")) {
                    JSONObject jsonParameters = data.getJSONObject("parameters");
                    JsonHelper.toMapOfStrings(jsonParameters);
                    params = new Bundle();
                    for (Iterator<String> iter = jsonParameters.keys(); iter.hasNext(); ) {
                        String key = iter.next();
                        Object value = jsonParameters.get(key);
                        // Maps org.json value types onto Bundle types; anything else, such as a
                        // Long like 5000000000, a nested object, or JSONObject.NULL (which becomes
                        // "null"), is stored as its string form.
                        if (value instanceof String) {
                            params.putString(key, (String) value);
                        } else if (value instanceof Integer) {
                            params.putInt(key, (Integer) value);
                        } else if (value instanceof Double) {
                            params.putDouble(key, (Double) value);
                        } else if (value instanceof Boolean) {
                            params.putBoolean(key, (Boolean) value);
                        } else if (value instanceof Float) {
                            params.putFloat(key, (Float) value);
                        } else {
                            params.putString(key, value.toString());
                        }
                    }
                }

                if (isSystemAvailable(systems, FIREBASE)) {
                    _mFirebaseAnalytics.logEvent(event, params);
                }

                if (isSystemAvailable(systems, FACEBOOK)) {
                    _fbLogger.logEvent(event, params);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

            return new JSONObject();
        });

        // Each entry becomes a Firebase user property; a malformed entry throws and stops the
        // loop, leaving earlier entries already applied.
        NativeBridge.registerFunction("AnalyticsSender_setDimensions", (arg) -> {
            try {
                JSONArray data = arg.getJSONArray("data");
                JSONArray systems = arg.getJSONArray("systems");

                for (int i = 0; i < data.length(); i++) {
                    JSONObject dimension = data.getJSONObject(i);
                    String key = dimension.getString("name");
                    String value = dimension.getString("value");

                    if (isSystemAvailable(systems, FIREBASE)) {
                        _mFirebaseAnalytics.setUserProperty(key, value);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return new JSONObject();
        });

        // Crashlytics keys ignore the systems array and are set whenever the call carries both
        // strings.
        NativeBridge.registerFunction("AnalyticsSender_crashlyticsCustomKey", (arg) -> {
            try {
                String key = arg.getString("key");
                String value = arg.getString("value");
                FirebaseCrashlytics.getInstance().setCustomKey(key, value);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return new JSONObject();
        });

        NativeBridge.registerFunction("AnalyticsSender_setUserId", (arg) -> {
            try {
                String userId = arg.getString("value");
                JSONArray systems = arg.getJSONArray("systems");
                // Crashlytics always gets the user id, independent of the requested systems.
                FirebaseCrashlytics.getInstance().setUserId(userId);

                if (isSystemAvailable(systems, FIREBASE)) {
                    _mFirebaseAnalytics.setUserId(userId);
                }

                if (isSystemAvailable(systems, APPSFLYER)) {
                    AppsFlyerLib.getInstance().setCustomerUserId(userId);
                    // AppsFlyer is started only for a non-empty id; the flag makes onResume start
                    // it again on later resumes.
                    if (!userId.isEmpty()) {
                        _isAppsflyerStarted = true;
                        AppsFlyerLib.getInstance().start(activity);
                    }
                }

                if (isSystemAvailable(systems, FACEBOOK)) {
                    AppEventsLogger.setUserID(userId);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return new JSONObject();
        });

        // Firebase receives the pair as a user property and AppsFlyer as additional data; a
        // repeated key overwrites its earlier value in the shared map.
        NativeBridge.registerFunction("AnalyticsSender_setCustomKey", (arg) -> {
            try {
                String key = arg.getString("key");
                String value = arg.getString("value");
                JSONArray systems = arg.getJSONArray("systems");

                if (isSystemAvailable(systems, FIREBASE)) {
                    _mFirebaseAnalytics.setUserProperty(key, value);
                }

                if (isSystemAvailable(systems, APPSFLYER)) {
                    _afAdditionalData.put(key, value);
                    AppsFlyerLib.getInstance().setAdditionalData(_afAdditionalData);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return new JSONObject();
        });

        // Used for the AF analytics
        NativeBridge.registerFunction("AnalyticsSender_appsflyerEvent", (arg) -> {
            if (_availableSystems.contains(APPSFLYER)) {
                try {
                    String eventName = arg.getString("event");
                    String eventValue = arg.getString("value");
                    Map<String, Object> eventValues = new HashMap<>();
                    // The single value is sent as an af_quantity string, not as a number.
                    eventValues.put("af_quantity", eventValue);
                    AppsFlyerLib.getInstance().logEvent(getActivity(), eventName, eventValues);
                } catch (JSONException | IllegalAccessException | InvocationTargetException |
                         NoSuchMethodException e) {
                    e.printStackTrace();
                }
            }
            return new JSONObject();
        });

        NativeBridge.registerFunction("AnalyticsSender_appsflyerEventWithParams", (arg) -> {
            if (_availableSystems.contains(APPSFLYER)) {
                try {
                    String eventName = arg.getString("event");
                    // A missing or null params object yields an empty map, so the event is still
                    // logged.
                    JSONObject paramsJSON = arg.isNull("params") ? new JSONObject() : arg.getJSONObject("params");
                    Map<String, Object> params = JsonHelper.toMap(paramsJSON);
                    AppsFlyerLib.getInstance().logEvent(getActivity(), eventName, params);
                } catch (JSONException | IllegalAccessException | InvocationTargetException |
                         NoSuchMethodException e) {
                    e.printStackTrace();
                }
            }
            return new JSONObject();
        });

        // The caller gets the link as "data", or the failure as "error" after onResponseError or
        // an exception thrown while building the link.
        NativeBridge.registerAsyncFunction("AnalyticsSender_appsflyerGenerateInviteLink", (arg, callback) -> {
            LinkGenerator linkGenerator = ShareInviteHelper.generateInviteUrl(activity.getApplicationContext());

            try {
                // Both value and subValue are required; a missing one throws before generateLink
                // and is answered through the catch below.
                linkGenerator.addParameter("deep_link_value", arg.getString("value"));
                linkGenerator.addParameter("deep_link_sub1", arg.getString("subValue"));

                linkGenerator.generateLink(activity.getApplicationContext(), new LinkGenerator.ResponseListener() {
                    @Override
                    public void onResponse(String link) {
                        try {
                            JSONObject response = new JSONObject();
                            response.put("data", link);
                            callback.call(response);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onResponseError(String error) {
                        Log.d(TAG, "onResponseError called: " + error);
                        callback.call(new JSONObject(Collections.singletonMap("error", error)));
                    }
                });

            } catch (Exception e) {
                e.printStackTrace();
                callback.call(new JSONObject(Collections.singletonMap("error", String.valueOf(e.getMessage()))));
            }
        });

        // Both consent queries answer with {"value": boolean} and never fail outright, since the
        // helpers swallow their own errors.
        NativeBridge.registerFunction("AnalyticsSender_isGDPRApplies", (arg) -> {
            JSONObject result = new JSONObject();
            try {
                result.put("value", isGDPRApplies());
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        });

        NativeBridge.registerFunction("AnalyticsSender_hasTCFConsent", (arg) -> {
            JSONObject result = new JSONObject();
            try {
                result.put("value", hasTCFConsent());
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        });

        // Returns at once; the outcome arrives later as the onTCFConsent bridge event, with an
        // empty payload whether consent gathering succeeded or failed.
        NativeBridge.registerFunction("AnalyticsSender_requestTCFConsent", (arg) -> {
            requestTCFConsent(() -> NativeBridge.dispatchEvent(TCF_CONSENT_RESPONSE, new JSONObject()));
            return new JSONObject();
        });

        // Returns the current stored object as it stands, which is an empty JSONObject if nothing
        // has arrived yet.
        NativeBridge.registerFunction("AnalyticsSender_getDeeplinkData", (arg) -> AnalyticsSender._deeplinkData);

        NativeBridge.registerFunction("AnalyticsSender_getConversionData", (arg) -> AnalyticsSender._conversionData);

        NativeBridge.registerFunction("AnalyticsSender_getInstallID", (arg) -> {
            JSONObject result = new JSONObject();
            try {
                result.put("value", getInstallId());
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        });

        // Uses _mFirebaseAnalytics directly, so it expects the bridge's init to have run with
        // analytics enabled; clearing the stored id and the cache makes the next getInstallId
        // generate a new UUID.
        NativeBridge.registerFunction("AnalyticsSender_resetData", (arg) -> {
            _mFirebaseAnalytics.resetAnalyticsData();
            SecureStorage.setStorageValue(INSTALL_ID_STORAGE_KEY, "");
            _cInstallId = null;
            AppsFlyerLib.getInstance().setCustomerUserId(null);
            _afAdditionalData.clear();
            AppsFlyerLib.getInstance().setAdditionalData(null);
            AppEventsLogger.clearUserID();
            AppEventsLogger.clearUserData();
            return new JSONObject();
        });
    }

    /**
     * Reads the IABTCF_gdprApplies preference, treating an absent key and any failure, including
     * getActivity before init, as GDPR applying.
     */
    public static boolean isGDPRApplies() {
        try {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
            return preferences.getInt("IABTCF_gdprApplies", 1) == 1;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * From API 30 the installer comes from getInstallSourceInfo, which throws
     * NameNotFoundException; older releases use getInstallerPackageName.
     */
    private static boolean isInstalledFromStore(Activity activity) throws PackageManager.NameNotFoundException {
        String installerPackageName;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            installerPackageName = activity.getPackageManager()
                    .getInstallSourceInfo(activity.getPackageName())
                    .getInstallingPackageName();
        } else {
            installerPackageName = activity.getPackageManager().getInstallerPackageName(activity.getPackageName());
        }

        // A null installer, as for an unknown source, counts as not from a store; otherwise the
        // name must match one of the seven listed store packages exactly.
        if (installerPackageName != null) {
            Set<String> stores = new HashSet<>();
            stores.add("com.android.vending");
            stores.add("com.oopo.market");
            stores.add("com.amazon.venezia");
            stores.add("com.sec.android.app.samsungapps");
            stores.add("com.samsung.android.scloud");
            stores.add("com.huawei.appmarket");
            stores.add("com.xiaomi.mipicks");

            return stores.contains(installerPackageName);
        }
        return false;
    }

    /**
     * Both conditions must hold: the system was initialised in this process and the caller listed
     * it, for example FIREBASE is used for ["firebase"] but not for ["appsflyer"].
     */
    private static boolean isSystemAvailable(JSONArray systems, String system) {
        if (!_availableSystems.contains(system)) {
            return false;
        }
        try {
            // A non-string entry in the array throws, is logged, and makes the answer false.
            for (int i = 0; i < systems.length(); i++) {
                if (system.equals(systems.getString(i))) {
                    return true;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Logs one ad impression to every initialised system, ignoring any per-call system list.
     */
    public static void logAdsRevenue(JSONObject adData) {
        try {
            /*
            source: AdNetwork
            platform: ironSource
            format: AdUnit
            currency: Parameter in the impression data
            value: publisherRevenue
             */
            String ad_network = adData.getString("ad_network");
            String ad_unit = adData.getString("ad_unit");
            // The value is unused, but a missing instance_id still aborts the whole call before
            // any event is logged.
            adData.getString("instance_id");
            String auction_id = adData.getString("auction_id");
            String instance_name = adData.getString("instance_name");
            String currency = adData.getString("currency");
            double revenue = adData.getDouble("publisher_revenue");

            // With Facebook available, two events are logged, "AdImpression" and "Ad Impression",
            // with different parameter sets built from the same revenue.
            if (_availableSystems.contains(FACEBOOK)) {
                Bundle logValue = new Bundle();
                logValue.putDouble("_valueToSum", revenue);
                logValue.putString("fb_currency", currency);
                logValue.putString("fb_ad_type", ad_unit);
                _fbLogger.logEvent("AdImpression", logValue);
            }

            if (_availableSystems.contains(FACEBOOK)) {
                Bundle logValue = new Bundle();
                logValue.putDouble("value", revenue);
                logValue.putDouble("_valueToSum", revenue);
                logValue.putString("currency", currency);
                logValue.putString("platform", "and");
                logValue.putString("ad_source", ad_network);
                logValue.putString("impressionId", auction_id);
                logValue.putString("eventID", auction_id);
                _fbLogger.logEvent("Ad Impression", logValue);
            }

            // Firebase gets its ad_impression event with a fixed ad_platform string and the
            // instance name as the ad unit name.
            if (_availableSystems.contains(FIREBASE)) {
                Bundle bundle = new Bundle();
                bundle.putString("ad_platform", "ironSource");
                bundle.putString("ad_source", ad_network);
                bundle.putString("ad_format", ad_unit);
                bundle.putString("ad_unit_name", instance_name);
                bundle.putString("currency", currency);
                bundle.putDouble("value", revenue);
                _mFirebaseAnalytics.logEvent("ad_impression", bundle);
            }
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * Reads the AppsFlyer dev key from manifest metadata; without it AppsFlyer is never
     * initialised or marked available, and a missing metadata bundle is caught the same way.
     */
    public static void onCreateApp(Application application) {
        try {
            Bundle bundle = application.getPackageManager()
                    .getApplicationInfo(application.getPackageName(), PackageManager.GET_META_DATA).metaData;
            String appsflyerDevKey = bundle.getString("com.zenvoro.appsflyer_key");
            if (appsflyerDevKey != null) {
                AppsFlyerLib appsflyer = AppsFlyerLib.getInstance();
                // The deep-link listener and optional invite template are set before init, and TCF
                // data collection is enabled right after it.
                appsflyer.subscribeForDeepLink(deepLinkListener);

                String linkTemplate = bundle.getString("com.zenvoro.appsflyer_link_template");
                if (linkTemplate != null) {
                    appsflyer.setAppInviteOneLink(linkTemplate);
                }
                appsflyer.init(appsflyerDevKey, appsFlyerListener, application);
                appsflyer.enableTCFDataCollection(true);
                _availableSystems.add(APPSFLYER);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A new intent's URI goes through the same parsing, deduplication and dispatch as the launch
     * intent in init; the activity argument is not used.
     */
    public static void onNewIntent(Activity activity, Intent intent) {
        processUri(intent.getData());
    }

    public static void onPause() {
        AnalyticsSender._isAppInBackground = true;
    }

    /**
     * Clears the background flag first, then replays any conversion or deep-link payload that
     * arrived while paused, so each is dispatched once and its flag reset.
     */
    public static void onResume() {
        AnalyticsSender._isAppInBackground = false;

        if (_conversionDataUpdated) {
            NativeBridge.dispatchEvent(CONVERSION_DATA_LOADED_METHOD, _conversionData);
            _conversionDataUpdated = false;
        }
        if (_deeplinkDataUpdated) {
            NativeBridge.dispatchEvent(DEEPLINK_HANDLED_METHOD, _deeplinkData);
            _deeplinkDataUpdated = false;
        }
        // Once a non-empty user id has started AppsFlyer, each resume calls start again with the
        // current activity.
        if (_isAppsflyerStarted) {
            try {
                AppsFlyerLib.getInstance().start(getActivity());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Only the query part of the URI is used; for ?deep_link_value=shop&x=1 the result is
     * {"data":{"deep_link_value":"shop","x":"1"},"deeplink":"shop"}.
     */
    private static void processUri(Uri data) {
        if (data != null) {
            try {
                String query = data.getQuery();
                if (query != null) {
                    Map<String, String> queryParams = getQueryMap(query);
                    JSONObject result = new JSONObject();
                    result.put("data", JsonHelper.toJSON(queryParams));

                    if (queryParams.containsKey("deep_link_value")) {
                        result.put("deeplink", queryParams.get("deep_link_value"));
                    }

                    // A payload whose string form equals the stored one is ignored, so reopening
                    // the same link produces no second event.
                    if (!result.toString().equals(_deeplinkData.toString())) {
                        _deeplinkData = result;

                        if (!_isAppInBackground) {
                            NativeBridge.dispatchEvent(DEEPLINK_HANDLED_METHOD, result);
                        } else {
                            _deeplinkDataUpdated = true;
                        }
                    }
                }
            } catch (Exception e) {
                Log.w(TAG, "processUri:", e);
            }
        }
    }

    /**
     * Asks UMP for updated consent info, then shows the consent form only if required; onFinish
     * runs from the form callback, from the update error callback, and also right away when the
     * status is already OBTAINED.
     */
    public static void requestTCFConsent(Runnable onFinish) {
        try {
            Activity activity = getActivity();

            ConsentRequestParameters params = new ConsentRequestParameters.Builder()
                    .setTagForUnderAgeOfConsent(false)
                    .build();

            _consentInformation.requestConsentInfoUpdate(activity,
                    params,
                    () -> UserMessagingPlatform.loadAndShowConsentFormIfRequired(activity,
                            (FormError loadAndShowError) -> {
                                if (loadAndShowError != null) {
                                    // Consent gathering failed.
                                    Log.w(TAG, "requestConsent: error:" +
                                            String.format("%s: %s", loadAndShowError.getErrorCode(),
                                                    loadAndShowError.getMessage()));
                                }
                                onFinish.run();
                            }
                    ),
                    (FormError requestConsentError) -> {
                        // Consent gathering failed.
                        Log.w(TAG, "requestConsent: error:" +
                                String.format("%s: %s", requestConsentError.getErrorCode(),
                                        requestConsentError.getMessage()));
                        onFinish.run();
                    }
            );

            // This check runs just after the request is issued, not after it completes, so it sees
            // the status already known at that moment.
            if (_consentInformation.getConsentStatus() == ConsentInformation.ConsentStatus.OBTAINED) {
                onFinish.run();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Passes a push token through to AppsFlyer unconditionally, without checking that AppsFlyer
     * was initialised.
     */
    public static void updateServerUninstallToken(Context context, String token) {
        AppsFlyerLib.getInstance().updateServerUninstallToken(context, token);
    }

    // Callback for getting conversion data
    static AppsFlyerConversionListener appsFlyerListener = new AppsFlyerConversionListener() {
        @Override
        public void onConversionDataSuccess(Map<String, Object> conversionDataMap) {
            try {
                JSONObject result =
                        (JSONObject) JsonHelper.toJSON(conversionDataMap);
                // The channel and store flag are added again because the incoming map replaces the
                // values init seeded.
                if (channelOfDistribution != null) {
                    result.put("channel", channelOfDistribution);
                }
                result.put("install_from_store", isInstalledFromStore(getActivity()));
                // Dispatches only when the payload differs from the stored one, and defers it to
                // onResume while the app is in the background.
                if (!result.toString().equals(_conversionData.toString())) {
                    _conversionData = result;
                    if (!AnalyticsSender._isAppInBackground) {
                        NativeBridge.dispatchEvent(CONVERSION_DATA_LOADED_METHOD, _conversionData);
                    } else {
                        _conversionDataUpdated = true;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onConversionDataFail(String errorMessage) {
            Log.i(TAG, "onConversionDataFail:" + errorMessage);
            // Failures are reported as a small {What, Details} object rather than thrown.
            JSONObject errorData = new JSONObject();
            try {
                errorData.put("What", "onConversionDataFail");
                errorData.put("Details", errorMessage);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            NativeBridge.dispatchEvent(CONVERSION_DATA_ERROR_METHOD, errorData);
        }

        @Override
        public void onAppOpenAttribution(Map<String, String> attributionData) {
        }

        @Override
        public void onAttributionFailure(String error) {
        }
    };

    /**
     * Registered in onCreateApp; a FOUND result updates the stored deep link, an ERROR result is
     * reported, and any other status is ignored.
     */
    static DeepLinkListener deepLinkListener = new DeepLinkListener() {
        @Override
        public void onDeepLinking(@NonNull DeepLinkResult result) {
            if (result.getStatus() == DeepLinkResult.Status.FOUND) {
                try {
                    JSONObject res = new JSONObject();
                    // Stores the deep-link value and click event in the same shape as processUri
                    // uses, so both sources share deduplication and the background deferral.
                    res.put("deeplink", result.getDeepLink().getDeepLinkValue());
                    res.put("data", result.getDeepLink().getClickEvent());
                    if (!res.toString().equals(_deeplinkData.toString())) {
                        _deeplinkData = res;
                        if (!AnalyticsSender._isAppInBackground) {
                            NativeBridge.dispatchEvent(DEEPLINK_HANDLED_METHOD, _deeplinkData);
                        } else {
                            _deeplinkDataUpdated = true;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (result.getStatus() == DeepLinkResult.Status.ERROR) {
                // Deep-link errors are reported on the conversion-error event, marked as
                // onDeepLinkingFailure in the What field.
                JSONObject errorData = new JSONObject();
                try {
                    errorData.put("What", "onDeepLinkingFailure");
                    errorData.put("Details", result.getError());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                NativeBridge.dispatchEvent(CONVERSION_DATA_ERROR_METHOD, errorData);
            }
        }
    };
}
