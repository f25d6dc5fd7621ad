// Stand-in for Firebase Cloud Messaging, which is not served here: a received message.
package com.google.firebase.messaging;

import java.util.HashMap;
import java.util.Map;

/** A push message: its sender, data payload and optional notification. */
public class RemoteMessage {

    private final Map<String, String> data;
    private final String from;
    private final Notification notification;

    public RemoteMessage(Map<String, String> data, String from) {
        this(data, from, null);
    }

    /** notificationBody null gives a message without a notification part. */
    public RemoteMessage(Map<String, String> data, String from, String notificationBody) {
        this.data = data == null ? new HashMap<>() : new HashMap<>(data);
        this.from = from;
        this.notification = notificationBody == null ? null : new Notification(notificationBody);
    }

    public Map<String, String> getData() {
        return data;
    }

    public String getFrom() {
        return from;
    }

    public Notification getNotification() {
        return notification;
    }

    public static class Notification {
        private final String body;

        Notification(String body) {
            this.body = body;
        }

        public String getBody() {
            return body;
        }
    }
}
