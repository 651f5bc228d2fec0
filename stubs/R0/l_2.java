// Stand-in for a Play services task listener node: on its executor it hands the complete task to
// a listener, or applies a continuation to the task's result and completes the next task.
package R0;

import java.util.concurrent.Executor;
import java.util.function.Consumer;
import java.util.function.Function;

public final class l_2 {
    private final Executor executor;
    private final Consumer<p_2> listener;
    private final Function<Object, Object> continuation;
    private final p_2 next;

    public l_2(Executor executor, Consumer<p_2> listener) {
        this.executor = executor;
        this.listener = listener;
        this.continuation = null;
        this.next = null;
    }

    public l_2(Executor executor, Function<Object, Object> continuation, p_2 next) {
        this.executor = executor;
        this.listener = null;
        this.continuation = continuation;
        this.next = next;
    }

    void run(p_2 task) {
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
