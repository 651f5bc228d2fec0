// Stand-in for library code merged into the app that no job of the app reaches: the members called.
package A0;

public abstract class m_2 {
    public Object f;

    public abstract boolean A(Throwable error);
}
