/*
 * Delivers a JSON value to a ResultSender as serialized text, for posting to the thread where the
 * sender must answer.
 */
package common;

import app.update.ResultSender;

/** Sends a JSON value to the sender as its text. */
public final class JsonResultTask implements Runnable {
    public final ResultSender callback;
    public final int kind;
    public final Object json;

    public JsonResultTask(ResultSender callback, int kind, Object json) {
        this.callback = callback;
        this.kind = kind;
        this.json = json;
    }

    @Override
    public final void run() {
        // toString serializes a JSONObject or JSONArray to its JSON text; json must be non-null or
        // run throws.
        callback.sendResult(json.toString());
    }
}
