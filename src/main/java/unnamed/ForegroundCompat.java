/*
 * Wraps Service.startForeground with the manifest-declared service types and a fixed notification
 * id of 42, so every call replaces the same notification.
 */
package unnamed;

import android.app.Notification;
import android.app.Service;
import android.content.pm.ServiceInfo;

public final class ForegroundCompat {
  private static final int NOTIFY_ID = 42;

  /** The API 29+ form of startForeground, with the types the manifest declares. */
  public static void startForeground(Service service, Notification notification) {
    service.startForeground(NOTIFY_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MANIFEST);
  }
}
