// Stand-in for the Flutter engine's method call: method is the method name, argument reads one argument.
package io.flutter.plugin.common;

import java.util.Map;

public class MethodCall {
    public final String method;
    private final Object arguments;

    public MethodCall(String method, Object arguments) {
        this.method = method;
        this.arguments = arguments;
    }

    /** The argument under key: null without arguments, a ClassCastException unless they are a map. */
    @SuppressWarnings("unchecked")
    public <T> T argument(String key) {
        if (arguments == null) {
            return null;
        }
        return (T) ((Map<String, Object>) arguments).get(key);
    }
}
