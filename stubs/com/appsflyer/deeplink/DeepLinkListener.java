/*
 * Stand-in for the attribution SDK's deep link listener (the attribution service can't be had
 * here). AppsFlyerLib.start answers it from the launching activity's URI.
 */
package com.appsflyer.deeplink;

import androidx.annotation.NonNull;

public interface DeepLinkListener {

    void onDeepLinking(@NonNull DeepLinkResult result);
}
