/*
 * Stand-in for the build's outlined helper (renamed by the shrinker) that creates a framework
 * NotificationChannel (API 26). It hands on to the framework's constructor.
 */
package androidx.browser.trusted;

import android.app.NotificationChannel;

public final class g_2 {

    private g_2() {
    }

    public static NotificationChannel a(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }
}
