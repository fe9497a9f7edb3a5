/*
 * Checks the reachability module. `getStatus` must report transport type, `hasInternet` and `VPN`
 * from the capabilities of the active network, which the test sets on the shadow
 * `ConnectivityManager`. Calling the registered `NetworkCallback`s must make the module send
 * `setNetworkStatus` events to the engine. `serverReachable` must follow an HTTP probe of a local
 * server. The `probe` helper triggers a new probe by pausing and resuming the activity, then polls
 * the status until it shows the expected answer.
 */
package gms.internetReachability;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import com.ralvilor.rt.AppActivity;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.List;

import org.cocos2dx.lib.Engine;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkCapabilities;

@RunWith(RobolectricTestRunner.class)
public class InternetReachabilityTest {

    private static JSONObject status() throws Exception {
        // Reads the module's current status object from the reply's `"result"`.
        return Engine.call("InternetReachability_getStatus", "{}").getJSONObject("result");
    }

    // Pause and resume start a new probe at once; waits for its answer.
    private static void probe(ActivityController<AppActivity> app, boolean reachable) throws Exception {
        app.pause().resume();
        boolean seen = !reachable;
        // The loop stops as soon as `serverReachable` matches the expected value, or after 200
        // reads 50 ms apart, about 10 s. The last value read is what gets asserted.
        for (int i = 0; i < 200 && (seen = status().getBoolean("serverReachable")) != reachable; i++) {
            Thread.sleep(50);
        }
        assertEquals(reachable, seen);
    }

    // Flags of the active network, network changes sent to the engine, and serverReachable
    // following the probe of the configured URL (this machine).
    @Test
    public void statusEventsAndProbe() throws Exception {
        ActivityController<AppActivity> app = Engine.start(false);
        ConnectivityManager cm = app.get().getSystemService(ConnectivityManager.class);
        Network network = cm.getActiveNetwork();
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(cm).setNetworkCapabilities(network, caps);
        JSONObject s = status();
        // The network has only Wi-Fi transport and the `INTERNET` capability, so the status must
        // read type `isWifi`, `hasInternet` true and `VPN` false.
        assertEquals("isWifi true false", s.getString("type") + " " + s.get("hasInternet") + " " + s.get("VPN"));

        shadowOf(caps).removeTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
        // The test swaps Wi-Fi for cellular on the same capabilities object, then calls
        // `onAvailable` on every registered callback itself. After `Engine.idle()`, the newest
        // `setNetworkStatus` event must say `isMobile`.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
            callback.onAvailable(network);
        }
        Engine.idle();
        List<JSONObject> events = Engine.events("InternetReachability_setNetworkStatus");
        assertEquals("isMobile", events.get(events.size() - 1).getString("type"));

        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 18080), 0);
        server.createContext("/status", exchange -> {
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        try {
            // Probing before the server starts must give unreachable, and probing after it starts
            // must give reachable. The `finally` frees the port even when an assertion fails.
            probe(app, false);
            server.start();
            probe(app, true);
        } finally {
            server.stop(0);
        }
        // Once the server has stopped, a fresh probe must fall back to unreachable.
        probe(app, false);
        app.pause();
    }
}
