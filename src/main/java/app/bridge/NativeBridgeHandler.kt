/*
 * Routes Flutter method-channel calls to native Android work, with the command set fixed by the
 * mode chosen at construction: mode 0 handles push-notification setup, settings and image picking,
 * mode 1 handles the pending deep link, the biometric credential cache, fingerprint login, the
 * email app and screen security, and any other mode handles app version lookup and update
 * downloads. Each branch reads and writes a SharedPreferences file obtained from the activity's
 * application context. Most failures come back to Dart as a success map with "success" false
 * instead of a channel error. Image decoding, gallery picking and fingerprint prompts hand the
 * result object to asynchronous helpers that reply later, rather than replying inline.
 */
package app.bridge

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.hardware.biometrics.BiometricPrompt
import android.hardware.fingerprint.FingerprintManager
import android.net.Uri
import android.os.CancellationSignal
import android.os.Environment
import android.provider.Settings
import com.bradatia.bradatia_mobile.MainActivity
import compat.BiometricPromptBuilder
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean

/**
 * mode never changes for an instance, so each channel that needs a different command set must
 * register its own handler; any mode other than 0 or 1 gets the version and update commands.
 */
class NativeBridgeHandler(private val activity: MainActivity, private val mode: Int) : MethodChannel.MethodCallHandler {
    /**
     * Needed for the generic argument casts such as call.argument<List<String>>, which cannot be
     * checked at runtime.
     */
    @Suppress("UNCHECKED_CAST")
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // Mode picks the command table first; only then is call.method matched, so the same method
        // name can mean different things on different channels.
        when (mode) {
            0 -> {
                // Opened on every call under the name the activity supplies, so all mode 0
                // commands except syncPushIdentity share this one file.
                val prefs = activity.applicationContext.getSharedPreferences(activity.pushPrefsName, Context.MODE_PRIVATE)
                when (call.method) {
                    "initPushEngine" -> {
                        // Channels and topic subscriptions are set up before the token lookup, so
                        // they exist even when only a placeholder token can be returned.
                        activity.createNotificationChannels()
                        PushNotifications.createChannels(activity)
                        PushNotifications.subscribeTopics(activity)
                        PushNotifications.scheduleSync(activity)
                        // Lookup order is the stored fcmToken first, then a previously generated
                        // devicePushToken.
                        var token = prefs.getString("fcmToken", "") ?: ""
                        if (token.length == 0) token = prefs.getString("devicePushToken", "") ?: ""
                        // When neither token exists, a placeholder is built from an install id and
                        // saved as devicePushToken, so later calls return the same value instead
                        // of generating a new one.
                        if (token.length == 0) {
                            var installId: String
                            try {
                                val androidId = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID)
                                installId = androidId ?: UUID.randomUUID().toString()
                            } catch (ignored: Exception) {
                                installId = UUID.randomUUID().toString()
                            }
                            // Keeps at most 12 characters: an id "0123456789abcdef" gives suffix
                            // "0123456789ab", while an 8-character id is kept whole because of
                            // Math.min.
                            val suffix = installId.substring(0, Math.min(12, installId.length))
                            token = "fcm_acme_$suffix"
                            prefs.edit().putString("devicePushToken", token).apply()
                        }
                        // All three switches default to true when they have never been saved, so a
                        // fresh install reports push fully enabled.
                        val pushEnabled = prefs.getBoolean("pushEnabled", true)
                        val topicAllUsers = prefs.getBoolean("topic_all_users", true)
                        val topicPriceAlerts = prefs.getBoolean("topic_price_alerts", true)
                        val lastBroadcastHash = prefs.getString("lastBroadcastHash", "") ?: ""
                        result.success(mapOf("success" to true, "devicePushToken" to token, "pushEnabled" to pushEnabled, "topicAllUsers" to topicAllUsers, "topicPriceAlerts" to topicPriceAlerts, "lastBroadcastHash" to lastBroadcastHash))
                    }
                    "savePushSettings" -> {
                        // A missing argument is stored as true rather than left unchanged, so a
                        // call that omits a key re-enables that setting.
                        val enabled = call.argument<Boolean>("pushEnabled")
                        val allUsers = call.argument<Boolean>("topicAllUsers")
                        val priceAlerts = call.argument<Boolean>("topicPriceAlerts")
                        val pushEnabledValue = enabled ?: true
                        val allUsersValue = allUsers ?: true
                        val priceAlertsValue = priceAlerts ?: true
                        prefs.edit().putBoolean("pushEnabled", pushEnabledValue).putBoolean("topic_all_users", allUsersValue).putBoolean("topic_price_alerts", priceAlertsValue).apply()
                        // apply writes to disk asynchronously, but SharedPreferences updates its
                        // in-memory values at once, so the topic sync reads the new values.
                        PushNotifications.syncTopicPreferences(activity)
                        result.success(mapOf("success" to true))
                    }
                    "syncPushIdentity" -> {
                        // Missing identity fields are stored as empty strings after trimming,
                        // overwriting anything saved earlier.
                        val username = call.argument<String>("username") ?: ""
                        val authToken = call.argument<String>("authToken") ?: ""
                        val installId = call.argument<String>("installId") ?: ""
                        val appVersion = call.argument<String>("appVersion") ?: "1.1.5+13"
                        try {
                            val p = activity.applicationContext.getSharedPreferences("bradatia_push_prefs", Context.MODE_PRIVATE)
                            p.edit().putString("username", username.trim()).putString("authToken", authToken.trim()).putString("installId", installId.trim()).putString("appVersion", appVersion.trim()).apply()
                            val fcm = p.getString("fcmToken", "") ?: ""
                            // A stored token of at least 20 characters is registered; anything
                            // shorter, including empty, only triggers topic subscription.
                            if (fcm.length >= 20) PushNotifications.registerToken(activity, fcm)
                            else PushNotifications.subscribeTopics(activity)
                        } catch (ignored: Exception) {
                        }
                        // Runs even when the block above threw, because the catch swallows every
                        // exception.
                        PushNotifications.scheduleSync(activity)
                        val token = prefs.getString("fcmToken", "") ?: ""
                        result.success(mapOf("success" to true, "fcmToken" to token))
                    }
                    "showSystemPushNotification" -> {
                        val title = call.argument<String>("title") ?: "ACME Alert"
                        val body = call.argument<String>("body") ?: ""
                        // Without an id, the current milliseconds modulo 100000 gives a value from
                        // 0 to 99999; for example 1700000123456 gives 23456.
                        val notificationId = call.argument<Int>("id") ?: (System.currentTimeMillis() % 100000).toInt()
                        val nativeId = call.argument<String>("hash") ?: ""
                        val imageBytes = call.argument<ByteArray>("imageBytes")
                        val imageUrl = call.argument<String>("imageUrl") ?: ""
                        // The hash is marked seen before the decode task is even queued, so it is
                        // recorded even if displaying the notification later fails.
                        if (nativeId.length > 0) PushNotifications.markIdSeen(activity, nativeId)
                        // Decoding runs on the activity's executor, off the platform thread, and
                        // this branch does not reply, so ImageDecodeTask must complete result
                        // exactly once.
                        activity.executor.execute(ImageDecodeTask(activity, imageBytes, imageUrl, notificationId, title, body, result))
                    }
                    "markNativeSeen" -> {
                        // A missing list is treated as empty, and blank ids are skipped.
                        val ids = call.argument<List<String>>("ids")
                        for (id in ids ?: emptyList()) {
                            if (!id.isBlank()) PushNotifications.markIdSeen(activity, id)
                        }
                        // The seeded flag is set even when no ids were given.
                        prefs.edit().putBoolean("bgSyncSeeded", true).apply()
                        result.success(mapOf("success" to true))
                    }
                    "pickNotificationImage" -> {
                        // Only one pick can be outstanding: an earlier unanswered request is
                        // completed as cancelled before this result takes its place.
                        activity.pendingResult?.success(mapOf("success" to false, "cancelled" to true))
                        activity.pendingResult = result
                        try {
                            val galleryIntent = Intent(Intent.ACTION_GET_CONTENT)
                            galleryIntent.setType("image/*")
                            galleryIntent.addCategory(Intent.CATEGORY_OPENABLE)
                            // This branch does not reply on success; the answer goes through
                            // activity.pendingResult when the chooser returns under
                            // activity.requestCode.
                            activity.startActivityForResult(Intent.createChooser(galleryIntent, "Select Push Notification Image"), activity.requestCode)
                        } catch (e: Exception) {
                            // Cleared before replying so the stored result cannot be answered a
                            // second time when an activity result arrives.
                            activity.pendingResult = null
                            result.success(mapOf("success" to false, "error" to (e.localizedMessage ?: "Unable to open gallery")))
                        }
                    }
                    else -> result.notImplemented()
                }
            }
            1 -> {
                // Every mode 1 command uses this file, so clearBiometricCredentials also wipes the
                // cached profile and the biometric flag.
                val prefs = activity.applicationContext.getSharedPreferences(activity.biometricPrefsName, Context.MODE_PRIVATE)
                when (call.method) {
                    "getInitialDeepLink" -> {
                        val link = activity.pendingLink
                        activity.pendingLink = null // Clear it after use
                        result.success(mapOf("deepLink" to (link ?: "")))
                    }
                    "checkBiometricStatus" -> {
                        var hardwareAvailable = false
                        var hasEnrolledFingerprints = false
                        try {
                            // FingerprintManager is queried only on API 23 and up; below that both
                            // flags stay false.
                            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                                val fpm = activity.getSystemService(Context.FINGERPRINT_SERVICE) as? FingerprintManager
                                if (fpm != null) {
                                    hardwareAvailable = fpm.isHardwareDetected()
                                    // Enrollment is checked only when hardware is detected, so
                                    // hasEnrolledFingerprints can never be true while
                                    // hardwareAvailable is false.
                                    if (hardwareAvailable) hasEnrolledFingerprints = fpm.hasEnrolledFingerprints()
                                }
                            }
                        } catch (e: Exception) {
                            hardwareAvailable = false
                            hasEnrolledFingerprints = false
                        }
                        val savedUsername = prefs.getString("username", "") ?: ""
                        val savedPassword = activity.decrypt(prefs.getString("password", ""))
                        val savedToken = activity.decrypt(prefs.getString("token", ""))
                        var savedPin = activity.decrypt(prefs.getString("pin", ""))
                        // A PIN of "12345" with no saved token is reported as empty, so it alone
                        // does not count toward hasSavedCredentials.
                        if (savedPin == "12345" && savedToken.length == 0) savedPin = ""
                        val isDemo = prefs.getBoolean("isDemo", false)
                        // The stored flag is reported as enabled only while the sensor is present
                        // and has an enrolled fingerprint, even if prefs say true.
                        val biometricEnabled = prefs.getBoolean("biometricEnabled", false) && (hardwareAvailable && hasEnrolledFingerprints)
                        val cachedFullName = prefs.getString("fullName", "") ?: ""
                        val cachedPhone = prefs.getString("phone", "") ?: ""
                        val cachedBalance = prefs.getFloat("lastBalance", 0f).toDouble()
                        // hasSavedCredentials needs a username plus at least one of password,
                        // token or PIN; for example a username with only an empty password and
                        // token and the "12345" PIN gives false.
                        result.success(mapOf("hardwareAvailable" to hardwareAvailable, "hasEnrolledFingerprints" to hasEnrolledFingerprints, "biometricEnabled" to biometricEnabled, "hasSavedCredentials" to (savedUsername.length > 0 && (savedPassword.length > 0 || savedToken.length > 0 || savedPin.length > 0)), "username" to savedUsername, "password" to savedPassword, "token" to savedToken, "pin" to savedPin, "isDemo" to isDemo, "fullName" to cachedFullName, "phone" to cachedPhone, "lastBalance" to cachedBalance))
                    }
                    "saveBiometricCredentials" -> {
                        val username = call.argument<String>("username") ?: ""
                        val password = call.argument<String>("password") ?: ""
                        val token = call.argument<String>("token") ?: ""
                        // Only pin, fullName, phone and lastBalance keep their stored values when
                        // omitted; a missing password or token overwrites the stored one with an
                        // encrypted empty string.
                        val pin = call.argument<String>("pin") ?: activity.decrypt(prefs.getString("pin", ""))
                        val isDemo = call.argument<Boolean>("isDemo") ?: false
                        // Saving credentials turns biometric login on unless the caller passes
                        // false explicitly.
                        val biometricEnabled = call.argument<Boolean>("biometricEnabled") ?: true
                        val fullName = call.argument<String>("fullName") ?: prefs.getString("fullName", "") ?: ""
                        val phone = call.argument<String>("phone") ?: prefs.getString("phone", "") ?: ""
                        val lastBalance = call.argument<Double>("lastBalance") ?: prefs.getFloat("lastBalance", 0f).toDouble()
                        
                        prefs.edit()
                            .putString("username", username)
                            .putString("password", activity.encrypt(password))
                            .putString("token", activity.encrypt(token))
                            .putString("pin", activity.encrypt(pin))
                            .putBoolean("isDemo", isDemo)
                            .putBoolean("biometricEnabled", biometricEnabled)
                            .putString("fullName", fullName)
                            .putString("phone", phone)
                            .putFloat("lastBalance", lastBalance.toFloat())
                            .apply()
                        result.success(mapOf("success" to true))
                    }
                    "updateCachedUserProfile" -> {
                        // Only a non-empty name or phone and a balance of zero or more are
                        // written; anything else leaves the cached value as it was.
                        val editor = prefs.edit()
                        val fullName = call.argument<String>("fullName")
                        val phone = call.argument<String>("phone")
                        val lastBalance = call.argument<Double>("lastBalance")
                        
                        if (fullName != null && fullName.length > 0) editor.putString("fullName", fullName)
                        if (phone != null && phone.length > 0) editor.putString("phone", phone)
                        if (lastBalance != null && lastBalance >= 0) editor.putFloat("lastBalance", lastBalance.toFloat())
                        editor.apply()
                        result.success(mapOf("success" to true))
                    }
                    "setBiometricEnabled" -> {
                        // A missing argument disables biometric login.
                        val active = call.argument<Boolean>("enabled") ?: false
                        prefs.edit().putBoolean("biometricEnabled", active).apply()
                        result.success(mapOf("success" to true, "biometricEnabled" to active))
                    }
                    "clearBiometricCredentials" -> {
                        prefs.edit().clear().apply()
                        result.success(mapOf("success" to true))
                    }
                    "updateSavedPin" -> {
                        val pin = call.argument<String>("pin") ?: ""
                        // Storing a new PIN also forces biometric login on, and the reply echoes
                        // the PIN in plain text.
                        prefs.edit().putString("pin", activity.encrypt(pin)).putBoolean("biometricEnabled", true).apply()
                        result.success(mapOf("success" to true, "pin" to pin))
                    }
                    "authenticateWithFingerprint" -> {
                        val title = call.argument<String>("title") ?: "ACME Fingerprint Login"
                        val subtitle = call.argument<String>("subtitle") ?: "Verify your fingerprint to continue"
                        val description = call.argument<String>("description") ?: "Touch the fingerprint sensor on your phone"
                        
                        // Repeats the same sensor probe as checkBiometricStatus, so both commands
                        // judge availability the same way.
                        var hardwareAvailable = false
                        var hasEnrolledFingerprints = false
                        try {
                            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                                val fpm = activity.getSystemService(Context.FINGERPRINT_SERVICE) as? FingerprintManager
                                if (fpm != null) {
                                    hardwareAvailable = fpm.isHardwareDetected()
                                    if (hardwareAvailable) hasEnrolledFingerprints = fpm.hasEnrolledFingerprints()
                                }
                            }
                        } catch (e: Exception) {
                            hardwareAvailable = false
                            hasEnrolledFingerprints = false
                        }
                        // The hardware check comes before the enrollment check, so a phone without
                        // a sensor always gets the hardware-not-present code.
                        if (!hardwareAvailable) {
                            result.success(mapOf("success" to false, "errorCode" to BiometricPrompt.BIOMETRIC_ERROR_HW_NOT_PRESENT, "error" to "Biometric hardware sensor is not functioning or not available on this phone. Please login with your Password or 5-Digit PIN."))
                            return
                        }
                        if (!hasEnrolledFingerprints) {
                            result.success(mapOf("success" to false, "errorCode" to BiometricPrompt.BIOMETRIC_ERROR_NO_BIOMETRICS, "error" to "No fingerprint is enrolled in your phone Settings. Please enroll a fingerprint in Android Settings or login with your Password or 5-Digit PIN."))
                            return
                        }
                        
                        // The system prompt is used only on API 28 and up; older versions get the
                        // failure reply below.
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
                            // The cancel listener, the auth callback and the catch block share
                            // this flag, and each replies only after winning compareAndSet, so
                            // result is answered once.
                            val completed = AtomicBoolean(false)
                            val cancellation = CancellationSignal()
                            try {
                                // Any exception thrown while building the prompt or starting
                                // authentication lands in the catch below.
                                BiometricPromptBuilder.ensureSupported()
                                val builder = BiometricPromptBuilder.newBuilder(activity).setTitle(title).setSubtitle(subtitle).setDescription(description)
                                val prompt = BiometricPromptBuilder.configure(builder, activity.mainExecutor, FingerprintCancelListener(completed, result)).build()
                                
                                // Both the prompt's cancel button and the authentication callbacks
                                // run on the activity's main executor.
                                prompt.authenticate(cancellation, activity.mainExecutor, BiometricAuthCallback(completed, result, prefs, activity))
                            } catch (e: Exception) {
                                // Replies with the exception only if no callback has answered yet.
                                if (completed.compareAndSet(false, true)) {
                                    result.success(mapOf("success" to false, "error" to (e.localizedMessage ?: "Biometric sensor unavailable. Use Password or PIN.")))
                                }
                            }
                        } else {
                            result.success(mapOf("success" to false, "error" to "Hardware BiometricPrompt requires Android 9+. Please use Password or 5-Digit PIN."))
                        }
                    }
                    "openEmailApp" -> {
                        var opened: Boolean
                        try {
                            // Tries the system's default email app first; if that start throws, it
                            // falls back to the launch intent of one fixed package name.
                            val intent = Intent(Intent.ACTION_MAIN)
                            intent.addCategory(Intent.CATEGORY_APP_EMAIL)
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            activity.startActivity(intent)
                            opened = true
                        } catch (e: Exception) {
                            try {
                                val launchIntent = activity.getPackageManager().getLaunchIntentForPackage("com.google.android.gm")
                                if (launchIntent != null) {
                                    activity.startActivity(launchIntent)
                                    opened = true
                                } else opened = false
                            } catch (ignored: Exception) {
                                opened = false
                            }
                        }
                        // success reports only whether some activity was started.
                        result.success(mapOf("success" to opened))
                    }
                    "setSecureScreen" -> {
                        val secure = call.argument<Boolean>("secure") ?: false
                        // Window flags must change on the UI thread; the reply is sent right away
                        // without waiting for the change to take effect.
                        activity.runOnUiThread(WindowFlagSetter(secure, activity))
                        result.success(mapOf("success" to true))
                    }
                    else -> result.notImplemented()
                }
            }
            else -> {
                when (call.method) {
                    "getAppVersion" -> {
                        try {
                            val pInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0)
                            // versionName falls back to "1.0.0" when the package has none.
                            val versionName = if (pInfo.versionName != null) pInfo.versionName else "1.0.0"
                            // API 28 and up give the full long version code; older versions widen
                            // the int versionCode.
                            val versionCode = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) pInfo.getLongVersionCode() else pInfo.versionCode.toLong()
                            result.success(mapOf("success" to true, "versionName" to versionName, "versionCode" to versionCode, "packageName" to activity.getPackageName()))
                        } catch (e: Exception) {
                            // On failure the fixed defaults are still returned, flagged with
                            // success false.
                            result.success(mapOf("success" to false, "versionName" to "1.0.0", "versionCode" to 1L, "packageName" to activity.getPackageName()))
                        }
                    }
                    "downloadUpdateViaDownloadManager" -> {
                        // Every argument has a fixed default, so a call with no arguments still
                        // downloads from the built-in URL.
                        val url = call.argument<String>("url") ?: "https://www.acme.example/download-app/"
                        val title = call.argument<String>("title") ?: "ACME App Update"
                        val description = call.argument<String>("description") ?: "Downloading latest ACME update..."
                        val fileName = call.argument<String>("fileName") ?: "ACME-Mobile.apk"
                        try {
                            val uri = Uri.parse(url)
                            val dm = activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
                            val request = DownloadManager.Request(uri)
                            request.setTitle(title)
                            request.setDescription(description)
                            // The download notification stays visible until it finishes and shows
                            // a completed entry afterward.
                            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                            // The file goes into the public Downloads folder under fileName and is
                            // marked with the APK MIME type.
                            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName)
                            request.setMimeType("application/vnd.android.package-archive")
                            request.setAllowedOverMetered(true)
                            request.setAllowedOverRoaming(true)
                            // The returned id identifies the queued download in DownloadManager
                            // and is passed back to Dart.
                            val downloadId = dm.enqueue(request)
                            result.success(mapOf("success" to true, "downloadId" to downloadId))
                        } catch (e: Exception) {
                            // A bad URI or a failed enqueue is reported as success false with the
                            // exception text.
                            result.success(mapOf("success" to false, "error" to (e.localizedMessage ?: "Failed to start download")))
                        }
                    }
                    "openDownloadUrlInBrowser" -> {
                        val url = call.argument<String>("url") ?: "https://www.acme.example/download-app/"
                        try {
                            // NEW_TASK allows the browser to start as its own task; if no app can
                            // handle the URL the start throws and the catch reports it.
                            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            activity.startActivity(intent)
                            result.success(mapOf("success" to true))
                        } catch (e: Exception) {
                            result.success(mapOf("success" to false, "error" to (e.localizedMessage ?: "Unable to launch browser")))
                        }
                    }
                    else -> result.notImplemented()
                }
            }
        }
    }
}
