/*
 * The tests drive the channel's jobs through the inherited call helper, which returns each reply
 * as a string: "" for success, an error text, or JSON. They then check side effects: events the
 * test base records, such as notification texts and dialog results; static fields of Mobile, read
 * by reflection; files in the activity's files dir; and Robolectric shadows of started activities
 * and package state. Notification changes are waited for with awaitEvent before anything is
 * asserted on them. Tests that bring the VPN up first call requestVpnPermission.
 */
package com.cyrevel.tunnel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.provider.Settings;

import codec.CodecHolder;

import host.ShadowVpnBuilder;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

import mobile.Mobile;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/** One test a job of the channel com.cyrevel.tunnel/core, through MainActivity.handleMethodCall. */
public class ChannelJobsTest extends AppTestBase {
    /**
     * Two strategies in order. After startVpn the stats report the first one, alpha, as the active
     * strategy.
     */
    private static final String STRATEGIES = "{\"strategies\":[{\"name\":\"alpha\"},{\"name\":\"beta\"}]}";
    /**
     * The ads category is enabled and has two rules. The adult category is disabled and has no
     * rules, so enabling it later shows up as an override.
     */
    private static final String POLICY = "{\"categories\":[{\"code\":\"ads\",\"enabled\":true,\"rules\":[\"ads.example\",\"track.example\"]},"
            + "{\"code\":\"adult\",\"enabled\":false}]}";

    @Test
    public void requestVpnPermissionAnswersTheConsentDialogsResult() throws Exception {
        // The consent dialog is answered RESULT_OK, as the recorded event shows, so the reply is
        // the text "true".
        assertEquals("true", call("requestVpnPermission"));
        assertTrue(events.contains("android: .ConfirmDialog -> RESULT_OK"));

        // Consent needed again, and this time the user cancels.
        org.robolectric.shadows.ShadowVpnService.setPrepareResult(new Intent("consent"));
        // The call goes straight onto the channel and the reply is captured in an AtomicReference.
        // This lets the test deliver the dialog's result before it reads the reply.
        CodecHolder channel = device.activity.getChannels().get("com.cyrevel.tunnel/core");
        AtomicReference<ByteBuffer> reply = new AtomicReference<>();
        channel.send(channel.codec.encodeMethodCall("requestVpnPermission", null), reply::set);
        ShadowActivity shadow = shadowOf(device.activity);
        // The started consent intent is answered with RESULT_CANCELED and no data.
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        // The decoded success envelope prints as a one-element list holding false.
        assertEquals("[false]", channel.codec.decodeEnvelope(reply.get()).toString());
    }

    @Test
    public void startVpnHandsTheTunToTheCoreAndShowsConnected() throws Exception {
        call("requestVpnPermission");
        assertEquals("", call("startVpn", configArgument(STRATEGIES, "")));
        awaitEvent("notification: Connected");
        assertTrue(events.toString(), events.contains("notification: Connected"));
        // The descriptor number handed to the core must be the one from the builder that
        // established the tun. Both sides are compared as longs.
        assertEquals((long) ShadowVpnBuilder.established.descriptor.getFd(), (long) ReflectionHelpers.getStaticField(Mobile.class, "tunFd"));
        JSONObject config = ReflectionHelpers.getStaticField(Mobile.class, "config");
        // The config the core received has data_dir set to the activity's files dir.
        assertEquals(device.activity.getFilesDir().getAbsolutePath(), config.getString("data_dir"));
        JSONObject stats = new JSONObject(call("getStats"));
        // 1280 is the lowest tun MTU in the range ServiceJobsTest checks.
        assertEquals(1280, stats.getInt("tun_mtu"));
        assertEquals("alpha", stats.getString("active_strategy"));
    }

    @Test
    public void stopVpnStopsTheCoreClosesTheTunAndRemovesTheNotification() throws Exception {
        call("requestVpnPermission");
        call("startVpn", configArgument(STRATEGIES, ""));
        awaitEvent("notification: Connected");
        assertEquals("", call("stopVpn"));
        awaitEvent("notification: gone");
        assertEquals("gone", events.get(events.size() - 1).substring("notification: ".length()));
        // Once stopped, the core reports not running and the test device no longer holds a
        // service.
        assertEquals("false", call("isRunning"));
        assertEquals(null, device.service);
        // ParcelFileDescriptor.getFd throws IllegalStateException once the descriptor is closed,
        // so reaching the throw below means the tun was left open.
        try {
            ShadowVpnBuilder.established.descriptor.getFd();
            throw new AssertionError("the tun descriptor is still open");
        } catch (IllegalStateException closed) {
            // Closed, as stopTunnel leaves it.
        }
    }

    @Test
    public void updateVpnNotificationRepostsWithTheNewTexts() throws Exception {
        // Only text_connecting is given and the tunnel is not connected, so the posted text is the
        // connecting one.
        assertEquals("", call("updateVpnNotification", "{\"text_connecting\":\"Verbinde…\"}"));
        awaitEvent("notification: Verbinde…");
        assertTrue(events.toString(), events.contains("notification: Verbinde…"));
        // With tunnel_connected true the service shows text_connected instead.
        call("updateVpnNotification", "{\"text_connected\":\"Verbunden\",\"tunnel_connected\":true}");
        awaitEvent("notification: Verbunden");
        assertTrue(events.toString(), events.contains("notification: Verbunden"));
    }

    @Test
    public void coreQueriesAnswerFromTheRunningTunnel() throws Exception {
        // startTunnel takes the config as a JSON string, hence the quote. Port 0 lets the system
        // pick a free port.
        assertEquals("", call("startTunnel", JSONObject.quote("{\"listen\":\"127.0.0.1:0\"}")));
        String address = call("getListenAddr");
        // getListenAddr answers host:port. The port is read after the first colon, and a
        // successful connect shows the listener is up.
        try (Socket socket = new Socket("127.0.0.1", Integer.parseInt(address.substring(address.indexOf(':') + 1)))) {
            assertTrue(socket.isConnected());
        }
        assertEquals("connected", call("getConnectionState"));
        assertEquals("true", call("isRunning"));
        assertTrue(new JSONObject(call("getStats")).getBoolean("connected"));
        // After stopTunnel the state is disconnected and the listen address is "".
        assertEquals("", call("stopTunnel"));
        assertEquals("disconnected", call("getConnectionState"));
        assertEquals("", call("getListenAddr"));
    }

    @Test
    public void subscriptionAndPolicyRefreshFollowWhatWasPublished() throws Exception {
        // A local file with two entries serves as the subscription. It is passed as a file: URI in
        // subscription_url.
        File subscription = File.createTempFile("subscription", ".json");
        Files.write(subscription.toPath(), "[{\"name\":\"s1\"},{\"name\":\"s2\"}]".getBytes(StandardCharsets.UTF_8));
        call("startTunnel", JSONObject.quote("{\"subscription_url\":\"" + subscription.toURI() + "\"}"));
        // Refreshing reports both entries, and the first, s1, becomes the active strategy.
        assertEquals("{\"updated\":2}", call("refreshSubscription"));
        assertEquals("s1", new JSONObject(call("getActiveStrategy")).getString("name"));

        assertEquals("", call("publishPolicyConfig", configArgument(POLICY, "")));
        // publishPolicyConfig resolved the config: the core saved it in the app's files dir.
        assertTrue(new File(device.activity.getFilesDir(), "policy.json").isFile());
        assertEquals("{\"updated\":2}", call("refreshPolicy"));
        // The policy stays active after a refresh. It reads "stopped" only after
        // stopStandalonePolicy.
        assertTrue(new JSONObject(call("getPolicyStatus")).getBoolean("active"));
        assertEquals("", call("stopStandalonePolicy"));
        assertEquals("stopped", new JSONObject(call("getPolicyStatus")).getString("reason"));
    }

    @Test
    public void policyTasksPublishAndReadCategoryRules() throws Exception {
        assertEquals("", call("publishPolicyConfig", configArgument(POLICY, "")));
        // The ads rules come back whole and in their published order, with total 2 and offset 0.
        assertEquals("{\"code\":\"ads\",\"total\":2,\"offset\":0,\"rules\":[\"ads.example\",\"track.example\"]}",
                call("getPolicyCategoryRules", "{\"code\":\"ads\"}"));
        assertEquals("", call("startTunnel", JSONObject.quote(STRATEGIES)));
        assertEquals("true", call("isRunning"));
        // A second startTunnel with a config that is not JSON answers an error text rather than
        // "".
        assertTrue(call("startTunnel", JSONObject.quote("not json")).startsWith("invalid config"));
    }

    @Test
    public void inlineCoreCallsAnswerTheCoresText() throws Exception {
        // The policy is published first so that the category calls below have categories to act
        // on.
        call("publishPolicyConfig", configArgument(POLICY, ""));
        assertEquals("", call("setUserPolicyOverlay", "{\"disabled\":false,\"overlay_json\":\"{}\"}"));
        assertEquals("", call("setKillSwitch", "{\"enabled\":true}"));
        assertTrue(new JSONObject(call("getStats")).getBoolean("kill_switch"));
        // raw_json carries the config as a JSON string, so STRATEGIES is quoted. "" means the
        // config was accepted.
        assertEquals("", call("verifyConfig", "{\"raw_json\":" + JSONObject.quote(STRATEGIES) + "}"));
        assertTrue(call("verifyConfig", "{\"raw_json\":\"{}\",\"override_key\":\"short\"}").startsWith("override key"));
        // The strategies now hold only gamma, so forcing alpha answers the unknown-strategy text.
        assertEquals("", call("updateStrategies", "{\"strategies_json\":\"[{\\\"name\\\":\\\"gamma\\\"}]\"}"));
        assertEquals("unknown strategy: alpha", call("forceStrategy", "\"alpha\""));
        // adult is disabled in POLICY, so enabling it is reported as an override in the status.
        assertEquals("", call("setPolicyCategoryEnabled", "{\"code\":\"adult\",\"enabled\":true}"));
        assertTrue(call("getPolicyStatus").contains("{\"code\":\"adult\",\"enabled\":true,\"overridden\":true}"));
        assertEquals("", call("clearPolicyCategoryOverride", "\"adult\""));
        // A category code that does not exist answers an error text instead of "".
        assertEquals("unknown category: none", call("clearPolicyCategoryOverride", "\"none\""));
    }

    @Test
    public void strategyStatesAndActiveStrategyFollowTheForcedOne() throws Exception {
        // strategies_json is itself a JSON string, so the array is quoted.
        call("updateStrategies", "{\"strategies_json\":" + JSONObject.quote("[{\"name\":\"alpha\"},{\"name\":\"beta\"}]") + "}");
        assertEquals("", call("forceStrategy", "\"beta\""));
        // Only the forced strategy, beta, is marked both active and forced. alpha stays neither.
        assertEquals("[{\"name\":\"alpha\",\"active\":false,\"forced\":false},{\"name\":\"beta\",\"active\":true,\"forced\":true}]",
                call("getStrategyStates"));
        assertEquals("{\"name\":\"beta\"}", call("getActiveStrategy"));
    }

    @Test
    public void deviceQueriesAnswerInline() throws Exception {
        assertEquals("hw-1", call("getHardwareId"));
        assertEquals("true", call("hasInternetPermission"));
        // generateKey answers Base64 text that decodes to 32 bytes.
        assertEquals(32, java.util.Base64.getDecoder().decode(call("generateKey")).length);
        // The service's onCreate points the core's logs at files/logs.
        call("updateVpnNotification", "{}");
        // Pumping the device lets the service the previous call started run before the log
        // directory is queried.
        device.pump(0);
        assertEquals(new File(device.activity.getFilesDir(), "logs").getAbsolutePath(), call("getLogDirectory"));
        // The answer follows the shadow package manager: false until the test grants the
        // permission.
        assertEquals("false", call("canRequestPackageInstalls"));
        shadowOf(device.app.getPackageManager()).setCanRequestPackageInstalls(true);
        assertEquals("true", call("canRequestPackageInstalls"));
    }

    @Test
    public void testConnectionMeasuresATcpConnection() throws Exception {
        // Binding port 0 gives a free local port that accepts connections, so the measured latency
        // is zero or more.
        try (ServerSocket server = new ServerSocket(0)) {
            JSONObject reached = new JSONObject(call("testConnection", "{\"server\":\"127.0.0.1:" + server.getLocalPort() + "\"}"));
            assertTrue(reached.getLong("latency_ms") >= 0);
        }
        // Nothing is expected to listen on port 1. A failed connection answers latency_ms -1
        // together with an error field.
        JSONObject refused = new JSONObject(call("testConnection", "{\"server\":\"127.0.0.1:1\"}"));
        assertEquals(-1, refused.getInt("latency_ms"));
        assertTrue(refused.has("error"));
    }

    @Test
    public void getAttestationAnswersATokenOrNothing() throws Exception {
        JSONObject attestation = new JSONObject(call("getAttestation", "{\"nonce\":\"bm9uY2Utb2YtMTYtYnl0ZXM\"}"));
        assertEquals("google_play_integrity", attestation.getString("provider"));
        assertFalse(attestation.getString("token").isEmpty());
        // A nonce the service refuses answers "" through the failure listener; an empty one asks nothing.
        assertEquals("", call("getAttestation", "{\"nonce\":\"short\"}"));
        assertEquals("", call("getAttestation", "{\"nonce\":\"\"}"));
    }

    @Test
    public void getInstalledAppsListsLauncherAppsByLabelWithoutTheAppItself() throws Exception {
        // Only launcher apps appear, in this order, and the app's own package is not among them.
        assertEquals("[{\"package\":\"com.example.mail\",\"name\":\"Mail\"},{\"package\":\"org.demo.maps\",\"name\":\"maps\"}]",
                call("getInstalledApps"));
    }

    @Test
    public void openUnknownAppsSettingsStartsTheSettingsScreen() throws Exception {
        // This job answers "null" rather than "", and starts the unknown-sources settings screen
        // for this package.
        assertEquals("null", call("openUnknownAppsSettings"));
        Intent started = shadowOf(device.activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, started.getAction());
        assertEquals(Uri.parse("package:com.cyrevel.tunnel"), started.getData());
    }

    @Test
    public void installApkUpdateChecksTheDigestAndCommitsASession() throws Exception {
        // A file is staged in the files dir and its SHA-256 is computed as lower-case hex, two
        // digits per byte.
        File apk = new File(device.activity.getFilesDir(), "update.apk");
        Files.write(apk.toPath(), "apk bytes".getBytes(StandardCharsets.UTF_8));
        StringBuilder digest = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(apk.toPath()))) {
            digest.append(String.format("%02x", b));
        }
        // A missing file is reported by its path before any digest is compared.
        assertEquals("staged file is gone: /no/update.apk", call("installApkUpdate", "{\"path\":\"/no/update.apk\",\"sha256\":\"\"}"));
        // A wrong expected digest answers the mismatch text, quoting the staged file's real
        // digest.
        assertEquals("sha256 mismatch: staged " + digest, call("installApkUpdate", "{\"path\":\"" + apk + "\",\"sha256\":\"00\"}"));
        // The expected digest may come in upper case.
        String upper = digest.toString().toUpperCase(Locale.ROOT);
        // A matching digest answers "null" and leaves exactly one installer session.
        assertEquals("null", call("installApkUpdate", "{\"path\":\"" + apk + "\",\"sha256\":\"" + upper + "\"}"));
        assertEquals(1, device.activity.getPackageManager().getPackageInstaller().getAllSessions().size());

        // The installer asks for the user's confirmation; the receiver starts it.
        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        // The result broadcast carries STATUS_PENDING_USER_ACTION and the confirm intent. Pumping
        // the device delivers it, and the receiver then starts the confirm intent.
        device.activity.sendBroadcast(new Intent("com.example.tunnel.UPDATE_RESULT").setPackage("com.cyrevel.tunnel")
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
                .putExtra(Intent.EXTRA_INTENT, confirm));
        device.pump(0);
        assertEquals("android.content.pm.action.CONFIRM_INSTALL", shadowOf(device.activity).getNextStartedActivity().getAction());
    }

    @Test
    public void anUnknownMethodIsNotImplemented() throws Exception {
        // An unknown method answers the text "not implemented".
        assertEquals("not implemented", call("noSuchMethod"));
    }

    @Test
    public void badArgumentsAnswerErrors() throws Exception {
        // Errors come back as "error CODE: message". startVpn without an argument gives
        // CYREVEL_ERROR, and publishPolicyConfig without a config gives INVALID_ARG.
        assertTrue(call("startVpn").startsWith("error CYREVEL_ERROR: "));
        assertEquals("error INVALID_ARG: Expected {config}", call("publishPolicyConfig", "{}"));
    }
}
