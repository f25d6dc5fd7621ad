package com.android.objects;

import com.pelvavex.photosuit.serialization.SerializedKey;

/**
 * Several wire keys differ from their field names: is_update fills update_app, ad_data fills
 * add_data, and current_app_version fills current_version_code.
 */
public class ResponseApp {
    @SerializedKey("token")
    public String token;
    @SerializedKey("statuscode")
    public int statuscode;

    @SerializedKey("current_app_version")
    public int current_version_code;

    @SerializedKey("is_update")
    public int update_app;

    @SerializedKey("update_app_url")
    public String update_url;

    @SerializedKey("google_banner_id")
    public String google_banner_id;

    @SerializedKey("google_interstitial_id")
    public String google_interstitial_id;

    @SerializedKey("google_native_id")
    public String google_native_id;

    @SerializedKey("ad_data")
    public int add_data = 0;

    @SerializedKey("direct_position")
    public int direct_position = 5;

    @SerializedKey("meta_data")
    public String meta_data;

    @SerializedKey("category_id")
    public String category_id;
}
