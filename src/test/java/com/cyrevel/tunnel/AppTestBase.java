/*
 * Launches the app on a test device before each test, then closes it and stops the tunnel after
 * the test. Tests call channel methods with JSON text and watch the device's events in a shared
 * list.
 */
package com.cyrevel.tunnel;

import android.content.Intent;

import host.Device;

import java.util.ArrayList;
import java.util.List;

import mobile.Mobile;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app launched on a device with two other launcher apps; calls go through the registered channel. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected final List<String> events = new ArrayList<>();
    protected Device device;

    @Before
    public void launch() {
        // The third argument lists the two other launcher apps as package:label pairs.
        device = new Device(false, "hw-1", "org.demo.maps:maps,com.example.mail:Mail", events::add);
        device.launch(new Intent(Intent.ACTION_MAIN));
    }

    @After
    public void close() throws Exception {
        device.close();
        // The core lives as long as the test JVM; each test starts from a stopped tunnel.
        Mobile.stopTunnel();
    }

    /** A call with its argument as JSON text, as the Flutter UI sends it. */
    protected String call(String method, String json) throws Exception {
        // nextValue parses any JSON value, such as an object, array, string or number; null sends
        // no argument.
        return device.call(method, json == null ? null : new JSONTokener(json).nextValue());
    }

    protected String call(String method) throws Exception {
        return call(method, null);
    }

    protected void awaitEvent(String event) throws InterruptedException {
        // Pumps at most 100 times, 50 each, then returns even if the event never came, so callers
        // must assert on events themselves.
        for (int i = 0; i < 100 && !events.contains(event); i++) {
            device.pump(50);
        }
    }

    /** {"config": config} with the config as a JSON string. */
    protected static String configArgument(String config, String more) {
        // quote makes the config a JSON string; more is inserted as is, so it must be empty or
        // start with a comma, such as ",\"x\":1".
        return "{\"config\":" + JSONObject.quote(config) + more + "}";
    }
}
