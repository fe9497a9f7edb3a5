/*
 * Stand-in for the LevelPlay SDK's rewarded ad (the ad service can't be had here). It loads a
 * placeholder ad; showing it reports displayed (and the impression), then the reward, then
 * closed, each later on the main looper. A shown ad is used up until the next load.
 */
package com.unity3d.mediation.rewarded;

import android.app.Activity;

import com.unity3d.mediation.PlaceholderAd;

public class LevelPlayRewardedAd {

    /** What watching the placeholder ad to its end earns. */
    private static final String REWARD_NAME = "reward";
    private static final int REWARD_AMOUNT = 1;

    private final PlaceholderAd ad;
    private LevelPlayRewardedAdListener listener;

    public LevelPlayRewardedAd(String adUnitId) {
        ad = new PlaceholderAd(adUnitId, "rewarded");
    }

    public void setListener(LevelPlayRewardedAdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        ad.load(null, info -> {
            if (listener != null) listener.onAdLoaded(info);
        }, error -> {
            if (listener != null) listener.onAdLoadFailed(error);
        });
    }

    public boolean isAdReady() {
        return ad.isReady();
    }

    public void showAd(Activity activity) {
        PlaceholderAd.later(() -> {
            String problem = ad.showProblem(activity);
            if (problem != null) {
                if (listener != null) listener.onAdDisplayFailed(ad.error(problem), ad.info());
                return;
            }
            ad.display(true, info -> {
                if (listener != null) listener.onAdDisplayed(info);
                PlaceholderAd.later(() -> {
                    // The reward name and amount are fixed here, and the reward always arrives
                    // before onAdClosed; with LevelPlay the reward is the one set for the ad unit,
                    // and it may arrive after the close.
                    if (listener != null) listener.onAdRewarded(new LevelPlayReward(REWARD_NAME, REWARD_AMOUNT), info);
                    PlaceholderAd.later(() -> {
                        if (listener != null) listener.onAdClosed(info);
                    });
                });
            });
        });
    }
}
