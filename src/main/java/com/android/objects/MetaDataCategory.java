package com.android.objects;

import com.pelvavex.photosuit.serialization.SerializedKey;

import java.io.Serializable;

/**
 * SerializedKey names give the wire keys. The initializers hold the values before any data is
 * read.
 */
public class MetaDataCategory implements Serializable{

    @SerializedKey("impressions_interval")
    public long impressions_interval = 0;

    @SerializedKey("clear_data_count")
    public int clear_data_count = 7;

    @SerializedKey("last_update_data_interval")
    public long last_update_data_interval = 0;

}
