/*
 * Test harness that builds a MainActivity, starts capture with VPN consent already granted, and
 * drives the resulting service through the shadow tun device: send writes a raw IP packet for the
 * service to read, and receive waits for the next packet the service writes back. Static helpers
 * build ICMP and UDP packets with the service's own builders and verify IP and TCP/UDP checksums
 * by one's complement summing.
 */
package com.example.test_app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.net.DatagramPacket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.util.Arrays;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowVpnService;

import tun.ShadowVpnServiceBuilder;
import tun.StartApp;

/** Starts the capture from the screen, with the VPN consent already given, and drives the tun. */
final class Capture {
  static final int CLIENT = 0x0A000801; // 10.0.8.1, the tun address
  static final int LOCALHOST = 0x7F000001;

  final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
  final ServiceController<PacketCaptureVpnService> controller;
  final PacketCaptureVpnService service;

  Capture() {
    // A null prepare result means consent is already given, so the Start click starts the service
    // without showing a consent dialog.
    ShadowVpnService.setPrepareResult(null);
    activity.findViewById(R.id.start).performClick();
    // The service is built from the start intent the click produced, so it sees what the screen
    // sent.
    controller = Robolectric.buildService(PacketCaptureVpnService.class,
        shadowOf(activity.getApplication()).getNextStartedService()).create().startCommand(0, 1);
    service = controller.get();
  }

  void send(byte[] packet) throws Exception {
    ShadowVpnServiceBuilder.device.write(ByteBuffer.wrap(packet));
  }

  /** The next packet that the app writes to the tun, or null when none comes in time. */
  byte[] receive(int timeoutMs) throws Exception {
    DatagramPacket p = new DatagramPacket(new byte[65535], 65535);
    ShadowVpnServiceBuilder.device.socket().setSoTimeout(timeoutMs);
    try {
      ShadowVpnServiceBuilder.device.socket().receive(p);
    } catch (SocketTimeoutException e) {
      return null;
    }
    return Arrays.copyOf(p.getData(), p.getLength());
  }

  String screen() throws Exception {
    return StartApp.screen(activity);
  }

  /** A UDP/IP packet from src to dst. */
  static byte[] udp(int src, int srcPort, int dst, int dstPort, byte[] data) {
    byte[] pkt =
        new PacketCaptureVpnService().buildUdpPacket(src, srcPort, dstPort, data.length, data);
    // Overwrites the destination address at bytes 16 to 19 with dst.
    PacketCaptureVpnService.writeInt(pkt, 16, dst);
    return pkt;
  }

  /** An ICMP echo request from the client. */
  static byte[] icmp(int dst) {
    byte[] pkt = new byte[28];
    // Protocol 1 is ICMP; the 28 bytes are a 20-byte IP header and an 8-byte ICMP header.
    new PacketCaptureVpnService().fillIpHeader(CLIENT, dst, 1, 28, pkt);
    pkt[20] = 8;
    return pkt;
  }

  /** Asserts that the one's complement sum over the IP header and over the TCP/UDP pseudo header
   * and segment is 0xFFFF, i.e. that both checksums verify. */
  static void assertChecksums(byte[] pkt) {
    assertEquals(0xFFFF, sum(pkt, 0, 20, 0));
    // The pseudo header sums the two addresses at bytes 12 to 19, the protocol byte and the
    // segment length, e.g. UDP's 17 plus 12 for a 4-byte payload.
    int pseudo = sum(pkt, 12, 20, (pkt[9] & 0xFF) + pkt.length - 20);
    assertEquals(0xFFFF, sum(pkt, 20, pkt.length, pseudo));
  }

  private static int sum(byte[] b, int from, int to, int start) {
    int s = start;
    for (int i = from; i < to; i += 2) {
      // An odd final byte is padded with a zero low byte; after the loop, carries are folded back
      // into 16 bits.
      s += ((b[i] & 0xFF) << 8) + (i + 1 < to ? b[i + 1] & 0xFF : 0);
    }
    while (s > 0xFFFF) s = (s & 0xFFFF) + (s >>> 16);
    return s;
  }
}
