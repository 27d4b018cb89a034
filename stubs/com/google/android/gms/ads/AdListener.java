/* Stand-in for Google Mobile Ads (not served): the callbacks of an ad request. */
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdFailedToLoad(int errorCode) {
    }
}
