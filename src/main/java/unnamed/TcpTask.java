/*
 * Runs one blocking relay per TCP session. It opens a protected socket to the destination, writes
 * the queued client data, publishes the channel on the session, then copies each read from the
 * destination to the client as a PSH|ACK segment. At the end of the stream it sends FIN|ACK. A
 * failed connect answers the client with RST|ACK and closes the session; any later failure only
 * closes the session.
 */
package unnamed;

import com.example.test_app.PacketCaptureVpnService;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

/** Kind 2 connects a TCP session to its destination and relays the replies to the client. */
public final class TcpTask implements Runnable {
  // One read fits in a 1500-byte packet with 40 bytes of headers.
  private static final int MAX_SEGMENT = 1460;

  private final int kind;
  private final PacketCaptureVpnService service;
  private final TcpSession session;

  public TcpTask(int kind, PacketCaptureVpnService service, TcpSession session) {
    this.kind = kind;
    this.service = service;
    this.session = session;
  }

  @Override
  public final void run() {
    if (kind == 2) relay();
  }

  private void relay() {
    SocketChannel channel = null;
    try {
      channel = SocketChannel.open();
      // protect keeps this socket's own traffic out of the VPN, so the relay does not loop back
      // into the tun.
      service.protect(channel.socket());
      channel.connect(new InetSocketAddress(
          PacketCaptureVpnService.formatIpAddress(session.dstIp), session.dstPort));
    } catch (Exception e) {
      try {
        if (channel != null) channel.close();
      } catch (Exception e2) {
      }
      synchronized (session.lock) {
        TcpSession.send(session, session.nextSeq, session.expectedSeq, 0x14); // RST|ACK
      }
      session.close();
      return;
    }
    try {
      // The queued data is written in arrival order while the session's monitor is held, and only
      // then is channel set and the queue emptied.
      synchronized (session) {
        for (byte[] data : session.pendingData) {
          ByteBuffer pb = ByteBuffer.wrap(data);
          while (pb.hasRemaining()) channel.write(pb);
        }
        session.pendingData.clear();
        session.pendingBytes = 0;
        session.channel = channel;
      }
      // A session closed while connecting had no channel to close.
      if (session.closed) channel.close();
      ByteBuffer buf = ByteBuffer.allocate(MAX_SEGMENT);
      while (channel.read(buf) >= 0) {
        synchronized (session.lock) {
          service.writeToTun(service.buildTcpPacket(session.dstIp, session.dstPort,
              session.srcIp, session.srcPort, session.nextSeq, session.expectedSeq, 0x18,
              buf.array(), buf.position())); // PSH|ACK
          // Each byte sent uses one sequence number, wrapped to 32 bits: after 4 bytes sent from
          // isn+1, the next is isn+5.
          session.nextSeq = session.nextSeq + buf.position() & 0xFFFFFFFFL;
        }
        buf.clear();
      }
      session.remoteFinished = true;
      synchronized (session.lock) {
        TcpSession.send(session, session.nextSeq, session.expectedSeq, 0x11); // FIN|ACK
        // The FIN uses one sequence number too, so isn+5 becomes isn+6.
        session.nextSeq = session.nextSeq + 1L & 0xFFFFFFFFL;
      }
      // The client's FIN shut the output down, so both sides are done.
      if (channel.socket().isOutputShutdown()) session.close();
    } catch (Exception e) {
      session.close();
    }
  }
}
