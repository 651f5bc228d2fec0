// Stand-in for library code merged into the app that no job of the app reaches: the members called.
package dispatch;

import android.content.Intent;

public interface IntentHandler {
    void handle(Intent intent);
}
