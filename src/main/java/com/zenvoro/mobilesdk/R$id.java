package com.zenvoro.mobilesdk;

/**
 * Resource ids for this package, read elsewhere through these static fields.
 */
public final class R$id {
    public static int idPrimary = 2131361950;
    public static int idSecondary = 2131362759;
    public static int idTertiary = 2131362778;
}
