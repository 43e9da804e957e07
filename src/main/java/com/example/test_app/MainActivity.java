/*
 * Screen that starts and stops the packet capture service and lists the flow snapshots handed to
 * it. Starting first asks VpnService.prepare for a consent screen. If none is needed, onResult
 * runs at once. Otherwise the answer returns through onActivityResult, which passes it once to the
 * callback held in pendingResult. The static instance field lets other code find the current
 * screen and call showFlows on it.
 */
package com.example.test_app;

import android.content.Intent;
import android.net.VpnService;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

import unnamed.ActivityResultCallback;
import unnamed.BaseActivity;
import unnamed.ResultHolder;

public final class MainActivity extends BaseActivity implements ActivityResultCallback {
  /**
   * Matches the consent screen's answer in onActivityResult; any other request code goes to the
   * base class.
   */
  private static final int REQUEST_CAPTURE = 20647;

  // The open screen, which receives the flow snapshots.
  public static volatile MainActivity instance;

  public ResultHolder pendingResult;
  private ArrayAdapter<String> flowAdapter;

  @Override
  protected final void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_main);
    flowAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
    ((ListView) findViewById(R.id.flows)).setAdapter(flowAdapter);
    // Set only after flowAdapter exists, so a snapshot delivered through instance never finds a
    // null adapter.
    instance = this;
  }

  @Override
  protected final void onDestroy() {
    // Cleared only if it still points here, so a newer screen created before this one is destroyed
    // keeps its reference.
    if (instance == this) instance = null;
    super.onDestroy();
  }

  /** The Start button: asks for the VPN consent when it is needed, then starts the capture. */
  public final void startCapture(View view) {
    // Returns null when this app already holds VPN consent, so the capture can start without
    // asking.
    Intent consent = VpnService.prepare(this);
    if (consent == null) {
      onResult(true);
      return;
    }
    ResultHolder holder = new ResultHolder();
    holder.callback = this;
    // Kept until the consent screen answers; onActivityResult reads the callback from it.
    pendingResult = holder;
    startActivityForResult(consent, REQUEST_CAPTURE);
  }

  @Override
  public final void onResult(boolean granted) {
    // A refusal does nothing, and the service is never started.
    if (granted) startForegroundService(new Intent(this, PacketCaptureVpnService.class));
  }

  /** The Stop button. */
  public final void stopCapture(View view) {
    // The stop request is sent as a service start carrying ACTION_STOP, which the service handles
    // by tearing down.
    startService(new Intent(this, PacketCaptureVpnService.class)
        .setAction(PacketCaptureVpnService.ACTION_STOP));
  }

  /** Shows a snapshot {running, flows}. */
  public final void showFlows(Map<?, ?> snapshot) {
    ((TextView) findViewById(R.id.status)).setText(Boolean.TRUE.equals(snapshot.get("running"))
        ? R.string.status_running : R.string.status_stopped);
    flowAdapter.clear();
    // Expects "flows" to be a list of maps with the keys read below.
    for (Object item : (List<?>) snapshot.get("flows")) {
      Map<?, ?> flow = (Map<?, ?>) item;
      Object hostname = flow.get("hostname");
      // The hostname gets a leading space only when present, so an unknown host adds an empty
      // string to the line.
      flowAdapter.add(getString(R.string.flow_line, flow.get("protocol"), flow.get("srcIp"),
          flow.get("srcPort"), flow.get("dstIp"), flow.get("dstPort"),
          hostname == null ? "" : " " + hostname, flow.get("packets"), flow.get("bytes")));
    }
  }

  @Override
  public final void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == REQUEST_CAPTURE) {
      ResultHolder holder = pendingResult;
      if (holder != null) {
        ActivityResultCallback cb = (ActivityResultCallback) holder.callback;
        if (cb != null) {
          // Cleared before the call, so a second result for the same request cannot start the
          // service twice.
          holder.callback = null;
          cb.onResult(resultCode == android.app.Activity.RESULT_OK);
        }
      }
      return;
    }
    super.onActivityResult(requestCode, resultCode, data);
  }
}
