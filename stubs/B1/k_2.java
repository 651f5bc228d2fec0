// Stand-in for the Flutter engine's result that a channel handler is handed: b answers the call,
// c says that the method is not implemented.
package B1;

import channel.ResultCallback;

public interface k_2 extends ResultCallback {
    void b(Object result);

    void c();

    @Override
    default void success(Object result) {
        b(result);
    }
}
