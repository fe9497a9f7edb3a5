/*
 * Stand-in for the LevelPlay SDK's banner view (the ad service can't be had here). A load shows a
 * placeholder, a solid shape of the configured size with the word "Ad", and reports loaded later on
 * the main looper; once the loaded banner is in a window it reports displayed and the impression.
 */
package com.unity3d.mediation.banner;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.unity3d.mediation.LevelPlayAdSize;
import com.unity3d.mediation.PlaceholderAd;

public class LevelPlayBannerAdView extends FrameLayout {

    private final PlaceholderAd ad;
    private final Config config;
    private LevelPlayBannerAdViewListener listener;
    private boolean displayed;
    private boolean destroyed;

    public LevelPlayBannerAdView(Context context, String adUnitId, Config config) {
        super(context);
        this.config = config;
        ad = new PlaceholderAd(adUnitId, "banner");
    }

    public void setBannerListener(LevelPlayBannerAdViewListener listener) {
        this.listener = listener;
    }

    /**
     * Only loaded, load failed and displayed are ever reported here, and no new ad follows the
     * first; a LevelPlay banner also reports clicks and keeps refreshing itself with new ads.
     */
    public void loadAd() {
        if (destroyed) return;
        ad.load(config.placementName, info -> {
            if (destroyed) return;
            showPlaceholder();
            displayed = false;
            if (listener != null) listener.onAdLoaded(info);
            displayIfShown();
        }, error -> {
            if (destroyed) return;
            if (listener != null) listener.onAdLoadFailed(error);
        });
    }

    public void destroy() {
        destroyed = true;
        listener = null;
        removeAllViews();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        displayIfShown();
    }

    /** The loaded banner counts as displayed once it is in a window, once a load. */
    private void displayIfShown() {
        if (destroyed || displayed || !ad.isReady() || !isAttachedToWindow()) return;
        displayed = true;
        PlaceholderAd.later(() -> {
            if (destroyed) return;
            ad.display(false, info -> {
                if (listener != null) listener.onAdDisplayed(info);
            });
        });
    }

    private void showPlaceholder() {
        float density = getResources().getDisplayMetrics().density;
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(Color.DKGRAY);
        shape.setCornerRadius(4 * density);
        TextView placeholder = new TextView(getContext());
        placeholder.setText("Ad");
        placeholder.setTextColor(Color.WHITE);
        placeholder.setGravity(Gravity.CENTER);
        placeholder.setBackground(shape);
        removeAllViews();
        addView(placeholder, new LayoutParams(Math.round(config.adSize.getWidth() * density),
                Math.round(config.adSize.getHeight() * density), Gravity.CENTER));
    }

    public static class Config {

        private final LevelPlayAdSize adSize;
        private final String placementName;

        private Config(LevelPlayAdSize adSize, String placementName) {
            this.adSize = adSize;
            this.placementName = placementName;
        }

        public static class Builder {

            private LevelPlayAdSize adSize = LevelPlayAdSize.BANNER;
            private String placementName;

            public Builder setAdSize(LevelPlayAdSize adSize) {
                this.adSize = adSize;
                return this;
            }

            public Builder setPlacementName(String placementName) {
                this.placementName = placementName;
                return this;
            }

            public Config build() {
                return new Config(adSize, placementName);
            }
        }
    }
}
