/*
 * Tests of the service's packet handling, most of them without real peers: flow counting for ICMP,
 * idle cleanup of TCP sessions and UDP channels, dropping of malformed IPv4 packets, checksum edge
 * cases and DNS name parsing. Each test starts a fresh capture and destroys the service
 * afterwards.
 */
package com.example.test_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.channels.DatagramChannel;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import unnamed.KeyValue;
import unnamed.TcpSession;

@RunWith(RobolectricTestRunner.class)
public class PacketCaptureVpnServiceTest {
  private final Capture capture = new Capture();
  private final PacketCaptureVpnService service = capture.service;

  @After
  public void stop() {
    capture.controller.destroy();
  }

  @Test
  public void icmpPacketBecomesAFlowLineAndNothingComesBack() throws Exception {
    capture.send(Capture.icmp(Capture.LOCALHOST));
    capture.send(Capture.icmp(Capture.LOCALHOST));
    // Two 28-byte echo requests give one flow of 2 packets and 56 bytes; ICMP is only counted and
    // is never answered.
    assertEquals("抓包中\nICMP 10.0.8.1:0 → 127.0.0.1:0，2 包，56 字节", capture.screen());
    assertNull(capture.receive(300));
  }

  @Test
  public void idleTcpSessionsAndUdpChannelsAreClosed() throws Exception {
    InetAddress localhost = InetAddress.getByName("127.0.0.1");
    try (ServerSocket server = new ServerSocket(0, 50, localhost);
        DatagramSocket udpServer = new DatagramSocket(0, localhost)) {
      int tcpPort = server.getLocalPort();
      service.handlePacket(TcpRelayTest.segment(40001, tcpPort, 100, 0, 0x02, ""), 40);
      service.handlePacket(TcpRelayTest.segment(40002, tcpPort, 100, 0, 0x02, ""), 40);
      int udpPort = udpServer.getLocalPort();
      byte[] datagram = Capture.udp(Capture.CLIENT, 40003, Capture.LOCALHOST, udpPort, new byte[1]);
      service.handlePacket(datagram, datagram.length);
      TcpSession idle = service.tcpSessions.get("40001>" + Capture.LOCALHOST + ":" + tcpPort);
      // Ages one session by 121 s, while the other, fresh session must survive cleanup.
      idle.lastActivity -= 121_000;
      String udpKey = "40003>" + Capture.LOCALHOST + ":" + udpPort;
      DatagramChannel channel = service.udpChannels.get(udpKey);
      // Marks the UDP channel as idle for 91 s, so cleanup removes and closes it.
      service.udpLastActive.put(udpKey, System.currentTimeMillis() - 91_000);

      service.cleanupIdleSessions();
      assertTrue(idle.closed);
      assertEquals(1, service.tcpSessions.size());
      assertTrue(service.udpChannels.isEmpty());
      assertFalse(channel.isOpen());
    }
  }

  @Test
  public void badPacketsAreDropped() throws Exception {
    byte[] ipv6 = Capture.icmp(Capture.LOCALHOST);
    // Version nibble 6 instead of 4.
    ipv6[0] = 0x65;
    byte[] ihlPastData = Capture.icmp(Capture.LOCALHOST);
    ihlPastData[0] = 0x48; // 32 bytes of header in 28
    byte[] totalPastData = Capture.icmp(Capture.LOCALHOST);
    // A total length of 29 exceeds the 28 bytes given.
    PacketCaptureVpnService.writeShort(totalPastData, 2, 29);
    for (byte[] pkt : new byte[][] {ipv6, ihlPastData, totalPastData}) {
      service.handlePacket(pkt, 28);
    }
    // 19 bytes cannot hold the minimum 20-byte IP header.
    service.handlePacket(Capture.icmp(Capture.LOCALHOST), 19);
    assertTrue(service.flows.isEmpty());
  }

  @Test
  public void checksumsVerifyWithOddLengthsAndZeroIsSentAsAllOnes() {
    byte[] odd = service.buildUdpPacket(Capture.LOCALHOST, 53, 40000, 3, new byte[] {1, 2, 3});
    Capture.assertChecksums(odd);
    byte[] zeroed = service.buildUdpPacket(Capture.LOCALHOST, 53, 40000, 2, new byte[2]);
    // The checksum C for an all-zero payload; using C as the payload adds C to a sum S whose
    // complement is C, giving 0xFFFF, so the computed checksum is 0.
    int sum = PacketCaptureVpnService.readShort(zeroed, 26);
    // This payload makes the computed checksum 0, which goes out as 0xFFFF.
    byte[] zero = service.buildUdpPacket(Capture.LOCALHOST, 53, 40000, 2,
        new byte[] {(byte) (sum >>> 8), (byte) sum});
    assertEquals(0xFFFF, PacketCaptureVpnService.readShort(zero, 26));
  }

  @Test
  public void dnsNamesFollowPointersAndStopAtLoops() {
    byte[] pkt = new byte[] {3, 'w', 'w', 'w', 7, 'e', 'x', 'a', 'm', 'p', 'l', 'e', 0,
        2, 'a', 'b', (byte) 0xC0, 4, 9, 9, (byte) 0xC0, 20};
    KeyValue name = PacketCaptureVpnService.parseDnsName(pkt, 13, pkt.length);
    assertEquals("ab.example", name.key);
    // The offset returned is just past the pointer, not where the pointer leads.
    assertEquals(18, name.value);
    // A name that points to itself yields null instead of looping forever.
    assertNull(PacketCaptureVpnService.parseDnsName(pkt, 20, pkt.length));
  }
}
