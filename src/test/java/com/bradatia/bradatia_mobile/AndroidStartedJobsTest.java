/*
 * Drives three entry points Android can call with no Flutter screen open: a push message handed to
 * the messaging service, a new token, and a run of the background sync job. Each runs against a
 * local backend from Harness.installHosts. Push tests build a RemoteMessage from string pairs,
 * then read back the posted notifications and the seen_native_ids set in bradatia_push_prefs. Sync
 * tests set the backend's feed, start the job and wait until it reports itself finished.
 * Notification ids are checked either as a broadcast id brought into range or as hashId of the
 * message id.
 */
package com.bradatia.bradatia_mobile;

import static com.bradatia.bradatia_mobile.Harness.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobParameters;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;

import backend.BackendServer;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;
import messages.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;

import java.util.Arrays;
import java.util.Set;

/** Push messages, new tokens and the sync job: what Android starts without the Flutter screens. */
@RunWith(RobolectricTestRunner.class)
public class AndroidStartedJobsTest {
    /**
     * Local server the app is pointed at; it serves images by path and the notification feed, and
     * its received list holds the requests that reached it.
     */
    private BackendServer backend;
    private BradatiaFirebaseMessagingService messaging;

    @Before
    public void setUp() throws Exception {
        backend = Harness.installHosts();
        // A fresh service for each test, created through Robolectric so it is ready before
        // messages arrive.
        messaging = Robolectric.buildService(BradatiaFirebaseMessagingService.class).create().get();
    }

    /**
     * Arguments come in key, value pairs, so an odd count would read past the end of the array;
     * every value is put as a string.
     */
    private void push(String... keysAndValues) {
        Bundle bundle = new Bundle();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            bundle.putString(keysAndValues[i], keysAndValues[i + 1]);
        }
        messaging.onMessageReceived(new RemoteMessage(bundle));
    }

    private static StatusBarNotification[] shown() {
        return RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class).getActiveNotifications();
    }

    /**
     * Returns the first active notification with that id, or null; callers read extras straight
     * from it, so a missing id fails the test with a NullPointerException.
     */
    private static Notification shown(int id) {
        return Arrays.stream(shown()).filter(n -> n.getId() == id).map(StatusBarNotification::getNotification).findFirst().orElse(null);
    }

    /**
     * A notification posted with BigPictureStyle records that style's class name as its template
     * extra, so this is how a downloaded picture is detected.
     */
    private static boolean hasPicture(Notification notification) {
        return Notification.BigPictureStyle.class.getName().equals(notification.extras.getString(Notification.EXTRA_TEMPLATE));
    }

    private static Set<String> seen() {
        return prefs("bradatia_push_prefs").getStringSet("seen_native_ids", Set.of());
    }

    /**
     * Mirrors the id the tests expect when there is no usable broadcast id: the sign bit is masked
     * off, so the remainder falls in 0 to 99999.
     */
    private static int hashId(String id) {
        return (id.hashCode() & 0x7fffffff) % 100000;
    }

    @Test
    public void aPushMessageIsShownOncePerIdWithItsPicture() {
        backend.put("/sale.png", PushChannelTest.png(30, 20));
        // Title and body are expected trimmed, and broadcast id 123456 gives notification id
        // 23456, its remainder by 100000.
        push("title", " Sale ", "body", " 50% off ", "id", "m1", "broadcast_id", "123456",
            "image_url", "http://127.0.0.1:" + backend.port() + "/sale.png");
        Notification notification = shown(23456);
        assertEquals("Sale", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("50% off", notification.extras.getString(Notification.EXTRA_TEXT));
        assertTrue(hasPicture(notification));

        // The same id m1 arrives again with a different broadcast id and must not post a second
        // notification.
        push("title", "Again", "body", "b", "id", "m1", "broadcast_id", "5");
        assertEquals(1, shown().length);
    }

    @Test
    public void aPushMessageFallsBackToItsNotificationPayloadThenDefaults() {
        backend.put("/payload.png", PushChannelTest.png(30, 20));
        // With no plain title, body, image or id keys, the gcm.notification.* payload and
        // google.message_id are used instead.
        push("gcm.notification.title", "From payload", "gcm.notification.body", "Payload body", "google.message_id", "g1",
            "gcm.notification.image", "http://127.0.0.1:" + backend.port() + "/payload.png");
        Notification notification = shown(hashId("g1"));
        assertEquals("From payload", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Payload body", notification.extras.getString(Notification.EXTRA_TEXT));
        assertTrue(hasPicture(notification));

        // A message with only a body gets the default title and no picture, and message_id serves
        // as its id.
        push("body", "only a body", "message_id", "m2");
        assertEquals("ACME Official Update", shown(hashId("m2")).extras.getString(Notification.EXTRA_TITLE));
        assertFalse(hasPicture(shown(hashId("m2"))));
        // With no id at all, the seen key is built from the hash codes of title and body: "T"
        // hashes to 84 and "B" to 66, which gives 84_66.
        push("title", "T", "body", "B");
        assertTrue(seen().contains("T".hashCode() + "_" + "B".hashCode()));
        assertTrue(seen().containsAll(Set.of("g1", "m2")));
    }

    @Test
    public void aPushMessagesBroadcastIdGivesTheNotificationId() {
        // Broadcast ids 100000 and -5 are expected at 7771 and 83643, so neither a zero remainder
        // nor a negative value gives id 0 or a negative id. A broadcast id that does not parse, or
        // is out of int range, falls back to hashId of the message id.
        push("body", "zero", "broadcast_id", "100000");
        push("body", "negative", "broadcast_id", "-5");
        push("body", "bad", "id", "bad-id", "broadcast_id", "12x");
        push("body", "overflow", "id", "big-id", "broadcast_id", "2147483648");
        assertEquals("zero", shown(7771).extras.getString(Notification.EXTRA_TEXT));
        assertEquals("negative", shown(83643).extras.getString(Notification.EXTRA_TEXT));
        assertEquals("bad", shown(hashId("bad-id")).extras.getString(Notification.EXTRA_TEXT));
        assertEquals("overflow", shown(hashId("big-id")).extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void aPushMessageIsNotShownWhenPushIsOffOrItsBodyIsBlank() {
        // The blank body is pushed before push is switched off, so both skip paths are covered,
        // and neither one marks its id as seen.
        push("title", "T", "body", "   ", "id", "blank");
        prefs("bradatia_push_prefs").edit().putBoolean("pushEnabled", false).apply();
        push("title", "T", "body", "B", "id", "off");
        assertEquals(0, shown().length);
        assertTrue(seen().isEmpty());
    }

    @Test
    public void aNewTokenOf20CharactersIsKeptAndRegistered() throws Exception {
        // topics is the test client's record of subscriptions; it is cleared so that the count
        // below comes only from this token.
        FirebaseMessaging client = FirebaseMessaging.getInstance(FirebaseApp.getInstance());
        client.topics.clear();
        // An 11-character token is dropped: nothing is saved and no topic is subscribed.
        messaging.onNewToken("short-token");
        assertNull(prefs("bradatia_push_prefs").getString("fcmToken", null));
        assertTrue(client.topics.isEmpty());

        // Surrounding spaces are trimmed before the token is stored under both keys. Two topics
        // are subscribed, and one registration request carries the token as fcm_token.
        messaging.onNewToken("  token-0123456789-abcdef  ");
        assertEquals("token-0123456789-abcdef", prefs("bradatia_push_prefs").getString("fcmToken", null));
        assertEquals("token-0123456789-abcdef", prefs("bradatia_push_prefs").getString("devicePushToken", null));
        assertEquals(2, client.topics.size());
        assertTrue(Harness.await(() -> backend.received.size() == 1));
        assertEquals("token-0123456789-abcdef", new org.json.JSONObject(backend.received.get(0).body).getString("fcm_token"));
    }

    /**
     * onStartJob must return true, meaning the job goes on after it returns; the helper then waits
     * until the job calls jobFinished.
     */
    private static void sync() {
        BradatiaBackgroundSyncJobService service = Robolectric.buildService(BradatiaBackgroundSyncJobService.class).create().get();
        assertTrue(service.onStartJob(Shadow.newInstanceOf(JobParameters.class)));
        assertTrue(Harness.await(() -> shadowOf(service).getIsJobFinished()));
    }

    /**
     * The feed body is an object whose notifications array holds the given items.
     */
    private void feed(String items) {
        backend.feed(200, "{\"notifications\":" + items + "}");
    }

    @Test
    public void theSyncJobSeedsOnItsFirstFeedThenShowsTheFirstNewUnreadItem() {
        // The install id, auth token and app version saved here are expected back as request
        // headers.
        prefs("bradatia_push_prefs").edit().putString("installId", "inst-9").putString("authToken", "tok")
            .putString("appVersion", "2.0.0+20").apply();
        // First run on an unseeded install: every feed id is marked seen and the seeded flag is
        // set, but nothing is shown.
        feed("[{\"id\":\"old\",\"body\":\"seen\"}]");
        sync();
        assertEquals(0, shown().length);
        assertTrue(seen().contains("old"));
        assertTrue(prefs("bradatia_push_prefs").getBoolean("bgSyncSeeded", false));
        BackendServer.Request request = backend.received.get(0);
        assertEquals("2.0.0+20", request.header("X-Sample-App-Version"));
        assertEquals("inst-9", request.header("X-Sample-Install-Id"));
        assertEquals("Token tok", request.header("Authorization"));

        backend.put("/news.png", PushChannelTest.png(30, 20));
        // In this feed, old is already seen, r is read and e has an empty body, so n1 is the first
        // candidate. Only one notification is posted per run, and n1's broadcast id 123456 gives
        // it id 23456.
        feed("[{\"id\":\"old\",\"body\":\"seen\"},{\"id\":\"r\",\"body\":\"read\",\"is_read\":true},{\"id\":\"e\",\"body\":\"\"},"
            + "{\"id\":\"n1\",\"title\":\"News\",\"body\":\"first\",\"broadcast_id\":123456,\"image_url\":\"http://127.0.0.1:"
            + backend.port() + "/news.png\"},{\"id\":\"n2\",\"body\":\"second\"}]");
        sync();
        assertEquals(1, shown().length);
        assertEquals("News", shown(23456).extras.getString(Notification.EXTRA_TITLE));
        assertTrue(hasPicture(shown(23456)));
        // The next run reaches n2, which has no title, so it gets the sync job's default title.
        sync();
        assertEquals("SAMPLE Official Update", shown(hashId("n2")).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void theSyncJobLooksAtFiveItemsAndKeepsIdsInRange() {
        // Seeding is marked done up front, so the first feed is shown rather than only recorded.
        prefs("bradatia_push_prefs").edit().putBoolean("bgSyncSeeded", true).apply();
        // Broadcast id 200000 is expected at 7772, another zero remainder kept away from id 0.
        feed("[{\"id\":\"a\",\"body\":\"x\",\"broadcast_id\":200000}]");
        sync();
        assertEquals("x", shown(7772).extras.getString(Notification.EXTRA_TEXT));
        // The sixth item is the only showable one, yet nothing new appears, because only the first
        // five feed items are looked at.
        feed("[{},{},{},{},{},{\"id\":\"sixth\",\"body\":\"y\"}]");
        sync();
        assertEquals(1, shown().length);
    }

    @Test
    public void theSyncJobFinishesQuietlyWhenPushIsOffOrTheFeedFails() {
        prefs("bradatia_push_prefs").edit().putBoolean("bgSyncSeeded", true).apply();
        // An HTTP 500 and then a body that is not JSON: each is still requested, but nothing is
        // shown and the job still finishes.
        backend.feed(500, "{\"notifications\":[{\"id\":\"a\",\"body\":\"x\"}]}");
        sync();
        backend.feed(200, "not json");
        sync();
        assertEquals(2, backend.received.size());
        // With push off, the job finishes without requesting the feed at all, so the request count
        // stays at two.
        prefs("bradatia_push_prefs").edit().putBoolean("pushEnabled", false).apply();
        feed("[{\"id\":\"a\",\"body\":\"x\"}]");
        sync();
        assertEquals(2, backend.received.size());
        assertEquals(0, shown().length);
    }
}
