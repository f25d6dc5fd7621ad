/*
 * Robolectric tests that hand a data map straight to MyFirebaseMessagingService.onMessageReceived
 * and inspect the notification posted under id 100. AsyncTask background work runs inline, and
 * each receive then idles the main looper so the deferred posting happens before the lookup. The
 * server from AppTestSupport records requests as "GET /path", which shows whether the icon was
 * fetched. The cases cover a plain title and message, a link with an icon, store links to this app
 * and to another app, an icon fetch that fails or never starts, and messages that post nothing.
 */
package com.android.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.app.wallpaper.AppTestSupport;
import com.app.wallpaper.MyAlertDialogActivity;
import com.app.wallpaper.SplashActivity;
import com.google.firebase.messaging.RemoteMessage;
import com.pelvavex.fashion.designer.suits.shalwar.kameez.R;
import com.pelvavex.photosuit.helpers.AppUtils;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.HashMap;
import java.util.Map;

/** The messaging host hands MyFirebaseMessagingService a message; what gets posted. */
public class PushNotificationTest extends AppTestSupport {

    /**
     * Notification.EXTRA_TEMPLATE holds the style's class name, and the tests compare it with
     * these two names.
     */
    private static final String BIG_PICTURE = "android.app.Notification$BigPictureStyle";
    private static final String BIG_TEXT = "android.app.Notification$BigTextStyle";
    /**
     * A link that is not a store link, used for the alert-activity path.
     */
    private static final String NEWS = "https://example.com/news";

    private Application app;
    private NotificationManager manager;
    /**
     * Built on base_url, so fetching it shows up in server.requests().
     */
    private String icon;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // "1/img_01.jpg" is an image the test server serves, since the link test expects a
        // successful big picture.
        icon = app.getString(R.string.base_url) + "image/1/img_01.jpg";
        // NotificationTask's download step runs at once; its onPostExecute still waits on the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /** The notification with id 100 after the service has handled the message (null if none). */
    private Notification receive(RemoteMessage message) {
        // Several tests call receive more than once, so earlier notifications are cleared first; a
        // null result then means this message posted nothing.
        manager.cancelAll();
        // create() runs the service's onCreate before the message is handed over directly.
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onMessageReceived(message);
        // Runs the posted onPostExecute, which is where the notification gets posted.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(manager).getNotification(100);
    }

    /**
     * Takes alternating keys and values, e.g. ("title", "t", "message", "m") gives {title=t,
     * message=m}; an odd count throws.
     */
    private Notification receive(String... keysAndValues) {
        Map<String, String> data = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            data.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return receive(new RemoteMessage(data, "sender"));
    }

    private static Intent tap(Notification notification) {
        // Reads back the intent wrapped in the tap's PendingIntent.
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    private static String target(Notification notification) {
        return tap(notification).getComponent().getClassName();
    }

    @Test
    public void titleAndMessagePostANotificationWhoseTapOpensTheSplash() {
        Notification n = receive("title", "New suits", "message", "Ten new designs");

        assertNotNull(n);
        // The channel must both be set on the notification and exist in the manager.
        String channel = app.getString(R.string.default_notification_channel_id);
        assertEquals(channel, n.getChannelId());
        assertNotNull(manager.getNotificationChannel(channel));
        assertEquals("New suits", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Ten new designs", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // With no app_url, the tap opens the splash and carries the notify_open extra.
        assertEquals(SplashActivity.class.getName(), target(n));
        assertEquals("notify_open", tap(n).getStringExtra("notify_open"));
    }

    @Test
    public void aLinkWithAnIconPostsTheBigPictureWhoseTapOpensTheAlertActivity() {
        Notification n = receive("title", "New suits", "message", "Ten new designs",
                "app_url", NEWS, "icon_url", icon);

        assertNotNull(n);
        // The icon was actually downloaded from the test server.
        assertTrue(server.requests().contains("GET /image/1/img_01.jpg"));
        assertEquals(BIG_PICTURE, n.extras.getString(Notification.EXTRA_TEMPLATE));
        // The downloaded bitmap is attached as the big picture.
        assertNotNull(n.extras.getParcelable(Notification.EXTRA_PICTURE));
        assertEquals(app.getString(R.string.default_notification_channel_id), n.getChannelId());
        Intent tap = tap(n);
        // The alert activity receives all four message values as extras.
        assertEquals(MyAlertDialogActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("New suits", tap.getStringExtra("title"));
        assertEquals("Ten new designs", tap.getStringExtra("message"));
        assertEquals(NEWS, tap.getStringExtra("app_url"));
        assertEquals(icon, tap.getStringExtra("icon_url"));
    }

    @Test
    public void aStoreLinkToThisAppOpensTheSplashAndOneToAnotherAppTheAlertActivity() {
        // The same prefix that ShareUtils uses for store links.
        String store = "https://play.google.com/store/apps/details?id=";
        String own = store + app.getPackageName();

        // A store link to this app opens the splash even with an icon, still shown as a big
        // picture and carrying app_url.
        Notification withIcon = receive("title", "t", "message", "m", "app_url", own, "icon_url", icon);
        assertEquals(BIG_PICTURE, withIcon.extras.getString(Notification.EXTRA_TEMPLATE));
        assertEquals(SplashActivity.class.getName(), target(withIcon));
        assertEquals(own, tap(withIcon).getStringExtra("app_url"));

        // Without an icon, it opens the splash with notify_open, as a plain message does.
        Notification withoutIcon = receive("title", "t", "message", "m", "app_url", own);
        assertEquals(SplashActivity.class.getName(), target(withoutIcon));
        assertEquals("notify_open", tap(withoutIcon).getStringExtra("notify_open"));

        // A store link to another package goes to the alert activity, like any other link.
        Notification other = receive("title", "t", "message", "m", "app_url", store + "com.example.other");
        assertEquals(MyAlertDialogActivity.class.getName(), target(other));
    }

    @Test
    public void anIconThatCannotBeFetchedLeavesTheTextNotification() {
        String missing = app.getString(R.string.base_url) + "image/1/missing.jpg";
        Notification notFound = receive("title", "t", "message", "m", "app_url", NEWS, "icon_url", missing);
        assertTrue(server.requests().contains("GET /image/1/missing.jpg"));
        // A failed icon download falls back to the big-text style, and the tap target stays the
        // same.
        assertEquals(BIG_TEXT, notFound.extras.getString(Notification.EXTRA_TEMPLATE));
        assertEquals(MyAlertDialogActivity.class.getName(), target(notFound));

        // Offline the icon is not even asked for.
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, AppUtils.isNetworkAvailable returns false.
        shadowOf(cm).setActiveNetworkInfo(null);
        Notification offline = receive("title", "t", "message", "m", "app_url", NEWS, "icon_url", icon);
        // This test requests img_01.jpg nowhere else, so its absence shows no fetch was attempted.
        assertFalse(server.requests().contains("GET /image/1/img_01.jpg"));
        assertEquals(BIG_TEXT, offline.extras.getString(Notification.EXTRA_TEMPLATE));
        assertEquals(MyAlertDialogActivity.class.getName(), target(offline));
    }

    @Test
    public void nothingIsPostedWithPushOffOrWithoutATitleOrAMessage() {
        // The send_push preference gates posting entirely.
        AppUtils.setBooleanPref(app, "send_push", false);
        assertNull(receive("title", "t", "message", "m"));

        AppUtils.setBooleanPref(app, "send_push", true);
        // Missing title: nothing is posted, even with a link and an icon.
        assertNull(receive("message", "m", "app_url", NEWS, "icon_url", icon));
        assertNull(receive("title", "t", "app_url", NEWS));
        // An empty title counts as missing.
        assertNull(receive("title", "", "message", "m"));
        // Only the data payload counts: a notification body alone shows nothing.
        assertNull(receive(new RemoteMessage(null, "sender", "body")));
        // The gate and the keys were all that kept them back.
        assertNotNull(receive("title", "t", "message", "m"));
    }
}
