// Stand-in for the Flutter engine's method call: f is the method name, m reads one argument.
package A0;

import java.util.Map;

public class h_2 {
    public final String f;
    private final Object arguments;

    public h_2(String method, Object arguments) {
        this.f = method;
        this.arguments = arguments;
    }

    /** The argument under key: null without arguments, a ClassCastException unless they are a map. */
    @SuppressWarnings("unchecked")
    public <T> T m(String key) {
        if (arguments == null) {
            return null;
        }
        return (T) ((Map<String, Object>) arguments).get(key);
    }
}
