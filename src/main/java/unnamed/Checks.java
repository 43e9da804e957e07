/*
 * Throws IndexOutOfBoundsException when a copy's end exceeds the length; an end equal to the
 * length passes.
 */
package unnamed;

public final class Checks {
  public static void checkCopyRange(int end, int length) {
    if (end > length) throw new IndexOutOfBoundsException("end " + end + " > length " + length);
  }
}
