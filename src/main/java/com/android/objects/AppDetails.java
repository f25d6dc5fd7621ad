package com.android.objects;

import android.graphics.drawable.Drawable;

/**
 * An app that can receive a shared image: package, label and icon.
 */
public class AppDetails {

    public String packagename;
    public String app_name;
    public Drawable drawable;
}
