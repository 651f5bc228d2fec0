// Stand-in for library code merged into the app that no job of the app reaches: the members called.
package dispatch;

import scheduling.EventScheduler;
import transport.TransportEvent;

public final class DispatchTask implements Runnable {
    public final EventScheduler scheduler;
    public final TransportEvent event;
    public final Object payload;
    public final int kind;

    public DispatchTask(EventScheduler scheduler, TransportEvent event, Object payload, int kind) {
        this.scheduler = scheduler;
        this.event = event;
        this.payload = payload;
        this.kind = kind;
    }

    @Override
    public void run() {
    }
}
