/*
 * Exercises MainActivity's biometric channel: deep link hand-off, saving and reading encrypted
 * credentials, profile and PIN updates, the fingerprint prompt and its outcomes, the mail app and
 * the secure-screen flag. Each test launches the activity with a deep link, calls channel methods
 * through Harness.call, and checks both the answer map and what landed in
 * bradatia_biometric_prefs. Fingerprint hardware is set with Harness.fingerprint, and prompt
 * outcomes are driven through ShadowBiometricPrompt.
 */
package com.bradatia.bradatia_mobile;

import static com.bradatia.bradatia_mobile.Harness.BIOMETRICS;
import static com.bradatia.bradatia_mobile.Harness.args;
import static com.bradatia.bradatia_mobile.Harness.call;
import static com.bradatia.bradatia_mobile.Harness.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.biometrics.BiometricPrompt;
import android.net.Uri;
import android.util.Base64;
import android.view.WindowManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBiometricPrompt;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class BiometricChannelTest {
    private MainActivity activity;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        Harness.installHosts();
        // The launch intent's link is what getInitialDeepLink answers first.
        activity = Harness.launch("app://open/first");
        prefs = prefs("bradatia_biometric_prefs");
    }

    /**
     * checkBiometricStatus reports the saved values decrypted, together with the
     * hasSavedCredentials and biometricEnabled flags.
     */
    private Map<String, Object> status() {
        return call(activity, BIOMETRICS, "checkBiometricStatus", null).map();
    }

    @Test
    public void getInitialDeepLinkAnswersTheLatestLinkOnce() {
        // A blank link does not replace the launch link, which is answered once; the next call
        // gets an empty string until a new link arrives.
        activity.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(" ")));
        assertEquals("app://open/first", call(activity, BIOMETRICS, "getInitialDeepLink", null).map().get("deepLink"));
        assertEquals("", call(activity, BIOMETRICS, "getInitialDeepLink", null).map().get("deepLink"));
        activity.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("app://open/second")));
        assertEquals("app://open/second", call(activity, BIOMETRICS, "getInitialDeepLink", null).map().get("deepLink"));
    }

    @Test
    public void savedCredentialsAreStoredEncryptedAndReadBack() {
        call(activity, BIOMETRICS, "saveBiometricCredentials", args("username", "alice", "password", "pw", "token", "tk",
            "pin", "11111", "isDemo", true, "fullName", "Alice A", "phone", "555", "lastBalance", 12.5));
        // Only password, token and pin are checked for the ENC1: prefix; the other saved values
        // are read back as they were given.
        for (String key : new String[]{"password", "token", "pin"}) {
            assertTrue(prefs.getString(key, "").startsWith("ENC1:"));
        }
        Map<String, Object> status = status();
        assertEquals("pw", status.get("password"));
        assertEquals("tk", status.get("token"));
        assertEquals("11111", status.get("pin"));
        assertEquals(true, status.get("isDemo"));
        assertEquals("Alice A", status.get("fullName"));
        assertEquals(12.5, status.get("lastBalance"));
        assertEquals(true, status.get("hasSavedCredentials"));
        // biometricEnabled stays false after saving until a sensor with an enrolled finger is
        // present.
        assertEquals(false, status.get("biometricEnabled"));

        Harness.fingerprint(true, true);
        assertEquals(true, status().get("biometricEnabled"));
    }

    @Test
    public void storedValuesThatDoNotDecryptReadAsEmptyAndTheDefaultPinNeedsAToken() {
        // encrypt's output is split into three colon-separated parts with the Base64 ciphertext
        // last. Flipping one bit of its first byte makes the stored password fail to decrypt.
        String[] parts = activity.encrypt("secret").split(":");
        byte[] ciphertext = Base64.decode(parts[2], Base64.NO_WRAP);
        ciphertext[0] ^= 1;
        String tampered = parts[0] + ":" + parts[1] + ":" + Base64.encodeToString(ciphertext, Base64.NO_WRAP);
        // The pin is encrypted properly, yet it reads as empty while no token is saved, because
        // 12345 is the default PIN and needs a token.
        prefs.edit().putString("username", "bob").putString("password", tampered)
            .putString("pin", activity.encrypt("12345")).apply();
        Map<String, Object> status = status();
        // An undecryptable password reads as an empty string, and with no readable password or
        // token there are no saved credentials.
        assertEquals("", status.get("password"));
        assertEquals("", status.get("pin"));
        assertEquals(false, status.get("hasSavedCredentials"));

        // A token stored without the ENC1: prefix is returned as it is, and once it is present the
        // pin 12345 is answered.
        prefs.edit().putString("token", "plain-token").apply();
        status = status();
        assertEquals("plain-token", status.get("token"));
        assertEquals("12345", status.get("pin"));
        assertEquals(true, status.get("hasSavedCredentials"));
    }

    @Test
    public void updateCachedUserProfileReplacesOnlyGivenValidValues() {
        call(activity, BIOMETRICS, "updateCachedUserProfile", args("fullName", "Ann", "phone", "111", "lastBalance", 5.0));
        // The empty name and the negative balance are ignored, while the new phone replaces the
        // old one.
        call(activity, BIOMETRICS, "updateCachedUserProfile", args("fullName", "", "phone", "222", "lastBalance", -1.0));
        Map<String, Object> status = status();
        assertEquals("Ann", status.get("fullName"));
        assertEquals("222", status.get("phone"));
        assertEquals(5.0, status.get("lastBalance"));
    }

    @Test
    public void pinSwitchAndClearChangeTheSavedState() {
        // Saving a PIN answers it, stores it encrypted and turns fingerprint login on.
        Harness.Answer pin = call(activity, BIOMETRICS, "updateSavedPin", args("pin", "2468"));
        assertEquals("2468", pin.map().get("pin"));
        assertTrue(prefs.getString("pin", "").startsWith("ENC1:"));
        assertEquals("2468", activity.decrypt(prefs.getString("pin", "")));
        assertTrue(prefs.getBoolean("biometricEnabled", false));

        assertEquals(false, call(activity, BIOMETRICS, "setBiometricEnabled", args("enabled", false)).map().get("biometricEnabled"));
        assertFalse(prefs.getBoolean("biometricEnabled", true));

        call(activity, BIOMETRICS, "clearBiometricCredentials", null);
        // Clearing removes every key in the biometric prefs, not only the credentials.
        assertTrue(prefs.getAll().isEmpty());
    }

    @Test
    public void authenticateWithFingerprintRefusesWithoutSensorOrEnrolledFinger() {
        // With no sensor, the answer carries error code 12 and a hardware message; with a sensor
        // but no enrolled finger, it carries 11 and success false.
        Map<String, Object> noSensor = call(activity, BIOMETRICS, "authenticateWithFingerprint", args()).map();
        assertEquals(12, noSensor.get("errorCode"));
        assertTrue(((String) noSensor.get("error")).startsWith("Biometric hardware sensor is not functioning"));
        Harness.fingerprint(true, false);
        Map<String, Object> answer = call(activity, BIOMETRICS, "authenticateWithFingerprint", args()).map();
        assertEquals(11, answer.get("errorCode"));
        assertEquals(false, answer.get("success"));
    }

    /**
     * Starts the fingerprint call without waiting for its answer, because it answers only once the
     * prompt is acted on, and returns after the prompt is on screen.
     */
    private Harness.Answer prompt() {
        Harness.fingerprint(true, true);
        Harness.Answer answer = Harness.start(activity, BIOMETRICS, "authenticateWithFingerprint",
            args("title", "Log in", "subtitle", "Sub", "description", "Touch it"));
        Harness.await(() -> ShadowBiometricPrompt.getCurrentPrompt() != null);
        return answer;
    }

    @Test
    public void authenticateWithFingerprintAnswersTheSavedCredentialsOnce() {
        call(activity, BIOMETRICS, "saveBiometricCredentials", args("username", "alice", "password", "pw", "token", "tk"));
        Harness.Answer answer = prompt();
        BiometricPrompt shown = ShadowBiometricPrompt.getCurrentPrompt();
        assertEquals("Log in", shown.getTitle());
        assertEquals("Sub", shown.getSubtitle());
        assertEquals("Touch it", shown.getDescription());
        // The negative button text comes from BiometricPromptBuilder.configure.
        assertEquals("Cancel", shown.getNegativeButtonText());

        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        assertTrue(Harness.await(() -> answer.answered));
        // Clicking cancel after a success must not answer a second time, so count stays at 1.
        Harness.clickCancel(shown);
        assertEquals(1, answer.count);
        assertEquals(true, answer.map().get("success"));
        assertEquals("alice", answer.map().get("username"));
        assertEquals("pw", answer.map().get("password"));
        assertEquals("tk", answer.map().get("token"));
        // isDemo was not saved, so it reads back false.
        assertEquals(false, answer.map().get("isDemo"));
    }

    @Test
    public void authenticateWithFingerprintAnswersAnErrorOrTheCancelButton() {
        Harness.Answer failed = prompt();
        // The error code and message from the prompt are passed through unchanged.
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT, "Too many attempts");
        assertTrue(Harness.await(() -> failed.answered));
        assertEquals(BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT, failed.map().get("errorCode"));
        assertEquals("Too many attempts", failed.map().get("error"));

        Harness.Answer cancelled = prompt();
        // The negative button is answered as a cancel, distinct from an authentication error.
        Harness.clickCancel(ShadowBiometricPrompt.getCurrentPrompt());
        assertEquals(false, cancelled.map().get("success"));
        assertEquals(true, cancelled.map().get("cancelled"));
    }

    @Test
    public void openEmailAppStartsTheMailApp() {
        assertEquals(true, call(activity, BIOMETRICS, "openEmailApp", null).map().get("success"));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, started.getAction());
        // openEmailApp answers success after starting an ACTION_MAIN intent in the email app
        // category.
        assertTrue(started.getCategories().contains(Intent.CATEGORY_APP_EMAIL));
    }

    @Test
    public void setSecureScreenSetsAndClearsFlagSecure() {
        call(activity, BIOMETRICS, "setSecureScreen", args("secure", true));
        Harness.await(() -> true);
        // FLAG_SECURE is read as one bit of the window's layout flags after each call.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
        call(activity, BIOMETRICS, "setSecureScreen", args("secure", false));
        Harness.await(() -> true);
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE);
    }
}
