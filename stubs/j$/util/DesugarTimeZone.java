/*
 * Stand-in for the desugared-library runtime class that Android builds generate; it hands on to
 * java.util.TimeZone.
 */
package j$.util;

import java.util.TimeZone;

public final class DesugarTimeZone {
    private DesugarTimeZone() {
    }

    public static TimeZone getTimeZone(String id) {
        return TimeZone.getTimeZone(id);
    }
}
