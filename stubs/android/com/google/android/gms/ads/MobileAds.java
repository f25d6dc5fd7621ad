// Stand-in for the Google Mobile Ads SDK, which is not served here: SDK start.
package com.google.android.gms.ads;

import android.content.Context;

/** The SDK entry point; there is nothing to start here. */
public final class MobileAds {

    private MobileAds() {
    }

    public static void initialize(Context context) {
    }
}
