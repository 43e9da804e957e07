package com.example.test_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TcpRelayTest {
  /**
   * TCP flag bits as they appear in byte 13 of the TCP header.
   */
  private static final int FIN = 0x01;
  private static final int SYN = 0x02;
  private static final int RST = 0x04;
  private static final int PSH = 0x08;
  private static final int ACK = 0x10;
  private static final int CLIENT_PORT = 40000;

  private final Capture capture = new Capture();

  @After
  public void stop() {
    capture.controller.destroy();
  }

  /** A TCP/IP segment from the client to 127.0.0.1. */
  static byte[] segment(int srcPort, int dstPort, long seq, long ack, int flags, String data) {
    return new PacketCaptureVpnService().buildTcpPacket(Capture.CLIENT, srcPort, Capture.LOCALHOST,
        dstPort, seq, ack, flags, data.getBytes(), data.length());
  }

  private static ServerSocket server(int backlog) throws Exception {
    return new ServerSocket(0, backlog, InetAddress.getByName("127.0.0.1"));
  }

  /** The next segment to the client with exactly these flags; bare ACKs before it are skipped. */
  private byte[] expect(int flags) throws Exception {
    while (true) {
      byte[] pkt = capture.receive(3000);
      // Byte 33 is the TCP flags byte after the 20-byte IP header; a segment with any other flags
      // fails the assert.
      if ((pkt[33] & 0xFF) == flags) return pkt;
      assertEquals(ACK, pkt[33] & 0xFF);
    }
  }

  private static long seq(byte[] pkt) {
    // The sequence number is at TCP offset 4; the acknowledgment below is at offset 8.
    return PacketCaptureVpnService.readUnsignedInt(pkt, 24);
  }

  private static long ack(byte[] pkt) {
    return PacketCaptureVpnService.readUnsignedInt(pkt, 28);
  }

  private static String read(Socket socket, int n) throws Exception {
    socket.setSoTimeout(3000);
    // readNBytes blocks until n bytes arrive or the stream ends; the timeout turns a stall into a
    // failure.
    return new String(socket.getInputStream().readNBytes(n));
  }

  /** SYN, SYN-ACK and ACK with client ISN 1000; gives our ISN. */
  private long handshake(int port) throws Exception {
    capture.send(segment(CLIENT_PORT, port, 1000, 0, SYN, ""));
    byte[] synAck = expect(SYN | ACK);
    assertEquals(1001, ack(synAck));
    // Acknowledges our SYN, which used one sequence number.
    capture.send(segment(CLIENT_PORT, port, 1001, seq(synAck) + 1, ACK, ""));
    return seq(synAck);
  }

  @Test
  public void relaysAConnectionBothWays() throws Exception {
    try (ServerSocket server = server(50)) {
      int port = server.getLocalPort();
      long isn = handshake(port);
      capture.send(segment(CLIENT_PORT, port, 1001, isn + 1, PSH | ACK, "ping"));
      Socket peer = server.accept();
      assertEquals("ping", read(peer, 4));
      peer.getOutputStream().write("pong".getBytes());
      byte[] reply = expect(PSH | ACK);
      Capture.assertChecksums(reply);
      assertEquals(isn + 1, seq(reply));
      // 1001 plus the four bytes of ping.
      assertEquals(1005, ack(reply));
      assertEquals("pong", new String(reply, 40, reply.length - 40));
      peer.close();
      // Closing the peer ends the relay's read; the FIN follows the four bytes of pong, at isn+5.
      assertEquals(isn + 5, seq(expect(FIN | ACK)));
      // The client's FIN acknowledges the server's FIN, which used isn+5, so the acknowledgment is
      // isn+6.
      capture.send(segment(CLIENT_PORT, port, 1005, isn + 6, FIN | ACK, ""));
      // The final ACK covers the client's FIN: 1005 plus one.
      assertEquals(1006, ack(expect(ACK)));
    }
  }

  @Test
  public void segmentsOfUnknownSessionsGetReset() throws Exception {
    capture.send(segment(40001, 9, 5000, 777, ACK, ""));
    byte[] rst = expect(RST);
    // A reset for a segment with ACK set takes its sequence number from that segment's
    // acknowledgment, 777.
    assertEquals(777, seq(rst));
    capture.send(segment(40002, 9, 1000, 0, FIN, "hello"));
    // Without ACK, the reset acknowledges everything the segment used: 1000 plus 5 data bytes plus
    // 1 for the FIN.
    assertEquals(1006, ack(expect(RST | ACK)));
  }

  @Test
  public void repeatedSynGetsTheSameSynAck() throws Exception {
    try (ServerSocket server = server(50)) {
      byte[] syn = segment(CLIENT_PORT, server.getLocalPort(), 1000, 0, SYN, "");
      capture.send(syn);
      byte[] first = expect(SYN | ACK);
      capture.send(syn);
      byte[] second = expect(SYN | ACK);
      // A retransmitted SYN reuses the session instead of creating a new one with a new ISN.
      assertEquals(seq(first), seq(second));
      assertEquals(ack(first), ack(second));
    }
  }

  @Test
  public void dataBeforeTheRealConnectionIsBufferedInOrder() throws Exception {
    try (ServerSocket server = server(1)) {
      int port = server.getLocalPort();
      // Connections fill the accept queue until one waits. Then the relay's SYN is dropped too, and
      // its connection waits for a retransmit.
      List<SocketAddress> fillers = new ArrayList<>();
      SocketChannel filler;
      do {
        filler = SocketChannel.open();
        filler.configureBlocking(false);
        filler.bind(new InetSocketAddress("127.0.0.1", 0));
        filler.connect(new InetSocketAddress("127.0.0.1", port));
        fillers.add(filler.getLocalAddress());
        Thread.sleep(100);
      } while (filler.finishConnect());
      long isn = handshake(port);
      capture.send(segment(CLIENT_PORT, port, 1001, isn + 1, PSH | ACK, "abcd"));
      capture.send(segment(CLIENT_PORT, port, 1005, isn + 1, PSH | ACK, "efgh"));
      // Both in-order segments are acknowledged while they are still queued.
      assertEquals(1005, ack(expect(ACK)));
      assertEquals(1009, ack(expect(ACK)));
      assertEquals(8, capture.service.tcpSessions.values().iterator().next().pendingBytes);
      // The filler connections are accepted ahead of the relay's, so they are skipped.
      Socket peer = server.accept();
      while (fillers.contains(peer.getRemoteSocketAddress())) peer = server.accept();
      assertEquals("abcdefgh", read(peer, 8));
    }
  }

  @Test
  public void outOfOrderDataIsNotForwarded() throws Exception {
    try (ServerSocket server = server(50)) {
      int port = server.getLocalPort();
      long isn = handshake(port);
      capture.send(segment(CLIENT_PORT, port, 1005, isn + 1, PSH | ACK, "XXXX"));
      // A segment ahead of the expected 1001 is not accepted, so the ACK repeats 1001.
      assertEquals(1001, ack(expect(ACK)));
      capture.send(segment(CLIENT_PORT, port, 1001, isn + 1, PSH | ACK, "abcd"));
      Socket peer = server.accept();
      assertEquals("abcd", read(peer, 4));
      peer.setSoTimeout(300);
      InputStream in = peer.getInputStream();
      try {
        in.read();
        // Any byte that arrives within 300 ms means XXXX was forwarded.
        assertTrue("out-of-order bytes reached the server", false);
      } catch (SocketTimeoutException expected) {
      }
    }
  }

  @Test
  public void refusedDestinationGetsTheClientAReset() throws Exception {
    int port;
    try (ServerSocket closed = server(50)) {
      // Closing the server leaves a port with no listener, so the relay's connect is refused.
      port = closed.getLocalPort();
    }
    capture.send(segment(CLIENT_PORT, port, 1000, 0, SYN, ""));
    long isn = seq(expect(SYN | ACK));
    byte[] rst = expect(RST | ACK);
    // The reset follows the SYN-ACK's sequence number and acknowledges the SYN.
    assertEquals(isn + 1, seq(rst));
    assertEquals(1001, ack(rst));
  }
}
