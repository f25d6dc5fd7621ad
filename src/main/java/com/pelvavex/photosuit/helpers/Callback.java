package com.pelvavex.photosuit.helpers;

/**
 * Work to run after an interstitial closes, or at once when none is shown.
 */
public interface Callback {

    void execute();
}
