/*
 * Serves Flutter MethodChannel calls for one of three groups, chosen by the constructor's mode:
 * local push-notification setup and display, stored login data with a fingerprint prompt, or app
 * version lookup and update download. Each call is routed first on mode and then on call.method,
 * and unknown method names get notImplemented. State lives in two SharedPreferences files named by
 * the activity. The activity also holds shared fields such as pendingResult, pendingLink and
 * executor, plus the encrypt and decrypt helpers. No branch calls result.error, so the Dart side
 * must read failures from the success flag in the reply map. Notification display, image picking
 * and fingerprint login hand the result to other code instead of answering it here.
 */
package app.bridge

import compat.BiometricPromptBuilder
import com.bradatia.bradatia_mobile.MainActivity
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import java.util.UUID

// mode selects the channel served: 0 = push, 1 = biometric login, otherwise app update
class PluginCallHandler(val activity: MainActivity, val mode: Int) : MethodChannel.MethodCallHandler {
    /**
     * Only modes 0 and 1 open a prefs file, each a different one, so push keys and login keys
     * never share storage.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (mode) {
            0 -> {
                val prefs = activity.applicationContext.getSharedPreferences(activity.pushPrefsName, Context.MODE_PRIVATE)
                when (call.method) {
                    "initPushEngine" -> {
                        // Runs on every init call, not only on the first one.
                        activity.createNotificationChannels()
                        
                        // The token is generated once and then persisted, so later inits return
                        // the same value until the prefs file is cleared.
                        var token = prefs.getString("devicePushToken", "") ?: ""
                        if (token.isEmpty()) {
                            val androidId = try {
                                // Falls back to a random UUID when ANDROID_ID is null or the
                                // lookup throws; that random token stays stable only because it is
                                // saved below.
                                Settings.Secure.getString(activity.contentResolver, Settings.Secure.ANDROID_ID) ?: UUID.randomUUID().toString()
                            } catch (e: Exception) {
                                UUID.randomUUID().toString()
                            }
                            // take(12) keeps a fixed-length prefix; a UUID such as
                            // 123e4567-e89b-... yields fcm_acme_123e4567-e89.
                            token = "fcm_acme_${androidId.take(12)}"
                            prefs.edit().putString("devicePushToken", token).apply()
                        }
                        
                        // Missing keys default to true, so a fresh install reports push and both
                        // topics as enabled. The stored keys are snake_case while the reply keys
                        // are camelCase.
                        val pushEnabled = prefs.getBoolean("pushEnabled", true)
                        val topicAllUsers = prefs.getBoolean("topic_all_users", true)
                        val topicPriceAlerts = prefs.getBoolean("topic_price_alerts", true)
                        // Only showSystemPushNotification writes this key, and only when it
                        // receives a non-empty hash.
                        val lastHash = prefs.getString("lastBroadcastHash", "") ?: ""
                        
                        result.success(
                            mapOf(
                                "success" to true,
                                "devicePushToken" to token,
                                "pushEnabled" to pushEnabled,
                                "topicAllUsers" to topicAllUsers,
                                "topicPriceAlerts" to topicPriceAlerts,
                                "lastBroadcastHash" to lastHash
                            )
                        )
                    }
                    "savePushSettings" -> {
                        // An omitted flag is saved as true rather than keeping its stored value.
                        val pushEnabled = call.argument<Boolean>("pushEnabled") ?: true
                        val topicAllUsers = call.argument<Boolean>("topicAllUsers") ?: true
                        val topicPriceAlerts = call.argument<Boolean>("topicPriceAlerts") ?: true
                        
                        // All three flags go through one editor. apply() writes to disk
                        // asynchronously, but later reads in this process see the new values at
                        // once.
                        prefs.edit()
                            .putBoolean("pushEnabled", pushEnabled)
                            .putBoolean("topic_all_users", topicAllUsers)
                            .putBoolean("topic_price_alerts", topicPriceAlerts)
                            .apply()
                        result.success(mapOf("success" to true))
                    }
                    "showSystemPushNotification" -> {
                        val title = call.argument<String>("title") ?: "ACME Alert"
                        val body = call.argument<String>("body") ?: ""
                        // Without an id, one is derived from the clock modulo 100000, giving 0 to
                        // 99999; for example, 1700000123456 ms gives 23456. These ids repeat every
                        // 100 seconds.
                        val id = call.argument<Int>("id") ?: (System.currentTimeMillis() % 100000).toInt()
                        val hash = call.argument<String>("hash") ?: ""
                        val imageUrl = call.argument<String>("imageUrl") ?: ""
                        val imageBytes = call.argument<ByteArray>("imageBytes")
                        
                        // If hash provided, remember it as the last seen broadcast hash
                        if (hash.isNotEmpty()) {
                            // The hash is stored before the decode task is queued, so it is
                            // recorded whatever the task later does.
                            prefs.edit().putString("lastBroadcastHash", hash).apply()
                        }
                        
                        // Image handling runs on activity.executor, off the channel thread. The
                        // result is handed to the task, and this branch sends no reply of its own.
                        activity.executor.execute(
                            ImageDecodeTask(
                                activity,
                                imageBytes,
                                imageUrl,
                                id,
                                title,
                                body,
                                result
                            )
                        )
                    }
                    "pickNotificationImage" -> {
                        // Only one pick can be pending. An earlier unanswered pick is answered as
                        // cancelled before its result handle is replaced, so that caller is not
                        // left waiting.
                        activity.pendingResult?.success(mapOf("success" to false, "cancelled" to true))
                        // Stored on the activity and matched by activity.requestCode. On the
                        // success path this branch does not reply.
                        activity.pendingResult = result

                        try {
                            val getContentIntent = Intent(Intent.ACTION_GET_CONTENT).apply {
                                type = "image/*"
                                addCategory(Intent.CATEGORY_OPENABLE)
                            }
                            // GET_CONTENT with the OPENABLE category limits the chooser to sources
                            // that can return a readable image stream.
                            activity.startActivityForResult(Intent.createChooser(getContentIntent, "Select Push Notification Image"), activity.requestCode)
                        } catch (e: Exception) {
                            // Cleared before replying, or the next pickNotificationImage call
                            // would answer this already-answered result a second time.
                            activity.pendingResult = null
                            result.success(mapOf("success" to false, "error" to (e.localizedMessage ?: "Unable to open gallery")))
                        }
                    }
                    else -> result.notImplemented()
                }
            }
            1 -> {
                // Password, token and pin pass through activity.encrypt and decrypt. Username,
                // profile fields and flags are stored as plain values.
                val prefs = activity.applicationContext.getSharedPreferences(activity.biometricPrefsName, Context.MODE_PRIVATE)
                when (call.method) {


                    "updateSavedPin" -> {
                        // A missing pin becomes an empty string, which is still encrypted and
                        // saved. biometricEnabled is switched on in the same write.
                        val newPin = call.argument<String>("pin") ?: ""
                        prefs.edit()
                            .putString("pin", activity.encrypt(newPin))
                            .putBoolean("biometricEnabled", true)
                            .apply()
                        result.success(mapOf("success" to true, "pin" to newPin))
                    }
                    "updateCachedUserProfile" -> {
                        // Only non-empty strings and non-negative balances overwrite, so null or
                        // empty arguments keep the cached values; a balance of -1.0 is ignored and
                        // 0.0 is stored.
                        prefs.edit().apply {
                            val fullName = call.argument<String?>("fullName")
                            if (!fullName.isNullOrEmpty()) putString("fullName", fullName)

                            val phone = call.argument<String?>("phone")
                            if (!phone.isNullOrEmpty()) putString("phone", phone)

                            val balance = call.argument<Double?>("lastBalance")
                            // The balance is stored as a Float, so 1234567.89 reads back as
                            // 1234567.875.
                            if (balance != null && balance >= 0.0) putFloat("lastBalance", balance.toFloat())
                            apply()
                        }
                        result.success(mapOf("success" to true))
                    }
                    "checkBiometricStatus" -> {
                        // Uses the deprecated FingerprintManager on API 23 and above. Below that,
                        // or if any exception is thrown, both flags stay false.
                        var hwAvailable = false
                        var hasFingerprints = false
                        try {
                            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                                @Suppress("DEPRECATION")
                                val fpManager = activity.getSystemService(android.content.Context.FINGERPRINT_SERVICE) as? android.hardware.fingerprint.FingerprintManager
                                if (fpManager != null) {
                                    hwAvailable = fpManager.isHardwareDetected
                                    // Enrollment is queried only when hardware is detected.
                                    hasFingerprints = hwAvailable && fpManager.hasEnrolledFingerprints()
                                }
                            }
                        } catch (e: Exception) {
                            hwAvailable = false
                            hasFingerprints = false
                        }

                        val savedUsername = prefs.getString("username", "") ?: ""
                        val savedPassword = activity.decrypt(prefs.getString("password", ""))
                        val savedToken = activity.decrypt(prefs.getString("token", ""))
                        var savedPin = activity.decrypt(prefs.getString("pin", ""))
                        // The default PIN without a saved token counts as no PIN
                        if (savedPin == "12345" && savedToken.isEmpty()) {
                            savedPin = ""
                        }
                        val savedIsDemo = prefs.getBoolean("isDemo", false)
                        // Reported as enabled only when the stored flag and both hardware checks
                        // are true. A stored true still reads false on a phone with no enrolled
                        // fingerprint.
                        val biometricEnabled = prefs.getBoolean("biometricEnabled", false) && hwAvailable && hasFingerprints
                        val fullName = prefs.getString("fullName", "") ?: ""
                        val phone = prefs.getString("phone", "") ?: ""
                        val lastBalance = prefs.getFloat("lastBalance", 0.0f).toDouble()
                        // Credentials count as saved only with a username plus at least one of
                        // password, token or the adjusted pin. A username with only the default
                        // PIN and no token gives false, because the pin was blanked above.
                        val hasSavedCredentials = savedUsername.isNotEmpty() && (savedPassword.isNotEmpty() || savedToken.isNotEmpty() || savedPin.isNotEmpty())
                        result.success(
                            mapOf(
                                "hardwareAvailable" to hwAvailable,
                                "hasEnrolledFingerprints" to hasFingerprints,
                                "biometricEnabled" to biometricEnabled,
                                "hasSavedCredentials" to hasSavedCredentials,
                                "username" to savedUsername,
                                "password" to savedPassword,
                                "token" to savedToken,
                                "pin" to savedPin,
                                "isDemo" to savedIsDemo,
                                "fullName" to fullName,
                                "phone" to phone,
                                "lastBalance" to lastBalance
                            )
                        )
                    }
                    "authenticateWithFingerprint" -> {
                        val promptTitle = call.argument<String>("title") ?: "ACME Fingerprint Login"
                        val promptSubtitle = call.argument<String>("subtitle") ?: "Verify your fingerprint to continue"
                        val promptDescription = call.argument<String>("description") ?: "Touch the fingerprint sensor on your phone"

                        // Repeats the hardware check so login fails fast with a specific errorCode
                        // before any prompt is built.
                        var hwAvailable = false
                        var hasFingerprints = false
                        try {
                            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                                @Suppress("DEPRECATION")
                                val fpManager = activity.getSystemService(android.content.Context.FINGERPRINT_SERVICE) as? android.hardware.fingerprint.FingerprintManager
                                if (fpManager != null) {
                                    hwAvailable = fpManager.isHardwareDetected
                                    hasFingerprints = hwAvailable && fpManager.hasEnrolledFingerprints()
                                }
                            }
                        } catch (e: Exception) {
                            hwAvailable = false
                            hasFingerprints = false
                        }

                        if (!hwAvailable) {
                            // The errorCode values are the platform BiometricPrompt constants. The
                            // return skips building the prompt.
                            result.success(mapOf("success" to false, "errorCode" to android.hardware.biometrics.BiometricPrompt.BIOMETRIC_ERROR_HW_NOT_PRESENT, "error" to "Biometric hardware sensor is not functioning or not available on this phone. Please login with your Password or 5-Digit PIN."))
                            return
                        }

                        if (!hasFingerprints) {
                            result.success(mapOf("success" to false, "errorCode" to android.hardware.biometrics.BiometricPrompt.BIOMETRIC_ERROR_NO_BIOMETRICS, "error" to "No fingerprint is enrolled in your phone Settings. Please enroll a fingerprint in Android Settings or login with your Password or 5-Digit PIN."))
                            return
                        }

                        // The prompt path needs API 28. Older devices get a plain failure even
                        // when fingerprints are enrolled.
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
                            // resultOnce is shared by the cancel listener, the auth callback and
                            // the catch block, so only the first to finish replies. A Flutter
                            // Result may be answered at most once.
                            val resultOnce = java.util.concurrent.atomic.AtomicBoolean(false)
                            val cancellationSignal = android.os.CancellationSignal()
                            
                            try {
                                // Any exception from these builder steps or from authenticate
                                // lands in the catch below.
                                BiometricPromptBuilder.ensureSupported()
                                val builder = BiometricPromptBuilder.newBuilder(activity)
                                    .setTitle(promptTitle)
                                    .setSubtitle(promptSubtitle)
                                    .setDescription(promptDescription)
                                
                                // configure receives the cancel listener, which shares the same
                                // guard and result, and the main executor.
                                val biometricPrompt = BiometricPromptBuilder
                                    .configure(builder, activity.mainExecutor, CancelClickListener(resultOnce, result))
                                    .build()

                                // The callback runs on the main executor and receives prefs and
                                // activity along with the shared guard and result. The reply is
                                // sent from there, not here.
                                biometricPrompt.authenticate(cancellationSignal, activity.mainExecutor, BiometricAuthCallback(resultOnce, result, prefs, activity))
                            } catch (e: Exception) {
                                // Replies only if neither listener has answered first.
                                if (resultOnce.compareAndSet(false, true)) {
                                    result.success(mapOf("success" to false, "error" to (e.localizedMessage ?: "Biometric sensor unavailable. Use Password or PIN.")))
                                }
                            }
                        } else {
                            result.success(mapOf("success" to false, "error" to "Hardware BiometricPrompt requires Android 9+. Please use Password or 5-Digit PIN."))
                        }
                    }
                    "setSecureScreen" -> {
                        // A missing argument is treated as false.
                        val secure = call.argument<Boolean>("secure") ?: false
                        // The runnable is posted to the UI thread. The reply below is sent at once
                        // and does not wait for it to run.
                        activity.runOnUiThread(SecureFlagRunnable(secure, activity))
                        result.success(mapOf("success" to true))
                    }
                    "openEmailApp" -> {
                        // First tries the email-category launcher. If that throws, it falls back
                        // to the launch intent of one fixed package.
                        var opened = false
                        try {
                            val emailIntent = Intent(Intent.ACTION_MAIN).apply {
                                addCategory(Intent.CATEGORY_APP_EMAIL)
                                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            }
                            activity.startActivity(emailIntent)
                            opened = true
                        } catch (e: Exception) {
                            try {
                                val launchIntent = activity.packageManager.getLaunchIntentForPackage("com.google.android.gm")
                                if (launchIntent != null) {
                                    activity.startActivity(launchIntent)
                                    opened = true
                                }
                            } catch (_: Exception) { }
                        }
                        // false when both starts fail, or when the fallback package has no launch
                        // intent, for which getLaunchIntentForPackage returns null.
                        result.success(mapOf("success" to opened))
                    }
                    "saveBiometricCredentials" -> {
                        // Username, password and token are always overwritten, with a missing
                        // argument becoming an empty string. Pin, fullName, phone and lastBalance
                        // keep their stored values when the argument is absent. isDemo defaults to
                        // false and biometricEnabled to true.
                        prefs.edit().apply {
                            putString("username", call.argument<String>("username") ?: "")
                            putString("password", activity.encrypt(call.argument<String>("password") ?: ""))
                            putString("token", activity.encrypt(call.argument<String>("token") ?: ""))
                            // The old pin is read before apply(), so it is the value from before
                            // this edit; it is decrypted and then encrypted again.
                            putString("pin", activity.encrypt(call.argument<String>("pin") ?: activity.decrypt(prefs.getString("pin", ""))))
                            putBoolean("isDemo", call.argument<Boolean>("isDemo") ?: false)
                            putBoolean("biometricEnabled", call.argument<Boolean>("biometricEnabled") ?: true)
                            putString("fullName", call.argument<String>("fullName") ?: (prefs.getString("fullName", "") ?: ""))
                            putString("phone", call.argument<String>("phone") ?: (prefs.getString("phone", "") ?: ""))
                            putFloat("lastBalance", (call.argument<Double>("lastBalance") ?: prefs.getFloat("lastBalance", 0f).toDouble()).toFloat())
                            apply()
                        }
                        result.success(mapOf("success" to true))
                    }
                    "setBiometricEnabled" -> {
                        val enabled = call.argument<Boolean>("enabled") ?: false
                        prefs.edit().putBoolean("biometricEnabled", enabled).apply()
                        result.success(mapOf("success" to true, "biometricEnabled" to enabled))
                    }
                    "clearBiometricCredentials" -> {
                        // Wipes the whole login prefs file, including the cached profile, the pin
                        // and biometricEnabled.
                        prefs.edit().clear().apply()
                        result.success(mapOf("success" to true))
                    }
                    "getInitialDeepLink" -> {
                        // The link is handed out once: it is cleared after reading, so a second
                        // call returns an empty string.
                        val link = activity.pendingLink ?: ""
                        activity.pendingLink = null
                        result.success(mapOf("deepLink" to link))
                    }
                    else -> result.notImplemented()
                }
            }
            else -> {
                // Any mode other than 0 or 1 lands here.
                when (call.method) {
                    "getAppVersion" -> {
                        try {
                            val packageInfo = activity.packageManager.getPackageInfo(activity.packageName, 0)
                            // versionName can be null in PackageInfo, so "1.0.0" fills in.
                            val versionName = packageInfo.versionName ?: "1.0.0"
                            // longVersionCode on API 28 and above is already a Long. Older
                            // versionCode is widened, so Dart always receives the same type.
                            val versionCode = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
                                packageInfo.longVersionCode
                            } else {
                                packageInfo.versionCode.toLong()
                            }
                            result.success(
                                mapOf(
                                    "success" to true,
                                    "versionName" to versionName,
                                    "versionCode" to versionCode,
                                    "packageName" to activity.packageName
                                )
                            )
                        } catch (e: Exception) {
                            // On failure the reply still carries placeholder values, 1.0.0 and 1,
                            // so the caller always has fields to read.
                            result.success(
                                mapOf(
                                    "success" to false,
                                    "versionName" to "1.0.0",
                                    "versionCode" to 1L,
                                    "packageName" to activity.packageName
                                )
                            )
                        }
                    }
                    "openDownloadUrlInBrowser" -> {
                        // A missing url falls back to the built-in download page.
                        val url = call.argument<String>("url") ?: "https://www.acme.example/download-app/"
                        try {
                            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).apply {
                                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            }
                            activity.startActivity(intent)
                            result.success(mapOf("success" to true))
                        } catch (e: Exception) {
                            result.success(mapOf("success" to false, "error" to (e.localizedMessage ?: "Unable to launch browser")))
                        }
                    }
                    "downloadUpdateViaDownloadManager" -> {
                        val url = call.argument<String>("url") ?: "https://www.acme.example/download-app/"
                        val title = call.argument<String>("title") ?: "ACME App Update"
                        val description = call.argument<String>("description") ?: "Downloading latest ACME update..."
                        val fileName = call.argument<String>("fileName") ?: "ACME-Mobile.apk"
                        try {
                            @Suppress("DEPRECATION")
                            val downloadsDir = android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_DOWNLOADS).canonicalFile
                            val targetFile = java.io.File(downloadsDir, fileName).canonicalFile
                            // The appended separator rejects a sibling folder that shares the
                            // prefix, such as Downloads2, and a name that resolves to Downloads
                            // itself. A name like ../x.apk resolves outside the folder and is
                            // refused.
                            if (!targetFile.path.startsWith(downloadsDir.path + java.io.File.separator)) {
                                result.success(mapOf("success" to false, "error" to "Invalid file name"))
                                return
                            }
                            val downloadManager = activity.getSystemService(Context.DOWNLOAD_SERVICE) as android.app.DownloadManager
                            val request = android.app.DownloadManager.Request(Uri.parse(url))
                            request.setTitle(title)
                            request.setDescription(description)
                            request.setNotificationVisibility(android.app.DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                            // The destination uses the raw fileName, which the check above has
                            // already accepted.
                            request.setDestinationInExternalPublicDir(android.os.Environment.DIRECTORY_DOWNLOADS, fileName)
                            request.setMimeType("application/vnd.android.package-archive")
                            request.setAllowedOverMetered(true)
                            request.setAllowedOverRoaming(true)
                            // enqueue returns an id at once and the download continues in the
                            // system service, so success only means the download was queued.
                            val downloadId = downloadManager.enqueue(request)
                            result.success(mapOf("success" to true, "downloadId" to downloadId))
                        } catch (e: Exception) {
                            result.success(mapOf("success" to false, "error" to (e.localizedMessage ?: "Failed to start download")))
                        }
                    }
                    else -> result.notImplemented()
                }
            }
        }
    }
}
