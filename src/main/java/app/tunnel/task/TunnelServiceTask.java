/*
 * Handles the service's tunnel lifecycle steps, selected by kind. TunnelStartTask posts kind 0
 * after a failed start, kind 1 after a successful one and kind 2 after a crash, all on the main
 * looper. Kind 1 then starts a thread running kind 3, which polls the native connection state and
 * posts StateUpdateTask updates back to the main looper. The monitoring flag on the service is
 * shared between the starter and the polling loop.
 */
package app.tunnel.task;

import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.cyrevel.tunnel.CyrevelVpnService;

import java.io.IOException;

import mobile.Mobile;

/**
 * Tunnel-service callbacks: close the TUN descriptor and stop the service,
 * start connection monitoring, or poll the connection state.
 */
public final class TunnelServiceTask implements Runnable {
    public final int kind;
    public final CyrevelVpnService service;

    public TunnelServiceTask(CyrevelVpnService service, int kind) {
        this.kind = kind;
        this.service = service;
    }

    @Override
    public final void run() {
        CyrevelVpnService service = this.service;
        switch (this.kind) {
            case 0: {
                ParcelFileDescriptor parcelFileDescriptor = service.tunnelFd;
                if (parcelFileDescriptor != null) {
                    try {
                        parcelFileDescriptor.close();
                    } catch (IOException e) {
                        // If close fails, the exception propagates unwrapped, so tunnelFd stays
                        // set and stopSelf is not reached.
                        throw TunnelServiceTask.<RuntimeException>rethrow(e);
                    }
                }
                service.tunnelFd = null;
                service.stopSelf();
                return;
            }

            case 1: {
                Log.i("CyrevelVPN", "VPN engine started; monitoring connection state");
                // The flag keeps a second start from launching another polling thread while one is
                // still running.
                if (!service.monitoring) {
                    service.monitoring = true;
                    new Thread(new TunnelServiceTask(service, 3)).start();
                    return;
                }
                return;
            }

            case 2: {
                ParcelFileDescriptor parcelFileDescriptor = service.tunnelFd;
                if (parcelFileDescriptor != null) {
                    try {
                        parcelFileDescriptor.close();
                    } catch (IOException e) {
                        throw TunnelServiceTask.<RuntimeException>rethrow(e);
                    }
                }
                service.tunnelFd = null;
                service.stopSelf();
                return;
            }

            default: {
                // The flag is checked before each poll, so clearing it ends the loop within one
                // sleep.
                while (service.monitoring) {
                    boolean connected = false;
                    try {
                        // A failed query counts as disconnected.
                        connected = "connected".equals(Mobile.getConnectionState());
                    } catch (Exception e) {
                        Log.w("CyrevelVPN", "getConnectionState failed: " + e.getMessage());
                    }
                    // Each result is posted whether or not it changed; StateUpdateTask kind 0
                    // rebuilds the notification only when the state differs.
                    new Handler(service.getMainLooper()).post(new StateUpdateTask(service, connected, 0));
                    try {
                        Thread.sleep(1500L);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                return;
            }
        }
    }

    /** Rethrows a checked exception without wrapping it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is unchecked, so the original checked exception is thrown as is; the
        // RuntimeException return type only lets callers write throw.
        throw (T) thrown;
    }
}
