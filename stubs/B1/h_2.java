// Stand-in for library code merged into the app that no job of the app reaches: the members called.
package B1;

import android.graphics.Typeface;

public interface h_2 {
    void b(Typeface typeface);
}
