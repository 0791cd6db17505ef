/*
 * The host that a device gives the app, played under Robolectric (see AppLauncher and README). As
 * the device it installs the app (INTERNET granted), launcher apps and ANDROID_ID and launches
 * MainActivity. As the Flutter UI it sends calls on com.cyrevel.tunnel/core. As Android it
 * delivers the service intents to one CyrevelVpnService, destroys it once it has stopped itself,
 * answers an activity started for a result (the VPN consent) with RESULT_OK, and reports the VPN
 * established and the notification's text.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.provider.Settings;

import codec.CodecHolder;

import com.cyrevel.tunnel.CyrevelVpnService;
import com.cyrevel.tunnel.MainActivity;

import java.nio.ByteBuffer;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.ShadowVpnService;

/**
 * Drives the app under Robolectric. It sets up the device and sends channel calls, and in pump it
 * delivers started services, answers activity results and reports VPN and notification changes
 * through events.
 */
public final class Device {
    public final Application app = RuntimeEnvironment.getApplication();
    public final Consumer<String> events;
    public MainActivity activity;
    public ServiceController<CyrevelVpnService> service;
    private int startId;
    private String notificationText;
    private ShadowVpnBuilder vpn;

    /** A new device: apps as "package:Label,…", and no VPN consent given yet. */
    public Device(boolean debuggable, String androidId, String apps, Consumer<String> events) {
        this.events = events;
        shadowOf(app).grantPermissions(android.Manifest.permission.INTERNET);
        if (debuggable) {
            app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        } else {
            app.getApplicationInfo().flags &= ~ApplicationInfo.FLAG_DEBUGGABLE;
        }
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, androidId);
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        for (String entry : apps.split(",")) {
            int colon = entry.indexOf(':');
            if (colon > 0) {
                PackageInfo info = new PackageInfo();
                info.packageName = entry.substring(0, colon);
                info.applicationInfo = new ApplicationInfo();
                info.applicationInfo.packageName = info.packageName;
                info.applicationInfo.nonLocalizedLabel = entry.substring(colon + 1);
                packages.installPackage(info);
                ComponentName main = new ComponentName(info.packageName, info.packageName + ".Main");
                packages.addActivityIfNotPresent(main).nonLocalizedLabel = info.applicationInfo.nonLocalizedLabel;
                IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
                filter.addCategory(Intent.CATEGORY_LAUNCHER);
                packages.addIntentFilterForActivity(main, filter);
            }
        }
        ShadowVpnBuilder.established = null;
        ShadowVpnService.setPrepareResult(new Intent().setClassName("com.android.vpndialogs", "com.android.vpndialogs.ConfirmDialog"));
    }

    /** Starts the app as the launcher does, with the given intent's action and extras. */
    public MainActivity launch(Intent launch) {
        activity = Robolectric.buildActivity(MainActivity.class, launch.setClass(app, MainActivity.class)).setup().get();
        return activity;
    }

    /** Sends one call as the Flutter UI does: the result, "error CODE: message" or "not implemented". */
    public String call(String method, Object argument) throws InterruptedException, JSONException {
        CodecHolder channel = activity.getChannels().get("com.cyrevel.tunnel/core");
        AtomicReference<ByteBuffer> reply = new AtomicReference<>();
        AtomicBoolean answered = new AtomicBoolean();
        channel.send(channel.codec.encodeMethodCall(method, argument), envelope -> {
            reply.set(envelope);
            answered.set(true);
        });
        // The 10 s limit and its reply string belong to this host; Flutter's channel calls have no
        // timeout.
        long deadline = System.currentTimeMillis() + 10_000;
        while (!answered.get() && System.currentTimeMillis() < deadline) {
            pump(0);
        }
        if (!answered.get()) {
            return "no reply within 10 s";
        }
        if (reply.get() == null) {
            return "not implemented";
        }
        JSONArray envelope = channel.codec.decodeEnvelope(reply.get());
        return envelope.length() == 1 ? String.valueOf(envelope.get(0)) : "error " + envelope.get(0) + ": " + envelope.get(1);
    }

    /** Runs Android's side for at least the given time: services, activity results, main looper. */
    public void pump(long millis) throws InterruptedException {
        long until = System.currentTimeMillis() + millis;
        do {
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
                destroyIfStopped();
                if (service == null) {
                    service = Robolectric.buildService(CyrevelVpnService.class, intent).create();
                }
                service.withIntent(intent).startCommand(0, ++startId);
                reportNotification();
                destroyIfStopped();
            }
            if (ShadowVpnBuilder.established != vpn) {
                vpn = ShadowVpnBuilder.established;
                events.accept("vpn: fd " + vpn.descriptor.getFd() + ", mtu " + vpn.mtu + ", addresses " + vpn.addresses
                        + ", routes " + vpn.routes + ", allowed " + vpn.allowedApps + ", disallowed " + vpn.disallowedApps);
            }
            ShadowActivity shadowActivity = shadowOf(activity);
            for (ShadowActivity.IntentForResult started; (started = shadowActivity.getNextStartedActivityForResult()) != null; ) {
                // Any activity started for a result is answered with RESULT_OK and no data,
                // whatever that activity is; on a device the consent dialog is shown and the user
                // may refuse it.
                if (started.requestCode >= 0) {
                    ShadowVpnService.setPrepareResult(null);
                    events.accept("android: " + started.intent.getComponent().getShortClassName() + " -> RESULT_OK");
                    shadowActivity.receiveResult(started.intent, Activity.RESULT_OK, null);
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
            reportNotification();
            destroyIfStopped();
            Thread.sleep(10);
        } while (System.currentTimeMillis() < until);
    }

    /** As Android does, a started service that stopped itself is destroyed; the next intent creates a new one. */
    private void destroyIfStopped() {
        ShadowService shadow = service == null ? null : shadowOf(service.get());
        // stopSelfResult(startId) stops only when startId is the latest start.
        if (shadow != null && shadow.isStoppedBySelf()
                && (shadow.getStopSelfResultId() == 0 || shadow.getStopSelfResultId() == startId)) {
            service.destroy();
            service = null;
            reportNotification();
        }
    }

    private void reportNotification() {
        // Only notification id 1 is read, so notifications posted with other ids are never
        // reported.
        Notification notification = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1);
        String text = notification == null ? null : String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
        if (!Objects.equals(text, notificationText)) {
            notificationText = text;
            events.accept("notification: " + (text == null ? "gone" : text));
        }
    }

    /** Ends the app's service, as Android does when the app's process goes. */
    public void close() throws InterruptedException {
        if (service != null) {
            service.destroy();
            service = null;
            pump(0);
        }
    }
}
