// Stand-in for library code merged into the app that no job of the app reaches: the members called.
package P;

import android.os.Handler;
import android.os.Looper;

public final class k_2 {
    public static Handler a(Looper looper) {
        return Handler.createAsync(looper);
    }
}
