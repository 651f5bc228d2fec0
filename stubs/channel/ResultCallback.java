// Stand-in for the Flutter engine's method-call result, as the app's runnables answer it.
package channel;

public interface ResultCallback {
    void success(Object result);
}
