/*
 * Part of the LevelPlay SDK stand-in (the ad service can't be had here): the placeholder ad behind
 * each ad object. A load answers later on the main looper; it succeeds once LevelPlay has
 * initialised and the ad unit is named. A display hands out the loaded ad's info and reports its
 * impression.
 */
package com.unity3d.mediation;

import android.app.Activity;
import android.util.Log;

import java.util.UUID;
import java.util.function.Consumer;

public final class PlaceholderAd {

    /** The ad network every placeholder ad comes from. */
    static final String NETWORK = "placeholder";

    private final String adId = UUID.randomUUID().toString();
    private final String adUnitId;
    private final String adFormat;
    private LevelPlayAdInfo loaded;

    public PlaceholderAd(String adUnitId, String adFormat) {
        this.adUnitId = adUnitId;
        this.adFormat = adFormat;
    }

    public void load(String placementName, Consumer<LevelPlayAdInfo> onLoaded, Consumer<LevelPlayAdError> onFailed) {
        Log.i(LevelPlay.TAG, "loadAd: " + adFormat + " " + adUnitId);
        LevelPlay.post(() -> {
            String problem = null;
            if (!LevelPlay.isInitialized()) {
                problem = "LevelPlay is not initialised";
            } else if (adUnitId == null || adUnitId.isEmpty()) {
                problem = "No ad unit";
            }
            if (problem != null) {
                loaded = null;
                onFailed.accept(new LevelPlayAdError(adUnitId, problem));
                return;
            }
            loaded = new LevelPlayAdInfo(adId, adUnitId, adFormat, placementName, UUID.randomUUID().toString());
            onLoaded.accept(loaded);
        });
    }

    public boolean isReady() {
        return loaded != null;
    }

    /** The loaded ad's info, or one without a load when no ad is loaded. */
    public LevelPlayAdInfo info() {
        return loaded != null ? loaded : new LevelPlayAdInfo(adId, adUnitId, adFormat, null, null);
    }

    public LevelPlayAdError error(String message) {
        return new LevelPlayAdError(adUnitId, message);
    }

    /** Why a full-screen ad can't be shown in the activity now, or null when it can. */
    public String showProblem(Activity activity) {
        if (loaded == null) {
            return "No ad is loaded";
        }
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            return "No running activity to show the ad in";
        }
        return null;
    }

    public static void later(Runnable runnable) {
        LevelPlay.post(runnable);
    }

    /** Displays the loaded ad, then reports its impression; a full-screen ad is used up by it. */
    public void display(boolean usedUp, Consumer<LevelPlayAdInfo> onDisplayed) {
        LevelPlayAdInfo info = loaded;
        if (usedUp) {
            loaded = null;
        }
        Log.i(LevelPlay.TAG, "display: " + info);
        onDisplayed.accept(info);
        LevelPlay.reportImpression(info);
    }
}
