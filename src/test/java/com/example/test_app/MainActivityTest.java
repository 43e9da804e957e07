/*
 * Robolectric tests of the screen and service lifecycle. Pressing Start asks for VPN consent
 * through an activity result. A granted result starts PacketCaptureVpnService exactly once, and a
 * denied one starts nothing. A started service runs in the foreground with a stop action, and the
 * screen's Stop button ends capture and updates the status text.
 */
package com.example.test_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
  private final ShadowActivity screen = shadowOf(activity);
  private final ShadowApplication app = shadowOf(activity.getApplication());

  private Intent pressStart() {
    activity.findViewById(R.id.start).performClick();
    // The intent of the consent activity started for a result; replying to it simulates the user's
    // choice.
    return screen.getNextStartedActivityForResult().intent;
  }

  @Test
  public void grantedConsentStartsTheServiceOnce() {
    Intent consent = pressStart();
    screen.receiveResult(consent, Activity.RESULT_OK, null);
    Intent started = app.getNextStartedService();
    assertEquals(PacketCaptureVpnService.class.getName(), started.getComponent().getClassName());
    // A second granted result for the same request must not start another service.
    screen.receiveResult(consent, Activity.RESULT_OK, null);
    assertNull(app.getNextStartedService());
  }

  @Test
  public void deniedConsentStartsNothing() {
    screen.receiveResult(pressStart(), Activity.RESULT_CANCELED, null);
    assertNull(app.getNextStartedService());
  }

  @Test
  public void serviceStartsAndStopStopsIt() throws Exception {
    Capture capture = new Capture();
    assertTrue(PacketCaptureVpnService.running);
    assertNotNull(capture.service.vpnInterface);
    Notification notification = shadowOf(capture.service).getLastForegroundNotification();
    // The notification's first action is the stop action, and its intent carries ACTION_STOP.
    assertEquals("停止抓包", notification.actions[0].title);
    assertEquals(PacketCaptureVpnService.ACTION_STOP,
        shadowOf(notification.actions[0].actionIntent).getSavedIntent().getAction());
    assertEquals("抓包中", capture.screen());

    capture.activity.findViewById(R.id.stop).performClick();
    // The Stop click sends the service another start intent; delivering it as a second command
    // ends capture.
    capture.controller.withIntent(shadowOf(capture.activity.getApplication())
        .getNextStartedService()).startCommand(0, 2);
    assertFalse(PacketCaptureVpnService.running);
    assertTrue(shadowOf(capture.service).isForegroundStopped());
    assertEquals("未抓包", capture.screen());
  }
}
