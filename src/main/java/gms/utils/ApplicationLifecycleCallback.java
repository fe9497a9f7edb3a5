/*
 * Narrows the application-wide activity callbacks to one activity and forwards only its resume and
 * pause to AnalyticsSender; the other lifecycle hooks are left empty.
 */
package gms.utils;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import gms.statistics.AnalyticsSender;

/**
 * Forwards the resume and pause of one activity to AnalyticsSender, so that data that arrived
 * while the app was in the background reaches the engine on resume. Other activities are ignored.
 */
public class ApplicationLifecycleCallback implements Application.ActivityLifecycleCallbacks {

    /**
     * Compared by identity, so another instance of the same activity class, such as one created
     * anew after a configuration change, does not match.
     */
    private final Activity _activity;

    public ApplicationLifecycleCallback(Activity activity) {
        _activity = activity;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        if (activity == _activity) {
            AnalyticsSender.onResume();
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        if (activity == _activity) {
            AnalyticsSender.onPause();
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
