package com.pelvavex.photosuit.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import com.android.objects.ImageData;
import com.app.wallpaper.MyApplication;
import com.loopj.android.http.AsyncHttpClient;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Preferences (file "app_prefs"), the network check, the direct-ad counter and interval rules,
 * the http client setup and the picture folder. Saved pictures are named
 * "Designer Salwar Suit_<id>_<name>.jpg", the name the image fragments build.
 */
public class AppUtils {

    public static final String PICTURE_FOLDER = "Designer Salwar Suit";

    private static final String PREFS_NAME = "app_prefs";
    private static final String JPG = ".jpg";
    private static final int TIMEOUT_MILLIS = 20000;

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static int getIntPref(Context ctx, String key, int defValue) {
        return prefs(ctx).getInt(key, defValue);
    }

    public static void setIntPref(Context ctx, String key, int value) {
        prefs(ctx).edit().putInt(key, value).apply();
    }

    public static long getLongPref(Context ctx, String key, long defValue) {
        return prefs(ctx).getLong(key, defValue);
    }

    public static void setLongPref(Context ctx, String key, long value) {
        prefs(ctx).edit().putLong(key, value).apply();
    }

    public static String getStringPref(Context ctx, String key, String defValue) {
        return prefs(ctx).getString(key, defValue);
    }

    public static void setStringPref(Context ctx, String key, String value) {
        prefs(ctx).edit().putString(key, value).apply();
    }

    public static boolean getBooleanPref(Context ctx, String key, boolean defValue) {
        return prefs(ctx).getBoolean(key, defValue);
    }

    public static void setBooleanPref(Context ctx, String key, boolean value) {
        prefs(ctx).edit().putBoolean(key, value).apply();
    }

    /**
     * True when the active network is connected.
     */
    public static boolean isNetworkAvailable(Context ctx) {
        try {
            ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) {
                return false;
            }
            NetworkInfo info = cm.getActiveNetworkInfo();
            return info != null && info.isConnected();
        } catch (Exception ex) {
            Logger.logException(ex);
            return false;
        }
    }

    public static boolean isAppInstalled(Context ctx, String packageName) {
        try {
            ctx.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException ex) {
            return false;
        }
    }

    public static void incrementDirectAdCounter(Context ctx) {
        setIntPref(ctx, "direct_ad_counter", getIntPref(ctx, "direct_ad_counter", 0) + 1);
    }

    public static void resetDirectAdCounter(Context ctx) {
        setIntPref(ctx, "direct_ad_counter", 0);
    }

    /**
     * True once the counter has reached the configured direct_position (default 5).
     */
    public static boolean canShowDirectAd(Context ctx) {
        return getIntPref(ctx, "direct_ad_counter", 0) >= getIntPref(ctx, "direct_position", 5);
    }

    /**
     * True when ad_impressions_interval seconds have passed since the last interstitial was shown.
     */
    public static boolean canShowAdByInterval(Context ctx) {
        long last = getLongPref(ctx, "previous_load_add_timemills", 0);
        long intervalMillis = getLongPref(ctx, "ad_impressions_interval", 0) * 1000L;
        return System.currentTimeMillis() - last >= intervalMillis;
    }

    /**
     * The configured impressions_interval takes effect from the ad being shown now.
     */
    public static void setAdImpressionsInterval(Context ctx) {
        setLongPref(ctx, "ad_impressions_interval", getLongPref(ctx, "impressions_interval", 0));
    }

    /**
     * Sets the timeout and, when sendUserAgent is true, the USER_AGENT preference that
     * MyApplication stores.
     */
    public static void configureClient(Context ctx, AsyncHttpClient client, boolean sendUserAgent) {
        client.setTimeout(TIMEOUT_MILLIS);
        if (sendUserAgent) {
            String userAgent = getStringPref(ctx, "USER_AGENT", "");
            if (userAgent != null && userAgent.length() != 0) {
                client.setUserAgent(userAgent);
            }
        }
    }

    private static File pictureFolder() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), PICTURE_FOLDER);
    }

    /**
     * Returns the picture folder's path, making the folder first when create is true. Returns ""
     * when storage is not mounted or the folder does not exist and can't (or may not) be made.
     */
    public static String ensurePictureDirectory(Context ctx, boolean create) {
        try {
            if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                return "";
            }
            File folder = pictureFolder();
            if (!folder.isDirectory() && !(create && folder.mkdirs())) {
                return "";
            }
            return folder.getAbsolutePath();
        } catch (Exception ex) {
            Logger.logException(ex);
            return "";
        }
    }

    /**
     * The saved pictures, sorted by file name, with id, name and sdcardPath taken from
     * "<PICTURE_FOLDER>_<id>_<name>.jpg" (the id ends at the first '_' after the prefix).
     */
    public static ArrayList<ImageData> loadSavedImages() {
        ArrayList<ImageData> images = new ArrayList<>();
        File[] files = savedFiles();
        Arrays.sort(files, (a, b) -> a.getName().compareTo(b.getName()));
        String prefix = PICTURE_FOLDER + "_";
        for (File file : files) {
            String rest = file.getName().substring(prefix.length(), file.getName().length() - JPG.length());
            int split = rest.indexOf('_');
            if (split <= 0) {
                continue;
            }
            ImageData data = new ImageData();
            data.id = rest.substring(0, split);
            data.name = rest.substring(split + 1);
            data.sdcardPath = file.getAbsolutePath();
            images.add(data);
        }
        return images;
    }

    public static boolean hasSavedPicture(Context ctx, String id) {
        return findPictureByName(ctx, id) != null;
    }

    /**
     * Absolute path of the saved picture with this id, or null when there is none.
     */
    public static String findPictureByName(Context ctx, String id) {
        if (id == null || id.length() == 0) {
            return null;
        }
        String prefix = PICTURE_FOLDER + "_" + id + "_";
        for (File file : savedFiles()) {
            if (file.getName().startsWith(prefix)) {
                return file.getAbsolutePath();
            }
        }
        return null;
    }

    /**
     * Files in the picture folder named "<PICTURE_FOLDER>_....jpg"; empty when there are none.
     */
    private static File[] savedFiles() {
        String prefix = PICTURE_FOLDER + "_";
        File[] files = pictureFolder().listFiles(
                f -> f.isFile() && f.getName().startsWith(prefix) && f.getName().endsWith(JPG));
        return files != null ? files : new File[0];
    }

    /**
     * Removes the file's media row (MyApplication.deleteFromGallery), then the file itself.
     */
    public static void removeFromDownload(Context ctx, File file) {
        try {
            ((MyApplication) ctx.getApplicationContext()).deleteFromGallery(file);
        } catch (Exception ex) {
            Logger.logException(ex);
        }
        if (file.exists() && !file.delete()) {
            Logger.logError("AppUtils", "Could not delete " + file.getAbsolutePath());
        }
    }

    /**
     * Has the media scanner index a newly saved file (MyApplication.refreshGalleryImage).
     */
    public static void addFileToApp(Context ctx, File file) {
        try {
            ((MyApplication) ctx.getApplicationContext()).refreshGalleryImage(file);
        } catch (Exception ex) {
            Logger.logException(ex);
        }
    }
}
