// Stand-in for library code merged into the app that no job of the app reaches: the members called.
package o;

public class h_2 {
    public static final Object k = new Object();
    public static final h_2 j = new h_2();
    private Object value;

    /** Sets the value of future to update if it still holds expect. */
    public synchronized boolean g(h_2 future, Object expect, Object update) {
        synchronized (future) {
            if (future.value != expect) {
                return false;
            }
            future.value = update;
            return true;
        }
    }

    /** Wakes whoever waits on future. */
    public static void c(h_2 future) {
        synchronized (future) {
            future.notifyAll();
        }
    }
}
