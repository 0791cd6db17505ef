/*
 * The app's start here (README): plays the host that a device gives the app, under Robolectric.
 * As the device it installs the app (INTERNET granted), the launcher apps of -Dapps=pkg:Label,…
 * and ANDROID_ID -Dandroid_id; it launches MainActivity with -Daction, the string and boolean
 * extras of -Dextras=key=value,… and -Ddebuggable=true|false. As the Flutter UI it sends each line
 * of -Dcalls=FILE ("method" or "method <JSON argument>") on com.cyrevel.tunnel/core and prints the
 * reply. As Android it delivers the service intents to one CyrevelVpnService, answers an activity
 * started for a result (the VPN consent) with RESULT_OK, and prints the VPN that the service
 * establishes and the VPN notification's text.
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
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowVpnService;

@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
    private Application app;
    private MainActivity activity;
    private ServiceController<CyrevelVpnService> service;
    private int startId;
    private String notificationText;
    private ShadowVpnBuilder vpn;

    @Test
    public void run() throws Exception {
        app = RuntimeEnvironment.getApplication();
        installDevice();
        Intent launch = new Intent(System.getProperty("action", Intent.ACTION_MAIN)).setClass(app, MainActivity.class);
        for (String extra : System.getProperty("extras", "").split(",")) {
            int eq = extra.indexOf('=');
            if (eq > 0) {
                String value = extra.substring(eq + 1);
                if (value.equals("true") || value.equals("false")) {
                    launch.putExtra(extra.substring(0, eq), Boolean.parseBoolean(value));
                } else {
                    launch.putExtra(extra.substring(0, eq), value);
                }
            }
        }
        activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        System.out.println("dart entrypoint args: " + activity.getStartArgs());
        CodecHolder channel = activity.getChannels().get("com.cyrevel.tunnel/core");
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            line = line.trim();
            if (line.isEmpty()) {
                continue;
            }
            int space = line.indexOf(' ');
            String method = space < 0 ? line : line.substring(0, space);
            Object argument = space < 0 ? null : new JSONTokener(line.substring(space + 1)).nextValue();
            System.out.println(method + " -> " + call(channel, method, argument));
            pump(500);
        }
        if (service != null) {
            service.destroy();
            pump(0);
        }
    }

    private void installDevice() {
        shadowOf(app).grantPermissions(android.Manifest.permission.INTERNET);
        if (Boolean.getBoolean("debuggable")) {
            app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        } else {
            app.getApplicationInfo().flags &= ~ApplicationInfo.FLAG_DEBUGGABLE;
        }
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, System.getProperty("android_id"));
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        for (String entry : System.getProperty("apps", "").split(",")) {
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
        // A new device: the user has not yet given this app VPN consent.
        ShadowVpnService.setPrepareResult(new Intent().setClassName("com.android.vpndialogs", "com.android.vpndialogs.ConfirmDialog"));
    }

    private String call(CodecHolder channel, String method, Object argument) throws Exception {
        AtomicReference<ByteBuffer> reply = new AtomicReference<>();
        AtomicBoolean answered = new AtomicBoolean();
        channel.send(channel.codec.encodeMethodCall(method, argument), envelope -> {
            reply.set(envelope);
            answered.set(true);
        });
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
    private void pump(long millis) throws InterruptedException {
        long until = System.currentTimeMillis() + millis;
        do {
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
                if (service == null) {
                    service = Robolectric.buildService(CyrevelVpnService.class, intent).create();
                }
                service.withIntent(intent).startCommand(0, ++startId);
            }
            if (ShadowVpnBuilder.established != vpn) {
                vpn = ShadowVpnBuilder.established;
                System.out.println("vpn: fd " + vpn.descriptor.getFd() + ", mtu " + vpn.mtu + ", addresses " + vpn.addresses
                        + ", routes " + vpn.routes + ", allowed " + vpn.allowedApps + ", disallowed " + vpn.disallowedApps);
            }
            ShadowActivity shadowActivity = shadowOf(activity);
            for (ShadowActivity.IntentForResult started; (started = shadowActivity.getNextStartedActivityForResult()) != null; ) {
                if (started.requestCode >= 0) {
                    ShadowVpnService.setPrepareResult(null);
                    System.out.println("android: " + started.intent.getComponent().getShortClassName() + " -> RESULT_OK");
                    shadowActivity.receiveResult(started.intent, Activity.RESULT_OK, null);
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
            Notification notification = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1);
            String text = notification == null ? null : String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
            if (!Objects.equals(text, notificationText)) {
                notificationText = text;
                System.out.println("notification: " + (text == null ? "gone" : text));
            }
            Thread.sleep(10);
        } while (System.currentTimeMillis() < until);
    }
}
