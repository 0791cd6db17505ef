/*
 * The app's start here (README): the device and the Flutter UI played by Device under Robolectric.
 * Options: -Dcalls=FILE, one call a line ("method" or "method <JSON argument>"); -Daction and
 * -Dextras=key=value,… (true and false become boolean extras, [a;b] a string-list extra) for the
 * launch intent;
 * -Ddebuggable=true; -Dapps=package:Label,… (launcher apps); -Dandroid_id.
 */
package host;

import android.content.Intent;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
    @Test
    public void run() throws Exception {
        Device device = new Device(Boolean.getBoolean("debuggable"), System.getProperty("android_id"),
                System.getProperty("apps", ""), System.out::println);
        Intent launch = new Intent(System.getProperty("action", Intent.ACTION_MAIN));
        for (String extra : System.getProperty("extras", "").split(",")) {
            int eq = extra.indexOf('=');
            if (eq > 0) {
                String value = extra.substring(eq + 1);
                if (value.startsWith("[") && value.endsWith("]")) {
                    launch.putStringArrayListExtra(extra.substring(0, eq),
                            new ArrayList<>(Arrays.asList(value.substring(1, value.length() - 1).split(";"))));
                } else if (value.equals("true") || value.equals("false")) {
                    launch.putExtra(extra.substring(0, eq), Boolean.parseBoolean(value));
                } else {
                    launch.putExtra(extra.substring(0, eq), value);
                }
            }
        }
        List<String> args = device.launch(launch).getStartArgs();
        System.out.println("dart entrypoint args: " + args);
        // The Flutter UI reads the files that its arguments name, such as the attest-login credentials.
        for (String arg : args) {
            if (new File(arg).isFile()) {
                System.out.println("file " + arg + ": " + Files.readString(Paths.get(arg)));
            }
        }
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            line = line.trim();
            if (!line.isEmpty()) {
                int space = line.indexOf(' ');
                String method = space < 0 ? line : line.substring(0, space);
                Object argument = space < 0 ? null : new JSONTokener(line.substring(space + 1)).nextValue();
                System.out.println(method + " -> " + device.call(method, argument));
                device.pump(500);
            }
        }
        device.close();
    }
}
