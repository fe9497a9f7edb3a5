/*
 * Forwards both the arrival and the loss of the default network to InternetReachability, passing
 * the Network object itself rather than computed flags; NetworkChangeReceiver is the
 * broadcast-based counterpart.
 */
package gms.netstate;

import android.net.ConnectivityManager;
import android.net.Network;

import gms.internetReachability.InternetReachability;

/**
 * Default-network callback used by NetState on API 24 and later. Each change of the default
 * network is sent to the engine with the flags read from that network.
 */
public class NetworkCallback extends ConnectivityManager.NetworkCallback {

    @Override
    public void onAvailable(Network network) {
        InternetReachability.sendMessageNetworkStatus(network);
    }

    /**
     * A lost network has no capabilities any more, so the status sent reports every flag as
     * false.
     */
    @Override
    public void onLost(Network network) {
        InternetReachability.sendMessageNetworkStatus(network);
    }
}
