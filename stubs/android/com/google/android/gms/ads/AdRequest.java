// Stand-in for the Google Mobile Ads SDK, which is not served here: an ad request.
package com.google.android.gms.ads;

/** An ad request; the stand-in keeps nothing of it. */
public class AdRequest {

    /** Error code of a request that got no ad (the real SDK's ERROR_CODE_NO_FILL). */
    public static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {
    }

    public static class Builder {

        public Builder setMaxAdContentRating(String rating) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
