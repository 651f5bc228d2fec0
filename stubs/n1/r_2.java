// Stand-in for library code merged into the app that no job of the app reaches: the members called.
package n1;

public interface r_2 {
    Object a() throws Exception;
}
