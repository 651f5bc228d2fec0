// Stand-in for the Flutter engine's method channel types: the result that a channel handler is
// handed (success answers the call, notImplemented says that the method is not implemented) and
// the handler itself.
package io.flutter.plugin.common;

import channel.ResultCallback;

public final class MethodChannel {
    public interface Result extends ResultCallback {
        void notImplemented();
    }

    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }
}
