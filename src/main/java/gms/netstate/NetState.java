/*
 * Keeps one connectivity listener registered for one context at a time. On Android N and later
 * start registers a default network callback; on older versions it registers a broadcast receiver
 * for CONNECTIVITY_ACTION. stop removes whichever one was registered, but only when it is given
 * the same context object. Handing start a new context therefore moves the listener over.
 */
package gms.netstate;

import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;

public class NetState {
    /**
     * The context whose listener is currently registered, or null when there is none; compared by
     * reference.
     */
    public static Context context;
    static ConnectivityManager.NetworkCallback networkCallback;
    static NetworkChangeReceiver networkChangeReceiver;
    public static void start(Context context) {
        // Calling start again with the stored context registers nothing new. A new context first
        // unregisters the listener of the old one.
        if (NetState.context != context) {
            // stop runs while NetState.context still equals the old context, because stop only
            // acts on a match.
            if (NetState.context != null) stop(NetState.context);
            NetState.context = context;
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    ConnectivityManager cm = (ConnectivityManager) NetState.context.getSystemService(Context.CONNECTIVITY_SERVICE);
                    networkCallback = new NetworkCallback();
                    cm.registerDefaultNetworkCallback(networkCallback);
                } else {
                    IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
                    networkChangeReceiver = new NetworkChangeReceiver();
                    NetState.context.registerReceiver(networkChangeReceiver, intentFilter);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    public static void stop(Context context) {
        // A stop with any other context does nothing.
        if (context == NetState.context) {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                    cm.unregisterNetworkCallback(networkCallback);
                    networkCallback = null;
                } else {
                    context.unregisterReceiver(networkChangeReceiver);
                    networkChangeReceiver = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Cleared even when unregistering throws, so the next start registers again.
            NetState.context = null;
        }
    }
}
