/*
 * Stand-in for the Facebook Audience Network SDK (not served): a native ad. It calls no network:
 * loadAd() answers from the request itself, on the main thread, as the SDK does. A request with a
 * placement id loads an ad whose texts and cover image name that placement; a request without one
 * fails with a no-fill error.
 */
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;

public class NativeAd implements Ad {
    private final Context context;
    private final String placementId;
    private AdListener listener;
    private boolean loaded;

    public NativeAd(Context context, String placementId) {
        this.context = context;
        this.placementId = placementId;
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (TextUtils.isEmpty(placementId)) {
                if (listener != null) listener.onError(this, new AdError(AdError.NO_FILL_ERROR_CODE, "No fill"));
                return;
            }
            loaded = true;
            if (listener != null) listener.onAdLoaded(this);
        });
    }

    /** Makes [view] the ad's view: a tap on it is a click on the ad. */
    public void registerViewForInteraction(View view) {
        view.setOnClickListener(clicked -> performClick());
    }

    /** Reports a click on the ad's view to its listener. */
    public void performClick() {
        if (loaded && listener != null) listener.onAdClicked(this);
    }

    public boolean isAdLoaded() {
        return loaded;
    }

    @Override
    public String getPlacementId() {
        return placementId;
    }

    public String getId() {
        return placementId;
    }

    public String getAdTitle() {
        return loaded ? "Sponsored: " + placementId : null;
    }

    public String getAdBody() {
        return loaded ? "An ad for placement " + placementId : null;
    }

    public String getAdSocialContext() {
        return loaded ? "Sponsored" : null;
    }

    public String getAdCallToAction() {
        return loaded ? "Learn more" : null;
    }

    public Image getAdCoverImage() {
        return loaded ? new Image("android.resource://" + context.getPackageName() + "/drawable/ad_cover?placement=" + placementId, 1200, 628) : null;
    }

    /** An image of the ad: its URL and size. */
    public static class Image {
        private final String url;
        private final int width;
        private final int height;

        public Image(String url, int width, int height) {
            this.url = url;
            this.width = width;
            this.height = height;
        }

        public String getUrl() {
            return url;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }
    }
}
