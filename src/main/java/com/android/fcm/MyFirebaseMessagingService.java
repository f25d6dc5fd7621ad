/*
 * Turns incoming push messages into system notifications, unless the "send_push" preference has
 * been switched off. onMessageReceived reads title, message, app_url and icon_url from the data
 * payload and picks either the plain showNotification path or dispatchNotification.
 * dispatchNotification starts a NotificationTask for any message that has an image to fetch or
 * points somewhere other than this app. That task downloads the icon off the main thread, then
 * builds a notification that opens either SplashActivity or MyAlertDialogActivity. Both paths post
 * under the same notification ID, so a newer notification replaces the one already shown.
 */
package com.android.fcm;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;

import com.app.wallpaper.MyAlertDialogActivity;
import com.app.wallpaper.SplashActivity;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.pelvavex.fashion.designer.suits.shalwar.kameez.R;
import com.pelvavex.photosuit.helpers.Logger;
import com.pelvavex.photosuit.helpers.AppUtils;

import java.io.InputStream;
import java.net.HttpURLConnection;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        // The preference defaults to true, so pushes are shown until something stores false under
        // "send_push".
        if (AppUtils.getBooleanPref(getApplicationContext(), "send_push", true)){
            // Each field starts empty and only a key present in the data payload overwrites it;
            // get() can still return null, hence the null checks below.
            String title = "";
            String message = "";
            String app_url = "";
            String icon_url = "";

            Logger.logDebug("MyFirebaseMsgService", "From: " + remoteMessage.getFrom());

            // Check if message contains a data payload.
            if (remoteMessage.getData().size() > 0) {
                Logger.logDebug("MyFirebaseMsgService", "Message data payload: " + remoteMessage.getData());
            }

            if (remoteMessage.getNotification() != null) {
                Logger.logDebug("MyFirebaseMsgService", "Message Notification Body: " + remoteMessage.getNotification().getBody());
            }

            if (remoteMessage.getData().size() > 0){

                if (remoteMessage.getData().containsKey("title")){
                    title = remoteMessage.getData().get("title");
                    Logger.logDebug("MyFirebaseMsgService", "title: "+title);
                }

                if (remoteMessage.getData().containsKey("message")){
                    message = remoteMessage.getData().get("message");
                    Logger.logDebug("MyFirebaseMsgService", "message: "+message);
                }

                if (remoteMessage.getData().containsKey("app_url")){
                    app_url = remoteMessage.getData().get("app_url");
                    Logger.logDebug("MyFirebaseMsgService", "app_url: "+app_url);
                }

                if (remoteMessage.getData().containsKey("icon_url")){
                    icon_url = remoteMessage.getData().get("icon_url");
                    Logger.logDebug("MyFirebaseMsgService", "icon_url: "+icon_url);
                }

                // Title and message are always required and a message missing either is dropped.
                // The first two branches do the same thing: with app_url set, the call goes to
                // dispatchNotification whether or not icon_url is empty. With only title and
                // message, the plain notification is used.
                if (title != null && title.length() != 0 && message != null && message.length() != 0 && app_url != null && app_url.length() != 0 && icon_url != null && icon_url.length() != 0){
                    dispatchNotification(title, message, app_url, icon_url);
                }else if (title != null && title.length() != 0 && message != null && message.length() != 0 && app_url != null && app_url.length() != 0){
                    dispatchNotification(title, message, app_url, icon_url);
                }else if (title != null && title.length() != 0 && message != null && message.length() != 0){
                    showNotification(title, message);
                }

            }
        }

    }

    /**
     * Create and show a simple notification containing the received FCM message.
     *
     * @param title - FCM message title received.
     * @param message - FCM message body received.
     */
    public final void showNotification(String title, String message) {

        // The "notify_open" extra marks the launch as coming from a notification. CLEAR_TASK
        // together with NEW_TASK starts SplashActivity in a fresh task, replacing whatever stack
        // the app had.
        Intent intent = new Intent(this, SplashActivity.class);
        intent.putExtra("notify_open", "notify_open");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // FLAG_ONE_SHOT lets this PendingIntent fire only once. Request code 0 is also used by
        // NotificationTask.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent, PendingIntent.FLAG_ONE_SHOT);

        String channelId = getString(R.string.default_notification_channel_id);
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        androidx.core.app.NotificationCompat.Builder notificationBuilder =
                new androidx.core.app.NotificationCompat.Builder(this, channelId);

        // The launcher icon serves as the large icon. The small status-bar icon comes from the
        // separate ic_fcm_notification drawable.
        notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher));
        notificationBuilder.setSmallIcon(R.drawable.ic_fcm_notification);

        notificationBuilder.setContentTitle(title);
        notificationBuilder.setContentText((CharSequence) message);
        notificationBuilder.setTicker(title);

        // BigTextStyle lets a long message expand past the single collapsed line set by
        // setContentText.
        androidx.core.app.NotificationCompat.BigTextStyle bigText = new androidx.core.app.NotificationCompat.BigTextStyle();
        bigText.setBigContentTitle(title);
        bigText.bigText(message);
        notificationBuilder.setStyle(bigText);

        notificationBuilder.setAutoCancel(true);
        notificationBuilder.setSound(defaultSoundUri);
        notificationBuilder.setContentIntent(pendingIntent);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel whose ID already exists does not add a second one, so calling
            // this on every message is harmless. On API 26 and above, a notification whose channel
            // does not exist is not shown.
            NotificationChannel channel = new NotificationChannel(channelId,
                    "Channel human readable title",
                    NotificationManager.IMPORTANCE_DEFAULT);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
        }

        if (notificationManager != null) {
            // The fixed ID 100 means each new notification replaces the previous one instead of
            // stacking.
            notificationManager.notify(100 /* ID of notification */, notificationBuilder.build());
        }
    }

    /**
     * Only one case stays on the synchronous path: a Play Store link whose id is this app's
     * package and that has no image. For example, an appUrl ending in "?id=com.example.app" on an
     * app whose package is com.example.app, with an empty imgUrl, goes to showNotification. Any
     * other package, a missing id, or a non-Play URL goes to NotificationTask. Exceptions, for
     * example from a malformed URL, are logged and no notification is shown.
     */
    public void dispatchNotification (String title, String message, String appUrl, String imgUrl){
        try {
            if (appUrl != null && appUrl.contains("play.google.com")){
                Uri uri = Uri.parse(appUrl);
                // getQueryParameter returns null when the URL has no id parameter, which falls
                // into the else branch below.
                String id = uri.getQueryParameter("id");

                if (id != null && id.length() != 0){
                    // The comparison ignores case, so an id differing from the package name only
                    // in letter case still counts as this app.
                    if (id.equalsIgnoreCase(getApplicationContext().getPackageName())){
                        if (imgUrl != null && imgUrl.length() != 0){
                            new NotificationTask(getApplicationContext(), title, message, appUrl, imgUrl).execute();
                        }else
                            showNotification(title, message);
                    }else {
                        new NotificationTask(getApplicationContext(), title, message, appUrl, imgUrl).execute();
                    }
                }else {
                    new NotificationTask(getApplicationContext(), title, message, appUrl, imgUrl).execute();
                }

            }else {
                new NotificationTask(getApplicationContext(), title, message, appUrl, imgUrl).execute();
            }

        }catch (Exception e){
            Logger.logException(e);
        }
    }

    /**
     * The task is a non-static inner class so onPostExecute can call the service's getString and
     * getResources. It therefore holds a reference to the service until it finishes.
     */
    @SuppressLint("StaticFieldLeak")
    public class NotificationTask extends AsyncTask<String, Void, Void> {
        /**
         * The background step writes this field and onPostExecute reads it. AsyncTask runs them in
         * that order, so no extra synchronization is needed. It stays null when no image was
         * fetched.
         */
        public Bitmap image=null;
        public String title;
        public String message;
        public String appUrl;
        public String iconUrl;
        public Context context;

        public NotificationTask(Context ctx, String title, String message, String appUrl, String iconUrl) {
            context = ctx;
            this.title = title;
            this.message = message;
            this.appUrl = appUrl;
            this.iconUrl = iconUrl;
        }

        @Override
        public Void doInBackground(String... params) {

            try {
                // The download is attempted only with a non-empty URL and a network connection.
                // Otherwise image stays null and a text-only notification follows.
                if (this.iconUrl != null && this.iconUrl.length() != 0 && AppUtils.isNetworkAvailable(this.context)){
                    try {
                        // Only http and https URLs are fetched. Any other scheme is skipped
                        // silently and image stays null.
                        if (this.iconUrl.startsWith("https://") || this.iconUrl.startsWith("http://")){
                            java.net.URL url = new java.net.URL(this.iconUrl);

                            HttpURLConnection connection = (HttpURLConnection) url
                                    .openConnection();
                            connection.setDoInput(true);
                            connection.connect();
                            InputStream input = connection.getInputStream();
                            // decodeStream returns null for data that is not a decodable image. In
                            // that case the task also falls back to the text-only style.
                            image = BitmapFactory.decodeStream(input);
                            input.close();
                            connection.disconnect();
                        }
                    } catch (Exception e) {
                        // On a failed download the method returns early. onPostExecute still runs
                        // and builds the notification without a picture.
                        e.printStackTrace();
                        return null;
                    }
                }
            }catch (Exception e){
                Logger.logException(e);
            }

            return null;
        }

        @Override
        @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
        public void onPostExecute(Void param) {
            // onPostExecute runs on the main thread, so building and posting the notification
            // happens there, after doInBackground.
            super.onPostExecute(param);

            Intent intent = null;
            androidx.core.app.NotificationCompat.Builder notification = null;

            // If building fails here, notification stays null. The later steps then skip posting
            // anything.
            try {
                String channelId = getString(R.string.default_notification_channel_id);
                notification = new androidx.core.app.NotificationCompat.Builder(context, channelId);

                notification.setSmallIcon(R.drawable.ic_fcm_notification);

                notification.setContentTitle(title);
                notification.setContentText((CharSequence) message);
                notification.setTicker(title);

                notification.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher));

                androidx.core.app.NotificationCompat.BigTextStyle bigText = new androidx.core.app.NotificationCompat.BigTextStyle();
                bigText.setBigContentTitle(title);
                bigText.bigText(message);
                notification.setStyle(bigText);
            }catch (Exception e){
                Logger.logException(e);
            }

            // When an image was fetched, BigPictureStyle replaces the BigTextStyle set above,
            // because a builder keeps only one style. The message moves into the summary line
            // under the picture.
            if(image!=null){
                Logger.logDebug("MyFirebaseMsgService", "bitmap != null");
                try {
                    androidx.core.app.NotificationCompat.BigPictureStyle bigPicture = new androidx.core.app.NotificationCompat.BigPictureStyle();
                    bigPicture.bigPicture(image);
                    bigPicture.setSummaryText(message);

                    if (notification != null)
                        notification.setStyle(bigPicture);
                }catch (Exception e){
                    Logger.logException(e);
                }

            } else
                Logger.logDebug("MyFirebaseMsgService", "bitmap == null");

            try {
                // The target activity depends on the link. A link to this app goes to
                // SplashActivity when the icon is empty or an http(s) URL. Links to other apps,
                // Play links without an id, and non-Play URLs go to MyAlertDialogActivity.
                if (appUrl != null && appUrl.contains("play.google.com")){
                    Uri uri = Uri.parse(appUrl);
                    String id = uri.getQueryParameter("id");

                    if (id != null && id.length() != 0){
                        if (id.equalsIgnoreCase(getApplicationContext().getPackageName())){
                            if (iconUrl != null && iconUrl.length() != 0){
                                // With this app's id and a non-empty icon that is not http(s), no
                                // intent is assigned here. The null check below then falls back to
                                // SplashActivity.
                                if (iconUrl.startsWith("https://") || iconUrl.startsWith("http://")){
                                    intent = new Intent(context, SplashActivity.class);
                                }
                            }else
                                intent = new Intent(context, SplashActivity.class);
                        }else {
                            intent = new Intent(context, MyAlertDialogActivity.class);
                        }
                    }else {
                        intent = new Intent(context, MyAlertDialogActivity.class);
                    }

                }else {
                    intent = new Intent(context, MyAlertDialogActivity.class);
                }

            }catch (Exception e){
                // Logging is wrapped in its own try, and the method returns only if logging itself
                // throws.
                try {
                    Logger.logException(e);
                }catch (Exception ex){
                    Logger.logException(ex);
                    return;
                }
            }

            try {
                // Fallback target when no branch above assigned an intent, or when link parsing
                // threw.
                if (intent == null)
                    intent = new Intent(context, SplashActivity.class);

                intent.putExtra("notify_open", "notify_open");
                // The full payload is forwarded as extras, so the opened activity can read title,
                // message, app_url and icon_url.
                intent.putExtra("title", title);
                intent.putExtra("message", message);
                intent.putExtra("app_url", appUrl);
                intent.putExtra("icon_url", iconUrl);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                // The same request code 0 and ONE_SHOT flag are used as in showNotification.
                PendingIntent pendingIntent = PendingIntent.getActivity(context, 0 /* Request code */, intent, PendingIntent.FLAG_ONE_SHOT);

                if (notification != null){

                    notification.setContentIntent(pendingIntent);
                    notification.setAutoCancel(true);

                    NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

                    // Since android Oreo notification channel is needed.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        String channelId = getString(R.string.default_notification_channel_id);
                        NotificationChannel channel = new NotificationChannel(channelId,
                                "Channel human readable title",
                                NotificationManager.IMPORTANCE_DEFAULT);
                        if (manager != null) {
                            manager.createNotificationChannel(channel);
                        }
                    }

                    Notification notification_final = notification.build();
                    // Sound, vibration and auto-cancel are set on the built Notification, in
                    // addition to the builder. On API 26 and above, the channel's default
                    // importance governs instead of this priority.
                    notification_final.defaults |= Notification.DEFAULT_SOUND;
                    notification_final.defaults |= Notification.DEFAULT_VIBRATE;
                    notification_final.flags |= Notification.FLAG_AUTO_CANCEL;
                    notification_final.priority = Notification.PRIORITY_MAX;

                    if (manager != null)
                        manager.notify(100, notification_final);
                }
            } catch (Exception e) {
                Logger.logException(e);
            }
        }
    }

}
