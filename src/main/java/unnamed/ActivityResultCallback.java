/*
 * Callback that receives whether an activity result granted the request.
 */
package unnamed;

public interface ActivityResultCallback {
  void onResult(boolean granted);
}
