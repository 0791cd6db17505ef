/*
 * Adapts the core's SocketProtector callback to VpnService.protect, so sockets the core opens
 * bypass the VPN routes.
 */
package bridge;

import android.net.VpnService;

import mobile.SocketProtector;

/** Lets the core keep its own sockets outside the tunnel. */
public final class SocketProtectorImpl implements SocketProtector {
    public final int kind;
    public final VpnService service;

    public SocketProtectorImpl(int kind, VpnService service) {
        this.kind = kind;
        this.service = service;
    }

    @Override
    public final boolean protect(long fd) {
        // The core passes the descriptor as a long and VpnService.protect takes an int, so it is
        // narrowed here.
        return service.protect((int) fd);
    }
}
