/*
 * Part of the Facebook SDK stand-in (the Facebook client can't be had here): the one local
 * account kept on this device, in the stand-in's own SharedPreferences. Its id is made once and
 * kept; its name and its friends who use the app are only what a test's own call sets: until
 * then the name is "" and there are no friends. The login and Graph stand-ins read it.
 *
 * Test-only controls: setName and addFriend. No main code calls this class.
 */
package com.facebook;

import android.content.Context;
import android.content.SharedPreferences;

import java.security.SecureRandom;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class LocalAccount {

    private static final String PREFS = "com.facebook.local_account";
    private static final String KEY_ID = "id";
    private static final String KEY_NAME = "name";
    private static final String KEY_FRIENDS = "friends";

    private LocalAccount() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** The account's id: 15 digits, made on first use and kept. */
    public static synchronized String id(Context context) {
        SharedPreferences prefs = prefs(context);
        String id = prefs.getString(KEY_ID, null);
        if (id == null) {
            long digits = 100_000_000_000_000L
                    + Math.floorMod(new SecureRandom().nextLong(), 900_000_000_000_000L);
            id = Long.toString(digits);
            prefs.edit().putString(KEY_ID, id).apply();
        }
        return id;
    }

    static synchronized String name(Context context) {
        return prefs(context).getString(KEY_NAME, "");
    }

    /** Each friend as {"id", "name"}, in the order added. */
    static synchronized JSONArray friends(Context context) {
        try {
            return new JSONArray(prefs(context).getString(KEY_FRIENDS, "[]"));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Test-only: sets the account's name. */
    public static synchronized void setName(Context context, String name) {
        prefs(context).edit().putString(KEY_NAME, name).apply();
    }

    /** Test-only: adds a friend who uses the app; adding an id again replaces its name. */
    public static synchronized void addFriend(Context context, String id, String name) {
        JSONArray friends = friends(context);
        JSONArray kept = new JSONArray();
        try {
            for (int i = 0; i < friends.length(); i++) {
                if (!id.equals(friends.getJSONObject(i).getString("id"))) {
                    kept.put(friends.getJSONObject(i));
                }
            }
            kept.put(new JSONObject().put("id", id).put("name", name));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        prefs(context).edit().putString(KEY_FRIENDS, kept.toString()).apply();
    }
}
