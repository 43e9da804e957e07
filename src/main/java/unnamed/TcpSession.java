/*
 * Per-connection TCP state shared between the tun reader and the relay task: sequence numbers in
 * both directions, connection flags, the outbound SocketChannel and client data queued before that
 * channel exists. Segments towards the client are built with the destination as their source and
 * written to the tun. In the shown code, segment writes hold lock while they read and advance
 * nextSeq, so each sequence number and its advance stay together. close runs only once, and it
 * removes the session from the service map only while that map still holds this session for the
 * key.
 */
package unnamed;

import com.example.test_app.PacketCaptureVpnService;

import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.concurrent.ThreadLocalRandom;

/** One TCP connection between the client on the tun and its real destination. */
public final class TcpSession {
  public final Object lock = new Object();
  public final PacketCaptureVpnService service;
  public final String key;
  public final int srcIp;
  public final int srcPort;
  public final int dstIp;
  public final int dstPort;
  // Our next sequence number, starting from a random value.
  public volatile long nextSeq = ThreadLocalRandom.current().nextLong(1L << 32);
  // The client's next byte.
  public volatile long expectedSeq;
  public volatile boolean connected;
  public volatile boolean closed;
  public volatile long lastActivity = System.currentTimeMillis();
  // The real connection, null until it exists.
  public volatile SocketChannel channel;
  // Client data that arrived before the real connection exists.
  public final ArrayList<byte[]> pendingData = new ArrayList<>();
  public int pendingBytes;
  public volatile boolean remoteFinished;

  public TcpSession(PacketCaptureVpnService service, String key, int srcIp, int srcPort,
      int dstIp, int dstPort, long clientSeq) {
    this.service = service;
    this.key = key;
    this.srcIp = srcIp;
    this.srcPort = srcPort;
    this.dstIp = dstIp;
    this.dstPort = dstPort;
    // The client's SYN uses one sequence number, so the first expected byte is its ISN plus one,
    // wrapped to 32 bits: 1000 gives 1001, and 0xFFFFFFFF gives 0.
    this.expectedSeq = clientSeq + 1L & 0xFFFFFFFFL;
  }

  /** Writes to the tun a segment without payload from the destination to the client. */
  public static void send(TcpSession session, long seq, long ack, int flags) {
    session.service.writeToTun(session.service.buildTcpPacket(session.dstIp, session.dstPort,
        session.srcIp, session.srcPort, seq, ack, flags, null, 0));
  }

  /** Acknowledges to the client all that has been accepted. */
  public final void flush() {
    synchronized (lock) {
      if (!closed) send(this, nextSeq, expectedSeq, 0x10);
    }
  }

  public final void close() {
    synchronized (lock) {
      if (closed) return;
      closed = true;
    }
    service.tcpSessions.remove(key, this);
    try {
      SocketChannel ch = channel;
      if (ch != null) ch.close();
    } catch (Exception e) {
    }
  }
}
