package tun;

import android.net.VpnService;

import java.net.DatagramSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowVpnService;

/**
 * Stand-in for the device's VPN routing: Robolectric's ShadowVpnService, which answers
 * protect(Socket), with protect(DatagramSocket) too. There is no tun route to leave, so every
 * socket is already protected.
 */
@Implements(VpnService.class)
public class ShadowProtectVpnService extends ShadowVpnService {
  @Implementation
  protected boolean protect(DatagramSocket socket) {
    // The socket is ignored; Android's protect can fail and return false.
    return true;
  }
}
