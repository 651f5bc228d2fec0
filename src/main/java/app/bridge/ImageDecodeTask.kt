/*
 * Builds a notification picture and then posts the notification on the activity's UI thread. It
 * tries the given bytes first and downloads from imageUrl only if those bytes are missing or fail
 * to decode. Any exception on either path leaves the picture null, so NotificationPoster still
 * runs, just without an image.
 */
package app.bridge

import channel.ResultCallback
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.bradatia.bradatia_mobile.MainActivity
import java.net.HttpURLConnection
import java.net.URL

class ImageDecodeTask(
    activity: MainActivity,
    imageBytes: ByteArray?,
    imageUrl: String,
    notificationId: Int,
    title: String?,
    body: String?,
    callback: ResultCallback?
) : Runnable {
    private val activity = activity
    private val imageBytes = imageBytes
    private val imageUrl = imageUrl
    private val notificationId = notificationId
    private val title = title
    private val body = body
    private val callback = callback

    override fun run() {
        var bitmap: Bitmap? = null
        try {
            // Priority 1: Direct bytes
            if (imageBytes != null && imageBytes.size > 0) {
                // decodeByteArray returns null for data it cannot decode, so a corrupt payload
                // still falls through to the URL path.
                bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size)
            }

            // Priority 2: Download from URL (fallback)
            if (bitmap == null && (imageUrl.startsWith("http://") || imageUrl.startsWith("https://"))) {
                val url = URL(imageUrl)
                val conn = url.openConnection() as HttpURLConnection
                try {
                    conn.setConnectTimeout(7000)
                    conn.setReadTimeout(7000)
                    conn.setDoInput(true)
                    conn.setRequestProperty("User-Agent", "SampleMobile/1.0")
                    conn.connect()

                    val responseCode = conn.getResponseCode()
                    // A non-2xx status leaves bitmap null and never reads the body.
                    if (responseCode < 200 || responseCode >= 300) {
                        // Failed HTTP response
                    } else {
                        // use closes the stream even when decoding throws.
                        bitmap = conn.getInputStream().use { BitmapFactory.decodeStream(it) }
                    }
                } finally {
                    // Runs on success, on an error status and on an exception, so the connection
                    // is released every time.
                    conn.disconnect()
                }
            }
        } catch (e: Exception) {
            // A malformed URL, a timeout after 7 seconds or a decode error all end up here.
            bitmap = null
        }

        // This runs whether or not a bitmap was produced, so the callback passed to
        // NotificationPoster is reached on every path.
        activity.runOnUiThread(NotificationPoster(activity, notificationId, title, body, bitmap, callback))
    }
}
