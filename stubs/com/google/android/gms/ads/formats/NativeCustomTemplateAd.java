/*
 * Stand-in for Google Mobile Ads (not served): a custom-template native ad. The loaded ad that the
 * stand-in AdLoader hands out is built from its request: each image asset is a solid 600x400
 * drawable whose colour comes from the asset's name, and "click_url" is a click path named after
 * the ad unit.
 */
package com.google.android.gms.ads.formats;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

public interface NativeCustomTemplateAd {
    CharSequence getText(String assetName);

    NativeAd.Image getImage(String assetName);

    interface OnCustomTemplateAdLoadedListener {
        void onCustomTemplateAdLoaded(NativeCustomTemplateAd ad);
    }

    interface OnCustomClickListener {
        void onCustomClick(NativeCustomTemplateAd ad, String assetName);
    }

    /** The template ad the stand-in loader hands out. */
    class Loaded implements NativeCustomTemplateAd {
        private final String adUnitId;

        public Loaded(String adUnitId) {
            this.adUnitId = adUnitId;
        }

        @Override
        public CharSequence getText(String assetName) {
            return "click_url".equals(assetName) ? "/ads/track/dfp-click/" + adUnitId.replaceFirst("^/", "") : null;
        }

        @Override
        public NativeAd.Image getImage(String assetName) {
            if (assetName == null) return null;
            final GradientDrawable drawable = new GradientDrawable();
            drawable.setColor(Color.HSVToColor(new float[]{Math.abs(assetName.hashCode()) % 360, 0.5f, 0.8f}));
            drawable.setSize(600, 400);
            return new NativeAd.Image() {
                @Override
                public Drawable getDrawable() {
                    return drawable;
                }
            };
        }
    }
}
