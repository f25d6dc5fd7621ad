package com.android.objects;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * SerializedName names give the wire keys. The initializers hold the values before any data is
 * read.
 */
public class MetaDataCategory implements Serializable{

    @SerializedName("impressions_interval")
    public long impressions_interval = 0;

    @SerializedName("clear_data_count")
    public int clear_data_count = 7;

    @SerializedName("last_update_data_interval")
    public long last_update_data_interval = 0;

}
