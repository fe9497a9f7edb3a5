/*
 * Creates a Notification.Builder bound to a channel id; BaseAlarmReceiver calls it only on Android
 * O and later.
 */
package gms.notifications;

import android.app.Notification;
import android.content.Context;

public abstract class NotificationBuilderFactory {
    public static Notification.Builder createBuilder(Context ctx, String id) {
        return new Notification.Builder(ctx, id);
    }
}
