/*
 * Holds the app's push-notification plumbing in one singleton. It creates the channel, syncs
 * Firebase topics from stored preferences, tracks already-seen message IDs, uploads tokens,
 * downloads images, schedules a periodic background job and posts the notification. The
 * preferences file "bradatia_push_prefs" is state shared by syncTopicPreferences, hasSeenId and
 * markIdSeen. showNotification calls createChannels itself, so on Android O and later the channel
 * exists before the builder names it. Most methods catch Exception and return quietly or with
 * null, so callers never see a failure.
 */
package app.bridge

import compat.ChannelBuilder
import compat.JobInfoHelper
import callbacks.ContextRunnable
import messaging.TopicSubscriber
import tasks.ImmediateExecutor
import tasks.ListenerNode
import tasks.Task
import tasks.TaskCompletionSource
import app.background.tasks.TaskRunner
import com.bradatia.bradatia_mobile.BradatiaBackgroundSyncJobService
import com.bradatia.bradatia_mobile.MainActivity
import com.bradatia.bradatia_mobile.R
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging

import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build

import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

object PushNotifications {
    /**
     * A cached pool creates threads on demand and reuses idle ones; registerToken queues its
     * uploads here.
     */
    @JvmField
    val executor: ExecutorService = Executors.newCachedThreadPool()

    @SuppressLint("NewApi")
    fun createChannels(context: Context) {
        try {
            // Channels exist only from Android O onward. The ID here must match the one
            // showNotification passes at the builder step.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
                if (nm != null) {
                    ChannelBuilder.init()
                    val ch = ChannelBuilder.create("bradatia_broadcast_channel")
                    ChannelBuilder.setSound(ch)
                    ChannelBuilder.setVibration(ch)
                    ChannelBuilder.setLights(ch)
                    ChannelBuilder.setBadge(ch)
                    ChannelBuilder.setLockscreen(ch)
                    nm.createNotificationChannel(ch)
                }
            }
        } catch (e: Exception) {}
    }

    fun subscribeTopics(context: Context) {
        try {
            // Topic state is synced from preferences before the token work is queued.
            syncTopicPreferences(context)

            // getInstance is called while holding a lock on the FirebaseMessaging class object;
            // syncTopicPreferences does the same.
            val firebaseMessaging = synchronized(FirebaseMessaging::class.java) {
                FirebaseMessaging.getInstance(FirebaseApp.getInstance())
            }
            // Runs the task on the messaging executor and listens for its completion
            val completion = TaskCompletionSource()
            // TaskRunner kind 11 runs on Firebase messaging's own executor and receives the
            // completion source whose task gets the listener below.
            firebaseMessaging.executor.execute(TaskRunner(11, firebaseMessaging, completion))
            val tokenTask = completion.task
            // The ContextRunnable kind 2 listener is added before notifyListeners is called on the
            // same task.
            tokenTask.listeners.add(ListenerNode(ImmediateExecutor.INSTANCE, ContextRunnable(2, context)))
            tokenTask.notifyListeners()
        } catch (e: Exception) {}
    }

    @JvmStatic
    fun syncTopicPreferences(context: Context) {
        try {
            val prefs = context.applicationContext.getSharedPreferences("bradatia_push_prefs", Context.MODE_PRIVATE)
            // Each flag defaults to true, so with no stored values both topics take their first
            // branch.
            val isPushEnabled = prefs.getBoolean("pushEnabled", true)
            val isAllUsersEnabled = prefs.getBoolean("topic_all_users", true)
            val isPriceAlertsEnabled = prefs.getBoolean("topic_price_alerts", true)

            val firebaseMessaging = synchronized(FirebaseMessaging::class.java) {
                FirebaseMessaging.getInstance(FirebaseApp.getInstance())
            }
            // The subscriber's second argument is 0 only when push and the topic are both on. With
            // pushEnabled false and topic_all_users true, it is 1.
            if (isPushEnabled && isAllUsersEnabled) {
                val subscriber = TopicSubscriber("bradatia_all_users", 0)
                val topicsTask = firebaseMessaging.topicsTask
                // Each topic gets its own ListenerNode with a fresh Task, added to Firebase's
                // topicsTask and dispatched right away.
                topicsTask.listeners.add(ListenerNode(ImmediateExecutor.INSTANCE, subscriber, Task()))
                topicsTask.notifyListeners()
            } else {
                val subscriber = TopicSubscriber("bradatia_all_users", 1)
                val topicsTask = firebaseMessaging.topicsTask
                topicsTask.listeners.add(ListenerNode(ImmediateExecutor.INSTANCE, subscriber, Task()))
                topicsTask.notifyListeners()
            }

            if (isPushEnabled && isPriceAlertsEnabled) {
                val subscriber = TopicSubscriber("bradatia_price_alerts", 0)
                val topicsTask = firebaseMessaging.topicsTask
                topicsTask.listeners.add(ListenerNode(ImmediateExecutor.INSTANCE, subscriber, Task()))
                topicsTask.notifyListeners()
            } else {
                val subscriber = TopicSubscriber("bradatia_price_alerts", 1)
                val topicsTask = firebaseMessaging.topicsTask
                topicsTask.listeners.add(ListenerNode(ImmediateExecutor.INSTANCE, subscriber, Task()))
                topicsTask.notifyListeners()
            }
        } catch (e: Exception) {}
    }

    @JvmStatic
    fun hasSeenId(context: Context, idKey: String): Boolean {
        // A blank key is never reported as seen, and markIdSeen never stores one, so messages
        // without an ID are not deduplicated.
        if (idKey.isBlank()) return false
        return try {
            val prefs = context.applicationContext.getSharedPreferences("bradatia_push_prefs", Context.MODE_PRIVATE)
            val seenIds = prefs.getStringSet("seen_native_ids", emptySet()) ?: emptySet()
            seenIds.contains(idKey)
        } catch (e: Exception) {
            false
        }
    }

    @JvmStatic
    fun markIdSeen(context: Context, idKey: String) {
        if (idKey.isBlank()) return
        try {
            val prefs = context.applicationContext.getSharedPreferences("bradatia_push_prefs", Context.MODE_PRIVATE)
            // Android forbids changing the set that getStringSet returns, so it is copied into a
            // new HashSet before the add.
            val seenIds = HashSet(prefs.getStringSet("seen_native_ids", emptySet()) ?: emptySet())
            seenIds.add(idKey)

            // Once adding pushes the count above 150, the set is cut to the last 120 entries in
            // its iteration order. For example, 151 IDs become 120.
            val finalSet = if (seenIds.size > 150) {
                seenIds.toList().takeLast(120).toSet()
            } else {
                seenIds
            }
            
            // apply writes in the background. lastBroadcastHash always holds the most recently
            // marked key.
            prefs.edit()
                .putStringSet("seen_native_ids", finalSet)
                .putString("lastBroadcastHash", idKey)
                .apply()
        } catch (e: Exception) {}
    }

    /**
     * Queues the TaskRunner kind 6 post that registers token with the backend. Only tokens of 20
     * or more characters that lack the "fcm_bradatia_" prefix are queued. The application context
     * keeps the pool from holding an activity.
     */
    @JvmStatic
    fun registerToken(context: Context, token: String) {
        // A 19-character token, or any token with that prefix, is silently dropped.
        if (token.length >= 20 && !token.startsWith("fcm_bradatia_")) {
            executor.execute(TaskRunner(context.applicationContext, token))
        }
    }

    @JvmStatic
    fun downloadBitmap(imageUrl: String): Bitmap? {
        // Blocks the caller for up to 7 seconds to connect plus 7 seconds to read. On the main
        // thread Android throws NetworkOnMainThreadException, which the catch turns into null.
        return try {
            if (imageUrl.startsWith("http://") || imageUrl.startsWith("https://")) {
                val url = URL(imageUrl)
                val conn = url.openConnection() as HttpURLConnection
                try {
                    conn.connectTimeout = 7000
                    conn.readTimeout = 7000
                    conn.doInput = true
                    conn.setRequestProperty("User-Agent", "SampleMobile/1.1.5")
                    conn.connect()

                    val responseCode = conn.responseCode
                    // Only 2xx bodies are decoded, and decodeStream returns null for data that is
                    // not an image.
                    if (responseCode in 200..299) {
                        // use closes the stream even when decoding throws.
                        conn.inputStream.use { BitmapFactory.decodeStream(it) }
                    } else {
                        null
                    }
                } finally {
                    conn.disconnect()
                }
            } else {
                null
            }
        } catch (e: Exception) {
            null
        }
    }

    fun scheduleSync(context: Context) {
        try {
            val sdkVersion = Build.VERSION.SDK_INT
            val appContext = context.applicationContext
            // Without a JobScheduler the method returns and nothing is scheduled.
            val jobScheduler = appContext.getSystemService(Context.JOB_SCHEDULER_SERVICE) as? JobScheduler ?: return
            val componentName = ComponentName(appContext, BradatiaBackgroundSyncJobService::class.java)
            
            // The fixed job ID 42019 means each call replaces the earlier job with that ID rather
            // than adding another one. setPersisted requires the boot-completed permission, and
            // the catch absorbs the exception if it is missing.
            val updateBuilder = JobInfo.Builder(42019, componentName)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPersisted(true)
            
            // Android N and later delegate the period to JobInfoHelper. Older versions use 15 × 60
            // × 1000 = 900000 ms.
            if (sdkVersion >= Build.VERSION_CODES.N) {
                JobInfoHelper.setPeriodicSchedule(updateBuilder)
            } else {
                updateBuilder.setPeriodic(15L * 60L * 1000L)
            }
            jobScheduler.schedule(updateBuilder.build())
        } catch (e: Exception) {
        }
    }

    @SuppressLint("NewApi")
    @JvmStatic
    fun showNotification(context: Context, notificationId: Int, title: String, body: String, bitmap: Bitmap?) {
        try {
            createChannels(context)
            val appContext = context.applicationContext
            val notificationManager = appContext.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager ?: return

            val activityIntent = Intent(appContext, MainActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
                putExtra("from_push_notification", true)
            }
            // notificationId doubles as the request code, so each ID gets its own PendingIntent.
            // FLAG_UPDATE_CURRENT refreshes the extras on an existing match, and FLAG_IMMUTABLE is
            // added from M onward.
            val pendingIntent = PendingIntent.getActivity(
                appContext, notificationId, activityIntent,
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE else PendingIntent.FLAG_UPDATE_CURRENT
            )

            // From O the builder comes from ChannelBuilder bound to the channel ID. Before O there
            // are no channels, so priority is set on the builder instead.
            val notifBuilder: Notification.Builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ChannelBuilder.create(appContext, "bradatia_broadcast_channel")
            } else {
                Notification.Builder(appContext)
                    .setPriority(Notification.PRIORITY_HIGH)
            }

            notifBuilder
                .setSmallIcon(R.drawable.ic_push_notification)
                .setContentTitle(if (title.isBlank()) "SAMPLE Official Update" else title)
                .setContentText(body)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)

            if (bitmap != null) {
                notifBuilder.setLargeIcon(bitmap)
                val bigPicStyle = Notification.BigPictureStyle()
                    .bigPicture(bitmap)
                    .setBigContentTitle(if (title.isBlank()) "SAMPLE Official Update" else title)
                    .setSummaryText(body)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // From M, bigLargeIcon also has an Icon overload, so the cast picks the Bitmap
                    // one. Null hides the large icon while the picture is expanded.
                    bigPicStyle.bigLargeIcon(null as Bitmap?)
                }
                notifBuilder.setStyle(bigPicStyle)
            } else {
                try {
                    // Without a downloaded image, a bundled drawable is used as the large icon.
                    // Failure to decode it only skips the icon.
                    val defaultLargeIcon = BitmapFactory.decodeResource(appContext.resources, R.drawable.ic_notification_small)
                    if (defaultLargeIcon != null) {
                        notifBuilder.setLargeIcon(defaultLargeIcon)
                    }
                } catch (e: Exception) {}
                val bigTextStyle = Notification.BigTextStyle().bigText(body)
                notifBuilder.setStyle(bigTextStyle)
            }

            // The hex literal is a Long because it exceeds Int.MAX_VALUE, so toInt keeps its bits
            // as the ARGB color.
            notifBuilder.setColor(0xFF008000.toInt())
            notifBuilder.setVisibility(Notification.VISIBILITY_PUBLIC)

            // Posting with a notificationId already on screen replaces that notification instead
            // of adding a second one.
            notificationManager.notify(notificationId, notifBuilder.build())
        } catch (e: Exception) {
        }
    }
}
