package com.bradatia.bradatia_mobile;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.biometrics.BiometricPrompt;
import android.hardware.fingerprint.FingerprintManager;
import android.net.Uri;
import android.os.Looper;

import backend.BackendServer;
import io.flutter.plugin.common.MethodChannel;
import keystore.AndroidKeyStoreProvider;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** Plays the hosts of the app for the tests and the start: the Flutter side, the phone, the backend. */
public final class Harness {
    /**
     * Channel names the activity answers on; tests pass them as the channel argument of call and
     * start.
     */
    public static final String PUSH = "com.bradatia.mobile/notifications";
    public static final String BIOMETRICS = "com.bradatia.mobile/biometrics";
    public static final String UPDATE = "com.bradatia.mobile/app_update";
    /**
     * Static, so one backend serves every test in the JVM and is reset by installHosts rather than
     * rebuilt.
     */
    private static BackendServer backend;

    /** The key store provider and the backend, routed, as the phone and the network give them. */
    public static synchronized BackendServer installHosts() throws Exception {
        AndroidKeyStoreProvider.install();
        // Only the first call builds the backend; later calls reuse it and only route and reset
        // it.
        if (backend == null) {
            backend = new BackendServer();
        }
        backend.route();
        // Clearing the log means a test's backend.received.get(0) is the first request made during
        // that test, not one left over from an earlier test.
        backend.received.clear();
        // Feeds a status 200 with an empty notifications array, so a notifications request the app
        // makes after start-up gets a well-formed empty list.
        backend.feed(200, "{\"notifications\":[]}");
        return backend;
    }

    /**
     * A null link leaves the intent without data. setup() drives the activity through create,
     * start and resume before it is returned.
     */
    public static MainActivity launch(String link) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        if (link != null) {
            intent.setData(Uri.parse(link));
        }
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /** The Flutter side's view of one call: its answer, or that the method is not implemented. */
    public static final class Answer implements MethodChannel.Result {
        /**
         * Volatile because the activity may answer on another thread while await polls these
         * fields from the test thread.
         */
        public volatile boolean answered;
        public volatile boolean notImplemented;
        public volatile Object value;
        /**
         * Incremented on every reply, so a test can tell whether one call was answered more than
         * once.
         */
        public volatile int count;

        @Override
        public void success(Object result) {
            value = result;
            count++;
            answered = true;
        }

        @Override
        public void notImplemented() {
            notImplemented = true;
            count++;
            answered = true;
        }

        /**
         * Unchecked cast: it gives null after notImplemented and throws ClassCastException on use
         * if the reply was not a map.
         */
        @SuppressWarnings("unchecked")
        public Map<String, Object> map() {
            return (Map<String, Object>) value;
        }
    }

    /**
     * Blocks for up to ten seconds. If no reply comes, the Answer is returned with answered still
     * false rather than throwing.
     */
    public static Answer call(MainActivity activity, String channel, String method, Map<String, ?> arguments) {
        Answer answer = start(activity, channel, method, arguments);
        await(() -> answer.answered);
        return answer;
    }

    /**
     * Returns before any reply, for tests that must act first, such as delivering a picker result,
     * and only then wait.
     */
    public static Answer start(MainActivity activity, String channel, String method, Map<String, ?> arguments) {
        Answer answer = new Answer();
        activity.invokeMethod(channel, method, arguments, answer);
        return answer;
    }

    /** Idles the main looper until done holds, for ten seconds at most; false if it never did. */
    public static boolean await(BooleanSupplier done) {
        // Wall-clock deadline of 10,000 ms, counted from the first pass.
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            // Runs the tasks queued on the main looper first, so replies posted there land before
            // done is checked.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return true;
            }
            // Checked after done, so a condition that turns true on the last pass still counts as
            // success.
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                // The short sleep lets background threads move on between looper passes.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    /**
     * Reads the arguments as key, value pairs: args("a", 1, "b", 2) gives {a=1, b=2}. A key given
     * twice keeps its last value, and args() gives an empty map.
     */
    public static Map<String, Object> args(Object... keysAndValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    /** JSON as the Flutter side sends it: maps, lists, strings, booleans, int or double. */
    public static Object fromJson(Object json) throws Exception {
        if (json instanceof JSONObject) {
            Map<String, Object> map = new HashMap<>();
            for (Iterator<String> keys = ((JSONObject) json).keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, fromJson(((JSONObject) json).get(key)));
            }
            return map;
        }
        if (json instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) json).length(); i++) {
                list.add(fromJson(((JSONArray) json).get(i)));
            }
            return list;
        }
        // A Long that fits in an int becomes an Integer: 5L becomes 5. 3000000000L stays a Long
        // because intValue wraps it to a different number.
        if (json instanceof Long && (Long) json == ((Long) json).intValue()) {
            return ((Long) json).intValue();
        }
        // JSONObject.NULL becomes Java null; strings, booleans, doubles and ints pass through
        // unchanged.
        return json == JSONObject.NULL ? null : json;
    }

    /** The phone's fingerprint sensor: present or not, with a finger enrolled or not. */
    public static void fingerprint(boolean sensor, boolean enrolled) {
        // The shadow is tied to the application's FingerprintManager, so the settings apply to
        // every lookup of that service in the same test.
        ShadowFingerprintManager shadow = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(FingerprintManager.class));
        shadow.setIsHardwareDetected(sensor);
        shadow.setHasEnrolledFingerprints(enrolled);
    }

    /** Presses the prompt's negative button, as the phone does: its own listener is called. */
    public static void clickCancel(BiometricPrompt prompt) {
        // Reads private fields of the platform's BiometricPrompt by name, so this depends on those
        // field names in the Android build under test.
        Object button = ReflectionHelpers.getField(prompt, "mNegativeButtonInfo");
        DialogInterface.OnClickListener listener = ReflectionHelpers.getField(button, "listener");
        // The listener gets no dialog, only the negative button constant.
        listener.onClick(null, DialogInterface.BUTTON_NEGATIVE);
    }

    /**
     * Private mode, as the app opens its own preference files, so the test reads and writes the
     * same store.
     */
    public static android.content.SharedPreferences prefs(String name) {
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
    }
}
