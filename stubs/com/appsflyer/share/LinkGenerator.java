/*
 * Stand-in for the attribution SDK's invite link generator (the attribution service can't be had
 * here). The link is the OneLink template (a full URL, or a template id on onelink.me) with the
 * added parameters as its query; it is answered later on the main looper, and without a template
 * the answer is an error.
 */
package com.appsflyer.share;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.util.LinkedHashMap;
import java.util.Map;

public class LinkGenerator {

    public interface ResponseListener {
        void onResponse(String link);

        void onResponseError(String error);
    }

    private final String oneLinkTemplate;
    private final Map<String, String> parameters = new LinkedHashMap<>();

    LinkGenerator(String oneLinkTemplate) {
        this.oneLinkTemplate = oneLinkTemplate;
    }

    public LinkGenerator addParameter(String key, String value) {
        parameters.put(key, value);
        return this;
    }

    /**
     * The context is ignored, and the long link is built on the device and never shortened, unlike
     * the SDK, which asks its service for a short link.
     */
    public void generateLink(Context context, ResponseListener listener) {
        Handler handler = new Handler(Looper.getMainLooper());
        if (oneLinkTemplate == null || oneLinkTemplate.isEmpty()) {
            handler.post(() -> listener.onResponseError("OneLink template is not set"));
            return;
        }
        Uri.Builder builder = oneLinkTemplate.contains("://")
                ? Uri.parse(oneLinkTemplate).buildUpon()
                : new Uri.Builder().scheme("https").authority("onelink.me").appendPath(oneLinkTemplate);
        for (Map.Entry<String, String> parameter : parameters.entrySet()) {
            builder.appendQueryParameter(parameter.getKey(), parameter.getValue());
        }
        String link = builder.build().toString();
        handler.post(() -> listener.onResponse(link));
    }
}
