/*
 * Stand-in for the game's native (C++) side of the bridge: the engine's library is not rebuilt
 * here. The two native methods of NativeBridge are routed to this Robolectric shadow, which
 * records every event and callback so that tests can read them and the start command can print
 * them.
 */
package org.cocos2dx.lib;

import gms.nativeBridge.NativeBridge;

import java.io.PrintStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(NativeBridge.class)
public class ShadowNativeBridge {

    /** Each event as {name, json}, in the order the engine received them. */
    public static final List<String[]> events = new CopyOnWriteArrayList<>();
    /** Each async callback as {id, json}, in the order the engine received them. */
    public static final List<String[]> callbacks = new CopyOnWriteArrayList<>();
    /** Where the start command prints what reaches the engine; null in tests. */
    public static PrintStream echo;
    /** The thread the engine was last called on. */
    public static Thread lastThread;

    @Implementation
    protected static void nativeDispatchEvent(String eventName, String data) {
        lastThread = Thread.currentThread();
        // The event is recorded before any echo, so it is stored whether or not anything prints.
        events.add(new String[]{eventName, data});
        // Only GameStart sets echo; in tests it stays null and nothing prints.
        if (echo != null) {
            echo.println("event " + eventName + " " + data);
        }
    }

    @Implementation
    protected static void callback(int code, String json) {
        lastThread = Thread.currentThread();
        // The code is stored as text, which is why Engine.callAsync compares against
        // String.valueOf(id).
        callbacks.add(new String[]{String.valueOf(code), json});
        if (echo != null) {
            echo.println("callback " + code + " " + json);
        }
    }
}
