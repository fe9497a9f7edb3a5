/*
 * Stand-in for the attribution SDK's invite link helper (the attribution service can't be had
 * here): a link generator on the OneLink template set with AppsFlyerLib.setAppInviteOneLink.
 */
package com.appsflyer.share;

import android.content.Context;

import com.appsflyer.AppsFlyerLib;

public class ShareInviteHelper {

    /**
     * The context is ignored here.
     */
    public static LinkGenerator generateInviteUrl(Context context) {
        return new LinkGenerator(AppsFlyerLib.getInstance().getAppInviteOneLink());
    }
}
