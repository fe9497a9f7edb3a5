/*
 * Checks the notification module end to end. Scheduling calls go through the bridge, run on worker
 * threads and leave alarms in the shadow `AlarmManager`, which `alarms(n)` polls until the
 * expected count appears. `fire` hands an alarm's saved intent to `AlarmReceiver`. The receiver
 * posts a notification only after `toBackground` has marked the process as cached. The tests also
 * cover three other paths: the permission request answered through the activity's
 * `onRequestPermissionsResult`, Firebase tokens that need Play services, and `MessagingService`
 * turning pushes into alarms and passing data and tokens to Helpshift.
 */
package gms.notifications;

import static android.Manifest.permission.POST_NOTIFICATIONS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.Settings;

import com.appsflyer.AppsFlyerLib;
import com.google.android.gms.tasks.Task;
import com.google.firebase.installations.FirebaseInstallations;
import com.google.firebase.installations.InstallationTokenResult;
import com.google.firebase.messaging.RemoteMessage;
import com.helpshift.Helpshift;
import com.ralvilor.RoadTrip.R$drawable;
import com.ralvilor.rt.AlarmReceiver;
import com.ralvilor.rt.AppActivity;

import java.util.List;
import java.util.Map;

import org.cocos2dx.lib.Engine;
import org.cocos2dx.lib.ShadowNativeBridge;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {

    private static Context ctx() {
        return RuntimeEnvironment.getApplication();
    }

    private static ShadowNotificationManager shown() {
        // The shadow records posted notifications by id and created channels, which the tests read
        // back.
        return shadowOf((NotificationManager) ctx().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /** Waits for the bridge's worker threads until n alarms are scheduled. */
    private static List<ScheduledAlarm> alarms(int n) throws InterruptedException {
        // The loop polls up to 300 times, 10 ms apart (about 3 s), and then asserts the exact
        // count. With n = 0 it also waits for cancellations to clear pending alarms.
        ShadowAlarmManager am = shadowOf((AlarmManager) ctx().getSystemService(Context.ALARM_SERVICE));
        for (int i = 0; i < 300 && am.getScheduledAlarms().size() != n; i++) {
            Thread.sleep(10);
        }
        assertEquals(n, am.getScheduledAlarms().size());
        return am.getScheduledAlarms();
    }

    private static void toBackground() {
        // The package's process is reported with `IMPORTANCE_CACHED`. The first test shows that
        // the receiver posts nothing before this call and posts the notification after it.
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo(ctx().getPackageName(), 1, null);
        info.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) ctx().getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(List.of(info));
    }

    /** Android delivers the alarm's broadcast to the manifest's AlarmReceiver. */
    private static void fire(ScheduledAlarm alarm) {
        // The `PendingIntent`'s saved intent carries the extras set when the alarm was scheduled,
        // such as `notifId` and `text`.
        new AlarmReceiver().onReceive(ctx(), shadowOf(alarm.operation).getSavedIntent());
    }

    private static JSONObject result(String name) throws Exception {
        // Calls with empty arguments and unwraps the reply's `"result"` object.
        return Engine.call(name, "{}").getJSONObject("result");
    }

    private static JSONObject lastCallback() throws Exception {
        // Idling first lets queued async callbacks reach the shadow. Then the JSON part of the
        // newest one is parsed.
        Engine.idle();
        List<String[]> all = ShadowNativeBridge.callbacks;
        return new JSONObject(all.get(all.size() - 1)[1]);
    }

    // The alarm shows the notification only in the background; tapping it reopens the app,
    // which reports the id once.
    @Test
    public void alarmShowsNotificationThatReopensApp() throws Exception {
        Engine.start(true);
        // `before` is taken ahead of the call, so with a delay of 60 s the trigger must fall
        // between `before + 60000` and `now + 60000`. For example, with `before` = 1000 ms the
        // trigger must be at least 61000 ms.
        long before = System.currentTimeMillis();
        Engine.callAsync("notifications_init", "{\"tag\":7,\"title\":\"\",\"text\":\"Fuel up\",\"delay\":60}");
        ScheduledAlarm alarm = alarms(1).get(0);
        assertTrue(alarm.triggerAtTime >= before + 60000 && alarm.triggerAtTime <= System.currentTimeMillis() + 60000);
        // The first firing happens while the app counts as foreground, so nothing may be shown
        // yet.
        fire(alarm);
        assertEquals(0, shown().size());
        toBackground();
        fire(alarm);
        // The notification is posted under the id given as `"tag"`, here 7.
        Notification n = shown().getNotification(7);
        // The title was passed empty, and the notification still shows "RoadTrip" as its title.
        assertEquals("RoadTrip", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Fuel up", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R$drawable.notificationSmallIcon, n.getSmallIcon().getResId());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, shown().getNotificationChannels().get(0).getImportance());
        // The notification's content intent restarts the app. The id it carries is then returned
        // once by `popLastOpenedNotification`, and the next call gets -1.
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        Engine.start(true, open);
        assertEquals(7, result("popLastOpenedNotification").getInt("notificationId"));
        assertEquals(-1, result("popLastOpenedNotification").getInt("notificationId"));
    }

    // Array scheduling; cancelling removes the pending alarm and the shown notification.
    @Test
    public void cancelRemovesAlarmAndNotification() throws Exception {
        Engine.start(true);
        toBackground();
        // The scheduled alarm list's first entry belongs to tag 1; the title check below confirms
        // it.
        Engine.callAsync("notifications_array_init", "{\"notifications\":[{\"tag\":1,\"title\":\"a\",\"text\":\"b\",\"delay\":5},"
                + "{\"tag\":2,\"title\":\"c\",\"text\":\"d\",\"delay\":9}]}");
        fire(alarms(2).get(0));
        assertEquals("a", shown().getNotification(1).extras.getString(Notification.EXTRA_TITLE));
        // Cancelling tag 1 must both remove the shown notification and drop its alarm, leaving
        // only the alarm whose `notifId` is 2.
        Engine.call("notifications_cancel", "{\"tag\":1}");
        assertNull(shown().getNotification(1));
        assertEquals(2, shadowOf(alarms(1).get(0).operation).getSavedIntent().getIntExtra("notifId", 0));
        // The array form takes a list of tags and must leave no alarm behind.
        Engine.callAsync("notifications_array_cancel", "{\"notification_tags\":[2]}");
        alarms(0);
    }

    // Permission state, request answered through the activity (dismissed = denied), blocked
    // channel, settings screen.
    @Test
    public void permissionRequestAnswersThroughActivity() throws Exception {
        AppActivity activity = Engine.start(true).get();
        // `POST_NOTIFICATIONS` is not granted yet, so notifications are disabled and a request is
        // still possible.
        assertFalse(result("notifications_is_enabled").getBoolean("isEnabled"));
        assertTrue(result("notifications_can_request_permission").getBoolean("result"));
        // The async request gives no immediate answer; the result comes back as a callback once
        // the activity reports the outcome.
        assertNull(Engine.callAsync("notifications_request_permission", "{}"));
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The module asks with request code 1001 and only for `POST_NOTIFICATIONS`, and the
        // activity passes results with that code back to it.
        assertEquals(1001, request.requestCode);
        assertArrayEquals(new String[]{POST_NOTIFICATIONS}, request.requestedPermissions);
        // Empty grant results mean the dialog was dismissed, which must be reported as denied.
        activity.onRequestPermissionsResult(1001, request.requestedPermissions, new int[0]);
        assertFalse(lastCallback().getBoolean("result"));
        // The permission is also granted on the shadow app, so the later `is_enabled` and
        // `can_request` checks see it as held.
        shadowOf(activity.getApplication()).grantPermissions(POST_NOTIFICATIONS);
        activity.onRequestPermissionsResult(1001, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(lastCallback().getBoolean("result"));
        assertTrue(result("notifications_is_enabled").getBoolean("isEnabled"));
        assertFalse(result("notifications_can_request_permission").getBoolean("result"));
        // A channel with `IMPORTANCE_NONE` must make `is_enabled` false even though the permission
        // is granted.
        ctx().getSystemService(NotificationManager.class).createNotificationChannel(
                new NotificationChannel("off", "off", NotificationManager.IMPORTANCE_NONE));
        assertFalse(result("notifications_is_enabled").getBoolean("isEnabled"));
        // The settings screen is opened with the notification-settings action for this package.
        Engine.call("notifications_open_app_settings", "{}");
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
        assertEquals(activity.getPackageName(), settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }

    // The registration token needs Play services and stays the same; at start with Play
    // services the installation token goes to uninstall tracking.
    @Test
    public void remoteTokensNeedPlayServices() throws Exception {
        Engine.start(false);
        // Without Play services, the remote registration token request fails with this message.
        assertEquals("Play services is unavailable", Engine.callAsync("notifications_remote", "{}").getString("error"));
        // The installation token is fetched directly, and `Engine.idle()` lets the task finish so
        // the token can be compared.
        Task<InstallationTokenResult> installation = FirebaseInstallations.getInstance().getToken(false);
        Engine.idle();
        String installToken = installation.getResult().getToken();
        // After a start without Play services the token must not have been handed to AppsFlyer
        // yet. After a start with them, `uninstallToken` must hold it.
        assertNotEquals(installToken, ReflectionHelpers.getField(AppsFlyerLib.getInstance(), "uninstallToken"));
        Engine.start(true);
        assertEquals(installToken, ReflectionHelpers.getField(AppsFlyerLib.getInstance(), "uninstallToken"));
        String token = Engine.callAsync("notifications_remote", "{}").getString("token");
        // Two requests must return the same registration token.
        assertEquals(token, Engine.callAsync("notifications_remote", "{}").getString("token"));
    }

    // Only a push with a notification payload schedules at once and forwards Helpshift data;
    // a new token goes to Helpshift.
    @Test
    public void pushSchedulesNotificationAndReachesHelpshift() throws Exception {
        Engine.start(true);
        MessagingService service = Robolectric.buildService(MessagingService.class).create().get();
        // The count is taken first, because the shared list may already hold pushes from earlier
        // tests.
        int handled = Helpshift.getHandledPushes().size();
        Bundle push = new Bundle();
        push.putString("origin", "helpshift");
        push.putString("issue", "42");
        // This push has only data keys, so nothing may be scheduled.
        service.onMessageReceived(new RemoteMessage(push));
        alarms(0);
        // Adding the `gcm.notification` keys gives the message a notification payload. The module
        // then schedules an alarm for the present time and puts the body in the `"text"` extra.
        push.putString("gcm.notification.title", "Reply");
        push.putString("gcm.notification.body", "Agent answered");
        service.onMessageReceived(new RemoteMessage(push));
        ScheduledAlarm alarm = alarms(1).get(0);
        assertTrue(alarm.triggerAtTime <= System.currentTimeMillis());
        assertEquals("Agent answered", shadowOf(alarm.operation).getSavedIntent().getStringExtra("text"));
        // Of the two pushes, only one reaches Helpshift, and what it receives holds just the data
        // keys, without the notification keys.
        assertEquals(handled + 1, Helpshift.getHandledPushes().size());
        assertEquals(Map.of("origin", "helpshift", "issue", "42"), Helpshift.getHandledPushes().get(handled));
        // The nano-time suffix makes the token unique, so a token left in Helpshift from an
        // earlier test can't satisfy the check.
        String token = "t" + System.nanoTime();
        service.onNewToken(token);
        assertEquals(token, Helpshift.getPushToken());
    }
}
