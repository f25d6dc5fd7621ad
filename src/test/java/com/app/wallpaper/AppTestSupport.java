package com.app.wallpaper;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.sun.net.httpserver.HttpServer;
import com.pelvavex.fashion.designer.suits.shalwar.kameez.R;
import com.pelvavex.photosuit.helpers.AppUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import stubserver.StubServer;

/**
 * Base of the app's tests: a stub server on this machine (the app's base_url) with its own data
 * folder, the host's media scanner, mounted storage, and a wait that runs the main looper while
 * the loader and http threads finish.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTestSupport.ShadowScanner.class)
public abstract class AppTestSupport {

    protected StubServer server;
    protected File dataDir;

    /** The host's media scanner: it indexes the file and reports a content uri back. */
    @Implements(MediaScannerConnection.class)
    public static class ShadowScanner {
        static int lastId;

        @Implementation
        protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
                                       MediaScannerConnection.OnScanCompletedListener callback) {
            for (String path : paths) {
                if (callback != null) {
                    callback.onScanCompleted(path, Uri.parse("content://media/external/images/media/" + (++lastId)));
                }
            }
        }
    }

    @Before
    public void startServer() throws IOException {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        dataDir = Files.createTempDirectory("stubdata").toFile();
        writeConfig(0, 5, 0);
        writeImages("1", 14);
        String baseUrl = RuntimeEnvironment.getApplication().getString(R.string.base_url);
        server = StubServer.start(Uri.parse(baseUrl).getPort(), dataDir);
    }

    @After
    public void stopServer() {
        server.stop();
        ImageLoader.getInstance().destroy();
    }

    /**
     * Runs the action while the server's port answers with an error (500), until one image-list
     * request was answered and the app's loader is gone; then the stub server is back. Image files
     * still loading for the screen get the error too, and are not counted.
     */
    protected void whileServerFails(Runnable action) throws IOException {
        int port = Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.base_url)).getPort();
        server.stop();
        AtomicInteger answered = new AtomicInteger();
        HttpServer failing = HttpServer.create(new InetSocketAddress(port), 0);
        failing.createContext("/", ex -> {
            ex.sendResponseHeaders(500, -1);
            ex.close();
            if ("/images".equals(ex.getRequestURI().getPath())) {
                answered.incrementAndGet();
            }
        });
        failing.start();
        try {
            action.run();
            waitFor(() -> answered.get() == 1);
            waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        } finally {
            failing.stop(0);
            server = StubServer.start(port, dataDir);
        }
    }

    /** An app that takes an image to set it as something (ACTION_ATTACH_DATA), as it is installed. */
    protected static void installSetAsApp() throws Exception {
        ComponentName setAs = new ComponentName("com.example.wallpaper", "com.example.wallpaper.SetAs");
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        pm.addActivityIfNotPresent(setAs);
        IntentFilter filter = new IntentFilter(Intent.ACTION_ATTACH_DATA);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("image/*");
        pm.addIntentFilterForActivity(setAs, filter);
    }

    /** The server's config.json: ad switch, direct-ad position and impressions interval. */
    protected void writeConfig(int adData, int directPosition, long impressionsInterval) throws IOException {
        String meta = "{\\\"impressions_interval\\\":" + impressionsInterval + "}";
        String json = "{\"statuscode\":1,\"ad_data\":" + adData + ",\"direct_position\":" + directPosition
                + ",\"google_banner_id\":\"test-banner\",\"google_interstitial_id\":\"test-interstitial\""
                + ",\"category_id\":\"1\",\"meta_data\":\"" + meta + "\"}";
        Files.write(new File(dataDir, "config.json").toPath(), json.getBytes(StandardCharsets.UTF_8));
    }

    /** count plain JPEG files img_01.jpg ... in the category's folder. */
    protected void writeImages(String category, int count) throws IOException {
        File dir = new File(dataDir, "images/" + category);
        dir.mkdirs();
        for (int i = 1; i <= count; i++) {
            BufferedImage image = new BufferedImage(24, 36, BufferedImage.TYPE_INT_RGB);
            java.awt.Graphics g = image.getGraphics();
            g.setColor(new Color(i * 15, 100, 200 - i * 10));
            g.fillRect(0, 0, 24, 36);
            g.dispose();
            ImageIO.write(image, "jpg", new File(dir, String.format("img_%02d.jpg", i)));
        }
    }

    /** SplashActivity as the launcher starts it, once it has stored the server's config (online). */
    protected static SplashActivity startSplash() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        if (AppUtils.isNetworkAvailable(splash)) {
            waitFor(() -> AppUtils.getStringPref(splash, "category_id", null) != null);
        }
        return splash;
    }

    /** Clicks one of the splash's buttons and builds the activity that it starts. */
    protected static <T extends Activity> T open(SplashActivity splash, int button, Class<T> type) {
        splash.findViewById(button).performClick();
        return Robolectric.buildActivity(type, shadowOf(splash).getNextStartedActivity()).setup().get();
    }

    /** An app that takes a shared image, as the package manager lists it. */
    protected static ResolveInfo appInfo(String packageName, String label) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = packageName + ".Share";
        info.activityInfo.applicationInfo = new ApplicationInfo();
        info.activityInfo.applicationInfo.packageName = packageName;
        info.nonLocalizedLabel = label;
        return info;
    }

    /** Runs the main looper until the condition holds (20 s at most). */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("condition not reached in time", condition.getAsBoolean());
    }
}
