/*
 * Runs the Facebook bridge functions against LocalAccount. It covers login and logout and the
 * session values they set, and user and friend graph loads that need a session. It also checks,
 * through captured log lines, which analytics calls reach the Facebook event logger.
 */
package gms.facebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.facebook.LocalAccount;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.cocos2dx.lib.Engine;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class FacebookServiceTest {

    private static JSONObject result(String name) throws Exception {
        // Bridge answers carry their payload under "result".
        return Engine.call(name, "{}").getJSONObject("result");
    }

    private static String picture(String id) {
        // Builds the 100 by 100 picture address expected for an id.
        return "https://graph.facebook.com/" + id + "/picture?width=100&height=100";
    }

    @Test
    public void loginOpensSessionOfLocalAccountAndLogoutEndsIt() throws Exception {
        Engine.start(true);
        // Logging out first clears any session left by an earlier test.
        Engine.call("fb_logout", "{}");
        assertEquals("success", Engine.callAsync("fb_login", "{}").getString("result"));
        assertTrue(result("fb_isLoggedIn").getBoolean("result"));
        assertEquals(LocalAccount.id(RuntimeEnvironment.getApplication()), result("fb_getUserId").getString("userId"));
        // A session carries a non-empty sign; logout turns the id and sign into empty strings
        // rather than removing them.
        assertFalse(result("fb_getSign").getString("sign").isEmpty());
        Engine.call("fb_logout", "{}");
        assertFalse(result("fb_isLoggedIn").getBoolean("result"));
        assertEquals("", result("fb_getUserId").getString("userId"));
        assertEquals("", result("fb_getSign").getString("sign"));
    }

    @Test
    public void graphAnswersSessionUserAndFriendsFlattenedOnlyWithSession() throws Exception {
        Engine.start(true);
        Context app = RuntimeEnvironment.getApplication();
        Engine.call("fb_logout", "{}");
        // Without a session, both graph loads answer with an error.
        assertTrue(Engine.callAsync("fb_loadUser", "{}").has("error"));
        assertTrue(Engine.callAsync("fb_loadAppFriends", "{}").has("error"));
        LocalAccount.setName(app, "Ana");
        // Name and friend are set before login so the new session sees them.
        LocalAccount.addFriend(app, "42", "Bo");
        Engine.callAsync("fb_login", "{}");
        String id = result("fb_getUserId").getString("userId");

        JSONObject user = Engine.callAsync("fb_loadUser", "{}");
        assertEquals(id, user.getString("id"));
        assertEquals("Ana", user.getString("name"));
        assertEquals(picture(id), user.getString("photoUrl"));
        // Only the start of the alternative photo address is fixed.
        assertTrue(user.getString("photoUrlAlt").startsWith("https://graph.facebook.com/" + id + "/"));
        assertTrue(user.getBoolean("photoIsSilhouette"));

        JSONArray friends = Engine.callAsync("fb_loadAppFriends", "{}").getJSONArray("data");
        assertEquals(1, friends.length());
        JSONObject friend = friends.getJSONObject(0);
        assertEquals("Bo", friend.getString("name"));
        assertEquals(picture("42"), friend.getString("photoUrl"));
        assertTrue(friend.getString("photoUrlAlt").startsWith("https://graph.facebook.com/42/"));
        assertTrue(friend.getBoolean("photoIsSilhouette"));
        // Picture data is flattened into photo fields, so no nested picture key remains.
        assertFalse(friend.has("picture"));
        // Logging out leaves no session for later tests.
        Engine.call("fb_logout", "{}");
    }

    // Only requests listing "facebook" reach its logger; resetData clears its user id.
    @Test
    public void analyticsReachFacebookLoggerWhenListedAndResetClearsUser() {
        Engine.start(true);
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        Engine.call("AnalyticsSender_init", "{\"analytics_disabled\":false,\"firebase_enabled\":true}");
        Engine.call("AnalyticsSender_setUserId", "{\"value\":\"u7\",\"systems\":[\"facebook\"]}");
        Engine.call("AnalyticsSender_logEvent", "{\"data\":{\"event\":\"lvl\",\"ltvValueInCents\":0,\"parameters\":{\"n\":3}},\"systems\":[\"facebook\"]}");
        Engine.call("AnalyticsSender_logEvent", "{\"data\":{\"event\":\"fire\",\"ltvValueInCents\":0},\"systems\":[\"firebase\"]}");
        Engine.call("AnalyticsSender_logPurchaseEvent", "{\"data\":{\"transaction\":\"t1\",\"product\":\"gems\",\"currency\":\"EUR\",\"price\":4.99,\"modify_price\":0.7,\"payment_method\":\"card\"},\"systems\":[\"facebook\"]}");
        Engine.call("AnalyticsSender_resetData", "{}");
        Engine.call("AnalyticsSender_logEvent", "{\"data\":{\"event\":\"after\",\"ltvValueInCents\":0},\"systems\":[\"facebook\"]}");
        List<String> logged = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AppEventsLogger")) {
            // Logger lines start with the package name and a space; that prefix is cut off before
            // comparing.
            if (item.msg.startsWith(pkg + " ")) {
                logged.add(item.msg.substring(pkg.length() + 1));
            }
        }
        // The firebase-only event "fire" is absent. The purchase is logged at its price of 4.99,
        // not scaled by modify_price 0.7 (which would give 3.493). After resetData the user is
        // null.
        assertEquals(Arrays.asList("event lvl {n=3} user=u7", "purchase 4.99 EUR {fb_content_id=gems} user=u7",
                "event after {} user=null"), logged);
    }
}
