/*
 * Exercises the ad bridge functions through Engine.call with Robolectric. It covers the SDK start
 * with and without consent, and loading and showing interstitial, rewarded and banner placements.
 * It also checks the status events each step raises, impression reporting to analytics, and user
 * and segment settings. forgetStart clears Adv's static start flags around every test so each run
 * starts from an SDK that is not started.
 */
package gms.adv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import androidx.preference.PreferenceManager;

import com.appsflyer.AppsFlyerLib;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.cocos2dx.lib.Engine;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AdvTest {

    // Adv keeps its start in statics: each test (and the next test class) meets an SDK not started.
    @Before
    @After
    public void forgetStart() throws Exception {
        // The fields are private statics, so they are reset through reflection, with null as the
        // receiver for a static field.
        Field f = Adv.class.getDeclaredField("_isInitialised");
        f.setAccessible(true);
        f.set(null, false);
        f = Adv.class.getDeclaredField("_isSdkStartedCalled");
        f.setAccessible(true);
        ((AtomicBoolean) f.get(null)).set(false);
    }

    private static JSONObject call(String name, String json) throws Exception {
        // Bridge answers wrap their payload under "result"; this helper returns that inner object.
        return Engine.call(name, json).getJSONObject("result");
    }

    private static JSONObject ad(String name, String type) throws Exception {
        // Every ad call uses the placement name "menu", which later shows up in the impression
        // data.
        return call(name, "{\"placement_type\":\"" + type + "\",\"placement_name\":\"menu\"}");
    }

    // IABTCF_gdprApplies 1 with no purpose consents stored: no consent under GDPR; 0: outside GDPR.
    private static void startSdk(Activity a, int gdprApplies) {
        // commit writes synchronously, so the consent value is stored before the start call reads
        // it.
        PreferenceManager.getDefaultSharedPreferences(a).edit().putInt("IABTCF_gdprApplies", gdprApplies).commit();
        Engine.call("Adv_startVideoSdk", "{}");
    }

    private static Activity start() {
        Activity a = Engine.start(true).get();
        startSdk(a, 0);
        return a;
    }

    private static boolean has(String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // Substring match over every captured log line, whatever its tag.
            if (item.msg.contains(text)) return true;
        }
        return false;
    }

    private static List<JSONObject> status() {
        return Engine.events("onAdvChangeStatus");
    }

    @Test
    public void startNeedsConsentAndRequestBeforeStartFails() throws Exception {
        Activity a = Engine.start(true).get();
        startSdk(a, 1);
        // With GDPR applying and no purpose consents stored, the start does not complete.
        assertFalse(call("Adv_isInitialized", "{}").getBoolean("initialized"));
        JSONObject r = ad("Adv_request", "interstitial");
        assertEquals("LevelPlay SDK not started properly, init", r.getString("error"));
        // The failed request's answer is also sent, word for word, as the first status event.
        assertEquals(r.toString(), status().get(0).toString());

        // That request started the SDK itself; start it anew, now through consent.
        forgetStart();
        startSdk(a, 0);
        // Counts both starts: the one made by the request and this consented one.
        assertEquals(2, Engine.events("onAdvSDKStated").size());
        assertTrue(call("Adv_isInitialized", "{}").getBoolean("initialized"));
    }

    // Without an app key the start fails quietly; the SDK stays not started.
    @Test
    public void startWithoutAppKeyLeavesSdkNotStarted() throws Exception {
        Activity a = Engine.start(true).get();
        // A null app key is given before the start.
        Adv.init((String) null, a, true);
        startSdk(a, 0);
        assertFalse(call("Adv_isInitialized", "{}").getBoolean("initialized"));
        assertTrue(Engine.events("onAdvSDKStated").isEmpty());
    }

    @Test
    public void interstitialLoadsShowsOnceAndReportsImpression() throws Exception {
        start();
        call("AnalyticsSender_init", "{}");
        FirebaseAnalytics fa = FirebaseAnalytics.getInstance(null);
        // Remembers how many events init already logged, so the impression event is looked up at
        // index n.
        int n = fa.getEvents().size();
        assertFalse(ad("Adv_request", "interstitial").has("error"));
        assertTrue(status().get(0).getBoolean("loaded"));
        assertTrue(ad("Adv_isAdAvailable", "interstitial").getBoolean("isAdAvailable"));
        ad("Adv_show", "interstitial");
        // Status events come in order: loaded, then show started, then resume once the ad closes.
        assertTrue(status().get(1).getBoolean("show_started"));
        assertTrue(status().get(2).getBoolean("resume"));
        JSONObject imp = Engine.events("onAdvStatistic").get(0);
        assertEquals("interstitial_regular_unit", imp.getString("ad_unit"));
        assertEquals(0, imp.getDouble("publisher_revenue"), 0);
        assertEquals("ad_impression", fa.getEvents().get(n).name);
        assertEquals("placeholder", AppsFlyerLib.getInstance().getLoggedEvents().get(0).values.get("monetization_network"));
        assertEquals("interstitial", AppsFlyerLib.getInstance().getLoggedEvents().get(0).values.get("ad_type"));
        // A second show without a new request fails, so one load allows one show.
        assertEquals("ad not ready", ad("Adv_show", "interstitial").getString("error"));
    }

    @Test
    public void rewardedShowRewardsThenCloses() throws Exception {
        start();
        ad("Adv_request", "rewarded_video");
        assertEquals("rewarded_video", status().get(0).getString("placement_type"));
        ad("Adv_show", "rewarded_video");
        assertTrue(status().get(1).getBoolean("show_started"));
        // The reward event comes before resume, at index 2 of 3.
        assertTrue(status().get(2).getBoolean("user_rewarded"));
        assertTrue(status().get(3).getBoolean("resume"));
    }

    @Test
    public void bannerAndUser() throws Exception {
        Activity a = Engine.start(true).get();
        // The user id is set before the SDK starts; the log checks at the end show it was passed
        // on.
        call("Adv_setUserId", "{\"value\":\"u7\"}");
        startSdk(a, 0);
        call("Adv_setUserSegment", "{\"segment\":\"whales\"}");
        // A successful interstitial request answers an empty object.
        assertEquals("{}", ad("Adv_request", "interstitial").toString());
        ad("Adv_request", "banner");
        assertEquals("banner", status().get(0).getString("placement_type"));
        ad("Adv_show", "banner");
        JSONObject imp = Engine.events("onAdvStatistic").get(0);
        assertEquals("menu", imp.getString("placement"));
        // The segment set after the start is carried into the banner's impression.
        assertEquals("whales", imp.getString("segment_name"));
        call("Adv_setUserSegment", "{\"segment\":\"regular\"}");

        float d = a.getResources().getDisplayMetrics().density;
        // Banner height is 50 dp in pixels, that is 50 times the density: 100 at a density of 2.
        assertEquals(50 * d, call("Adv_getBannerSize", "{}").getDouble("height"), 0.01);
        View content = a.findViewById(android.R.id.content);
        // The banner container is the last child added to the content view.
        ViewGroup box = (ViewGroup) ((ViewGroup) content).getChildAt(((ViewGroup) content).getChildCount() - 1);
        assertEquals(1, box.getChildCount());
        call("Adv_setBannerAnchorX", "{\"value\":0.75}");
        // An anchor of 0.75 puts the container's x at a quarter of the content width, within half
        // a pixel: 250 for a width of 1000.
        assertEquals(0.25f * content.getWidth(), box.getX(), 0.5);
        call("Adv_removeBanner", "{}");
        // Removing the banner empties the container but leaves the container in place.
        assertEquals(0, box.getChildCount());

        // The test-suite call logs the user id given earlier along with the launch.
        call("Adv_showTestSuite", "{}");
        assertTrue(has("user id u7"));
        assertTrue(has("changeUserId: u7"));
        assertTrue(has("launchTestSuite"));
    }
}
