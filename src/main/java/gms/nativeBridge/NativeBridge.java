/*
 * Lets native code call Java handlers by name and lets Java send results and events back to native
 * code. Handlers sit in two name-keyed maps: call runs a synchronous handler and returns its
 * outcome as JSON text, while callAsync starts an asynchronous handler whose result later reaches
 * the native callback, with the caller's id, on the GL thread. Thread hops use reflection on the
 * activity class stored by the first init: its static getContext supplies the instance, and
 * runOnGLThread or runOnUiThread queues the work. Before init, or when reflection fails, the work
 * runs at once on the calling thread.
 */
package gms.nativeBridge;

import android.app.Activity;
import android.os.Looper;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class NativeBridge {

    private static final String TAG = "NativeBridge";

    /**
     * Class of the activity passed to the first init. It must have a public static getContext()
     * and a public runOnGLThread(Runnable). Otherwise the reflective calls below throw, and the
     * runnables run inline instead.
     */
    private static Class<?> _activityClass;
    /**
     * Set once; later init calls return early, so the first activity's class is the one kept.
     */
    private static boolean _initialized = false;

    @FunctionalInterface
    public interface NativeFunction {
        JSONObject call(JSONObject param);
    }

    @FunctionalInterface
    public interface NativeFunctionCallback {
        void call(JSONObject result);
    }

    @FunctionalInterface
    public interface AsyncNativeFunction {
        void call(JSONObject param, NativeFunctionCallback callback);
    }

    /**
     * Registering a name that is already present replaces the earlier handler, because put
     * overwrites the entry.
     */
    static Map<String, NativeFunction> nameToFunction = new HashMap<>();
    static Map<String, AsyncNativeFunction> nameToAsyncFunction = new HashMap<>();

    // Calls a registered function by name and returns its result or error as JSON
    public static String call(String functionName, String paramJsonString) throws Error {
        JSONObject json = new JSONObject();
        try {
            if (nameToFunction.containsKey(functionName)) {
                NativeFunction fn = nameToFunction.get(functionName);
                try {
                    // If paramJsonString is not valid JSON, the JSONObject constructor throws and
                    // the inner catch records an "error" entry. If the handler returns null, put
                    // drops the key, so the caller gets "{}".
                    json.put("result", fn.call(new JSONObject(paramJsonString)));
                } catch (Exception e) {
                    System.out.println(functionName);
                    System.out.println(e.getMessage());
                    json.put("error", "NativeBridge " + functionName + " call error: " + e.getMessage());
                }
            } else {
                // Example: call("x", "{}") with nothing registered under "x" returns
                // {"error":"NativeBridge x not found"}.
                json.put("error", "NativeBridge " + functionName + " not found");
            }
        } catch (Exception e) {
            System.out.println(functionName);
            System.out.println(e.getMessage());
        }
        return json.toString();
    }

    /**
     * A successful start returns "{}" at once; the real result arrives later through
     * callback(callbackId, json). Only exceptions thrown while fn.call is running are reported
     * here; errors raised later on the handler's own threads are not.
     */
    public static String callAsync(String functionName, String paramJsonString, int callbackId) {
        JSONObject json = new JSONObject();
        try {
            if (nameToAsyncFunction.containsKey(functionName)) {
                AsyncNativeFunction fn = nameToAsyncFunction.get(functionName);
                try {
                    fn.call(new JSONObject(paramJsonString), (JSONObject result) -> {
                        // The result is turned into a string before the thread hop. Because a
                        // String cannot change, later edits to the JSONObject do not alter what
                        // native code receives.
                        String resultJSON = result.toString();
                        NativeBridge.runOnGLThread(() -> callback(callbackId, resultJSON));
                    });
                } catch (Exception e) {
                    System.out.println(functionName);
                    System.out.println(e.getMessage());
                    json.put("error", "NativeBridge " + functionName + " call error: " + e.getMessage());
                }
            } else {
                json.put("error", "NativeBridge " + functionName + " not found");
            }
        } catch (Exception e) {
            System.out.println(functionName);
            System.out.println(e.getMessage());
        }
        return json.toString();
    }


    /**
     * Decodes the bytes as UTF-8, and malformed sequences become replacement characters instead of
     * throwing. The catch mainly covers a null array, which gives "".
     */
    public static String convertCStringToJniSafeString(final byte[] cString) {
        try {
            return new String(cString, StandardCharsets.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * eventData is serialized inside the runnable, so a null eventData fails there and is reported
     * to Crashlytics rather than thrown to the caller.
     */
    public static void dispatchEvent(String eventName, JSONObject eventData) {
        runOnGLThread(() -> {
            try {
                nativeDispatchEvent(eventName, eventData.toString());
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                e.printStackTrace();
            }
        });
    }

    public static native void nativeDispatchEvent(String eventName, String data);

    /**
     * invoke(null) calls the static getContext. A null _activityClass (no init yet) throws
     * NullPointerException, and a non-Activity result throws ClassCastException. Callers catch
     * both.
     */
    private static Activity getActivity() throws InvocationTargetException, IllegalAccessException, NoSuchMethodException, NullPointerException {
        Method method = _activityClass.getMethod("getContext");
        return (Activity) method.invoke(null);
    }

    static public void init(Activity activity) {
        if (_initialized) return;
        _activityClass = activity.getClass();
        _initialized = true;
    }

    public static void registerAsyncFunction(String functionName, AsyncNativeFunction nativeFunction) {
        nameToAsyncFunction.put(functionName, nativeFunction);
    }

    public static void registerFunction(String functionName, NativeFunction nativeFunction) {
        nameToFunction.put(functionName, nativeFunction);
    }

    /**
     * On any reflective failure the runnable still runs, synchronously on the current thread, so
     * code passed here cannot assume it is on the GL thread.
     */
    public static void runOnGLThread(Runnable r) {
        if (!_initialized) {
            Log.e(TAG, "runOnGLThread not initialized");
            r.run();
            return;
        }
        try {
            Activity activity = getActivity();
            Method method = _activityClass.getMethod("runOnGLThread", Runnable.class);

            method.invoke(activity, r);
        } catch (Exception e) {
            Log.e(TAG, "runOnGLThread", e);
            FirebaseCrashlytics.getInstance().recordException(e);
            r.run();
        }
    }

    /**
     * The main-looper check comes first, so code already on the UI thread runs directly, even
     * before init.
     */
    static public void runOnUiThread(Runnable r) {
        if (Looper.getMainLooper().isCurrentThread()) {
            r.run();
            return;
        }

        if (!_initialized) {
            Log.e(TAG, "runOnUiThread not initialized");
            r.run();
            return;
        }
        try {
            getActivity().runOnUiThread(r);
        } catch (Exception e) {
            Log.e(TAG, "runOnUiThread", e);
            FirebaseCrashlytics.getInstance().recordException(e);
            r.run();
        }

    }


    public static void unregisterAsyncFunction(String functionName) {
        nameToAsyncFunction.remove(functionName);
    }

    /**
     * Receives the id that was given to callAsync, with the handler's result as JSON text.
     */
    public static native void callback(int code, String json);
}
