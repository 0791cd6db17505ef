/*
 * Delivers a string to a ResultSender, with kind choosing whether it is sent unchanged or wrapped.
 * Most kinds, including 14 and any unlisted value, reach sendResult with the text as is. Only
 * kinds 6, 7 and 13 add a prefix or build JSON around it.
 */
package app.tunnel.task;

import app.update.ResultSender;

import org.json.JSONObject;

/** Sends a string result back through the callback. */
public final class ResultReportTask implements Runnable {
    public final int kind;
    public final ResultSender callback;
    public final String text;

    /**
     * The argument order is callback, text, kind, matching the calls in MobileCallTask and
     * PolicyTask.
     */
    public ResultReportTask(ResultSender callback, String text, int kind) {
        this.kind = kind;
        this.callback = callback;
        this.text = text;
    }

    @Override
    public final void run() {
        String text = this.text;
        ResultSender callback = this.callback;
        switch (this.kind) {
            case 0: {
                callback.sendResult(text);
                return;
            }

            case 1: {
                callback.sendResult(text);
                return;
            }

            case 2: {
                callback.sendResult(text);
                return;
            }

            case 3: {
                callback.sendResult(text);
                return;
            }

            case 4: {
                callback.sendResult(text);
                return;
            }

            case 5: {
                callback.sendResult(text);
                return;
            }

            case 6: {
                // Concatenation turns a null text into "null" rather than throwing, in this kind
                // and the next.
                callback.sendResult("staged file is gone: " + text);
                return;
            }

            case 7: {
                callback.sendResult("sha256 mismatch: staged " + text);
                return;
            }

            case 8: {
                callback.sendResult(text);
                return;
            }

            case 9: {
                callback.sendResult(text);
                return;
            }

            case 10: {
                callback.sendResult(text);
                return;
            }

            case 11: {
                callback.sendResult(text);
                return;
            }

            case 12: {
                callback.sendResult(text);
                return;
            }

            case 13: {
                // JSONObject.quote escapes the text, so a code of ads gives
                // {"code":"ads","total":0,"offset":0,"rules":[],"reason":"native crash"}.
                // PolicyTask uses this as its fallback when the category-rules call fails.
                callback.sendResult("{\"code\":" + JSONObject.quote(text)
                        + ",\"total\":0,\"offset\":0,\"rules\":[],\"reason\":\"native crash\"}");
                return;
            }

            default: {
                callback.sendResult(text);
                return;
            }
        }
    }
}
