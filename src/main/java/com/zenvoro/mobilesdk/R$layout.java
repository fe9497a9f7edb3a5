package com.zenvoro.mobilesdk;

/**
 * Layout resource id, referenced through this static field by other code.
 */
public final class R$layout {
    public static int layoutMain = 2131558433;
}
