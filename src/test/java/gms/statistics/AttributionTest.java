/*
 * Checks the AppsFlyer side of the bridge: the AppsFlyer UID, the events and extra data it logs,
 * conversion data and its delivery to the engine, and invite links. Each test starts the app
 * through Engine. It reads results from the AppsFlyerLib instance, from call answers and from the
 * events ShadowNativeBridge recorded. A non-empty setUserId for appsflyer is what starts AppsFlyer
 * and so produces conversion data. That is why the static started flag is cleared before every
 * test.
 */
package gms.statistics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import com.appsflyer.AppsFlyerLib;
import com.ralvilor.rt.AppActivity;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import org.cocos2dx.lib.Engine;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AttributionTest {

    // A start by an earlier test's setUserId would otherwise carry over to this launch.
    @Before
    public void forgetStart() throws Exception {
        // The field is static, so it is written with set(null, ...); setAccessible lets the test
        // write it whatever its access.
        Field started = AnalyticsSender.class.getDeclaredField("_isAppsflyerStarted");
        started.setAccessible(true);
        started.set(null, false);
    }

    @Test
    public void appsFlyerUidIsKept() throws Exception {
        Engine.start(true);
        // The UID sits under result.result; it must be non-empty and identical on a second call.
        String uid = Engine.call("DeviceInfo_getAppsFlyerUID", "{}").getJSONObject("result").getString("result");
        assertFalse(uid.isEmpty());
        assertEquals(uid, Engine.call("DeviceInfo_getAppsFlyerUID", "{}").getJSONObject("result").getString("result"));
    }

    @Test
    public void appsFlyerEvents() throws Exception {
        Engine.start(true);
        AppsFlyerLib af = AppsFlyerLib.getInstance();
        // One purchase call logs two events. First comes af_purchase, with price 4.99 as revenue
        // and the transaction as order id. Then comes PurchaseM, with revenue price × modify_price
        // = 4.99 × 0.7 = 3.493, logged as 3.49.
        Engine.call("AnalyticsSender_logPurchaseEvent", "{\"systems\":[\"appsflyer\"],\"data\":{\"transaction\":\"o1\","
                + "\"product\":\"gems\",\"currency\":\"USD\",\"price\":4.99,\"modify_price\":0.7,\"payment_method\":\"gp\"}}");
        // The value "3" is logged as af_quantity and stays a string.
        Engine.call("AnalyticsSender_appsflyerEvent", "{\"event\":\"level\",\"value\":\"3\"}");
        // Params pass through with their JSON types, so stars arrives as the Integer 2.
        Engine.call("AnalyticsSender_appsflyerEventWithParams", "{\"event\":\"win\",\"params\":{\"stars\":2}}");
        // Indices 0 to 3 rely on these three calls being the only events logged in this test, in
        // call order.
        List<AppsFlyerLib.LoggedEvent> events = af.getLoggedEvents();
        assertEquals("af_purchase", events.get(0).name);
        assertEquals(4.99, events.get(0).values.get("af_revenue"));
        assertEquals("o1", events.get(0).values.get("af_order_id"));
        assertEquals("PurchaseM", events.get(1).name);
        assertEquals(3.49, events.get(1).values.get("af_revenue"));
        assertEquals("level", events.get(2).name);
        assertEquals("3", events.get(2).values.get("af_quantity"));
        assertEquals("win", events.get(3).name);
        assertEquals(2, events.get(3).values.get("stars"));

        String sys = ",\"systems\":[\"appsflyer\"]}";
        // Each key is added to AppsFlyer's extra data; the second does not replace the first.
        Engine.call("AnalyticsSender_setCustomKey", "{\"key\":\"a\",\"value\":\"1\"" + sys);
        Engine.call("AnalyticsSender_setCustomKey", "{\"key\":\"b\",\"value\":\"2\"" + sys);
        Map<String, Object> extra = af.getAdditionalData();
        assertEquals("1", extra.get("a"));
        assertEquals("2", extra.get("b"));

        // An empty user id does not start AppsFlyer, so no conversion data comes.
        Engine.call("AnalyticsSender_setUserId", "{\"value\":\"\"" + sys);
        assertTrue(Engine.events("loadConversionData").isEmpty());
    }

    // Data that arrives while paused reaches the engine on resume.
    @Test
    public void conversionDataQueuedWhilePaused() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        shadowOf(context.getPackageManager()).setInstallSourceInfo(context.getPackageName(), null, "com.android.vending");
        // The store installer is set before start, so prepareDevice keeps it instead of recording
        // a hand install. The conversion data then reports channel google_play and
        // install_from_store true.
        ActivityController<AppActivity> app = Engine.start(true);
        // Pausing before setUserId makes AppsFlyer start, and its data arrive, while the activity
        // is paused.
        app.pause();
        Engine.call("AnalyticsSender_setUserId", "{\"value\":\"u1\",\"systems\":[\"appsflyer\"]}");
        // The synchronous answer is available even while paused: organic, first launch.
        JSONObject data = Engine.call("AnalyticsSender_getConversionData", "{}").getJSONObject("result");
        assertEquals("google_play", data.getString("channel"));
        assertTrue(data.getBoolean("install_from_store"));
        assertEquals("Organic", data.getString("af_status"));
        assertTrue(data.getBoolean("is_first_launch"));
        // Nothing has been sent to the engine while paused.
        assertTrue(Engine.events("loadConversionData").isEmpty());
        app.resume();
        // Resuming releases the queued data, and idling runs the delivery. Exactly one event
        // arrives, equal to the synchronous answer.
        Engine.idle();
        List<JSONObject> sent = Engine.events("loadConversionData");
        assertEquals(1, sent.size());
        assertEquals(data.toString(), sent.get(0).toString());
    }

    @Test
    public void inviteLink() throws Exception {
        Engine.start(true);
        // callAsync returns the callback payload. The link sits under data and carries value and
        // subValue as deep_link_value and deep_link_sub1.
        JSONObject answer = Engine.callAsync("AnalyticsSender_appsflyerGenerateInviteLink",
                "{\"value\":\"gift\",\"subValue\":\"u42\"}");
        assertNotNull(answer);
        String link = answer.getString("data");
        assertTrue(link, link.contains("rtInvite") && link.contains("deep_link_value=gift")
                && link.contains("deep_link_sub1=u42"));

        // With the invite one-link unset, the same call answers with an error key instead of data.
        AppsFlyerLib.getInstance().setAppInviteOneLink(null);
        answer = Engine.callAsync("AnalyticsSender_appsflyerGenerateInviteLink", "{\"value\":\"gift\",\"subValue\":\"u42\"}");
        assertTrue(answer.has("error"));
    }
}
