// Stand-in for the Flutter engine's method-call handler of a channel.
package C1;

public interface k_2 {
    void d(A0.h_2 call, B1.k_2 result);
}
