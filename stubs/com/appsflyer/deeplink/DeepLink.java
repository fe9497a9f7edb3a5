/*
 * Stand-in for the attribution SDK's deep link (the attribution service can't be had here): the
 * deep_link_value of the launching URI and its query parameters as the click event.
 */
package com.appsflyer.deeplink;

import org.json.JSONObject;

public class DeepLink {

    private final String deepLinkValue;
    private final JSONObject clickEvent;

    DeepLink(String deepLinkValue, JSONObject clickEvent) {
        this.deepLinkValue = deepLinkValue;
        this.clickEvent = clickEvent;
    }

    public String getDeepLinkValue() {
        return deepLinkValue;
    }

    public JSONObject getClickEvent() {
        return clickEvent;
    }
}
