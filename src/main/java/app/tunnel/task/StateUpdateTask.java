package app.tunnel.task;

import android.app.NotificationManager;

import app.update.ResultSender;

import camera.ActiveControl;
import camera.CameraImpl;
import camera.CameraState;
import camera.FutureAdapter;
import camera.FutureCallback;
import camera.FutureChain;
import camera.FutureResolver;
import camera.OperationCanceledException;

import com.cyrevel.tunnel.CyrevelVpnService;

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
                    // The notification id is always the same, so each post replaces the previous
                    // notification instead of adding another.
                    service.getSystemService(NotificationManager.class)
                            .notify(CyrevelVpnService.NOTIFICATION_ID, service.buildNotification());
                }
                return;
            }

            case 1: {
                ((ResultSender) this.target).sendResult(this.alive);
                return;
            }

            case 2: {
                CameraImpl camera = (CameraImpl) this.target;
                boolean enabled = this.alive;
                camera.activeResuming = enabled;
                // The flag is stored in every case, but tryOpen(false) is called only when enabling
                // a camera that is in PENDING_OPEN or OPENING_WITH_ERROR.
                if (enabled && (camera.state == CameraState.PENDING_OPEN || camera.state == CameraState.OPENING_WITH_ERROR)) {
                    camera.tryOpen(false);
                }
                return;
            }

            default: {
                ActiveControl control = (ActiveControl) this.target;
                boolean nextActive = this.alive;
                // Posting the same value twice does nothing.
                if (control.active != nextActive) {
                    control.active = nextActive;
                    if (nextActive) {
                        if (control.updatePending) {
                            FutureChain.from(FutureAdapter.getFuture(new FutureResolver(19, control.control)))
                                    .addCallback(new FutureCallback(6, control), control.executor);
                            // updatePending is cleared after the call, so this work runs once until
                            // it is set again.
                            control.updatePending = false;
                        }
                    } else {
                        OperationCanceledException exception = new OperationCanceledException("The camera control has became inactive.");
                        // A null completer means none is pending. It is cleared after being
                        // failed, so it is never failed twice.
                        if (control.completer != null) {
                            control.completer.setException(exception);
                            control.completer = null;
                        }
                    }
                }
                return;
            }
        }
    }
}
