package callbacks;

import android.content.Context;

import app.bridge.PushNotifications;

import tasks.Task;

import java.util.function.Consumer;

/**
 * Kind 2 listens for the token task that PushNotifications.subscribeTopics starts. A token is kept
 * and registered the way onNewToken does: saved as fcmToken and devicePushToken, then handed to
 * PushNotifications.registerToken, which posts it to the backend.
 */
public final class ContextRunnable implements Consumer<Task> {
    public final int kind;
    public final Context context;

    public ContextRunnable(int kind, Context context) {
        this.kind = kind;
        this.context = context;
    }

    @Override
    public final void accept(Task task) {
        // A failed task has no token to keep.
        if (!task.isSuccessful() || task.getResult() == null) {
            return;
        }
        String token = (String) task.getResult();
        context.getSharedPreferences("bradatia_push_prefs", Context.MODE_PRIVATE)
            .edit()
            .putString("fcmToken", token)
            .putString("devicePushToken", token)
            .apply();
        PushNotifications.registerToken(context, token);
    }
}
