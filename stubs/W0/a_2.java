// Stand-in for library code merged into the app that no job of the app reaches: the members called.
package W0;

import android.os.StrictMode;

public final class a_2 {
    public int c;
    public StrictMode.ThreadPolicy d;
}
