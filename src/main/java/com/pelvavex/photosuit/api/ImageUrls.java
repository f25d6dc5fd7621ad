package com.pelvavex.photosuit.api;

import android.content.Context;

import com.android.objects.ImageData;
import com.loopj.android.http.RequestParams;
import com.pelvavex.fashion.designer.suits.shalwar.kameez.R;

/**
 * Server addresses. The base address (string resource base_url) is remembered by
 * getAppConfigUrl and getImageListParams, which run before any image address is built.
 */
public class ImageUrls {

    private static String baseUrl = "";

    private static void rememberBaseUrl(Context ctx) {
        baseUrl = ctx.getString(R.string.base_url);
    }

    /**
     * The app config address: base + "app_config".
     */
    public static String getAppConfigUrl(Context ctx) {
        rememberBaseUrl(ctx);
        return baseUrl + "app_config";
    }

    /**
     * "file://" + sdcardPath for a saved image, else the server image scaled to the given height.
     */
    public static String getImageUrl(ImageData data, int size, boolean isLocalFile) {
        if (isLocalFile) {
            return "file://" + data.sdcardPath;
        }
        return baseUrl + "image/" + data.image + "?size=" + size;
    }

    /**
     * Form parameters of one image-list page: category_id and offset (the index of the first
     * item).
     */
    public static RequestParams getImageListParams(Context ctx, String categoryId, String offset) {
        rememberBaseUrl(ctx);
        RequestParams params = new RequestParams();
        params.put("category_id", categoryId);
        params.put("offset", offset);
        return params;
    }

    public static String getImageListUrl() {
        return baseUrl + "images";
    }

    /**
     * The full-size image, as saved by the download.
     */
    public static String getOriginalImageUrl(ImageData data) {
        return baseUrl + "image/" + data.image;
    }
}
