/*
 * Opens a URL passed in the launching intent and then closes itself, drawn over a transparent
 * window background. onCreate reads the title, message, app_url and icon_url extras; only app_url
 * drives behaviour and the others are logged. A store URL with an id query is resolved to a
 * package, which is launched directly when installed; otherwise ShareUtils opens its store
 * listing. Any other URL goes to a VIEW intent, and a notify_open extra on the incoming intent is
 * remembered and passed on to the launched app.
 */
package com.app.wallpaper;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.pelvavex.fashion.designer.suits.shalwar.kameez.R;
import com.pelvavex.photosuit.helpers.ShareUtils;
import com.pelvavex.photosuit.helpers.Logger;
import com.pelvavex.photosuit.helpers.AppUtils;

public class MyAlertDialogActivity extends AppCompatActivity {


    public String logTag = MyAlertDialogActivity.class.getSimpleName();
    /**
     * Set in onCreate when the launching intent carries notify_open; openUrl then adds that extra
     * to the launched package's intent.
     */
    public boolean notifyOpened = false;

    /**
     * For a store URL with query id=org.sample.app, packageName becomes org.sample.app; a missing
     * or empty id falls back to a plain VIEW of the whole URL. The activity finishes after every
     * branch because inner failures are only logged. Only an exception that reaches the outer
     * handler, such as one from a null urls, returns without finish.
     */
    public void openUrl(String urls) {
        try {

            if (urls.contains("play.google.com")) {
                Uri uri = Uri.parse(urls);
                String packageName = uri.getQueryParameter("id");
                try {
                    if (packageName != null && packageName.length() != 0) {
                        if (!AppUtils.isAppInstalled(this.getActivity(), packageName)) {
                            ShareUtils.openStoreListing(this.getActivity(), packageName);
                        } else {
                            try {
                                // Any exception from this launch lands in the catch below, which
                                // opens the store details page through a VIEW intent with request
                                // code 108 instead.
                                Intent i = this.getPackageManager().getLaunchIntentForPackage(packageName);
                                if (notifyOpened) {
                                    i.putExtra("notify_open", "notify_open");
                                }
                                this.startActivityForResult(i, 9824);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                                this.startActivityForResult(new Intent("android.intent.action.VIEW", Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)), 108);
                            }
                        }
                    } else {
                        this.startActivityForResult(new Intent("android.intent.action.VIEW", Uri.parse(urls)), 108);
                    }
                } catch (Exception ex) {
                    Logger.logException(ex);
                }
            } else {
                try {
                    this.startActivityForResult(new Intent("android.intent.action.VIEW", Uri.parse(urls)), 108);
                } catch (Exception ex) {
                    Logger.logException(ex);
                }
            }
        } catch (Exception ex) {
            Logger.logException(ex);
            return;
        }
        try {
            finish();
        } catch (Exception ex) {
            Logger.logException(ex);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_alert_dialog);
        if (getWindow() != null) {
            getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }

        if (getIntent() != null && getIntent().getExtras() != null
                && getIntent().getExtras().containsKey("notify_open")) {
            String notify_open = getIntent().getExtras().getString("notify_open");
            Logger.logDebug(logTag, "notify_open::" + notify_open);
            notifyOpened = true;
        }

        setupNotificationChannel();

        String title = "";
        if (getIntent() != null && getIntent().hasExtra("title")) {
            title = getIntent().getStringExtra("title");
            Logger.logDebug(logTag, "title: " + title);
        }
        String message = "";
        if (getIntent() != null && getIntent().hasExtra("message")) {
            message = getIntent().getStringExtra("message");
            Logger.logDebug(logTag, "message: " + message);
        }
        String app_url = "";
        if (getIntent() != null && getIntent().hasExtra("app_url")) {
            app_url = getIntent().getStringExtra("app_url");
            Logger.logDebug(logTag, "app_url: " + app_url);
        }
        String icon_url = "";
        if (getIntent() != null && getIntent().hasExtra("icon_url")) {
            icon_url = getIntent().getStringExtra("icon_url");
            Logger.logDebug(logTag, "icon_url: " + icon_url);
        }
        // With no URL there is nothing to open, so the activity closes at once; getStringExtra can
        // return null, hence the null check.
        if (app_url == null || app_url.length() == 0) {
            finish();
        } else {
            this.openUrl(app_url);
        }


    }

    /**
     * From API 26 notifications need a channel, so one is created at low importance with its id
     * and name taken from string resources; older versions skip this step. The method then logs
     * every extra of the intent at error level.
     */
    public final void setupNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = getString(R.string.default_notification_channel_id);
            String channelName = getString(R.string.default_notification_channel_name);
            NotificationManager notificationManager =
                    getSystemService(NotificationManager.class);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(new NotificationChannel(channelId,
                        channelName, NotificationManager.IMPORTANCE_LOW));
            }
        }

        if (getIntent().getExtras() != null) {
            for (String key : getIntent().getExtras().keySet()) {
                Object value = getIntent().getExtras().get(key);
                Logger.logError(logTag, "Key: " + key + " Value: " + value);
            }
        }
    }

    /**
     * Returns this activity as the context argument for the AppUtils and ShareUtils calls.
     */
    public AppCompatActivity getActivity() {
        return this;
    }

}
