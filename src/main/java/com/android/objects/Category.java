package com.android.objects;

import java.util.ArrayList;

/**
 * One page of the server's image list. statuscode: 0 unknown category, 1 more pages follow,
 * 2 this page reaches the end, 3 the offset is past the end. total_count arrives as text.
 */
public class Category {

    public int statuscode;
    public String total_count;
    public ArrayList<ImageData> imageData;
}
