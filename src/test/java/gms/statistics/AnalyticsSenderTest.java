/*
 * Drives the analytics calls of the bridge through Engine.call, as the game would, and checks what
 * reaches the Firebase, Crashlytics and AppsFlyer objects. It also checks the consent answers
 * worked out from default shared preferences. Each test starts the app in setUp and, except the
 * consent test, sends AnalyticsSender_init with its two flags before the calls it checks. The
 * helpers get and ask unwrap the bridge envelope, whose answer sits under result and then a
 * per-call key. The consent test calls no init and only writes preferences before each question.
 */
package gms.statistics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.preference.PreferenceManager;

import com.appsflyer.AppsFlyerLib;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.Collections;
import java.util.List;

import org.cocos2dx.lib.Engine;
import org.json.JSONException;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsSenderTest {

    /**
     * The Firebase instance of the test application. Tests read back what the bridge sent to it
     * through its getters: events, user properties, consent, user id and the collection flag.
     */
    private FirebaseAnalytics fa;

    @Before
    public void setUp() {
        // Starts the activity with Play services installed. This also clears the recorded events
        // and callbacks, so each test sees only its own.
        Engine.start(true);
        fa = FirebaseAnalytics.getInstance(RuntimeEnvironment.getApplication());
    }

    /**
     * A call answers {"result":{key:...}}, so this reads result first and then key. A missing key
     * or an error envelope throws JSONException.
     */
    private static Object get(String name, String json, String key) throws JSONException {
        return Engine.call(name, json).getJSONObject("result").get(key);
    }

    /**
     * Builds the JSON by concatenating the booleans: init(false, true) sends
     * {"analytics_disabled":false,"firebase_enabled":true}.
     */
    private static void init(boolean disabled, boolean enabled) {
        Engine.call("AnalyticsSender_init",
                "{\"analytics_disabled\":" + disabled + ",\"firebase_enabled\":" + enabled + "}");
    }

    @Test
    public void init() throws JSONException {
        init(false, true);
        // After an init with Firebase on, a second init with analytics_disabled true still leaves
        // collection enabled, as the next assert pins. Only the following init, with both flags
        // false, turns it off.
        init(true, false);
        assertTrue(fa.isCollectionEnabled());
        init(false, false);
        assertFalse(fa.isCollectionEnabled());
        // Init leaves four consent entries, and none of them is DENIED.
        assertEquals(4, fa.getConsent().size());
        assertFalse(fa.getConsent().containsValue(FirebaseAnalytics.ConsentStatus.DENIED));
        // The install id the bridge answers is the same value Firebase holds as the gl_install_id
        // user property.
        assertEquals(get("AnalyticsSender_getInstallID", "{}", "value"),
                fa.getUserProperties().get("gl_install_id"));
    }

    @Test
    public void firebaseEvents() {
        init(false, true);
        // e1 goes to Firebase only. Its parameters cover a string, an int, a double, a boolean and
        // a number too large for an int.
        Engine.call("AnalyticsSender_logEvent", "{\"data\":{\"event\":\"e1\",\"ltvValueInCents\":0,"
                + "\"parameters\":{\"s\":\"x\",\"i\":3,\"d\":1.5,\"b\":true,\"l\":5000000000}},"
                + "\"systems\":[\"firebase\"]}");
        // e2 names only appsflyer, so Firebase's last event must still be e1 afterwards.
        Engine.call("AnalyticsSender_logEvent",
                "{\"data\":{\"event\":\"e2\",\"ltvValueInCents\":0},\"systems\":[\"appsflyer\"]}");
        List<FirebaseAnalytics.Event> events = fa.getEvents();
        FirebaseAnalytics.Event last = events.get(events.size() - 1);
        assertEquals("e1", last.name);
        Bundle p = last.params;
        assertEquals("x", p.getString("s"));
        assertEquals(3, p.getInt("i"));
        assertEquals(1.5, p.getDouble("d"), 0);
        assertTrue(p.getBoolean("b"));
        // 5000000000 exceeds Integer.MAX_VALUE (2147483647), and the bundle holds it as the string
        // "5000000000", not as a number.
        assertEquals("5000000000", p.getString("l"));

        // Both dimensions and custom keys sent to firebase end up as Firebase user properties.
        Engine.call("AnalyticsSender_setDimensions",
                "{\"data\":[{\"name\":\"dim\",\"value\":\"v1\"}],\"systems\":[\"firebase\"]}");
        Engine.call("AnalyticsSender_setCustomKey",
                "{\"key\":\"ck\",\"value\":\"v2\",\"systems\":[\"firebase\"]}");
        assertEquals("v1", fa.getUserProperties().get("dim"));
        assertEquals("v2", fa.getUserProperties().get("ck"));
        Engine.call("AnalyticsSender_setUserId", "{\"value\":\"u1\",\"systems\":[\"firebase\"]}");
        // With an empty systems list Firebase keeps u1, yet Crashlytics still takes u2. The
        // Crashlytics user id follows every setUserId call.
        Engine.call("AnalyticsSender_setUserId", "{\"value\":\"u2\",\"systems\":[]}");
        assertEquals("u1", fa.getUserId());
        FirebaseCrashlytics fc = FirebaseCrashlytics.getInstance();
        assertEquals("u2", fc.getUserId());
        // This call takes no systems list and writes straight into the Crashlytics custom keys.
        Engine.call("AnalyticsSender_crashlyticsCustomKey", "{\"key\":\"ck\",\"value\":\"v3\"}");
        assertEquals("v3", fc.getCustomKeys().get("ck"));
    }

    @Test
    public void installIdKeptUntilReset() throws JSONException {
        init(false, true);
        Object id = get("AnalyticsSender_getInstallID", "{}", "value");
        // The id is never empty, and two reads in a row give the same value.
        assertNotEquals("", id);
        assertEquals(id, get("AnalyticsSender_getInstallID", "{}", "value"));
        // k1 is set on AppsFlyer before the reset, so the final check can show that the reset
        // dropped it.
        Engine.call("AnalyticsSender_setCustomKey", "{\"key\":\"k1\",\"value\":\"v\",\"systems\":[\"appsflyer\"]}");
        Engine.call("AnalyticsSender_resetData", "{}");
        // The reset clears every Firebase user property, gl_install_id included.
        assertTrue(fa.getUserProperties().isEmpty());
        Object newId = get("AnalyticsSender_getInstallID", "{}", "value");
        assertNotEquals("", newId);
        // After the reset a new, different install id is answered.
        assertNotEquals(id, newId);
        Engine.call("AnalyticsSender_setCustomKey", "{\"key\":\"k2\",\"value\":\"v\",\"systems\":[\"appsflyer\"]}");
        // Only k2 remains in AppsFlyer's extra data, so resetData cleared k1 as well.
        assertEquals(Collections.singletonMap("k2", "v"), AppsFlyerLib.getInstance().getAdditionalData());
    }

    private static boolean ask(String name) throws JSONException {
        // Adv_* calls answer their boolean under result.result, and AnalyticsSender_* calls under
        // result.value. The cast fails if the value is not a Boolean.
        return (Boolean) get(name, "{}", name.startsWith("Adv") ? "result" : "value");
    }

    @Test
    public void consent() throws JSONException {
        SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // commit() writes synchronously, so the next bridge call sees the value. With gdprApplies
        // 0, every question answers as if consent were given.
        prefs.edit().putInt("IABTCF_gdprApplies", 0).commit();
        assertFalse(ask("AnalyticsSender_isGDPRApplies"));
        assertTrue(ask("AnalyticsSender_hasTCFConsent"));
        assertTrue(ask("Adv_canRequestAds"));
        assertTrue(ask("Adv_hasISConsent"));

        // With gdprApplies 1 and no consent strings written yet, every consent answer is false.
        prefs.edit().putInt("IABTCF_gdprApplies", 1).commit();
        assertTrue(ask("AnalyticsSender_isGDPRApplies"));
        assertFalse(ask("AnalyticsSender_hasTCFConsent"));
        assertFalse(ask("Adv_canRequestAds"));
        assertFalse(ask("Adv_hasISConsent"));
        // Asking for consent sends exactly one onTCFConsent event to the engine.
        Engine.call("AnalyticsSender_requestTCFConsent", "{}");
        assertEquals(1, Engine.events("onTCFConsent").size());

        // With this purpose string and additional-consent entry 12878, IS consent is still
        // refused.
        prefs.edit().putString("IABTCF_PurposeConsents", "1111111101")
                .putString("IABTCF_AddtlConsent", "1~12878.89").commit();
        assertFalse(ask("Adv_hasISConsent"));
        // Only the leading 1 differs from before, yet entry 2878 counts where 12878 did not, so
        // the lookup matches a whole entry and not a substring. This turns canRequestAds and
        // hasISConsent true, while hasTCFConsent stays false under the first purpose string.
        prefs.edit().putString("IABTCF_AddtlConsent", "1~2878.89").commit();
        assertFalse(ask("AnalyticsSender_hasTCFConsent"));
        assertTrue(ask("Adv_canRequestAds"));
        assertTrue(ask("Adv_hasISConsent"));
        // The second purpose string turns hasTCFConsent true; the test pins the outcome for both
        // strings without further cases.
        prefs.edit().putString("IABTCF_PurposeConsents", "1111001011").commit();
        assertTrue(ask("AnalyticsSender_hasTCFConsent"));
    }
}
