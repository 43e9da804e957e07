/*
 * End-to-end tests of the UDP relay and DNS naming. Datagrams from the client reach a local
 * DatagramSocket, and its replies come back as checksummed UDP/IP packets. Failed connects do not
 * leak descriptors. A answers in a DNS reply from port 53 label later flows with the queried name.
 * The dns and answer helpers build minimal DNS messages by hand.
 */
package com.example.test_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.management.UnixOperatingSystemMXBean;
import java.io.ByteArrayOutputStream;
import java.lang.management.ManagementFactory;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UdpRelayTest {
  private static final int DNS_SERVER = 0x7F000099; // 127.0.0.153

  private final Capture capture = new Capture();

  @After
  public void stop() {
    capture.controller.destroy();
  }

  /** A DNS message with one question, example.test, and these answers. */
  private static byte[] dns(int flags, byte[]... answers) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // Header: ID, flags, one question and answers.length answers, then the question example.test
    // with type A and class IN.
    out.writeBytes(new byte[] {0x12, 0x34, (byte) (flags >>> 8), (byte) flags, 0, 1, 0,
        (byte) answers.length, 0, 0, 0, 0,
        7, 'e', 'x', 'a', 'm', 'p', 'l', 'e', 4, 't', 'e', 's', 't', 0, 0, 1, 0, 1});
    for (byte[] answer : answers) out.writeBytes(answer);
    return out.toByteArray();
  }

  /** An answer whose name points to the question's, with a TTL of 60 s. */
  private static byte[] answer(int type, byte... data) {
    byte[] rr = new byte[12 + data.length];
    // The name is a pointer to offset 12, where the question name starts after the 12-byte header;
    // class IN, a TTL of 60 and the data length follow the type.
    System.arraycopy(new byte[] {(byte) 0xC0, 12, 0, (byte) type, 0, 1, 0, 0, 0, 60, 0,
        (byte) data.length}, 0, rr, 0, 12);
    System.arraycopy(data, 0, rr, 12, data.length);
    return rr;
  }

  private static byte[] a(int last) {
    // An A record for 127.0.0.last.
    return answer(1, (byte) 127, (byte) 0, (byte) 0, (byte) last);
  }

  private static DatagramPacket receive(DatagramSocket server) throws Exception {
    DatagramPacket p = new DatagramPacket(new byte[1500], 1500);
    server.setSoTimeout(3000);
    server.receive(p);
    return p;
  }

  @Test
  public void datagramsReachTheServerAndRepliesComeBack() throws Exception {
    try (DatagramSocket server = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
      int port = server.getLocalPort();
      capture.send(Capture.udp(Capture.CLIENT, 40000, Capture.LOCALHOST, port, "ping".getBytes()));
      DatagramPacket p = receive(server);
      assertEquals("ping", new String(p.getData(), 0, p.getLength()));
      // Replies to the relay's own source address, which the service maps back to client port
      // 40000.
      server.send(new DatagramPacket("pong!".getBytes(), 5, p.getSocketAddress()));
      byte[] reply = capture.receive(3000);
      Capture.assertChecksums(reply);
      // Addresses and ports are swapped: the reply comes from the server and goes to the client.
      assertEquals(Capture.LOCALHOST, PacketCaptureVpnService.readInt(reply, 12));
      assertEquals(Capture.CLIENT, PacketCaptureVpnService.readInt(reply, 16));
      assertEquals(port, PacketCaptureVpnService.readShort(reply, 20));
      assertEquals(40000, PacketCaptureVpnService.readShort(reply, 22));
      assertEquals("pong!", new String(reply, 28, reply.length - 28));
    }
  }

  @Test
  public void datagramsThatCannotConnectLeaveNoSocketOpen() throws Exception {
    UnixOperatingSystemMXBean os =
        (UnixOperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
    try (DatagramSocket server = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
      byte[] ping = Capture.udp(Capture.CLIENT, 40000, Capture.LOCALHOST, server.getLocalPort(),
          "ping".getBytes());
      capture.send(ping);
      receive(server);
      // The descriptor count after one working channel exists, taken as a baseline.
      long open = os.getOpenFileDescriptorCount();
      // Broadcast needs SO_BROADCAST, so each connect is refused.
      for (int port = 41000; port < 41020; port++) {
        capture.send(Capture.udp(Capture.CLIENT, port, 0xFFFFFFFF, 9, "x".getBytes()));
      }
      // One thread reads the tun in order, so this ping reaching the server means the broadcasts
      // were already handled.
      capture.send(ping);
      receive(server);
      // Fewer than 10 new descriptors after 20 failures means the failed channels do not stay
      // open.
      assertTrue(os.getOpenFileDescriptorCount() - open < 10);
    }
  }

  @Test
  public void dnsAnswersNameTheFlowsToTheirAddresses() throws Exception {
    try (DatagramSocket server = new DatagramSocket(53, InetAddress.getByName("127.0.0.153"))) {
      // 0x0100 is a standard query with recursion desired.
      capture.send(Capture.udp(Capture.CLIENT, 40000, DNS_SERVER, 53, dns(0x0100)));
      // 0x8180 is a response without error, and both answers name example.test.
      byte[] response = dns(0x8180, a(7), a(8));
      server.send(
          new DatagramPacket(response, response.length, receive(server).getSocketAddress()));
      // Waiting for the relayed reply ensures that parseDnsResponse has already run.
      capture.receive(3000);
      capture.send(Capture.icmp(0x7F000007));
      capture.send(Capture.icmp(0x7F000008));
      String screen = capture.screen();
      // Each flow line carries the name looked up for its destination.
      assertTrue(screen, screen.contains("→ 127.0.0.7:0 example.test，1 包"));
      assertTrue(screen, screen.contains("→ 127.0.0.8:0 example.test，1 包"));
    }
  }

  @Test
  public void onlyGoodDnsAnswersAreStored() {
    PacketCaptureVpnService service = capture.service;
    // Response code 3 is an error, so its answers are ignored.
    byte[] error = dns(0x8183, a(7));
    // The response bit is clear, so this message is a query.
    byte[] query = dns(0x0100, a(7));
    byte[] cnameFirst = dns(0x8180, answer(5, (byte) 0xC0, (byte) 12), a(9));
    service.parseDnsResponse(error, error.length);
    service.parseDnsResponse(query, query.length);
    // One byte short cuts off the last answer, and nothing from the message is stored.
    service.parseDnsResponse(cnameFirst, cnameFirst.length - 1);
    assertTrue(service.ipHostnames.isEmpty());
    service.parseDnsResponse(cnameFirst, cnameFirst.length);
    // The CNAME is skipped, and the A record after it is stored under the question's name.
    assertEquals(Map.of("127.0.0.9", "example.test"), service.ipHostnames);
  }
}
