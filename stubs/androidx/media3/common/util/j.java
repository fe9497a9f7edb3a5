/*
 * Stand-in for the build's outlined helper (renamed by the shrinker) that references the
 * framework's NotificationChannel class (API 26) before a channel is made. It hands on to the
 * framework: the class is resolved and returned.
 */
package androidx.media3.common.util;

import android.app.NotificationChannel;

public final class j {

    private j() {
    }

    public static Class<NotificationChannel> a() {
        return NotificationChannel.class;
    }
}
