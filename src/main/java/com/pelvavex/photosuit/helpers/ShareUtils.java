package com.pelvavex.photosuit.helpers;

import android.app.Activity;
import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.android.objects.ImageData;
import com.pelvavex.fashion.designer.suits.shalwar.kameez.R;

/**
 * Store links, the share caption, the image size for the screen, the category id and the web
 * search.
 */
public class ShareUtils {

    private static final String STORE_WEB_URL = "https://play.google.com/store/apps/details?id=";

    /**
     * Opens the Play Store app on the package's page, or the web page when no store app handles
     * market:// links.
     */
    public static void openStoreListing(Context ctx, String packageName) {
        try {
            startActivity(ctx, new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException ex) {
            try {
                startActivity(ctx, new Intent(Intent.ACTION_VIEW, Uri.parse(STORE_WEB_URL + packageName)));
            } catch (Exception ex2) {
                Logger.logException(ex2);
            }
        }
    }

    /**
     * The caption sent with shared images: the app name and its store link.
     */
    public static String getShareMessage(Context ctx) {
        return ctx.getString(R.string.app_name) + "\n" + STORE_WEB_URL + ctx.getPackageName();
    }

    /**
     * The screen height in pixels, used as the requested image height.
     */
    public static int getImageSizeForScreen(Context ctx) {
        return ctx.getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * The category stored from the app config, "1" until one is stored.
     */
    public static String getCategoryId(Context ctx) {
        return AppUtils.getStringPref(ctx, "category_id", "1");
    }

    /**
     * Searches the web for the image's name: ACTION_WEB_SEARCH, or a search page in the browser
     * when nothing handles that.
     */
    public static void searchImageOnWeb(Context ctx, ImageData imageData) {
        String query = imageData.name != null ? imageData.name : "";
        try {
            Intent search = new Intent(Intent.ACTION_WEB_SEARCH);
            search.putExtra(SearchManager.QUERY, query);
            startActivity(ctx, search);
        } catch (ActivityNotFoundException ex) {
            try {
                Uri uri = Uri.parse("https://www.google.com/search").buildUpon()
                        .appendQueryParameter("q", query).build();
                startActivity(ctx, new Intent(Intent.ACTION_VIEW, uri));
            } catch (Exception ex2) {
                Logger.logException(ex2);
            }
        }
    }

    /**
     * Adds FLAG_ACTIVITY_NEW_TASK when the context is not an activity.
     */
    private static void startActivity(Context ctx, Intent intent) {
        if (!(ctx instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        ctx.startActivity(intent);
    }
}
