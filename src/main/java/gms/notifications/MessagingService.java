/*
 * Handles Firebase Cloud Messaging callbacks. A push with a notification payload is shown at once
 * as a local notification, and when its data has origin "helpshift" it is also passed to
 * Helpshift. New tokens are registered with Helpshift.
 */
package gms.notifications;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.helpshift.Helpshift;

import java.util.Map;

public class MessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Show the incoming notification right away and forward Helpshift pushes
        if (remoteMessage.getNotification() != null) {
            RemoteMessage.Notification notification = remoteMessage.getNotification();
            // Delay 0 and tag 0: every push reuses id 0, so a newer push replaces the previous
            // one's alarm and notification.
            NotificationsService.initLocalNotification(notification.getTitle(), notification.getBody(), 0, 0);

            Map<String, String> data = remoteMessage.getData();
            String type = data.get("origin");
            // This check sits inside the notification branch, so data-only messages are ignored
            // entirely, Helpshift ones included.
            if (type != null && type.equals("helpshift")) {
                Helpshift.handlePush(data);
            }
        }
    }

    @Override
    public void onNewToken(String token) {
        Helpshift.registerPushToken(token);
    }
}
