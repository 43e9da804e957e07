/*
 * Immutable pair of two untyped references; either may be null, and callers cast them.
 */
package unnamed;

/** A key and its value, e.g. a map entry or a parsed name with the offset after it. */
public final class KeyValue {
  public final Object key;
  public final Object value;

  public KeyValue(Object key, Object value) {
    this.key = key;
    this.value = value;
  }
}
