/*
 * Shows dialogs and toasts while keeping UI failures away from callers: each method catches and
 * logs any exception instead of throwing. Both dialog methods return without showing anything when
 * the activity is finishing. The toast has no such check.
 */
package com.pelvavex.photosuit.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.widget.Toast;

import com.pelvavex.fashion.designer.suits.shalwar.kameez.R;
import com.pelvavex.photosuit.helpers.Logger;

/**
 * Alerts, toasts and the storage-permission alert.
 */
public class AlertHelper {

    /**
     * A dialog with an OK button. Nothing is shown for a finishing activity.
     */
    public void showAlert(Context ctx, String title, String msg) {
        try {
            // Only an Activity is checked for finishing; any other context passes, and a failure
            // to show then ends in the catch below.
            if (ctx == null || (ctx instanceof Activity && ((Activity) ctx).isFinishing())) {
                return;
            }
            // The OK button only dismisses; the caller gets no result.
            new AlertDialog.Builder(ctx)
                    .setTitle(title)
                    .setMessage(msg)
                    .setPositiveButton(R.string.lbl_ok, (dialog, which) -> dialog.dismiss())
                    .show();
        } catch (Exception ex) {
            // For example, a window token that is no longer valid.
            Logger.logException(ex);
        }
    }

    public void showMessage(Context ctx, String msg) {
        // Takes any context and has no finishing check.
        try {
            Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show();
        } catch (Exception ex) {
            Logger.logException(ex);
        }
    }

    /**
     * Explains that storage permission is needed. Its settings button opens the app's details
     * page in the system settings, where the permission can be granted.
     */
    public void showPermissionAlert(final Activity activity) {
        try {
            // The same guard as showAlert, since this dialog also needs a live activity window.
            if (activity == null || activity.isFinishing()) {
                return;
            }
            new AlertDialog.Builder(activity)
                    .setTitle(R.string.permission_title)
                    .setMessage(R.string.permission_message)
                    .setPositiveButton(R.string.lbl_settings, (dialog, which) -> {
                        dialog.dismiss();
                        try {
                            // A package: URI naming this app, which opens its own details page.
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                    Uri.fromParts("package", activity.getPackageName(), null));
                            // Started from the activity itself, so no NEW_TASK flag is needed.
                            activity.startActivity(intent);
                        } catch (Exception ex) {
                            // Reached when no settings screen handles the intent; the dialog is
                            // already dismissed.
                            Logger.logException(ex);
                        }
                    })
                    .setNegativeButton(R.string.lbl_cancel, (dialog, which) -> dialog.dismiss())
                    .show();
        } catch (Exception ex) {
            // Covers failures while building or showing the dialog.
            Logger.logException(ex);
        }
    }
}
