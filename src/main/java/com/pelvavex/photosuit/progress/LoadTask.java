/*
 * Builds one dialog in the constructor and reuses it for every run and dismiss pair. Both methods
 * check isShowing first, so repeated calls do not stack dialogs or dismiss twice. Both also
 * swallow and log window errors.
 */
package com.pelvavex.photosuit.progress;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.Window;
import android.widget.ProgressBar;

import com.pelvavex.photosuit.helpers.Logger;

/**
 * A progress dialog: a spinning indicator on a transparent, non-cancelable dialog. Create and use
 * it on the main thread.
 */
public class LoadTask {

    /**
     * Kept only to check isFinishing before showing.
     */
    private final Activity activity;
    private final Dialog dialog;
    private final ProgressBar progressBar;

    public LoadTask(Activity activity) {
        this.activity = activity;
        // Indeterminate, because no progress value is ever reported.
        this.progressBar = new ProgressBar(activity);
        this.progressBar.setIndeterminate(true);
        this.dialog = new Dialog(activity);
        // Android requires window features to be requested before content is set, so this must
        // precede setContentView.
        this.dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Back presses and outside taps do not close it; only dismiss() does.
        this.dialog.setCancelable(false);
        this.dialog.setContentView(this.progressBar);
        if (this.dialog.getWindow() != null) {
            // A transparent window leaves only the indicator visible; getWindow can return null,
            // hence the check.
            this.dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }

    /**
     * Colours the progress indicator.
     */
    public void setColor(int color) {
        Drawable drawable = progressBar.getIndeterminateDrawable();
        if (drawable != null) {
            // mutate keeps the tint off the drawable state other progress bars may share; SRC_IN
            // keeps the shape and replaces its colour.
            drawable.mutate().setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Shows the dialog unless it is showing or the activity is finishing.
     */
    public void run() {
        try {
            // A finishing activity's window cannot host the dialog.
            if (!dialog.isShowing() && !activity.isFinishing()) {
                dialog.show();
            }
        } catch (Exception ex) {
            // For example, when the activity's window is already gone.
            Logger.logException(ex);
        }
    }

    public void dismiss() {
        try {
            // Dismissing only when showing makes extra calls no-ops.
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        } catch (Exception ex) {
            // Dismissing after the window is detached can throw; this is logged instead.
            Logger.logException(ex);
        }
    }
}
