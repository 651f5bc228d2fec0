// Stand-in for a Play services task: a result or an error, and a queue b of listener nodes that
// run once the task is complete (n runs those queued so far).
package R0;

import java.util.ArrayList;
import java.util.List;

public final class p_2 {
    public final Queue b = new Queue();
    private boolean complete;
    private Object result;
    private Exception exception;

    public static final class Queue {
        private final List<l_2> nodes = new ArrayList<>();

        public synchronized void d(l_2 node) {
            nodes.add(node);
        }

        synchronized List<l_2> drain() {
            List<l_2> drained = new ArrayList<>(nodes);
            nodes.clear();
            return drained;
        }
    }

    public synchronized boolean isSuccessful() {
        return complete && exception == null;
    }

    public synchronized Object getResult() {
        return result;
    }

    synchronized Exception getException() {
        return exception;
    }

    void complete(Object result, Exception exception) {
        synchronized (this) {
            if (complete) {
                return;
            }
            this.complete = true;
            this.result = result;
            this.exception = exception;
        }
        n();
    }

    public void j(Exception e) {
        complete(null, e);
    }

    public void n() {
        synchronized (this) {
            if (!complete) {
                return;
            }
        }
        for (l_2 node : b.drain()) {
            node.run(this);
        }
    }
}
