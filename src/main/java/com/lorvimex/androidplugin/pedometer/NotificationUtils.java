/*
 * Creates the service's notification channel in the constructor, so building an instance is what
 * makes the channel exist before getAndroidChannelNotification is used. Its builder carries the
 * caller's title and body with a stock info icon on that channel.
 */
package com.lorvimex.androidplugin.pedometer;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;

/**
 * Builds the foreground notification of PedometerService on its own channel. API 26 and up only.
 */
public class NotificationUtils extends ContextWrapper {
    public static final String ANDROID_CHANNEL_ID = "com.lorvimex.androidplugin.pedometer";
    public static final String ANDROID_CHANNEL_NAME = "Pedometer";

    public NotificationUtils(Context base) {
        super(base);
        // Low importance makes the notification appear without sound. Creating a channel whose id
        // already exists does not add a second one, so each new instance is harmless.
        NotificationChannel channel = new NotificationChannel(ANDROID_CHANNEL_ID,
                ANDROID_CHANNEL_NAME, NotificationManager.IMPORTANCE_LOW);
        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE))
                .createNotificationChannel(channel);
    }

    /**
     * Returns the builder rather than a Notification so the caller can still adjust it before
     * build().
     */
    public Notification.Builder getAndroidChannelNotification(String title, String body) {
        return new Notification.Builder(getApplicationContext(), ANDROID_CHANNEL_ID)
                .setContentTitle(title)
                .setContentText(body)
                .setSmallIcon(android.R.drawable.ic_dialog_info);
    }
}
