// Stand-in for library code merged into the app that no job of the app reaches: the members called.
package transport;

public class EventPayload {
}
