// Stand-in for library code merged into the app that no job of the app reaches: the members called.
package dispatch;

import scheduling.EventScheduler;
import transport.TransportEvent;

public final class DispatchTask implements Runnable {
    public DispatchTask(EventScheduler scheduler, TransportEvent event, Object payload, int kind) {
    }

    @Override
    public void run() {
    }
}
