/*
 * Stand-in for the app's Go core (gomobile package "mobile" in libgojni), which can't be had here:
 * an in-memory model of one core whose every answer is computed from what was set. No traffic
 * flows through it, so its byte counters stay at 0.
 */
package mobile;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class Mobile {
    private static String logDirectory = "";
    private static SocketProtector protector;
    private static JSONObject config;
    private static long tunFd = -1;
    private static boolean running;
    private static boolean killSwitch;
    private static long startTime;
    private static ServerSocket listener;
    private static List<JSONObject> strategies = new ArrayList<>();
    private static String forced = "";
    private static JSONArray categories;
    private static File policyFile;
    private static boolean policyStopped;
    private static boolean userDisabled;
    private static Map<String, Boolean> overrides = new HashMap<>();

    /** Loads the native library, as the generated bindings do. */
    public static void touch() {
        go.Seq.touch();
    }

    public static synchronized String setLogDirectory(String dir) {
        File file = new File(dir);
        if (!file.isDirectory() && !file.mkdirs()) {
            return "cannot create log directory " + dir;
        }
        logDirectory = dir;
        return "";
    }

    public static synchronized String logDirectory() {
        return logDirectory;
    }

    public static synchronized void setSocketProtector(SocketProtector socketProtector) {
        protector = socketProtector;
    }

    public static synchronized String startTunnelWithTUN(long fd, String configJson) {
        String err = start(configJson);
        if (err.isEmpty()) {
            tunFd = fd;
        }
        return err;
    }

    /** Without a TUN the core serves a local listener at the config's "listen" address. */
    public static synchronized String startTunnel(String configJson) {
        String err = start(configJson);
        if (!err.isEmpty()) {
            return err;
        }
        String listen = config.optString("listen", "127.0.0.1:0");
        int colon = listen.lastIndexOf(':');
        try {
            listener = new ServerSocket();
            listener.bind(new InetSocketAddress(listen.substring(0, colon), Integer.parseInt(listen.substring(colon + 1))));
            return "";
        } catch (IOException | RuntimeException e) {
            stopTunnel();
            return "cannot listen on " + listen + ": " + e.getMessage();
        }
    }

    private static String start(String configJson) {
        JSONObject parsed;
        List<JSONObject> named;
        try {
            parsed = new JSONObject(configJson);
            named = named(parsed.optJSONArray("strategies"));
        } catch (JSONException e) {
            return "invalid config: " + e.getMessage();
        }
        stopTunnel();
        config = parsed;
        replaceStrategies(named);
        running = true;
        startTime = System.currentTimeMillis() / 1000;
        return "";
    }

    public static synchronized String stopTunnel() {
        if (listener != null) {
            try {
                listener.close();
            } catch (IOException ignored) {
                // Closing is all that is asked; the socket is gone either way.
            }
            listener = null;
        }
        running = false;
        tunFd = -1;
        return "";
    }

    public static synchronized boolean isRunning() {
        return running;
    }

    public static synchronized String getConnectionState() {
        return running ? "connected" : "disconnected";
    }

    public static synchronized String getListenAddr() {
        return listener == null ? "" : listener.getInetAddress().getHostAddress() + ":" + listener.getLocalPort();
    }

    public static synchronized String getStats() {
        return json("connected", running, "conn_state", getConnectionState(), "kill_switch", killSwitch,
                "start_time", running ? startTime : 0, "tun_mtu", config == null ? 0 : config.optInt("tun_mtu"),
                "active_strategy", activeName(), "bytes_up", 0, "bytes_down", 0);
    }

    public static synchronized String setKillSwitch(boolean enabled) {
        killSwitch = enabled;
        return "";
    }

    public static synchronized String updateStrategies(String strategiesJson) {
        try {
            replaceStrategies(named(new JSONArray(strategiesJson)));
            return "";
        } catch (JSONException e) {
            return "invalid strategies: " + e.getMessage();
        }
    }

    private static void replaceStrategies(List<JSONObject> list) {
        strategies = list;
        if (find(forced) == null) {
            forced = "";
        }
    }

    /** The strategies of an array, each an object with a name; null stands for none. */
    private static List<JSONObject> named(JSONArray array) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject strategy = array.optJSONObject(i);
            if (strategy == null || strategy.optString("name").isEmpty()) {
                throw new JSONException("strategy " + i + " has no name");
            }
            list.add(strategy);
        }
        return list;
    }

    private static JSONObject find(String name) {
        for (JSONObject strategy : strategies) {
            if (strategy.optString("name").equals(name)) {
                return strategy;
            }
        }
        return null;
    }

    private static String activeName() {
        if (!forced.isEmpty()) {
            return forced;
        }
        return strategies.isEmpty() ? "" : strategies.get(0).optString("name");
    }

    public static synchronized String forceStrategy(String name) {
        if (!name.isEmpty() && find(name) == null) {
            return "unknown strategy: " + name;
        }
        forced = name;
        return "";
    }

    public static synchronized String getStrategyStates() {
        JSONArray states = new JSONArray();
        for (JSONObject strategy : strategies) {
            String name = strategy.optString("name");
            states.put(object("name", name, "active", name.equals(activeName()), "forced", name.equals(forced)));
        }
        return states.toString();
    }

    public static synchronized String getActiveStrategy() {
        JSONObject active = find(activeName());
        return active == null ? "{}" : active.toString();
    }

    public static synchronized String verifyConfig(String rawJson, String overrideKey) {
        try {
            named(new JSONObject(rawJson).optJSONArray("strategies"));
        } catch (JSONException e) {
            return "invalid config: " + e.getMessage();
        }
        if (!overrideKey.isEmpty()) {
            try {
                if (Base64.getDecoder().decode(overrideKey).length != 32) {
                    return "override key must be 32 bytes";
                }
            } catch (IllegalArgumentException e) {
                return "override key is not Base64: " + e.getMessage();
            }
        }
        return "";
    }

    public static String generateKey() {
        byte[] key = new byte[32];
        new SecureRandom().nextBytes(key);
        return Base64.getEncoder().encodeToString(key);
    }

    /** A TCP connection to "host:port"; the other settings only matter to a real transport. */
    public static String testConnection(String server, String transport, String sni, String fingerprint, String psk) {
        long started = System.nanoTime();
        try (Socket socket = new Socket()) {
            int colon = server.lastIndexOf(':');
            if (colon < 0) {
                throw new IllegalArgumentException("server must be host:port");
            }
            socket.connect(new InetSocketAddress(server.substring(0, colon), Integer.parseInt(server.substring(colon + 1))), 3000);
            return json("latency_ms", (System.nanoTime() - started) / 1_000_000);
        } catch (IOException | RuntimeException e) {
            return json("error", String.valueOf(e.getMessage()), "latency_ms", -1);
        }
    }

    /** The policy config: categories [{code, enabled, rules}], saved under its data_dir if it has one. */
    public static synchronized String bootstrapPolicy(String configJson) {
        String err = loadPolicy(configJson);
        if (!err.isEmpty()) {
            return err;
        }
        String dataDir = "";
        try {
            dataDir = new JSONObject(configJson).optString("data_dir");
            if (!dataDir.isEmpty()) {
                policyFile = new File(dataDir, "policy.json");
                Files.write(policyFile.toPath(), configJson.getBytes(StandardCharsets.UTF_8));
            }
            return "";
        } catch (JSONException | IOException e) {
            return "cannot save policy under " + dataDir + ": " + e.getMessage();
        }
    }

    private static String loadPolicy(String configJson) {
        try {
            JSONArray loaded = new JSONObject(configJson).getJSONArray("categories");
            for (int i = 0; i < loaded.length(); i++) {
                loaded.getJSONObject(i).getString("code");
            }
            categories = loaded;
            policyStopped = false;
            return "";
        } catch (JSONException e) {
            return "invalid policy: " + e.getMessage();
        }
    }

    public static synchronized String refreshPolicy() {
        try {
            if (policyFile == null) {
                throw new IOException("no saved policy");
            }
            String err = loadPolicy(new String(Files.readAllBytes(policyFile.toPath()), StandardCharsets.UTF_8));
            if (!err.isEmpty()) {
                throw new IOException(err);
            }
            return json("updated", categories.length());
        } catch (IOException e) {
            return json("updated", 0, "error", e.getMessage());
        }
    }

    public static synchronized void stopStandalonePolicy() {
        policyStopped = true;
    }

    private static JSONObject category(String code) {
        for (int i = 0; categories != null && i < categories.length(); i++) {
            JSONObject category = categories.optJSONObject(i);
            if (category.optString("code").equals(code)) {
                return category;
            }
        }
        return null;
    }

    public static synchronized String getPolicyStatus() {
        String reason = categories == null ? "no policy" : policyStopped ? "stopped" : userDisabled ? "disabled by user" : "";
        JSONArray states = new JSONArray();
        for (int i = 0; categories != null && i < categories.length(); i++) {
            String code = categories.optJSONObject(i).optString("code");
            Boolean override = overrides.get(code);
            boolean enabled = override != null ? override : categories.optJSONObject(i).optBoolean("enabled", true);
            states.put(object("code", code, "enabled", enabled, "overridden", override != null));
        }
        return json("active", reason.isEmpty(), "reason", reason, "categories", states);
    }

    public static synchronized String setPolicyCategoryEnabled(String code, boolean enabled) {
        if (category(code) == null) {
            return "unknown category: " + code;
        }
        overrides.put(code, enabled);
        return "";
    }

    public static synchronized String clearPolicyCategoryOverride(String code) {
        if (category(code) == null) {
            return "unknown category: " + code;
        }
        overrides.remove(code);
        return "";
    }

    /** The user's switch, and an object of code → enabled that replaces the overrides. */
    public static synchronized String setUserPolicyOverlay(boolean disabled, String overlayJson) {
        Map<String, Boolean> overlay = new HashMap<>();
        try {
            JSONObject object = new JSONObject(overlayJson.isEmpty() ? "{}" : overlayJson);
            for (Iterator<String> codes = object.keys(); codes.hasNext(); ) {
                String code = codes.next();
                overlay.put(code, object.getBoolean(code));
            }
        } catch (JSONException e) {
            return "invalid overlay: " + e.getMessage();
        }
        userDisabled = disabled;
        overrides = overlay;
        return "";
    }

    public static synchronized String getPolicyCategoryRules(String code) {
        JSONObject category = category(code);
        JSONArray rules = category == null ? null : category.optJSONArray("rules");
        rules = rules == null ? new JSONArray() : rules;
        return json("code", code, "total", rules.length(), "offset", 0, "rules", rules);
    }

    /** Replaces the strategies with those served at the tunnel config's "subscription_url". */
    public static synchronized String refreshSubscription() {
        String url = config == null ? "" : config.optString("subscription_url");
        if (url.isEmpty()) {
            return json("updated", 0, "error", "no subscription_url");
        }
        try (InputStream in = new URL(url).openStream()) {
            String err = updateStrategies(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            return err.isEmpty() ? json("updated", strategies.size()) : json("updated", 0, "error", err);
        } catch (IOException e) {
            return json("updated", 0, "error", e.toString());
        }
    }

    private static JSONObject object(Object... keysAndValues) {
        try {
            JSONObject object = new JSONObject();
            for (int i = 0; i < keysAndValues.length; i += 2) {
                object.put((String) keysAndValues[i], keysAndValues[i + 1]);
            }
            return object;
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static String json(Object... keysAndValues) {
        return object(keysAndValues).toString();
    }
}
