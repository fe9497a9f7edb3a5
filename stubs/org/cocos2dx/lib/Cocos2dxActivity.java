/*
 * Stand-in for the cocos2d-x engine's activity (the engine and the game's native library are not
 * rebuilt here). It keeps the running activity for getContext() and runs the engine's GL-thread
 * work on the main looper.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

public class Cocos2dxActivity extends Activity {

    private static Cocos2dxActivity sContext;

    private final Handler glHandler = new Handler(Looper.getMainLooper());

    public static Cocos2dxActivity getContext() {
        return sContext;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sContext = this;
    }

    /**
     * This runs the work on the main looper; cocos2d-x queues it on the GL surface's render
     * thread.
     */
    public void runOnGLThread(Runnable runnable) {
        glHandler.post(runnable);
    }
}
