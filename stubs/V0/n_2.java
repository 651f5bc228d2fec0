// Stand-in for library code merged into the app that no job of the app reaches: the members called.
package V0;

import java.util.HashSet;
import java.util.Set;

public final class n_2 {
    public final Set<g1.a_2> a = new HashSet<>();
    public Set<Object> b;
}
