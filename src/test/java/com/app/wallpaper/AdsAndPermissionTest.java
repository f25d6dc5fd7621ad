/*
 * Robolectric tests that start the app from SplashActivity against the stub server from
 * AppTestSupport, writing config.json per test to switch ads on or off and to set the direct-ad
 * position and the impressions interval. The permission tests tap download on the details screen
 * or set-as-wallpaper in the gallery viewer. They check that the app only requests permissions
 * with code 102, then shows a settings alert, until both storage permissions are granted, and that
 * the action runs after that. The ad tests check banner visibility, interstitial preloading, the
 * direct_ad_counter and previous_load_add_timemills prefs, and analytics events read back from the
 * FirebaseAnalytics log tag. The helpers at the end build each screen and run the main looper
 * until it has loaded.
 */
package com.app.wallpaper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.gms.ads.AdView;
import com.pelvavex.fashion.designer.suits.shalwar.kameez.R;
import com.pelvavex.photosuit.dashboard.DashboardFragment;
import com.pelvavex.photosuit.helpers.AppUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.imageio.ImageIO;

/**
 * The storage permission gate of the details and gallery actions, and the banner,
 * the interstitial (direct-ad counter, impressions interval) and the ad events, from the app's
 * start with the ads stand-ins and the config SplashActivity stores.
 */
public class AdsAndPermissionTest extends AppTestSupport {

    /**
     * Permission names compared in order against requestedPermissions and passed to the rationale,
     * grant and deny calls of the package manager and application shadows.
     */
    private static final String WRITE = "android.permission.WRITE_EXTERNAL_STORAGE";
    private static final String READ = "android.permission.READ_EXTERNAL_STORAGE";

    /**
     * Set by startDashboard and openGallery, and reused by tests that open a second screen from
     * the same splash or build an intent from it.
     */
    private SplashActivity splash;

    @Test
    public void aDetailsActionWithoutStoragePermissionOnlyRequestsIt() throws Exception {
        // With ad_data 0 no interstitial is created (withAdsDataZero checks this), so each tap
        // goes straight to the permission check.
        DashboardActivity dashboard = openDashboard(0, 5, 0);
        View download = openDetails(dashboard).findViewById(R.id.frmDownload);
        ShadowActivity shadow = shadowOf(dashboard);

        // The rationale flags decide the request's contents: with a rationale for WRITE only, just
        // WRITE is asked; with READ only, just READ; with neither, both are asked, WRITE first.
        shadowOf(dashboard.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE, true);
        download.performClick();
        assertRequested(shadow, WRITE);
        shadowOf(dashboard.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE, false);
        shadowOf(dashboard.getPackageManager()).setShouldShowRequestPermissionRationale(READ, true);
        download.performClick();
        assertRequested(shadow, READ);
        shadowOf(dashboard.getPackageManager()).setShouldShowRequestPermissionRationale(READ, false);
        download.performClick();
        assertRequested(shadow, WRITE, READ);

        // Asked once already: now the alert explains it and leads to the app's settings.
        ShadowActivity.PermissionsRequest lastRequest = shadow.getLastRequestedPermission();
        // assertSame on the stored request object shows that this tap made no new request; the
        // alert's positive button must then start the app-details settings screen, which is only
        // recorded after the looper runs.
        download.performClick();
        assertSame(lastRequest, shadow.getLastRequestedPermission());
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(dashboard.getString(R.string.permission_title), shadowOf(alert).getTitle().toString());
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the handling that the button click posted, so the started activity is recorded
        // before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadow.getNextStartedActivity().getAction());

        // Read alone is not enough; with both the action goes on: the image is saved.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(READ);
        // With only READ granted, the latest dialog is no longer the settings alert and no image
        // is saved, because WRITE is still missing.
        download.performClick();
        assertNotSame(alert, ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(AppUtils.loadSavedImages().isEmpty());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WRITE);
        download.performClick();
        // Saving finishes off the main thread, so the test polls the saved images; the unchanged
        // last request shows that the granted taps asked for nothing.
        waitFor(() -> AppUtils.loadSavedImages().size() == 1);
        assertSame(lastRequest, shadow.getLastRequestedPermission());
    }

    @Test
    public void aGalleryActionWithoutStoragePermissionOnlyRequestsIt() throws Exception {
        // One picture is saved in the app's picture folder before the gallery opens, so the grid
        // has a first cell to tap; both permissions are granted before opening.
        savePicture("7", "red");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WRITE, READ);
        MyGalleryActivity gallery = openGallery(0, 5, 0);
        View grid = gallery.getSupportFragmentManager().findFragmentByTag("DownLoadFragmant").getView();
        // Waits until the first cell carries a tag, then taps it and runs the looper so the
        // ImageViewsFragmant viewer is added.
        waitFor(() -> grid.findViewById(R.id.image01).getTag() != null);
        grid.findViewById(R.id.image01).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View wallpaper = gallery.getSupportFragmentManager().findFragmentByTag("ImageViewsFragmant")
                .getView().findViewById(R.id.frmSetAsWallpaper);

        // Write alone is not enough.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(READ);
        // Although only READ is missing, the request carries both names, and no set-as activity is
        // started for a result.
        wallpaper.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertRequested(shadowOf(gallery), WRITE, READ);
        assertNull(shadowOf(gallery).getNextStartedActivityForResult());

        // With READ granted again, the action starts an activity for a result with code 101 after
        // work off the main thread, so the test peeks until it appears and then takes it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(READ);
        wallpaper.performClick();
        waitFor(() -> shadowOf(gallery).peekNextStartedActivityForResult() != null);
        assertEquals(101, shadowOf(gallery).getNextStartedActivityForResult().requestCode);
    }

    @Test
    public void withAdsTheDashboardAndTheGalleryShowTheBannerAndPreloadAnInterstitial() throws Exception {
        // ad_data 1 and direct_position 1: the banner is shown and an interstitial is already
        // loaded after start. The banner impression event is logged at once, and the click event
        // only after performClick.
        DashboardActivity dashboard = openDashboard(1, 1, 0);
        AdView banner = assertBannerShown(dashboard);
        assertTrue(dashboard.interstitialAd.isLoaded());
        assertTrue(logged("ad_action", "BANNER IMPRESSION"));
        assertFalse(logged("ad_click", "BANNER ADD CLICKED"));
        banner.performClick();
        assertTrue(logged("ad_click", "BANNER ADD CLICKED"));

        // The gallery opened from the same splash adds its own banner and loads its own
        // interstitial.
        MyGalleryActivity gallery = open(splash, R.id.btn_downloads, MyGalleryActivity.class);
        assertBannerShown(gallery);
        assertTrue(gallery.interstitialAd.isLoaded());
    }

    @Test
    public void aTapShowsTheLoadedInterstitialAndRunsItsActionAfterTheAdCloses() throws Exception {
        // direct_position 1 and interval 0 mean the first tap already meets the conditions to show
        // the preloaded interstitial.
        DashboardActivity dashboard = openDashboard(1, 1, 0);
        DashboardFragment board = (DashboardFragment) dashboard.dashboardFragment;
        assertTrue(dashboard.interstitialAd.isLoaded());

        // Taken before the tap, so the stored show time can be checked as no older than this
        // moment.
        long before = System.currentTimeMillis();
        board.nextFrame.performClick();
        // The ad is showing: the page has not moved yet, the counter is reset and the time stored.
        assertEquals(0, board.currentPage);
        assertEquals(0, AppUtils.getIntPref(dashboard, "direct_ad_counter", -1));
        assertTrue(AppUtils.getLongPref(dashboard, "previous_load_add_timemills", 0) >= before);
        assertFalse(logged("ad_action", "INTERSTITIAL IMPRESSION"));

        // Running the looper delivers the ad's impression and close callbacks. Only after the
        // close does currentPage become 1 and the interstitial field null; the page label then
        // reads "2".
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(logged("ad_action", "INTERSTITIAL IMPRESSION"));
        assertEquals(1, board.currentPage);
        assertNull(dashboard.interstitialAd);
        waitForPage(board, "2");
    }

    @Test
    public void theCounterReachesDirectPositionAndTheIntervalMustPassBeforeTheNextAd() throws Exception {
        // direct_position 2 and a 30 s impressions interval: the counter counts the start and each
        // tap, and an ad is shown only once the counter reaches 2, an ad is loaded and the
        // interval has passed since the last show.
        DashboardActivity dashboard = openDashboard(1, 2, 30);
        DashboardFragment board = (DashboardFragment) dashboard.dashboardFragment;
        // The start counts once: 1 of 2, so no interstitial yet.
        assertEquals(1, AppUtils.getIntPref(dashboard, "direct_ad_counter", -1));
        assertNull(dashboard.interstitialAd);

        // First tap: the counter goes from 1 to 2 but no ad is loaded yet, so the page moves at
        // once and a load begins.
        board.nextFrame.performClick();
        assertEquals("runs at once", 1, board.currentPage);
        assertEquals(2, AppUtils.getIntPref(dashboard, "direct_ad_counter", -1));
        waitForPage(board, "2");
        assertTrue("preloaded for the next tap", dashboard.interstitialAd.isLoaded());

        // Second tap: the counter is at 2 and an ad is loaded, so the page waits for the ad to
        // close; the 30 from meta_data is then stored as ad_impressions_interval.
        board.previousFrame.performClick();
        assertEquals("waits for the ad", 1, board.currentPage);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, board.currentPage);
        assertEquals(30, AppUtils.getLongPref(dashboard, "ad_impressions_interval", 0));

        // Counted back up to direct_position with a loaded ad, but within the 30 s interval.
        board.nextFrame.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        board.previousFrame.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The show reset the counter to 0; the two taps since then bring it back to 2, and the
        // idle runs let a new ad finish loading.
        assertEquals(2, AppUtils.getIntPref(dashboard, "direct_ad_counter", -1));
        assertTrue(dashboard.interstitialAd.isLoaded());
        board.nextFrame.performClick();
        assertEquals("runs at once", 1, board.currentPage);
        assertTrue(dashboard.interstitialAd.isLoaded());

        // Once the interval has passed the ad shows again.
        AppUtils.setLongPref(dashboard, "previous_load_add_timemills", System.currentTimeMillis() - 31000);
        board.previousFrame.performClick();
        assertEquals("waits for the ad", 1, board.currentPage);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, board.currentPage);
    }

    @Test
    public void aTapWhileTheInterstitialStillLoadsRunsAtOnce() throws Exception {
        // Start sets the counter to 1; the first tap takes it to 2 and starts a load that is still
        // in progress when isLoading is checked.
        DashboardActivity dashboard = openDashboard(1, 2, 0);
        DashboardFragment board = (DashboardFragment) dashboard.dashboardFragment;
        board.nextFrame.performClick();
        assertTrue(dashboard.interstitialAd.isLoading());
        // The second tap takes the counter to 3 while the ad is still loading, so the action does
        // not wait for the ad.
        board.previousFrame.performClick();
        assertEquals("runs at once", 0, board.currentPage);
        assertEquals(3, AppUtils.getIntPref(dashboard, "direct_ad_counter", -1));
    }

    @Test
    public void withAddDataZeroNoAdLoadsAndEveryActionRuns() throws Exception {
        // ad_data 0: on both the dashboard and the gallery the banner layout is gone and empty,
        // and no interstitial object is ever created, even after taps.
        DashboardActivity dashboard = openDashboard(0, 1, 0);
        DashboardFragment board = (DashboardFragment) dashboard.dashboardFragment;
        assertNoBanner(dashboard);
        assertNull(dashboard.interstitialAd);

        board.nextFrame.performClick();
        assertEquals(1, board.currentPage);
        waitForPage(board, "2");
        assertNull(dashboard.interstitialAd);
        // A tap on an image opens the details fragment as soon as the looper runs.
        board.imageView01.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(dashboard.getSupportFragmentManager().findFragmentByTag("ImageDetailsFragmant"));

        MyGalleryActivity gallery = open(splash, R.id.btn_downloads, MyGalleryActivity.class);
        assertNoBanner(gallery);
        assertNull(gallery.interstitialAd);
    }

    @Test
    public void withoutUnitIdsTheBannerFailsAndHidesAndNoInterstitialLoads() throws Exception {
        // Written directly rather than through writeConfig, because that helper always fills both
        // unit ids; here both are empty and meta_data is left out.
        String json = "{\"statuscode\":1,\"ad_data\":1,\"direct_position\":1,\"google_banner_id\":\"\","
                + "\"google_interstitial_id\":\"\",\"category_id\":\"1\"}";
        Files.write(new File(dataDir, "config.json").toPath(), json.getBytes(StandardCharsets.UTF_8));
        DashboardActivity dashboard = startDashboard();
        DashboardFragment board = (DashboardFragment) dashboard.dashboardFragment;

        // Without a banner id the layout ends gone and empty, the bannerAdView field is null, and
        // an ad_action event with item_name "Banner 3" is logged.
        assertNoBanner(dashboard);
        assertNull(dashboard.bannerAdView);
        assertTrue(logged("ad_action", "Banner 3"));
        assertNull(dashboard.interstitialAd);
        // The tap still moves the page, and no interstitial is created afterwards.
        board.nextFrame.performClick();
        assertEquals(1, board.currentPage);
        assertNull("no load without a unit id", dashboard.interstitialAd);
    }

    @Test
    public void offlineTheActionRunsAtOnceAndNoAdLoads() throws Exception {
        // The interstitial is preloaded while online; clearing the active network info then makes
        // the app see no connection.
        DashboardActivity dashboard = openDashboard(1, 1, 0);
        DashboardFragment board = (DashboardFragment) dashboard.dashboardFragment;
        assertTrue(dashboard.interstitialAd.isLoaded());
        ConnectivityManager cm = (ConnectivityManager) dashboard.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);

        // Offline, the tap opens the details screen at once; the loaded ad stays unshown and no
        // impression is logged.
        board.imageView01.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(dashboard.getSupportFragmentManager().findFragmentByTag("ImageDetailsFragmant"));
        assertTrue("not shown", dashboard.interstitialAd.isLoaded());
        assertFalse(logged("ad_action", "INTERSTITIAL IMPRESSION"));

        // A second dashboard is built straight from an intent while offline, without a new splash;
        // it shows no banner and creates no interstitial.
        DashboardActivity offline = Robolectric.buildActivity(DashboardActivity.class,
                new Intent(splash, DashboardActivity.class)).setup().get();
        assertNoBanner(offline);
        assertNull(offline.interstitialAd);
    }

    // ---- helpers ----

    /** Writes the config, starts SplashActivity and waits until it has stored the config. */
    private DashboardActivity openDashboard(int adData, int directPosition, long interval) throws IOException {
        writeConfig(adData, directPosition, interval);
        return startDashboard();
    }

    /**
     * Used by openDashboard and by the test that writes its own config. It returns only once the
     * fragment's first image has a tag, so the tests start from a loaded first page.
     */
    private DashboardActivity startDashboard() {
        splash = startSplash();
        DashboardActivity dashboard = open(splash, R.id.btn_dashboard, DashboardActivity.class);
        DashboardFragment board = (DashboardFragment) dashboard.dashboardFragment;
        waitFor(() -> board.imageView01 != null && board.imageView01.getTag() != null);
        return dashboard;
    }

    /**
     * Same start as openDashboard but opens the gallery, and it waits for no content.
     */
    private MyGalleryActivity openGallery(int adData, int directPosition, long interval) throws IOException {
        writeConfig(adData, directPosition, interval);
        splash = startSplash();
        return open(splash, R.id.btn_downloads, MyGalleryActivity.class);
    }

    /** Taps the first dashboard image and returns the details screen's view. */
    private View openDetails(DashboardActivity dashboard) {
        ((DashboardFragment) dashboard.dashboardFragment).imageView01.performClick();
        // Runs the posted fragment transaction so that findFragmentByTag can find the details
        // fragment.
        shadowOf(Looper.getMainLooper()).idle();
        Fragment details = dashboard.getSupportFragmentManager().findFragmentByTag("ImageDetailsFragmant");
        View view = details.getView();
        // The tests tap download only after it is enabled and the full photo has a drawable.
        waitFor(() -> view.findViewById(R.id.frmDownload).isEnabled()
                && ((ImageView) view.findViewById(R.id.imgFullPhoto)).getDrawable() != null);
        return view;
    }

    /**
     * Compares the page label's text, which shows currentPage plus one; for example, currentPage 1
     * reads "2".
     */
    private void waitForPage(DashboardFragment board, String page) {
        waitFor(() -> page.equals(((TextView) board.getView().findViewById(R.id.txt_page)).getText().toString()));
    }

    /**
     * Checks the last request's names in order and its request code 102.
     */
    private static void assertRequested(ShadowActivity shadow, String... permissions) {
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        assertArrayEquals(permissions, request.requestedPermissions);
        assertEquals(102, request.requestCode);
        shadow.clearNextStartedActivities(); // the permission screen's intent
    }

    /**
     * Requires a visible layout holding exactly one AdView, which itself holds one child; returns
     * the AdView so a test can click it.
     */
    private static AdView assertBannerShown(LocalBaseActivity activity) {
        LinearLayout adLayout = activity.findViewById(R.id.adLayout);
        assertEquals(View.VISIBLE, adLayout.getVisibility());
        assertEquals(1, adLayout.getChildCount());
        AdView banner = (AdView) adLayout.getChildAt(0);
        assertEquals("the placeholder ad is in", 1, banner.getChildCount());
        return banner;
    }

    private static void assertNoBanner(LocalBaseActivity activity) {
        LinearLayout adLayout = activity.findViewById(R.id.adLayout);
        assertEquals(View.GONE, adLayout.getVisibility());
        assertEquals(0, adLayout.getChildCount());
    }

    /** An analytics event as the stand-in logs it: "name Bundle[{... item_name=x ...}]". */
    private static boolean logged(String event, String itemName) {
        // The event name must be followed by a space, so a longer event name with the same prefix
        // does not match.
        return ShadowLog.getLogsForTag("FirebaseAnalytics").stream().anyMatch(item ->
                item.msg.startsWith(event + " ") && item.msg.contains("item_name=" + itemName));
    }

    /**
     * Writes a blank 24x36 JPEG into the app's picture directory, named PICTURE_FOLDER + "_" + id
     * + "_" + name; for example, id "7" and name "red" give PICTURE_FOLDER + "_7_red.jpg".
     */
    private static void savePicture(String id, String name) throws IOException {
        File dir = new File(AppUtils.ensurePictureDirectory(RuntimeEnvironment.getApplication(), true));
        ImageIO.write(new BufferedImage(24, 36, BufferedImage.TYPE_INT_RGB), "jpg",
                new File(dir, AppUtils.PICTURE_FOLDER + "_" + id + "_" + name + ".jpg"));
    }
}
