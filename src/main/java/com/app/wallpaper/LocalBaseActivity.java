/*
 * Manages a banner and an interstitial ad for subclass activities, logs ad events to Firebase
 * Analytics and requests storage permissions. Most methods reach their context through
 * getActivity, so setActivity must be called before them; until then activityRef is null. For
 * interstitials, processDirectAd shows a preloaded ad and holds the caller's Callback until the ad
 * closes. Otherwise it runs the callback at once and calls checkProcessAd, which checks network,
 * the "add_data" preference, the AppUtils counters and a non-empty unit id before
 * preloadInterstitialAd. The ad fields are shared with the anonymous AdListener callbacks, which
 * set them to null on failure or close, while the lifecycle overrides pause, resume and destroy
 * the banner.
 */
package com.app.wallpaper;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.pelvavex.fashion.designer.suits.shalwar.kameez.R;
import com.pelvavex.photosuit.api.ApiHeaders;
import androidx.core.content.ContextCompat;
import com.pelvavex.photosuit.dialogs.AlertHelper;
import com.pelvavex.photosuit.helpers.AppUtils;
import com.pelvavex.photosuit.helpers.Callback;
import com.pelvavex.photosuit.helpers.Logger;
import androidx.core.app.ActivityCompat;

import java.lang.ref.WeakReference;

public class LocalBaseActivity extends AppCompatActivity {
    /**
     * Container for the banner; loadBannerAd or hideBannerAd look it up by R.id.adLayout while it
     * is still null.
     */
    public LinearLayout adLayout;
    /**
     * Assigned only by setActivity; getActivity dereferences it directly, so it must be set before
     * any ad, permission or analytics method runs.
     */
    public WeakReference<AppCompatActivity> activityRef;
    public String logTag;
    public com.google.android.gms.ads.AdView bannerAdView;
    /**
     * Stored by processDirectAd when an interstitial is shown and run from the interstitial's
     * onAdClosed, so the caller continues only after the ad is dismissed.
     */
    public Callback adCallback;
    /**
     * Null means no interstitial is loading or loaded, which lets preloadInterstitialAd start a
     * new load; the listeners set it back to null after a close or a failure.
     */
    public InterstitialAd interstitialAd;

    public AlertHelper permissionHelper;

    public LocalBaseActivity() {
        // getClass() resolves to the runtime subclass, so each subclass logs under its own simple
        // name.
        this.logTag = this.getClass().getSimpleName();
        this.permissionHelper = new AlertHelper();
    }

    /**
     * These static getters and the matching setters let the anonymous AdListener classes read and
     * replace the ad fields of the enclosing instance.
     */
    public static com.google.android.gms.ads.AdView getBannerAd(LocalBaseActivity localBaseActivity) {
        return localBaseActivity.bannerAdView;
    }

    /**
     * Prepares the next interstitial. The direct-ad counter is incremented on every call before
     * any check, so calls that return early still count toward AppUtils.canShowDirectAd.
     */
    public void checkProcessAd() {
        Logger.logDebug(this.logTag, "Interstitial CheckProcessAd");
        Logger.logDebug(this.logTag, "Interstitial CheckProcessAd canShowDirectAd : " + AppUtils.canShowDirectAd(this.getActivity()));
        Logger.logDebug(this.logTag, "Interstitial CheckProcessAd canAdImpressionsInterval : " + AppUtils.canShowAdByInterval(this.getActivity()));
        AppUtils.incrementDirectAdCounter(this.getActivity());
        if (AppUtils.isNetworkAvailable(this.getActivity())) {
            // A stored 0, which is also the default when the preference is absent, turns
            // interstitial preloading off.
            if (AppUtils.getIntPref(this.getActivity(), "add_data", 0) == 0) {
                return;
            }
            if (AppUtils.canShowDirectAd(this.getActivity())) {
                // An empty unit id from ApiHeaders leaves nothing to load, so the method returns.
                if (new ApiHeaders().getInterstitialAdUnitId(this.getActivity()).length() == 0) {
                    return;
                }
                this.preloadInterstitialAd();
            }
        }
    }

    public static Callback getAdCallback(LocalBaseActivity localBaseActivity) {
        return localBaseActivity.adCallback;
    }

    public static InterstitialAd getInterstitialAd(
            LocalBaseActivity localBaseActivity) {
        return localBaseActivity.interstitialAd;
    }

    public static LinearLayout getAdLayout(LocalBaseActivity localBaseActivity) {
        return localBaseActivity.adLayout;
    }

    /**
     * Releases the banner and drops the interstitial reference before super.onDestroy; failures
     * are only logged, so the superclass call still happens. A garbage collection is then
     * requested, which the runtime may ignore.
     */
    public void onDestroy() {
        try {
            if (this.bannerAdView != null) {
                this.bannerAdView.destroy();
            }
            if (this.interstitialAd != null) {
                this.interstitialAd = null;
            }
        } catch (Exception ex) {
            Logger.logException(ex);
        }
        super.onDestroy();
        try {
            Runtime.getRuntime().gc();
        } catch (Exception ex2) {
            Logger.logException(ex2);
        }
    }

    /**
     * Pauses the banner before the superclass pause; onResume mirrors this by resuming it after
     * super.onResume.
     */
    public void onPause() {
        try {
            if (this.bannerAdView != null) {
                this.bannerAdView.pause();
            }
        } catch (Exception ex) {
            Logger.logException(ex);
        }
        super.onPause();
    }

    public void onResume() {
        super.onResume();
        try {
            if (this.bannerAdView != null) {
                this.bannerAdView.resume();
            }
        } catch (Exception ex) {
            Logger.logException(ex);
        }
    }

    /**
     * Below API 23 permissions are granted at install time, so true is returned without checking.
     * From 23 on, write and read storage must both equal PERMISSION_GRANTED (0); if either is
     * missing the result is false.
     */
    public boolean hasStoragePermission() {
        return Build.VERSION.SDK_INT < 23 || (
                ContextCompat.checkSelfPermission(
                        this.getActivity(), "android.permission.WRITE_EXTERNAL_STORAGE"
                ) == 0
                        && ContextCompat.checkSelfPermission(
                        this.getActivity(), "android.permission.READ_EXTERNAL_STORAGE"
                ) == 0
        );
    }

    /**
     * Returns null once the referenced activity has been collected, and throws if setActivity was
     * never called.
     */
    public AppCompatActivity getActivity() {
        return (AppCompatActivity) this.activityRef.get();
    }

    /**
     * Shared by banner and interstitial loads; it caps ad content at the "T" maximum rating.
     */
    public AdRequest buildAdRequest() {
        return new AdRequest.Builder()
                .setMaxAdContentRating("T")
                .build();
    }

    /**
     * Builds a new AdView on every call and makes it the only child of adLayout. The layout is
     * looked up and made visible only while the field is still null; later calls reuse it.
     */
    public void loadBannerAd() {
        if (this.adLayout == null) {
            this.adLayout = (LinearLayout) this.findViewById(R.id.adLayout);
            this.adLayout.setVisibility(View.VISIBLE);
            try {
                boolean sdkBelowLollipop = Build.VERSION.SDK_INT == 21;
                boolean isNexusDevice = Build.MODEL.toLowerCase().contains("nexus");
                // Software layer on API 21 and Nexus devices
                if (sdkBelowLollipop || isNexusDevice) {
                    this.adLayout.setLayerType(1, null);
                }
            } catch (Exception ex) {
                Logger.logException(ex);
            }
        }
        if (this.adLayout != null) {
            // Unit 1 is density-independent pixels, so the minimum height is 50dp. At density 2.0
            // that is 100 px, which holds the space before the ad arrives.
            this.adLayout.setMinimumHeight(
                    (int) TypedValue.applyDimension(
                            1,
                            50.0f, this.getResources().
                                    getDisplayMetrics()));
            // Color 0 is fully transparent.
            this.adLayout.setBackgroundColor(0);
        }
        bannerAdView = new com.google.android.gms.ads.AdView(this.getActivity());
        bannerAdView.setAdUnitId(new ApiHeaders().getBannerAdUnitId(this.getActivity()));
        bannerAdView.setAdSize(AdSize.SMART_BANNER);
        bannerAdView.setAdListener(new com.google.android.gms.ads.AdListener() {
            public void onAdClicked() {
                super.onAdClicked();
                Logger.logInfo(
                        logTag, "Banner loadGoogleBannerAdd:onAdClicked");

                trackAdClick("ADM", "BANNER ADD CLICKED");

            }

            public void onAdClosed() {
                super.onAdClosed();
                Logger.logInfo(
                        logTag, "Banner loadGoogleBannerAdd:onAdClosed");
            }

            // A failed load is sent as an ad_action event named "Banner" plus the error code. The
            // banner is then destroyed, the field set to null and the container emptied and
            // hidden, so onPause, onResume and onDestroy skip it afterwards.
            public void onAdFailedToLoad(int i) {
                super.onAdFailedToLoad(i);
                try {
                    Logger.logInfo(
                            logTag, "Banner loadGoogleBannerAdd AdError:" + i
                    );
                    trackAdImpression("ADM", "Banner " + i);
                    if (getBannerAd(LocalBaseActivity.this) != null) {
                        getBannerAd(LocalBaseActivity.this).destroy();
                        setBannerAd(LocalBaseActivity.this, (AdView) null);
                    }
                    if (getAdLayout(LocalBaseActivity.this) != null) {
                        getAdLayout(LocalBaseActivity.this).removeAllViews();
                    }
                    LocalBaseActivity.this.hideBannerAd();
                } catch (Exception ex) {
                    Logger.logException(ex);
                }
            }

            public void onAdImpression() {
                super.onAdImpression();
                Logger.logInfo(
                        logTag, "Banner loadGoogleBannerAdd:onAdImpression");
                trackAdImpression("ADM", "BANNER IMPRESSION");

            }

            public void onAdLeftApplication() {
                super.onAdLeftApplication();
                Logger.logInfo(
                        logTag, "Banner loadGoogleBannerAdd:onAdLeftApplication");
            }

            public void onAdLoaded() {
                super.onAdLoaded();
                Logger.logInfo(
                        logTag, "Banner loadGoogleBannerAdd:onAdLoaded");
            }

            public void onAdOpened() {
                super.onAdOpened();
                Logger.logInfo(
                        logTag, "Banner loadGoogleBannerAdd:onAdOpened");
            }
        });
        // The request starts before the view is attached; the listener above handles its result
        // whenever it arrives.
        bannerAdView.loadAd(this.buildAdRequest());
        if (this.adLayout != null) {
            this.adLayout.removeAllViews();
            this.adLayout.addView((View) bannerAdView);
            // 8 is View.GONE, so a container that hideBannerAd hid after an earlier failure is
            // shown again for the new banner.
            if (this.adLayout.getVisibility() == 8) {
                this.adLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Empties the ad container and sets it to GONE. Both branches do the same work; the else
     * branch first looks the container up when the field was never set.
     */
    public void hideBannerAd() {
        if (this.adLayout != null) {
            this.adLayout.removeAllViews();
            if (this.adLayout.getVisibility() == 0) {
                this.adLayout.setVisibility(View.GONE);
            }
        } else {
            this.adLayout = (LinearLayout) this.findViewById(R.id.adLayout);
            this.adLayout.removeAllViews();
            if (this.adLayout.getVisibility() == 0) {
                this.adLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * An ad that is loaded or still loading is kept, so repeated calls from checkProcessAd do not
     * start parallel requests. Otherwise a new InterstitialAd replaces the field and starts
     * loading.
     */
    public void preloadInterstitialAd() {

        if (interstitialAd != null && (interstitialAd.isLoaded() || interstitialAd.isLoading()))
            Logger.logInfo(
                    logTag, "Interstitial preloadGoogleInterstitialAd Already Loaded");
        else {
            Logger.logInfo(
                    logTag, "Interstitial preloadGoogleInterstitialAd New Load");
            interstitialAd = new InterstitialAd(this);
            interstitialAd.setAdUnitId(new ApiHeaders().getInterstitialAdUnitId(this.getActivity()));
            interstitialAd.loadAd(buildAdRequest());
            interstitialAd.setAdListener(new AdListener() {
                public void onAdClicked() {
                    super.onAdClicked();
                    Logger.logInfo(logTag, "Interstitial preloadGoogleInterstitialAd: onAdClicked");

                    trackAdClick("ADM", "INTERSTITIAL ADD CLICKED");

                }

                // Clearing the field lets the next preload build a new ad. The stored adCallback
                // then resumes the flow that processDirectAd held back.
                public void onAdClosed() {
                    super.onAdClosed();
                    Logger.logInfo(logTag, "Interstitial preloadGoogleInterstitialAd: onAdClosed");
                    if (getInterstitialAd(LocalBaseActivity.this) != null) {
                        LocalBaseActivity.setInterstitialAd(LocalBaseActivity.this, (InterstitialAd) null);
                    }
                    if (LocalBaseActivity.getAdCallback(LocalBaseActivity.this) != null) {
                        LocalBaseActivity.getAdCallback(LocalBaseActivity.this).execute();
                    }
                }

                // A failed load sets the field to null, so a later checkProcessAd call retries.
                // The failure is reported as an ad_action event carrying the error code.
                public void onAdFailedToLoad(int i) {
                    super.onAdFailedToLoad(i);
                    try {
                        if (LocalBaseActivity.getInterstitialAd(LocalBaseActivity.this) != null) {
                            LocalBaseActivity.setInterstitialAd(LocalBaseActivity.this, (InterstitialAd) null);
                        }
                        Logger.logInfo(logTag, "Interstitial preloadGoogleInterstitialAd: AdError:" + i);
                        trackAdImpression("ADM", "Interstitial " + i);

                    } catch (Exception ex) {
                        Logger.logException(ex);
                    }
                }


                public void onAdImpression() {
                    super.onAdImpression();
                    Logger.logInfo(logTag, "interstitialGooglePreLoadAd: onAdImpression");
                    trackAdImpression("ADM", "INTERSTITIAL IMPRESSION");

                }

                public void onAdLeftApplication() {
                    super.onAdLeftApplication();
                    Logger.logInfo(logTag, "Interstitial preloadGoogleInterstitialAd: onAdLeftApplication");
                }

                public void onAdLoaded() {
                    super.onAdLoaded();
                    Logger.logInfo(logTag, "Interstitial preloadGoogleInterstitialAd: New onAdLoaded");
                }

                public void onAdOpened() {
                    super.onAdOpened();
                    Logger.logInfo(logTag, "Interstitial preloadGoogleInterstitialAd: onAdOpened");
                }
            });
        }
    }


    public static com.google.android.gms.ads.AdView setBannerAd(LocalBaseActivity localBaseActivity,
                                                                com.google.android.gms.ads.AdView bannerAdView) {
        return localBaseActivity.bannerAdView = bannerAdView;
    }

    public static InterstitialAd setInterstitialAd(
            LocalBaseActivity localBaseActivity,
            InterstitialAd interstitialAd) {
        return localBaseActivity.interstitialAd = interstitialAd;
    }

    /**
     * Must run before any method that calls getActivity. The weak reference means this object does
     * not by itself keep the activity alive.
     */
    public void setActivity(AppCompatActivity activity) {
        this.activityRef = new WeakReference<>(activity);
    }

    /**
     * Shows the preloaded interstitial only when the network is up, AppUtils allows a direct ad,
     * the impression interval has passed and the ad has finished loading; the callback then runs
     * when the ad closes. In every other case the callback runs at once and checkProcessAd
     * prepares an ad for the next call.
     */
    public void processDirectAd(Callback callback) {

        Logger.logDebug(logTag, "Interstitial processDirectAd : Call");

        if (AppUtils.isNetworkAvailable(this.getActivity())) {

            if (AppUtils.canShowDirectAd(this.getActivity()) && AppUtils.canShowAdByInterval(this.getActivity())) {


                if (interstitialAd != null && interstitialAd.isLoaded()) {
                    Logger.logDebug(logTag, "Interstitial processDirectAd interstitialGooglePreLoadAd  Already Loaded");
                    this.adCallback = callback;
                    // Before showing, the direct-ad counter is reset, the impression interval
                    // restarted and the show time stored under "previous_load_add_timemills", so
                    // the checks above count from this show.
                    AppUtils.resetDirectAdCounter(this.getActivity());
                    AppUtils.setAdImpressionsInterval(this.getActivity());
                    AppUtils.setLongPref(this.getActivity(), "previous_load_add_timemills", System.currentTimeMillis());
                    interstitialAd.show();
                } else {
                    Logger.logDebug(logTag, "Interstitial processDirectAd interstitialGooglePreLoadAd  Not Loaded");
                    callback.execute();
                    this.checkProcessAd();
                }
                return;
            } else {
                Logger.logDebug(logTag, "Interstitial processDirectAd interstitialGooglePreLoadAd  Not Loaded");
                callback.execute();
                this.checkProcessAd();
                return;
            }
        }
        {
            // With no network, this is the same fallback as the two branches above.
            Logger.logDebug(logTag, "Interstitial processDirectAd interstitialGooglePreLoadAd  Not Loaded");
            callback.execute();
            this.checkProcessAd();
            return;
        }

    }

    /**
     * Chooses which permissions to request. shouldShowRequestPermissionRationale is false both
     * before the first request and after the user chose not to be asked again, so the
     * "firstTimePermission" preference (default true) tells these apart. The first time, both
     * permissions are requested and the flag is cleared. Later, with no rationale due,
     * permissionHelper shows its own alert. When a rationale is due for one permission, only that
     * one is requested, and results come back with askCode.
     */
    @TargetApi(16)
    public void requestStoragePermission(int askCode) {
        boolean firstTime = AppUtils.getBooleanPref(this.getActivity(), "firstTimePermission", true);
        if (ActivityCompat.shouldShowRequestPermissionRationale(this.getActivity(),  "android.permission.WRITE_EXTERNAL_STORAGE")) {
            ActivityCompat.requestPermissions(this.getActivity(), new String[]{  "android.permission.WRITE_EXTERNAL_STORAGE"}, askCode);
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(this.getActivity(),  "android.permission.READ_EXTERNAL_STORAGE")) {
            ActivityCompat.requestPermissions(this.getActivity(), new String[]{ "android.permission.READ_EXTERNAL_STORAGE"}, askCode);
        } else if (firstTime) {
            AppUtils.setBooleanPref(this.getActivity(), "firstTimePermission", false);
            ActivityCompat.requestPermissions(this.getActivity(), new String[]{"android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE"}, askCode);
        } else {
            LocalBaseActivity.this.permissionHelper.showPermissionAlert(this.getActivity());
        }

    }

    /**
     * Logs an "ad_action" analytics event with the source as item_category and the label as
     * item_name. It is used both for impressions and for load failures with their error codes;
     * exceptions are printed and swallowed so the ad callbacks continue.
     */
    public void trackAdImpression(
            String source, String itemName) {

        try {
            FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());

            Bundle bundle = new Bundle();
            bundle.putString("item_category", source);
            bundle.putString("item_name", itemName);
            firebaseAnalytics.logEvent("ad_action", bundle);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Uses the same bundle layout as trackAdImpression, under the "ad_click" event name.
     */
    public void trackAdClick(
            String source, String itemName) {
        try {
            FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());

            Bundle bundle = new Bundle();
            bundle.putString("item_category", source);
            bundle.putString("item_name", itemName);
            firebaseAnalytics.logEvent("ad_click", bundle);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
