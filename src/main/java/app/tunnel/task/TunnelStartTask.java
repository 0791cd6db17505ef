/*
 * Holds two unrelated jobs chosen by kind, with target, argument and the two numbers reused for
 * each. Kind 0 restarts the native tunnel for the VPN service, then posts a TunnelServiceTask to
 * the main looper to either tear down or begin monitoring. Any other kind forwards a
 * capture-sequence completion to the holder's callback.
 */
package app.tunnel.task;

import android.hardware.camera2.CameraCaptureSession;
import android.os.Handler;
import android.util.Log;

import camera.CaptureCallbackHolder;

import com.cyrevel.tunnel.CyrevelVpnService;

import config.ConfigUtils;

import mobile.Mobile;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Starts the tunnel on a TUN descriptor with the given MTU, or forwards a
 * completed capture sequence to its callback.
 */
public final class TunnelStartTask implements Runnable {
    public final int kind;
    public final Object target;
    public final Object argument;
    public final int intValue;
    public final long longValue;

    public TunnelStartTask(Object target, Object argument, int intValue, long longValue, int kind) {
        this.kind = kind;
        this.target = target;
        this.argument = argument;
        this.intValue = intValue;
        this.longValue = longValue;
    }

    @Override
    public final void run() {
        long longValue = this.longValue;
        int intValue = this.intValue;
        Object argument = this.argument;
        Object target = this.target;
        switch (this.kind) {
            case 0: {
                CyrevelVpnService service = (CyrevelVpnService) target;
                String config = (String) argument;
                try {
                    // Any running tunnel is stopped before the new start, and its returned string
                    // is ignored; if this call throws, the crash path below stops the service.
                    Mobile.stopTunnel();
                    try {
                        // The MTU is written into the JSON config, so {"a":1} with intValue 1400
                        // becomes {"a":1,"tun_mtu":1400}; a config that is not JSON passes on
                        // unchanged.
                        config = new JSONObject(config).put("tun_mtu", intValue).toString();
                    } catch (JSONException e) {
                        Log.w("CyrevelVPN", "config is not JSON, leaving the MTU unset: " + e.getMessage());
                    }
                    String err = Mobile.startTunnelWithTUN(longValue, ConfigUtils.resolve(service, config));
                    // A non-empty string from startTunnelWithTUN means failure, and
                    // TunnelServiceTask kind 0 then closes the descriptor and stops the service;
                    // an empty string starts monitoring.
                    if (err.length() > 0) {
                        Log.e("CyrevelVPN", "Tunnel start failed: " + err);
                        new Handler(service.getMainLooper()).post(new TunnelServiceTask(service, 0));
                    } else {
                        new Handler(service.getMainLooper()).post(new TunnelServiceTask(service, 1));
                    }
                    return;
                } catch (Exception e) {
                    Log.e("CyrevelVPN", "Tunnel start crashed: " + e.getMessage(), e);
                    new Handler(service.getMainLooper()).post(new TunnelServiceTask(service, 2));
                    return;
                }
            }
            // intValue is the sequence id and longValue the frame number passed to
            // onCaptureSequenceCompleted.
            default: {
                ((CameraCaptureSession.CaptureCallback) ((CaptureCallbackHolder) target).callback).onCaptureSequenceCompleted(
                        (CameraCaptureSession) argument, intValue, longValue);
                return;
            }
        }
    }
}
