/*
 * Stand-in for the attribution SDK's conversion listener (the attribution service can't be had
 * here). AppsFlyerLib.start answers it with the install data computed on this device.
 */
package com.appsflyer;

import java.util.Map;

public interface AppsFlyerConversionListener {

    void onConversionDataSuccess(Map<String, Object> conversionData);

    void onConversionDataFail(String errorMessage);

    void onAppOpenAttribution(Map<String, String> attributionData);

    void onAttributionFailure(String errorMessage);
}
