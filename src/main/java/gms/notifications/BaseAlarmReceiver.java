/*
 * Turns alarm broadcasts into system notifications, reading the id, text, title and package name
 * that NotificationsService.initLocalNotification stores as extras. A subclass supplies the icon
 * resources and may return a custom RemoteViews layout. Nothing is shown while the app's process
 * is in the foreground. On Android O and later each notification id gets its own high-importance
 * channel. Any RuntimeException while building is logged, and that notification is dropped.
 */
package gms.notifications;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.widget.RemoteViews;


import java.util.List;

abstract public class BaseAlarmReceiver extends BroadcastReceiver {

    /**
     * Checks only the first entry of the running-process list. It is true when that entry's name
     * matches the package, ignoring case, and its importance is FOREGROUND. A null list gives
     * false; an empty list throws in get(0), and onReceive's catch then skips the notification.
     */
    private boolean isAppInForeground(Context context){
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        try {
            List<ActivityManager.RunningAppProcessInfo> processInfos = activityManager.getRunningAppProcesses();
            if(processInfos.get(0).processName.equalsIgnoreCase(context.getPackageName()) && processInfos.get(0).importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                return true;
            }
        } catch (NullPointerException e) {
           e.printStackTrace();
        }
        return false;
    }

    protected abstract Class<? extends Activity> getActivityClass();

    protected abstract int getIcon();
    protected abstract int getSmallIcon();

    /**
     * Returning null keeps the standard layout; a non-null view replaces the content through
     * setContent.
     */
    protected RemoteViews createCustomNotificationView(String packageName, String title, String text){
        return null;
    }
    @Override
    public void onReceive(Context context, Intent intent) {

        try{

            //Skip the notification while the app is in the foreground
            if(isAppInForeground(context)) return;

            //Send notification
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            Bundle bundle = intent.getExtras();
            // getInt gives 0 when the key is missing. Missing extras (a null bundle) throw
            // NullPointerException, which is caught below.
            int notificationId = bundle.getInt(NotificationsService.notifIdKey);
            String message = bundle.getString(NotificationsService.textKey);
            String notifTitle = bundle.getString(NotificationsService.titleKey);
            String packageName = bundle.getString(NotificationsService.packageNameKey);

            // The launch intent is null when the package has no launcher activity; putExtra then
            // throws and nothing is posted.
            Intent activityIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            activityIntent.putExtra(NotificationsService.notifIdKey, notificationId);
            activityIntent.setPackage(null);
            activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

            Notification.Builder builder;

            Bitmap icon = BitmapFactory.decodeResource(context.getResources(), getIcon());

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                // For example, id 7 gives "notification_channel_7", named after the title.
                // Creating a channel id that already exists again only updates its name.
                String id = "notification_channel_" + notificationId;

                NotificationChannel channel = new NotificationChannel(id, notifTitle, NotificationManager.IMPORTANCE_HIGH);
                channel.enableLights(true);
                channel.enableVibration(true);

                notificationManager.createNotificationChannel(channel);
                NotificationPrepareHelper.placeholder();
                builder = NotificationBuilderFactory.createBuilder(context, id);
            } else {
                builder = new Notification.Builder(context);
            }

            // Using notificationId as the request code keeps the PendingIntents of different ids
            // distinct. FLAG_ONE_SHOT lets each one be used only once.
            PendingIntent contentIntent = PendingIntent.getActivity(context, notificationId, activityIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
            builder.setContentTitle(notifTitle)
                    .setContentText(message)
                    .setLargeIcon(icon)
                    .setSmallIcon(getSmallIcon())
                    .setContentIntent(contentIntent)
                    .setStyle(new Notification.BigTextStyle().bigText(message))
                    .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                    .setAutoCancel(true);

           RemoteViews customView = createCustomNotificationView(packageName, notifTitle, message);
            if(customView!=null) {
                builder.setContent(customView);
            }
            Notification notification = builder.build();
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
            // Posting with an id already shown replaces that notification.
            // NotificationsService.cancelLocalNotifications removes it by the same value.
            notificationManager.notify(notificationId, notification);

            Log.i("AlarmReceiver","notification sended: " + notifTitle + " " + message);
        } catch (RuntimeException e){
            Log.e("AlarmReceiver", e.getLocalizedMessage() != null ? e.getLocalizedMessage() : e.toString());
        }
    }
}
