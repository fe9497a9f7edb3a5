/*
 * Connects a LevelPlay ad-mediation SDK to callers on the native bridge. init stores the app keys,
 * adds a bottom-anchored banner container to the activity's content view, and registers named
 * functions that request, show, query and remove interstitial, rewarded and banner ads. The SDK
 * starts lazily: either after TCF consent allows ads, or on the first request made before
 * initialisation. Its success callback sets the shared static flag that the request, show and
 * availability handlers check. One listener class per ad type turns SDK events into status JSON
 * dispatched as "onAdvChangeStatus", and impressions go out as statistics and revenue logs.
 */
package gms.adv;

import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import com.appsflyer.AFAdRevenueData;
import com.appsflyer.AppsFlyerLib;
import com.appsflyer.MediationNetwork;
import com.ironsource.adqualitysdk.sdk.IronSourceAdQuality;
import com.unity3d.mediation.LevelPlay;
import com.unity3d.mediation.LevelPlayAdError;
import com.unity3d.mediation.LevelPlayAdInfo;
import com.unity3d.mediation.LevelPlayAdSize;
import com.unity3d.mediation.LevelPlayConfiguration;
import com.unity3d.mediation.LevelPlayInitError;
import com.unity3d.mediation.LevelPlayInitListener;
import com.unity3d.mediation.LevelPlayInitRequest;
import com.unity3d.mediation.banner.LevelPlayBannerAdView;
import com.unity3d.mediation.banner.LevelPlayBannerAdViewListener;
import com.unity3d.mediation.impression.LevelPlayImpressionData;
import com.unity3d.mediation.impression.LevelPlayImpressionDataListener;
import com.unity3d.mediation.interstitial.LevelPlayInterstitialAd;
import com.unity3d.mediation.interstitial.LevelPlayInterstitialAdListener;
import com.unity3d.mediation.rewarded.LevelPlayReward;
import com.unity3d.mediation.rewarded.LevelPlayRewardedAd;
import com.unity3d.mediation.rewarded.LevelPlayRewardedAdListener;
import com.unity3d.mediation.segment.LevelPlaySegment;

import gms.crashlyticsLog.CrashlyticsLogger;
import gms.internetReachability.InternetReachability;
import gms.nativeBridge.NativeBridge;
import gms.statistics.AnalyticsSender;


import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

public class Adv {

    private static final String TAG = "AdvertiseAdapter";
    /**
     * Event names passed to NativeBridge.dispatchEvent; the caller on the other side of the bridge
     * listens for these exact strings.
     */
    private static final String STATUS_CALLBACK_METHOD = "onAdvChangeStatus";
    private static final String STATISTIC_CALLBACK_METHOD = "onAdvStatistic";
    private static final String ON_SDK_STARTED_CALLBACK_METHOD = "onAdvSDKStated";

    /**
     * Placement types compared exactly against the incoming "placement_type" field. They also
     * build ad-unit lookup keys, e.g. INTERSTITIAL with segment "regular" gives
     * "interstitial_ad_unit_regular".
     */
    private static final String REGULAR = "regular";
    private static final String INTERSTITIAL = "interstitial";
    private static final String REWARDED_VIDEO = "rewarded_video";
    private static final String BANNER = "banner";

    /**
     * Holds app keys under "regular" or a segment name, and ad unit ids under keys of the form
     * "<type>_ad_unit_<segment>" or "banner_ad_unit". It is assigned in init and read by start and
     * the request handler.
     */
    private static Map<String, String> _appKeys;
    /**
     * Set to true only in onInitSuccess, and no shown code resets it. Requests made while it is
     * false trigger start instead of loading.
     */
    private static boolean _isInitialised;
    /**
     * Only the activity's class is kept. getActivity calls its static getContext reflectively to
     * reach whichever instance is current.
     */
    private static Class<?> _activityClass;

    /**
     * Interstitial and rewarded objects are created on the first request and reused afterwards. A
     * later segment change therefore does not switch the ad unit of an object that already exists.
     */
    private static LevelPlayInterstitialAd _interstitial;
    private static LevelPlayRewardedAd _rewardedVideo;
    private static LevelPlayBannerAdView _bannerLP;

    /**
     * Full-width container placed at the bottom of the content view that hosts the banner view;
     * its X translation implements the horizontal anchor.
     */
    private static FrameLayout _bannerParentLayout;
    /**
     * Fraction of the content width the banner is centred on. 0.5 gives no shift; the offset is
     * (anchor - 0.5) * width.
     */
    private static double _bannerAnchorX = 0.5;
    /**
     * Set by the banner listener when a load succeeds, and cleared when a load fails or
     * destroyBanner runs. Adv_request uses it to answer immediately instead of reloading.
     */
    private static boolean _isBannerLPLoaded;
    /**
     * Chooses both the app key used at start and the interstitial and rewarded ad-unit keys built
     * in Adv_request.
     */
    private static String _segment = REGULAR;
    /**
     * getAndSet makes the body of start run at most once, even when both the consent callback and
     * a premature request call it.
     */
    private static final AtomicBoolean _isSdkStartedCalled = new AtomicBoolean(false);
    /**
     * Read only when start builds the init request, so a user id set after start has run does not
     * reach LevelPlay.init.
     */
    private static String _userId = null;

    //Playgap
    private static boolean _playgapInitialized = false;
    /**
     * isPlaygapAvailable needs both flags true. It is OR-ed into the availability answers and
     * reported as "loaded" on load failures.
     */
    private static boolean _playgapServiceStatus = false;

    public static void onApplicationCreate(Application application) {
    }

    /**
     * Puts the single key under "regular" so start can fall back to it. With no
     * "<type>_ad_unit_..." entries, every Adv_request returns an empty response.
     */
    public static void init(String appKey, Activity activity, boolean checkPlaygap) {
        HashMap<String, String> appKeys = new HashMap<>();
        appKeys.put(REGULAR, appKey);
        init(appKeys, activity, checkPlaygap);
    }

    /**
     * Reachability is initialised before the guard. The guard only stops repeat calls once the SDK
     * has reported success; a call before that runs everything below again.
     */
    public static void init(Map<String, String> appKeys, Activity activity, boolean checkPlaygap) {
        InternetReachability.init(activity);
        if (isSDKInitialized()) return;
        _appKeys = appKeys;
        _activityClass = activity.getClass();

        // Registered before any ad can load, so impressions from the first ads are reported too.
        LevelPlay.addImpressionDataListener(mImpressionDataListener);

        // Runs before start, so any test-suite metadata is already set when the SDK is
        // initialised.
        if(getAdsLogAppSetting(activity, checkPlaygap)){
            LevelPlay.setMetaData("is_test_suite", "enable");
        }

        // MATCH_PARENT width, WRAP_CONTENT height and BOTTOM gravity inside the content frame keep
        // the banner strip at the bottom edge, as tall as the banner.
        _bannerParentLayout = new FrameLayout(activity);
        FrameLayout.LayoutParams bannerParentParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM
        );

        _bannerParentLayout.setLayoutParams(bannerParentParams);
        // The content view is also captured by the anchor handler, which posts to it and reads its
        // width.
        ViewGroup layout = activity.findViewById(android.R.id.content);
        layout.addView(_bannerParentLayout);

        // Reads "placement_type" first; if the field is missing, the outer catch puts the error
        // into the response. Loads report their result later through the listeners, so a started
        // load returns an empty response. A type with no matching ad unit also falls through to
        // the empty response at the end.
        NativeBridge.registerFunction("Adv_request", data -> {
            JSONObject response = new JSONObject();
            try {
                String placementType = data.getString("placement_type");
                if (isSDKInitialized()) {
                    String placementName = data.getString("placement_name");

                    String lpInterstitialAdUnit = _appKeys.get(INTERSTITIAL + "_ad_unit_" + _segment);
                    String lpRewardedVideoAdUnit = _appKeys.get(REWARDED_VIDEO + "_ad_unit_" + _segment);
                    // Unlike the other two keys, the banner ad unit does not depend on the
                    // segment.
                    String lpBannerAdUnit = _appKeys.get(BANNER + "_ad_unit");
                    if (isInterstitial(placementType)) {
                        if (lpInterstitialAdUnit != null) {
                            if (_interstitial == null) {
                                _interstitial = new LevelPlayInterstitialAd(lpInterstitialAdUnit);
                                _interstitial.setListener(mInterstitialLPListener);
                            }
                            _interstitial.loadAd();
                            return response;
                        }
                    }
                    else {
                        if (isRewardedVideo(placementType)) {
                            if (lpRewardedVideoAdUnit != null) {
                                if (_rewardedVideo == null) {
                                    _rewardedVideo = new LevelPlayRewardedAd(lpRewardedVideoAdUnit);
                                    _rewardedVideo.setListener(mRewardedVideoLPListener);
                                }
                                _rewardedVideo.loadAd();
                                return response;
                            }
                        }
                        else {
                            if (isBanner(placementType)) {
                                if (lpBannerAdUnit != null) {
                                    // An already loaded banner is confirmed synchronously in the
                                    // returned response rather than through a status event.
                                    if (_bannerLP != null && _isBannerLPLoaded) {
                                        response.put("loaded", true);
                                        response.put("placement_type", BANNER);
                                    } else {
                                        // A banner that exists but has not loaded is destroyed and
                                        // rebuilt, so every request starts a fresh load with the
                                        // current placement name.
                                        if (_bannerLP != null) {
                                            _bannerLP.destroy();
                                            _bannerLP = null;
                                        }

                                        LevelPlayBannerAdView.Config config = new LevelPlayBannerAdView.Config.Builder()
                                                .setAdSize(LevelPlayAdSize.BANNER)
                                                .setPlacementName(placementName)
                                                .build();
                                        // getActivity can throw here; the outer catch turns that
                                        // into an "error" entry in the response.
                                        _bannerLP = new LevelPlayBannerAdView(getActivity(), lpBannerAdUnit, config);
                                        _bannerLP.setBannerListener(mBannerLPListener);

                                        // The null check covers destroyBanner clearing the field
                                        // between posting this runnable and running it on the UI
                                        // thread.
                                        runOnUiThread(() -> {
                                            if (_bannerLP != null) {
                                                _bannerLP.loadAd();
                                            }
                                        });
                                        return response;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Before initialisation, a request kicks off start and reports failure twice:
                    // once dispatched as a status event and once in the returned response.
                    // Repeated calls only dispatch again, because start is once-only.
                    try {
                        start();
                        response.put("loaded", false);
                        response.put("placement_type", placementType);
                        response.put("error", "LevelPlay SDK not started properly, init");
                    } catch (JSONException e) {
                        Log.e(TAG, Objects.requireNonNull(e.getMessage()));
                    }
                    sendStatus(response);
                }
            } catch (Exception e){
                Log.e(TAG,  "Adv_request exception: "+e.getMessage());
                try {
                    response.put("error", e.getMessage());
                } catch (JSONException ex) {
                    Log.e(TAG, Objects.requireNonNull(ex.getMessage()));
                }
            }
            return response;
        });
        // Readiness is checked on the calling thread, while the actual show runs later on the UI
        // thread. Results such as display, failure and close arrive through the listeners.
        NativeBridge.registerFunction("Adv_show", data -> {
            JSONObject response = new JSONObject();
            try {
                String placementType = data.getString("placement_type");
                if (!isSDKInitialized()) {
                    response.put("placement_type", placementType);
                    response.put("error", "LevelPlay SDK not started properly");
                    return response;
                }

                // The activity is resolved before posting, so the show targets the activity that
                // was current at call time.
                Activity current = getActivity();
                if (isInterstitial(placementType)) {
                    if (_interstitial != null && _interstitial.isAdReady()) {
                        runOnUiThread(() -> _interstitial.showAd(current));
                    } else {
                        response.put("loaded", false);
                        response.put("placement_type", placementType);
                        response.put("error", "ad not ready");
                        return response;
                    }
                }
                else {
                    if (isRewardedVideo(placementType)) {
                        if (_rewardedVideo != null && _rewardedVideo.isAdReady()) {
                            runOnUiThread(() -> _rewardedVideo.showAd(current));
                        } else {
                            response.put("loaded", false);
                            response.put("placement_type", placementType);
                            response.put("error", "ad not ready");
                            return response;
                        }
                        return response;
                    }
                    else {
                        if (isBanner(placementType)) {
                            // Copying the field lets the UI runnable use the banner seen at call
                            // time, even if a new request replaces _bannerLP first.
                            View bannerView = _bannerLP;
                            if (bannerView != null) {
                                runOnUiThread(() -> {
                                    // The view is re-parented only when it is not already inside
                                    // the container. Index 0 places it beneath any other children
                                    // of the container.
                                    if (bannerView.getParent() != _bannerParentLayout) {
                                        if (bannerView.getParent() != null) {
                                            ((ViewGroup) bannerView.getParent()).removeView(bannerView);
                                        }
                                        FrameLayout.LayoutParams bannerParams = new FrameLayout.LayoutParams(
                                                ViewGroup.LayoutParams.MATCH_PARENT,
                                                ViewGroup.LayoutParams.WRAP_CONTENT
                                        );
                                        _bannerParentLayout.addView(bannerView, 0, bannerParams);
                                    }
                                });
                            } else {
                                response.put("loaded", false);
                                response.put("placement_type", placementType);
                                response.put("error", "ad not ready");
                            }
                            return response;
                        }
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "Adv_show exception: "+e.getMessage());
            }
            return response;
        });

        NativeBridge.registerFunction("Adv_isInitialized", data -> {
            JSONObject response = new JSONObject();
            try {
                response.put("initialized", isSDKInitialized());
            } catch (JSONException e) {
                Log.e(TAG, Objects.requireNonNull(e.getMessage()));
            }
            return response;
        });

        // Interstitial and rewarded report false until their ad object has been created by a
        // request, whatever isPlaygapAvailable says. The banner answer uses the loaded flag
        // instead of the view. "placement_type" is read only after initialisation, so an
        // uninitialised call returns false without reading it.
        NativeBridge.registerFunction("Adv_isAdAvailable", data -> {
            JSONObject response = new JSONObject();
            try {
                boolean isAdAvailable = false;
                if (isSDKInitialized()) {
                    String placementType = data.getString("placement_type");
                    if (isInterstitial(placementType)) {
                        if (_interstitial != null) {
                            isAdAvailable = _interstitial.isAdReady() || isPlaygapAvailable();
                        }
                    } else if (isRewardedVideo(placementType)) {
                        if (_rewardedVideo != null) {
                            isAdAvailable = _rewardedVideo.isAdReady() || isPlaygapAvailable();
                        }
                    } else if (isBanner(placementType)) {
                        isAdAvailable = _isBannerLPLoaded || isPlaygapAvailable();
                    }
                }
                response.put("isAdAvailable", isAdAvailable);
            } catch (JSONException e) {
                Log.e(TAG, "Adv_isAdAvailable exception: "+e.getMessage());
            }
            return response;
        });

        // Starts the TCF consent flow. The SDK starts from its callback, and only if
        // AnalyticsSender.canRequestAds then allows ads.
        NativeBridge.registerFunction("Adv_startVideoSdk", data -> {
            requestConsent(true);
            return new JSONObject();
        });

        // The value is stored for the init request and also forwarded to IronSourceAdQuality
        // straight away.
        NativeBridge.registerFunction("Adv_setUserId", data -> {
            try {
                _userId = data.getString("value");
                IronSourceAdQuality.getInstance().changeUserId(_userId);
            } catch (Exception e) {
                Log.e(TAG, Objects.requireNonNull(e.getMessage()));
            }
            return new JSONObject();
        });

        // The segment is always stored for ad-unit lookup. It is sent to LevelPlay as a segment
        // only when it has no app key of its own. A segment that does have a key, e.g. "vip"
        // mapped in _appKeys, instead picks that app key the next time start actually runs.
        NativeBridge.registerFunction("Adv_setUserSegment", data -> {
            try {
                String segment = data.getString("segment");
                _segment = segment;
                if (!_appKeys.containsKey(segment)){
                    LevelPlaySegment levelPlaySegment = new LevelPlaySegment();
                    levelPlaySegment.setSegmentName(segment);
                    LevelPlay.setSegment(levelPlaySegment);
                }
            } catch (Exception e) {
                Log.e(TAG, Objects.requireNonNull(e.getMessage()));
            }
            return new JSONObject();
        });

        // Returns pixels, multiplying the SDK's dp size by display density; e.g. a width of 320 dp
        // at density 2.0 becomes 640.0.
        NativeBridge.registerFunction("Adv_getBannerSize", data -> {
            JSONObject response = new JSONObject();
            try {
                Resources resources = getActivity().getResources();
                float density = resources.getDisplayMetrics().density;
                LevelPlayAdSize adSize = LevelPlayAdSize.BANNER;
                response.put("width", adSize.getWidth() * density);
                response.put("height", adSize.getHeight() * density);
            } catch (Exception e) {
                Log.e(TAG, Objects.requireNonNull(e.getMessage()));
            }

            return response;
        });

        // Equal values return early without posting. layout.post defers the work until the content
        // view can report its width. The runnable reads the field when it runs, so the latest
        // value wins. Example: anchor 0.75 on a 1080 px wide layout gives an offset of 0.25 * 1080
        // = 270 px to the right; anchor 0 gives -540.
        NativeBridge.registerFunction("Adv_setBannerAnchorX", data -> {
            try {
                double value = data.getDouble("value");
                if (value == _bannerAnchorX) return new JSONObject();
                _bannerAnchorX = value;
                layout.post(() -> {
                    float offset = (float) (_bannerAnchorX - 0.5) * layout.getWidth();
                    _bannerParentLayout.setX(offset);
                });
            } catch (Exception e) {
                Log.e(TAG, Objects.requireNonNull(e.getMessage()));
            }
            return new JSONObject();
        });

        // Tears down the banner and empties the container; see destroyBanner.
        NativeBridge.registerFunction("Adv_removeBanner", data -> {
            destroyBanner();
            return new JSONObject();
        });

        NativeBridge.registerFunction("Adv_canRequestAds", data -> {
            JSONObject response = new JSONObject();
            try {
                response.put("result", AnalyticsSender.canRequestAds());
            } catch (Exception e) {
                Log.e(TAG, Objects.requireNonNull(e.getMessage()));
            }
            return response;
        });

        // Reports the vendor check from hasISConsent, which is always true outside GDPR.
        NativeBridge.registerFunction("Adv_hasISConsent", data -> {
            JSONObject response = new JSONObject();
            try {
                response.put("result", hasISConsent());
            } catch (Exception e) {
                Log.e(TAG, Objects.requireNonNull(e.getMessage()));
            }
            return response;
        });
        NativeBridge.registerFunction("Adv_showTestSuite", data -> {
            try{
                LevelPlay.launchTestSuite(getActivity());
            }catch (Exception e) {
                Log.e(TAG, Objects.requireNonNull(e.getMessage()));
            }
            return new JSONObject();
        });
    }

    /**
     * Reachability is stopped on pause and restarted on resume. Before init has set
     * _activityClass, both calls do nothing.
     */
    public static void onPause() {
        if (_activityClass != null) {
            try {
                InternetReachability.stop(getActivity());
            } catch (Exception e) {
                Log.e(TAG, Objects.requireNonNull(e.getMessage()));
            }
        }
    }

    public static void onResume() {
        if (_activityClass != null) {
            try {
                InternetReachability.start(getActivity());
            } catch (Exception e) {
                Log.e(TAG, Objects.requireNonNull(e.getMessage()));
            }
        }
    }

    private static boolean getAdsLogAppSetting(Activity activity, boolean checkPlaygap){
        return false;
    }

    /**
     * The initialise argument lets the consent flow run without starting the SDK. Start also needs
     * canRequestAds to be true when the callback fires.
     */
    private static void requestConsent(boolean initialise) {
        AnalyticsSender.requestTCFConsent(() -> {
            if (initialise && AnalyticsSender.canRequestAds()) start();
        });
    }

    /**
     * Outside GDPR, consent is assumed. Under GDPR, it counts as given only if the stored
     * additional-consent string ("version~id.id…~…") lists vendor 2878 among its consented ids. A
     * missing preference reads as "" and gives false.
     */
    private static boolean hasISConsent() {
        if(AnalyticsSender.isGDPRApplies()) {
            try {
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
                String consent = preferences.getString("IABTCF_AddtlConsent", "");
                String[] parts = consent.split("~");
                return parts.length > 1 && Arrays.asList(parts[1].split("\\.")).contains("2878");
            } catch (Exception e) {
                Log.e(TAG, Objects.requireNonNull(e.getMessage()));
            }
            return false;
        }
        return true;
    }


    /**
     * Requires the activity class to declare a public static getContext returning the current
     * Activity; invoke(null) only works for static methods. Before init, _activityClass is null
     * and this throws NullPointerException.
     */
    private static Activity getActivity() throws InvocationTargetException, IllegalAccessException, NoSuchMethodException, NullPointerException {
        Method method = _activityClass.getMethod("getContext");
        return (Activity) method.invoke(null);
    }

    /**
     * Only reflection failures fall back to running the task on the calling thread. A
     * NullPointerException from getActivity is not caught and reaches the caller.
     */
    private static void runOnUiThread(Runnable runnable) {
        try {
            getActivity().runOnUiThread(runnable);
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            runnable.run();
        }
    }

    /**
     * A null placementType would throw here, but JSONObject.getString throws on a missing field
     * before these checks are reached.
     */
    private static boolean isRewardedVideo(String placementType) {
        return placementType.equals(REWARDED_VIDEO);
    }

    private static boolean isInterstitial(String placementType) {
        return placementType.equals(INTERSTITIAL);
    }

    private static boolean isBanner(String placementType) {
        return placementType.equals(BANNER);
    }

    /**
     * Each status is written to the crash log before being dispatched, so the event trail shows up
     * in crash reports.
     */
    private static void sendStatus(JSONObject data) {
        CrashlyticsLogger.log("Adv.sendStatus: "+data.toString());
        NativeBridge.dispatchEvent(STATUS_CALLBACK_METHOD, data);
    }

    private static boolean isSDKInitialized() {
        return _isInitialised;
    }

    private static boolean isPlaygapAvailable() {
        return _playgapInitialized && _playgapServiceStatus;
    }

    /**
     * Consent is set before LevelPlay.init. The app key is the segment's own entry if present,
     * otherwise "regular"; e.g. segment "vip" without a "vip" key uses the "regular" key. A
     * missing key throws from requireNonNull and is logged. The once-only flag is never reset, so
     * start does not try again after a failure.
     */
    private static void start() {
        if (!_isSdkStartedCalled.getAndSet(true)) {
            try {
                Activity activity = getActivity();
                LevelPlay.setConsent(hasISConsent());
                String appKey = _appKeys.containsKey(_segment)? _appKeys.get(_segment): _appKeys.get(REGULAR);
                Objects.requireNonNull(appKey);
                LevelPlay.init(activity, new LevelPlayInitRequest.Builder(appKey)
                        .withUserId(_userId)
                        .build(), new LevelPlayInitListener() {
                    @Override
                    public void onInitFailed(@NonNull LevelPlayInitError error) {
                        String errorMessage = error.getErrorMessage();
                        Log.e(TAG,  "IS onInitFailed: " + errorMessage);
                    }

                    @Override
                    public void onInitSuccess(@NonNull LevelPlayConfiguration configuration) {
                        // Set from the SDK callback. From then on, requests load ads and the
                        // handlers report readiness.
                        _isInitialised = true;
                        NativeBridge.dispatchEvent(ON_SDK_STARTED_CALLBACK_METHOD, new JSONObject());
                    }
                });
            } catch (Exception e) {
                Log.e(TAG, "start", e);
            }

        }
    }

    /**
     * Clears the view and its loaded flag. The container is emptied on the UI thread even when no
     * banner exists, which also removes views added by Adv_show.
     */
    private static void  destroyBanner() {
        if (_bannerLP != null) {
            _bannerLP.destroy();
            _bannerLP = null;
            _isBannerLPLoaded = false;
        }
        runOnUiThread(()-> _bannerParentLayout.removeAllViews());
    }

    //  --------- LEVEL PLAY AD LISTENERS ----------
    private static final LevelPlayListener mInterstitialLPListener = new LevelPlayListener(INTERSTITIAL);
    private static final LevelPlayListener mRewardedVideoLPListener = new LevelPlayListener(REWARDED_VIDEO);
    private static final LevelPlayListener mBannerLPListener = new LevelPlayListener(BANNER);
    /**
     * One instance per ad type; adType is stamped into each event it sends. Implementing all three
     * listener interfaces lets the same class serve every ad type. Callbacks with empty bodies
     * dispatch nothing.
     */
    private static class LevelPlayListener implements LevelPlayRewardedAdListener, LevelPlayInterstitialAdListener, LevelPlayBannerAdViewListener {
        private final String adType;
       public LevelPlayListener(String adType){
           this.adType = adType;
       }

       @Override
       public void onAdLoaded(@NonNull LevelPlayAdInfo adInfo) {
           try {
               if(adType.equals(BANNER)){
                   _isBannerLPLoaded = true;
               }
               JSONObject data = new JSONObject();
               data.put("loaded", true);
               data.put("placement_type", adType);
               sendStatus(data);
           }catch (JSONException e) {
               Log.e(TAG, Objects.requireNonNull(e.getMessage()));
           }
       }

       @Override
       public void onAdLoadFailed(@NonNull LevelPlayAdError adError) {
            try {
                if(adType.equals(BANNER)){
                    _isBannerLPLoaded = false;
                }
                JSONObject data = new JSONObject();
                // A load failure carries no placement_type and reports "loaded" as whatever
                // isPlaygapAvailable returns.
                data.put("loaded", isPlaygapAvailable());
                sendStatus(data);
            }catch (JSONException e) {
                Log.e(TAG, Objects.requireNonNull(e.getMessage()));
            }
       }

       @Override
       public void onAdDisplayed(@NonNull LevelPlayAdInfo adInfo) {
            try {
                JSONObject data = new JSONObject();
                data.put("show_started", true);
                data.put("placement_type", adType);
                sendStatus(data);
            }catch (JSONException e) {
                Log.e(TAG, Objects.requireNonNull(e.getMessage()));
            }
       }

       @Override
       public void onAdDisplayFailed(@NonNull LevelPlayAdInfo adInfo, @NonNull LevelPlayAdError adError) {

       }

       @Override
       public void onAdClicked(@NonNull LevelPlayAdInfo adInfo) {

       }

       @Override
       public void onAdInfoChanged(@NonNull LevelPlayAdInfo adInfo) {

       }

       @Override
       public void onAdClosed(@NonNull LevelPlayAdInfo adInfo) {
            try {
                JSONObject data = new JSONObject();
                data.put("resume", true);
                data.put("placement_type", adType);
                sendStatus(data);
            }catch (JSONException e) {
                Log.e(TAG, Objects.requireNonNull(e.getMessage()));
            }
       }

       @Override
       public void onAdRewarded(@NonNull LevelPlayReward reward, @NonNull LevelPlayAdInfo adInfo) {
           try {
               JSONObject data = new JSONObject();
               // Any positive reward amount counts as rewarded. The placement type is fixed rather
               // than taken from adType.
               data.put("user_rewarded", reward.getAmount() > 0);
               data.put("placement_type", "rewarded_video");
               sendStatus(data);
           }catch (Exception e) {
               Log.e(TAG, Objects.requireNonNull(e.getMessage()));
           }
       }

       @Override
       public void onAdDisplayFailed(LevelPlayAdError adError, @NonNull LevelPlayAdInfo adInfo) {
            try {
                JSONObject data = new JSONObject();
                // The error's string form is passed through as the show error.
                data.put("show_error", adError.toString());
                data.put("placement_type", adType);
                sendStatus(data);
            }catch (JSONException e) {
                Log.e(TAG, Objects.requireNonNull(e.getMessage()));
            }
       }

       @Override
       public void onAdCollapsed(@NonNull LevelPlayAdInfo adInfo) {
            try {
                JSONObject data = new JSONObject();
                data.put("resume", true);
                // A banner collapsing is reported like a full-screen ad closing, as a "resume" for
                // the banner type.
                data.put("placement_type", BANNER);
                sendStatus(data);
            }catch (JSONException e) {
                Log.e(TAG, Objects.requireNonNull(e.getMessage()));
            }
       }

       @Override
       public void onAdLeftApplication(@NonNull LevelPlayAdInfo adInfo) {

       }

       @Override
       public void onAdExpanded(@NonNull LevelPlayAdInfo adInfo) {

       }
   };


    /**
     * Builds the statistics JSON, dispatches it and logs it to analytics. The AppsFlyer revenue
     * call sits outside that try, so it runs even if building the JSON failed. There a null
     * network becomes the string "null" and null revenue becomes 0.0.
     */
    private static final LevelPlayImpressionDataListener mImpressionDataListener = new LevelPlayImpressionDataListener() {
        @Override
        public void onImpressionSuccess(LevelPlayImpressionData impressionData) {
            try {
                JSONObject data = getImpressionObject(impressionData);
                NativeBridge.dispatchEvent(STATISTIC_CALLBACK_METHOD, data);
                AnalyticsSender.logAdsRevenue(data);
            }catch (JSONException e) {
                Log.e(TAG, Objects.requireNonNull(e.getMessage()));
            }
            String network = impressionData.getAdNetwork() != null ? impressionData.getAdNetwork() : "null";
            double revenue = impressionData.getRevenue() != null ? impressionData.getRevenue() : 0.0;
            AFAdRevenueData adRevenueData = new AFAdRevenueData(network, MediationNetwork.IRONSOURCE, "USD", revenue);
            Map<String, Object> adData = getCustomParams(impressionData);
            AppsFlyerLib.getInstance().logAdRevenue(adRevenueData, adData);
        }
    };


    @NonNull
    private static JSONObject  getImpressionObject(LevelPlayImpressionData impressionData) throws JSONException {
        JSONObject impressionObject = new JSONObject();
        impressionObject.put("ad_unit", impressionData.getMediationAdUnitName());
        impressionObject.put("ad_network", impressionData.getAdNetwork());
        impressionObject.put("instance_id", impressionData.getInstanceId());
        impressionObject.put("instance_name", impressionData.getInstanceName());
        impressionObject.put("auction_id", impressionData.getAuctionId());
        impressionObject.put("country", impressionData.getCountry());
        impressionObject.put("placement", impressionData.getPlacement());
        impressionObject.put("publisher_revenue", impressionData.getRevenue());
        impressionObject.put("currency", "USD");
        impressionObject.put("precision", impressionData.getPrecision());
        impressionObject.put("segment_name", impressionData.getSegmentName());
        return impressionObject;
    }

    @NonNull
    private static Map<String, Object> getCustomParams(LevelPlayImpressionData data) {
        Map<String, Object> extraParameters = new HashMap<>();
        extraParameters.put("country", data.getCountry()); // Country Code of the impression
        extraParameters.put("ad_unit", data.getMediationAdUnitName());
        extraParameters.put("ad_type", data.getAdFormat());
        extraParameters.put("placement", data.getPlacement()); // The placement name
        extraParameters.put("accuracy", data.getPrecision());
        extraParameters.put("segment_name", data.getSegmentName());
        return extraParameters;
    }
}
