/*
 * Mutable slot for one pending callback, stored untyped as an Object.
 */
package unnamed;

/** Holds the callback waiting for an activity result. */
public final class ResultHolder {
  public Object callback;
}
