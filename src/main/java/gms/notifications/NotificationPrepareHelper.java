/*
 * Provides a static method with an empty body; BaseAlarmReceiver calls it before creating a
 * channel builder.
 */
package gms.notifications;

abstract public class NotificationPrepareHelper {
    public static void placeholder() {
    }
}
