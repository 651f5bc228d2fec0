// Stand-in for a Play services task: a result or an error, and a queue of listener nodes that
// run once the task is complete (notifyListeners runs those queued so far).
package tasks;

import java.util.ArrayList;
import java.util.List;

/**
 * Unlike Play services, whose getResult throws on an incomplete or failed task, getResult here
 * returns the stored value, which is null in those cases.
 */
public final class Task {
    public final ListenerQueue listeners = new ListenerQueue();
    private boolean complete;
    private Object result;
    private Exception exception;

    public static final class ListenerQueue {
        private final List<ListenerNode> nodes = new ArrayList<>();

        public synchronized void add(ListenerNode node) {
            nodes.add(node);
        }

        synchronized List<ListenerNode> drain() {
            List<ListenerNode> drained = new ArrayList<>(nodes);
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
        notifyListeners();
    }

    public void setException(Exception e) {
        complete(null, e);
    }

    public void notifyListeners() {
        synchronized (this) {
            if (!complete) {
                return;
            }
        }
        for (ListenerNode node : listeners.drain()) {
            node.run(this);
        }
    }
}
