/*
 * Robolectric tests that launch SplashActivity twice: once with a reachable server, waiting until
 * the fetched app config is stored in preferences, and once with no active network. Each test then
 * clicks buttons and reads the intents that Robolectric records for started activities, so no real
 * screen is opened.
 */
package com.app.wallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;

import com.pelvavex.fashion.designer.suits.shalwar.kameez.R;
import com.pelvavex.photosuit.api.ApiHeaders;
import com.pelvavex.photosuit.helpers.AppUtils;
import com.pelvavex.photosuit.helpers.ShareUtils;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SplashActivityTest extends AppTestSupport {

    @Test
    public void storesTheServersConfigAndBothButtonsOpenTheirScreens() throws Exception {
        writeConfig(1, 3, 30);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Polls until add_data reads 1, the sign that the config is stored; only then are the
        // other preferences asserted.
        waitFor(() -> AppUtils.getIntPref(splash, "add_data", 0) == 1);

        // The fallback 5 differs from the expected 3, so a missing preference fails here instead
        // of passing on its default.
        assertEquals(3, AppUtils.getIntPref(splash, "direct_position", 5));
        assertEquals("test-banner", new ApiHeaders().getBannerAdUnitId(splash));
        assertEquals("test-interstitial", new ApiHeaders().getInterstitialAdUnitId(splash));
        assertEquals("1", ShareUtils.getCategoryId(splash));
        // The interval reaches the ad rule once an interstitial is shown.
        AppUtils.setAdImpressionsInterval(splash);
        // Stamping the last ad load with the current time leaves no time elapsed, and the
        // assertion expects that to block an ad.
        AppUtils.setLongPref(splash, "previous_load_add_timemills", System.currentTimeMillis());
        assertFalse(AppUtils.canShowAdByInterval(splash));
        assertTrue(server.requests().contains("GET /app_config"));

        splash.findViewById(R.id.btn_dashboard).performClick();
        // getNextStartedActivity takes the oldest recorded intent off the queue, so the call for
        // the downloads button gets its own intent and not the dashboard one.
        Intent dashboard = shadowOf(splash).getNextStartedActivity();
        assertEquals(DashboardActivity.class.getName(), dashboard.getComponent().getClassName());
        splash.findViewById(R.id.btn_downloads).performClick();
        Intent gallery = shadowOf(splash).getNextStartedActivity();
        assertEquals(MyGalleryActivity.class.getName(), gallery.getComponent().getClassName());
    }

    @Test
    public void offlineTheButtonsStillWorkWithDefaults() {
        ConnectivityManager cm = (ConnectivityManager) org.robolectric.RuntimeEnvironment
                .getApplication().getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        // A null active network makes the app see itself as offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertTrue(server.requests().isEmpty());
        // The same "1" as in the online test, obtained here without any request.
        assertEquals("1", ShareUtils.getCategoryId(splash));
        splash.findViewById(R.id.btn_dashboard).performClick();
        assertEquals(DashboardActivity.class.getName(),
                shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }
}
