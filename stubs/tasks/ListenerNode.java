// Stand-in for a Play services task listener node: on its executor it hands the complete task to
// a listener, or applies a continuation to the task's result and completes the next task.
package tasks;

import java.util.concurrent.Executor;
import java.util.function.Consumer;
import java.util.function.Function;

public final class ListenerNode {
    private final Executor executor;
    private final Consumer<Task> listener;
    private final Function<Object, Object> continuation;
    private final Task next;

    public ListenerNode(Executor executor, Consumer<Task> listener) {
        this.executor = executor;
        this.listener = listener;
        this.continuation = null;
        this.next = null;
    }

    public ListenerNode(Executor executor, Function<Object, Object> continuation, Task next) {
        this.executor = executor;
        this.listener = null;
        this.continuation = continuation;
        this.next = next;
    }

    void run(Task task) {
        executor.execute(() -> {
            if (listener != null) {
                listener.accept(task);
            } else if (!task.isSuccessful()) {
                next.complete(null, task.getException());
            } else {
                try {
                    next.complete(continuation.apply(task.getResult()), null);
                } catch (Exception e) {
                    next.complete(null, e);
                }
            }
        });
    }
}
