// Stand-in for the Flutter engine's host activity; the engine and its screens are not here.
// onCreate configures the engine, the channels' handlers are kept by channel name, and
// invokeMethod plays the Flutter side calling a method on a channel.
package host;

import android.app.Activity;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class FlutterActivityBase extends Activity {
    private final Map<String, C1.k_2> handlers = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        configureFlutterEngine();
    }

    /** Called from onCreate once the engine runs: the place to register the channels. */
    public void configureFlutterEngine() {
    }

    public void setMethodCallHandler(String channel, C1.k_2 handler) {
        handlers.put(channel, handler);
    }

    /** A channel without a handler answers not implemented, as the engine does. */
    public void invokeMethod(String channel, String method, Object arguments, B1.k_2 result) {
        C1.k_2 handler = handlers.get(channel);
        if (handler == null) {
            result.c();
        } else {
            handler.d(new A0.h_2(method, arguments), result);
        }
    }
}
