/*
 * Reports the device's network state to the native side by combining the transport and internet
 * capability of the active network with the result of a periodic HTTP check against a configured
 * host. init records the host activity class and the target URL, then registers a bridge function
 * that returns the current status on demand; the sendMessageNetworkStatus overloads push the same
 * JSON shape as an event. start launches NetState and a background checker, which sends a HEAD
 * request on a timer and stores the outcome in a shared volatile flag. Every status report
 * includes that flag as serverReachable. stop shuts both down.
 */
package gms.internetReachability;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.util.Log;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import gms.nativeBridge.NativeBridge;
import gms.netstate.NetState;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class InternetReachability {

    // Class of the host activity
    private static Class<?> _activityClass;

    private static final String TAG = "InternetReachability";
    private static InternetReachabilityChecker _checker;
    /**
     * Written by the checker thread and read by bridge calls, hence volatile. It reads true until
     * the first check finishes.
     */
    private static volatile boolean _serverConnectionState = true;
    private static String _host;

    /**
     * Gets the activity by calling a static no-argument getContext method on the stored class
     * through reflection. Before init the class is null, and the resulting NullPointerException is
     * caught, so callers get null.
     */
    private static Activity getActivity() {
        try {
            return (Activity) _activityClass.getMethod("getContext")
                    .invoke(null);
        } catch (InvocationTargetException | IllegalAccessException | NoSuchMethodException | NullPointerException e) {
            Log.e(TAG, "stop", e);
            e.printStackTrace();
        }
        return null;
    }

    private static ConnectivityManager getConnectivityManager() {
        Activity activity = getActivity();
        ConnectivityManager cm = null;
        if (activity != null) {
            cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        }
        return cm;
    }

    private static JSONObject getNetworkStatus(boolean hasInternet, boolean isWifi, boolean isMobile, boolean isVPN) {
        JSONObject status = new JSONObject();

        try {
            status.put("hasInternet", hasInternet);
            status.put("serverReachable", _serverConnectionState);
            // Wi-Fi wins over cellular when both are set, and neither gives "none".
            status.put("type", isWifi ? "isWifi" : (isMobile ? "isMobile" : "none"));
            status.put("VPN", isVPN);

        } catch (JSONException e) {
            Log.e(TAG, e.getMessage());
        }
        return status;
    }

    private static JSONObject getStatus() {
        JSONObject json = new JSONObject();
        ConnectivityManager cm = getConnectivityManager();

        if (cm != null) {
            // With no ConnectivityManager the caller receives an empty object with no keys.
            json = InternetReachability.getNetworkStatus(cm.getActiveNetwork());
        }
        return json;
    }


    public static void init(Activity activity, String host) {
        _activityClass = activity.getClass();
        _host = host;
        NativeBridge.registerFunction("InternetReachability_getStatus", (data) -> InternetReachability.getStatus());
    }

    public static void sendMessageNetworkStatus(Network network) {
        NativeBridge.dispatchEvent("InternetReachability_setNetworkStatus", getNetworkStatus(network));
    }

    public static void start(Context context) {
        NetState.start(context);
        startCheckInternetConnection();
    }

    private static void startCheckInternetConnection() {
        if(_checker == null){
            _checker = new InternetReachabilityChecker(new InternetCheckListener() {
                @Override
                public void onInternetCheck(boolean isConnected) {
                    _serverConnectionState = isConnected;
                }
            });
        }

        // The first check runs at once. Each later check starts 20 seconds after the previous one
        // ends, so a slow request pushes the next one back.
        _checker.startContinuousCheck(20L, TimeUnit.SECONDS);
    }

    public static void stop(Context context) {
        NetState.stop(context);
        // Clearing the field lets a later start build a fresh checker, since a shut-down executor
        // accepts no new tasks.
        if (_checker != null) {
            _checker.shutdown();
            _checker = null;
        }
    }

    public static void sendMessageNetworkStatus(boolean hasInternet, boolean isWifi, boolean isMobile, boolean isVPN) {
        NativeBridge.dispatchEvent("InternetReachability_setNetworkStatus",
                getNetworkStatus(hasInternet,
                        isWifi,
                        isMobile,
                        isVPN));
    }

    public static void init(Activity activity) {
        // Uses a built-in status URL when the caller gives no host.
        init(activity, "https://rt.status.example/public/status");
    }

    private static JSONObject getNetworkStatus(Network network) {
        boolean hasInternet = false;
        boolean isMobile = false;
        boolean isWifi = false;
        boolean isVPN = false;
        ConnectivityManager cm = getConnectivityManager();

        if (cm != null && network != null) {
            // Values read before a failure are kept
            try {
                NetworkCapabilities capabilities = cm.getNetworkCapabilities(network);
                // A VPN transport also sets isWifi, so a VPN connection is reported with type
                // "isWifi" as well as with VPN true.
                isWifi = capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN);
                isMobile = capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR);
                hasInternet = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
                isVPN = capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN);
            } catch (Exception e) {
                Log.e(TAG, e.getMessage());
            }
        }

        JSONObject status = new JSONObject();
        try {
            status.put("hasInternet", hasInternet);
            status.put("serverReachable", _serverConnectionState);
            status.put("type", isWifi ? "isWifi" : (isMobile ? "isMobile" : "none"));
            status.put("VPN", isVPN);

        } catch (JSONException e) {
            Log.e("NetState", e.getMessage());
        }
        return status;
    }

    public interface InternetCheckListener {
        void onInternetCheck(boolean isConnected);
    }

    private static class InternetReachabilityChecker {
        private final ScheduledExecutorService scheduledExecutorService = Executors.newScheduledThreadPool(1);
        private final InternetCheckListener listener;

        public InternetReachabilityChecker(InternetCheckListener listener) {
            this.listener = listener;
        }

        public void shutdown() {
            // shutdown lets a check that is already running finish but stops later scheduled runs.
            if (scheduledExecutorService != null) {
                scheduledExecutorService.shutdown();
            }
        }

        public void startContinuousCheck(long delay, TimeUnit timeUnit) {
            scheduledExecutorService.scheduleWithFixedDelay(()->{
                try {
                    // A new client is built on each run, with 5-second connect and read limits.
                    OkHttpClient client = new OkHttpClient.Builder()
                            .connectTimeout(5L, TimeUnit.SECONDS)
                            .readTimeout(5L, TimeUnit.SECONDS)
                            .build();

                    Request request = new Request.Builder()
                            .url(_host)
                            .head()
                            .build();

                    // Counts as reachable only for a successful HTTP status (200–299). Any other
                    // status reports false, as does any IOException such as a timeout or a DNS
                    // failure.
                    boolean isInternetAvailable = client.newCall(request).execute().isSuccessful();

                    listener.onInternetCheck(isInternetAvailable);
                } catch (IOException e) {
                    listener.onInternetCheck(false);
                }
            }, 0L, delay, timeUnit);
        }
    }
}
