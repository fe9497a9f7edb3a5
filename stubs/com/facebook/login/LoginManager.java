/*
 * Stand-in for the Facebook SDK's login manager (the Facebook client can't be had here). Logging
 * in (logInWithReadPermissions) signs in the
 * device's one local account (LocalAccount): as the real flow's login activity does, it returns
 * its result later, on the main looper, to the activity's onActivityResult, which the app hands
 * to the callback manager; the registered callback then opens the session (AccessToken.getCurrentAccessToken()) and
 * reports success. The local account grants the permissions asked for.
 */
package com.facebook.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.facebook.AccessToken;
import com.facebook.FacebookException;
import com.facebook.LocalAccount;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.SecureRandom;
import java.util.Collection;

public final class LoginManager {

    private static final int LOGIN_REQUEST_CODE = 0xFB01;
    private static final long SESSION_MILLIS = 60L * 24 * 60 * 60 * 1000;
    private static final String EXTRA_USER_ID = "com.facebook.login.user_id";
    private static final String EXTRA_TOKEN = "com.facebook.login.token";
    private static final String EXTRA_EXPIRES = "com.facebook.login.expires";

    private static LoginManager instance;

    private Context context;

    private LoginManager() {
    }

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        callbackManager.register(LOGIN_REQUEST_CODE, (resultCode, data) -> {
            if (resultCode != Activity.RESULT_OK) {
                callback.onCancel();
                return true;
            }
            String token = data == null ? null : data.getStringExtra(EXTRA_TOKEN);
            if (token == null) {
                callback.onError(new FacebookException("login result without a token"));
                return true;
            }
            AccessToken.setCurrent(new AccessToken(context, token,
                    data.getStringExtra(EXTRA_USER_ID), data.getLongExtra(EXTRA_EXPIRES, 0)));
            // The result is empty here, while the SDK's LoginResult holds the new access token and
            // the granted and declined permissions.
            callback.onSuccess(new LoginResult());
            return true;
        });
    }

    public void unregisterCallback(CallbackManager callbackManager) {
        callbackManager.unregister(LOGIN_REQUEST_CODE);
    }

    /**
     * The permissions are ignored and no login screen is shown: the result is always RESULT_OK
     * with a fresh random token, whereas the SDK opens its login activity, which can also end in a
     * cancel or an error.
     */
    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        context = activity.getApplicationContext();
        new Handler(Looper.getMainLooper()).post(() -> {
            byte[] secret = new byte[32];
            new SecureRandom().nextBytes(secret);
            Intent result = new Intent();
            result.putExtra(EXTRA_USER_ID, LocalAccount.id(context));
            result.putExtra(EXTRA_TOKEN, Base64.encodeToString(secret, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING));
            result.putExtra(EXTRA_EXPIRES, System.currentTimeMillis() + SESSION_MILLIS);
            returnResult(activity, Activity.RESULT_OK, result);
        });
    }

    public void logOut() {
        AccessToken.setCurrent(null);
    }

    /** Hands the result to the activity's (protected) onActivityResult, as Android does. */
    private static void returnResult(Activity activity, int resultCode, Intent data) {
        try {
            Method onActivityResult = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
            onActivityResult.setAccessible(true);
            onActivityResult.invoke(activity, LOGIN_REQUEST_CODE, resultCode, data);
        } catch (NoSuchMethodException | IllegalAccessException e) {
            throw new IllegalStateException(e);
        } catch (InvocationTargetException e) {
            throw new IllegalStateException(e.getCause());
        }
    }
}
