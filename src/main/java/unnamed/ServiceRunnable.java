/*
 * Runnable for the capture service, chosen by kind: kind 0 closes idle sessions and then publishes
 * the flow table, and kind 1 reads raw IP packets from the tun stream into one reused buffer,
 * handing each to handlePacket until the service stops running, the stream ends or a read throws.
 */
package unnamed;

import com.example.test_app.PacketCaptureVpnService;

import java.io.FileInputStream;

/** Kind 0 is the periodic tick, kind 1 the tun reader. */
public final class ServiceRunnable implements Runnable {
  private static final int MAX_PACKET = 65535;

  private final PacketCaptureVpnService service;
  private final int kind;

  public ServiceRunnable(PacketCaptureVpnService service, int kind) {
    this.service = service;
    this.kind = kind;
  }

  @Override
  public final void run() {
    switch (kind) {
      case 0:
        service.cleanupIdleSessions();
        service.publishFlows();
        break;
      case 1:
        // One read gives one packet. The loop ends when the tun closes.
        FileInputStream in = service.tunInput;
        // Sized for the largest IPv4 packet, so no packet is cut short.
        byte[] buf = new byte[MAX_PACKET];
        try {
          while (PacketCaptureVpnService.running) {
            int n = in.read(buf);
            // A return of -1 marks the end of the stream; a tun closed under the read may throw
            // instead, which also ends the loop.
            if (n < 0) break;
            service.handlePacket(buf, n);
          }
        } catch (Exception e) {
        }
        break;
    }
  }
}
