// Stand-in for the other version's method call of the Flutter engine: h reads one argument.
package O;

public class Q_2 extends A0.h_2 {
    public Q_2(String method, Object arguments) {
        super(method, arguments);
    }

    public <T> T h(String key) {
        return m(key);
    }
}
