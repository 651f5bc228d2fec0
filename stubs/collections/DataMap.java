// Stand-in for the map type of a Firebase push message's data.
package collections;

import java.util.HashMap;

public final class DataMap extends HashMap<String, String> {
}
