// Stand-in for the Flutter engine's host activity; the engine and its screens are not here.
// onCreate configures the engine, the channels' handlers are kept by channel name, and
// invokeMethod plays the Flutter side calling a method on a channel.
package host;

import android.app.Activity;
import android.os.Bundle;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;

public class FlutterActivityBase extends Activity {
    private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        configureFlutterEngine();
    }

    /** Called from onCreate once the engine runs: the place to register the channels. */
    public void configureFlutterEngine() {
    }

    public void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        handlers.put(channel, handler);
    }

    /** A channel without a handler answers not implemented, as the engine does. */
    public void invokeMethod(String channel, String method, Object arguments, MethodChannel.Result result) {
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) {
            result.notImplemented();
        } else {
            handler.onMethodCall(new MethodCall(method, arguments), result);
        }
    }
}
