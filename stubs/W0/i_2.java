// Stand-in for library code merged into the app that no job of the app reaches: the members called.
package W0;

public class i_2 extends o.h_2 {
}
