// Stand-in for library code merged into the app that no job of the app reaches: the members called.
package n1;

import android.content.Intent;

public interface l_2 {
    void a(Intent intent);
}
