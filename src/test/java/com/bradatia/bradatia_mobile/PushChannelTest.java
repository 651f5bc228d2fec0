/*
 * Drives the notifications channel of MainActivity against a reset backend and an emptied
 * messaging topic set for each test. The calls covered are engine start, push settings, identity
 * sync, posting a system notification, marking ids seen, and picking a notification image. Each
 * test sends calls through Harness and then inspects what they left behind: the notification
 * channel and active notifications, the pending sync job, the messaging client's topics and token,
 * the requests the backend received and the bradatia_push_prefs file. registered waits for the
 * register-device request because it can arrive after the call has answered.
 */
package com.bradatia.bradatia_mobile;

import static com.bradatia.bradatia_mobile.Harness.PUSH;
import static com.bradatia.bradatia_mobile.Harness.args;
import static com.bradatia.bradatia_mobile.Harness.call;
import static com.bradatia.bradatia_mobile.Harness.prefs;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.Settings;

import backend.BackendServer;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class PushChannelTest {
    private BackendServer backend;
    private MainActivity activity;
    private FirebaseMessaging messaging;

    @Before
    public void setUp() throws Exception {
        // Hosts come first so the activity starts against the reset backend. The activity is
        // launched last, after the topics are emptied.
        backend = Harness.installHosts();
        messaging = FirebaseMessaging.getInstance(FirebaseApp.getInstance());
        // The messaging instance comes from getInstance and outlives a single test, so topics
        // subscribed earlier would otherwise spoil the set comparisons.
        messaging.topics.clear();
        activity = Harness.launch(null);
    }

    /**
     * A blank ARGB bitmap saved as PNG. The quality of 100 has no effect because PNG is lossless.
     */
    static byte[] png(int width, int height) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    private JSONObject registered() throws Exception {
        // Asserts the request arrives within Harness.await's ten seconds and then parses the body
        // of the first matching request.
        assertTrue(Harness.await(() -> backend.received.stream().anyMatch(r -> r.path.endsWith("/register-device/"))));
        return new JSONObject(backend.received.stream().filter(r -> r.path.endsWith("/register-device/")).findFirst().get().body);
    }

    private NotificationManager notifications() {
        return activity.getSystemService(NotificationManager.class);
    }

    private Notification posted(int id) {
        // get() throws NoSuchElementException when no active notification has that id, which fails
        // the test.
        return Arrays.stream(notifications().getActiveNotifications()).filter(n -> n.getId() == id).findFirst().get().getNotification();
    }

    private static boolean hasPicture(Notification notification) {
        // A picture counts as present only when the posted notification was built with
        // BigPictureStyle.
        return Notification.BigPictureStyle.class.getName().equals(notification.extras.getString(Notification.EXTRA_TEMPLATE));
    }

    @Test
    public void initPushEngineSetsUpChannelTopicsTokenAndSyncJob() throws Exception {
        Harness.Answer answer = call(activity, PUSH, "initPushEngine", null);
        assertEquals(true, answer.map().get("success"));
        assertEquals(true, answer.map().get("pushEnabled"));
        assertEquals(true, answer.map().get("topicAllUsers"));
        assertEquals(true, answer.map().get("topicPriceAlerts"));
        // Empty, since the preference file is new and no broadcast has been marked seen yet.
        assertEquals("", answer.map().get("lastBroadcastHash"));

        NotificationChannel channel = notifications().getNotificationChannel("bradatia_broadcast_channel");
        assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.getImportance());
        assertEquals(Notification.VISIBILITY_PUBLIC, channel.getLockscreenVisibility());
        assertTrue(channel.shouldVibrate() && channel.shouldShowLights() && channel.canShowBadge());
        assertNotNull(channel.getSound());
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS},
            shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        // Set.equals compares elements only, so the TreeSet matches whatever set type the
        // messaging client keeps.
        assertEquals(new TreeSet<>(Arrays.asList("bradatia_all_users", "bradatia_price_alerts")), messaging.topics);
        JSONObject device = registered();
        assertEquals(messaging.blockingGetToken(), device.getString("fcm_token"));
        assertEquals("android", device.getString("platform"));
        assertEquals("1.1.5+13", device.getString("app_version"));
        // Install id and username are empty because syncPushIdentity has not been called in this
        // test.
        assertEquals("", device.getString("install_id"));
        assertEquals("", device.getString("username"));
        // Polled, because the token is written to preferences after the call has answered.
        assertTrue(Harness.await(() -> messaging.blockingGetToken().equals(prefs("bradatia_push_prefs").getString("fcmToken", ""))));

        // The job is looked up by id 42019. The interval of 15 * 60 * 1000 gives 900,000 ms.
        JobInfo job = activity.getSystemService(JobScheduler.class).getPendingJob(42019);
        assertEquals(15 * 60 * 1000L, job.getIntervalMillis());
        assertEquals(BradatiaBackgroundSyncJobService.class.getName(), job.getService().getClassName());
    }

    @Test
    public void initPushEngineAnswersTheSavedTokenElseOneMadeFromTheDeviceId() throws Exception {
        // A fixed device id makes the fallback token predictable: it ends with the id's first
        // twelve characters, 0123456789ab of 0123456789abcdef.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        // Released in finally, so the blocked executor is freed even when an assertion fails.
        CountDownLatch release = new CountDownLatch(1);
        // Keeps the messaging client from fetching its token while the engine answers.
        messaging.executor.execute(() -> {
            try {
                release.await();
            } catch (InterruptedException ignored) {
            }
        });
        try {
            assertEquals("fcm_acme_0123456789ab", call(activity, PUSH, "initPushEngine", null).map().get("devicePushToken"));
            assertEquals("fcm_acme_0123456789ab", prefs("bradatia_push_prefs").getString("devicePushToken", ""));
            // Once a token is saved, the next engine start answers it in place of the id-based
            // fallback.
            prefs("bradatia_push_prefs").edit().putString("fcmToken", "saved-token-of-twenty-chars").apply();
            assertEquals("saved-token-of-twenty-chars", call(activity, PUSH, "initPushEngine", null).map().get("devicePushToken"));
        } finally {
            release.countDown();
            // Waits for the registration the freed token fetch sends, so it cannot land in the
            // next test's request log.
            registered();
        }
    }

    @Test
    public void savePushSettingsSubscribesTheTopicsToMatch() {
        // Push disabled leaves no topics subscribed, even with both topic flags set to true.
        call(activity, PUSH, "savePushSettings", args("pushEnabled", false, "topicAllUsers", true, "topicPriceAlerts", true));
        assertTrue(messaging.topics.isEmpty());
        assertFalse(prefs("bradatia_push_prefs").getBoolean("pushEnabled", true));

        // An empty map brings both topics back, so absent keys count as enabled rather than
        // keeping the saved false.
        call(activity, PUSH, "savePushSettings", args());
        assertEquals(2, messaging.topics.size());

        // Turning off only price alerts drops that topic and keeps the all-users one.
        assertEquals(true, call(activity, PUSH, "savePushSettings", args("topicPriceAlerts", false)).map().get("success"));
        assertEquals(Set.of("bradatia_all_users"), messaging.topics);
    }

    @Test
    public void syncPushIdentitySavesTheIdentityAndRegistersAKnownToken() throws Exception {
        String token = "known-token-0123456789";
        prefs("bradatia_push_prefs").edit().putString("fcmToken", token).apply();
        // The values are padded with spaces so the checks below show that each one is trimmed
        // before it is saved and sent.
        Harness.Answer answer = call(activity, PUSH, "syncPushIdentity",
            args("username", " alice ", "authToken", " tok ", "installId", " inst-1 ", "appVersion", " 2.0.0+20 "));
        assertEquals(token, answer.map().get("fcmToken"));
        assertEquals("alice", prefs("bradatia_push_prefs").getString("username", null));

        JSONObject device = registered();
        assertEquals(token, device.getString("fcm_token"));
        assertEquals("alice", device.getString("username"));
        assertEquals("inst-1", device.getString("install_id"));
        assertEquals("2.0.0+20", device.getString("app_version"));
        // The first request of this test, which is the registration. The auth header is sent as
        // "Token " followed by the trimmed token.
        BackendServer.Request request = backend.received.get(0);
        assertEquals("Token tok", request.header("Authorization"));
        assertEquals("inst-1", request.header("X-Sample-Install-Id"));
        // The sync also schedules the background job, with the same id 42019 used at engine start.
        assertNotNull(activity.getSystemService(JobScheduler.class).getPendingJob(42019));
    }

    @Test
    public void showSystemPushNotificationTakesItsPictureFromBytesElseUrl() {
        Harness.Answer answer = call(activity, PUSH, "showSystemPushNotification",
            args("title", "Hi", "body", "There", "id", 55, "hash", "h1", "imageBytes", png(40, 30)));
        assertEquals(true, answer.map().get("success"));
        assertEquals(55, answer.map().get("id"));
        Notification notification = posted(55);
        assertEquals("Hi", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("There", notification.extras.getString(Notification.EXTRA_TEXT));
        assertTrue(hasPicture(notification));
        // The notification's hash is added to the seen ids.
        assertTrue(prefs("bradatia_push_prefs").getStringSet("seen_native_ids", Set.of()).contains("h1"));

        // The backend serves the bytes at that path on loopback, so the URL branch loads the
        // picture over HTTP.
        backend.put("/picture.png", png(40, 30));
        String url = "http://127.0.0.1:" + backend.port() + "/picture.png";
        call(activity, PUSH, "showSystemPushNotification", args("title", "A", "body", "B", "id", 56, "imageUrl", url));
        assertTrue(hasPicture(posted(56)));
    }

    @Test
    public void showSystemPushNotificationPostsWithoutPictureWhenItHasNone() {
        String missing = "http://127.0.0.1:" + backend.port() + "/missing.png";
        // The three calls cover a URL the backend has nothing for, an ftp scheme and bytes that
        // are not an image. Each must still post, just without a picture.
        call(activity, PUSH, "showSystemPushNotification", args("body", "B", "id", 57, "imageUrl", missing));
        call(activity, PUSH, "showSystemPushNotification", args("body", "B", "id", 58, "imageUrl", "ftp://127.0.0.1/x.png"));
        call(activity, PUSH, "showSystemPushNotification", args("body", "B", "id", 59, "imageBytes", new byte[]{1, 2, 3}));
        for (int id = 57; id <= 59; id++) {
            assertFalse(hasPicture(posted(id)));
            // None of the three calls sets a title, so each shows the fallback title.
            assertEquals("ACME Alert", posted(id).extras.getString(Notification.EXTRA_TITLE));
        }
    }

    @Test
    public void markNativeSeenSkipsBlankIdsAndTrimsTheSetPast150() {
        // The blank " " entry is dropped, leaving a and b.
        call(activity, PUSH, "markNativeSeen", args("ids", Arrays.asList("a", " ", "b")));
        assertEquals(Set.of("a", "b"), prefs("bradatia_push_prefs").getStringSet("seen_native_ids", null));
        assertTrue(prefs("bradatia_push_prefs").getBoolean("bgSyncSeeded", false));

        List<String> ids = new ArrayList<>();
        // 149 new ids plus a and b make 151, which is past 150. The assertion below expects the
        // set cut to 120 and the last id of the list, id148, kept as lastBroadcastHash.
        for (int i = 0; i < 149; i++) {
            ids.add("id" + i);
        }
        call(activity, PUSH, "markNativeSeen", args("ids", ids));
        assertEquals(120, prefs("bradatia_push_prefs").getStringSet("seen_native_ids", null).size());
        assertEquals("id148", prefs("bradatia_push_prefs").getString("lastBroadcastHash", ""));
    }

    /**
     * Starts the pick, then answers the activity-for-result it launched with request code 2048.
     * Null content sends RESULT_CANCELED. Otherwise the bytes are registered at a content URI
     * ending in name and returned with RESULT_OK.
     */
    private Harness.Answer pick(byte[] content, String name) {
        Harness.Answer answer = Harness.start(activity, PUSH, "pickNotificationImage", null);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(2048, started.requestCode);
        if (content == null) {
            shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        } else {
            Uri uri = Uri.parse("content://media/picked/" + name);
            shadowOf(activity.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(content));
            shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(uri));
        }
        // Waits for the reply, because it comes only after the result has been handled.
        assertTrue(Harness.await(() -> answer.answered));
        return answer;
    }

    private static Bitmap decoded(Harness.Answer answer) {
        byte[] bytes = (byte[]) answer.map().get("imageBytes");
        // 0xFF 0xD8 is the JPEG start-of-image marker, so these checks show the picture was
        // re-encoded as JPEG whatever format went in.
        assertEquals((byte) 0xFF, bytes[0]);
        assertEquals((byte) 0xD8, bytes[1]);
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    @Test
    public void pickNotificationImageAnswersTheScaledJpeg() {
        Harness.Answer answer = pick(png(1920, 1080), "photo.png");
        assertEquals(true, answer.map().get("success"));
        assertEquals("photo.png", answer.map().get("fileName"));
        Bitmap image = decoded(answer);
        // 1920 by 1080 halves to 960 by 540: the width is capped at 960 and the height scaled by
        // the same factor.
        assertEquals(960, image.getWidth());
        assertEquals(540, image.getHeight());

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The picker launched is a chooser whose EXTRA_INTENT carries the GET_CONTENT request for
        // openable images.
        Intent picker = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        assertEquals("image/*", picker.getType());
        assertTrue(picker.getCategories().contains(Intent.CATEGORY_OPENABLE));
    }

    @Test
    public void pickNotificationImageKeepsSmallImagesAndThinOnesAtLeastOnePixel() {
        Bitmap small = decoded(pick(png(800, 600), "small.png"));
        // At 800 pixels wide the image is already under the 960 cap, so it keeps its size.
        assertEquals(800, small.getWidth());
        assertEquals(600, small.getHeight());
        Bitmap thin = decoded(pick(png(10000, 5), "thin.png"));
        assertEquals(960, thin.getWidth());
        // 5 × 960 / 10000 is 0.48, which still comes out as one pixel high rather than zero.
        assertEquals(1, thin.getHeight());
    }

    @Test
    public void pickNotificationImageAnswersFalseOnCancelNonImageOrASecondPick() {
        Harness.Answer cancelled = pick(null, null);
        assertEquals(false, cancelled.map().get("success"));
        assertEquals(true, cancelled.map().get("cancelled"));

        // Plain text cannot be decoded as an image, so the answer carries an error and no
        // imageBytes.
        Harness.Answer notImage = pick("plain text".getBytes(), "notes.txt");
        assertEquals(false, notImage.map().get("success"));
        assertNotNull(notImage.map().get("error"));
        assertFalse(notImage.map().containsKey("imageBytes"));

        // Neither start is awaited. The first answer is read straight away, so it must already be
        // answered, as cancelled, by the time the second start returns.
        Harness.Answer first = Harness.start(activity, PUSH, "pickNotificationImage", null);
        Harness.start(activity, PUSH, "pickNotificationImage", null);
        assertEquals(true, first.map().get("cancelled"));
    }
}
