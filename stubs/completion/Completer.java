// Stand-in for library code merged into the app that no job of the app reaches: the members called.
package completion;

public interface Completer {
    void complete(Object value);
}
