/*
 * Turns the outcome of the system biometric prompt into a single reply to a channel request. Only
 * the first callback to flip the shared AtomicBoolean from false to true replies, and later events
 * are ignored. Both outcomes are sent through success(), so the caller reads the success flag in
 * the map to tell which one happened.
 */
package app.bridge;

import channel.ResultCallback;

import kotlin.collections.MapsKt;

import kotlin.Pair;

import android.content.SharedPreferences;
import android.hardware.biometrics.BiometricPrompt;

import com.bradatia.bradatia_mobile.MainActivity;

import java.util.concurrent.atomic.AtomicBoolean;

public final class BiometricAuthCallback extends BiometricPrompt.AuthenticationCallback {
    public final MainActivity activity;
    public final SharedPreferences prefs;
    public final AtomicBoolean completed;
    public final ResultCallback result;

    public BiometricAuthCallback(AtomicBoolean atomicBoolean, ResultCallback resultCallback, SharedPreferences sharedPreferences, MainActivity mainActivity) {
        this.completed = atomicBoolean;
        this.result = resultCallback;
        this.prefs = sharedPreferences;
        this.activity = mainActivity;
    }

    @Override
    public final void onAuthenticationError(int errorCode, CharSequence charSequence) {
        super.onAuthenticationError(errorCode, charSequence);
        AtomicBoolean completed = this.completed;
        ResultCallback result = this.result;
        if (completed.compareAndSet(false, true)) {
            // A null error string from the system is replaced by a fixed message that points the
            // user to password or PIN; errorCode is passed through unchanged.
            String message = charSequence != null ? charSequence.toString() : null;
            result.success(MapsKt.mapOf(new Pair("success", Boolean.FALSE), new Pair("errorCode", Integer.valueOf(errorCode)), new Pair("error", message != null ? message : "Fingerprint sensor error. Use Password or PIN.")));
        }
    }

    @Override
    public final void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult authenticationResult) {
        super.onAuthenticationSucceeded(authenticationResult);
        AtomicBoolean completed = this.completed;
        ResultCallback result = this.result;
        SharedPreferences prefs = this.prefs;
        MainActivity activity = this.activity;
        if (completed.compareAndSet(false, true)) {
            // The stored username is returned as it is, while password and token go through
            // activity.decrypt. isDemo defaults to false when it is absent.
            String username = prefs.getString("username", "");
            result.success(MapsKt.mapOf(new Pair("success", Boolean.TRUE), new Pair("username", username == null ? "" : username), new Pair("password", activity.decrypt(prefs.getString("password", ""))), new Pair("token", activity.decrypt(prefs.getString("token", ""))), new Pair("isDemo", Boolean.valueOf(prefs.getBoolean("isDemo", false)))));
        }
    }
}
