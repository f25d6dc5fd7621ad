/*
 * Sets up process-wide services at start-up: the Mobile Ads SDK, a user-agent string saved to
 * preferences, Firebase and the Universal Image Loader singleton. Two helpers work through
 * MediaScannerConnection: refreshGalleryImage indexes a newly written file, while
 * deleteFromGallery looks up a file's media entry and removes it. The shared fields live as long
 * as the process and are read and written through plain getters and setters with no
 * synchronization.
 */
package com.app.wallpaper;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.os.Build;

import androidx.multidex.MultiDexApplication;

import com.android.objects.ImageData;
import com.google.android.gms.ads.MobileAds;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.pelvavex.photosuit.helpers.AppUtils;
import com.pelvavex.photosuit.helpers.Logger;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.google.firebase.FirebaseApp;
import com.nostra13.universalimageloader.utils.StorageUtils;

import java.io.File;
import java.util.ArrayList;

/**
 * Application that holds the gallery list and its total count shared across activities.
 */
public class MyApplication extends MultiDexApplication {

    /**
     * setGalleryImages replaces the contents in place rather than the reference, so a list
     * obtained earlier from getGalleryImages sees later updates.
     */
    public ArrayList<ImageData> galleryImages;
    /**
     * Kept apart from the list and changed only by setTotalCount, so it need not equal
     * galleryImages.size().
     */
    public int totalCount;
    public String logTag;


    public MyApplication() {
        this.logTag = MyApplication.class.getSimpleName();
        this.galleryImages = new ArrayList<>();
        this.totalCount = 0;
    }

    /**
     * Asks the media scanner to index the file so gallery apps can find it; the null MIME array
     * lets the scanner infer the type. The completion callback only logs the resulting path and
     * content URI.
     */
    public void refreshGalleryImage(File file) {
        try {
            MediaScannerConnection.scanFile(
                    this.getApplicationContext(),
                    new String[]{file.getAbsolutePath()}, null,
                    (path, uri) -> {
                        Logger.logDebug(logTag, "Gallery Refreshed Successfully");
                        try {
                            if (uri != null) {
                                Logger.logDebug(logTag, "Gallery Refreshed uri:" + uri);
                            }
                            if (path != null) {
                                Logger.logDebug(logTag, "Gallery Refreshed path:" + path);
                            }

                        } catch (Exception ex) {
                            Logger.logException(ex);
                        }
                    });
        } catch (Exception ex) {
            Logger.logException(ex);
        }
    }

    /**
     * Scans the file to get its media content URI, then deletes that entry through the
     * ContentResolver. A null URI means the scanner has no entry, so nothing is deleted, and a
     * failed delete returns before any broadcast.
     */
    public void deleteFromGallery(File file) {
        try {
            MediaScannerConnection.scanFile(
                    this.getApplicationContext(),
                    new String[]{file.getAbsolutePath()}, null,
                    (path, uri) -> {
                        Logger.logDebug(logTag, "Gallery Refreshed Successfully");
                        try {
                            if (path != null) {
                                Logger.logDebug(logTag, "Gallery Refreshed path:" + path);
                            }
                            if (uri == null) {
                                return;
                            }
                            Logger.logDebug(logTag, "Gallery Refreshed uri:" + uri);
                            try {
                                this.getApplicationContext().getContentResolver().delete(uri, null, null);
                            } catch (Exception ex) {
                                Logger.logException(ex);
                                return;
                            }
                            try {
                                // From API 19 a scan broadcast is sent for the URI; older versions
                                // get a media-mounted broadcast instead.
                                if (Build.VERSION.SDK_INT >= 19) {
                                    Intent mediaScanIntent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE");
                                    mediaScanIntent.setData(uri);
                                    this.getApplicationContext().sendBroadcast(mediaScanIntent);
                                    return;
                                }
                                this.getApplicationContext().sendBroadcast(new Intent("android.intent.action.MEDIA_MOUNTED", uri));
                                return;
                            } catch (Exception ex) {
                                ex.printStackTrace();
                                return;
                            }
                        } catch (Exception ex) {
                            Logger.logException(ex);
                        }
                    });
        } catch (Exception ex) {
            Logger.logException(ex);
        }
    }

    /**
     * Must run before any ImageLoader use; onCreate calls it last. The cache directory comes from
     * StorageUtils with external storage preferred. By default images are cached in memory and on
     * disk, EXIF orientation is applied and the scale type is EXACTLY. ARGB_8888 uses 4 bytes per
     * pixel, so a 1000 by 1000 image takes about 4 MB. The weak memory cache lets unreferenced
     * bitmaps be reclaimed, the disk cache has no size limit, and three threads load images in
     * parallel.
     */
    public void initImageLoader() {
        try {
            File cacheDir = StorageUtils.getCacheDirectory(this.getApplicationContext(), true);
            Logger.logDebug(logTag, "cacheDir:" + cacheDir.getAbsolutePath());
            DisplayImageOptions.Builder displayOptionsBuilder = new DisplayImageOptions.Builder();
            displayOptionsBuilder.cacheInMemory(true);
            displayOptionsBuilder.cacheOnDisk(true);
            displayOptionsBuilder.considerExifParams(true);
            displayOptionsBuilder.bitmapConfig(Bitmap.Config.ARGB_8888);
            displayOptionsBuilder.imageScaleType(ImageScaleType.EXACTLY);
            DisplayImageOptions defaultDisplayOptions = displayOptionsBuilder.build();
            ImageLoaderConfiguration.Builder configBuilder = new ImageLoaderConfiguration.Builder(this.getApplicationContext());
            configBuilder.threadPoolSize(3);
            configBuilder.writeDebugLogs();
            configBuilder.memoryCache(new WeakMemoryCache());
            configBuilder.diskCache(new UnlimitedDiskCache(cacheDir));
            configBuilder.defaultDisplayImageOptions(defaultDisplayOptions);
            ImageLoaderConfiguration config = configBuilder.build();
            ImageLoader.getInstance().init(config);
        } catch (Exception ex) {
            Logger.logException(ex);
        }
    }

    /**
     * Mobile Ads is initialized before super.onCreate. For versionCode 12 and versionName 1.4 the
     * suffix is (12;1.4), appended directly to the system http.agent property and stored under
     * USER_AGENT. A missing package is only logged, so Firebase and the image loader are still set
     * up.
     */
    public void onCreate() {


        MobileAds.initialize(getApplicationContext());

        super.onCreate();
        try {

            String m_appUserAgent = "(" + this.getApplicationContext()
                    .getPackageManager()
                    .getPackageInfo(this.getApplicationContext()
                            .getPackageName(), 0).versionCode + ";" + this
                    .getApplicationContext()
                    .getPackageManager()
                    .getPackageInfo(this.getApplicationContext()
                            .getPackageName(), 0).versionName + ")";
            String m_httpUserAgent = System.getProperty("http.agent") + m_appUserAgent;
            AppUtils.setStringPref(this.getApplicationContext(), "USER_AGENT", m_httpUserAgent);

            Logger.logDebug("onCreate", "http.agent:" + AppUtils.getStringPref(this.getApplicationContext(), "USER_AGENT", ""));
        } catch (PackageManager.NameNotFoundException ex) {
            Logger.logException(ex);
        }

        FirebaseApp.initializeApp(this.getApplicationContext());
        this.initImageLoader();
    }

    /**
     * Clears the list, then copies the given elements into it. A null argument makes addAll throw
     * after the clear; the exception is logged and the list is left empty.
     */
    public void setGalleryImages(ArrayList<ImageData> galleryImages) {
        try {
            this.galleryImages.clear();
            this.galleryImages.addAll(galleryImages);
        } catch (Exception ex) {
            Logger.logException(ex);
        }
    }

    /**
     * Returns the live list, not a copy, so a change made by one caller is seen by every other
     * reader.
     */
    public ArrayList<ImageData> getGalleryImages() {
        return this.galleryImages;
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }

    public int getTotalCount() {
        return this.totalCount;
    }
}
