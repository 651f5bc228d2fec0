// Stand-in for Play services' executor that runs a listener at once on the calling thread.
package R0;

import java.util.concurrent.Executor;

public final class j_2 implements Executor {
    public static final j_2 a = new j_2();

    @Override
    public void execute(Runnable command) {
        command.run();
    }
}
