package com.pelvavex.photosuit.helpers;

/**
 * Request codes. Both fit in the lower 16 bits that FragmentActivity allows.
 */
public class Constants {

    /** Share, set-as and view intents started from the image screens. */
    public static final int requestCodeGallery = 101;

    /** Storage permission requests. */
    public static final int requestCodeSettings = 102;
}
