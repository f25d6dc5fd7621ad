package com.app.wallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.android.fcm.MyFirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.pelvavex.fashion.designer.suits.shalwar.kameez.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.HashMap;
import java.util.Map;

/** MyAlertDialogActivity opens the pushed link and finishes. */
public class AlertDialogActivityTest extends AppTestSupport {

    /**
     * Prefix of store listing links; the tests append a package name after it.
     */
    private static final String STORE = "https://play.google.com/store/apps/details?id=";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Used by the push test to read the posted notification and by the channel test.
     */
    private final NotificationManager manager =
            (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    /**
     * setup runs the activity through to resume, so its link handling has already run when the
     * tests read the started intents.
     */
    private static MyAlertDialogActivity open(Intent intent) {
        return Robolectric.buildActivity(MyAlertDialogActivity.class, intent).setup().get();
    }

    private MyAlertDialogActivity open(String appUrl) {
        return open(new Intent(app, MyAlertDialogActivity.class).putExtra("app_url", appUrl));
    }

    @Test
    public void tappingAPushedLinkOpensItAndFinishes() {
        Map<String, String> data = new HashMap<>();
        data.put("title", "Sale");
        data.put("message", "Half price");
        data.put("app_url", "https://example.com/sale");
        // The service posts the notification with id 100, so the test waits until it appears.
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get()
                .onMessageReceived(new RemoteMessage(data, "sender"));
        waitFor(() -> shadowOf(manager).getNotification(100) != null);
        Notification n = shadowOf(manager).getNotification(100);

        // Builds the activity from the intent saved in the notification's PendingIntent, as a tap
        // would deliver it.
        MyAlertDialogActivity alert = open(shadowOf(n.contentIntent).getSavedIntent());

        Intent view = shadowOf(alert).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("https://example.com/sale"), view.getData());
        assertTrue(alert.isFinishing());
    }

    @Test
    public void aStoreLinkLaunchesTheInstalledAppOrElseOpensItsListing() {
        String pkg = "com.example.tailor";
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        // Registers the package and a launcher activity for it, so the launch lookup for this
        // package resolves to its MainActivity.
        shadowOf(app.getPackageManager()).installPackage(info);
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = pkg;
        launcher.activityInfo.name = pkg + ".MainActivity";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER).setPackage(pkg), launcher);

        // The app is launched through startActivityForResult, and the notify_open extra is copied
        // into the launch intent.
        MyAlertDialogActivity installed = open(new Intent(app, MyAlertDialogActivity.class)
                .putExtra("app_url", STORE + pkg).putExtra("notify_open", "notify_open"));
        ShadowActivity.IntentForResult launch = shadowOf(installed).getNextStartedActivityForResult();
        assertEquals(pkg + ".MainActivity", launch.intent.getComponent().getClassName());
        assertEquals("notify_open", launch.intent.getStringExtra("notify_open"));
        assertTrue(installed.isFinishing());

        MyAlertDialogActivity missing = open(STORE + "com.example.absent");
        Intent listing = shadowOf(missing).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, listing.getAction());
        assertEquals(Uri.parse("market://details?id=com.example.absent"), listing.getData());
        assertTrue(missing.isFinishing());
    }

    @Test
    public void aStoreLinkWithoutAnIdOpensWithView() {
        // This link has no id query, so there is no package to look up and the link is viewed as
        // given.
        String url = "https://play.google.com/store/apps";
        MyAlertDialogActivity alert = open(url);
        Intent view = shadowOf(alert).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse(url), view.getData());
        assertTrue(alert.isFinishing());
    }

    @Test
    public void anEmptyLinkJustFinishesAndTheChannelExists() {
        String channel = app.getString(R.string.default_notification_channel_id);
        // The channel is missing before the activity runs and present afterwards, so the activity
        // creates it even when the link is empty.
        assertNull(manager.getNotificationChannel(channel));

        MyAlertDialogActivity alert = open("");

        assertTrue(alert.isFinishing());
        assertNull(shadowOf(alert).getNextStartedActivity());
        assertNotNull(manager.getNotificationChannel(channel));
    }
}
