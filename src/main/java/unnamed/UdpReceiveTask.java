/*
 * Blocking loop for one outbound UDP channel. Each datagram it reads is wrapped as a UDP/IP packet
 * from the destination back to the client's port, written to the tun, and refreshes the key's idle
 * time. When a read throws, for example because the channel was closed, the loop ends, the channel
 * is unregistered and it is closed.
 */
package unnamed;

import com.example.test_app.PacketCaptureVpnService;

import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;

/** Brings the replies of one UDP channel back to the client as UDP/IP packets. */
public final class UdpReceiveTask implements Runnable {
  private static final int MAX_DATAGRAM = 65535;

  private final PacketCaptureVpnService service;
  private final String key;
  private final DatagramChannel channel;
  private final int dstIp;
  private final int dstPort;
  private final int srcPort;

  public UdpReceiveTask(PacketCaptureVpnService service, String key, DatagramChannel channel,
      int dstIp, int dstPort, int srcPort) {
    this.service = service;
    this.key = key;
    this.channel = channel;
    this.dstIp = dstIp;
    this.dstPort = dstPort;
    this.srcPort = srcPort;
  }

  @Override
  public final void run() {
    ByteBuffer buf = ByteBuffer.allocate(MAX_DATAGRAM);
    try {
      // Reads until the channel closes.
      while (true) {
        buf.clear();
        int n = channel.read(buf);
        // Replies from port 53 are parsed as DNS first, so the address-to-name entries exist
        // before the client sees the answer.
        if (dstPort == 53) service.parseDnsResponse(buf.array(), n);
        service.writeToTun(service.buildUdpPacket(dstIp, dstPort, srcPort, n, buf.array()));
        service.udpLastActive.put(key, System.currentTimeMillis());
      }
    } catch (Exception e) {
    }
    // A newer channel for the key stays.
    service.udpChannels.remove(key, channel);
    try {
      channel.close();
    } catch (Exception e) {
    }
  }
}
