/*
 * Resource ID that AlarmReceiver returns as its small notification icon.
 */
package com.ralvilor.RoadTrip;

public final class R$drawable {
    public static int notificationSmallIcon = 2131231385;
}
