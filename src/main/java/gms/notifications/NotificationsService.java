/*
 * Schedules and cancels local notifications through AlarmManager. In init it exposes these,
 * together with push-token, permission and settings operations, to native code as named
 * NativeBridge functions. init must run first: it stores the context's class, whose static
 * getContext supplies the context for nearly every operation, the receiver class that alarms
 * target, and the default title. A notification's tag serves as the PendingIntent request code
 * and, through the extras read by BaseAlarmReceiver, as the notification id, so rescheduling a tag
 * replaces it and cancelling a tag removes both the alarm and the shown notification.
 */
package gms.notifications;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.installations.FirebaseInstallations;
import com.google.firebase.messaging.FirebaseMessaging;

import gms.nativeBridge.NativeBridge;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("WeakerAccess")
public class NotificationsService {

    /**
     * Gets the token text, or "" when it could not be fetched.
     */
    public interface OnReceiveTokenListener<T> {
        void onComplete(@NonNull T token);
    }

    /**
     * These keys name both the fields of the native JSON parameters and the alarm-intent extras
     * that BaseAlarmReceiver reads.
     */
    public static final String tagKey          = "tag";
    public static final String delayKey        = "delay";
    public static final String textKey         = "text";
    public static final String titleKey        = "title";
    public static final String packageNameKey  = "packageName";
    public static final String notifIdKey      = "notifId";

    // {tag: int, title: str, text: str, delay: int}
    public static final String notificationsKey = "notifications";

    /**
     * Key of a JSON array of int tags, used by notifications_array_cancel.
     */
    public static final String notificationTagsKey = "notification_tags";

    // Execute requests in thread pool, not in UI thread
    private static final ExecutorService _executor = Executors.newFixedThreadPool(5);

    /**
     * Both classes are null until init; getContext then throws NullPointerException.
     */
    private static Class<? extends BroadcastReceiver> receiverClass;
    private static Class<?> activityClass;

    /**
     * Used when a scheduled title is null or empty.
     */
    private static String notifDefaultTitle;

    /**
     * Set true by init only when the package checked in hasBatterySaveService is installed. On
     * Android S and later it becomes false for good once exact alarms are not allowed, until init
     * runs again.
     */
    private static boolean useSetExactMethod = false;

    /**
     * Holds the callback of the latest permission request; each request overwrites it, and nothing
     * clears it after a response.
     */
    private static NativeBridge.NativeFunctionCallback permissionCallback;
    /**
     * Request code passed to requestPermissions for POST_NOTIFICATIONS.
     */
    public static final int PERMISSION_REQUEST_CODE = 1001;

    /**
     * Checks, in order: the runtime permission on Android 13 and later, then on O and later the
     * app-wide switch and every channel. For example, one channel set to IMPORTANCE_NONE among ten
     * gives false. Any failure, including calling before init, also gives false.
     */
    public static boolean areNotificationsEnabled() {
        try {
            Context context = getContext();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                int result = ContextCompat.checkSelfPermission(context, android.Manifest.permission.POST_NOTIFICATIONS);
                if (result != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

                if (!notificationManager.areNotificationsEnabled()) {
                    return false;
                }
                for (NotificationChannel channel : notificationManager.getNotificationChannels()) {
                    if (channel.getImportance() == NotificationManager.IMPORTANCE_NONE)
                        return false;
                }
                return true;
            }
            else {
                return NotificationManagerCompat.from(context).areNotificationsEnabled();
            }
        }
        catch (RuntimeException | InvocationTargetException | IllegalAccessException | NoSuchMethodException e) {
            e.printStackTrace();
            return false;
        }
    }

    public static void cancelLocalNotifications(int tag) {
        try {
            // This intent matches the one built in initLocalNotification, since PendingIntent
            // matching ignores extras. With the same request code, the lookup finds the scheduled
            // alarm.
            Intent intent = new Intent(getContext(), receiverClass);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(getContext(), tag, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            AlarmManager alarmManager = (AlarmManager) getContext().getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(pendingIntent);
            NotificationManager notificationManager = (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                // Removes a notification that has already been shown, because the receiver posts
                // it with the tag as its id.
                notificationManager.cancel(tag);
            }
        }
        catch (RuntimeException | InvocationTargetException | IllegalAccessException | NoSuchMethodException e) {
            e.printStackTrace();
        }
    }

    /**
     * Any exception, including one from calling before init, counts as unavailable.
     */
    public static boolean checkPlayServices() {
        try {
            Context context = getContext();
            int resultCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);

            return (resultCode == ConnectionResult.SUCCESS);
        }
        catch (Exception ex) {
            return false;
        }
    }

    private static Context getContext() throws InvocationTargetException, IllegalAccessException, NoSuchMethodException {
        // invoke(null) calls a public static getContext on the stored class.
        Method method = activityClass.getMethod("getContext");
        return (Context) method.invoke(null);
    }

    /**
     * Only tests whether the package is installed; NameNotFoundException gives false.
     */
    private static boolean hasBatterySaveService(Context c) {
        PackageManager pm = c.getPackageManager();
        try {
            pm.getPackageInfo("com.miui.powerkeeper", PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        return true;
    }

    /**
     * Each call registers every handler again, replacing earlier ones with the same names.
     */
    public static void init(Context context, Class<? extends BroadcastReceiver> receiverClazz, String defaultTitle) {
        activityClass = context.getClass();
        receiverClass = receiverClazz;

        useSetExactMethod = hasBatterySaveService(context);

        notifDefaultTitle = defaultTitle;

        // The handler returns right after submitting, so callAsync reports "{}" at once. A missing
        // or mistyped key throws JSONException on the worker thread, which is only printed, and
        // nothing is scheduled.
        NativeBridge.registerAsyncFunction("notifications_init", (param, callback) -> _executor.submit(() -> {
            try {
                String text = param.getString(textKey);
                String title = param.getString(titleKey);
                int delay = param.getInt(delayKey);
                int tag = param.getInt(tagKey);
                initLocalNotification(title, text, delay, tag);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }));
        // Stops at the first malformed entry. For example, with three entries and the second
        // missing "delay", only the first is scheduled.
        NativeBridge.registerAsyncFunction("notifications_array_init", (param, callback) -> _executor.submit(() -> {
            try {
                JSONArray notifications = param.getJSONArray(notificationsKey);
                for (int i = 0; i < notifications.length(); i++) {
                    JSONObject notification = notifications.getJSONObject(i);
                    var text = notification.getString(textKey);
                    var title = notification.getString(titleKey);
                    var delay = notification.getInt(delayKey);
                    var tag = notification.getInt(tagKey);
                    NotificationsService.initLocalNotification(title, text, delay, tag);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }));
        // Runs synchronously on the caller's thread and returns {} whether or not the tag was
        // read.
        NativeBridge.registerFunction("notifications_cancel", (param -> {
            try {
                int tag = param.getInt(tagKey);
                cancelLocalNotifications(tag);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return new JSONObject();
        }));

        // As with scheduling, a non-int element stops the loop, and the tags before it stay
        // cancelled.
        NativeBridge.registerAsyncFunction("notifications_array_cancel", (param, callback) -> _executor.submit(() -> {
            try {
                JSONArray tags = param.getJSONArray(notificationTagsKey);

                for (int i = 0; i < tags.length(); i++) {
                    int tag = tags.getInt(i);
                    cancelLocalNotifications(tag);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }));

        NativeBridge.registerAsyncFunction("notifications_remote", (param, callback) -> {
            if (NotificationsService.checkPlayServices()) {
                // Register for Firebase Cloud Messaging

                NotificationsService.registerForFCMNotifications(token -> {
                    JSONObject result = new JSONObject();
                    try {
                        if (!token.isEmpty()) {
                            result.put("token", token);
                        } else {
                            result.put("error", "Can't get token");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    callback.call(result);
                });
            } else {
                try {
                    JSONObject result = new JSONObject();
                    result.put("error", "Play services is unavailable");
                    callback.call(result);
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
            }
        });
        NativeBridge.registerFunction("notifications_is_enabled", (param) -> {
            JSONObject result = new JSONObject();

            // Through NativeBridge.call the caller receives {"result":{"isEnabled":true}} or the
            // same with false.
            var isEnabled = areNotificationsEnabled();

            try {
                result.put("isEnabled", isEnabled);
            }
            catch (JSONException ex) {
                ex.printStackTrace();
            }
            return result;
        });
        NativeBridge.registerAsyncFunction("notifications_request_permission", (param, callback) -> {

            // On Android 13 and later the answer comes only through onPermissionResponse. Earlier
            // versions reply at once with an empty object, with no "result" key.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {

                permissionCallback = callback;
                try {
                    Activity activity = (Activity)getContext();
                    ActivityCompat.requestPermissions(activity,
                            new String[]{
                                    android.Manifest.permission.POST_NOTIFICATIONS,
                            },
                            PERMISSION_REQUEST_CODE);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                var result = new JSONObject();
                callback.call(result);
            }
        });
        NativeBridge.registerFunction("notifications_can_request_permission", (param) -> {
            JSONObject result = new JSONObject();

            // Uses the context given to init rather than getContext. It is true only on Android 13
            // and later while the permission is not yet granted.
            boolean canRequest = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                    && ContextCompat.checkSelfPermission(context, android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED;
            try {
                result.put("result", canRequest);
            }
            catch (JSONException ex) {
                ex.printStackTrace();
            }
            return result;
        });
        NativeBridge.registerFunction("notifications_open_app_settings", (param) -> {
            Context appContext;
            try {
                appContext = getContext();
            } catch (Exception e) {
                e.printStackTrace();
                return new JSONObject();
            }

            Intent intent = new Intent();

            // Both branches use the same action; before O the package name and uid are passed as
            // "app_package" and "app_uid" extras instead of EXTRA_APP_PACKAGE.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                intent.putExtra(Settings.EXTRA_APP_PACKAGE, appContext.getPackageName());
            } else {
                intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                intent.putExtra("app_package", appContext.getPackageName());
                intent.putExtra("app_uid", appContext.getApplicationInfo().uid);
            }

            appContext.startActivity(intent);
            return new JSONObject();
        });
    }

    @SuppressLint("MissingPermission")
    public static void initLocalNotification(String title, String text, int delay, int tag) {
        Context context;
        try {
            context = getContext();
        } catch (InvocationTargetException | IllegalAccessException | NoSuchMethodException e) {
            e.printStackTrace();
            return;
        }
        Intent intent = new Intent(context, receiverClass);
        Calendar triggerTime = Calendar.getInstance();
        triggerTime.setTimeInMillis(System.currentTimeMillis());
        triggerTime.add(Calendar.SECOND, delay);
        intent.putExtra(textKey, text);
        intent.putExtra(titleKey, title == null || title.isEmpty() ? notifDefaultTitle : title);
        intent.putExtra(notifIdKey, tag);
        intent.putExtra(packageNameKey, context.getPackageName());

        // The tag is the request code and FLAG_UPDATE_CURRENT refreshes the extras. Scheduling tag
        // 5 twice therefore gives one PendingIntent, and set replaces the first alarm with the
        // second.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, tag, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // Exact alarms need the system's permission on Android S and later; once it is denied the
        // flag stays false.
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && useSetExactMethod ) {
            useSetExactMethod = alarmManager.canScheduleExactAlarms();
        }

        // Use an exact alarm only when it is enabled and allowed, otherwise an inexact one
        if (useSetExactMethod) {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, triggerTime.getTimeInMillis(), pendingIntent);
        } else {
            alarmManager.set(AlarmManager.RTC_WAKEUP, triggerTime.getTimeInMillis(), pendingIntent);
        }
    }


    /**
     * Sends {"result":true} or {"result":false} to the last stored request callback, and does
     * nothing if no request was made.
     */
    public static void onPermissionResponse(boolean result) {
        try {
            if (permissionCallback != null) {
                JSONObject callbackResult = new JSONObject();
                callbackResult.put("result", result);
                permissionCallback.call(callbackResult);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static void registerForFCMNotifications(@NonNull final OnReceiveTokenListener<String> listener) {
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(@NonNull Task<String> task) {
                        // A failed task gives "" instead of an exception, so listeners need only
                        // check for an empty string.
                        if (!task.isSuccessful()) {
                            listener.onComplete("");
                            return;
                        }
                        listener.onComplete(task.getResult());
                    }
                });
    }


    public static void registerForRemoveNotifications(@NonNull final OnReceiveTokenListener<String> listener) {
        // getToken(false) returns the installation auth token without forcing a refresh. Failure
        // or a null result gives "".
        FirebaseInstallations.getInstance().getToken(false).addOnCompleteListener(task -> {
            if (!task.isSuccessful() || task.getResult() == null) {
                listener.onComplete("");
                return;
            }
            listener.onComplete(task.getResult().getToken());
        });
    }
}
