/*
 * Notifies ads and analytics when the application is created, which happens before any of its
 * activities start.
 */
package com.ralvilor.rt;

import androidx.multidex.MultiDexApplication;

import gms.adv.Adv;
import gms.statistics.AnalyticsSender;

public class RTApplication extends MultiDexApplication {

    @Override
    public void onCreate() {
        super.onCreate();
        Adv.onApplicationCreate(this);
        AnalyticsSender.onCreateApp(this);
    }
}
