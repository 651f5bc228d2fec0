// Stand-in for library code merged into the app that no job of the app reaches: the members called.
package scheduling;

import backends.TransportBackend;
import execution.Executor;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

public class EventScheduler {
    public static final Logger LOGGER = Logger.getLogger("EventScheduler");
    public final Map<String, TransportBackend> backends = new HashMap<>();
    public Executor executor;
}
