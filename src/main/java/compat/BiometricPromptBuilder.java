package compat;

import android.content.Context;
import android.content.DialogInterface;
import android.hardware.biometrics.BiometricPrompt;

import java.util.concurrent.Executor;

/**
 * API 28+ calls for the system fingerprint prompt: the builder, and its negative button wired to
 * the listener given.
 */
public final class BiometricPromptBuilder {
    public static void ensureSupported() {
    }

    public static BiometricPrompt.Builder newBuilder(Context context) {
        return new BiometricPrompt.Builder(context);
    }

    public static BiometricPrompt.Builder configure(BiometricPrompt.Builder builder, Executor executor, DialogInterface.OnClickListener listener) {
        return builder.setNegativeButton("Cancel", executor, listener);
    }
}
