/*
 * Resource ID that AlarmReceiver.getIcon returns to its base class.
 */
package com.ralvilor.RoadTrip;

public final class R$mipmap {
    public static int notificationIcon = 2131755008;
}
