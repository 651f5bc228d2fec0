// Stand-in for the other version's method-call handler of the Flutter engine.
package q0;

public interface k_2 {
    void b(O.Q_2 call, B1.k_2 result);
}
