/*
 * Fills in the core's data directory in a JSON config before the config is passed on.
 */
package config;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

public final class ConfigUtils {
    /**
     * A JSON-object config without "data_dir" gets the app's private files dir there, where the
     * core keeps its files. Any other text is returned unchanged.
     */
    public static String resolve(Context context, String config) {
        try {
            // Text that is not a JSON object, such as an array or plain text, throws here and is
            // returned unchanged by the catch.
            JSONObject json = new JSONObject(config);
            if (json.has("data_dir")) {
                return config;
            }
            // For example, "{}" becomes {"data_dir": "<files dir>"}; the config is written out
            // again by toString, so its key order and spacing may change.
            return json.put("data_dir", context.getFilesDir().getAbsolutePath()).toString();
        } catch (JSONException e) {
            return config;
        }
    }
}
