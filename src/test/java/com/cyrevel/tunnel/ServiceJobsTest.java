/*
 * Checks that the activity registers only the core channel, and that launch intents are turned
 * into entrypoint args on debuggable builds only. It also covers the VPN service itself: its
 * onStartCommand choices, the teardown paths, the tun MTU, split tunnelling, consent and
 * notification texts. Some tests go through the channel, like ChannelJobsTest. Others build the
 * service with newService and act directly on its fields and methods, reading what it established
 * from ShadowVpnBuilder.established.
 */
package com.cyrevel.tunnel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.os.ParcelFileDescriptor;

import host.Device;
import host.ShadowVpnBuilder;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import mobile.Mobile;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowVpnService;

/** The start, the service's commands and the rules the VPN jobs rest on. */
public class ServiceJobsTest extends AppTestBase {
    /**
     * An app present on the test device. It is accepted in the allow and deny lists, unlike
     * no.such.app.
     */
    private static final String MAIL = "com.example.mail";

    private CyrevelVpnService newService() {
        // A null prepare result means consent is already given, so establishTunnel can go on.
        // Creating the service runs onCreate.
        ShadowVpnService.setPrepareResult(null);
        return Robolectric.buildService(CyrevelVpnService.class).create().get();
    }

    private void awaitCoreStopped() throws InterruptedException {
        // Polls at most 100 times, pumping the device 20 each time, until the core reports it has
        // stopped.
        for (int i = 0; i < 100 && Mobile.isRunning(); i++) {
            device.pump(20);
        }
        assertFalse(Mobile.isRunning());
    }

    @Test
    public void theActivityRegistersTheCoreChannel() {
        assertEquals(java.util.Set.of("com.cyrevel.tunnel/core"), device.activity.getChannels().keySet());
    }

    @Test
    public void attestLaunchesSetTheEntrypointArgsOnDebuggableBuildsOnly() throws Exception {
        Intent login = new Intent("com.cyrevel.tunnel.ATTEST_LOGIN").putExtra("account", "me").putExtra("connect", true);
        // The first Device argument selects a debuggable build, as the false launches below
        // confirm. The login intent writes its credentials to a file, and the args point to that
        // file and to an output file.
        List<String> args = new Device(true, null, "", events::add).launch(login).getStartArgs();
        File creds = new File(device.app.getFilesDir(), "attest-login-creds.json");
        assertEquals(Arrays.asList("--attest-login", creds.getAbsolutePath(), "--attest-login-out",
                new File(device.app.getFilesDir(), "attest-login-out.json").getAbsolutePath()), args);
        // Extras that were not given are written with defaults: "" for server_url and passphrase.
        assertEquals("{\"server_url\":\"\",\"account\":\"me\",\"passphrase\":\"\",\"connect\":true}", new String(Files.readAllBytes(creds.toPath())));

        Intent update = new Intent("com.cyrevel.tunnel.ATTEST_UPDATE").putExtra("server_url", "https://u.example");
        assertEquals(Arrays.asList("--attest-update", "https://u.example"), new Device(true, null, "", events::add).launch(update).getStartArgs());
        Intent plain = new Intent(Intent.ACTION_MAIN).putExtra("dart_entrypoint_args", new ArrayList<>(List.of("--x")));
        assertEquals(List.of("--x"), new Device(true, null, "", events::add).launch(plain).getStartArgs());

        for (Intent intent : List.of(login, update, plain)) {
            // On a non-debuggable build none of the three intents yields any args.
            assertEquals(List.of(), new Device(false, null, "", events::add).launch(intent).getStartArgs());
        }
    }

    @Test
    public void aNonStartCommandTearsDownKeepsOrMonitors() throws Exception {
        CyrevelVpnService service = newService();
        // Core down, no descriptor: TEAR_DOWN.
        assertEquals(Service.START_NOT_STICKY, service.onStartCommand(null, 0, 7));
        assertEquals(7, shadowOf(service).getStopSelfResultId());
        // Core down, descriptor held by a START bringing the tunnel up: KEEP.
        service.tunnelFd = ParcelFileDescriptor.createPipe()[0];
        assertEquals(Service.START_NOT_STICKY, service.onStartCommand(new Intent("other"), 0, 8));
        assertEquals(7, shadowOf(service).getStopSelfResultId());
        assertFalse(service.monitoring);
        // Core running: MONITOR.
        Mobile.startTunnel("{}");
        service.onStartCommand(null, 0, 9);
        assertTrue(service.monitoring);
        service.stopTunnel();
    }

    @Test
    public void revokeDestroyAndTheDisconnectActionStopTheTunnel() throws Exception {
        call("requestVpnPermission");
        call("startVpn", configArgument("{}", ""));
        awaitEvent("notification: Connected");
        NotificationManager notifications = device.app.getSystemService(NotificationManager.class);
        // Notification 1 sits on a channel that was registered. Its first action is a
        // PendingIntent sending STOP to CyrevelVpnService.
        Notification notification = shadowOf(notifications).getNotification(1);
        assertEquals(notification.getChannelId(), notifications.getNotificationChannel(notification.getChannelId()).getId());
        Intent disconnect = shadowOf(notification.actions[0].actionIntent).getSavedIntent();
        assertEquals("com.cyrevel.tunnel.STOP", disconnect.getAction());
        assertEquals(CyrevelVpnService.class.getName(), disconnect.getComponent().getClassName());

        // Revoking drops the held descriptor, and the core then stops.
        device.service.get().onRevoke();
        assertNull(device.service.get().tunnelFd);
        awaitCoreStopped();

        events.clear();
        call("startVpn", configArgument("{}", ""));
        awaitEvent("notification: Connected");
        // Closing the device ends the service. Its last event is the notification's removal, and
        // the core stops as well.
        device.close();
        assertEquals("notification: gone", events.get(events.size() - 1));
        awaitCoreStopped();
    }

    @Test
    public void theMonitorShowsWhenTheCoreDropsTheConnection() throws Exception {
        call("requestVpnPermission");
        call("startVpn", configArgument("{}", ""));
        awaitEvent("notification: Connected");
        events.clear();
        // Stopping the core directly, with the service still up, makes the monitor post exactly
        // one Connecting… notification.
        Mobile.stopTunnel();
        awaitEvent("notification: Connecting…");
        assertEquals(List.of("notification: Connecting…"), events);
    }

    @Test
    public void theTunMtuLeaves150BytesWithin1280To1500() throws Exception {
        CyrevelVpnService service = newService();
        ConnectivityManager connectivity = device.app.getSystemService(ConnectivityManager.class);
        // The tun MTU is the underlying MTU minus 150, clamped to 1280 to 1500. For example, 1420
        // gives 1270, which is raised to 1280; 1500 gives 1350; 9000 gives 8850, which is lowered
        // to 1500; an MTU of 0 also gives 1280.
        int[][] underlyingToTun = {{0, 1280}, {1420, 1280}, {1500, 1350}, {9000, 1500}};
        for (int[] mtus : underlyingToTun) {
            LinkProperties link = new LinkProperties();
            link.setMtu(mtus[0]);
            shadowOf(connectivity).setLinkProperties(connectivity.getActiveNetwork(), link);
            // A config the core refuses, so that no tunnel stays up.
            service.establishTunnel("not json", "exclude", new String[0]);
            assertEquals(mtus[1], ShadowVpnBuilder.established.mtu);
        }
        device.pump(100);
    }

    @Test
    public void splitTunnellingAllowsOrDisallowsKnownAppsAndSkipsUnknownOnes() throws Exception {
        CyrevelVpnService service = newService();
        String[] apps = {MAIL, "no.such.app"};
        // In include mode only the known app is allowed, the unknown one is skipped, and nothing
        // is disallowed.
        service.establishTunnel("not json", "include", apps);
        // The app itself can't be disallowed beside an allow-list.
        assertEquals(List.of(MAIL), ShadowVpnBuilder.established.allowedApps);
        assertEquals(List.of(), ShadowVpnBuilder.established.disallowedApps);
        service.establishTunnel("not json", "exclude", apps);
        // In exclude mode the known app and the app itself are disallowed.
        assertEquals(List.of(MAIL, "com.cyrevel.tunnel"), ShadowVpnBuilder.established.disallowedApps);
        service.establishTunnel("not json", "other", apps);
        // Any other mode disallows only the app itself and allows nothing.
        assertEquals(List.of("com.cyrevel.tunnel"), ShadowVpnBuilder.established.disallowedApps);
        assertEquals(List.of(), ShadowVpnBuilder.established.allowedApps);
        device.pump(100);
    }

    @Test
    public void withoutConsentNoTunnelIsEstablished() {
        CyrevelVpnService service = newService();
        ShadowVpnService.setPrepareResult(new Intent("consent"));
        // Consent is needed, so no descriptor is set and the service stops itself.
        service.establishTunnel("{}", "exclude", new String[0]);
        assertNull(service.tunnelFd);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void theNotificationTextFollowsConnectionAndKillSwitch() {
        CyrevelVpnService service = newService();
        // Each row is tunnelConnected, then killSwitchActive, then the expected notification text.
        Object[][] cases = {
            {false, false, "Connecting\u2026"},
            {true, false, "Connected"},
            {false, true, "Protection: traffic blocked outside the tunnel"},
            {true, true, "Connected \u00b7 kill switch on"},
        };
        for (Object[] c : cases) {
            service.tunnelConnected = (Boolean) c[0];
            service.killSwitchActive = (Boolean) c[1];
            assertEquals(c[2], service.buildNotification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        }
    }
}
