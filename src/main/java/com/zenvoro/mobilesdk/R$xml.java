/*
 * Holds one XML resource ID, the one named xmlSdkConfig.
 */
package com.zenvoro.mobilesdk;

public final class R$xml {
    public static int xmlSdkConfig = 2132148225;
}
