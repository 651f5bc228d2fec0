/*
 * Builds and posts one notification that reopens MainActivity, then answers the channel result
 * with whether the post worked and the notification id. With a bitmap it uses a big-picture
 * layout. Without one it uses the app's large icon resource and expandable body text. A missing
 * notification service or any exception gives success false rather than a channel error.
 */
package app.bridge;

import channel.ResultCallback;

import kotlin.collections.MapsKt;

import kotlin.Pair;

import compat.ChannelBuilder;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import com.bradatia.bradatia_mobile.MainActivity;

public final class NotificationPoster implements Runnable {
    public final MainActivity activity;
    public final ResultCallback result;
    public final Bitmap image;
    public final String title;
    public final String body;
    public final int notificationId;

    public NotificationPoster(MainActivity mainActivity, int notificationId, String title, String body, Bitmap bitmap, ResultCallback resultCallback) {
        this.activity = mainActivity;
        this.notificationId = notificationId;
        this.title = title;
        this.body = body;
        this.image = bitmap;
        this.result = resultCallback;
    }

    @Override
    public final void run() {
        boolean posted;
        int id = this.notificationId;
        String title = this.title;
        String body = this.body;
        ResultCallback result = this.result;
        MainActivity mainActivity = this.activity;
        try {
            Object systemService = mainActivity.getSystemService("notification");
            NotificationManager notificationManager = systemService instanceof NotificationManager ? (NotificationManager) systemService : null;
            if (notificationManager != null) {
                // The intent targets MainActivity explicitly; with the flags below, tapping brings
                // back an existing instance instead of stacking a new one.
                Intent intent = new Intent(mainActivity, (Class<?>) MainActivity.class);
                // FLAG_ACTIVITY_CLEAR_TOP | FLAG_ACTIVITY_SINGLE_TOP
                intent.setFlags(603979776);
                // FLAG_IMMUTABLE | FLAG_UPDATE_CURRENT where available, else FLAG_UPDATE_CURRENT
                PendingIntent contentPendingIntent = PendingIntent.getActivity(mainActivity, id, intent, Build.VERSION.SDK_INT >= 23 ? 201326592 : 134217728);
                // From API 26 the builder comes from ChannelBuilder with the activity's broadcast
                // channel id; older versions use the plain builder with a priority instead.
                Notification.Builder builder = (Build.VERSION.SDK_INT >= 26 ? ChannelBuilder.create(mainActivity, mainActivity.broadcastChannelId) : new Notification.Builder(mainActivity).setPriority(1)).setSmallIcon(2131165307);
                Object picture = this.image;
                Notification.Builder contentIntent = builder.setContentTitle(title).setContentText(body).setAutoCancel(true).setContentIntent(contentPendingIntent);
                if (picture != null) {
                    contentIntent.setLargeIcon(this.image);
                    Notification.BigPictureStyle bigPictureStyle = new Notification.BigPictureStyle().bigPicture(this.image).setBigContentTitle(title).setSummaryText(body);
                    if (Build.VERSION.SDK_INT >= 23) {
                        // Clearing the big large icon hides the thumbnail while the notification
                        // is expanded, so the picture is not shown twice. This call is made only
                        // on API 23 and later.
                        bigPictureStyle.bigLargeIcon((Bitmap) null);
                    }
                    contentIntent.setStyle(bigPictureStyle);
                } else {
                    try {
                        // A missing or undecodable icon resource is ignored, and the notification
                        // is posted without a large icon.
                        Bitmap largeIcon = BitmapFactory.decodeResource(mainActivity.getResources(), 2131165278);
                        if (largeIcon != null) {
                            contentIntent.setLargeIcon(largeIcon);
                        }
                    } catch (Exception ignored) {
                    }
                    contentIntent.setStyle(new Notification.BigTextStyle().bigText(body));
                }
                contentIntent.setColor(-16744448);
                contentIntent.setVisibility(1);
                notificationManager.notify(id, contentIntent.build());
                posted = true;
            } else {
                posted = false;
            }
        } catch (Exception e2) {
            // The cause is discarded; the caller only learns success false and the id.
            posted = false;
        }
        result.success(MapsKt.mapOf(new Pair("success", Boolean.valueOf(posted)), new Pair("id", Integer.valueOf(this.notificationId))));
    }
}
