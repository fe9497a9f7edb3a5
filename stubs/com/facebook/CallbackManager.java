/*
 * Stand-in for the Facebook SDK's callback manager (the Facebook client can't be had here):
 * CallbackManager.Factory.create() makes one; the login stand-in registers its
 * result handler on it by request code, and the activity's results are handed to it through
 * onActivityResult, which passes each to the handler registered for its request code.
 */
package com.facebook;

import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

public class CallbackManager {

    /** Handles the result of an activity started with the request code it is registered for. */
    public interface ResultHandler {
        boolean onResult(int resultCode, Intent data);
    }

    /** The factory. */
    public static final class Factory {

        private Factory() {
        }

        public static CallbackManager create() {
            return new CallbackManager();
        }
    }

    private final Map<Integer, ResultHandler> handlers = new HashMap<>();

    private CallbackManager() {
    }

    /** Registering a request code again replaces its earlier handler. */
    public synchronized void register(int requestCode, ResultHandler handler) {
        handlers.put(requestCode, handler);
    }

    public synchronized void unregister(int requestCode) {
        handlers.remove(requestCode);
    }

    /** True when a handler took the result; results of other request codes are left alone. */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        ResultHandler handler;
        synchronized (this) {
            handler = handlers.get(requestCode);
        }
        return handler != null && handler.onResult(resultCode, data);
    }
}
