// Stand-in for library code merged into the app that no job of the app reaches: the members called.
package callbacks;

public interface TransportContext {
    void onSchedule(Exception error);
}
