// Stand-in for Firebase's push message, read from the Bundle that delivers it: keys starting with
// "google." or "gcm." belong to the push service, "gcm.notification.*" make the notification
// payload, and every other string is data.
package messages;

import android.os.Bundle;

import collections.DataMap;
import payloads.NotificationPayload;

import java.util.Map;

public final class RemoteMessage {
    public final Bundle bundle;

    public RemoteMessage(Bundle bundle) {
        this.bundle = bundle;
    }

    public Map<String, String> getData() {
        DataMap data = new DataMap();
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            if (!key.startsWith("google.") && !key.startsWith("gcm.") && value instanceof String) {
                data.put(key, (String) value);
            }
        }
        return data;
    }

    public NotificationPayload getNotification() {
        String title = bundle.getString("gcm.notification.title");
        String body = bundle.getString("gcm.notification.body");
        String image = bundle.getString("gcm.notification.image");
        if (title == null && body == null && image == null) {
            return null;
        }
        return new NotificationPayload(title, body, image);
    }
}
