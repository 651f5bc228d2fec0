/*
 * Hosts the Flutter UI and bridges it to native code. Three method channels are served by
 * NativeBridgeHandler with selectors 0, 1 and 2. The latest non-blank deep link from the launch or
 * a new intent is kept in pendingLink. Strings are encrypted and decrypted with AES-GCM under a
 * key kept in the Android Keystore. Other parts create the broadcast notification channel and
 * request the notification permission. A pending result callback is answered when an activity
 * result with request code 2048 returns, with the work for a picked URI run on a cached thread
 * pool.
 */
package com.bradatia.bradatia_mobile;

import compat.PermissionCompat;
import compat.ChannelBuilder;

import channel.ResultCallback;

import kotlin.collections.MapsKt;

import kotlin.text.Charsets;
import kotlin.text.StringsKt;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.security.keystore.KeyGenParameterSpec;
import android.util.Base64;

import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import kotlin.Pair;

import app.bridge.ActionRunnable;
import app.bridge.NativeBridgeHandler;

import host.FlutterActivityBase;

public final class MainActivity extends FlutterActivityBase {
    public static final int DEFAULT_ID = 0;

    public static final int $stable = 8;

    public final String biometricChannel = "com.bradatia.mobile/biometrics";

    public final String notificationChannel = "com.bradatia.mobile/notifications";

    public final String updateChannel = "com.bradatia.mobile/app_update";

    public final String biometricPrefsName = "bradatia_biometric_prefs";

    public final String pushPrefsName = "bradatia_push_prefs";

    public final String masterKeyAlias = "bradatia_aes_master_key_v1";

    public final String broadcastChannelId = "bradatia_broadcast_channel";

    /**
     * Overwritten by each newer non-blank link; blank links leave the previous value in place.
     */
    public String pendingLink;

    public final int requestCode = 2048;

    /**
     * Single-use callback that onActivityResult clears before answering it.
     */
    public ResultCallback pendingResult;

    public final ExecutorService executor = Executors.newCachedThreadPool();

    /**
     * Expects "ENC1:<Base64 IV>:<Base64 ciphertext>". Base64 has no ':', so a well-formed value
     * splits into exactly three parts. Null or empty input, a wrong part count, a missing key, bad
     * Base64 or a failed tag check all give "", while text without the prefix is returned
     * unchanged.
     */
    public String decrypt(String encrypted) {

        if (encrypted == null || encrypted.length() == 0) {

            return "";
        }

        if (!encrypted.startsWith("ENC1:")) {

            return encrypted;
        }

        try {

            List<String> parts = StringsKt.split(encrypted, new String[]{":"}, false, 0);

            if (parts.size() != 3) {

                return "";
            }

            byte[] iv = Base64.decode(parts.get(1), Base64.NO_WRAP);

            byte[] ciphertext = Base64.decode(parts.get(2), Base64.NO_WRAP);

            SecretKey masterKey = getOrCreateMasterKey();

            if (masterKey == null) {

                return "";
            }

            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");

            // The 128-bit tag length must match what encrypt used.
            cipher.init(Cipher.DECRYPT_MODE, masterKey, new GCMParameterSpec(128, iv));

            // doFinal checks the GCM tag appended to the ciphertext and throws if the data or IV
            // was altered.
            byte[] plaintext = cipher.doFinal(ciphertext);

            String text = new String(plaintext, Charsets.UTF_8);

            return text;

        } catch (Exception ignored) {

            return "";
        }
    }

    /**
     * When no key is available the plain text is returned as is, and decrypt also returns
     * unprefixed text unchanged, so values still round-trip. Any other failure gives "".
     */
    public String encrypt(String plain) {

        if (plain.length() == 0) {

            return "";
        }

        try {

            SecretKey masterKey = getOrCreateMasterKey();

            if (masterKey == null) {

                return plain;
            }

            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");

            // The cipher picks a fresh IV on every call, and the IV is
            // stored with the ciphertext.
            cipher.init(Cipher.ENCRYPT_MODE, masterKey);

            byte[] iv = cipher.getIV();

            byte[] plainBytes = plain.getBytes(Charsets.UTF_8);

            byte[] ciphertext = cipher.doFinal(plainBytes);

            String ivPart = Base64.encodeToString(iv, Base64.NO_WRAP);

            String ctPart = Base64.encodeToString(ciphertext, Base64.NO_WRAP);

            // The IV travels with the ciphertext because decrypt needs it to rebuild the
            // GCMParameterSpec.
            return "ENC1:" + ivPart + ':' + ctPart;

        } catch (Exception ignored) {

            return "";
        }
    }

    public SecretKey getOrCreateMasterKey() {

        String alias = masterKeyAlias;

        try {

            // Keystore-backed AES keys need API 23, so older devices get null, and callers then
            // skip encryption or return "".
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {

                return null;
            }

            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");

            // The Android Keystore must be loaded, with a null parameter, before entries can be
            // read.
            keyStore.load(null);

            KeyStore.Entry entryObj = keyStore.getEntry(alias, null);

            KeyStore.SecretKeyEntry skEntry = null;

            if (entryObj instanceof KeyStore.SecretKeyEntry) {

                skEntry = (KeyStore.SecretKeyEntry) entryObj;
            }

            // An existing key under the alias is reused, so data encrypted earlier stays readable.
            // A new key is generated only when none exists.
            if (skEntry != null) {

                return skEntry.getSecretKey();
            }

            KeyGenerator generator = KeyGenerator.getInstance("AES", "AndroidKeyStore");

            PermissionCompat.prepare();

            KeyGenParameterSpec.Builder spec =
                PermissionCompat.createKeyGenSpecBuilder(alias)
                    .setBlockModes(new String[]{"GCM"})
                    .setEncryptionPaddings(new String[]{"NoPadding"});

            generator.init(
                PermissionCompat.configure(spec).build()
            );

            return generator.generateKey();

        } catch (Exception ignored) {

            // Any keystore failure yields null, which encrypt and decrypt treat as having no key.
            return null;
        }
    }

    public void createNotificationChannels() {

        try {

            int sdk = Build.VERSION.SDK_INT;

            // Notification channels exist only from API 26. Creating a channel whose id already
            // exists does not add a second channel.
            if (sdk >= Build.VERSION_CODES.O) {

                Object service = getSystemService(Context.NOTIFICATION_SERVICE);

                NotificationManager manager = null;

                if (service instanceof NotificationManager) {

                    manager = (NotificationManager) service;
                }

                if (manager != null) {

                    ChannelBuilder.init();

                    NotificationChannel channel =
                        ChannelBuilder.create(broadcastChannelId);

                    ChannelBuilder.setSound(channel);

                    ChannelBuilder.setVibration(channel);

                    ChannelBuilder.setLights(channel);

                    ChannelBuilder.setBadge(channel);

                    ChannelBuilder.setLockscreen(channel);

                    manager.createNotificationChannel(channel);
                }
            }

            // From API 33 posting notifications needs a runtime permission, which is requested
            // only when it is not yet granted.
            if (sdk >= Build.VERSION_CODES.TIRAMISU) {

                int permission = PermissionCompat.checkSelfPermission(this);

                if (permission != PackageManager.PERMISSION_GRANTED) {

                    PermissionCompat.requestPermissions(
                        this,
                        new String[]{"android.permission.POST_NOTIFICATIONS"}
                    );
                }
            }

        } catch (Exception ignored) {
        }
    }

    @Override
    public void configureFlutterEngine() {

        super.configureFlutterEngine();

        setMethodCallHandler(notificationChannel, new NativeBridgeHandler(this, 0));

        setMethodCallHandler(biometricChannel, new NativeBridgeHandler(this, 1));

        setMethodCallHandler(updateChannel, new NativeBridgeHandler(this, 2));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        Intent intent = getIntent();

        Uri data = null;

        if (intent != null) {

            data = intent.getData();
        }

        String link = null;

        if (data != null) {

            link = data.toString();
        }

        if (link != null && !StringsKt.isBlank(link)) {

            pendingLink = link;
        }
    }

    @Override
    public void onNewIntent(Intent intent) {

        super.onNewIntent(intent);

        // setIntent makes later getIntent calls see this newer intent instead of the launch
        // intent.
        setIntent(intent);

        Uri data = intent.getData();

        String link = null;

        if (data != null) {

            link = data.toString();
        }

        if (link != null && !StringsKt.isBlank(link)) {

            pendingLink = link;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode != this.requestCode) {

            return;
        }

        // Clearing the field before replying ensures each callback is answered at most once.
        ResultCallback cb = pendingResult;

        pendingResult = null;

        if (cb == null) {

            return;
        }

        // A result other than RESULT_OK, or a missing URI, is reported as cancelled.
        if (resultCode != RESULT_OK || data == null || data.getData() == null) {

            cb.success(
                MapsKt.mapOf(
                    new Pair("success", Boolean.FALSE),
                    new Pair("cancelled", Boolean.TRUE)
                )
            );

            return;
        }

        Uri uri = data.getData();

        // The picked URI is handled off the main thread, and the callback is passed along for the
        // reply.
        executor.execute(new ActionRunnable(this, uri, cb, 0));
    }
}
