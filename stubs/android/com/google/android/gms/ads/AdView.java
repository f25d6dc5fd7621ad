// Stand-in for the Google Mobile Ads SDK, which is not served here: a banner that shows a plain "Ad" placeholder.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * A banner. loadAd reports on the main thread: a non-empty unit id loads (onAdLoaded, then
 * onAdImpression) and shows the placeholder; an empty one fails with ERROR_CODE_NO_FILL. A click
 * on the loaded banner reports onAdClicked, then onAdLeftApplication. After destroy() nothing is
 * reported.
 */
public class AdView extends FrameLayout {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private String adUnitId;
    private AdSize adSize;
    private AdListener adListener;
    private boolean loaded;
    private boolean destroyed;

    public AdView(Context context) {
        super(context);
        setOnClickListener(v -> {
            if (loaded && !destroyed && adListener != null) {
                adListener.onAdClicked();
                adListener.onAdLeftApplication();
            }
        });
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest request) {
        final boolean fill = adUnitId != null && !adUnitId.isEmpty();
        handler.post(() -> {
            if (destroyed) {
                return;
            }
            if (!fill) {
                if (adListener != null) {
                    adListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
                }
                return;
            }
            showPlaceholder();
            loaded = true;
            if (adListener != null) {
                adListener.onAdLoaded();
                adListener.onAdImpression();
            }
        });
    }

    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
        destroyed = true;
        loaded = false;
        handler.removeCallbacksAndMessages(null);
        removeAllViews();
    }

    private void showPlaceholder() {
        int height = adSize == null ? 50 : adSize.getHeight();
        TextView label = new TextView(getContext());
        label.setText("Ad");
        label.setTextColor(Color.WHITE);
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        label.setGravity(Gravity.CENTER);
        label.setBackgroundColor(Color.rgb(0x1E, 0x88, 0xE5));
        int px = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, height, getResources().getDisplayMetrics());
        removeAllViews();
        addView(label, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, px));
    }
}
