/*
 * Sets up a launcher screen whose two buttons work at once, then fetches the app config in the
 * background and copies its values into preferences for the other screens to read. The request
 * runs only when a network is connected. The response body is decoded as UTF-8 and parsed by Gson
 * into ResponseApp. Its meta_data field is itself a JSON string, so it is parsed a second time.
 * onDestroy cancels any request still tied to this activity.
 */
package com.app.wallpaper;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.android.objects.MetaDataCategory;
import com.android.objects.ResponseApp;
import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.pelvavex.fashion.designer.suits.shalwar.kameez.R;
import com.pelvavex.photosuit.api.ImageUrls;
import com.pelvavex.photosuit.helpers.AppUtils;
import com.pelvavex.photosuit.helpers.Logger;

import java.nio.charset.StandardCharsets;

import cz.msebera.android.httpclient.Header;

/**
 * The launcher. Fetches the app config and stores what the other screens read (ad switch and
 * unit ids, direct-ad position, category id, impressions interval). Its two buttons open the
 * dashboard and the downloads gallery at once; offline or on a failed request they use the stored
 * or default values.
 */
public class SplashActivity extends AppCompatActivity {

    /**
     * Tag for the failure and debug messages logged below.
     */
    private final String logTag = SplashActivity.class.getSimpleName();
    /**
     * Stays null when offline, because loadAppConfig returns before creating it; onDestroy checks
     * for that.
     */
    private AsyncHttpClient httpClient;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        // The buttons are wired before the request starts, so navigation never waits on the
        // config.
        findViewById(R.id.btn_dashboard).setOnClickListener(
                v -> startActivity(new Intent(this, DashboardActivity.class)));
        findViewById(R.id.btn_downloads).setOnClickListener(
                v -> startActivity(new Intent(this, MyGalleryActivity.class)));

        // The request is asynchronous, so onCreate returns before any preference is written.
        loadAppConfig();
    }

    @Override
    public void onDestroy() {
        if (httpClient != null) {
            // Cancels every request started with this activity as its context; true lets running
            // ones be interrupted too.
            httpClient.cancelRequests(this, true);
        }
        super.onDestroy();
    }

    private void loadAppConfig() {
        // Offline, nothing is fetched and the stored or default values stay in effect.
        if (!AppUtils.isNetworkAvailable(this)) {
            return;
        }
        try {
            httpClient = new AsyncHttpClient();
            // Passing true sends the stored USER_AGENT preference when it is non-empty.
            AppUtils.configureClient(this, httpClient, true);
            // The activity is passed as the context so that onDestroy can cancel this request by
            // context.
            httpClient.get(this, ImageUrls.getAppConfigUrl(this), new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    try {
                        // A malformed body throws from Gson and is only logged. If only meta_data
                        // is malformed, the values written before it are already stored.
                        saveAppConfig(new String(responseBody, StandardCharsets.UTF_8));
                    } catch (Exception ex) {
                        Logger.logException(ex);
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    // A failed request is only logged; the stored values stay.
                    Logger.logError(logTag, "app_config failed: " + statusCode + " " + error);
                }
            });
        } catch (Exception ex) {
            Logger.logException(ex);
        }
    }

    /**
     * Stores the config's values; absent ids and an absent meta_data keep the stored values.
     */
    private void saveAppConfig(String json) {
        Logger.logDebug(logTag, "app_config: " + json);
        Gson gson = new Gson();
        ResponseApp app = gson.fromJson(json, ResponseApp.class);
        if (app == null) {
            // Gson returns null for an empty body, and nothing is written in that case.
            return;
        }
        // Both ints are written whenever the config parses, unlike the guarded values below.
        AppUtils.setIntPref(this, "add_data", app.add_data);
        AppUtils.setIntPref(this, "direct_position", app.direct_position);
        // Only null is skipped here, so an empty id string is stored as-is, unlike category_id.
        if (app.google_banner_id != null) {
            AppUtils.setStringPref(this, "google_banner_id", app.google_banner_id);
        }
        if (app.google_interstitial_id != null) {
            AppUtils.setStringPref(this, "google_interstitial_id", app.google_interstitial_id);
        }
        // An empty category_id is ignored, so ShareUtils.getCategoryId keeps the previous value or
        // its default "1".
        if (app.category_id != null && app.category_id.length() != 0) {
            AppUtils.setStringPref(this, "category_id", app.category_id);
        }
        if (app.meta_data != null && app.meta_data.length() != 0) {
            // meta_data arrives as a string holding JSON, so it is parsed on its own.
            MetaDataCategory meta = gson.fromJson(app.meta_data, MetaDataCategory.class);
            if (meta != null) {
                // Stored as impressions_interval only; AppUtils.setAdImpressionsInterval copies it
                // to ad_impressions_interval when an ad is shown, so a new value first applies
                // after the next shown ad.
                AppUtils.setLongPref(this, "impressions_interval", meta.impressions_interval);
            }
        }
    }
}
