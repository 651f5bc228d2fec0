// Stand-in for Play services' executor that runs a listener at once on the calling thread.
package tasks;

import java.util.concurrent.Executor;

public final class ImmediateExecutor implements Executor {
    public static final ImmediateExecutor INSTANCE = new ImmediateExecutor();

    @Override
    public void execute(Runnable command) {
        command.run();
    }
}
