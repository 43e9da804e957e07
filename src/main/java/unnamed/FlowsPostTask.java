/*
 * Runnable that, when run with kind 1, reads the static MainActivity.instance and passes it the
 * map; any other kind, or no open activity, does nothing.
 */
package unnamed;

import com.example.test_app.MainActivity;

import java.util.Map;

/** Runs on the main thread. Kind 1 hands a flow snapshot to the open MainActivity. */
public final class FlowsPostTask implements Runnable {
  private final int kind;
  private final Map<?, ?> map;

  public FlowsPostTask(int kind, Map<?, ?> map) {
    this.kind = kind;
    this.map = map;
  }

  @Override
  public final void run() {
    MainActivity activity = MainActivity.instance;
    if (kind == 1 && activity != null) activity.showFlows(map);
  }
}
