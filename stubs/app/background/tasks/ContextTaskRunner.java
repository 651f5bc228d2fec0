// Stand-in for library code merged into the app that no job of the app reaches: the members called.
package app.background.tasks;

import android.content.Context;

public final class ContextTaskRunner implements Runnable {
    public ContextTaskRunner(Context context, int kind) {
    }

    @Override
    public void run() {
    }
}
