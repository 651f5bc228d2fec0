/*
 * Replays a script of user and system actions against the app under Robolectric and prints what
 * happened after each one. The printout covers channel answers, posted notifications, scheduled
 * jobs, started activities, topics, backend requests, window flags, preferences and downloads. run
 * reads the script named by the script system property, act performs one action, and report prints
 * the channel answers that have come in, after settle has let background executors and the main
 * looper drain. Calls that wait on a fingerprint prompt or an image pick stay pending until a
 * later action completes them; the final report names those that never answered.
 */
package com.bradatia.bradatia_mobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.hardware.biometrics.BiometricPrompt;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.view.WindowManager;

import app.bridge.PushNotifications;
import backend.BackendServer;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;
import messages.RemoteMessage;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The start: runs the app under Robolectric as its users do, one script action a line (README).
 * Run with -Dtest=AppStart -Dscript=FILE; ordinary test runs leave it out.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    private BackendServer backend;
    private MainActivity activity;
    /**
     * pending and pendingAnswers are kept in step: index i in each belongs to the same call,
     * holding its method name and its answer.
     */
    private final List<String[]> pending = new ArrayList<>();
    private final List<Harness.Answer> pendingAnswers = new ArrayList<>();

    @Test
    public void run() throws Exception {
        backend = Harness.installHosts();
        // Each line is one action. Blank lines and lines starting with # are skipped; the first
        // word names the action, and the trimmed rest is its argument.
        for (String line : Files.readAllLines(new File(System.getProperty("script")).toPath())) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            String[] words = line.split("\\s+", 2);
            String rest = words.length > 1 ? words[1].trim() : "";
            // A failing action is printed and the script goes on, so one bad line does not stop
            // the run.
            try {
                act(words[0], rest);
            } catch (Exception e) {
                System.out.println("  failed: " + e);
            }
            // report(false) prints only answers that have arrived; report(true), after the last
            // line, also lists the calls still waiting.
            report(false);
        }
        report(true);
    }

    private void act(String action, String rest) throws Exception {
        // Any action other than launch first starts MainActivity with no deep link if none is
        // running.
        if (activity == null && !action.equals("launch")) {
            activity = Harness.launch(null);
        }
        switch (action) {
            case "launch":
                activity = Harness.launch(rest.isEmpty() ? null : rest);
                System.out.println("  MainActivity started" + (rest.isEmpty() ? "" : " with " + rest));
                break;
            case "call": {
                String[] parts = rest.split("\\s+", 3);
                // A channel name without a slash gets the com.bradatia.mobile/ prefix, so "call x
                // m" calls method m on com.bradatia.mobile/x.
                String channel = parts[0].contains("/") ? parts[0] : "com.bradatia.mobile/" + parts[0];
                // The optional third part is JSON converted for the channel. It is cast to a map
                // below, so a JSON value that is not an object throws and is printed as a failed
                // action.
                Object arguments = parts.length > 2 ? toFlutter(new JSONTokener(parts[2]).nextValue()) : null;
                // The open prompt and pending pick are noted before the call, so the wait below
                // also ends when the call opens a new one; such calls answer only after a later
                // prompt or pick action.
                BiometricPrompt openPrompt = ShadowBiometricPrompt.getCurrentPrompt();
                ShadowActivity.IntentForResult openPick = shadowOf(activity).peekNextStartedActivityForResult();
                Harness.Answer answer = Harness.start(activity, channel, parts[1], (Map<String, ?>) arguments);
                pending.add(new String[]{parts[1]});
                pendingAnswers.add(answer);
                Harness.await(() -> answer.answered || ShadowBiometricPrompt.getCurrentPrompt() != openPrompt
                    || shadowOf(activity).peekNextStartedActivityForResult() != openPick);
                break;
            }
            case "intent":
                activity.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(rest)));
                System.out.println("  new intent with " + rest);
                break;
            case "pick": {
                // Taking the next started activity for result consumes it, so each pick answers
                // one open request.
                ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
                if (started == null) {
                    System.out.println("  no image pick is open");
                } else if (rest.equals("cancel")) {
                    shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
                } else {
                    File file = new File(rest);
                    // The file is served under a content URI named after it, and that URI is
                    // returned as the picked data.
                    Uri uri = Uri.parse("content://com.android.providers.media.documents/document/" + file.getName());
                    shadowOf(activity.getContentResolver()).registerInputStream(uri, new FileInputStream(file));
                    shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(uri));
                }
                // Waits until every pending call has answered, including the one this pick
                // completes.
                Harness.await(() -> pendingAnswers.stream().allMatch(a -> a.answered));
                break;
            }
            case "fingerprint":
                // none means no sensor, sensor means a sensor with no enrolled finger, and
                // enrolled means both.
                if (rest.matches("none|sensor|enrolled")) {
                    Harness.fingerprint(!rest.equals("none"), rest.equals("enrolled"));
                    System.out.println("  fingerprint " + rest);
                } else {
                    System.out.println("  fingerprint none, sensor or enrolled");
                }
                break;
            case "prompt":
                prompt(rest.split("\\s+", 3));
                break;
            case "push": {
                JSONObject data = new JSONObject(rest);
                Bundle bundle = new Bundle();
                // Every JSON value is turned into its string form, so numbers and booleans arrive
                // as text.
                for (Iterator<String> keys = data.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    bundle.putString(key, data.get(key).toString());
                }
                messagingService().onMessageReceived(new RemoteMessage(bundle));
                System.out.println("  message delivered");
                break;
            }
            case "token":
                messagingService().onNewToken(rest);
                System.out.println("  token delivered");
                break;
            case "feed":
                backend.feed(200, new JSONObject().put("notifications", new JSONArray(rest)).toString());
                System.out.println("  feed set");
                break;
            case "sync": {
                BradatiaBackgroundSyncJobService service = Robolectric.buildService(BradatiaBackgroundSyncJobService.class).create().get();
                // The return value is ignored here; the action waits for jobFinished and prints
                // whether it came.
                service.onStartJob(Shadow.newInstanceOf(JobParameters.class));
                boolean finished = Harness.await(() -> shadowOf(service).getIsJobFinished());
                System.out.println(finished ? "  sync job finished" : "  sync job never finished");
                break;
            }
            case "show":
                show(rest);
                break;
            default:
                System.out.println("  unknown action " + action);
        }
    }

    /**
     * Builds a new service instance for each push or token action.
     */
    private BradatiaFirebaseMessagingService messagingService() {
        return Robolectric.buildService(BradatiaFirebaseMessagingService.class).create().get();
    }

    /** The phone's fingerprint prompt: shown, or acted on with a finger, a sensor error or its cancel button. */
    private void prompt(String[] words) {
        BiometricPrompt shown = ShadowBiometricPrompt.getCurrentPrompt();
        if (shown == null) {
            System.out.println("  no fingerprint prompt is open");
        } else if (words[0].isEmpty()) {
            System.out.println("  fingerprint prompt: " + shown.getTitle() + " | " + shown.getSubtitle() + " | "
                + shown.getDescription() + " | button " + shown.getNegativeButtonText());
        } else if (words[0].equals("ok")) {
            ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        } else if (words[0].equals("error") && words.length > 1) {
            // The code is parsed as an int, so a non-number throws and is reported as a failed
            // action; the text is optional.
            ShadowBiometricPrompt.authenticateCurrentSessionWithError(Integer.parseInt(words[1]), words.length > 2 ? words[2] : null);
        } else if (words[0].equals("cancel")) {
            // After the cancel button is clicked, the shadow is reset so the closed prompt is not
            // acted on again.
            Harness.clickCancel(shown);
            ShadowBiometricPrompt.reset();
        } else {
            System.out.println("  prompt, prompt ok, prompt error CODE TEXT or prompt cancel");
        }
    }

    /** Lets the app's background work finish, for ten seconds at most: the main looper idle, its executors empty. */
    private void settle() {
        // Before any launch there is no activity executor to check, so nothing is awaited.
        if (activity == null) {
            return;
        }
        ExecutorService messaging = FirebaseMessaging.getInstance(FirebaseApp.getInstance()).executor;
        // Both pools are checked before and after ran(messaging), so work the messaging executor
        // queues on them while it drains is caught on the second pass; the main looper is checked
        // last.
        Harness.await(() -> idle(PushNotifications.executor) && idle(activity.executor) && ran(messaging)
            && idle(PushNotifications.executor) && idle(activity.executor) && shadowOf(Looper.getMainLooper()).isIdle());
    }

    private static boolean idle(ExecutorService executor) {
        // The executors are expected to be ThreadPoolExecutors; idle means no task is running and
        // none is queued.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) executor;
        return pool.getActiveCount() == 0 && pool.getQueue().isEmpty();
    }

    /** True once a task given to this one-thread executor now has run, so that all before it have. */
    private static boolean ran(ExecutorService executor) {
        try {
            // A no-op submitted behind all earlier tasks finishes only after they do. If it takes
            // over 100 ms, this returns false and the await polls again.
            executor.submit(() -> { }).get(100, TimeUnit.MILLISECONDS);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** Prints the answers that came; with last, those that never did. */
    private void report(boolean last) {
        settle();
        // An entry that answered, or on the last report one that did not, is printed and removed
        // from both lists. i is stepped back after the removal so the entry that moved into slot i
        // is not skipped; unanswered entries on other reports are kept.
        for (int i = 0; i < pendingAnswers.size(); i++) {
            Harness.Answer answer = pendingAnswers.get(i);
            String method = pending.get(i)[0];
            if (answer.answered) {
                System.out.println("  " + method + " answered: " + (answer.notImplemented ? "not implemented" : describe(answer.value)));
            } else if (last) {
                System.out.println("  " + method + " never answered");
            } else {
                continue;
            }
            pendingAnswers.remove(i);
            pending.remove(i--);
        }
    }

    private void show(String what) {
        Context app = RuntimeEnvironment.getApplication();
        settle();
        switch (what) {
            case "notifications":
                for (StatusBarNotification posted : app.getSystemService(NotificationManager.class).getActiveNotifications()) {
                    Bundle extras = posted.getNotification().extras;
                    boolean picture = Notification.BigPictureStyle.class.getName().equals(extras.getString(Notification.EXTRA_TEMPLATE));
                    System.out.println("  notification " + posted.getId() + ": " + extras.getCharSequence(Notification.EXTRA_TITLE)
                        + " | " + extras.getCharSequence(Notification.EXTRA_TEXT) + (picture ? " | with picture" : " | no picture"));
                }
                break;
            case "jobs":
                for (JobInfo job : app.getSystemService(JobScheduler.class).getAllPendingJobs()) {
                    // The interval is shown in whole minutes, so a 900000 ms period prints as
                    // every 15 min.
                    System.out.println("  job " + job.getId() + ": " + job.getService().getShortClassName() + " every " + job.getIntervalMillis() / 60000 + " min");
                }
                break;
            case "activities":
                // Each getNextStartedActivity call removes the intent it returns, so this prints
                // every activity started since the last show and empties the list.
                for (Intent started; (started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
                    System.out.println("  started " + started);
                }
                break;
            case "topics":
                System.out.println("  topics " + FirebaseMessaging.getInstance(FirebaseApp.getInstance()).topics);
                break;
            case "backend":
                for (BackendServer.Request request : backend.received) {
                    System.out.println("  " + request.method + " " + request.path + " version=" + request.header("X-sample-app-version")
                        + " install=" + request.header("X-sample-install-id") + " auth=" + request.header("Authorization")
                        + (request.body.isEmpty() ? "" : " " + request.body));
                }
                break;
            case "screen":
                // FLAG_SECURE is tested as one bit of the window's layout flags.
                boolean secure = (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0;
                System.out.println("  screen " + (secure ? "secure (FLAG_SECURE set)" : "not secure (FLAG_SECURE clear)"));
                break;
            case "prefs":
                for (String name : new String[]{activity.pushPrefsName, activity.biometricPrefsName}) {
                    System.out.println("  " + name + ":");
                    // Keys are sorted through a TreeMap and string sets through a TreeSet, so the
                    // printout has a fixed order.
                    new TreeMap<>(Harness.prefs(name).getAll()).forEach((key, value) ->
                        System.out.println("    " + key + "=" + (value instanceof Set ? new TreeSet<>((Set<?>) value) : value)));
                }
                break;
            case "downloads": {
                ShadowDownloadManager downloads = shadowOf(app.getSystemService(DownloadManager.class));
                // Request ids are walked from 0 until as many requests have been found as the
                // shadow holds, so gaps in the ids are stepped over.
                for (long id = 0, found = 0; found < downloads.getRequestCount(); id++) {
                    DownloadManager.Request request = downloads.getRequest(id);
                    if (request != null) {
                        found++;
                        ShadowDownloadManager.ShadowRequest queued = Shadow.extract(request);
                        System.out.println("  download " + id + ": " + queued.getUri() + " -> " + queued.getDestination() + " | "
                            + queued.getTitle() + " | " + queued.getDescription() + " | " + queued.getMimeType());
                    }
                }
                break;
            }
            default:
                System.out.println("  show notifications, jobs, activities, topics, backend, screen, prefs or downloads");
        }
    }

    /** JSON as the Flutter side sends it; a string "@file:PATH" is the bytes of that file. */
    private static Object toFlutter(Object json) throws Exception {
        // substring(6) drops the six characters of @file:, leaving the path whose bytes are sent.
        if (json instanceof String && ((String) json).startsWith("@file:")) {
            return Files.readAllBytes(new File(((String) json).substring(6)).toPath());
        }
        if (json instanceof JSONObject) {
            JSONObject object = (JSONObject) json;
            // Object members are converted in place before Harness.fromJson turns the whole value
            // into channel types.
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                object.put(key, toFlutter(object.get(key)));
            }
        }
        return Harness.fromJson(json);
    }

    private static String describe(Object value) {
        if (value instanceof byte[]) {
            byte[] bytes = (byte[]) value;
            // inJustDecodeBounds reads only the image size, and the size is printed only when
            // outWidth is positive. A 30 by 20 PNG therefore prints as its byte count followed by
            // 30x20 image.
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
            return "<" + bytes.length + " bytes" + (bounds.outWidth > 0 ? ", " + bounds.outWidth + "x" + bounds.outHeight + " image" : "") + ">";
        }
        if (value instanceof Map) {
            // Map entries are described recursively and sorted by key, so nested byte arrays also
            // print as sizes.
            Map<String, String> shown = new TreeMap<>();
            ((Map<?, ?>) value).forEach((k, v) -> shown.put(String.valueOf(k), describe(v)));
            return shown.toString();
        }
        return String.valueOf(value);
    }
}
