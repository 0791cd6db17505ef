/*
 * Runs the device VPN as a foreground service driven by start commands. ACTION_START builds the
 * tun interface in establishTunnel and passes its descriptor to the core on a background thread.
 * ACTION_STOP, revoke and destroy all go through stopTunnel, and ACTION_UPDATE_NOTIFICATION only
 * refreshes the ongoing notification. The text fields and the kill-switch and connected flags are
 * shared state that commands update before buildNotification reads them. Any other command,
 * including a sticky restart, uses the core's running state and the held descriptor to choose
 * between monitoring, keeping and tearing down.
 */
package com.cyrevel.tunnel;

import bridge.SocketProtectorImpl;

import compat.ForegroundCompat;

import notification.ServiceStarter;

import app.tunnel.task.ServiceAction;
import app.tunnel.task.TunnelServiceTask;
import app.tunnel.task.TunnelStartTask;
import app.tunnel.task.TunnelStopTask;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.VpnService;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.IOException;

import mobile.Mobile;

public final class CyrevelVpnService extends VpnService {
    private static final String TAG = "CyrevelVPN";
    private static final String ACTION_START = "com.cyrevel.tunnel.START";
    private static final String ACTION_STOP = "com.cyrevel.tunnel.STOP";
    private static final String ACTION_UPDATE_NOTIFICATION = "com.cyrevel.tunnel.UPDATE_NOTIFICATION";
    public static final int NOTIFICATION_ID = 1;

    /**
     * Set by a successful establish and cleared by stopTunnel; a later START closes the old one.
     * When it is non-null but the core is not running, the KEEP case treats a start as still in
     * progress.
     */
    public ParcelFileDescriptor tunnelFd;
    /**
     * Set before the liveness thread starts so repeated commands don't launch a second one;
     * cleared by stopTunnel and by the tear-down path.
     */
    public volatile boolean monitoring;

    /**
     * Together with tunnelConnected, this picks the notification text; both come from intent
     * extras, and START resets tunnelConnected to false.
     */
    public boolean killSwitchActive = false;
    public boolean tunnelConnected = false;
    /**
     * Defaults stay in use until an intent carries the matching text_ extra.
     */
    public String connectingText = "Connecting\u2026";
    public String connectedText = "Connected";
    public String killSwitchOffText = "Protection: traffic blocked outside the tunnel";
    public String killSwitchOnText = "Connected \u00b7 kill switch on";
    public String disconnectText = "Disconnect";

    @Override
    public final void onCreate() {
        super.onCreate();
        // Point core logs at app storage. Best-effort: a failure here must not
        // block the VPN itself.
        try {
            java.io.File logDir = new java.io.File(getFilesDir(), "logs");
            String err = Mobile.setLogDirectory(logDir.getAbsolutePath());
            if (err != null && !err.isEmpty()) {
                Log.w(TAG, "core logging unavailable: " + err);
            } else {
                Log.i(TAG, "core logging to " + logDir.getAbsolutePath());
            }
        } catch (Throwable t) {
            Log.w(TAG, "core logging setup failed: " + t.getMessage());
        }
        // Notification channels exist only from Android O, so the channel is registered here
        // before any notification is built.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ServiceStarter.prepareChannels();
            NotificationChannel channel = ServiceStarter.newChannel();
            ServiceStarter.registerChannel(channel);
            getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
    }

    @Override
    public final void onDestroy() {
        Log.i(TAG, "onDestroy (tun held: " + (tunnelFd != null) + ")");
        // Releases the tun descriptor and the notification even when the service is destroyed
        // without a STOP command.
        stopTunnel();
        super.onDestroy();
    }

    @Override
    public final void onRevoke() {
        // The system calls this when VPN permission is taken away, for example by another VPN app;
        // teardown is the same as for STOP.
        stopTunnel();
        super.onRevoke();
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "onStartCommand action=" + (intent != null ? intent.getAction() : null) + " startId=" + startId + " flags=" + flags);
        // Only the notification is refreshed. A flag keeps its value when its extra is absent, and
        // no foreground or tunnel state changes.
        if (intent != null && ACTION_UPDATE_NOTIFICATION.equals(intent.getAction())) {
            applyTextExtras(intent);
            if (intent.hasExtra("kill_switch_active")) {
                killSwitchActive = intent.getBooleanExtra("kill_switch_active", false);
            }
            if (intent.hasExtra("tunnel_connected")) {
                tunnelConnected = intent.getBooleanExtra("tunnel_connected", false);
            }
            getSystemService(NotificationManager.class)
                    .notify(NOTIFICATION_ID, buildNotification());
            return START_NOT_STICKY;
        }
        if (intent != null && ACTION_STOP.equals(intent.getAction())) {
            // Goes foreground before stopping, in case the stop arrived through
            // startForegroundService. API 34 and later use ForegroundCompat; earlier versions use
            // the plain call.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                ForegroundCompat.startForeground(this, buildNotification());
            } else {
                startForeground(NOTIFICATION_ID, buildNotification());
            }
            stopTunnel();
            return START_NOT_STICKY;
        }

        if (intent != null && ACTION_START.equals(intent.getAction())) {
            applyTextExtras(intent);
            if (intent.hasExtra("kill_switch_active")) {
                killSwitchActive = intent.getBooleanExtra("kill_switch_active", false);
            }
            // A new start always shows the connecting text until an update command sets
            // tunnelConnected.
            tunnelConnected = false;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                ForegroundCompat.startForeground(this, buildNotification());
            } else {
                startForeground(NOTIFICATION_ID, buildNotification());
            }

            String configJson = intent.getStringExtra("config_json");
            String splitMode = intent.getStringExtra("split_mode");
            // With no split settings, the defaults are exclude mode with an empty list, so no app
            // is excluded.
            if (splitMode == null) splitMode = "exclude";
            String[] splitApps = intent.getStringArrayExtra("split_apps");
            if (splitApps == null) splitApps = new String[0];

            // This check runs after startForeground, so the service is already foreground when it
            // stops itself for lack of a config.
            if (configJson == null) {
                Log.e(TAG, "No config provided");
                stopSelf();
                return START_NOT_STICKY;
            }

            try {
                establishTunnel(configJson, splitMode, splitApps);
            } catch (Exception e) {
                // Turn a start failure into a clean stop instead of a crash.
                Log.e(TAG, "VPN start crashed: " + e.getMessage(), e);
                stopSelf();
            }
            // Sticky, so after a process kill the system may restart the service with a null
            // intent, which falls through to the state check below.
            return START_STICKY;
        }

        // Sticky restart or any other non-START command: decide from the core's
        // state and the held tun descriptor what to do.
        boolean tunnelAlive = false;
        try {
            // A failed check counts as not running.
            tunnelAlive = Mobile.isRunning();
        } catch (Exception e) {
            Log.w(TAG, "isRunning check failed: " + e.getMessage());
        }
        // A running core gives MONITOR whatever the descriptor. A stopped core with a held
        // descriptor gives KEEP, and a stopped core with no descriptor gives TEAR_DOWN.
        ServiceAction action = tunnelAlive
                ? ServiceAction.MONITOR
                : (tunnelFd != null ? ServiceAction.KEEP : ServiceAction.TEAR_DOWN);
        switch (action) {
            case TEAR_DOWN: {
                Log.i(TAG, "Sticky restart with no live tunnel — tearing down (startId=" + startId + ")");
                monitoring = false;
                stopForeground(STOP_FOREGROUND_REMOVE);
                NotificationManager nm = getSystemService(NotificationManager.class);
                if (nm != null) nm.cancel(NOTIFICATION_ID);
                // Only stops if no later start command has arrived since this one.
                boolean honored = stopSelfResult(startId);
                Log.i(TAG, honored ? "idle service stopped" : "idle stop skipped — a later start is pending");
                return START_NOT_STICKY;
            }
            case KEEP: {
                Log.i(TAG, "non-START command while a START is bringing the tunnel up — keeping it");
                break;
            }
            case MONITOR:
                // Start the tunnel-liveness monitor unless one is already running.
                if (monitoring) {
                    break;
                }
                monitoring = true;
                new Thread(new TunnelServiceTask(this, 3)).start();
                break;
        }
        return START_NOT_STICKY;
    }

    /**
     * Each extra replaces its text only when present, so an update carrying only text_connected
     * keeps the other four texts.
     */
    public final void applyTextExtras(Intent intent) {
        String s;
        if ((s = intent.getStringExtra("text_connecting")) != null) connectingText = s;
        if ((s = intent.getStringExtra("text_connected")) != null) connectedText = s;
        if ((s = intent.getStringExtra("text_killswitch_off")) != null) killSwitchOffText = s;
        if ((s = intent.getStringExtra("text_killswitch_on")) != null) killSwitchOnText = s;
        if ((s = intent.getStringExtra("text_disconnect")) != null) disconnectText = s;
    }

    public final Notification buildNotification() {
        Intent stopIntent = new Intent(this, CyrevelVpnService.class);
        stopIntent.setAction(ACTION_STOP);
        // FLAG_UPDATE_CURRENT reuses the one PendingIntent for request code 0 across rebuilds.
        // Android 12 and later require a mutability flag such as FLAG_IMMUTABLE.
        PendingIntent stopPending = PendingIntent.getService(
                this, 0, stopIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        String title = "Cyrevel VPN";
        // With the kill switch on, the text is killSwitchOnText when connected and
        // killSwitchOffText when not. With it off, the text is connectedText or connectingText
        // depending on tunnelConnected.
        String text = tunnelConnected && killSwitchActive
                ? killSwitchOnText
                : (!tunnelConnected && killSwitchActive
                        ? killSwitchOffText
                        : (tunnelConnected ? connectedText : connectingText));

        Notification.Builder builder = ServiceStarter.createBuilder(this);

        // VISIBILITY_SECRET keeps the notification off the secure lock screen, and setOngoing
        // stops the user from swiping it away.
        return builder
                .setContentTitle(title)
                .setContentText(text)
                .setSmallIcon(android.R.drawable.ic_lock_lock)
                .addAction(
                        new Notification.Action.Builder(
                                null,
                                disconnectText,
                                stopPending
                        ).build()
                )
                .setVisibility(Notification.VISIBILITY_SECRET)
                .setOngoing(true)
                .build();
    }

    public final void establishTunnel(String configJson, String splitMode, String[] splitApps) {
        // Let the core exempt its own sockets from the tunnel.
        Mobile.setSocketProtector(new SocketProtectorImpl(8, this));

        // Reads the active network's link MTU; a missing manager, network or link properties, or
        // any exception, leaves 0, meaning unknown.
        int underlyingMtu;
        try {
            Object service = getSystemService(CONNECTIVITY_SERVICE);
            ConnectivityManager manager = service instanceof ConnectivityManager
                    ? (ConnectivityManager) service
                    : null;
            Network activeNetwork = manager != null ? manager.getActiveNetwork() : null;
            LinkProperties properties = activeNetwork != null
                    ? manager.getLinkProperties(activeNetwork)
                    : null;
            underlyingMtu = properties != null ? properties.getMtu() : 0;
        } catch (Exception e) {
            Log.w(TAG, "could not read underlying link MTU: " + e.getMessage());
            underlyingMtu = 0;
        }

        // Leave 150 bytes of headroom for tunnel overhead, clamped to 1280..1500;
        // 1280 when the underlying MTU is unknown.
        int mtu = 1280;
        // For example, an underlying 1500 gives a candidate of 1350, which is used as is. 1400
        // gives 1250, below 1280, so 1280 stays, and 9000 gives 8850, which is capped to 1500.
        if (underlyingMtu > 0) {
            int candidate = underlyingMtu - 150;
            if (candidate >= 1280) {
                mtu = 1500;
                if (candidate <= 1500) {
                    mtu = candidate;
                }
            }
        }
        Log.i(TAG, "tun mtu=" + mtu + " (underlying=" + underlyingMtu + ", overhead=150)");

        // One private IPv4 address, one DNS server and a default IPv4 route send all IPv4 traffic
        // into the tun; setBlocking(false) makes the descriptor non-blocking.
        VpnService.Builder builder = new VpnService.Builder()
                .setSession("Cyrevel VPN")
                .addAddress("10.0.0.1", 24)
                .addDnsServer("10.0.0.2")
                .addRoute("0.0.0.0", 0)
                .setMtu(mtu)
                .setBlocking(false);
        // The IPv6 address and route are best effort; if adding them throws, the tunnel still
        // comes up IPv4-only.
        try {
            builder.addAddress("fd00::1", 128);
            builder.addRoute("::", 0);
        } catch (Exception e) {
            Log.w(TAG, "IPv6 routing not supported: " + e.getMessage());
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ForegroundCompat.setUnmetered(builder);
        }

        // A split mode other than include or exclude adds no per-app rule. A package the builder
        // rejects, such as one not installed, is logged and skipped.
        for (String pkg : splitApps) {
            try {
                if (splitMode.equals("include")) {
                    builder.addAllowedApplication(pkg);
                } else if (splitMode.equals("exclude")) {
                    builder.addDisallowedApplication(pkg);
                }
            } catch (Exception e) {
                Log.w(TAG, "Skip unknown package: " + pkg);
            }
        }
        try {
            // Excluding the app itself keeps its own traffic out of the tunnel in exclude mode or
            // with an empty list.
            builder.addDisallowedApplication(getPackageName());
        } catch (Exception e) {
            // Not allowed alongside an allow-list; nothing to do.
        }

        // establish returns null when VPN permission is not granted. tunnelFd is assigned first,
        // so it stays null in that case. A descriptor held from an earlier START is replaced, so
        // it is closed here.
        ParcelFileDescriptor previous = tunnelFd;
        ParcelFileDescriptor descriptor = builder.establish();
        tunnelFd = descriptor;
        if (previous != null) {
            try {
                previous.close();
            } catch (IOException e) {
                // The IOException escapes unchecked, and onStartCommand's catch turns it into
                // stopSelf.
                throw sneakyThrow(e);
            }
        }
        if (descriptor == null) {
            Log.e(TAG, "VPN permission not granted");
            stopSelf();
            return;
        }
        // The int descriptor is widened to long for TunnelStartTask; the ParcelFileDescriptor
        // stays in tunnelFd so stopTunnel can close it.
        long fd = descriptor.getFd();
        // Hand the tun descriptor and config to the core on a background thread.
        new Thread(new TunnelStartTask(this, configJson, mtu, fd, 0)).start();
    }

    /**
     * Clears monitoring, then starts the core stop on its own thread without waiting. It closes
     * and nulls tunnelFd so later commands no longer take the KEEP path, then drops the
     * notification and stops the service.
     */
    public final void stopTunnel() {
        try {
            monitoring = false;
            new Thread(new TunnelStopTask(0)).start();
            ParcelFileDescriptor descriptor = tunnelFd;
            if (descriptor != null) {
                descriptor.close();
            }
            tunnelFd = null;
            stopForeground(STOP_FOREGROUND_REMOVE);
            NotificationManager nm = getSystemService(NotificationManager.class);
            if (nm != null) {
                nm.cancel(NOTIFICATION_ID);
            }
            stopSelf();
            Log.i(TAG, "VPN stopped");
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original exception is thrown unchanged; the
        // RuntimeException return type only lets callers write throw.
        throw (T) thrown;
    }

}
