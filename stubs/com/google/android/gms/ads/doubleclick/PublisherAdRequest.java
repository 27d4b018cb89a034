/* Stand-in for Google Mobile Ads (not served): a DFP ad request. */
package com.google.android.gms.ads.doubleclick;

public class PublisherAdRequest {
    PublisherAdRequest() {
    }

    public static class Builder {
        public PublisherAdRequest build() {
            return new PublisherAdRequest();
        }
    }
}
