/*
 * Stand-in for Google Play services' app set id answer (the Play services client can't be had
 * here): the id the client kept for this device.
 */
package com.google.android.gms.appset;

/**
 * Unlike the Play services class, this one has no getScope.
 */
public class AppSetIdInfo {

    private final String id;

    AppSetIdInfo(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
