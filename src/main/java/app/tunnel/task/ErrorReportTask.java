/*
 * Turns a caught exception into the text or error call that a ResultSender expects, with kind
 * choosing the format. The three-argument constructor sets kinds 0 to 7, and each of those calls
 * sendResult with a string built from the exception message. The two-argument constructor fixes
 * kind 8, which reports through sendError instead. MobileCallTask and PolicyTask create it after a
 * failed native call and post it with runOnUiThread.
 */
package app.tunnel.task;

import app.update.ResultSender;

import org.json.JSONObject;

import scanner.AlreadyStartedException;
import scanner.CameraException;
import scanner.NoCameraException;

/** Sends an error result built from an exception back through the callback. */
public final class ErrorReportTask implements Runnable {
    public final int kind;
    public final ResultSender callback;
    public final Exception error;

    public ErrorReportTask(ResultSender callback, Exception error, int kind) {
        this.kind = kind;
        this.callback = callback;
        this.error = error;
    }

    @Override
    public final void run() {
        ResultSender callback = this.callback;
        Throwable error = this.error;
        switch (this.kind) {
            case 0: {
                // A null message still yields a string, because concatenation renders it as
                // "null".
                callback.sendResult("native crash: " + error.getMessage());
                return;
            }

            case 1: {
                // Kind 1 reports a JSON object whose error value is escaped and quoted by
                // JSONObject.quote, so quotes or newlines in the message cannot break the object;
                // for example {"updated":0,"error":"native crash: boom"}.
                callback.sendResult("{\"updated\":0,\"error\":"
                        + JSONObject.quote("native crash: " + error.getMessage()) + "}");
                return;
            }

            case 2: {
                callback.sendResult("native crash: " + error.getMessage());
                return;
            }

            case 3: {
                // Kind 3 uses the same quoting and adds latency_ms set to -1 alongside the error.
                callback.sendResult("{\"error\":" + JSONObject.quote("native crash: " + error.getMessage())
                        + ",\"latency_ms\":-1}");
                return;
            }

            case 4: {
                callback.sendResult("native crash: " + error.getMessage());
                return;
            }

            case 5: {
                // Only kind 5 uses the install failed prefix.
                callback.sendResult("install failed: " + error.getMessage());
                return;
            }

            case 6: {
                callback.sendResult("native crash: " + error.getMessage());
                return;
            }

            case 7: {
                callback.sendResult("native crash: " + error.getMessage());
                return;
            }

            // Reached by kind 8. The exception type picks the code sent through sendError with null
            // details. Any other type, including null, gets GENERIC.
            default: {
                if (error instanceof AlreadyStartedException) {
                    callback.sendError(
                            "MOBILE_SCANNER_ALREADY_STARTED_ERROR", "The scanner was already started.", null);
                    return;
                } else if (error instanceof CameraException) {
                    callback.sendError(
                            "MOBILE_SCANNER_CAMERA_ERROR", "An error occurred when opening the camera.", null);
                    return;
                } else if (error instanceof NoCameraException) {
                    callback.sendError(
                            "MOBILE_SCANNER_NO_CAMERA_ERROR", "No cameras available.", null);
                    return;
                } else {
                    callback.sendError(
                            "MOBILE_SCANNER_GENERIC_ERROR", "An unknown error occurred.", null);
                    return;
                }
            }
        }
    }

    /**
     * The argument order differs from the other constructor, and kind is fixed at 8, so this
     * constructor only reaches the default branch.
     */
    public ErrorReportTask(Exception error, ResultSender callback) {
        this.kind = 8;
        this.error = error;
        this.callback = callback;
    }
}
