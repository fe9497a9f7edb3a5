/*
 * Checks `NativeBridge`, the registry through which the engine calls Java functions by name.
 * Starting the launcher activity must fill `nameToFunction` for synchronous handlers and
 * `nameToAsyncFunction` for asynchronous ones. Dispatch must answer with an `"error"` for unknown
 * names, for handlers that throw and for arguments that aren't JSON. An async result is not
 * delivered during the call: it arrives after `Engine.idle()`, on the main looper's thread.
 * `ShadowNativeBridge.callbacks` records each delivery as a pair of callback id and result JSON.
 */
package gms.nativeBridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.ralvilor.rt.AppActivity;

import java.nio.charset.StandardCharsets;

import org.cocos2dx.lib.Engine;
import org.cocos2dx.lib.ShadowNativeBridge;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NativeBridgeTest {

    // The launcher activity registers every module's functions on the bridge.
    @Test
    public void appStartRegistersEveryModule() {
        AppActivity activity = Engine.start(true).get();
        // Every name in this list must be a synchronous function.
        String[] names = {"SecureStorage_getStorageValue", "DeviceInfo_getModel", "Clipboard_set",
                "BuildData_getVersionName", "ui_share_text", "PurchasesService.getProductData",
                "InternetReachability_getStatus", "CrashlyticsLogger_log", "GameUserIdService_init",
                "Market_open", "HapticFeedback_clickEffect", "fb_isLoggedIn", "popLastOpenedNotification",
                "getExternalCachePath", "AnalyticsSender_init", "notifications_is_enabled", "Adv_request"};
        for (String name : names) {
            assertTrue(name, NativeBridge.nameToFunction.containsKey(name));
        }
        // These names may be registered as either kind of function, so either map counts.
        for (String name : new String[]{"UuidGenerator_generate", "ui_alert_view", "notifications_init",
                "fb_login", "Market_asyncAskForReview", "PurchasesService.buy"}) {
            assertTrue(name, NativeBridge.nameToFunction.containsKey(name)
                    || NativeBridge.nameToAsyncFunction.containsKey(name));
        }
        // The activity must also become the context returned by `Cocos2dxActivity.getContext()`.
        assertSame(activity, org.cocos2dx.lib.Cocos2dxActivity.getContext());
    }

    // Unknown names and failing handlers answer an error; async results reach the engine later,
    // on the GL thread.
    @Test
    public void dispatchAnswersErrorsAndAsyncResultsOnGlThread() throws Exception {
        Engine.start(false);
        // The error text has the form "NativeBridge <name> not found".
        assertEquals("NativeBridge nope not found", Engine.call("nope", "{}").getString("error"));
        NativeBridge.registerFunction("failing", args -> {
            throw new IllegalStateException("broken");
        });
        // An exception from a handler becomes the reply "NativeBridge <name> call error:
        // <message>", and the handler's exception does not propagate out of `Engine.call`.
        assertEquals("NativeBridge failing call error: broken", Engine.call("failing", "{}").getString("error"));
        // Argument text that isn't JSON produces an error reply rather than an exception.
        assertTrue(Engine.call("getExternalCachePath", "not json").has("error"));
        // For an unknown name, `callAsync` itself returns the error text straight away.
        assertTrue(NativeBridge.callAsync("nope", "{}", 1).contains("not found"));

        NativeBridge.registerAsyncFunction("echo", (args, callback) -> callback.call(args));
        // The list is cleared so that the echo's delivery is at index 0.
        ShadowNativeBridge.callbacks.clear();
        NativeBridge.callAsync("echo", "{\"v\":7}", 42);
        // Nothing has been delivered yet; the result is queued until the looper runs.
        assertTrue(ShadowNativeBridge.callbacks.isEmpty());
        Engine.idle();
        // The first element is the callback id passed in, 42, as a string. The second is the
        // handler's result, here the arguments echoed back.
        assertEquals("42", ShadowNativeBridge.callbacks.get(0)[0]);
        assertEquals(7, new JSONObject(ShadowNativeBridge.callbacks.get(0)[1]).getInt("v"));
        assertSame(Looper.getMainLooper().getThread(), ShadowNativeBridge.lastThread);

        // UTF-8 bytes must decode back to the same text, accents included, and null bytes must
        // give an empty string.
        assertEquals("d\u00e9j\u00e0", NativeBridge.convertCStringToJniSafeString("d\u00e9j\u00e0".getBytes(StandardCharsets.UTF_8)));
        assertEquals("", NativeBridge.convertCStringToJniSafeString(null));
    }

    @Test
    public void externalCachePathIsTheActivitysCacheDir() throws Exception {
        AppActivity activity = Engine.start(false).get();
        JSONObject result = Engine.call("getExternalCachePath", "{}").getJSONObject("result");
        assertEquals(activity.getExternalCacheDir().getAbsolutePath(), result.getString("externalCachePath"));
        // `optString` with a null fallback returns null only when the key is absent, so this
        // checks that a successful call carries no `"error"` key.
        assertNull(Engine.call("getExternalCachePath", "{}").optString("error", null));
    }
}
