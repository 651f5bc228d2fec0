// Stand-in for library code merged into the app that no job of the app reaches: the members called.
package backends;

public interface TransportBackend {
}
