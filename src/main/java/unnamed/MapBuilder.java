/*
 * Builds an insertion-ordered LinkedHashMap from pairs; a repeated key keeps its first position
 * but takes the last value.
 */
package unnamed;

import java.util.LinkedHashMap;
import java.util.Map;

public final class MapBuilder {
  /** A map holding the pairs in the order given. */
  public static Map<Object, Object> mapOf(KeyValue[] pairs) {
    Map<Object, Object> map = new LinkedHashMap<>();
    for (KeyValue pair : pairs) map.put(pair.key, pair.value);
    return map;
  }
}
