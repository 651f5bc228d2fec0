// Stand-in for library code merged into the app that no job of the app reaches: the members called.
package g1;

public interface a_2 {
    Object get();
}
