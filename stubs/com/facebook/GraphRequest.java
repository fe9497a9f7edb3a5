/*
 * Stand-in for the Facebook SDK's Graph request (the Facebook client can't be had here).
 * newMeRequest asks for the token's user, newMyFriendsRequest for the user's friends who use the
 * app; setParameters sets the parameters ("fields", and "limit" for friends); executeAsync runs
 * it and calls the callback later on the main looper. Answers are built
 * from the device's local account (LocalAccount) with only the fields asked for ("id", "name",
 * "picture" with its .height(n).width(n) modifiers; a picture URL built from the id, a
 * silhouette since the local account has none). An expired token or an unknown field fails the
 * request: the callback gets null.
 */
package com.facebook;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {

    private static final Pattern MODIFIER = Pattern.compile("\\.(\\w+)\\(([^)]*)\\)");
    private static final String DEFAULT_FIELDS = "id,name";
    private static final int DEFAULT_LIMIT = 25;
    private static final int DEFAULT_PICTURE_SIZE = 50;

    /** Callback of a request for one object. */
    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    /** Callback of a request for a list. */
    public interface GraphJSONArrayCallback {
        void onCompleted(JSONArray objects, GraphResponse response);
    }

    private final AccessToken token;
    private final GraphJSONObjectCallback objectCallback;
    private final GraphJSONArrayCallback listCallback;
    private Bundle parameters = new Bundle();

    private GraphRequest(AccessToken token, GraphJSONObjectCallback objectCallback, GraphJSONArrayCallback listCallback) {
        this.token = token;
        this.objectCallback = objectCallback;
        this.listCallback = listCallback;
    }

    public static GraphRequest newMeRequest(AccessToken token, GraphJSONObjectCallback callback) {
        return new GraphRequest(token, callback, null);
    }

    public static GraphRequest newMyFriendsRequest(AccessToken token, GraphJSONArrayCallback callback) {
        return new GraphRequest(token, null, callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    /**
     * Returns nothing and sends nothing, unlike the SDK's executeAsync, which returns a
     * GraphRequestAsyncTask and calls the Graph API; here the answer is built from the local
     * account.
     */
    public void executeAsync() {
        Bundle asked = new Bundle(parameters);
        new Handler(Looper.getMainLooper()).post(() -> complete(asked));
    }

    private void complete(Bundle asked) {
        JSONObject object = null;
        JSONArray list = null;
        if (!token.isExpired()) {
            try {
                List<String> fields = splitFields(asked.getString("fields", DEFAULT_FIELDS));
                Context context = token.context();
                if (objectCallback != null) {
                    object = select(fields, token.getUserId(), LocalAccount.name(context));
                } else {
                    JSONArray friends = LocalAccount.friends(context);
                    int limit = Integer.parseInt(asked.getString("limit", String.valueOf(DEFAULT_LIMIT)));
                    list = new JSONArray();
                    for (int i = 0; i < friends.length() && i < limit; i++) {
                        JSONObject friend = friends.getJSONObject(i);
                        list.put(select(fields, friend.getString("id"), friend.getString("name")));
                    }
                }
            } catch (JSONException | IllegalArgumentException e) {
                object = null;
                list = null;
            }
        }
        if (objectCallback != null) {
            objectCallback.onCompleted(object, new GraphResponse());
        } else {
            listCallback.onCompleted(list, new GraphResponse());
        }
    }

    /** Splits "a, b.m(1), c" at the commas outside parentheses and trims each field. */
    private static List<String> splitFields(String fields) {
        List<String> parts = new ArrayList<>();
        int depth = 0;
        int start = 0;
        for (int i = 0; i <= fields.length(); i++) {
            char c = i < fields.length() ? fields.charAt(i) : ',';
            if (c == '(') {
                depth++;
            } else if (c == ')') {
                depth--;
            } else if (c == ',' && depth == 0) {
                String part = fields.substring(start, i).trim();
                if (!part.isEmpty()) {
                    parts.add(part);
                }
                start = i + 1;
            }
        }
        return parts;
    }

    /** The object with only the asked fields; an unknown field throws IllegalArgumentException. */
    private static JSONObject select(List<String> fields, String id, String name) throws JSONException {
        JSONObject object = new JSONObject();
        for (String field : fields) {
            int dot = field.indexOf('.');
            String fieldName = dot < 0 ? field : field.substring(0, dot);
            if (fieldName.equals("id")) {
                object.put("id", id);
            } else if (fieldName.equals("name")) {
                object.put("name", name);
            } else if (fieldName.equals("picture")) {
                int height = DEFAULT_PICTURE_SIZE;
                int width = DEFAULT_PICTURE_SIZE;
                Matcher modifier = MODIFIER.matcher(field);
                while (modifier.find()) {
                    if (modifier.group(1).equals("height")) {
                        height = Integer.parseInt(modifier.group(2).trim());
                    } else if (modifier.group(1).equals("width")) {
                        width = Integer.parseInt(modifier.group(2).trim());
                    }
                }
                JSONObject data = new JSONObject();
                data.put("height", height);
                data.put("width", width);
                data.put("is_silhouette", true);
                data.put("url", "https://graph.facebook.com/" + id + "/picture?height=" + height + "&width=" + width);
                object.put("picture", new JSONObject().put("data", data));
            } else {
                throw new IllegalArgumentException("nonexisting field: " + fieldName);
            }
        }
        return object;
    }
}
