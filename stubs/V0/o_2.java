// Stand-in for library code merged into the app that no job of the app reaches: the members called.
package V0;

public final class o_2 {
    public static final Object d = new Object();
    public Object a;
    public Object b = d;
}
