package tun;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.example.test_app.MainActivity;
import com.example.test_app.PacketCaptureVpnService;
import com.example.test_app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;

/**
 * The start, run under Robolectric as the Android host: it does the system's part and no more.
 * It launches MainActivity, presses Start, answers the VPN consent as granted, starts the service
 * the activity asked for, lets a tick pass and prints the screen; then presses Stop, delivers
 * that intent to the service and prints the screen again.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
  @Test
  public void start() throws Exception {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    activity.findViewById(R.id.start).performClick();
    ShadowActivity shadow = shadowOf(activity);
    // RESULT_OK is delivered with no consent dialog, whereas Android asks the user and may return
    // RESULT_CANCELED.
    shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
    ServiceController<PacketCaptureVpnService> service = Robolectric.buildService(
        PacketCaptureVpnService.class, nextStartedService(activity)).create().startCommand(0, 1);
    System.out.println(screen(activity));
    activity.findViewById(R.id.stop).performClick();
    service.withIntent(nextStartedService(activity)).startCommand(0, 2);
    System.out.println(screen(activity));
  }

  private static Intent nextStartedService(Activity activity) {
    return shadowOf(activity.getApplication()).getNextStartedService();
  }

  /** The status line and the flow list, once a tick has passed. */
  public static String screen(MainActivity activity) throws InterruptedException {
    // This is a fixed wait rather than a frame tick, so work still running after it is not shown.
    Thread.sleep(500);
    shadowOf(Looper.getMainLooper()).idle();
    StringBuilder sb = new StringBuilder(((TextView) activity.findViewById(R.id.status)).getText());
    ListView list = activity.findViewById(R.id.flows);
    for (int i = 0; i < list.getCount(); i++) sb.append('\n').append(list.getItemAtPosition(i));
    return sb.toString();
  }
}
