/*
 * Kind 0 calls Mobile.stopTunnel and ignores its returned string; every other kind returns at
 * once.
 */
package app.tunnel.task;

import android.util.Log;

import mobile.Mobile;

/** Stops the native tunnel; other kinds do nothing. */
public final class TunnelStopTask implements Runnable {
    public final int kind;

    public TunnelStopTask(int kind) {
        this.kind = kind;
    }

    private final void noOp() {}

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                try {
                    Mobile.stopTunnel();
                    return;
                } catch (Exception e) {
                    // A failure is logged as a warning and swallowed, so run never throws an
                    // Exception from this call.
                    Log.w("CyrevelVPN", "stopTunnel failed: " + e.getMessage());
                    return;
                }
            }

            default: {
                return;
            }
        }
    }
}
