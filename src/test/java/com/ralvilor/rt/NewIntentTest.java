/*
 * Drives AppActivity through Robolectric and checks what the engine receives when a deep-link
 * intent arrives through onNewIntent: the events raised, the data kept for later queries, and how
 * pausing delays delivery.
 */
package com.ralvilor.rt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import java.util.List;

import org.cocos2dx.lib.Engine;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class NewIntentTest {

    private static Intent link(String value) {
        // The link carries deep_link_value plus an extra src query parameter, which the engine
        // reports under data.
        return new Intent(Intent.ACTION_VIEW, Uri.parse("rt://open?deep_link_value=" + value + "&src=mail"));
    }

    /**
     * Returns the newest onDeeplinkHandled event; it throws if none was raised.
     */
    private static JSONObject lastDeeplink() {
        List<JSONObject> events = Engine.events("onDeeplinkHandled");
        return events.get(events.size() - 1);
    }

    // A deep link and notifId in a new intent reach the engine; the id is popped once.
    @Test
    public void newIntentDeliversDeepLinkAndNotification() throws Exception {
        ActivityController<AppActivity> app = Engine.start(false);
        app.newIntent(link("shop").putExtra("notifId", 7));
        Engine.idle();
        JSONObject deeplink = lastDeeplink();
        // Joining both values checks the link value and the src parameter in one assert; for
        // "shop" the text is "shop mail".
        assertEquals("shop mail", deeplink.getString("deeplink") + " " + deeplink.getJSONObject("data").getString("src"));
        assertEquals(1, Engine.events("onNewIntent").size());
        // The stored deep-link data must be exactly the JSON the event carried.
        assertEquals(deeplink.toString(), Engine.call("AnalyticsSender_getDeeplinkData", "{}").getJSONObject("result").toString());
        assertEquals(7, Engine.call("popLastOpenedNotification", "{}").getJSONObject("result").getInt("notificationId"));
        // A second pop finds nothing and answers -1, so each opened notification is reported only
        // once.
        assertEquals(-1, Engine.call("popLastOpenedNotification", "{}").getJSONObject("result").getInt("notificationId"));
    }

    // A deep link that arrives while paused is held back until resume.
    @Test
    public void deepLinkWhilePausedArrivesOnResume() throws Exception {
        ActivityController<AppActivity> app = Engine.start(false);
        app.pause();
        app.newIntent(link("paused"));
        Engine.idle();
        // Nothing is delivered while paused, even after the main looper has gone idle.
        assertTrue(Engine.events("onDeeplinkHandled").isEmpty());
        app.resume();
        Engine.idle();
        assertEquals("paused", lastDeeplink().getString("deeplink"));
    }
}
