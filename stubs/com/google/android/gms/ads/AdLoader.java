/*
 * Stand-in for Google Mobile Ads (not served): loads custom-template (DFP) native ads. It calls no
 * network: loadAd() answers from the request itself, on the main thread. A request with an ad unit
 * id and a template id loads a template ad built from them (see formats.NativeCustomTemplateAd);
 * a request missing either fails with ERROR_CODE_INVALID_REQUEST (1).
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.formats.NativeCustomTemplateAd;

public class AdLoader {
    static final int ERROR_CODE_INVALID_REQUEST = 1;

    private final Context context;
    private final String adUnitId;
    private final String templateId;
    private final NativeCustomTemplateAd.OnCustomTemplateAdLoadedListener loadedListener;
    private final NativeCustomTemplateAd.OnCustomClickListener clickListener;
    private final AdListener adListener;

    AdLoader(Builder builder) {
        context = builder.context;
        adUnitId = builder.adUnitId;
        templateId = builder.templateId;
        loadedListener = builder.loadedListener;
        clickListener = builder.clickListener;
        adListener = builder.adListener;
    }

    public void loadAd(PublisherAdRequest request) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (TextUtils.isEmpty(adUnitId) || TextUtils.isEmpty(templateId) || loadedListener == null) {
                if (adListener != null) adListener.onAdFailedToLoad(ERROR_CODE_INVALID_REQUEST);
                return;
            }
            loadedListener.onCustomTemplateAdLoaded(new NativeCustomTemplateAd.Loaded(adUnitId));
        });
    }

    public static class Builder {
        final Context context;
        final String adUnitId;
        String templateId;
        NativeCustomTemplateAd.OnCustomTemplateAdLoadedListener loadedListener;
        NativeCustomTemplateAd.OnCustomClickListener clickListener;
        AdListener adListener;

        public Builder(Context context, String adUnitId) {
            this.context = context;
            this.adUnitId = adUnitId;
        }

        public Builder forCustomTemplateAd(String templateId, NativeCustomTemplateAd.OnCustomTemplateAdLoadedListener loadedListener,
                                           NativeCustomTemplateAd.OnCustomClickListener clickListener) {
            this.templateId = templateId;
            this.loadedListener = loadedListener;
            this.clickListener = clickListener;
            return this;
        }

        public Builder withAdListener(AdListener listener) {
            adListener = listener;
            return this;
        }

        public AdLoader build() {
            return new AdLoader(this);
        }
    }
}
