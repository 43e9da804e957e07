package tun;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.FileDescriptor;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.channels.DatagramChannel;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Stand-in for the VPN tun device, which only a phone has: a Robolectric shadow of
 * VpnService.Builder. establish() gives the descriptor of a UDP socket on 127.0.0.1 connected to
 * a second one, the device side, through which the start and the tests write packets into the
 * tun and read what the app writes. A UDP pair keeps one packet per read, as a tun does. The
 * other builder methods return the builder, as the real ones need libcore methods the JVM lacks.
 */
@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {
  // The device side of the last tun established.
  public static volatile DatagramChannel device;
  // The app's side, kept reachable so that its descriptor stays open.
  private static volatile DatagramChannel tun;

  @RealObject private VpnService.Builder builder;

  @Implementation
  protected VpnService.Builder setSession(String session) {
    return builder;
  }

  /**
   * The arguments are ignored, whereas Android throws IllegalArgumentException on a malformed
   * address or bad prefix length.
   */
  @Implementation
  protected VpnService.Builder addAddress(String address, int prefixLength) {
    return builder;
  }

  @Implementation
  protected VpnService.Builder addRoute(String address, int prefixLength) {
    return builder;
  }

  @Implementation
  protected VpnService.Builder addDnsServer(String address) {
    return builder;
  }

  @Implementation
  protected VpnService.Builder setMtu(int mtu) {
    return builder;
  }

  /**
   * This never returns null, unlike Android, which returns null when the app is not prepared; no
   * address, route or MTU set earlier takes effect.
   */
  @Implementation
  protected ParcelFileDescriptor establish() throws Exception {
    DatagramChannel app = DatagramChannel.open().bind(new InetSocketAddress("127.0.0.1", 0));
    DatagramChannel side = DatagramChannel.open().bind(new InetSocketAddress("127.0.0.1", 0));
    app.connect(side.getLocalAddress());
    side.connect(app.getLocalAddress());
    tun = app;
    device = side;
    Field fd = app.getClass().getDeclaredField("fd");
    fd.setAccessible(true);
    return new ParcelFileDescriptor((FileDescriptor) fd.get(app));
  }
}
