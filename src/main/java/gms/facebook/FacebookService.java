/*
 * Registers Facebook SDK operations as named native-bridge functions so engine code can check
 * login state, read the user id and access token, log in and out, and load the user's profile and
 * friend list. The synchronous functions read the SDK's current access token and return a
 * JSONObject at once. The asynchronous ones reply later through the bridge callback, once the SDK
 * login flow or a Graph request completes. init must run before any bridged call or
 * onActivityResult, because it creates the callbackManager that fb_login registers with and that
 * onActivityResult feeds.
 */
package gms.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import gms.nativeBridge.NativeBridge;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookService {
    private static Class<?> activityClass;
    /**
     * Shared by fb_login's callback registration and onActivityResult; it stays null until init
     * runs.
     */
    static CallbackManager callbackManager  ;

    // Init our Engine component
    public static void init(Activity mainActivity) {
        activityClass = mainActivity.getClass();
        callbackManager = CallbackManager.Factory.create();

        // attach isLoggedIn function
        NativeBridge.registerFunction("fb_isLoggedIn", (args) ->  {
            AccessToken accessToken = AccessToken.getCurrentAccessToken();
            // The user counts as logged in only when a token exists and isExpired() returns false.
            // fb_getUserId and fb_getSign repeat the same test.
            boolean isLoggedIn = accessToken != null && !accessToken.isExpired();
            JSONObject response = new JSONObject();
            try {
                // A put failure is only printed, so the caller would get an empty object with no
                // "result" key.
                response.put("result", isLoggedIn);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return response;
        });

        // attach  getUserId function
        NativeBridge.registerFunction("fb_getUserId", (args) ->  {
            AccessToken accessToken = AccessToken.getCurrentAccessToken();
            boolean isLoggedIn = accessToken != null && !accessToken.isExpired();
            JSONObject response = new JSONObject();
            try {
                if(isLoggedIn) {
                    // The "userId" key is written in both branches, so callers get an empty string
                    // instead of a missing key when logged out.
                    response.put("userId", accessToken.getUserId());
                } else {
                    response.put("userId", "");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return response;
        });

        // attach  getSign function
        NativeBridge.registerFunction("fb_getSign", (args) ->  {
            AccessToken accessToken = AccessToken.getCurrentAccessToken();
            boolean isLoggedIn = accessToken != null && !accessToken.isExpired();
            JSONObject response = new JSONObject();
            try {
                if(isLoggedIn) {
                    // The raw access token string is what goes out under "sign".
                    response.put("sign", accessToken.getToken());
                } else {
                    response.put("sign", "");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return response;
        });


        // Returns without a value; the reply arrives later from one of the three callback methods
        // below.
        NativeBridge.registerAsyncFunction("fb_login", (args, callback) -> {
            LoginManager loginManager = LoginManager.getInstance();

            // Every outcome calls unregisterCallback(callbackManager) first and then replies exactly
            // once, with "success", "canceled" or "error".
            loginManager.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
                @Override
                public void onSuccess(LoginResult result) {
                    System.out.println("onSuccess");
                    // Detaching this one-shot callback, which holds this call's bridge callback,
                    // keeps a later activity result from reaching a stale reply path.
                    loginManager.unregisterCallback(callbackManager);

                    JSONObject response = new JSONObject();
                    try {
                        response.put("result", "success");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    callback.call(response);
                }

                @Override
                public void onCancel() {
                    System.out.println("onCancel");
                    loginManager.unregisterCallback(callbackManager);

                    JSONObject response = new JSONObject();
                    try {
                        response.put("result", "canceled");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    callback.call(response);
                }

                @Override
                public void onError(FacebookException error) {
                    System.out.println("onError");
                    loginManager.unregisterCallback(callbackManager);

                    JSONObject response = new JSONObject();
                    try {
                        response.put("result", "error");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    callback.call(response);
                }
            });

            // The login flow starts from the activity captured by init, and its outcome returns
            // through callbackManager, which is why the callback is registered before this call.
            loginManager.logInWithReadPermissions(mainActivity, Arrays.asList("public_profile","user_friends"));
        });


        // attach  get logout function
        NativeBridge.registerFunction("fb_logout", (args) ->  {
            LoginManager loginManager = LoginManager.getInstance();
            // Clears the SDK's current access token, so afterwards fb_isLoggedIn reports false and
            // the two load functions reply with the no-token error.
            loginManager.logOut();

            return new JSONObject();
        });

        NativeBridge.registerAsyncFunction("fb_loadUser", (args, callback) -> {
            // With no token the caller gets an error reply at once.
            if(AccessToken.getCurrentAccessToken() == null) {
                // Only a null token is rejected here; the expiry check used by fb_isLoggedIn is
                // not repeated.
                callback.call(noTokenError("fb_loadUser"));
                return;
            }

            // request the current user's profile
            GraphRequest graphRequest = GraphRequest.newMeRequest(AccessToken.getCurrentAccessToken(), new GraphRequest.GraphJSONObjectCallback() {
                @Override
                public void onCompleted(JSONObject object, GraphResponse response) {
                    if(object != null) {
                        JSONObject jsonObject = new JSONObject();
                        try {
                            // All reads come before all puts, so a JSONException on any missing
                            // field leaves jsonObject empty, and {} is still sent to the caller.
                            String name = object.getString("name");
                            String userId = object.getString("id");
                            String photoUrl = String.format("https://graph.facebook.com/%s/picture?width=100&height=100", userId);
                            String photoUrlAlt = object.getJSONObject("picture").getJSONObject("data").getString("url");
                            // optBoolean falls back to false when is_silhouette is absent, so a
                            // missing flag never fails the read.
                            boolean photoIsSilhouette = object.getJSONObject("picture").getJSONObject("data").optBoolean("is_silhouette", false);

                            jsonObject.put("id", userId);
                            jsonObject.put("name", name);
                            jsonObject.put("photoUrl", photoUrl);
                            jsonObject.put("photoUrlAlt", photoUrlAlt);
                            jsonObject.put("photoIsSilhouette", photoIsSilhouette);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        callback.call(jsonObject);
                    } else {
                        // When the Graph call yields no object, the caller gets {"error": ...}
                        // instead of profile fields.
                        JSONObject errorResponse = new JSONObject();
                        try {
                            errorResponse.put("error", "fb_loadUser recieved empty object");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        callback.call(errorResponse);
                    }
                }
            });

            // add params for the api call
            Bundle bundle = new Bundle();
            // The picture field requested here is what supplies the picture.data.url and
            // is_silhouette values read in the callback.
            bundle.putString("fields", "id, name, picture.height(100).width(100)");
            graphRequest.setParameters(bundle);
            graphRequest.executeAsync();
        });

        NativeBridge.registerAsyncFunction("fb_loadAppFriends", (args, callback) -> {
            if(AccessToken.getCurrentAccessToken() == null) {
                callback.call(noTokenError("fb_loadAppFriends"));
                return;
            }

            // request the user's friends who use the app
            GraphRequest graphRequest = GraphRequest.newMyFriendsRequest(AccessToken.getCurrentAccessToken(), new GraphRequest.GraphJSONArrayCallback() {
                @Override
                public void onCompleted(JSONArray array, GraphResponse response) {
                    if(array != null) {
                        JSONObject jsonObject = new JSONObject();
                        try {
                             // Each item is rewritten in place: the three photo keys are added and
                             // "picture" is removed, so entries end up shaped like {id, name,
                             // photoUrl, photoUrlAlt, photoIsSilhouette}.
                             for(int i = 0; i < array.length(); i++) {
                                 JSONObject item = array.getJSONObject(i);

                                 String photoUrl = String.format("https://graph.facebook.com/%s/picture?width=100&height=100", item.getString("id"));
                                 String photoUrlAlt = item.getJSONObject("picture").getJSONObject("data").getString("url");
                                 boolean photoIsSilhouette = item.getJSONObject("picture").getJSONObject("data").optBoolean("is_silhouette", false);

                                 item.put("photoUrl", photoUrl);
                                 item.put("photoUrlAlt", photoUrlAlt);
                                 item.put("photoIsSilhouette", photoIsSilhouette);
                                 item.remove("picture");
                             }

                            // A JSONException on any item skips this put, so the caller then gets
                            // {} with no "data" key, although earlier items were already
                            // rewritten.
                            jsonObject.put("data", array);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        callback.call(jsonObject);
                    } else {
                        JSONObject errorResponse = new JSONObject();
                        try {
                            errorResponse.put("error", "fb_loadAppFriends recieved empty object");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        callback.call(errorResponse);
                    }
                }
            });

            // add params for the api call
            Bundle bundle = new Bundle();
            bundle.putString("fields", "id,name, picture.height(100).width(100)");
            // Caps the friends in this response at 50; only this single response is processed, and
            // no further pages are requested.
            bundle.putString("limit", "50");
            graphRequest.setParameters(bundle);
            graphRequest.executeAsync();
        });
    }

    /**
     * Builds the error reply for calls made without a token, for example {"error": "fb_loadUser
     * has no access token"}.
     */
    private static JSONObject noTokenError(String functionName) {
        JSONObject errorResponse = new JSONObject();
        try {
            errorResponse.put("error", functionName + " has no access token");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return errorResponse;
    }

    // Forwards activity results to the Facebook callback manager
    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The hosting activity must call this from its own onActivityResult for fb_login to reply;
        // before init, callbackManager is null and this throws NullPointerException.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

}
