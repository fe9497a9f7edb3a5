/*
 * Every test and GameStart reach the app through these static helpers. prepareDevice sets up
 * packages, network and key store, and clears what ShadowNativeBridge recorded; start builds
 * AppActivity on top of it. call, callAsync and events talk to NativeBridge and read what came
 * back. The records are cleared only by prepareDevice, so start comes before the calls a test
 * checks. Each call idles the main looper before returning, so work the bridge posted has already
 * run.
 */
package org.cocos2dx.lib;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.ralvilor.rt.AppActivity;

import gms.nativeBridge.NativeBridge;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Acts as the game for tests and the start command: sets up the device, launches the app the
 * way Android does, and calls the bridge as the engine would.
 */
public final class Engine {

    /**
     * Ids keep rising across calls and tests in the same JVM, so callAsync can pick out its own
     * callback from the shared list.
     */
    private static int nextCallbackId = 1;

    private Engine() {
    }

    /**
     * Installs the Play services package (or leaves it out) and the device's key store, and gives
     * the active network internet access, as a connected phone has.
     */
    public static void prepareDevice(boolean playServices) {
        android.content.Context context = RuntimeEnvironment.getApplication();
        if (playServices) {
            PackageInfo info = new PackageInfo();
            info.packageName = "com.google.android.gms";
            shadowOf(context.getPackageManager()).installPackage(info);
        }
        // Unless a test set an installer, the app was installed by hand, as on a development device.
        try {
            // getInstallSourceInfo throws NameNotFoundException when no install source is set;
            // only then is one recorded, with no installer.
            context.getPackageManager().getInstallSourceInfo(context.getPackageName());
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
            shadowOf(context.getPackageManager()).setInstallSourceInfo(context.getPackageName(), null, null);
        }
        ConnectivityManager cm = context.getSystemService(ConnectivityManager.class);
        Network network = cm.getActiveNetwork();
        NetworkCapabilities caps = cm.getNetworkCapabilities(network);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        // The changed capabilities are registered for the active network, so later queries report
        // internet access.
        shadowOf(cm).setNetworkCapabilities(network, caps);
        androidkeystore.AndroidKeyStoreProvider.install();
        // Clearing here gives every start a fresh record of events and callbacks.
        ShadowNativeBridge.events.clear();
        ShadowNativeBridge.callbacks.clear();
    }

    /** Starts AppActivity from a launcher intent, through create, start and resume. */
    public static ActivityController<AppActivity> start(boolean playServices) {
        return start(playServices, null);
    }

    public static ActivityController<AppActivity> start(boolean playServices, Intent intent) {
        prepareDevice(playServices);
        Intent launch = intent;
        if (launch == null) {
            launch = new Intent(Intent.ACTION_MAIN);
            launch.addCategory(Intent.CATEGORY_LAUNCHER);
        }
        // setClass always points the intent at AppActivity, replacing any component a caller's
        // intent named.
        launch.setClass(RuntimeEnvironment.getApplication(), AppActivity.class);
        // setup() runs create, start and resume. The idle afterwards runs what launch posted.
        ActivityController<AppActivity> controller = Robolectric.buildActivity(AppActivity.class, launch).setup();
        idle();
        return controller;
    }

    /** Lets the main looper (the UI and GL threads here) run what is due. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A sync call; answers the bridge's JSON envelope ("result" or "error"). */
    public static JSONObject call(String name, String json) {
        try {
            // NativeBridge.call answers the envelope as a string. The idle afterwards runs work
            // the call posted, such as events, before the answer is returned.
            JSONObject answer = new JSONObject(NativeBridge.call(name, json));
            idle();
            return answer;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** An async call; answers the callback's JSON once the looper has run, or null if none came. */
    public static JSONObject callAsync(String name, String json) {
        int id = nextCallbackId++;
        String started = NativeBridge.callAsync(name, json, id);
        // A start answer containing an error means no callback will come, so this fails at once
        // instead of returning null.
        if (started.contains("\"error\"")) {
            throw new IllegalStateException(started);
        }
        idle();
        // Ids are compared as text because callbacks are stored as strings, and the first match
        // wins. Null means the callback is still waiting, for instance on a button press.
        for (String[] callback : ShadowNativeBridge.callbacks) {
            if (callback[0].equals(String.valueOf(id))) {
                try {
                    return new JSONObject(callback[1]);
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return null;
    }

    /** The payloads of every event of that name the engine received, oldest first. */
    public static List<JSONObject> events(String name) {
        // Builds a new list on each call; a payload that is not a JSON object throws.
        List<JSONObject> found = new ArrayList<>();
        for (String[] event : ShadowNativeBridge.events) {
            if (event[0].equals(name)) {
                try {
                    found.add(new JSONObject(event[1]));
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return found;
    }
}
