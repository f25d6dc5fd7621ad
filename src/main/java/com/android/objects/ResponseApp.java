/*
 * Gson maps the server's app response onto these fields. It carries a token and status code, the
 * latest version code with update flag and URL, three ad unit IDs, ad settings, meta data and a
 * category ID. Several JSON keys differ from the field names.
 */
package com.android.objects;

import com.google.gson.annotations.SerializedName;

public class ResponseApp {
    @SerializedName("token")
    public String token;
    @SerializedName("statuscode")
    public int statuscode;

    @SerializedName("current_app_version")
    public int current_version_code;

    @SerializedName("is_update")
    public int update_app;

    @SerializedName("update_app_url")
    public String update_url;

    @SerializedName("google_banner_id")
    public String google_banner_id;

    @SerializedName("google_interstitial_id")
    public String google_interstitial_id;

    @SerializedName("google_native_id")
    public String google_native_id;

    /**
     * The initialized fields keep 0 and 5 when the key is absent, because Gson runs the implicit
     * no-arg constructor.
     */
    @SerializedName("ad_data")
    public int add_data = 0;

    @SerializedName("direct_position")
    public int direct_position = 5;

    @SerializedName("meta_data")
    public String meta_data;

    @SerializedName("category_id")
    public String category_id;
}
