// Stand-in for the Google Mobile Ads SDK, which is not served here: the ad event callbacks.
package com.google.android.gms.ads;

/** Ad events; every method is a no-op that subclasses override. */
public class AdListener {

    public void onAdClicked() {
    }

    public void onAdClosed() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdImpression() {
    }

    public void onAdLeftApplication() {
    }

    public void onAdLoaded() {
    }

    public void onAdOpened() {
    }
}
