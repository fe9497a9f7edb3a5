/*
 * Stand-in for the attribution SDK's deep link result (the attribution service can't be had
 * here): FOUND with the deep link, NOT_FOUND, or ERROR with its cause.
 */
package com.appsflyer.deeplink;

import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

public class DeepLinkResult {

    public enum Status {
        FOUND,
        NOT_FOUND,
        ERROR
    }

    public enum Error {
        DEVELOPER_ERROR
    }

    private final Status status;
    private final DeepLink deepLink;
    private final Error error;

    private DeepLinkResult(Status status, DeepLink deepLink, Error error) {
        this.status = status;
        this.deepLink = deepLink;
        this.error = error;
    }

    /** FOUND when the URI's query holds deep_link_value, NOT_FOUND otherwise. */
    public static DeepLinkResult fromUri(Uri uri) {
        if (uri == null || uri.isOpaque() || uri.getQueryParameter("deep_link_value") == null) {
            return new DeepLinkResult(Status.NOT_FOUND, null, null);
        }
        JSONObject clickEvent = new JSONObject();
        try {
            for (String name : uri.getQueryParameterNames()) {
                clickEvent.put(name, uri.getQueryParameter(name));
            }
        } catch (JSONException e) {
            return new DeepLinkResult(Status.ERROR, null, Error.DEVELOPER_ERROR);
        }
        return new DeepLinkResult(Status.FOUND, new DeepLink(uri.getQueryParameter("deep_link_value"), clickEvent), null);
    }

    public static DeepLinkResult fromError(Error error) {
        return new DeepLinkResult(Status.ERROR, null, error);
    }

    public Status getStatus() {
        return status;
    }

    public DeepLink getDeepLink() {
        return deepLink;
    }

    public Error getError() {
        return error;
    }
}
