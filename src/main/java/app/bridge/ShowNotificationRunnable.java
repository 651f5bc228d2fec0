/*
 * Shows a system notification that reopens MainActivity when tapped, then reports the outcome
 * through a MethodResult. run builds the tap intent and a Notification.Builder, using
 * NotificationHelper from API 26. It then adds a big-picture style when a bitmap is given, or a
 * big-text style otherwise, and notifies under notificationId. A missing NotificationManager or a
 * caught exception gives success false. The callback then receives success together with the id.
 */
package app.bridge;

import compat.NotificationHelper;

import kotlin.jvm.internal.Intrinsics;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;

import com.bradatia.bradatia_mobile.MainActivity;

import java.util.Map;

import channel.MethodResult;

import kotlin.Pair;

import kotlin.collections.MapsKt;

public final class ShowNotificationRunnable implements Runnable {

   public final MainActivity activity;
   /**
    * Serves as both the notification id and the PendingIntent request code. Each id gets its own
    * pending intent, and reusing an id replaces the earlier notification.
    */
   public final int notificationId;
   public final String title;
   public final String body;
   public final Bitmap bitmap;
   public final MethodResult callback;


   public ShowNotificationRunnable(MainActivity activity, int notificationId, String title, String body, Bitmap bitmap, MethodResult callback) {
      this.activity = activity;
      this.notificationId = notificationId;
      this.title = title;
      this.body = body;
      this.bitmap = bitmap;
      this.callback = callback;
   }

   @Override
   public final void run() {
      int notificationId = this.notificationId;
      String title = this.title;
      String body = this.body;
      int stable = MainActivity.$stable;
      MainActivity activity = this.activity;
      boolean shown;
      // Each failure sets shown and breaks out of this block, so the result map below is still
      // built and sent.
      done: {
         NotificationManager manager;
         int sdkInt;
         Notification.Builder builder;
         try {
            Object systemService = activity.getSystemService("notification");
            // A null or unexpected service object counts as not shown instead of failing on a
            // cast.
            if(systemService instanceof NotificationManager) {
               manager = (NotificationManager)systemService;
            } else {
               manager = null;
            }

            if(manager == null) {
               shown = false;
               break done;
            }

            Intent intent = new Intent(activity, MainActivity.class);
            // FLAG_ACTIVITY_CLEAR_TOP | FLAG_ACTIVITY_SINGLE_TOP
            intent.setFlags(603979776);
            sdkInt = Build.VERSION.SDK_INT;
            // FLAG_IMMUTABLE | FLAG_UPDATE_CURRENT, or FLAG_UPDATE_CURRENT before API 23
            PendingIntent pendingIntent = PendingIntent.getActivity(activity, notificationId, intent, sdkInt >= 23 ? 201326592 : 134217728);
            // Notification channels exist from API 26, so the builder is tied to the activity's
            // channel id there. Older versions use the plain builder with a priority instead.
            if(sdkInt >= 26) {
               builder = NotificationHelper.createBuilder(activity, activity.broadcastChannelId);
            } else {
               builder = new Notification.Builder(activity).setPriority(1);
            }

            builder.setSmallIcon(2131492865).setContentTitle(title).setContentText(body).setAutoCancel(true).setContentIntent(pendingIntent);
         } catch (Exception e) {
            shown = false;
            break done;
         }

         Bitmap bitmap = this.bitmap;
         try {
            if(bitmap != null) {
               builder.setLargeIcon(bitmap);
               Notification.BigPictureStyle style = new Notification.BigPictureStyle().bigPicture(bitmap).setBigContentTitle(title).setSummaryText(body);
               Intrinsics.checkNotNullExpressionValue(style, "setSummaryText(...)");
               if(sdkInt >= 23) {
                  // Clearing the big large icon keeps the expanded view from repeating the picture
                  // as its large icon.
                  style.bigLargeIcon((Bitmap)null);
               }

               builder.setStyle(style);
            } else {
               builder.setStyle(new Notification.BigTextStyle().bigText(body));
            }

            builder.setColor(-16744448);
            builder.setVisibility(1);
            manager.notify(notificationId, builder.build());
            shown = true;
         } catch (Exception e) {
            shown = false;
         }
      }

      // Both build stages share this outcome, and the id is echoed back so the caller can match
      // the reply.
      Boolean success = shown;
      Pair successPair = new Pair("success", success);
      Integer id = notificationId;
      Map result = MapsKt.mapOf(successPair, new Pair("id", id));
      this.callback.success(result);
   }
}
