/*
 * Signs the player in to Google Play Games and reports the player id to native code through bridge
 * events. GameUserIdService_init starts an authentication check. On success, its listener fetches
 * the current player, stores the id in _googleUserId and dispatches the received event; on
 * failure, the listener may retry with an interactive sign-in before dispatching the failed event.
 * The getters and isSignedIn only read _googleUserId, so they report signed out until that
 * asynchronous chain succeeds.
 */
package gms.gameUserId;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.android.gms.games.AuthenticationResult;
import com.google.android.gms.games.PlayGames;
import com.google.android.gms.games.PlayGamesSdk;
import com.google.android.gms.tasks.OnCompleteListener;

import gms.nativeBridge.NativeBridge;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.json.JSONObject;

public class GameUserIdService {
    private static Class<?> _activityClass;
    /**
     * Null until a player id is fetched; a non-null value is what every signed-in check tests.
     */
    private static String _googleUserId;
    /**
     * Set when a player fetch fails and an interactive sign-in is retried, and never reset, so
     * that retry happens at most once per process.
     */
    private static boolean _tryToAuth;
    /**
     * Last failure seen and never cleared; onAuthFailed uses it to choose between a first-run
     * sign-in and reporting, and sends it as "error_code".
     */
    private static Exception _lastException;

    // native callbacks
    private static final String ON_RECEIVED_CALLBACK_METHOD = "GameUserIdService_onUserIdReceived";
    private static final String ON_FAILED_CALLBACK_METHOD = "GameUserIdService_onAuthFailed";
    private static final String TAG = "GameUserIdService";

    // init function
    public static void init(Activity mainActivity) {
        _activityClass = mainActivity.getClass();

        // initialize google sdk
        PlayGamesSdk.initialize(mainActivity);

        // starts the asynchronous authentication check
        NativeBridge.registerFunction("GameUserIdService_init", (args) -> {
            try {
                // Returns {} at once, and the outcome only arrives as an event; if getActivity
                // throws here, no event is dispatched at all.
                PlayGames.getGamesSignInClient(getActivity())
                        .isAuthenticated()
                        .addOnCompleteListener(getAuthResultListener());
            } catch (Exception e) {
                e.printStackTrace();
            }

            return new JSONObject();
        });

        // function to get the authentication state
        NativeBridge.registerFunction("GameUserIdService_isSignedIn", (args) -> {
            JSONObject response = new JSONObject();
            try {
                response.put("value", _googleUserId != null);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return  response;
        });

        // function to get the current user id
        NativeBridge.registerFunction("GameUserIdService_getUserId", (args) -> {
            JSONObject response = new JSONObject();
            try {
                if(_googleUserId != null) {
                    // When not signed in, "value" is left out rather than set to null.
                    response.put("value", _googleUserId);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return  response;
        });
    }

    // lambda methods
    private static OnCompleteListener<AuthenticationResult> getAuthResultListener() {
        // The same listener handles the silent check and both interactive signIn retries, so every
        // attempt comes back through here.
        return task -> {
          boolean isAuthenticated = false;
          try{
              // The short-circuit order means getResult is only called on a successful task with
              // no exception.
              isAuthenticated = task.getException() == null && task.isSuccessful() && task.getResult().isAuthenticated();

              if(isAuthenticated) {
                  PlayGames.getPlayersClient(getActivity()).getCurrentPlayer().addOnCompleteListener(playerTask -> {
                      JSONObject response = new JSONObject();

                      try{
                          if(playerTask.getException() != null || !playerTask.isSuccessful()) {
                              // retry once with an interactive sign-in
                              if(!_tryToAuth) {
                                  _tryToAuth = true;
                                  PlayGames.getGamesSignInClient(getActivity())
                                          .signIn()
                                          .addOnCompleteListener(getAuthResultListener());

                                  return;
                              }

                              // A failed task without its own exception keeps the previously
                              // recorded one.
                              _lastException = playerTask.getException() != null ? playerTask.getException() : _lastException;
                              onAuthFailed();
                              return;
                          }

                          // This is the only place _googleUserId is set.
                          _googleUserId = playerTask.getResult().getPlayerId();

                          response.put("value", _googleUserId);
                          NativeBridge.dispatchEvent(ON_RECEIVED_CALLBACK_METHOD, response);
                      } catch (Exception e) {
                          e.printStackTrace();
                          _lastException = playerTask.getException() != null ? playerTask.getException() : e ;
                          onAuthFailed();
                      }
                  });
              }
          } catch (Exception e) {
              // An exception thrown before the assignment above leaves isAuthenticated false, so
              // the failure is reported below.
              _lastException = e;
          }


            if(!isAuthenticated) {
                _lastException = task.getException() != null ? task.getException() : _lastException;
                onAuthFailed();
            }
        };
    }

    public static boolean isSignedIn() {
        return _googleUserId != null;
    }

    // returns true only on the first call ever, then stores the flag
    private static boolean firstGooglePlaySignIn() {
        boolean isFirstSignIn = false;

        try{
            // The preferences file is named after the activity class's simple name.
            SharedPreferences prefs = getActivity().getSharedPreferences(_activityClass.getSimpleName(), Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            isFirstSignIn = prefs.getBoolean("firstGooglePlaySignIn", true);
            editor.putBoolean("firstGooglePlaySignIn", false);
            editor.apply();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return isFirstSignIn;
    }

    private static void onAuthFailed() {
        try{
            // firstGooglePlaySignIn is evaluated first, so its flag is consumed on every failure.
            // On a first-ever failure with no recorded exception, the user gets an interactive
            // signIn instead of the failed event; later failures dispatch directly.
            if(firstGooglePlaySignIn() && _lastException == null) {
                PlayGames
                        .getGamesSignInClient(getActivity())
                        .signIn()
                        .addOnCompleteListener(getAuthResultListener());

                return;
            }

            JSONObject data = new JSONObject();
            try {
                if(_lastException != null) {
                    Log.e(TAG, "GoogleSignIn Silent Exception: " + _lastException);
                    data.put("error_code", _lastException);
                }
                NativeBridge.dispatchEvent(ON_FAILED_CALLBACK_METHOD, data);
            } catch (Exception e) {
                e.printStackTrace();
                // The failed event is still sent, carrying whatever data holds by then.
                NativeBridge.dispatchEvent(ON_FAILED_CALLBACK_METHOD, data);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // helpers
    private static Activity getActivity() throws InvocationTargetException, IllegalAccessException, NoSuchMethodException, NullPointerException {
        // getContext has to be a public static no-arg method on the activity class, since
        // invoke(null) gives no receiver; every failure propagates as one of the declared
        // exceptions.
        Method method = _activityClass.getMethod("getContext");
        return (Activity) method.invoke(null);
    }
}
