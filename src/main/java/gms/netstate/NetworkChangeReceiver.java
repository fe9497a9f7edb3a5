/*
 * Turns each connectivity broadcast into four booleans read from the active NetworkInfo and sends
 * them to InternetReachability.
 */
package gms.netstate;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import gms.internetReachability.InternetReachability;

/**
 * Connectivity broadcast receiver used by NetState below API 24. Each broadcast sends the flags
 * of the active network to the engine.
 */
public class NetworkChangeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager is treated the same as having no active network.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        // No active network reports every flag as false.
        boolean hasInternet = info != null && info.isConnected();
        // -1 matches no network type, so with no network the Wi-Fi, mobile and VPN flags are all
        // false; for a network that is not yet connected, its type flag can still be true while
        // hasInternet is false.
        int type = info == null ? -1 : info.getType();
        InternetReachability.sendMessageNetworkStatus(hasInternet,
                type == ConnectivityManager.TYPE_WIFI,
                type == ConnectivityManager.TYPE_MOBILE,
                type == ConnectivityManager.TYPE_VPN);
    }
}
