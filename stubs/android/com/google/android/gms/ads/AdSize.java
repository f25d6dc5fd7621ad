// Stand-in for the Google Mobile Ads SDK, which is not served here: banner sizes.
package com.google.android.gms.ads;

/** A banner size; SMART_BANNER is full width and 50dp high here. */
public final class AdSize {

    public static final AdSize SMART_BANNER = new AdSize(50);

    private final int height;

    private AdSize(int height) {
        this.height = height;
    }

    /** Height in dp. */
    public int getHeight() {
        return height;
    }
}
