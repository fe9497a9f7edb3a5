/*
 * Stand-in for Firebase Installations (the Firebase client can't be had here). The auth token of
 * this installation is made once on the device and kept in this stand-in's own preferences; a
 * forced refresh makes and keeps a new one. Answers arrive later, on the main looper, through a
 * real Task.
 */
package com.google.firebase.installations;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.security.SecureRandom;

public class FirebaseInstallations {

    private static final String PREFS = "com.google.firebase.installations.standin";
    private static final String TOKEN_KEY = "auth_token";

    private static final FirebaseInstallations INSTANCE = new FirebaseInstallations();

    private final SecureRandom random = new SecureRandom();

    /**
     * No FirebaseApp is needed here, unlike the SDK, whose getInstance throws
     * IllegalStateException when Firebase was not initialised.
     */
    public static FirebaseInstallations getInstance() {
        return INSTANCE;
    }

    public Task<InstallationTokenResult> getToken(boolean forceRefresh) {
        TaskCompletionSource<InstallationTokenResult> source = new TaskCompletionSource<>();
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                source.setResult(new InstallationTokenResult(token(forceRefresh)));
            } catch (RuntimeException e) {
                source.setException(e);
            }
        });
        return source.getTask();
    }

    private synchronized String token(boolean forceRefresh) {
        SharedPreferences prefs = application().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String token = prefs.getString(TOKEN_KEY, null);
        if (token == null || forceRefresh) {
            byte[] bytes = new byte[32];
            random.nextBytes(bytes);
            token = Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
            prefs.edit().putString(TOKEN_KEY, token).commit();
        }
        return token;
    }

    /** The application of this process, as Firebase finds it at start. */
    private static Context application() {
        try {
            Application app = (Application) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
            if (app == null) {
                throw new IllegalStateException("No application is running");
            }
            return app;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
