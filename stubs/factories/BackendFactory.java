// Stand-in for library code merged into the app that no job of the app reaches: the members called.
package factories;

import transport.EventPayload;

public interface BackendFactory {
    Object create(EventPayload payload);
}
