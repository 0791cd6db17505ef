package app.tunnel.task;

import A.C_2;
import A.p_2;

import M1.O4;

import android.app.NotificationManager;

import app.update.ResultSender;

import com.cyrevel.tunnel.CyrevelVpnService;

import t.B_2;
import t.s_2;
import t.x_2;

/**
 * Runnable shared by several callers: {@code kind} selects the target that
 * receives the boolean flag.
 */
public final class StateUpdateTask implements Runnable {
    public final int kind;
    public final Object target;
    public final boolean alive;

    public StateUpdateTask(Object target, boolean alive, int kind) {
        this.kind = kind;
        this.target = target;
        this.alive = alive;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                CyrevelVpnService service = (CyrevelVpnService) this.target;
                boolean connected = this.alive;
                // Acts only while monitoring and only on a real change, so the poll every 1.5 s
                // does not re-post an unchanged notification.
                if (service.monitoring && service.tunnelConnected != connected) {
                    service.tunnelConnected = connected;
                    // The notification id is always 1, so each post replaces the previous
                    // notification instead of adding another.
                    service.getSystemService(NotificationManager.class)
                            .notify(1, service.buildNotification());
                }
                return;
            }

            case 1: {
                Boolean result = this.alive;
                ((ResultSender) this.target).sendResult(result);
                return;
            }

            case 2: {
                B_2 camera = (B_2) this.target;
                boolean enabled = this.alive;
                camera.w0 = enabled;
                // The flag is stored in every case, but I(false) is called only when enabling a
                // camera that is in PENDING_OPEN or OPENING_WITH_ERROR.
                if (enabled && (camera.T == x_2.PENDING_OPEN || camera.T == x_2.OPENING_WITH_ERROR)) {
                    camera.I(false);
                }
                return;
            }

            default: {
                O3.e control = (O3.e) this.target;
                boolean nextActive = this.alive;
                // Posting the same value twice does nothing.
                if (control.b != nextActive) {
                    control.b = nextActive;
                    if (nextActive) {
                        if (control.c) {
                            t.k_2 cameraControl = (t.k_2) control.d;
                            J.i_2.d(O4.a(new C_2(19, cameraControl)))
                                    .a(new s_2(6, control), (I.i_2) control.e);
                            // c is cleared after the call, so this work runs once until c is set
                            // again.
                            control.c = false;
                        }
                    } else {
                        p_2 exception = new p_2("The camera control has became inactive.");
                        W.i_2 completer = (W.i_2) control.h;
                        // A null completer means none is pending. It is cleared after being
                        // failed, so it is never failed twice.
                        if (completer != null) {
                            completer.b(exception);
                            control.h = null;
                        }
                    }
                }
                return;
            }
        }
    }
}
