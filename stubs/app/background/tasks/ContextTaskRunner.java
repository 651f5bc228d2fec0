// Stand-in for library code merged into the app that no job of the app reaches: the members called.
package app.background.tasks;

import android.content.Context;

public final class ContextTaskRunner implements Runnable {
    public final Context context;
    public final int kind;

    public ContextTaskRunner(Context context, int kind) {
        this.context = context;
        this.kind = kind;
    }

    @Override
    public void run() {
    }
}
