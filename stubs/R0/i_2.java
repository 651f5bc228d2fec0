// Stand-in for a Play services task completion source: a(result) completes its task a.
package R0;

public final class i_2 {
    public final p_2 a = new p_2();

    public void a(Object result) {
        a.complete(result, null);
    }
}
