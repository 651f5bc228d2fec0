package com.bradatia.bradatia_mobile;

import static com.bradatia.bradatia_mobile.Harness.UPDATE;
import static com.bradatia.bradatia_mobile.Harness.args;
import static com.bradatia.bradatia_mobile.Harness.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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
        assertEquals(13L, version.map().get("versionCode"));
        assertEquals("com.bradatia.bradatia_mobile", version.map().get("packageName"));
        assertTrue(call(activity, UPDATE, "noSuchMethod", args()).notImplemented);
    }
}
