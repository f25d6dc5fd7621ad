package com.android.objects;

/**
 * A download request and what follows it: set as wallpaper, share, or (both false) nothing but
 * the saved message.
 */
public class MyQueue {

    public ImageData photo;
    public boolean setAsWallpaper;
    public boolean isShare;
}
