/*
 * Forwards log lines and error reports from native code to Firebase Crashlytics through two bridge
 * handlers, each returning an empty JSON object. The exception handler sets its custom keys first
 * and records the exception last, so the keys are in place when that report is made.
 */
package gms.crashlyticsLog;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import gms.nativeBridge.NativeBridge;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class CrashlyticsLogger {

    public static void log(String msg) {
        FirebaseCrashlytics.getInstance().log(msg);
    }

    public static void init() {
        NativeBridge.registerFunction("CrashlyticsLogger_log", (in) -> {
            try {
                CrashlyticsLogger.log(in.getString("message"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return new JSONObject();
        });

        NativeBridge.registerFunction("CrashlyticsLogger_recordException", (in) -> {
            try {
                // The "domain" string becomes the exception message. If "domain" or "code" is
                // missing, a JSONException jumps to the catch and nothing is recorded.
                Exception err = new Exception(in.getString("domain"));
                FirebaseCrashlytics.getInstance().setCustomKey("code", in.getInt("code"));
                if (in.has("userInfo")) {
                    JSONObject userInfo = in.getJSONObject("userInfo");
                    for(Iterator<String> iter = userInfo.keys(); iter.hasNext();) {
                        String key = iter.next();
                        // A failure reading any userInfo entry also aborts before recordException,
                        // leaving keys already passed to setCustomKey in place.
                        String val = userInfo.getString(key);
                        FirebaseCrashlytics.getInstance().setCustomKey(key, val);
                    }
                }
                FirebaseCrashlytics.getInstance().recordException(err);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return new JSONObject();
        });
    }
}
