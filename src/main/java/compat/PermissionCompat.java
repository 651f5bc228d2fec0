package compat;

import android.Manifest;
import android.app.Activity;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

/**
 * API 23+ calls for MainActivity: the key store spec of the AES/GCM master key, and the
 * POST_NOTIFICATIONS permission check and request.
 */
public final class PermissionCompat {
    public static final int NOTIFICATION_PERMISSION_REQUEST = 1;

    public static void prepare() {
    }

    /** The master key both encrypts and decrypts. */
    public static KeyGenParameterSpec.Builder createKeyGenSpecBuilder(String alias) {
        return new KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT);
    }

    public static KeyGenParameterSpec.Builder configure(KeyGenParameterSpec.Builder builder) {
        return builder.setKeySize(256);
    }

    public static int checkSelfPermission(Activity activity) {
        return activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS);
    }

    public static void requestPermissions(Activity activity, String[] permissions) {
        activity.requestPermissions(permissions, NOTIFICATION_PERMISSION_REQUEST);
    }
}
