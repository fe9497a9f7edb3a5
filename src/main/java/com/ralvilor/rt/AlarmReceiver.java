/*
 * Gives the notification alarm receiver base class AppActivity as its activity class and two icon
 * resource IDs. AppActivity passes this receiver class to NotificationsService.init.
 */
package com.ralvilor.rt;

import android.app.Activity;

import com.ralvilor.RoadTrip.R$drawable;
import com.ralvilor.RoadTrip.R$mipmap;

import gms.notifications.BaseAlarmReceiver;

public class AlarmReceiver extends BaseAlarmReceiver {

    @Override
    protected Class<? extends Activity> getActivityClass() {
        return AppActivity.class;
    }

    @Override
    protected int getIcon() {
        return R$mipmap.notificationIcon;
    }

    @Override
    protected int getSmallIcon() {
        return R$drawable.notificationSmallIcon;
    }

}
