/*
 * Runs one of several small jobs, chosen by kind in run(), with target and payload cast to
 * whatever that branch expects; a mismatched pair throws ClassCastException. Two branches talk to
 * the backend using install id, auth token and app version read from the same push preferences
 * file: kind 5 polls the notification feed from a job service and shows at most one notification,
 * and kind 6 uploads an FCM token. Most other branches pass a result, exception or value on to a
 * completer, callback or receiver. Kind 5 must finish its job on every path, and its finally block
 * does this.
 */
package app.background.tasks

import android.app.job.JobParameters
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Typeface
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.StrictMode
import android.print.PrintJobInfo
import com.bradatia.bradatia_mobile.BradatiaBackgroundSyncJobService
import com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoSchedulerService
import com.google.firebase.messaging.FirebaseMessaging
import io.flutter.plugin.common.MethodChannel
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.util.Random
import java.util.concurrent.Callable
import n1.r_2
import org.json.JSONObject
import app.bridge.PushNotifications
import tasks.TaskCompletionSource

/**
 * The meaning of target and payload depends entirely on kind, so a caller must pass exactly the
 * pair that the chosen branch casts. Any kind outside 0..13 falls through to the else branch.
 */
public class TaskRunner(
    val kind: Int,
    val target: Any?,
    val payload: Any?,
) : Runnable {
    /**
     * Builds the kind 6 token upload. The token goes into target and the context into payload,
     * which is the order branch 6 reads them.
     */
    public constructor(context: Context, fcmToken: String) : this(
        kind = 6,
        target = fcmToken,
        payload = context,
    )

    public override fun run() {
        when (kind) {
            0 -> {
                // Post the context task after 5 s plus a random extra delay below 1 s
                val handler = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    // Handler.createAsync needs API 28 and posts asynchronous messages that sync
                    // barriers on the main looper do not hold back. Older releases get an ordinary
                    // main-thread handler.
                    Handler.createAsync(Looper.getMainLooper())
                } else {
                    Handler(Looper.getMainLooper())
                }
                // nextInt(1000) yields 0..999, so the total delay falls between 5000 and 5999 ms;
                // a draw of 417 gives 5417 ms.
                val randomDelay = Random().nextInt(maxOf(1000, 1))
                handler.postDelayed(ContextTaskRunner(payload as Context, 0), 5000L + randomDelay)
            }

            1 -> {
                val optionalProvider = target as V0.o_2
                val delegate = payload as g1.a_2
                // Throws IllegalStateException unless b still holds the shared marker d. The check
                // runs before the lock is taken.
                check(optionalProvider.b === V0.o_2.d) { "provide() can be called only once." }
                synchronized(optionalProvider) {
                    // Clearing a and setting b inside one synchronized block means code locking on
                    // the same provider sees both changes together.
                    optionalProvider.a = null
                    optionalProvider.b = delegate
                }
            }

            2 -> addResult()
            3 -> {
                val factory = target as W0.a_2
                // setThreadPriority and setThreadPolicy change the current thread, so the wrapped
                // Runnable runs under the factory's priority c and, when one is set, its policy d.
                android.os.Process.setThreadPriority(factory.c)
                val policy = factory.d
                if (policy != null) {
                    StrictMode.setThreadPolicy(policy)
                }
                (payload as Runnable).run()
            }

            4 -> {
                val callable = target as Callable<*>
                val completer = payload as A0.m_2
                try {
                    val result = callable.call()
                    val future = completer.f as W0.i_2
                    // A null result is stored as the future's null marker
                    val value = result ?: o.h_2.k
                    // The value goes to j.g with null as the expected current value, and c runs
                    // only when that call returns true.
                    if (o.h_2.j.g(future, null, value)) {
                        o.h_2.c(future)
                    }
                } catch (ex: Exception) {
                    // Only Exception subclasses reach the completer; an Error thrown by call()
                    // escapes run().
                    completer.A(ex)
                }
            }

            5 -> {
                val service = target as BradatiaBackgroundSyncJobService
                val params = payload as JobParameters
                try {
                    val context = service.applicationContext
                    val prefs = context.getSharedPreferences("bradatia_push_prefs", Context.MODE_PRIVATE)
                    // The default is true, so a missing key counts as push enabled.
                    if (!prefs.getBoolean("pushEnabled", true)) {
                        // The finally block below finishes the job once more
                        service.jobFinished(params, false)
                        return
                    }

                    // Missing keys become empty strings, and an empty install id or token leaves
                    // out its header below.
                    val installId = prefs.getString("installId", "") ?: ""
                    val authToken = prefs.getString("authToken", "") ?: ""
                    val appVersion = prefs.getString("appVersion", "1.1.5+13") ?: "1.1.5+13"

                    // Poll backend notifications feed
                    val url = URL("https://www.sample-app.example/api/notifications/feed/")
                    val conn = url.openConnection() as HttpURLConnection
                    conn.requestMethod = "GET"
                    // A connect or read timeout throws, which the catch swallows, and finally
                    // still finishes the job.
                    conn.connectTimeout = 9000
                    conn.readTimeout = 9000
                    conn.setRequestProperty("Accept", "application/json")
                    conn.setRequestProperty("User-Agent", "SampleMobile/${appVersion} (Android; BgSync)")
                    conn.setRequestProperty("X-Sample-App-Version", appVersion)
                    if (installId.isNotEmpty()) {
                        conn.setRequestProperty("X-Sample-Install-Id", installId)
                    }
                    if (authToken.isNotEmpty()) {
                        conn.setRequestProperty("Authorization", "Token $authToken")
                    }

                    val code = conn.responseCode
                    // A non-2xx status ends the run early, and the finally block still calls
                    // jobFinished.
                    if (code !in 200..299) {
                        conn.disconnect()
                        return
                    }

                    // use closes the reader even if readText throws.
                    val body = conn.inputStream.bufferedReader().use { it.readText() }
                    conn.disconnect()

                    // A malformed body throws JSONException, which the catch below swallows.
                    val payloadObj = JSONObject(body)
                    // A missing or non-array notifications key ends the run without seeding or
                    // notifying.
                    val notifications = payloadObj.optJSONArray("notifications") ?: return
                    if (notifications.length() <= 0) return

                    // First run: mark every current item as seen without notifying
                    val seeded = prefs.getBoolean("bgSyncSeeded", false)
                    if (!seeded) {
                        for (i in 0 until notifications.length()) {
                            val item = notifications.optJSONObject(i) ?: continue
                            val idStr = item.optString("id", "").trim()
                            if (idStr.isNotEmpty()) {
                                PushNotifications.markIdSeen(context, idStr)
                            }
                        }
                        // The flag is written only after the loop, so an exception during seeding
                        // leaves it false and the next run seeds again instead of notifying about
                        // old items.
                        prefs.edit().putBoolean("bgSyncSeeded", true).apply()
                        return
                    }

                    // Show the first new unread item among the first five
                    val scanLimit = minOf(notifications.length(), 5)
                    for (i in 0 until scanLimit) {
                        val item = notifications.optJSONObject(i) ?: continue
                        val uniqueId = item.optString("id", "").trim()
                        val title = item.optString("title", "SAMPLE Official Update").trim()
                        val messageText = item.optString("body", "").trim()
                        val isRead = item.optBoolean("is_read", false)
                        val imageUrl = item.optString("image_url", "").trim()
                        val broadcastIdValue = item.optInt("broadcast_id", 0)

                        // Items with no id, no body text or an is_read flag are skipped and stay
                        // unmarked.
                        if (uniqueId.isEmpty() || messageText.isEmpty() || isRead) continue
                        if (PushNotifications.hasSeenId(context, uniqueId)) continue

                        // The id is marked before the image download and display, so if either
                        // throws, the next run skips this item rather than retrying it.
                        PushNotifications.markIdSeen(context, uniqueId)

                        var bm: Bitmap? = null
                        if (imageUrl.isNotEmpty()) {
                            bm = PushNotifications.downloadBitmap(imageUrl)
                        }

                        // A positive broadcast_id wins, and otherwise the id's hashCode is used;
                        // masking with 0x7fffffff clears the sign bit so the value is never
                        // negative.
                        val calcId = (if (broadcastIdValue > 0) broadcastIdValue else uniqueId.hashCode()) and 0x7fffffff
                        // Keeps the id in 1..99999. broadcast_id 250123 gives 50123, while 300000
                        // gives remainder 0 and becomes 7772.
                        val notifId = if (calcId % 100000 == 0) 7772 else calcId % 100000

                        PushNotifications.showNotification(context, notifId, title, messageText, bm)
                        // Stops after the first shown item, so each run shows at most one
                        // notification.
                        break
                    }
                } catch (e: Exception) {
                    // Errors are ignored; the job is still finished below
                } finally {
                    // Runs on every path, including the early returns, and false asks the
                    // scheduler not to reschedule.
                    service.jobFinished(params, false)
                }
            }

            6 -> {
                val ctx = payload as Context
                val token = target as String
                try {
                    val prefs = ctx.getSharedPreferences("bradatia_push_prefs", Context.MODE_PRIVATE)
                    val username = prefs.getString("username", "") ?: ""
                    val authToken = prefs.getString("authToken", "") ?: ""
                    val installId = prefs.getString("installId", "") ?: ""
                    val appVersion = prefs.getString("appVersion", "1.1.5+13") ?: "1.1.5+13"

                    // Every field is sent even when empty, so the server always gets the same
                    // keys.
                    val body = JSONObject()
                    body.put("fcm_token", token)
                    body.put("install_id", installId)
                    body.put("username", username)
                    body.put("app_version", appVersion)
                    body.put("platform", "android")

                    val url = URL("https://www.sample-app.example/api/notifications/register-device/")
                    val conn = url.openConnection() as HttpURLConnection
                    conn.requestMethod = "POST"
                    conn.connectTimeout = 8000
                    conn.readTimeout = 8000
                    // Without doOutput, getting outputStream for the request body would fail.
                    conn.doOutput = true
                    conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8")
                    conn.setRequestProperty("User-Agent", "SampleMobile/${appVersion} (Android)")
                    conn.setRequestProperty("X-Sample-App-Version", appVersion)
                    if (installId.isNotEmpty()) {
                        conn.setRequestProperty("X-Sample-Install-Id", installId)
                    }
                    if (authToken.isNotEmpty()) {
                        conn.setRequestProperty("Authorization", "Token $authToken")
                    }

                    // use closes the writer and the connection's output stream even if write
                    // throws.
                    OutputStreamWriter(conn.outputStream, Charsets.UTF_8).use { writer ->
                        writer.write(body.toString())
                        writer.flush()
                    }

                    // Reading responseCode sends the request and waits for the status.
                    val code = conn.responseCode
                    conn.disconnect()

                    // Only a 2xx status records the sync time in epoch milliseconds; a failure
                    // leaves the earlier timestamp in place.
                    if (code in 200..299) {
                        prefs.edit().putLong("lastTokenSyncTs", System.currentTimeMillis()).apply()
                    }
                } catch (e: Exception) {
                    // Fails silently
                }
            }

            7 -> {
                val result = target as MethodChannel.Result
                val error = payload as Exception
                // The failure is reported through success() with a map whose success flag is
                // false, so the Dart caller gets a normal result rather than a platform error;
                // when localizedMessage is null a fixed message is used.
                result.success(
                    mapOf(
                        "success" to false,
                        "error" to (error.localizedMessage ?: "Error reading image"),
                    ),
                )
            }

            8 -> {
                val printTask = target as k2.h_2
                val printJob = printTask.c
                // A missing job is handled as failed, the same as the "Unable to print" branch.
                val state = if (printJob == null) PrintJobInfo.STATE_FAILED else printJob.info.state
                val taskCompleted = payload as BooleanArray
                val callback = printTask.b
                // Only the three terminal states call the callback. Other states such as queued,
                // started or blocked make no call and leave taskCompleted[0] unchanged.
                when (state) {
                    PrintJobInfo.STATE_COMPLETED -> {
                        callback.t(printTask, true, null)
                        // Each terminal branch writes false into the caller's one-element array,
                        // which the caller can read after this runs.
                        taskCompleted[0] = false
                    }
                    PrintJobInfo.STATE_FAILED -> {
                        callback.t(printTask, false, "Unable to print")
                        taskCompleted[0] = false
                    }
                    PrintJobInfo.STATE_CANCELED -> {
                        callback.t(printTask, false, null)
                        taskCompleted[0] = false
                    }
                }
            }

            9 -> {
                val printTask = target as k2.h_2
                val printJob = printTask.c
                // completed is true only when a job exists and reports isCompleted; the exception
                // message may be null.
                val completed = printJob != null && printJob.isCompleted
                val e = payload as Exception
                printTask.b.t(printTask, completed, e.message)
            }

            10 -> {
                val receiver = target as n1.l_2
                val intent = payload as Intent
                receiver.a(intent)
            }

            11 -> {
                val completer = payload as TaskCompletionSource
                val messaging = target as FirebaseMessaging
                try {
                    // Whatever blockingGetToken() throws is passed to the completer instead of
                    // escaping run().
                    completer.setResult(messaging.blockingGetToken())
                } catch (e: Exception) {
                    completer.task.setException(e)
                }
            }

            12 -> {
                val completer = payload as TaskCompletionSource
                val source = target as r_2
                try {
                    // Follows the same pattern as kind 11: the value from source.a() or whatever
                    // Exception it throws is handed to the completer.
                    completer.setResult(source.a())
                } catch (e: Exception) {
                    completer.task.setException(e)
                }
            }

            13 -> {
                val callback = target as B1.h_2
                val it = payload as Typeface
                callback.b(it)
            }

            else -> {
                val service = target as JobInfoSchedulerService
                val params = payload as JobParameters
                // false tells the scheduler not to reschedule this job.
                service.jobFinished(params, false)
            }
        }
    }

    /**
     * Under the pool's lock, async is queued in a while b is null; once b exists, its value from
     * get() is added to b directly. get() runs while the lock is held, so it blocks other code
     * synchronized on the pool until it returns.
     */
    private fun addResult() {
        val pool = target as V0.n_2
        val async = payload as g1.a_2
        synchronized(pool) {
            if (pool.b == null) {
                pool.a.add(async)
            } else {
                pool.b.add(async.get())
            }
        }
    }
}
