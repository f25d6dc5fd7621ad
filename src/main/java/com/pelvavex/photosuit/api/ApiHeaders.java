package com.pelvavex.photosuit.api;

import android.content.Context;

import com.pelvavex.photosuit.helpers.AppUtils;

/**
 * Ad unit ids from the stored app config ("" until the config has been stored).
 */
public class ApiHeaders {

    public String getBannerAdUnitId(Context ctx) {
        return AppUtils.getStringPref(ctx, "google_banner_id", "");
    }

    public String getInterstitialAdUnitId(Context ctx) {
        return AppUtils.getStringPref(ctx, "google_interstitial_id", "");
    }
}
