/*
 * Wraps the API 26+ calls for the broadcast notification channel: a channel named Broadcasts at
 * high importance, one method per setting to apply to that channel, and a Notification.Builder
 * tied to a channel id.
 */
package compat;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioAttributes;
import android.provider.Settings;

/**
 * API 26+ calls for the broadcast notification channel: the channel at high importance, its five
 * settings, and a Notification.Builder on it.
 */
public final class ChannelBuilder {
    public static void init() {
    }

    public static NotificationChannel create(String channelId) {
        return new NotificationChannel(channelId, "Broadcasts", NotificationManager.IMPORTANCE_HIGH);
    }

    /**
     * Uses the system default notification sound, tagged with notification usage so it is played
     * as a notification.
     */
    public static void setSound(NotificationChannel channel) {
        AudioAttributes attributes = new AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
            .build();
        channel.setSound(Settings.System.DEFAULT_NOTIFICATION_URI, attributes);
    }

    public static void setVibration(NotificationChannel channel) {
        channel.enableVibration(true);
    }

    public static void setLights(NotificationChannel channel) {
        channel.enableLights(true);
    }

    public static void setBadge(NotificationChannel channel) {
        channel.setShowBadge(true);
    }

    /**
     * Public visibility shows the whole notification on the lock screen.
     */
    public static void setLockscreen(NotificationChannel channel) {
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
    }

    /**
     * Overloads create by argument types: this one takes a Context and returns a notification
     * builder, not a channel.
     */
    public static Notification.Builder create(Context context, String channelId) {
        return new Notification.Builder(context, channelId);
    }
}
