/*
 * Checks the app update channel of MainActivity: the version it reports from the package,
 * notImplemented for an unknown method name, an APK download handed to the system DownloadManager,
 * and a browser view intent for a link. Each test launches its own activity with no link and reads
 * the outcome through Robolectric's shadows of the download manager and the activity.
 */
package com.bradatia.bradatia_mobile;

import static com.bradatia.bradatia_mobile.Harness.UPDATE;
import static com.bradatia.bradatia_mobile.Harness.args;
import static com.bradatia.bradatia_mobile.Harness.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UpdateChannelTest {
    @Test
    public void getAppVersionAnswersTheManifestsVersionAndUnknownMethodsAreNotImplemented() {
        MainActivity activity = Harness.launch(null);
        Harness.Answer version = call(activity, UPDATE, "getAppVersion", null);
        assertEquals("1.1.5", version.map().get("versionName"));
        // The expected value is the Long 13L, because assertEquals on objects would fail against
        // an Integer 13.
        assertEquals(13L, version.map().get("versionCode"));
        assertEquals("com.bradatia.bradatia_mobile", version.map().get("packageName"));
        // An unknown name gets notImplemented rather than an error or a success map.
        assertTrue(call(activity, UPDATE, "noSuchMethod", args()).notImplemented);
    }

    @Test
    public void downloadUpdateEnqueuesTheApkToDownloads() {
        MainActivity activity = Harness.launch(null);
        Map<String, Object> answer = call(activity, UPDATE, "downloadUpdateViaDownloadManager",
            args("url", "https://www.acme.example/app.apk", "title", "Update", "description", "New version", "fileName", "new.apk")).map();
        assertEquals(true, answer.get("success"));
        DownloadManager manager = activity.getSystemService(DownloadManager.class);
        // The answered downloadId is a Long and is the key the shadow manager stores the enqueued
        // request under.
        DownloadManager.Request request = shadowOf(manager).getRequest((Long) answer.get("downloadId"));
        ShadowDownloadManager.ShadowRequest shadow = Shadow.extract(request);
        assertEquals(Uri.parse("https://www.acme.example/app.apk"), shadow.getUri());
        assertEquals("Update", shadow.getTitle().toString());
        assertEquals("New version", shadow.getDescription().toString());
        // The request carries the Android package archive MIME type, so the file is tagged as an
        // APK.
        assertEquals("application/vnd.android.package-archive", shadow.getMimeType().toString());
        String destination = shadow.getDestination().getPath();
        // The destination path is the failure message, and the check needs it to end in the public
        // Downloads folder plus the given file name.
        assertTrue(destination, destination.endsWith(Environment.DIRECTORY_DOWNLOADS + "/new.apk"));
    }

    @Test
    public void openDownloadUrlInBrowserStartsAViewIntent() {
        MainActivity activity = Harness.launch(null);
        assertEquals(true, call(activity, UPDATE, "openDownloadUrlInBrowser", args("url", "https://www.acme.example/get")).map().get("success"));
        // The browser intent is the next activity the shadow recorded as started, with the URL as
        // its data.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(Uri.parse("https://www.acme.example/get"), started.getData());
    }
}
