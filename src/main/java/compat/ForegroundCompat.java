/*
 * Wraps two framework calls that only exist on newer API levels, so callers can pick them behind a
 * version check.
 */
package compat;

import android.app.Notification;
import android.app.Service;
import android.content.pm.ServiceInfo;
import android.net.VpnService;

import com.cyrevel.tunnel.CyrevelVpnService;

/** Calls that exist only on newer releases; callers check the SDK level first. */
public final class ForegroundCompat {
    /** API 34+: the type must be one that the manifest declares for the service. */
    public static void startForeground(Service service, Notification notification) {
        // The connected-device type is passed together with the fixed notification id, so repeated
        // calls update the same notification.
        service.startForeground(CyrevelVpnService.NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE);
    }

    /** API 29+. */
    public static void setUnmetered(VpnService.Builder builder) {
        // An unmetered network lets the system treat the VPN's traffic as free.
        builder.setMetered(false);
    }
}
