/*
 * Estimates an iterable's size: the real size for a Collection, otherwise 10, e.g. for sizing a
 * new list.
 */
package unnamed;

import java.util.Collection;

public final class CollectionSizes {
  private static final int DEFAULT_CAPACITY = 10;

  public static int sizeOrDefault(Iterable<?> items) {
    return items instanceof Collection ? ((Collection<?>) items).size() : DEFAULT_CAPACITY;
  }
}
